/*
 * Inflates a playback panel with play/pause, previous, next, title, artwork, seek bar and time
 * labels, and drives a MediaControllerCompat session through its transport controls.
 * setMediaPlayerViewControl attaches the session; until it is called, the buttons and the seek bar
 * do nothing. A callback registered there keeps the play/pause icon, the progress and the title in
 * step with the session. The seek bar works in per-mille of the track duration. The dragging flag
 * stops progress updates while the user holds the thumb.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.HttpConnection;
import net.elnolor.ui.R;
import net.elnolor.utils.BitmapUtils;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaControllerView extends FrameLayout {

	private static Logger logger = LoggerFactory.getLogger(S.log.mediaControllerView);

	private final static boolean debug = false;
	/**
	 * True between the start and the end of a touch on the seek bar.
	 */
	private boolean dragging;
	private static final int SHOW_PROGRESS = 4321;
	private static final int SHOW_PROGRESS_DELAY = 100;
	private boolean showing = true;
	private MediaControllerCompat control;
	private MediaControllerCompat.Callback controlCallback;
	private ImageButton pauseButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private TextView title;
	private ImageView image;
	private SeekBar progress;
	private TextView time;
	private TextView currentTime;
	/**
	 * formatBuilder is the buffer behind formatter and is cleared before each format in
	 * stringForTime.
	 */
	private StringBuilder formatBuilder;
	private Formatter formatter;

	private Context context;

	public MediaControllerView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public MediaControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public MediaControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {
		// The layout is inflated without a parent and then added as this view's child at the end
		// of the method.
		View v = inflate(context, R.layout.media_controller, null);
		pauseButton = (ImageButton)v.findViewById(R.id.pause);
		pauseButton.requestFocus();
		pauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (control == null) {
					return;
				}
				MediaControllerCompat c = control;
				PlaybackStateCompat stateObj = c.getPlaybackState();
				if (stateObj == null) {
					return;
				}
				int state = stateObj.getState();
				MediaControllerCompat.TransportControls controlsC = c.getTransportControls();
				// Only the paused, stopped and playing states toggle playback; a click in
				// buffering or any other state is ignored.
				switch (state) {
					case PlaybackStateCompat.STATE_PAUSED:
					case PlaybackStateCompat.STATE_STOPPED:
						controlsC.play();
						break;
					case PlaybackStateCompat.STATE_PLAYING:
						controlsC.pause();
						break;
				}
			}
		});

		nextButton = (ImageButton)v.findViewById(R.id.next);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (control == null) {
					return;
				}
				MediaControllerCompat.TransportControls controlsC = control.getTransportControls();
				controlsC.skipToNext();
			}
		});

		prevButton = (ImageButton)v.findViewById(R.id.prev);
		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (control == null) {
					return;
				}
				MediaControllerCompat.TransportControls controlsC = control.getTransportControls();
				controlsC.skipToPrevious();
			}
		});

		title = (TextView)v.findViewById(R.id.title);
		image = (ImageView)v.findViewById(R.id.image);
		progress = (SeekBar)v.findViewById(R.id.mediacontroller_progress);
		// Progress is kept in per-mille: 0 is the start of the track and 1000 the end.
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar bar) {
				dragging = true;
			}

			public void onProgressChanged(SeekBar bar, int progressPosition, boolean fromuser) {
				// Updates made by setProgress also fire this listener, so seeking happens only for
				// changes made by the user.
				if (!fromuser || control == null) {
					return;
				}
				PlaybackStateCompat playbackState = control.getPlaybackState();
				MediaMetadataCompat metadata = control.getMetadata();
				if (playbackState == null || metadata == null) {
					return;
				}
				long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
				// Maps the bar back to milliseconds: progress 250 on a 240000 ms track seeks to
				// 60000 ms; the product is computed as a long.
				long newposition = (duration * progressPosition) / 1000L;
				MediaControllerCompat.TransportControls controlsC = control.getTransportControls();
				controlsC.seekTo((int)newposition);
				if (currentTime != null)
					currentTime.setText(stringForTime((int)newposition));
			}

			public void onStopTrackingTouch(SeekBar bar) {
				dragging = false;
			}
		});
		time = (TextView)v.findViewById(R.id.time);
		currentTime = (TextView)v.findViewById(R.id.time_current);
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		addView(v);
	}

	/**
	 * Reads the current state and metadata from the session and returns 0 without touching the
	 * views when either is missing; control must already be set.
	 */
	private int setProgress() {
		PlaybackStateCompat playbackState = control.getPlaybackState();
		MediaMetadataCompat metadata = control.getMetadata();
		if (playbackState == null || metadata == null) {
			return 0;
		}
		return setProgress(playbackState, metadata);
	}

	private int setProgress(PlaybackStateCompat playbackState, MediaMetadataCompat metadata) {
		// While the user drags, the bar and the labels are left alone so the thumb does not jump.
		if (control == null || dragging) {
			return 0;
		}
		// Converts the position to per-mille: 60000 ms into a 240000 ms track sets 250. A zero
		// duration skips the bar but still updates the labels.
		int currentPosition = (int)playbackState.getPosition();
		int duration = (int)metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
		if (progress != null && duration > 0) {
			long pos = 1000L * currentPosition / duration;
			progress.setProgress((int)pos);
		}
		if (time != null)
			time.setText(stringForTime(duration));
		if (currentTime != null)
			currentTime.setText(stringForTime(currentPosition));
		return currentPosition;
	}

	/**
	 * Formats milliseconds as h:mm:ss for an hour or more and as mm:ss otherwise: 3725000 gives
	 * 1:02:05, and 65000 gives 01:05.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		// Clears the shared buffer, because Formatter appends to it on each call.
		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Swaps the session: the old callback is unregistered before the new one is registered, so
	 * only the current session updates the view. controlC must not be null. The current metadata
	 * and playback state are shown at once.
	 */
	public void setMediaPlayerViewControl(MediaControllerCompat controlC) {
		if (control != null)
			control.unregisterCallback(controlCallback);
		control = controlC;
		control.registerCallback(controlCallback = new MediaControllerCompat.Callback() {

			int previousSate = -1;

			@Override
			public void onPlaybackStateChanged(PlaybackStateCompat state) {
				// Paused or stopped shows the play icon; playing shows the pause icon and
				// refreshes progress, so progress moves only when the session reports a playing
				// state.
				switch (state.getState()) {
					case PlaybackStateCompat.STATE_PAUSED:
						pauseButton.setImageResource(R.drawable.ic_main_play);
						break;
					case PlaybackStateCompat.STATE_STOPPED:
						pauseButton.setImageResource(R.drawable.ic_main_play);
						break;
					case PlaybackStateCompat.STATE_PLAYING:
						if (state.getState() != previousSate)
							pauseButton.setImageResource(R.drawable.ic_main_pause);
						setProgress();
						break;
				}
			}

			@Override
			public void onMetadataChanged(MediaMetadataCompat metadata) {
				setButtonAndTitleState(metadata);
			}
		});
		MediaControllerCompat c = control;
		MediaMetadataCompat metadata = c.getMetadata();
		PlaybackStateCompat playbackState = c.getPlaybackState();
		// Only a playing session keeps the controller visible
		boolean show = false;
		// A missing playback state counts as STATE_NONE, matches no case and leaves the panel
		// hidden.
		switch (playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState()) {
			case PlaybackStateCompat.STATE_PAUSED:
				setButtonAndTitleState(metadata);
				setProgress(playbackState, metadata);
				pauseButton.setImageResource(R.drawable.ic_main_play);
				break;
			case PlaybackStateCompat.STATE_PLAYING:
				setButtonAndTitleState(metadata);
				setProgress(playbackState, metadata);
				pauseButton.setImageResource(R.drawable.ic_main_pause);
				show = true;
				break;
		}
		if (!show) {
			// Nothing in this class sets the panel back to VISIBLE.
			setVisibility(GONE);
		}
	}

	/**
	 * Updates the title, the artwork and the enabled state of next/previous from the metadata;
	 * null metadata or a null description leaves the title and the artwork unchanged.
	 */
	public void setButtonAndTitleState(MediaMetadataCompat metadata) {
		MediaDescriptionCompat desc = null;
		if (metadata != null) {
			desc = metadata.getDescription();
		}
		if (desc != null) {
			title.setText(desc.getTitle());
			Uri uri = desc.getIconUri();
			// The pending artwork download is kept in the image tag so that later metadata can
			// cancel it.
			AsyncTask previous = (AsyncTask)image.getTag();
			// With cancel(false) a running download may finish, but AsyncTask then skips
			// onPostExecute, so stale artwork is not shown.
			if (previous != null)
				previous.cancel(false);
			if (uri == null) {
				image.setVisibility(GONE);
			} else {
				// Remote artwork is fetched off the UI thread; other URIs go straight to
				// setImageURI.
				if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
					AsyncTask task = new AsyncTask<Object, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Object... params) {
							final Uri uri = (Uri)params[0];
							final int height = (Integer)params[1];
							final int width = (Integer)params[2];
							// The download goes to a unique temp file. It is decoded at the view's
							// measured size when both sizes are known and at full size otherwise,
							// and the file is then deleted.
							String fileName = FileStructure.getInstance(context).getUniqueTempFile("%s/audio_image_%s.txt");
							new HttpConnection(context, uri.toString(), fileName).run();
							Bitmap bitmap = null;
							if (FileHelpers.exists(fileName)) {
								if (height != 0 && width != 0) {
									bitmap = BitmapUtils.decodeFile(width, height, fileName);
								} else {
									bitmap = BitmapFactory.decodeFile(fileName);
								}
								FileHelpers.delete(fileName);
							}
							return bitmap;
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							image.setImageBitmap(bitmap);
						}
					};
					image.setTag(task);
					// The measured size is passed as height, then width, matching the order read
					// in doInBackground; both are 0 before the first layout.
					task.execute(uri, image.getMeasuredHeight(), image.getMeasuredWidth());
				} else {
					image.setImageURI(uri);
				}
				image.setVisibility(VISIBLE);
			}
		}
		if (metadata != null) {
			// getLong returns 0 for a missing key, so missing track data makes both values 0,
			// which disables next.
			long trackCount = metadata.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS);
			long track = metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
			if (trackCount == track) {
				nextButton.setEnabled(false);
			} else {
				nextButton.setEnabled(true);
			}
			// Example: track 3 of 3 disables next and enables previous; track 1 of 5 does the
			// reverse; a single track disables both.
			if (track == 1)
				prevButton.setEnabled(false);
			else {
				if (trackCount == 1)
					prevButton.setEnabled(false);
				else
					prevButton.setEnabled(true);
			}
		}
	}
}
