/*
 * Shows an audio playlist served by MediaPlayerService and lets the user play, pause or switch
 * tracks. onStart connects a MediaBrowserCompat. onConnected then subscribes to a fixed root id
 * and builds a MediaControllerCompat whose callback pushes playback state into the adapter. The
 * loaded children are grouped by the BuildPlayList background task into divider groups, one per
 * run of equal "LEVEL_ONE" values, and section groups, one per run of equal "LOGICAL_SECTION_NAME"
 * values. A new PlayListAdapter is then installed on the UI thread. That adapter draws each track
 * from its "READY" and "ONLINE" extras and loads thumbnails asynchronously through a small LRU
 * cache.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.services.audio.MediaPlayerService;
import net.elnolor.ui.view.MediaControllerView;
import net.elnolor.utils.BitmapUtils;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityMediaPlayer extends AbstractActivity {
    private static final boolean debug = false;

	/**
	 * Root id passed to subscribe in onConnected; the service's children under it become the
	 * playlist.
	 */
	public final static String MEDIA_ID = "60bbfbae-4ddc-4ef2-802e-b49419b23195";

	private static Logger logger = LoggerFactory.getLogger(S.log.activityMediaPlayer);

	public FileStructure fileStructure;
	PublicationManager manager;

	PlayListAdapter playListAdapter;
	ExpandableListView expandableListView;
	MediaControllerView mediaControllerView;
	View playerView;
	TextView labelNoTracks;
	/**
	 * Built once in onCreate, connected in each onStart and disconnected in each onStop.
	 */
	protected MediaBrowserCompat mediaBrowser;
	/**
	 * Null until the first onConnected, and replaced by a new controller on every reconnect.
	 */
	protected MediaControllerCompat mediaController;
	/**
	 * Kept so that onStop can unregister the same callback instance that onConnected registered.
	 */
	private MediaControllerCompat.Callback controllerCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        logger.debug("onCreate");

		setContentView(R.layout.act_media_player);

		setTitle(getResources().getString(R.string.audio_player));
		fileStructure = FileStructure.getInstance(ActivityMediaPlayer.this);
		manager = PublicationManager.getInstance(ActivityMediaPlayer.this);

		labelNoTracks = (TextView) findViewById(R.id.labelNoTracks);
		playerView = findViewById(R.id.playerView);
		mediaControllerView = (MediaControllerView) findViewById(R.id.mediaController);
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {

				// The placeholder adapter has no groups, so no child can be clicked until
				// BuildPlayList has installed items. That happens only after onConnected has
				// assigned mediaController.
				final MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem)playListAdapter.getChild(groupPosition, childPosition);

				Bundle extras = item.getDescription().getExtras();
				int state = mediaController.getPlaybackState().getState();
				// Here a missing READY flag counts as not ready, unlike getChildView, which
				// defaults it to true.
				boolean readyToPlay = (extras != null && extras.getBoolean("READY", false));
				// From NONE or STOPPED any item is played, ready or not. From PLAYING or PAUSED,
				// clicking the current track toggles pause or play. Another track is started only
				// if it is ready, by stopping and then playing it by id. Other states, such as
				// buffering, ignore the click.
				switch (state) {
					case PlaybackStateCompat.STATE_NONE:
					case PlaybackStateCompat.STATE_STOPPED:
						mediaController.getTransportControls().playFromMediaId(item.getMediaId(), null);
						break;
					case PlaybackStateCompat.STATE_PLAYING:
						if (playListAdapter.isCurrentTrack(item.getMediaId())) {
							mediaController.getTransportControls().pause();
						} else if (readyToPlay) {
							mediaController.getTransportControls().stop();
							mediaController.getTransportControls().playFromMediaId(item.getMediaId(), null);
						}
						break;
					case PlaybackStateCompat.STATE_PAUSED:
						if (playListAdapter.isCurrentTrack(item.getMediaId())) {
							mediaController.getTransportControls().play();
						} else if (readyToPlay) {
							mediaController.getTransportControls().stop();
							mediaController.getTransportControls().playFromMediaId(item.getMediaId(), null);
						}
						break;
				}
				// The transport bar is revealed only for ready items; returning true marks the
				// click as handled.
				if (readyToPlay) {
					mediaControllerView.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
		// Placeholder adapter over an empty PlayList, so the list has an adapter before data
		// arrives; BuildPlayList.onPostExecute replaces it.
		playListAdapter = new PlayListAdapter(this, new PlayList());
		expandableListView.setAdapter(playListAdapter);

		mediaBrowser = new MediaBrowserCompat(ActivityMediaPlayer.this, new ComponentName(ActivityMediaPlayer.this, MediaPlayerService.class), new ConnectionCallbackImpl(), null);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent so getIntent returns it; no list reload or reconnection follows.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
        logger.debug("onStart");
		// Each start reconnects, so onConnected runs again and subscribes and creates a fresh
		// controller.
		mediaBrowser.connect();
    }

	@Override
	protected void onStop() {
		super.onStop();
        logger.debug("onStop");
		// Both are null if the browser never connected, so nothing is unregistered then.
		if (mediaController != null && controllerCallback != null) {
			mediaController.unregisterCallback(controllerCallback);
		}
		mediaBrowser.disconnect();
	}


	public static void start(Activity activity) {
		Intent intent = new Intent(activity, ActivityMediaPlayer.class);
		intent.setAction(Intent.ACTION_VIEW);
		// Launched for a result with request code 103, which the calling activity receives in
		// onActivityResult.
		activity.startActivityForResult(intent, 103);
	}


	private class ConnectionCallbackImpl extends MediaBrowserCompat.ConnectionCallback {
		@Override
		public void onConnected() {
			// onChildrenLoaded reads mediaController, which is assigned further down in this same
			// method.
			mediaBrowser.subscribe(MEDIA_ID, new SubscriptionCallbackImpl());

			MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
			try {
                mediaController = new MediaControllerCompat(ActivityMediaPlayer.this, token);
                // The callback is stored in the field in the same expression so onStop can
                // unregister it.
                mediaController.registerCallback(controllerCallback = new MediaControllerCompat.Callback() {
					// Starts at -1 so the first PLAYING update always reaches the adapter.
					int previousSate = -1;

                    @Override
                    public void onPlaybackStateChanged(PlaybackStateCompat state) {
                        if (playListAdapter == null) return;
						int actualState = state.getState();
						// PLAYING updates the adapter only on a transition into playing. PAUSED
						// and STOPPED update it every time, and other states change nothing but
						// are still recorded. For example, PLAYING, PLAYING, PAUSED, PLAYING gives
						// update, skip, update, update.
						switch (actualState) {
							case PlaybackStateCompat.STATE_PLAYING:
								if (actualState != previousSate) {
									// The active queue item id is a long turned into its decimal
									// string, so a row is highlighted only when its media id
									// equals that string.
									playListAdapter.setState(new PlayList.State(String.valueOf(state.getActiveQueueItemId()), actualState));
									playListAdapter.notifyDataSetChanged();
								}
								break;
							case PlaybackStateCompat.STATE_PAUSED:
								playListAdapter.setState(new PlayList.State(String.valueOf(state.getActiveQueueItemId()), actualState));
								playListAdapter.notifyDataSetChanged();
								break;
							case PlaybackStateCompat.STATE_STOPPED:
								playListAdapter.setState(new PlayList.State(String.valueOf(state.getActiveQueueItemId()), actualState));
								playListAdapter.notifyDataSetChanged();
								break;
						}
						previousSate = actualState;
                    }

                    @Override
                    public void onMetadataChanged(MediaMetadataCompat metadata) {
						// This constructor sets state to -1. getChildView shows the pause icon for
						// any state other than PAUSED, so the new current track shows pause until
						// the next playback state arrives.
						playListAdapter.setState(new PlayList.State(metadata.getDescription().getMediaId()));
						playListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSessionEvent(String event, Bundle extras) {
						// These events only force a redraw, so getChildView re-checks READY and
						// whether the media file now exists.
						if ("DOWNLOAD_CHUNK_COMPLETE".equals(event) || "SESSION_EVENT_GO_OFFLINE".equals(event)
								|| "SESSION_EVENT_GO_ONLINE".equals(event)) {
							playListAdapter.notifyDataSetChanged();
						}
					}
				});

				// The controller view gets its own controller on the same session token; the
				// callback above is registered only on mediaController.
				mediaControllerView.setMediaPlayerViewControl(new MediaControllerCompat(ActivityMediaPlayer.this, token));

			} catch (RemoteException e) {
				logger.error("", e);
			}
		}
	}

	private class SubscriptionCallbackImpl extends MediaBrowserCompat.SubscriptionCallback {
		@Override
		public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
			// When playing or paused, the active queue item id becomes the id to highlight and the
			// transport bar is shown; otherwise no track is marked as current.
			int state = mediaController.getPlaybackState().getState();

			String mediaId;

			switch (state) {
				case PlaybackStateCompat.STATE_PLAYING:
				case PlaybackStateCompat.STATE_PAUSED:
					mediaId = String.valueOf(mediaController.getPlaybackState().getActiveQueueItemId());
					mediaControllerView.setVisibility(View.VISIBLE);
					break;
				default:
					mediaId = null;
					break;
			}

			// Argument order matters: doInBackground casts params[0] to the item list, params[1]
			// to the String id and params[2] to an Integer state (autoboxed here).
			new BuildPlayList().execute(children, mediaId, state);

		}
	}

	/**
	 * Adapts a PlayList to an ExpandableListView. Dividers have no children, so every track row
	 * belongs to a section group.
	 */
	public static class PlayListAdapter extends BaseExpandableListAdapter {

		PlayList playList;
		Context context;
		LayoutInflater inflater;
		Drawable play;
		Drawable pause;
		Drawable emptyImage;
		/**
		 * Uses LruCache's default sizeOf of 1 per entry, so it holds at most 20 bitmaps by count,
		 * keyed by icon Uri.
		 */
		private LruCache<Uri, Bitmap> bitmapLruCache;

		public PlayListAdapter(Context context, PlayList playList) {
			this.playList = playList;
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			play = context.getResources().getDrawable(R.drawable.play);
			pause = context.getResources().getDrawable(R.drawable.pause);
			// A transparent colour drawable serves as the blank thumbnail shown while loading or
			// after a failed decode.
			emptyImage = context.getResources().getDrawable(R.color.transparent);
			bitmapLruCache = new LruCache<Uri, Bitmap>(20);
		}

		/**
		 * Replaces the whole state object; callers follow with notifyDataSetChanged so the rows
		 * redraw.
		 */
		public void setState(PlayList.State state) {
			this.playList.state = state;
        }

		@Override
		public int getGroupCount() {
			// groups defaults to an empty list, so this is 0 until BuildPlayList has produced a
			// playlist.
			return playList.groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return playList.groups.get(groupPosition).mediaItems.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return playList.groups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return playList.groups.get(groupPosition).mediaItems.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, which matches hasStableIds returning false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/** Colours a divider row, orange for online items and white for offline ones, and tags it. */
		private void setDivider(LinearLayout view, TextView textView, boolean online) {
			if (online) {
				view.setBackgroundColor(context.getResources().getColor(R.color.orange_ios));
				textView.setTextColor(context.getResources().getColor(android.R.color.white));
			} else {
				view.setBackgroundColor(context.getResources().getColor(android.R.color.white));
				textView.setTextColor(context.getResources().getColor(android.R.color.black));
			}
			view.setTag(Group.Type.DIVIDER);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// The view's tag records whether it was last bound as DIVIDER or SECTION; recycled
			// rows use it to decide which colours to reset.
			Group group = playList.groups.get(groupPosition);
			LinearLayout view;

			if (convertView == null) {
				view = (LinearLayout)inflater.inflate(R.layout.play_list_section, parent, false);
				TextView textView = (TextView)view.findViewById(R.id.textView);
				textView.setText(group.name);
				// A freshly inflated section is only tagged here; its background is set by the
				// expanded or collapsed branch below.
				if (Group.Type.DIVIDER.equals(group.type)) {
					setDivider(view, textView, group.online);
				} else {
					// initial state section
					view.setTag(Group.Type.SECTION);
				}
			} else {
				// Reuse view from recycler, its tag tells the type it was last set up as
				view = (LinearLayout)convertView;
				TextView textView = (TextView) view.findViewById(R.id.textView);
				textView.setText(group.name);
				if (Group.Type.DIVIDER.equals(group.type)) {
					// Colours are set on every bind, since the recycled view may have been an
					// online or offline divider.
					setDivider(view, textView, group.online);
				} else {
					// The blue background is replaced at once by the expanded or collapsed colour
					// below; only the white text colour and the SECTION tag persist.
					if (Group.Type.DIVIDER.equals(view.getTag())) {
						view.setBackgroundColor(context.getResources().getColor(R.color.blue));
						textView.setTextColor(context.getResources().getColor(R.color.white));
						view.setTag(Group.Type.SECTION);
					}
				}
			}
			// Checks the tag, not group.type, which for every branch above equals the tag by this
			// point.
			if (Group.Type.SECTION.equals(view.getTag())) {
				// apply expanded/collapsed color if header is section
				if (isExpanded) {
					view.setBackgroundColor(context.getResources().getColor(R.color.media_player_section_expanded));
				} else {
					view.setBackgroundColor(context.getResources().getColor(R.color.media_player_section_collapse));
				}
			}

			return view;
		}


		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			MediaBrowserCompat.MediaItem item = playList.groups.get(groupPosition).mediaItems.get(childPosition);

			ViewGroup layout;

			// True when the row is recycled, which decides below whether a pending thumbnail task
			// must be cancelled.
			boolean view = (convertView != null);

			if (!view) {
				layout = (ViewGroup) inflater.inflate(R.layout.play_list_track, parent, false);
			} else {
				layout = (ViewGroup) convertView;
			}

			Bundle extras = item.getDescription().getExtras();
			// Rows whose item has no extras are returned without binding any of their child views.
			if (extras == null) {
				return layout;
			}

			final ImageView imageState = (ImageView) layout.findViewById(R.id.imageState);
			final ImageView image = (ImageView) layout.findViewById(R.id.image);
			ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progress);
			TextView textView = (TextView) layout.findViewById(R.id.track);
			Uri icon = item.getDescription().getIconUri();

			// Blanking first stops a recycled row from showing the previous item's thumbnail while
			// the new one loads.
			image.setImageDrawable(emptyImage);

			// cancel(false) lets a running task finish, but Android then calls onCancelled instead
			// of onPostExecute. The old bitmap is cached but never set on this reused view.
			if (view) {
				Object tag = image.getTag();
				if (tag != null) {
					((AsyncTask)tag).cancel(false);
				}
			}

			// Here a missing READY flag means ready.
			boolean readyToPlay = extras.getBoolean("READY", true);
			if (readyToPlay) {
				// For the current track, any state other than PAUSED, including STOPPED and -1,
				// shows the pause icon.
				if (playList.isCurrentTrack(item.getMediaId())) {
					layout.setBackgroundColor(context.getResources().getColor(R.color.grey_light2));

					if (playList.getState().state != PlaybackStateCompat.STATE_PAUSED) {
						imageState.setImageDrawable(pause);
					} else {
						imageState.setImageDrawable(play);
					}

				} else {
					layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					imageState.setImageDrawable(play);
				}
				imageState.setVisibility(View.VISIBLE);
				imageState.setEnabled(true);
				progressBar.setVisibility(View.GONE);

				if (icon != null) {
					setIconAsync(image, icon);
				}

				textView.setText(item.getDescription().getTitle());
				textView.setEnabled(true);

			} else {
				// Not marked ready, but the media uri points to an existing file
				if (FileHelpers.exists(item.getDescription().getMediaUri())) {
					// The READY flag is written into the item's own extras bundle. Later binds,
					// and onChildClick on the same item, then treat it as ready.
					textView.setText(item.getDescription().getTitle());
					// Mark the file that is now fully available offline as ready
					extras.putBoolean("READY", true);
					// Same check as in the ready branch, made through the adapter's delegate to
					// playList.
					if (isCurrentTrack(item.getMediaId())) {
						layout.setBackgroundColor(context.getResources().getColor(R.color.grey_light2));
						if (playList.getState().state != PlaybackStateCompat.STATE_PAUSED) {
							imageState.setImageDrawable(pause);
						} else {
							imageState.setImageDrawable(play);
						}
					} else {
						layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
						imageState.setImageDrawable(play);
					}

					imageState.setVisibility(View.VISIBLE);
					imageState.setEnabled(true);
					progressBar.setVisibility(View.GONE);
					textView.setEnabled(true);

					// Set thumbnail if present
					if (icon != null) {
						setIconAsync(image, icon);
					}

				} else if (extras.getBoolean("ONLINE", true)) {
					// Online download on demand
					imageState.setVisibility(View.VISIBLE);
					// Online-only items keep a visible but disabled state icon and a disabled
					// title wrapped in the online_only string. Clicking them can start playback
					// only from NONE or STOPPED.
					imageState.setEnabled(false);
					progressBar.setVisibility(View.GONE);
					textView.setText(context.getString(R.string.online_only, item.getDescription().getTitle()));
					textView.setEnabled(false);

				} else {
					// Offline download on demand
					progressBar.setVisibility(View.VISIBLE);
					// Offline items still downloading swap the state icon for a progress bar and
					// keep an enabled title.
					imageState.setEnabled(true);
					imageState.setVisibility(View.GONE);
					textView.setText(item.getDescription().getTitle());
					textView.setEnabled(true);
				}
			}

			return layout;
		}


		private void setIconAsync(final ImageView imageView, final Uri uri) {
			// A cache hit is set synchronously and starts no task, so the view's tag keeps
			// whatever task was stored before.
			Bitmap cached = bitmapLruCache.get(uri);
			if (cached != null) {
				imageView.setImageBitmap(cached);

			} else {

				AsyncTask<Integer, Void, Bitmap> task = new AsyncTask<Integer, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Integer... params) {
						// Height comes first, then width, matching the arguments passed to execute
						// below.
						int height = params[0];
						int width = params[1];
						Bitmap bitmap = null;
						// A size of 0 means the view has not been measured yet, often on its first
						// bind, so the image is decoded at full size. http and https sources are
						// read from a URL stream, and anything else from the Uri's path.
						if (width == 0 || height == 0) {
							if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
								try {
									URL url = new URL(uri.toString());
									InputStream in = url.openStream();
									try {
										bitmap = BitmapFactory.decodeStream(in);
									} finally {
										in.close();
									}
								} catch (IOException e) {
									logger.warn("Can't decode preview " + uri.getPath());
								}

							} else {
								bitmap = BitmapFactory.decodeFile(uri.getPath());
							}

						} else {
							// With a known size, remote images are first downloaded to a unique
							// temp file, decoded scaled to that size, and the file is deleted.
							// Local images are decoded scaled from their path.
							if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
								FileStructure fileStructure = FileStructure.getInstance(context);
								String temp = fileStructure.getUniqueTempFile("%s/audio_image_%s.txt");
								new HttpConnection(context, uri.toString(), temp).run();
								// If the download produced no file, the bitmap stays null and is
								// handled as a decode failure.
								if (FileHelpers.exists(temp)) {
									bitmap = BitmapUtils.decodeFile(width, height, temp);
									FileHelpers.delete(temp);
								}
							} else {
								bitmap = BitmapUtils.decodeFile(width, height, uri.getPath());
							}
						}

						if (bitmap == null) {
							logger.warn("Can't decode preview " + uri.getPath());
						}
						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap bitmap) {
						// Failures show the blank drawable and are not cached, so the next bind of
						// that icon tries again.
						if (bitmap == null) {
							imageView.setImageDrawable(emptyImage);
						} else {
							imageView.setImageBitmap(bitmap);
							bitmapLruCache.put(uri, bitmap);
						}
					}

					@Override
					protected void onCancelled(Bitmap bitmap) {
						if (bitmap != null) {
							bitmapLruCache.put(uri, bitmap);
						}
					}
				};

				// The tag lets a later rebind of this ImageView find and cancel the task.
				imageView.setTag(task);

				task.execute(imageView.getMeasuredHeight(), imageView.getMeasuredWidth());
			}

		}


		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for the OnChildClickListener set in onCreate to fire.
			return true;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			return super.getChildType(groupPosition, childPosition);
		}
	
		public boolean isCurrentTrack(String mediaId) {
			return playList.isCurrentTrack(mediaId);
		}
	}

	/**
	 * Holds the groups and the current playback state. BuildPlayList builds it in the background;
	 * afterwards the adapter reads and updates it on the UI thread.
	 */
	public static class PlayList {

		/**
		 * An immutable empty list by default; BuildPlayList swaps in an ArrayList only when there
		 * are children.
		 */
		private List<Group> groups = Collections.emptyList();

		private State state = new State("");

		boolean isStateSet() {
			return state != null;
		}

		boolean isCurrentTrack(String mediaId) {
			// Returns false when either the given id or the state is null.
			return mediaId != null && state != null && mediaId.equals(state.playingId);
		}

		/**
		 * Immutable pair of the current media id and playback state; state is -1 when only the id
		 * is known, as from metadata.
		 */
		public static final class State {
			private final String playingId;
			private final int state;

			public State(String id, int state) {
				this.playingId = id;
				this.state = state;
			}

			public State(String id) {
				this.playingId = id;
				this.state = -1;
			}

			public boolean isPlayingIdSet() {
				return playingId != null;
			}
		}

		@Override
		public String toString() {
			return "PlayList{" +
					"groups=" + groups +
					'}';
		}

		public State getState() {
			return state;
		}

		public List<Group> getGroups() {
			return groups;
		}
	}

	/**
	 * A DIVIDER carries the LEVEL_ONE name and online flag and has no items; a SECTION holds the
	 * tracks of one logical section.
	 */
	public static class Group {
		enum Type {
			DIVIDER, SECTION
		}

		public Type type;
		public boolean online;
		public String name;
		public List<MediaBrowserCompat.MediaItem> mediaItems;

		public static Group createDivider(String value, boolean online) {
			Group group = new Group();
			group.type = Type.DIVIDER;
			group.name = value;
			// Immutable, so items can never be added to a divider; BuildPlayList adds only to
			// sections.
			group.mediaItems = Collections.emptyList();
			group.online = online;
			return group;
		}

		public static Group createSection(String value) {
			Group group = new Group();
			group.type = Type.SECTION;
			group.name = value;
			group.mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
			group.online = false;
			return group;
		}

		@Override
		public boolean equals(Object o) {
			// Equality uses only name and type, ignoring online and items. BuildPlayList relies on
			// it to tell whether an item continues the current section, so name must be non-null
			// here and in hashCode.
			if (this == o) return true;

			if (!(o instanceof Group)) return false;

			Group group = (Group) o;

			if (!name.equals(group.name)) return false;
			if (type != group.type) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = name.hashCode();
			result = 31 * result + type.hashCode();
			return result;
		}
	}

	/**
	 * Index fields stay at -1 when the current track was not found or no id was given.
	 */
	class BuildPlayListResult {
		PlayList playList;
		int groupPlayingIndex = -1;
		int childPlayingIndex = -1;

		public BuildPlayListResult(PlayList playList) {
			this.playList = playList;
        }

        public BuildPlayListResult(PlayList playList, int groupPlayingIndex, int childPlayingIndex) {
            this.playList = playList;
            this.groupPlayingIndex = groupPlayingIndex;
            this.childPlayingIndex = childPlayingIndex;
        }
	}

	/**
	 * An inner class, so onPostExecute can reach the activity's views and replace its adapter.
	 */
	class BuildPlayList extends AsyncTask<Object, Void, BuildPlayListResult> {

		@Override
		protected BuildPlayListResult doInBackground(Object... params) {

			PlayList playList = new PlayList();

            List<MediaBrowserCompat.MediaItem> children = (List<MediaBrowserCompat.MediaItem>)params[0];
            String mediaId = (String)params[1];
			int state = (Integer)params[2];

			// An empty list yields a playlist with no groups, which onPostExecute shows as the
			// no-tracks label.
			if (children.isEmpty()) {
				return new BuildPlayListResult(playList);
			}
			
			playList.groups = new ArrayList<Group>();

			String prevArticle = null;

			Group group = null;

			int groupExpandedIndex = -1;
			int childExpandedIndex = -1;

			for (MediaBrowserCompat.MediaItem item : children) {

				Bundle extras = item.getDescription().getExtras();

				// Assumes every item carries extras, unlike getChildView, which checks for null.
				String itemArticle = extras.getString("LEVEL_ONE");

                // A change of LEVEL_ONE starts a new divider, taking its online flag from that
                // run's first item (default false), and forces a new section. Items
                // (A,s1),(A,s1),(A,s2),(B,s2) give [div A, s1 with 2 items, s2 with 1, div B, s2
                // with 1].
                if (prevArticle == null || !prevArticle.equals(itemArticle)) {
                    playList.groups.add(Group.createDivider(itemArticle, extras.getBoolean("ONLINE", false)));
                    group = null;
                    prevArticle = itemArticle;
                }

				if (group == null) {
					group = Group.createSection(extras.getString("LOGICAL_SECTION_NAME"));
					group.mediaItems.add(item);
					playList.groups.add(group);
				} else {
					Group sectionGroup = Group.createSection(extras.getString("LOGICAL_SECTION_NAME"));

					if (sectionGroup.equals(group)) {
						group.mediaItems.add(item);
					} else {
						playList.groups.add(sectionGroup);
						sectionGroup.mediaItems.add(item);
						group = sectionGroup;
					}
				}

                // Set on each pass with the same arguments; after the loop it holds the id and
                // state passed in.
                playList.state = new PlayList.State(mediaId, state);
				// The matching item was just added to the last group, so its indices are that
				// group's index and its own index. The 2nd item under s1 in the example above
				// gives group 1, child 1.
				if (item.getMediaId().equals(playList.state.playingId) && playList.groups.size() != 0 && group.mediaItems.size() != 0) {
					groupExpandedIndex = playList.groups.size() - 1;
					childExpandedIndex = group.mediaItems.size() - 1;
				}
			}
			
			return new BuildPlayListResult(playList, groupExpandedIndex, childExpandedIndex);
		}

		@Override
		protected void onPostExecute(BuildPlayListResult buildPlayListResult) {
			
			PlayList playList = buildPlayListResult.playList;

			// Each load installs a new adapter over the new playlist instead of updating the old
			// one.
			expandableListView.setAdapter(playListAdapter = new PlayListAdapter(ActivityMediaPlayer.this, playList));
			playListAdapter.notifyDataSetChanged();
			
			if (playList.groups.isEmpty()) {
				playerView.setVisibility(View.GONE);
				labelNoTracks.setVisibility(View.VISIBLE);
			} else {
				// The current track's group is expanded and the track selected only when it was
				// found. The transport bar is shown whenever an id was given, even if it matches
				// no item.
				if (playList.isStateSet() && playList.getState().isPlayingIdSet()) {
					if (buildPlayListResult.groupPlayingIndex != -1 && buildPlayListResult.childPlayingIndex != -1) {
						expandableListView.expandGroup(buildPlayListResult.groupPlayingIndex);
						expandableListView.setSelectedChild(buildPlayListResult.groupPlayingIndex, buildPlayListResult.childPlayingIndex, true);
					}
					mediaControllerView.setVisibility(View.VISIBLE);
				}
				playerView.setVisibility(View.VISIBLE);
				labelNoTracks.setVisibility(View.GONE);
			}
		}
	}

}
