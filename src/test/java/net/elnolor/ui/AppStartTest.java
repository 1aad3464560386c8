/*
 * Starts ActivityMain through AppHost and follows the app from the launcher to the default issue's
 * cover, then accepts the download from the cover and waits for the first page, saving a
 * screenshot at each stop. A second test opens ActivityMain from a VIEW link whose proxyURL names
 * another server and checks that the stored PROXY_URL stays the app's own resource value.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import java.io.File;

import net.elnolor.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app against the content server stand-in, from the launcher to the default
 * issue's cover (drawn to target/start.png), and from the cover's download to its first page
 * (target/start-page.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startShowsDefaultCoverAndDownloadOpensFirstPage() throws Exception {
        ActivityMain main = host.startMain(null).get();
        host.awaitCover(main, "Daily/2024-03-04");
        // The settle before each screenshot lets drawing and image loading finish, so the picture
        // shows the settled screen.
        host.settle(500, null);
        host.screenshot(main, new File("target/start.png"));

        host.acceptDownloadFromCover(main);
        ViewPager pages = host.awaitPages(main);
        // The pager opens on item 0, the issue's first page.
        assertEquals(0, pages.getCurrentItem());
        host.settle(1000, null);
        host.screenshot(main, new File("target/start-page.png"));
    }

    @Test
    public void linkNamingAnotherServerKeepsTheAppsOwnServer() {
        // Only the host name is swapped, so the link names a different server URL while still
        // reaching the same local server.
        String elsewhere = host.server.getProxyUrl().replace("127.0.0.1", "localhost");
        // Uri.encode keeps the whole URL inside one query parameter value.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("adrenalin://start?proxyURL=" + Uri.encode(elsewhere)));
        // setClass aims the intent at ActivityMain directly, so no intent filter has to match the
        // scheme.
        intent.setClass(host.app, ActivityMain.class);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        assertEquals(main.getString(R.string.app_proxy_url), host.prefs().getString("PROXY_URL", null));
    }
}
