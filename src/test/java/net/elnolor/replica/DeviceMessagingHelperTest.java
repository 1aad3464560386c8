/*
 * Each test starts a fresh AppHost, sets preferences or the connection state, and then sends a
 * DOWNLOAD_ISSUE message through DeviceMessagingHelper.onMessage. It then checks whether the app
 * started DownloadIssueService and with which extras.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import net.elnolor.host.AppHost;
import net.elnolor.replica.services.DownloadIssueService;
import net.elnolor.utils.PROPERTY;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The gates of a DOWNLOAD_ISSUE push: the settings' auto-download switches and the days since the app was opened. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMessagingHelperTest {
    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = host.prefs();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void autoDownloadSwitchedOffIgnoresTheMessage() {
        // commit writes synchronously, so the value is in place before onMessage reads it.
        prefs.edit().putBoolean("AUTO_DOWNLOAD_IS_ENABLE", false).commit();
        assertNull(pushDownload());
    }

    @Test
    public void appNotOpenedForLongerThanTheLimitIgnoresTheMessage() {
        PROPERTY.STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS.set(host.app, "3");
        // 4 × 24 × 3600 × 1000 = 345,600,000 ms, so the app was last started four days ago, one
        // day past the three-day limit.
        prefs.edit().putLong("STARTING_TIME", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        assertNull(pushDownload());
    }

    @Test
    public void withoutWifiMobileDataDownloadsWhileRoamingOnlyWhenAllowed() {
        ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // No wifi and a connected, roaming mobile network as the active one.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setRoaming(true);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        prefs.edit().putBoolean("AUTO_DOWNLOAD_USING_MOBILE_DATA", true).commit();
        // Mobile data alone is allowed, and roaming still blocks the download.
        assertNull(pushDownload());

        prefs.edit().putBoolean("AUTO_DOWNLOAD_IN_ROAMING", true).commit();
        Intent download = pushDownload();
        assertEquals("Weekly", download.getStringExtra(DownloadIssueService.PUB_NAME_PARAM));
        // The default of true means a missing extra would fail the check; off wifi, the download
        // must not lock wifi.
        assertFalse(download.getBooleanExtra(DownloadIssueService.LOCK_WIFI, true));
    }

    /** The service the message starts, or null. */
    private Intent pushDownload() {
        // The message's name, publication and issue date travel as extras.
        DeviceMessagingHelper.onMessage(host.app, new Intent().putExtra("MSG_NAME", "DOWNLOAD_ISSUE")
                .putExtra("PUB_NAME", "Weekly").putExtra("ISSUE_DATE", "2024-02-24"));
        // This returns the next started service intent, or null if no service was started.
        return shadowOf(host.app).getNextStartedService();
    }
}
