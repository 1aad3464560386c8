/*
 * Routes media session traffic inside the test process. Each shadowed session registers itself
 * under its token when constructed, and each controller registers itself and picks up any metadata
 * already stored for its token. Transport controls and commands go from the controller, through
 * the session found by that token, to the session's callback stub, carrying this process's pid and
 * uid. Metadata set on a session is stored by token and pushed to every registered controller that
 * holds the same token object. The maps and the list are static and shared by all shadows until
 * the resetter clears them, so a call whose session was never built or has been released is
 * dropped.
 */
package net.elnolor.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: on a device the system's media session service carries a controller's
 * transport controls and commands to the session that made its token, and the session's metadata
 * to its controllers. Robolectric's session service answers nothing, so these shadows do that
 * carrying in the process (a test names them in its @Config shadows).
 */
public final class MediaSessionRouting {
    // By identity: the tokens of Robolectric's sessions are all equal.
    private static final Map<MediaSession.Token, MediaSession> sessions =
            Collections.synchronizedMap(new IdentityHashMap<MediaSession.Token, MediaSession>());
    /**
     * The last metadata set on each session, kept so that a controller made later starts with it;
     * a session that sets null loses its entry.
     */
    private static final Map<MediaSession.Token, MediaMetadata> metadata =
            Collections.synchronizedMap(new IdentityHashMap<MediaSession.Token, MediaMetadata>());
    /**
     * Every controller built since the last reset, never removed before it. Being copy-on-write,
     * the loop in setMetadata is not disturbed by a controller added while it runs.
     */
    private static final List<MediaController> controllers = new CopyOnWriteArrayList<>();

    private MediaSessionRouting() {
    }

    /** The session's side of the system service: the callback stub it registered. */
    private static ISessionCallback callbacks(MediaController controller) {
        // The lookup is by the token object, so it finds nothing for a controller whose session
        // was never made or has been released, and each caller then forwards nothing.
        MediaSession session = sessions.get(controller.getSessionToken());
        // mCbStub is a private field of the framework MediaSession, read by reflection.
        return session == null ? null : ReflectionHelpers.getField(session, "mCbStub");
    }

    /**
     * This package name goes as the caller's package into every forwarded call.
     */
    private static String caller(MediaController controller) {
        return controller.getPackageName();
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        /**
         * The parent constructor runs first, so the session has a token to be registered under.
         */
        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setMetadata(MediaMetadata data) {
            // The @Direct reflector runs the real MediaSession.setMetadata, so the session's own
            // state still updates; calling session.setMetadata here would come back into this
            // shadow method.
            reflector(SessionReflector.class, session).setMetadata(data);
            MediaSession.Token token = session.getSessionToken();
            // A null clears the stored entry, so later controllers start empty; controllers that
            // already exist still get the null delivered below.
            if (data == null) {
                metadata.remove(token);
            } else {
                metadata.put(token, data);
            }
            for (MediaController controller : controllers) {
                // The comparison is by identity, matching the identity maps.
                if (controller.getSessionToken() == token) {
                    Controller.deliver(controller, data);
                }
            }
        }

        @Implementation
        protected void release() {
            // The token is unregistered first; from then on, transport calls and commands from
            // this session's controllers reach no stub.
            sessions.remove(session.getSessionToken());
            reflector(SessionReflector.class, session).release();
        }

        /**
         * Robolectric runs this between tests, so the sessions, metadata and controllers of one
         * test never carry over into the next.
         */
        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sessions.clear();
            metadata.clear();
            controllers.clear();
        }
    }

    /**
     * Reaches the real MediaSession methods that the Session shadow overrides.
     */
    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setMetadata(MediaMetadata data);

        @Direct
        void release();
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(controller);
            // A controller made after its session's setMetadata gets that metadata here, without
            // waiting for the next change. A null token skips the lookup.
            MediaMetadata data = token == null ? null : metadata.get(token);
            if (data != null) {
                setMetadata(data);
            }
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) throws RemoteException {
            // The result receiver is forwarded too, so the session's callback can answer through
            // cb.
            ISessionCallback stub = callbacks(controller);
            if (stub != null) {
                stub.onCommand(caller(controller), Process.myPid(), Process.myUid(), command, args, cb);
            }
        }

        /** Metadata to the controller, and to its callbacks on the main thread. */
        static void deliver(MediaController controller, final MediaMetadata data) {
            // Shadow.extract gives this class's shadow of the controller; its setMetadata sets
            // what the shadow reports.
            Controller shadow = Shadow.extract(controller);
            shadow.setMetadata(data);
            // Each callback is posted rather than called, so it runs only when the test lets the
            // main looper run, not inside setMetadata.
            for (final MediaController.Callback callback : shadow.getCallbacks()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMetadataChanged(data);
                    }
                });
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        private MediaController.TransportControls controls;

        private MediaController controller() {
            // this$0 holds the MediaController that encloses this inner TransportControls
            // instance; it is read by reflection.
            return ReflectionHelpers.getField(controls, "this$0");
        }

        /**
         * The stub is looked up again on every call, so once the session is released, controls
         * obtained before the release reach nothing.
         */
        private ISessionCallback stub() {
            return callbacks(controller());
        }

        /**
         * Every method below follows the same pattern: find the stub, drop the call if there is
         * none, or else call the matching stub method with the caller's package, pid and uid.
         */
        @Implementation
        protected void play() throws RemoteException {
            ISessionCallback stub = stub();
            if (stub != null) {
                stub.onPlay(caller(controller()), Process.myPid(), Process.myUid());
            }
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) throws RemoteException {
            ISessionCallback stub = stub();
            if (stub != null) {
                // The media id and extras are passed on unchanged.
                stub.onPlayFromMediaId(caller(controller()), Process.myPid(), Process.myUid(), mediaId, extras);
            }
        }

        @Implementation
        protected void pause() throws RemoteException {
            ISessionCallback stub = stub();
            if (stub != null) {
                stub.onPause(caller(controller()), Process.myPid(), Process.myUid());
            }
        }

        @Implementation
        protected void stop() throws RemoteException {
            ISessionCallback stub = stub();
            if (stub != null) {
                stub.onStop(caller(controller()), Process.myPid(), Process.myUid());
            }
        }

        @Implementation
        protected void skipToNext() throws RemoteException {
            ISessionCallback stub = stub();
            if (stub != null) {
                stub.onNext(caller(controller()), Process.myPid(), Process.myUid());
            }
        }

        @Implementation
        protected void skipToPrevious() throws RemoteException {
            ISessionCallback stub = stub();
            if (stub != null) {
                stub.onPrevious(caller(controller()), Process.myPid(), Process.myUid());
            }
        }

        @Implementation
        protected void seekTo(long pos) throws RemoteException {
            ISessionCallback stub = stub();
            if (stub != null) {
                stub.onSeekTo(caller(controller()), Process.myPid(), Process.myUid(), pos);
            }
        }
    }
}
