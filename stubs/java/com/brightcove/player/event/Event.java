// Stand-in for the Brightcove player SDK's com.brightcove.player.event.Event (the SDK is not
// served here): an event of a given type sent through an EventEmitter.
package com.brightcove.player.event;

public class Event {

    public final String type;

    public Event(String type) {
        this.type = type;
    }
}
