package net.elnolor.spike;

import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpikeTest {
    @Test
    public void spike() throws Exception {
        MediaSessionCompat s = new MediaSessionCompat(RuntimeEnvironment.getApplication(), "t");
        final boolean[] played = new boolean[1];
        s.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { played[0] = true; }
        });
        System.out.println("TOKEN " + s.getSessionToken().getToken());
        android.media.session.MediaSession fs = (android.media.session.MediaSession) s.getMediaSession();
        for (java.lang.reflect.Field ff : fs.getClass().getDeclaredFields()) System.out.println("FIELD " + ff); java.lang.reflect.Field f = fs.getClass().getDeclaredField("mBinder"); f.setAccessible(true);
        System.out.println("BINDER " + f.get(fs) + " " + (f.get(fs) == null ? null : f.get(fs).getClass()));
        MediaControllerCompat c = new MediaControllerCompat(RuntimeEnvironment.getApplication(), s.getSessionToken());
        c.getTransportControls().play();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PLAYED " + played[0]);
    }
}
