// Stand-in for the Brightcove player SDK's com.brightcove.player.event.EventEmitter (the SDK is
// not served here): hands each emitted event to the listeners of its type, once-listeners only
// the first time.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventEmitter {

    private static final Logger logger = LoggerFactory.getLogger(EventEmitter.class);

    private static final class Registration {
        final String type;
        final EventListener listener;
        final boolean once;

        Registration(String type, EventListener listener, boolean once) {
            this.type = type;
            this.listener = listener;
            this.once = once;
        }
    }

    private final List<Registration> registrations = new ArrayList<Registration>();

    public void on(String type, EventListener listener) {
        registrations.add(new Registration(type, listener, false));
    }

    public void once(String type, EventListener listener) {
        registrations.add(new Registration(type, listener, true));
    }

    public void emit(String type) {
        logger.debug("emit {}", type);
        Event event = new Event(type);
        for (Registration registration : new ArrayList<Registration>(registrations)) {
            if (registration.type.equals(type)) {
                if (registration.once) {
                    registrations.remove(registration);
                }
                registration.listener.processEvent(event);
            }
        }
    }
}
