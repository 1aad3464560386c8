/*
 * Plays one Brightcove video, named by the videoId query parameter of the uri passed to start(),
 * in a BrightcoveVideoView with a standard MediaController. onCreate checks connectivity, resolves
 * a user token, asks a Catalog for the video and starts playback once the view reports
 * didSetVideo. Failures show a dialog whose button finishes the activity, or finish it directly
 * when no token is found. Audio focus is requested on each play event and released on pause, and
 * losing focus pauses playback. A statistics event opened for the video is registered with the
 * base class, which closes it when the screen pauses.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.media.Catalog;
import com.brightcove.player.media.VideoListener;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveVideoView;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityBrightCoveVideo extends AbstractActivity {
	private BrightcoveVideoView videoView;
	private Logger logger = LoggerFactory.getLogger(S.log.brightCove);
	private static final boolean debug = false;
    private ProgressDialog progressDialog;
    protected AudioManager audioManager;
    /**
     * Every kind of focus loss, including one that would allow ducking, pauses playback; regaining
     * focus does not resume it.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        public void onAudioFocusChange(int focusChange)
        {
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (videoView.isPlaying())
                        videoView.pause();
                    break;
            }
        }
    };
    private static String PARAMETER_URI = "ActivityBrightCoveVideo.url";
    private static String STORY_ID = "STORY_ID";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_brightcove_video);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		Uri uri = getIntent().getParcelableExtra(PARAMETER_URI);
		videoView = (BrightcoveVideoView) findViewById(R.id.video_view);

        // Without a connection onCreate returns early, so no progress dialog, catalog request or
        // statistics event is set up; the dialog's OK button finishes the activity.
        if (!CommonUtils.isConnectedOrConnecting(this))
        {
            new AlertDialog.Builder(this).setMessage(getString(R.string.check_internet_connection)).setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
            return;
        }

        // Cancelable, so backing out during loading finishes the activity.
        progressDialog = ProgressDialog.show(this, "", "Loading...", true, true, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
		String userToken = uri.getQueryParameter("userToken");
		// A token in the uri takes precedence; the configured BRIGHTCOVE_USER_TOKEN is used when
		// the parameter is absent or empty.
		if(userToken == null || userToken.isEmpty()) userToken = PROPERTY.BRIGHTCOVE_USER_TOKEN.get(this);
		// With no token from either source the catalog cannot be queried, so the player closes
		// without a message.
		if(userToken.isEmpty()) {
			progressDialog.dismiss();
			finish();
			return;
		}
		
		Catalog catalog = new Catalog(userToken);
		// The lookup is asynchronous: onVideo only hands the video to the view, and playback
		// starts later from the didSetVideo listener.
		catalog.findVideoByID(uri.getQueryParameter("videoId"), new VideoListener() {
			@Override
			public void onVideo(Video video) {
				videoView.add(video);
			}
			@Override
			public void onError(String message) {
				logger.warn(message);
                progressDialog.dismiss();
                new AlertDialog.Builder(ActivityBrightCoveVideo.this).setMessage("The video you are trying to watch is not available.")
                    .setNeutralButton("Close player", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    }).show();
			}
		});

        // Set the didSetVideo event handler to automatically start the video when it is set
		videoView.getEventEmitter().once("didSetVideo", new EventListener() {
			@Override
			public void processEvent(Event event) {
				progressDialog.dismiss();
				videoView.start();
			}
		});
		// Focus is requested on each play event, including resumes from the MediaController, and
		// released again by the pause listener below.
		videoView.getEventEmitter().on("play", new EventListener() {
			@Override
			public void processEvent(Event event) {
                int audioFocusRequestResult = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

                // If focus is refused, playback stops and the same not-available dialog as for
                // catalog errors appears.
                if (audioFocusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					/* could not get audio focus. */
                    videoView.stopPlayback();
                    new AlertDialog.Builder(ActivityBrightCoveVideo.this).setMessage("The video you are trying to watch is not available.")
                            .setNeutralButton("Close player", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            }).show();
                }
			}
		});

		videoView.getEventEmitter().on("pause", new EventListener() {
			@Override
			public void processEvent(Event event) {
				audioManager.abandonAudioFocus(audioFocusListener);
			}
		});

		MediaController mediaController = new MediaController(this);
		mediaController.setMediaPlayer(videoView);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

        // openVideo returns the content id of the new statistics event; addStatistic ignores a
        // null or empty id, and the base onPause closes a registered one.
        String contentId = StatisticsManager.getInstance(getApplicationContext()).openVideo(
                (PageKey)getIntent().getParcelableExtra("PAGE_KEY"), uri.toString(),
                getIntent().getStringExtra(STORY_ID));
        addStatistic(contentId);
	}
	
	@Override
	protected void onPause(){
		// The video is paused and focus released before super.onPause, which closes the video's
		// statistics event.
		videoView.pause();
		audioManager.abandonAudioFocus(audioFocusListener);
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		videoView.stopPlayback();
		// Finishing in onStop means the player never resumes after leaving the foreground; a later
		// start() creates a fresh one.
		finish();
		super.onStop();
	}

	/**
	 * The uri must carry a videoId query parameter; pageKey and storyId are passed on only to the
	 * statistics event.
	 */
	public static void start(Activity activity, PageKey pageKey, Uri uri, String storyId)
	{
		Intent i = new Intent(activity, ActivityBrightCoveVideo.class);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra(PARAMETER_URI, uri);
        i.putExtra("PAGE_KEY", pageKey);
        i.putExtra(STORY_ID, storyId);
		activity.startActivity(i);
	}
}
