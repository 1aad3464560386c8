/*
 * Runs a browsable audio player service: one MediaPlayer plays a playlist of media items, and a
 * MediaSession exposes transport controls, playback state and a media-style notification. onCreate
 * starts a background handler thread and binds to IssueManagerService with a Messenger on that
 * thread. It creates the session on that thread, configures it on the main thread and loads the
 * playlist asynchronously. Session callbacks and HandlerImpl messages run on the handler thread
 * and drive the player, audio focus, the foreground notification and the listening-time
 * statistics. Items can be played only while their extras hold READY true: download-complete
 * messages set it per chunk, connectivity changes toggle it for online items, and browser requests
 * that arrive before the first load are parked until it finishes.
 */
package net.elnolor.replica.services.audio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.ui.ActivityMediaPlayer;
import net.elnolor.ui.R;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayerService extends MediaBrowserServiceCompat {
    public static final boolean debug = false;
    static private Logger logger = LoggerFactory.getLogger(S.log.mediaPlayerService);


    /**
     * Keys of the extras Bundle carried by each media item; of these, this class reads READY,
     * ONLINE, LEVEL_ONE and LOGICAL_SECTION_NAME, and writes READY and DURATION.
     */
    public static final String LEVEL_ONE = "LEVEL_ONE";
    public static final String SECTION_NAME = "SECTION_NAME";
    public static final String LOGICAL_SECTION_NAME = "LOGICAL_SECTION_NAME";
    public static final String STORY_ID = "STORY_ID";
    public static final String ISSUE_PAGE_NUMBER = "ISSUE_PAGE_NUMBER";
    public static final String SRC = "SRC";
    public static final String ONLINE = "ONLINE";
    public static final String READY = "READY";
    public static final String CHUNK = "CHUNK";
    public static final String ISSUE_KEY_PUB_NAME = "ISSUE_KEY_PUB_NAME";
    public static final String ISSUE_KEY_PUB_DATE = "ISSUE_KEY_PUB_DATE";
    public static final String DURATION = "DURATION";

    /**
     * ACTION_PURGE arrives as a start intent action and is forwarded as a session command;
     * EXTRA_ISSUE_KEY holds the IssueKey parcelable, and EXTRA_START_ID is added by onStartCommand
     * so the purge can end with stopSelf for that start.
     */
    public static final String ACTION_PURGE = "net.elnolor.replica.services.PURGE";
    public static final String EXTRA_ISSUE_KEY = "net.elnolor.replica.services.ISSUE_KEY";
    private static final String EXTRA_START_ID = "net.elnolor.replica.services.START_ID";

    /**
     * Names of the events passed to sendSessionEvent for connected controllers; the
     * chunk-complete, go-offline and go-online events are sent with an empty Bundle.
     */
    public static final String SESSION_EVENT_DOWNLOAD_CHUNK_COMPLETE = "DOWNLOAD_CHUNK_COMPLETE";
    public static final String SESSION_EVENT_IDS = "SESSION_EVENT_IDS";
    public static final String SESSION_EVENT_GO_OFFLINE = "SESSION_EVENT_GO_OFFLINE";
    public static final String SESSION_EVENT_GO_ONLINE = "SESSION_EVENT_GO_ONLINE";

    /**
     * MSG_BUILD_PROGRESS republishes the playback position every MSG_BUILD_PROGRESS_DELAY ms, so
     * 100 ms gives about ten updates a second; the connectivity receiver posts MSG_GO_OFFLINE and
     * MSG_GO_ONLINE to the handler.
     */
    public static final int MSG_BUILD_PROGRESS = 123456;
    public static final int MSG_BUILD_PROGRESS_DELAY = 100;
    public static final int MSG_GO_OFFLINE = 123457;
    public static final int MSG_GO_ONLINE = 123458;


    /**
     * startForeground and every notify call use this one id, so each call replaces the same
     * notification instead of adding another.
     */
    protected static final int NOTIFICATION_ID = 1;
    /**
     * Assigned inside a runnable posted to the handler thread, so the field is still null when
     * onCreate returns; BecomingNoisyReceiver, onStartCommand and onDestroy check for null.
     */
    protected MediaSessionCompat mMediaSession;
    protected MediaPlayer mediaPlayer;
    /**
     * One builder is reused for every setState call, so fields set once, such as the actions and
     * the active queue item id set on a skip, remain in every later state it builds.
     */
    protected PlaybackStateCompat.Builder mStateBuilder;
    protected FileStructure fileStructure;


    /**
     * The single notification builder, created in initMediaSession; buildStatePlay and
     * buildStatePause replace its actions, buildTitle replaces its text, and each notify builds
     * from its current contents.
     */
    protected NotificationCompat.Builder builder;
    protected NotificationManager notificationMng;


    private RSSManager rssManager;
    private IssueManagerServiceConnector issueMng;

    /**
     * isBound is true between onBind or onRebind and onUnbind, and it gates progress updates and
     * session events; the focus flag caches a granted request so requestAudioFocus asks
     * AudioManager again only after focus is lost or abandoned.
     */
    protected AtomicBoolean isBound;
    protected AtomicBoolean isAudioFocusRequestGranted;

    /**
     * compareAndSet on this flag makes startForeground run once per playback cycle; onStop,
     * onUnbind and a purge set it back to false.
     */
    protected AtomicBoolean isForeground;

    /**
     * Replaced as a whole by createNew in the onPostExecute callbacks of LoadAudio; navigation
     * calls on the handler thread move its index and change READY flags in its items.
     */
    protected PlayList playList;
    protected ApplicationInfo info;

    /**
     * MediaPlayerService handler
     */
    protected HandlerImpl handler;


    /**
     * MediaPlayerService looper
     */
    protected HandlerThread handlerThread;


    /**
     * MediaBrowserCompat onLoadChildren
     */
    protected MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> asyncResult;


    /**
     * Listens for connectivity changes; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * The same listener instance is passed both to requestAudioFocus and to abandonAudioFocus,
     * which is how AudioManager pairs the two calls.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    /**
     * Registered only while audio plays and unregistered on pause or stop; its own flag makes
     * repeated register and unregister calls harmless.
     */
    private BecomingNoisyReceiver noisyReceiver;

    /**
     * The order of steps matters: the handler thread, the flags and the managers exist before the
     * connector, the receivers and the posted session setup use them. mMediaSession exists only
     * after the posted runnable runs, and initMediaSession runs after that on the main thread. The
     * first LoadAudio result replaces the empty playlist and answers any onLoadChildren request
     * parked in asyncResult meanwhile.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        rssManager = RSSManager.getInstance(this);
        fileStructure = FileStructure.getInstance(this);

        // The thread and its handler must exist before the Messenger below wraps the handler and
        // before session creation is posted to it.
        handlerThread = new HandlerThread("MediaPlayerService callbacks");
        handlerThread.start();
        handler = new HandlerImpl(handlerThread.getLooper());


        isBound = new AtomicBoolean(false);
        isAudioFocusRequestGranted = new AtomicBoolean(false);
        isForeground = new AtomicBoolean(false);

        notificationMng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // PARTIAL_WAKE_LOCK keeps the CPU awake while the player is playing, so playback continues
        // with the screen off; the app needs the WAKE_LOCK permission for this.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At track end, playback moves on only if a later READY item exists; after the
                // last one playback stops. An error that stop() raises on a reset player also
                // lands here, and must not stop again.
                if (playList.hasNext()) {
                    // Skipping through the transport controls, not by calling the callback
                    // directly, makes the skip run on the handler thread like every other session
                    // action.
                    mMediaSession.getController().getTransportControls().skipToNext();
                } else if (PlaybackStateCompat.STATE_PLAYING == mMediaSession.getController().getPlaybackState().getState()) {
                    mMediaSession.getController().getTransportControls().stop();
                }
            }
        });


        // Created here but registered only when playback starts, so headphone unplug events are
        // received only while audio is playing.
        noisyReceiver = new BecomingNoisyReceiver(new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));


        // Messages sent to this Messenger are handled by HandlerImpl.handleMessage on the handler
        // thread; register here is paired with cancel in onDestroy.
        issueMng = new IssueManagerServiceConnector(this,
                new Intent(this, IssueManagerService.class), Context.BIND_AUTO_CREATE, new Messenger(handler));
        issueMng.register(this);


        // An empty playlist, not null, so isEmpty checks in callbacks and in onLoadChildren work
        // before the first load completes.
        playList = PlayList.createEmpty();


        info = getApplicationInfo();


        // Permanent loss, transient loss and transient loss with ducking are all handled as a
        // pause. Clearing the flag makes the next play request focus again. The work is posted so
        // that it runs on the handler thread with the session callbacks. Regaining focus does not
        // resume playback.
        onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isAudioFocusRequestGranted.set(false);
                                mMediaSession.getController().getTransportControls().pause();
                            }
                        });

                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        break;
                    default:
                }
            }
        };


        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.info("Connectivity broadcast received {}; sticky={}",
                        intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO),
                        isInitialStickyBroadcast());

                // Registering for CONNECTIVITY_ACTION delivers the current state at once as a
                // sticky broadcast; returning here keeps registration itself from toggling the
                // READY flags of online items.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                if (isConnectionAvailable(MediaPlayerService.this)) {
                    handler.sendEmptyMessage(MSG_GO_ONLINE);
                } else {
                    handler.sendEmptyMessage(MSG_GO_OFFLINE);
                }
            }
        };
        registerReceiver(broadcastReceiver, filter);


        uiThread = new Handler();
        // create the session on the handler thread, then initialize it on the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                mMediaSession = new MediaSessionCompat(MediaPlayerService.this, "MediaPlayerService");
                uiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        initMediaSession();
                    }
                });
            }
        });

        new LoadAudio(this) {
            @Override
            protected void onPostExecute(PlayList playListNew) {
                playList = playList.createNew(playListNew);

                if (asyncResult != null) {
                    asyncResult.sendResult(playList.getMediaItems());
                    asyncResult = null;
                }
            }
        }.execute();
    }


    /**
     * True only when an active network exists and its type is mobile or Wi-Fi; for example, an
     * active Ethernet network, or no active network, gives false and leads to MSG_GO_OFFLINE.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        if (info != null && (info.getType() == ConnectivityManager.TYPE_MOBILE
                || info.getType() == ConnectivityManager.TYPE_WIFI)) {
            return true;
        }
        return false;
    }


    /**
     * Created in onCreate, which runs on the main thread, so runnables posted here run on the main
     * thread; it is used for initMediaSession and for starting LoadAudio tasks.
     */
    protected Handler uiThread;

    /**
     * Runs on the main thread once the session exists. It sets the session flags and an initial
     * playback state, registers the callback to run on the handler thread, routes media buttons to
     * this service and publishes the session token to browser clients. It then builds the
     * notification builder that the callbacks use later.
     */
    public void initMediaSession() {
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The actions advertised to controllers; because later setState calls reuse this builder,
        // these actions stay in every state published afterwards.
        mStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);


        mMediaSession.setPlaybackState(mStateBuilder.build());


        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Start time in ms of the open listening span, with 0 meaning no span is open; for
            // example, play at 1000 and pause at 61000 log a duration of 60000 ms.
            long mils = 0;

            // The long position is cast to int ms, so a value above Integer.MAX_VALUE wraps; the
            // published state is not changed here, and the next progress tick reports the new
            // position.
            public void onSeekTo(long pos) {
                logger.debug("onSeekTo");
                mediaPlayer.seekTo((int) pos);
            }


            // Three cases: a STOPPED session reloads the current item through onPlayFromMediaId;
            // otherwise focus is required; and if the player is not already playing, it resumes
            // from the paused position.
            public void onPlay() {
                logger.debug("onPlay");


                // After a stop the player is Idle, so the current item is loaded again first.
                if (PlaybackStateCompat.STATE_STOPPED == mMediaSession.getController().getPlaybackState().getState()) {
                    if (!playList.isEmpty()) onPlayFromMediaId(playList.get().getMediaId(), null);
                    return;
                }


                // If focus is denied, nothing changes and the session keeps its previous state.
                if (!requestAudioFocus()) return;


                // A play request while already playing does nothing, so the foreground start, the
                // receiver registration and the span start are not repeated.
                if (!mediaPlayer.isPlaying()) {
                    // A speed of 0 is published, so the position advances for controllers only
                    // through the MSG_BUILD_PROGRESS refreshes.
                    mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                            mediaPlayer.getCurrentPosition(), 0).build());
                    mMediaSession.setActive(true);

                    mediaPlayer.start();


                    // On the first play since the service last left the foreground, the service
                    // starts itself so it outlives unbinding, and then it enters the foreground.
                    // On Android O and later, startForegroundService requires startForeground soon
                    // after, and the call follows directly. On later plays, only the notification
                    // is switched to the pause icon.
                    if (isForeground.compareAndSet(false, true)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(MediaPlayerService.this, MediaPlayerService.class));
                        } else {
                            startService(new Intent(MediaPlayerService.this, MediaPlayerService.class));
                        }

                        startForeground(NOTIFICATION_ID,
                                MediaPlayerService.buildStatePlay(MediaPlayerService.this, builder).build());
                    } else {
                        notificationMng.notify(NOTIFICATION_ID,
                                MediaPlayerService.buildStatePlay(MediaPlayerService.this, builder).build());
                    }


                    // Playback has started, so unplug events are watched, the position refresh
                    // loop begins and a listening span opens.
                    noisyReceiver.register();
                    handler.startCollectPlayBack();
                    mils = new Date().getTime();
                }
            }


            // Pausing keeps the audio focus and the foreground notification and shows the play
            // icon; the focus flag stays set, so the next play does not request focus again.
            public void onPause() {
                logger.debug("onPause");


                mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                        mediaPlayer.getCurrentPosition(), 0).build());
                mMediaSession.setActive(false);

                mediaPlayer.pause();


                notificationMng.notify(NOTIFICATION_ID,
                        MediaPlayerService.buildStatePause(MediaPlayerService.this, builder).build());


                handler.stopCollectPlayBack();
                noisyReceiver.unRegister();


                closePlaySpan();
            }


            // stopService ends the started state, but the service is only destroyed once no client
            // is still bound to it.
            public void onStop() {
                logger.debug("onStop");
                stopPlaying();


                stopForeground(true);
                isForeground.set(false);
                stopService(new Intent(MediaPlayerService.this, MediaPlayerService.class));
            }


            // Shared by onStop, the purge command and the IOException handlers. The state is
            // STOPPED at position 0, which makes the next onPlay reload the item. stop() followed
            // by reset() leaves the player Idle, ready for a new setDataSource. Focus is abandoned
            // and its flag is cleared, so the next play requests focus again.
            public void stopPlaying() {
                mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 0).build());
                mMediaSession.setActive(false);


                mediaPlayer.stop();
                mediaPlayer.reset();
                audioManager.abandonAudioFocus(onAudioFocusChangeListener);
                isAudioFocusRequestGranted.set(false);


                closePlaySpan();

                handler.stopCollectPlayBack();
                noisyReceiver.unRegister();
            }


            // Logs the open listening span against the current item and clears it.
            private void closePlaySpan() {
                if (mils != 0) {
                    logPlayAudio(playList.get().getDescription().getExtras(), new Date().getTime() - mils);
                    mils = 0;
                }
            }


            // Does nothing when the list is empty, when no READY item follows the current one, or
            // when focus is denied; in those cases the current track keeps playing.
            public void onSkipToNext() {
                logger.debug("onSkipToNext");


                if (playList.isEmpty()) return;
                if (!playList.hasNext()) return;


                if (!requestAudioFocus()) return;


                // The previous track's span is logged with its own extras before the index moves.
                closePlaySpan();
                // hasNext confirmed a READY item after the index, so next finds that same item and
                // moves the index to it.
                MediaBrowserCompat.MediaItem mediaItem = playList.next();


                try {
                    MediaDescriptionCompat desc = mediaItem.getDescription();


                    logger.debug("play id={}", desc.getMediaUri());


                    // prepare() is synchronous, so the handler thread blocks until the source is
                    // loaded, which includes network time for an online URI.
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(MediaPlayerService.this, desc.getMediaUri());
                    mediaPlayer.prepare();
                    mediaPlayer.start();


                    // The media id is parsed as a long for the queue item id, so media ids must be
                    // decimal number strings.
                    mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                            mediaPlayer.getCurrentPosition(), 0).setActiveQueueItemId(
                            Long.parseLong(mediaItem.getMediaId())).build());


                    // Track number is the 0-based index plus one; for example, index 2 in a list
                    // of 5 publishes track 3 of 5, and the duration comes from the prepared player
                    // in ms.
                    mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                                    uriToString(mediaItem.getDescription().getIconUri()))
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaItem.getMediaId())
                            .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, desc.getTitle())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
                            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playList.getSize())
                            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playList.getIndex() + 1)
                            .build());


                    mMediaSession.setActive(true);


                    // buildTitle changes the shared builder, so the notify call that follows shows
                    // the new item's section and title.
                    builder = buildTitle(MediaPlayerService.this, mediaItem, builder);


                    notificationMng.notify(NOTIFICATION_ID, buildStatePlay(MediaPlayerService.this, builder).build());


                    handler.startCollectPlayBack();
                    noisyReceiver.register();


                    // The previous track's span was logged before the index moved, so a new span
                    // starts now.
                    mils = new Date().getTime();
                } catch (IOException e) {
                    // setDataSource or prepare failed, so playback stops; when the item is online
                    // audio, the failure is handled as lost connectivity, and goOffline clears
                    // READY on every online item and informs bound clients.
                    logger.warn("", e);

                    stopPlaying();


                    if (isOnlineAudio(mediaItem)) {
                        handler.goOffline();
                    }
                }
            }


            // Mirrors onSkipToNext but searches backward for the nearest READY item before the
            // current one; the same guards, span handling and failure handling apply.
            public void onSkipToPrevious() {
                logger.debug("onSkipToPrevious");


                if (playList.isEmpty()) return;
                if (!playList.hasPrevious()) return;


                if (!requestAudioFocus()) return;


                closePlaySpan();
                MediaBrowserCompat.MediaItem mediaItem = playList.previous();


                try {
                    MediaDescriptionCompat desc = mediaItem.getDescription();


                    logger.debug("play id={}", desc.getMediaUri());


                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(MediaPlayerService.this, desc.getMediaUri());
                    mediaPlayer.prepare();
                    mediaPlayer.start();


                    mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                            mediaPlayer.getCurrentPosition(), 0).setActiveQueueItemId(
                            Long.parseLong(mediaItem.getMediaId())).build());


                    mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                                    uriToString(mediaItem.getDescription().getIconUri()))
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaItem.getMediaId())
                            .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, desc.getTitle())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
                            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playList.getSize())
                            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playList.getIndex() + 1)
                            .build());


                    mMediaSession.setActive(true);


                    builder = buildTitle(MediaPlayerService.this, mediaItem, builder);


                    notificationMng.notify(NOTIFICATION_ID, buildStatePlay(MediaPlayerService.this, builder).build());


                    handler.startCollectPlayBack();
                    noisyReceiver.register();


                    mils = new Date().getTime();
                } catch (IOException e) {
                    logger.warn("", e);

                    stopPlaying();


                    if (isOnlineAudio(mediaItem)) {
                        handler.goOffline();
                    }
                }
            }


            // Returns without any change for an empty list, for an id that is absent or not READY,
            // or when focus is denied. The player is prepared synchronously, and the service
            // enters the foreground if it is not there already.
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                logger.debug("onPlayFromMediaId {}", mediaId);


                if (playList.isEmpty()) return;

                if (!playList.setCurrent(mediaId)) return;
                if (!requestAudioFocus()) return;


                if (mediaPlayer.isPlaying()) return;


                MediaBrowserCompat.MediaItem mediaItem = playList.get();


                try {
                    MediaDescriptionCompat desc = mediaItem.getDescription();


                    builder.setContentTitle(desc.getTitle());


                    logger.debug("play id={}", mediaItem.getDescription().getMediaUri());


                    // reset() first returns the player to Idle, the only state in which
                    // setDataSource() is accepted.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(MediaPlayerService.this, mediaItem.getDescription().getMediaUri());
                    mediaPlayer.prepare();
                    mediaPlayer.start();


                    mediaPlayer.getDuration();


                    mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                            mediaPlayer.getCurrentPosition(), 0).setActiveQueueItemId(
                            Long.parseLong(mediaItem.getMediaId())).build());



                    /**
                     * Set the metadata for the sessions.
                     */

                    mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                                    uriToString(mediaItem.getDescription().getIconUri()))
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaItem.getMediaId())
                            .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, desc.getTitle())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
                            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playList.getSize())
                            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playList.getIndex() + 1)
                            .build());


                    // Activating the session before going to the foreground lets onUnbind see it
                    // as active and keep the service running.
                    mMediaSession.setActive(true);


                    builder = buildTitle(MediaPlayerService.this, mediaItem, builder);


                    if (isForeground.compareAndSet(false, true)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(MediaPlayerService.this, MediaPlayerService.class));
                        } else {
                            startService(new Intent(MediaPlayerService.this, MediaPlayerService.class));
                        }

                        startForeground(NOTIFICATION_ID,
                                MediaPlayerService.buildStatePlay(MediaPlayerService.this, builder).build());
                    }


                    handler.startCollectPlayBack();
                    noisyReceiver.register();


                    if (mils != 0) {
                        MediaBrowserCompat.MediaItem currMediaItem = mediaItem;
                        MediaDescriptionCompat currDesc = currMediaItem.getDescription();


                        logPlayAudio(currDesc.getExtras(), new Date().getTime() - mils);
                    }


                    // A new span starts now; onPause, stopPlaying or a skip closes it and logs its
                    // length.
                    mils = new Date().getTime();
                } catch (IOException e) {
                    logger.warn("", e);


                    stopPlaying();


                    if (isOnlineAudio(mediaItem)) {
                        handler.goOffline();
                    }
                }
            }


            // Only ACTION_PURGE is acted on, and no result is ever sent to cb. Playback stops if
            // audio is playing, and a LoadAudio on the main thread then deletes the issue's audio
            // in the background before reloading. Afterwards it replaces the playlist, tells
            // subscribed browsers to reload and calls stopSelf with the start id that
            // onStartCommand stored.
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                // Without the app class loader, getParcelable could not unparcel the IssueKey
                // stored in this Bundle.
                extras.setClassLoader(IssueKey.class.getClassLoader());

                if (MediaPlayerService.ACTION_PURGE.equals(command)) {
                    // Only a playing player is stopped; a paused player is left as it is.
                    if (mediaPlayer.isPlaying()) {
                        stopPlaying();


                        stopForeground(true);
                        isForeground.set(false);
                    }
                    final IssueKey key = extras.getParcelable(MediaPlayerService.EXTRA_ISSUE_KEY);
                    // With no issue key, nothing is deleted or reloaded and stopSelf is not
                    // called.
                    if (key != null) {
                        uiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                new LoadAudio(MediaPlayerService.this) {
                                    @Override
                                    protected PlayList doInBackground(Void... params) {
                                        logger.debug("delete {} tracks {}",
                                                key, IssueManagerService.deleteAudio(MediaPlayerService.this, key));


                                        // Deletion runs first on the background thread, and the
                                        // reload in super.doInBackground follows it.
                                        return super.doInBackground(params);
                                    }


                                    @Override
                                    protected void onPostExecute(PlayList playListNew) {
                                        playList = playList.createNew(playListNew);


                                        // This is the same parent id that onLoadChildren serves,
                                        // so subscribers of that id request the list again.
                                        notifyChildrenChanged("60bbfbae-4ddc-4ef2-802e-b49419b23195");
                                        // stopSelf with a start id stops the service only if no
                                        // newer start request has arrived since; getInt gives 0
                                        // when the command was not sent through onStartCommand.
                                        stopSelf(extras.getInt(MediaPlayerService.EXTRA_START_ID));
                                    }
                                }.execute();
                            }
                        });
                    }
                }
            }
        }, handler);


        // Media button presses are sent to this service, where onStartCommand passes them to
        // MediaButtonReceiver.handleIntent and so to the session callback.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaPlayerService.class);
        PendingIntent mediaButtonPendingIntent = PendingIntent.getService(this, 0, mediaButtonIntent, 0);
        mMediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);


        /**
         * In order for [MediaBrowserCompat.ConnectionCallback.onConnected] callbacks to be made on
         * [MediaBrowserCompat.ConnectionCallback], we need to register the [MediaSessionCompat.Token]
         * by calling [MediaBrowserServiceCompat.setSessionToken]
         */

        setSessionToken(mMediaSession.getSessionToken());


        // Created once and kept for the life of the service; later calls change its actions and
        // text instead of creating a new builder.
        builder = new NotificationCompat.Builder(this, "MEDIA_PLAYER");


        // Tapping the notification opens ActivityMediaPlayer, and dismissing it sends ACTION_STOP
        // through a media button intent; the compact view shows actions 0, 1 and 2, which
        // buildStatePlay and buildStatePause add as previous, play or pause, and next.
        Intent playPauseIntent = new Intent(this, ActivityMediaPlayer.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, playPauseIntent, 0);
        builder.setSmallIcon(R.drawable.ic_music_note_white)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSession.getSessionToken())

                        .setShowActionsInCompactView(0, 1, 2));


        // The app icon is taken at density 320 and scaled to the platform's large-icon size; a
        // drawable that is not a BitmapDrawable, such as a vector icon, leaves no large icon.
        Drawable drawable = getResources().getDrawableForDensity(getApplicationInfo().icon, 320);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);
            builder.setLargeIcon(bitmap);
        }
    }


    /**
     * Returns null for a null URI so that items without an icon add a null display icon URI
     * instead of throwing.
     */
    private static String uriToString(Uri uri) {
        if (uri == null) return null;
        return uri.toString();
    }


    /**
     * Puts the span length in ms under DURATION in the given bundle and hands that bundle to
     * StatisticsService through the intent built by writePlayAudio.
     */
    private void logPlayAudio(Bundle extras, long duration) {
        extras.putLong(DURATION, duration);


        startService(StatisticsService.writePlayAudio(this, extras));
    }


    /**
     * MediaButtonReceiver.handleIntent returns null when the intent is not a media button event.
     * Only then is the intent checked for ACTION_PURGE, which goes to the session as a command
     * along with the start id, so the purge runs on the handler thread and can stop this exact
     * start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("onStartCommand");


        if (MediaButtonReceiver.handleIntent(mMediaSession, intent) == null) {
            if (intent != null) {
                if (ACTION_PURGE.equals(intent.getAction())) {
                    if (mMediaSession != null) {
                        Bundle extras = intent.getExtras();
                        extras.putInt(EXTRA_START_ID, startId);
                        mMediaSession.getController().sendCommand(intent.getAction(), extras, new ResultReceiver(handler));
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Holds the items, their lookup collections and the current index. Navigation only ever lands
     * on an item whose extras hold READY true, so an item with null extras can never become
     * current. The index is not bounds-checked, so callers test isEmpty or hasNext or hasPrevious
     * first.
     */
    static class PlayList {
        protected List<MediaBrowserCompat.MediaItem> mediaItems = Collections.emptyList();
        protected Map<String, MediaBrowserCompat.MediaItem> indexById = Collections.emptyMap();
        protected Map<ChunkKey, Collection<MediaBrowserCompat.MediaItem>> indexByChunk = Collections.emptyMap();
        protected Collection<MediaBrowserCompat.MediaItem> indexByOnline = Collections.emptyList();
        /**
         * Starts at 0 and is changed only by setCurrent, next, previous and createNew.
         */
        int index;


        protected PlayList() {
        }


        public boolean isEmpty() {
            return mediaItems.isEmpty();
        }


        public List<MediaBrowserCompat.MediaItem> getMediaItems() {
            return mediaItems;
        }


        /**
         * Scans in list order and moves the index only to a matching item that is READY; a match
         * with null extras returns false at once. For example, with items [a ready, b not ready, c
         * ready], setCurrent("b") returns false and leaves the index unchanged.
         */
        public boolean setCurrent(String mediaId) {
            for (int i = 0; i < mediaItems.size(); i++) {
                MediaBrowserCompat.MediaItem mediaItem = mediaItems.get(i);
                if (mediaItem.getMediaId().equals(mediaId)) {
                    Bundle extras = mediaItem.getDescription().getExtras();
                    if (extras != null) {
                        if (extras.getBoolean(MediaPlayerService.READY, false)) {
                            index = i;
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            }

            return false;
        }


        /**
         * Throws IndexOutOfBoundsException on an empty list; every caller in this class checks
         * isEmpty first.
         */
        public MediaBrowserCompat.MediaItem get() {
            return mediaItems.get(index);
        }


        public int getIndex() {
            return index;
        }


        public int getSize() {
            return mediaItems.size();
        }


        /**
         * Non-READY items are skipped rather than ending the search; for example, with index 0 and
         * items [ready, not ready, ready], the result is true and next then moves to index 2.
         */
        public boolean hasNext() {
            if (index + 1 < mediaItems.size()) {
                for (int i = index + 1; i < mediaItems.size(); i++) {
                    MediaBrowserCompat.MediaItem mediaItem = mediaItems.get(i);
                    Bundle extras = mediaItem.getDescription().getExtras();
                    if (extras != null) {
                        if (extras.getBoolean(MediaPlayerService.READY, false)) {
                            return true;
                        }
                    }
                }
            }


            return false;
        }


        /**
         * Backward counterpart of hasNext; it is false at index 0 and when no earlier item is
         * READY.
         */
        public boolean hasPrevious() {
            if (mediaItems.size() > 0 && index - 1 >= 0) {
                for (int i = index - 1; i >= 0; i--) {
                    MediaBrowserCompat.MediaItem mediaItem = mediaItems.get(i);
                    Bundle extras = mediaItem.getDescription().getExtras();
                    if (extras != null) {
                        if (extras.getBoolean(MediaPlayerService.READY, false)) {
                            return true;
                        }
                    }
                }
            }


            return false;
        }


        /**
         * Returns null and leaves the index unchanged when no earlier item is READY;
         * onSkipToPrevious calls hasPrevious first.
         */
        public MediaBrowserCompat.MediaItem previous() {
            for (int i = index - 1; i >= 0; i--) {
                MediaBrowserCompat.MediaItem mediaItem = mediaItems.get(i);
                Bundle extras = mediaItem.getDescription().getExtras();
                if (extras != null) {
                    if (extras.getBoolean(MediaPlayerService.READY, false)) {
                        index = i;


                        return mediaItem;
                    }
                }
            }


            return null;
        }


        /**
         * Returns null and leaves the index unchanged when no later item is READY; onSkipToNext
         * calls hasNext first.
         */
        public MediaBrowserCompat.MediaItem next() {
            for (int i = index + 1; i < mediaItems.size(); i++) {
                MediaBrowserCompat.MediaItem mediaItem = mediaItems.get(i);
                Bundle extras = mediaItem.getDescription().getExtras();
                if (extras != null) {
                    if (extras.getBoolean(MediaPlayerService.READY, false)) {
                        index = i;


                        return mediaItem;
                    }
                }
            }


            return null;
        }


        /**
         * All collections are empty immutable ones and the index is 0.
         */
        public static PlayList createEmpty() {
            return new PlayList();
        }


        /**
         * Stores the given collections as they are, without copying them.
         */
        public static PlayList create(List<MediaBrowserCompat.MediaItem> mediaItems,
                                      Map<String, MediaBrowserCompat.MediaItem> indexById,
                                      Map<ChunkKey, Collection<MediaBrowserCompat.MediaItem>> indexByChunk,
                                      Collection<MediaBrowserCompat.MediaItem> indexByOnline) {
            PlayList playList = new PlayList();
            playList.mediaItems = mediaItems;
            playList.indexById = indexById;
            playList.indexByChunk = indexByChunk;
            playList.indexByOnline = indexByOnline;
            return playList;
        }


        /**
         * Takes every collection from the argument and keeps the current item by id. For example,
         * if the current id "42" sits at index 3 and is READY at index 5 in the new list, the
         * index becomes 5. If it is missing or not READY, the index falls back to 0, and an empty
         * old list also gives index 0.
         */
        public PlayList createNew(PlayList playList) {
            PlayList newPlayList;
            if (isEmpty()) {
                newPlayList = PlayList.createEmpty();
                newPlayList.mediaItems = playList.mediaItems;
                newPlayList.indexById = playList.indexById;
                newPlayList.indexByChunk = playList.indexByChunk;
                newPlayList.indexByOnline = playList.indexByOnline;
            } else {
                MediaBrowserCompat.MediaItem mediaItem = mediaItems.get(index);

                newPlayList = PlayList.createEmpty();
                newPlayList.mediaItems = playList.mediaItems;
                newPlayList.indexById = playList.indexById;
                newPlayList.indexByChunk = playList.indexByChunk;
                newPlayList.indexByOnline = playList.indexByOnline;

                if (!newPlayList.setCurrent(mediaItem.getMediaId())) newPlayList.index = 0;
            }

            return newPlayList;
        }


        /**
         * Returns an empty list for a chunk with no entry. Otherwise it sets READY on each of the
         * chunk's items that have extras and returns their ids, and the handler sends a session
         * event only when this list is not empty.
         */
        public Collection<String> makeReady(ChunkKey chunkKey) {
            Collection<MediaBrowserCompat.MediaItem> mediaItems = indexByChunk.get(chunkKey);
            if (mediaItems == null) {
                return Collections.emptyList();
            }


            Collection<String> ids = new ArrayList<>();
            for (MediaBrowserCompat.MediaItem mediaItem: mediaItems) {
                Bundle extras = mediaItem.getDescription().getExtras();
                if (extras != null) {
                    extras.putBoolean(MediaPlayerService.READY, true);


                    ids.add(mediaItem.getMediaId());
                }
            }
            return ids;
        }


        /**
         * Changes only the READY flags and not the index, so a track that is already playing
         * continues, while skips and selections avoid online items until makeReadyOnline runs.
         */
        public void makeNotReadyOnline() {
            for (MediaBrowserCompat.MediaItem mediaItem: indexByOnline) {
                Bundle mediaItemExtras = mediaItem.getDescription().getExtras();
                if (mediaItemExtras != null) mediaItemExtras.putBoolean(MediaPlayerService.READY, false);
            }
        }


        public void makeReadyOnline() {
            for (MediaBrowserCompat.MediaItem mediaItem: indexByOnline) {
                Bundle mediaItemExtras = mediaItem.getDescription().getExtras();
                if (mediaItemExtras != null) mediaItemExtras.putBoolean(MediaPlayerService.READY, true);
            }
        }
    }


    /**
     * Pause the {@link MediaPlayer} instance when you receive an intent from another app broadcasting
     * that audio is "noisy" (i.e. audio is playing through external speakers).
     */
    class BecomingNoisyReceiver extends BroadcastReceiver {
        /**
         * The registered flag keeps register and unregister from running twice; unregistering a
         * receiver that is not registered throws IllegalArgumentException.
         */
        private IntentFilter intentFilter;
        private boolean registered;


        public BecomingNoisyReceiver(IntentFilter intentFilter) {
            this.intentFilter = intentFilter;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            // Each null check returns early, and the pause goes through the transport controls so
            // it runs on the handler thread like the other session actions.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (mMediaSession == null) return;


                MediaControllerCompat mediaController = mMediaSession.getController();
                if (mediaController == null) return;


                MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
                if (transportControls == null) return;


                mMediaSession.getController().getTransportControls().pause();
            }
        }


        public void register() {
            if (!registered) {
                MediaPlayerService.this.registerReceiver(this, intentFilter);


                registered = true;
            }
        }


        public void unRegister() {
            if (registered) {
                MediaPlayerService.this.unregisterReceiver(this);


                registered = false;
            }
        }
    }


    /**
     * Every caller gets the same root id without any check of its package or uid; the playlist
     * itself is served under a separate fixed parent id in onLoadChildren.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                                           Bundle rootHints) {
        return new MediaBrowserServiceCompat.BrowserRoot("20a30e81-6b47-4ed5-a284-3ecfc7cedc73", null);
    }


    /**
     * Any parent id other than the fixed playlist id, including null, gets a null result. When the
     * list is already loaded, its items are returned at once.
     */
    @Override
    public void onLoadChildren(final String parentId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        logger.debug("onLoadChildren");
        if (parentId == null || !"60bbfbae-4ddc-4ef2-802e-b49419b23195".equals(parentId)) {
            result.sendResult(null);
        } else {
            // While the list is empty, the result is detached and parked in asyncResult until a
            // load or the task below sends it. Only one parked result is kept; one it replaces is
            // sent by the task below.
            if (playList.isEmpty()) {
                result.detach();
                final Result<List<MediaBrowserCompat.MediaItem>> replaced = asyncResult;
                asyncResult = result;


                // This task does nothing in the background; its onPostExecute runs on the main
                // thread and sends the parked results with whatever the list holds at that moment,
                // which is still empty if LoadAudio has not finished. Nulling asyncResult after
                // sending keeps the LoadAudio callback from sending the same result a second time.
                new AsyncTask<Void, Void, Void>() {


                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (replaced != null) replaced.sendResult(playList.getMediaItems());
                        if (asyncResult != null) {
                            asyncResult.sendResult(playList.getMediaItems());
                            asyncResult = null;
                        }
                    }


                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }
                }.execute();
            } else result.sendResult(playList.getMediaItems());
        }
    }


    /**
     * Releases the player and the session, abandons focus, and ends the handler thread, which
     * drops its pending messages. It then unbinds the issue manager connection and unregisters
     * both receivers.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) mediaPlayer.release();
        if (mMediaSession != null) mMediaSession.release();
        audioManager.abandonAudioFocus(onAudioFocusChangeListener);

        handlerThread.quit();


        issueMng.cancel(this);

        unregisterReceiver(broadcastReceiver);

        isForeground.set(false);

        noisyReceiver.unRegister();

        logger.debug("onDestroy");
    }


    /**
     * Marks a client as bound before returning the browser binder from the superclass.
     */
    @Override
    public IBinder onBind(Intent intent) {
        isBound.set(true);
        return super.onBind(intent);
    }


    /**
     * The progress loop stops rescheduling itself while no client is bound, so it is restarted
     * here if audio is still playing.
     */
    @Override
    public void onRebind(Intent intent) {
        isBound.set(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer.isPlaying()) handler.startCollectPlayBack();
            }
        });


        super.onRebind(intent);
    }


    /**
     * Clearing the flag lets the progress loop end at its next tick. When the session is inactive,
     * meaning paused or stopped, the service leaves the foreground and stops itself. Returning
     * true makes the system call onRebind for a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        isBound.set(false);


        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!mMediaSession.isActive()) {
                    stopForeground(true);
                    isForeground.set(false);


                    stopSelf();
                }
            }
        });


        return true;
    }


    /**
     * Obtained in onCreate and used for requesting and abandoning focus.
     */
    protected AudioManager audioManager;


    /**
     * @return true if audio focus is granted now or was granted before
     */
    public boolean requestAudioFocus() {
        // A cached grant returns true without asking again; otherwise long-term AUDIOFOCUS_GAIN is
        // requested for STREAM_MUSIC, and the flag records the answer.
        if (isAudioFocusRequestGranted.get()) return true;
        if (audioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            isAudioFocusRequestGranted.set(true);
        } else {
            isAudioFocusRequestGranted.set(false);
        }


        return isAudioFocusRequestGranted.get();
    }


    /**
     * Built on handlerThread's looper, so its messages, its posted runnables and the session
     * callbacks run one at a time on that thread.
     */
    public class HandlerImpl extends Handler {
        public HandlerImpl(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(final Message msg) {
            // Message.getData creates an empty Bundle when none is set, so extras is never null
            // here.
            Bundle extras = msg.getData();
            switch (msg.what) {
                // A database check runs on the handler thread, and only an issue that has an audio
                // section triggers a reload. The LoadAudio task is started through uiThread so it
                // is created on the main thread like the other LoadAudio tasks, and subscribers
                // are then told to reload.
                case DownloaderMessage.DOWNLOAD_ISSUE:
                    extras.setClassLoader(IssueKey.class.getClassLoader());
                    final IssueKey key = extras.getParcelable("ISSUE_KEY");
                    boolean hasAudioSection = PublicationsDbHelper.hasAudio(MediaPlayerService.this, key);
                    if (hasAudioSection) {
                        logger.debug("reload playlist for {}", key);


                        uiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                new LoadAudio(MediaPlayerService.this) {
                                    @Override
                                    protected void onPostExecute(PlayList playListNew) {
                                        playList = playList.createNew(playListNew);


                                        notifyChildrenChanged("60bbfbae-4ddc-4ef2-802e-b49419b23195");
                                    }
                                }.execute();
                            }
                        });
                    }

                    break;

                // The position is republished only while the session is active, a client is bound
                // and the state is PLAYING. Each tick schedules the next one, so once any
                // condition fails the chain ends until startCollectPlayBack runs again.
                case MSG_BUILD_PROGRESS:
                    if (mMediaSession.isActive() && isBound.get() &&
                            PlaybackStateCompat.STATE_PLAYING == mMediaSession.getController().getPlaybackState().getState()) {
                        mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition(), 0);
                        mMediaSession.setPlaybackState(mStateBuilder.build());


                        sendMessageDelayed(obtainMessage(MSG_BUILD_PROGRESS), MSG_BUILD_PROGRESS_DELAY);
                    }


                    break;

                // Only "page" chunks are handled, and only while a client is bound; otherwise the
                // READY flags stay unchanged. The event is sent only when at least one item became
                // READY.
                case DownloaderMessage.DOWNLOAD_CHUNK_COMPLETE:
                    extras.setClassLoader(IssueKey.class.getClassLoader());


                    String chunkType = extras.getString("PARAM_CHUNK_TYPE");
                    if ("page".equals(chunkType)) {
                        if (isBound.get()) {
                            IssueKey issueKey = extras.getParcelable("ISSUE_KEY");
                            String chunkName = extras.getString("PARAM_CHUNK_NAME");
                            if (!playList.makeReady(new ChunkKey(issueKey, chunkName)).isEmpty()) {
                                mMediaSession.sendSessionEvent(SESSION_EVENT_DOWNLOAD_CHUNK_COMPLETE, new Bundle());
                            }
                        }
                    }
                    break;

                case MSG_GO_OFFLINE:
                    goOffline();
                    break;


                case MSG_GO_ONLINE:
                    goOnline();
                    break;


                default:
                    super.handleMessage(msg);


                    break;
            }
        }


        /**
         * Removing pending messages first keeps at most one progress message queued; the first
         * tick arrives after the delay.
         */
        public void startCollectPlayBack() {
            handler.removeMessages(MSG_BUILD_PROGRESS);
            handler.sendEmptyMessageDelayed(MSG_BUILD_PROGRESS, MSG_BUILD_PROGRESS_DELAY);
        }


        public void stopCollectPlayBack() {
            handler.removeMessages(MSG_BUILD_PROGRESS);
        }


        /**
         * Called for MSG_GO_OFFLINE and when an online item fails to load; the event is sent only
         * while a client is bound.
         */
        public void goOffline() {
            playList.makeNotReadyOnline();
            if (isBound.get()) {
                mMediaSession.sendSessionEvent(SESSION_EVENT_GO_OFFLINE, new Bundle());
            }
        }


        /**
         * Called for MSG_GO_ONLINE; READY is restored on every online item that has extras, and
         * bound clients are told.
         */
        public void goOnline() {
            playList.makeReadyOnline();
            if (isBound.get()) {
                mMediaSession.sendSessionEvent(SESSION_EVENT_GO_ONLINE, new Bundle());
            }
        }
    }


    /**
     * Key type of the chunk lookup, with equality on both the issue key and the chunk name; both
     * must be non-null, since equals and hashCode call methods on them. The hash is key.hashCode()
     * * 31 + chunk.hashCode().
     */
    public static class ChunkKey {
        IssueKey key;
        String chunk;


        public ChunkKey(IssueKey key, String chunk) {
            this.key = key;
            this.chunk = chunk;
        }


        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof ChunkKey)) return false;
            ChunkKey chunkKey = (ChunkKey) obj;
            if (!key.equals(chunkKey.key)) return false;
            return chunk.equals(chunkKey.chunk);
        }


        @Override
        public int hashCode() {
            return key.hashCode() * 31 + chunk.hashCode();
        }
    }


    /**
     * Clears the builder's action list before adding, so actions do not pile up across calls, and
     * keeps the order previous, pause, next that the compact view indices rely on. Only the middle
     * icon differs from buildStatePause; both send ACTION_PLAY_PAUSE.
     */
    public static NotificationCompat.Builder buildStatePlay(Context context, NotificationCompat.Builder builder) {
        builder.mActions.clear();
        builder.addAction(new NotificationCompat.Action(R.drawable.previoustrack, null,
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
                .addAction(new NotificationCompat.Action(R.drawable.pause, null,
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
                .addAction(new NotificationCompat.Action(R.drawable.nexttrack, null,
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        return builder;
    }


    /**
     * Same three actions as buildStatePlay, with a play icon in the middle.
     */
    public static NotificationCompat.Builder buildStatePause(Context context, NotificationCompat.Builder builder) {
        builder.mActions.clear();
        builder.addAction(new NotificationCompat.Action(R.drawable.previoustrack, null,
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
                .addAction(new NotificationCompat.Action(R.drawable.play, null,
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
                .addAction(new NotificationCompat.Action(R.drawable.nexttrack, null,
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        return builder;
    }


    /**
     * Sets the title from LOGICAL_SECTION_NAME and the text from the item title, and adds
     * LEVEL_ONE as subtext only above API 15. The extras must be non-null, which holds for items
     * reached through the playlist navigation, since only READY items with extras become current.
     */
    private NotificationCompat.Builder buildTitle(MediaPlayerService service, MediaBrowserCompat.MediaItem mediaItem,
                                                  NotificationCompat.Builder builder) {
        Bundle extras = mediaItem.getDescription().getExtras();


        final String levelOne = extras.getString(LEVEL_ONE);


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return builder.setContentTitle(extras.getString(LOGICAL_SECTION_NAME))
                    .setContentText(mediaItem.getDescription().getTitle())
                    .setSubText(levelOne);
        } else {
            return builder.setContentTitle(extras.getString(LOGICAL_SECTION_NAME))
                    .setContentText(mediaItem.getDescription().getTitle());
        }
    }


    /**
     * Returns true if the item is marked as online audio.
     *
     * @param media may be null
     */
    static boolean isOnlineAudio(MediaBrowserCompat.MediaItem media) {
        if (media == null) return false;


        // Null extras or a missing ONLINE key count as not online, so goOffline is never triggered
        // for such items.
        Bundle extras = media.getDescription().getExtras();
        return (extras != null && extras.getBoolean(MediaPlayerService.ONLINE, false));
    }
}
