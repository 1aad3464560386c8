/*
 * Drives StatisticsManager under Robolectric and checks what reaches the Mixpanel and Google
 * Analytics objects it reports to. setUp takes the manager singleton, the last Google Analytics
 * tracker and the Mixpanel instance for the app's token, then records how many Mixpanel events
 * already exist. Mixpanel tests compare against that baseline, or read the newest event through
 * lastEvent. Google Analytics tests read the tracker's screen name and its list of hit maps.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.host.AppHost;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.SimpleScreen;
import net.elnolor.ui.R;
import net.elnolor.utils.PROPERTY;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Statistics events reaching the Google Analytics and Mixpanel stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsManagerTest {
    /**
     * GregorianCalendar months are zero-based, so (2024, 2, 4) is 4 March 2024; the spread test
     * expects that date back as "04/03/2024".
     */
    private final IssueKey issueKey = new IssueKey("Daily", new GregorianCalendar(2024, 2, 4).getTime());
    private AppHost host;
    private StatisticsManager stats;
    private Tracker tracker;
    private MixpanelAPI mixpanel;
    private int eventsBefore;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        stats = StatisticsManager.getInstance(host.app);
        List<Tracker> trackers = GoogleAnalytics.getInstance(host.app).getTrackers();
        // Hits and the screen name are read from the last entry of the tracker list, so the
        // assertions depend on the manager reporting to that tracker.
        tracker = trackers.get(trackers.size() - 1);
        // The stand-in keeps one instance per token for the whole run.
        mixpanel = MixpanelAPI.getInstance(host.app, host.app.getString(R.string.mixpanel_token));
        // As for a reader who consented: a start without consent (another test's) opts out.
        mixpanel.optInTracking();
        // Events left in the shared instance by earlier tests sit below this baseline, so checks
        // count only what the current test adds.
        eventsBefore = mixpanel.getEvents().size();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void closedPageViewIsTrackedInMixpanel() throws Exception {
        // A minimum interval of "0" lets a page opened and closed at once still be recorded. The
        // next test does not set the property and expects the same page view to be dropped.
        PROPERTY.MIN_PAGE_VIEW_STATISTICS_INTERVAL.set(host.app, "0");
        stats.closeEvent(stats.openPage(new SPage(issueKey, "A", 3)));

        JSONObject event = lastEvent();
        assertEquals("page", event.getString("event"));
        JSONObject props = event.getJSONObject("properties");
        assertEquals("Daily", props.getString("PUBLICATION"));
        assertEquals("A", props.getString("SECTIONNAME"));
        assertEquals("3", props.getString("PAGENUMBER"));
        // A page closed immediately is still expected to report a DURATION of "1", not "0".
        assertEquals("1", props.getString("DURATION"));
        // Page events are expected to carry only the publication, section, page number and
        // duration fields checked here.
        assertFalse(props.has("CONTENTTYPE"));
        assertFalse(props.has("ISSUEDATE_MS"));
    }

    @Test
    public void pageViewShorterThanMinimumIsDropped() {
        stats.closeEvent(stats.openPage(new SPage(issueKey, "A", 3)));
        // Comparing the whole count, not just the last event, shows that nothing at all was sent.
        assertEquals(eventsBefore, mixpanel.getEvents().size());
    }

    @Test
    public void namedEventLosesEmptyValues() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        values.put("videoId", "v1");
        // Both the empty string and the null value are expected to be left out, so only videoId
        // reaches the event properties.
        values.put("story", "");
        values.put("section", null);
        stats.sendToMixpanel("Video", values);

        JSONObject event = lastEvent();
        assertEquals("Video", event.getString("event"));
        JSONObject props = event.getJSONObject("properties");
        assertEquals("v1", props.getString("videoId"));
        assertFalse(props.has("story"));
        assertFalse(props.has("section"));
    }

    @Test
    public void declinedPerformanceConsentKeepsMixpanelOffAtStart() {
        // Consent is stored with a captured time and performance "0" before the start, so the
        // start itself has to turn Mixpanel off. The test then expects an empty event list, not
        // just an unchanged count.
        host.prefs().edit().putLong("CONSENT_CAPTURED_AT", 1L).putString("CONSENT_PERFORMANCE", "0").commit();
        host.startMain(null);
        stats.sendToMixpanel("Video", new HashMap<String, String>());
        assertEquals(0, mixpanel.getEvents().size());
    }

    @Test
    public void mixpanelIdentityCarriesPushToken() {
        // The registration id is saved first so that setMixpanel can attach it to the people
        // profile along with the distinct id.
        DeviceMessagingHelper.saveRegistrationId(host.app, "reg-1", DeviceMessagingHelper.DM_TYPE_ADM);
        StatisticsManager.setMixpanel(host.app, "user-1");
        assertEquals("user-1", mixpanel.getDistinctId());
        assertEquals("reg-1", mixpanel.getPeople().getPushRegistrationId());
    }

    @Test
    public void selectIssueScreenIsAHit() {
        stats.trackSelectIssueScreenForGoogleAnalytics(host.app, "udid-1");
        assertEquals("Select Issue Screen", tracker.getScreenName());
        // The hit is expected to be the tracker's first, so no earlier hit may reach this tracker
        // in the test.
        Map<String, String> hit = tracker.getHits().get(0);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("Select Issue Screen", hit.get("&cd30"));
        assertEquals("udid-1", hit.get("nativeAppUdid"));
    }

    @Test
    public void spreadSendsOneHitPerPage() {
        SIssue issue = new SIssue(issueKey);
        issue.id = "42";
        // The screen holds two page entities, and one hit is expected for each of them in screen
        // order.
        stats.trackPageDisplayedForGoogleAnalytics(host.app, "udid-1", issue,
                new SimpleScreen(0, page(0, "News"), page(1, "Sport")));

        List<Map<String, String>> hits = tracker.getHits();
        assertEquals(2, hits.size());
        // pageName is the entity index plus one, padded to two digits: index 0 gives "01" and
        // index 1 gives "02".
        assertEquals("01", hits.get(0).get("pageName"));
        assertEquals("News", hits.get(0).get("&cg1"));
        assertEquals("02", hits.get(1).get("pageName"));
        assertEquals("Sport", hits.get(1).get("&cg1"));
        // Each hit also carries the issue date as dd/MM/yyyy in &cd14 and the issue id set above
        // as issueNumber.
        assertEquals("04/03/2024", hits.get(1).get("&cd14"));
        assertEquals("42", hits.get(1).get("issueNumber"));
        assertEquals("Page Displayed", tracker.getScreenName());
    }

    @Test
    public void advertScreenIsOneAdvertHit() {
        // An entity of type "interstitialAds" is reported under the content group "Advert" instead
        // of a topic, with its index 4 giving pageName "05".
        Entity ad = new Entity("interstitialAds_1", "interstitialAds", null);
        ad.index = 4;
        stats.trackPageDisplayedForGoogleAnalytics(host.app, "udid-1", new SIssue(issueKey), new SimpleScreen(0, ad));

        List<Map<String, String>> hits = tracker.getHits();
        assertEquals(1, hits.size());
        assertEquals("Advert", hits.get(0).get("&cg1"));
        assertEquals("05", hits.get(0).get("pageName"));
    }

    /**
     * Builds a "page" entity whose topic attribute is what the page hits report in &cg1.
     */
    private static Entity page(int index, String topic) {
        Entity page = new Entity("page_" + index, "page", null);
        page.index = index;
        page.setAttr(SPage.ATTR_TOPIC_NAME, topic);
        return page;
    }

    /**
     * Fails with "no Mixpanel event" unless the list grew since setUp, then returns the newest
     * event.
     */
    private JSONObject lastEvent() {
        List<JSONObject> events = mixpanel.getEvents();
        assertTrue("no Mixpanel event", events.size() > eventsBefore);
        return events.get(events.size() - 1);
    }
}
