// Stand-in for the Brightcove player SDK's com.brightcove.player.model.Video (the SDK is not
// served here): a catalog video, known by its id.
package com.brightcove.player.model;

public class Video {

    private final String id;

    public Video(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
