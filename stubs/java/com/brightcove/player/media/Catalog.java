// Stand-in for the Brightcove player SDK's com.brightcove.player.media.Catalog (the SDK is not
// served here): no video hosting is asked; a lookup answers with a Video for the id it is given,
// or an error when there is no id. Like the SDK's network lookup, the answer comes later, on the
// main thread.
package com.brightcove.player.media;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.model.Video;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Catalog {

    private static final Logger logger = LoggerFactory.getLogger(Catalog.class);

    private final String token;

    public Catalog(String token) {
        this.token = token;
    }

    public void findVideoByID(final String videoId, final VideoListener listener) {
        logger.info("findVideoByID {} (token {})", videoId, token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (videoId == null || videoId.isEmpty()) {
                    listener.onError("No video for id " + videoId);
                } else {
                    listener.onVideo(new Video(videoId));
                }
            }
        });
    }
}
