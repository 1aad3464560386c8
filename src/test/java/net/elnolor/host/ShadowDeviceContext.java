package net.elnolor.host;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: a device hands a service a copy of the start intent, while Robolectric keeps
 * the caller's object, which the app reuses for its next command.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowDeviceContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return super.startService(new Intent(service));
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(new Intent(service));
    }
}
