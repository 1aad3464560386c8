/*
 * Drives the app's ADM push path inside Robolectric through an AppHost. One test registers the
 * device and checks that the registration id is stored and posted to the server. The other two
 * send RECEIVE broadcasts and read the text of the first notification posted. Each test gets a
 * fresh AppHost in setUp and stops it in tearDown, and notifications are read through a shadow of
 * the app's NotificationManager taken at setup.
 */
package net.elnolor.replica.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.messaging.ADM;

import net.elnolor.host.AppHost;
import net.elnolor.replica.DeviceMessagingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages through the ADM stand-in: registration, and messages reaching DeviceMessagingHelper. */
@RunWith(RobolectricTestRunner.class)
public class ADMHandlerTest {
    private AppHost host;
    /**
     * Shadow of the app's NotificationManager; it keeps every notification posted, so
     * notificationText can read the first one.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void registrationIsStoredAndSentToServer() {
        SharedPreferences prefs = host.app.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
        // Both keys must be in place before registration starts: the USER_ID value is expected as
        // the id parameter of the request, and PROXY_URL aims the request at the host's server,
        // whose getRequests the test reads.
        prefs.edit().putString("USER_ID", "user-1").putString("PROXY_URL", host.server.getProxyUrl()).commit();

        DeviceMessagingHelper.registerDMAsync(host.app);
        // Registration runs asynchronously, so the test settles until the time stamp of the last
        // successful token registration is above 0, the default it reads as when absent.
        assertTrue("token registered", host.settle(10000,
                () -> prefs.getLong("LAST_SUCCESSFUL_REG_DEV_TOKEN", 0) > 0));

        // The id the ADM library reports is the reference: the helper must return the same id and
        // report the ADM type.
        String regId = new ADM(host.app).getRegistrationId();
        assertNotNull(regId);
        assertEquals(regId, DeviceMessagingHelper.getRegistrationId(host.app));
        assertEquals(DeviceMessagingHelper.DM_TYPE_ADM, DeviceMessagingHelper.getDMType(host.app));
        // get() throws when no registerDeviceToken request reached the server, which fails the
        // test.
        String request = host.server.getRequests().stream()
                .filter(r -> r.contains("methodName=registerDeviceToken")).findFirst().get();
        assertTrue(request, request.contains("id=user-1&token=" + regId));
        // %2C is the URL encoding of a comma, so the request carries lang=en-us,0.
        assertTrue(request, request.contains("lang=en-us%2C0"));
    }

    @Test
    public void showNotificationMessageIsPosted() {
        push(new Intent().putExtra("MSG_NAME", "SHOW_NOTIFICATION").putExtra("NOTIFICATION_TEXT", "Extra edition out"));
        assertEquals("Extra edition out", notificationText());
    }

    @Test
    public void unnamedMessageIsShownAsMixpanelPush() {
        push(new Intent().putExtra("mp_message", "New puzzles"));
        assertEquals("New puzzles", notificationText());
    }

    /** A message as ADM delivers it: a RECEIVE broadcast to the app's receiver. */
    private void push(Intent message) {
        // setPackage limits the broadcast to the app itself, so only its own receiver for the
        // RECEIVE action handles it.
        host.app.sendBroadcast(message.setAction("com.amazon.device.messaging.intent.RECEIVE")
                .setPackage(host.app.getPackageName()));
    }

    private String notificationText() {
        // The notification is posted after the broadcast is handled, so the test settles for it;
        // only the first notification is read.
        assertTrue("notification", host.settle(5000, () -> notifications.size() > 0));
        Notification n = notifications.getAllNotifications().get(0);
        // String.valueOf turns a missing text into "null", so a notification without text fails
        // the comparison instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
