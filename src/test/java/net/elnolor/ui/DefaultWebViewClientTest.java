/*
 * Calls DefaultWebViewClient.shouldOverrideUrlLoading with links of several schemes on a WebView
 * built on a bare started Activity, and reads each intent the client starts from that activity's
 * shadow. Links the client handles return true and start an in-app screen or another app; a file
 * link returns false and stays in the WebView.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Where a link tapped in the app's web pages goes, by its scheme. */
@RunWith(RobolectricTestRunner.class)
public class DefaultWebViewClientTest {
    private Activity activity;
    private WebView webView;
    private final DefaultWebViewClient client = new DefaultWebViewClient(false, null);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The WebView's context is this activity, so the intents the client starts are recorded by
        // the activity's shadow.
        webView = new WebView(activity);
    }

    @Test
    public void appScreensTakeWebAndVideoLinks() {
        // A web link opens the in-app browser with the URL passed unchanged as its PARAM_URL
        // extra.
        assertEquals("https://example.com/a", open("https://example.com/a").getStringExtra(ActivityWebBrowser.PARAM_URL));
        Intent youtube = open("youtube://?id=abc");
        assertEquals(ActivityWebViewVideo.class.getName(), youtube.getComponent().getClassName());
        // The video links carry a type extra, 0 for this scheme and 4 for the next; -1 as default
        // exposes a missing extra.
        assertEquals(0, youtube.getIntExtra("ActivityBrightCoveVideo.type", -1));
        assertEquals(4, open("vimeo://?id=7").getIntExtra("ActivityBrightCoveVideo.type", -1));
        assertEquals(ActivityBrightCoveVideo.class.getName(), open("brightcove://?videoId=1").getComponent().getClassName());
    }

    @Test
    public void mailAndStoreLinksGoToOtherAppsAndFilesStay() {
        Intent mail = open("mailto:desk@example.com?subject=Hi");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Only the address goes into the EXTRA_EMAIL array; the subject query is not part of it.
        assertEquals("desk@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Handling the mail link also reloads the WebView once, as counted by its shadow.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(Intent.ACTION_VIEW, open("market://details?id=x").getAction());
        // A tel link starts an activity with the link itself as the data.
        assertEquals("tel:555", open("tel:555").getDataString());
        // Returning false leaves the file link to load inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///sdcard/page.html"));
    }

    private Intent open(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        // getNextStartedActivity takes the intent off the shadow's queue, so each call yields the
        // intent of the link just opened, or null if none was started.
        return shadowOf(activity).getNextStartedActivity();
    }
}
