// Stand-in for the Brightcove player SDK's com.brightcove.player.media.VideoListener (the SDK is
// not served here): the answer of a catalog lookup.
package com.brightcove.player.media;

import com.brightcove.player.model.Video;

public interface VideoListener {

    void onVideo(Video video);

    void onError(String error);
}
