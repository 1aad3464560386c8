// Stand-in for the Brightcove player SDK's com.brightcove.player.view.BrightcoveVideoView (the SDK
// is not served here): a VideoView that takes the Video it is given and emits "didSetVideo" for
// it and "play" on start through its EventEmitter.
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrightcoveVideoView extends VideoView {

    private static final Logger logger = LoggerFactory.getLogger(BrightcoveVideoView.class);

    private final EventEmitter eventEmitter = new EventEmitter();
    private Video video;

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void add(Video video) {
        this.video = video;
        logger.info("video {} set", video.getId());
        eventEmitter.emit("didSetVideo");
    }

    @Override
    public void start() {
        super.start();
        eventEmitter.emit("play");
    }
}
