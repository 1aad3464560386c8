/*
 * Plays the video whose Uri arrives in the launch intent inside a VideoView with standard media
 * controls, and hides the progress bar once playback is prepared. Each resume records a video-open
 * statistic with the page key and story id from the intent. The playback position is saved with
 * the state and restored afterwards, and the prepared listener uses it to decide between starting
 * and pausing.
 */
package net.elnolor.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityVideoPlayer extends AbstractActivity {

    private static Logger logger = LoggerFactory.getLogger(S.log.activityMediaPlayer);

    public static String PARAMETER_URI = "ActivityVideoPlayer.url";

    public static String PARAMETER_STORY_ID = "STORY_ID";
    private MediaController mediaControls;
    private VideoView myVideoView;
    private Uri videoUri;
    /**
     * Zero means play from the start as soon as the video is prepared; a restored non-zero value
     * makes onPrepared seek there and stay paused.
     */
    private int position = 0;
    private ProgressBar progressBar;
    private PageKey pageKey;
    private String storyId;
    protected StatisticsManager statMng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        statMng = StatisticsManager.getInstance(getApplicationContext());

        videoUri = (Uri)getIntent().getParcelableExtra(PARAMETER_URI);

        pageKey = (PageKey)getIntent().getParcelableExtra("PAGE_KEY");

        storyId = getIntent().getStringExtra(PARAMETER_STORY_ID);

        if (mediaControls == null) {
            mediaControls = new MediaController(this);
        }

        myVideoView = (VideoView)findViewById(R.id.video);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // A failure while setting the controller or Uri is only logged, and onCreate goes on.
        try {
            myVideoView.setMediaController(mediaControls);
            myVideoView.setVideoURI(videoUri);
        } catch (Exception e) {
            logger.error("", e);
        }

        myVideoView.requestFocus();
        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                myVideoView.seekTo(position);
                if (position == 0) {
                    myVideoView.start();
                } else {
                    myVideoView.pause();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        logger.debug("onResume");
        super.onResume();

        // Runs on every resume, including a return from the background, so each return counts as a
        // new open; videoUri must be non-null here.
        addStatistic(statMng.openVideo(pageKey, videoUri.toString(), storyId));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The position is read before pausing; onRestoreInstanceState reads it back under the same
        // key.
        savedInstanceState.putInt("Position", myVideoView.getCurrentPosition());
        myVideoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored position is also kept in the field, so onPrepared seeks there again and
        // pauses instead of starting.
        position = savedInstanceState.getInt("Position");
        myVideoView.seekTo(position);
    }
}
