/*
 * Records reading and usage statistics as maps of string fields, stores them in a local
 * StatisticsDatabase and uploads them in batches, and forwards events to Mixpanel and separate
 * screen views to Google Analytics. Timed content such as pages, stories, galleries, images,
 * videos, inserts, interstitials and audio is started by an open method. That method builds the
 * event through createEvent and keeps it in openedEvents under an id from contentId. The caller
 * later passes that id to closeEvent, which turns the start time into seconds, may drop short page
 * or story views, then writes and forwards the event. Instant events such as ads, mail links, icon
 * presses and downloads are written at once. StatSender reads all stored events into one request
 * body and deletes them only after a successful upload; it runs on a single-thread executor every
 * 20 minutes, and sooner when 50 events wait after a write or 10 on onResume.
 */
package net.elnolor.replica;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.SStory;
import net.elnolor.replica.model.Screen;
import net.elnolor.ui.R;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics event collecting, storing in local database and sending to server.
 * The IOSVERSION field holds the Android version.
 */
public class StatisticsManager {

	private static final Logger logger = LoggerFactory.getLogger(S.log.statistic);
	/**
	 * When true, issueDownload, iconPressed and the page-displayed Google Analytics path log extra
	 * detail.
	 */
	private static boolean debug = false;

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built object.
	 */
	private static volatile StatisticsManager statisticsManager = null;

	private Context context;

	private PublicationManager publicationManager;
	private MetaDataManager metaDataManager;
	private RSSManager rssManager;
	private StatisticsDatabase sdb;

	/**
	 * Отложенная отправка
	 */
	private ScheduledThreadPoolExecutor executor;

	/**
	 * Events started by an open method and not yet closed, keyed by the id that method returned;
	 * closeEvent and activateUrlEvent look events up here, and the open methods that check
	 * containsKey refuse a second open of the same id.
	 */
	private Map<String, Map<String, String>> openedEvents;

	/**
	 * Считывает события из БД и отправляет их на сервер
	 */
	private StatSender sender;

	/**
	 * Built from the global_tracker XML config; both Google Analytics methods return early when it
	 * is null.
	 */
	private Tracker tracker;

	/**
	 * These keys name the fields of an event map; createEvent and the event methods fill them, and
	 * StatSender.onStart reads them back in a fixed order.
	 */
	static final String EVENTTIME = "EVENTTIME";

	static final String CONTENTTYPE = "CONTENTTYPE";

	static final String PUBLICATION = "PUBLICATION";

	/**
	 * Issue date in format yyyy-mm-dd
	 */
	static final String ISSUEDATE = "ISSUEDATE";

	static final String ISSUEDATE_MS = "ISSUEDATE_MS";

	static final String FIRSTTIME = "FIRSTTIME";

	static final String SECTIONNAME = "SECTIONNAME";
	static final String SECTIONDESC = "SECTIONDESC";
	static final String PAGENUMBER = "PAGENUMBER";

	static final String STORYID = "STORYID";
	static final String ADID = "ADID";
	static final String EXTERNALURL = "EXTERNALURL";
	static final String DURATION = "DURATION";

	static final String READERTYPE = "READERTYPE";

	static final String INTERSTITIALNAME = "INTERSTITIALNAME";

	/**
	 * 1 | 0 (the network connection status, 1 – online, 0 – offline)
	 */
	static final String ISONLINE = "ISONLINE";

	/**
	 * Not set by any event, so it is sent blank.
	 */
	static final String ZOOMRECT = "ZOOMRECT";

	static final String APPVERSION = "APPVERSION";
	static final String IOSVERSION = "IOSVERSION";
	static final String HEADLINE = "HEADLINE";
	static final String SECTION = "SECTION";

	/**
	 * Filled from rssManager.getUserId() when the event is created.
	 */
	static final String SHA1UDID = "SHA1UDID";

	/* Mixpanel */
	/** Mixpanel tagEvent parameter with event label */
	static final String LABEL = "label";

	/**
	 * Wires the shared managers, the database and the uploader, then starts the periodic upload.
	 * The executor has a single thread, so scheduled and on-demand sends run one after another.
	 */
	private StatisticsManager(Context context) {
		this.context = context;
		publicationManager = PublicationManager.getInstance(context.getApplicationContext());
		metaDataManager = MetaDataManager.getInstance(context.getApplicationContext());
		rssManager = RSSManager.getInstance(context.getApplicationContext());
		openedEvents = new HashMap<String, Map<String, String>>(10);
		sdb = new StatisticsDatabase(context);
		executor = new ScheduledThreadPoolExecutor(1);
		String url = context.getString(R.string.app_proxy_url) + "?methodName=logContentReadingAction";
		String tempFilePath = FileStructure.getInstance(context).folderTemp() + "/logContentReadingAction.txt";
		sender = new StatSender(context, url, tempFilePath);

		// The proxy URL from the iReplica_prefs preferences replaces the app_proxy_url resource
		// URL before the first scheduled run.
		url = RSSManager.getProxyUrl(context, context.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE))
				+ "?methodName=logContentReadingAction";
		sender.setUrl(url);

		// Send data every 20 minutes
		executor.scheduleWithFixedDelay(sender, 20, 20, TimeUnit.MINUTES);

		// Gets the Google Analytics tracker
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		final int tracketId = R.xml.global_tracker;
		tracker = analytics.newTracker(tracketId);
	}

	/**
	 * The context from the first call is the one kept; contexts passed on later calls are ignored.
	 */
	public static StatisticsManager getInstance(Context context) {
		if (statisticsManager == null) {
			synchronized (StatisticsManager.class) {
				if (statisticsManager == null) {
					statisticsManager = new StatisticsManager(context);
				}
			}
		}
		return statisticsManager;
	}

	/**
	 * Builds the fields shared by all events: content type, current time, app version, online flag
	 * as 1 or 0, reader type, user id and OS release. A non-null page replaces the issueKey
	 * argument with the page's own issue key and adds page number, section name, description and
	 * logical section. size is only the initial map capacity. A non-null eventId stores the result
	 * of sdb.updateContentViewed under FIRSTTIME, and durationRequired stores the current time in
	 * milliseconds under DURATION for closeEvent to convert.
	 */
	private Map<String, String> createEvent(int size, String type, String eventId, IssueKey issueKey, SPage page,
			boolean durationRequired) {
		if (page != null) {
			issueKey = page.getPageKey().getIssueKey();
		}

		Map<String, String> event = new HashMap<String, String>(size);
		event.put(CONTENTTYPE, type);
		event.put(EVENTTIME, DateHelpers.timeToString());
		event.put(APPVERSION, metaDataManager.getAppVersionName());
		event.put(ISONLINE, rssManager.isInternetConnectionAvailable() ? "1" : "0");
		event.put(READERTYPE, U.getReaderType());
		String sha1udid = rssManager.getUserId();
		event.put(SHA1UDID, sha1udid);

		event.put(IOSVERSION, Build.VERSION.RELEASE);
		if (issueKey != null) {
			event.put(PUBLICATION, issueKey.getPubName());
			event.put(ISSUEDATE, issueKey.getIssDateString());
			event.put(ISSUEDATE_MS, DateHelpers.dateToStringForStatistic(issueKey.getIssDate()));
		}
		if (eventId != null) {
			event.put(FIRSTTIME, sdb.updateContentViewed(eventId));
		}

		if (page != null) {
			event.put(PAGENUMBER, page.getPageKey().getPageNumberString());
			event.put(SECTIONNAME, page.getPageKey().getSectionName());
			event.put(SECTIONDESC, page.sectionDescription);
			event.put(SECTION, page.logicalSectionName);

		}

		// start time, turned into seconds when the event is closed
		if (durationRequired) {
			event.put(DURATION, String.valueOf(System.currentTimeMillis()));
		}
		return event;
	}

	/**
	 * Finishes an open event; unknown or empty ids are ignored. The event leaves openedEvents
	 * before any check, so it can be closed only once. Audio events keep the seconds set by
	 * playAudio, and every other event goes through updateDuration, which rewrites DURATION from
	 * start milliseconds to seconds. Only page and story events are dropped when the view was too
	 * short; other types are written whatever the result.
	 */
	public void closeEvent(String eventId) {
		if (TextUtils.isEmpty(eventId)) {
			return;
		}
		Map<String, String> event = openedEvents.get(eventId);
		if (event == null) {
			return;
		}
		openedEvents.remove(eventId);

		boolean updateDuration = eventId.startsWith("page") || eventId.startsWith("story");

		logger.debug("close " + eventId + "  consideringDuration " + updateDuration);

		// Example: a page opened at 1,000,000 ms and closed at 1,003,500 ms gives 3 seconds, which
		// passes a minimum of 2; closed at 1,000,400 ms it gives 0, raised to 1, and the page view
		// is discarded.
		boolean duration = eventId.startsWith(ContentType.audio) || updateDuration(event);

		if (updateDuration && !duration) {
			return;
		}

		// The database write comes before sendToMixpanel, which removes CONTENTTYPE and
		// ISSUEDATE_MS from this same map.
		sdb.writeEvent(event);
		sendEvents();

		sendToMixpanel(event);
	}

	/**
	 * ContentType: page
	 */
	public String openPage(SPage page) {
		if (page == null) {
			return null;
		}

		// The id is "page_" followed by the page key's text, so a page already open returns null
		// here and keeps its first start time.
		String eventId = contentId(ContentType.page, page.getPageKey());
		if (openedEvents.containsKey(eventId)) {
			return null;
		}
		logger.debug("open page " + page.getPageKey());

		Map<String, String> event = createEvent(16, ContentType.page, eventId, null, page, true);

		openedEvents.put(eventId, event);
		return eventId;
	}

	/**
	 * ContentType: Story
	 */
	public String openStory(PageKey pageKey, SStory story) {
		// A story is recorded only when its page is known and the publication has a hotspot for
		// the story id on that page.
		SPage page = publicationManager.getPage(pageKey);
		if (pageKey == null || page == null) {
			return null;
		}

		if (story == null) {
			return null;
		}

		if (publicationManager.getHotSpot(pageKey, story.id) == null) {
			return null;
		}

		// There is no containsKey check here, so opening the same story again replaces the open
		// event and restarts its timer.
		String eventId = contentId(ContentType.story, pageKey, story.id);

		logger.debug("open story " + eventId);
		Map<String, String> event = createEvent(17, ContentType.story, eventId, null, page, true);
		event.put(STORYID, story.id);
		event.put(HEADLINE, story.title);

		openedEvents.put(eventId, event);
		return eventId;
	}

	/**
	 * ContentType: HTML Inserts
	 */
	public String openHtmlInsert(IssueKey issueKey, Entity entity) {
		if (issueKey == null) {
			return null;
		}

		// entity is dereferenced for its type and id, so it must be non-null; its type serves as
		// both the content type and the id prefix.
		String eventId = contentId(entity.type, issueKey, entity.id);

		if (openedEvents.containsKey(eventId)) {
			return null;
		}
		Map<String, String> event = createEvent(14, entity.type, eventId, issueKey, null, true);

		// The insert's section and file attributes fill SECTIONNAME and INTERSTITIALNAME.
		event.put(SECTIONNAME, entity.getAttr("section"));
		event.put(INTERSTITIALNAME, entity.getAttr("file"));

		openedEvents.put(eventId, event);
		return eventId;
	}

	public String openInterstitialAd(IssueKey issueKey, String interName) {
		if (issueKey == null || interName == null) {
			return null;
		}

		String eventId = contentId(ContentType.interstitial, issueKey, interName);

		if (openedEvents.containsKey(eventId)) {
			return null;
		}
		Map<String, String> event = createEvent(13, ContentType.interstitial, eventId, issueKey, null, true);
		// The full interName takes part in the id, while only its last folder name is stored in
		// the event.
		event.put(INTERSTITIALNAME, FileHelpers.lastFolderName(interName));
		openedEvents.put(eventId, event);
		return eventId;
	}

	/**
	 * Records an external link followed from inside an open event; nothing happens when eventId is
	 * not open. The open event itself stays open, and a copy is written with the link, a fresh
	 * time and a fresh online flag.
	 */
	public void activateUrlEvent(String eventId, String url) {
		// copy values from opened event of custom event
		Map<String, String> event = openedEvents.get(eventId);
		if (event == null) {
			return;
		}

		// Working on a copy leaves the open event untouched, since sendToMixpanel strips fields
		// from the map it receives.
		Map<String, String> eventCopy = new HashMap<String, String>(event.size());
		eventCopy.putAll(event);
		// remove duration for opened events copies
		eventCopy.remove(DURATION);
		// add new value
		eventCopy.put(EXTERNALURL, url);
		eventCopy.put(EVENTTIME, DateHelpers.timeToString());
		eventCopy.put(ISONLINE, rssManager.isInternetConnectionAvailable() ? "1" : "0");
		sdb.writeEvent(eventCopy);
		sendEvents();

		sendToMixpanel(eventCopy);
	}

	/**
	 * Records an issue download notification as a Newsstand event with no event id, so neither
	 * FIRSTTIME nor a duration is set.
	 */
	public void receiveDownloadMsg(IssueKey issueKey) {
		Map<String, String> event = createEvent(10, ContentType.newsstand, null, issueKey, null, false);
		sdb.writeEvent(event);
		sendEvents();

		sendToMixpanel(event);
	}

	/**
	 * Records a finished issue download with a duration in seconds given by the caller. The issue
	 * key's text serves only as the id for FIRSTTIME, and the event never enters openedEvents.
	 * issueKey must be non-null because toString is called on it.
	 */
	public void issueDownload(IssueKey issueKey, long durationS) {
		Map<String, String> event = createEvent(12, ContentType.issue, issueKey.toString(), issueKey, null, false);
		event.put(DURATION, String.valueOf(durationS));
		sdb.writeEvent(event);
		sendEvents();
		sendToMixpanel(event);
		if (debug) {
			logger.debug("issueDownload " + issueKey + "duration = " + event.get(DURATION) + ", event time = "
					+ event.get(EVENTTIME));
		}

	}

	/**
	 * Records a press on a section icon; a null section is ignored, and no issue or page fields
	 * are set.
	 */
	public void iconPressed(String section) {
		if (section == null) {
			return;
		}
		Map<String, String> event = createEvent(10, ContentType.iconPressed, null, null, null, false);
		event.put(SECTION, section);
		sdb.writeEvent(event);
		sendEvents();
		sendToMixpanel(event);
		if (debug) {
			logger.debug("iconPressed section={}", section);
		}
	}

	/**
	 * Records an ad tap on a page as an instant event with no duration; the id joins page key and
	 * ad id for FIRSTTIME, and nothing happens when the page is unknown.
	 */
	public void activateAd(PageKey key, String adId) {
		SPage page = publicationManager.getPage(key);
		if (page == null) {
			return;
		}

		String eventId = contentId(ContentType.ad, key, adId);

		Map<String, String> event = createEvent(16, ContentType.ad, eventId, null, page, false);
		event.put(ADID, adId);
		sdb.writeEvent(event);
		sendEvents();
		sendToMixpanel(event);
	}

	/**
	 * Records a mail link on a page in the same way, storing the link under EXTERNALURL.
	 */
	public void activateMail(PageKey key, String url) {
		SPage page = publicationManager.getPage(key);
		if (page == null) {
			return;
		}

		String mailId = contentId(ContentType.mail, key, url);

		Map<String, String> event = createEvent(16, ContentType.mail, mailId, null, page, false);

		event.put(EXTERNALURL, url);
		sdb.writeEvent(event);
		sendEvents();
		sendToMixpanel(event);
	}

	/**
	 * ContentType: Gallery
	 */
	public String openGallery(PageKey page, String storyId) {
		// Unlike openPage there is no duplicate check; reopening the same gallery replaces its
		// open event.
		SPage sPage = publicationManager.getPage(page);
		if (page == null || storyId == null || sPage == null) {
			return null;
		}

		String galleryId = contentId(ContentType.gallery, page, storyId);

		logger.debug("open gallery " + galleryId);
		Map<String, String> event = createEvent(17, ContentType.gallery, galleryId, null, sPage, true);
		event.put(STORYID, storyId);

		openedEvents.put(galleryId, event);
		return galleryId;
	}

	/**
	 * Records an image shown inside a gallery, with the gallery id under STORYID and the image id
	 * under ADID. A null imageId is not rejected and appears as the text null in the id.
	 */
	public String openImage(PageKey page, String galleryId, String imageId) {
		SPage sPage = publicationManager.getPage(page);
		if (page == null || galleryId == null || sPage == null) {
			return null;
		}

		String imageTag = contentId(ContentType.image, page, galleryId, imageId);

		logger.debug("open image " + imageTag);
		Map<String, String> event = createEvent(18, ContentType.image, imageTag, null, sPage, true);

		event.put(STORYID, galleryId);
		event.put(ADID, imageId);

		openedEvents.put(imageTag, event);
		return imageTag;
	}

	/**
	 * Records audio playback; the duration is given in milliseconds.
	 */
	public String playAudio(String pubName, long date, String section, int page, String storyId, String audioFile, long duration) {
		// An issue key is built only for a non-empty publication name and a positive date; without
		// one the call is rejected below.
		IssueKey issueKey = null;
		if (!TextUtils.isEmpty(pubName) && date > 0) {
			issueKey = new IssueKey(pubName, date);
		}

		if (issueKey == null || section == null || page < 0 || storyId == null || audioFile == null || duration < 0) {
			logger.warn("Can't write statistic for audio");
			return null;
		}

		// Integer division: 2,500 ms becomes 2 seconds and 999 ms becomes 0, which is rejected
		// next.
		duration /= 1000; // to secs
		if (duration == 0) {
			// ignore audio shorter than a second
			logger.warn("Can't write statistic for audio, duration < 1 second");
			return null;
		}

		PageKey pageKey = new PageKey(issueKey, section, page);
		String eventId = contentId(ContentType.audio, pageKey, storyId, audioFile);
		logger.debug("play audio {} duration={}", eventId, duration);

		Map<String, String> event = createEvent(19, ContentType.audio, eventId, issueKey, null, true);

		event.put(STORYID, storyId);
		event.put(ADID, audioFile);
		// This overwrites the start time that createEvent stored; closeEvent recognizes the audio
		// prefix and keeps these seconds.
		event.put(DURATION, Long.toString(duration));
		// The event is held as open rather than written, so it reaches the database only through
		// closeEvent.
		openedEvents.put(eventId, event);

		sendToMixpanel(event);

		return eventId;
	}

	/**
	 * Records a video opened on a page, keeping the video id under EXTERNALURL. The page comes
	 * from getPageTrace; when it is missing, the key, its issue and the current stack trace are
	 * logged before the call returns null.
	 */
	public String openVideo(PageKey pageKey, String videoId, String storyId) {
		String videoTag = contentId(ContentType.video, pageKey, videoId);

		logger.debug("open video " + videoTag);
		SPage page = publicationManager.getPageTrace(pageKey);
		if (page == null) {
			logger.debug("open video with null page {} in {}. StackTrace: {}", pageKey, pageKey == null ? null : pageKey.getIssueKey(),
					Thread.currentThread().getStackTrace());
		}

		if (pageKey == null || videoId == null || page == null) {
			return null;
		}

		Map<String, String> event = createEvent(17, ContentType.video, videoTag, null, page, true);
		event.put(EXTERNALURL, videoId);
		event.put(STORYID, storyId);

		openedEvents.put(videoTag, event);
		return videoTag;
	}

	/**
	 * Sends the stored events right away once 50 or more are waiting.
	 */
	private void sendEvents() {
		// Called after each database write; below the threshold, events wait for the 20-minute
		// schedule.
		if (sdb.getEventsCount() >= 50) {
			executor.submit(sender);
		}
	}

	/** use empty string for null */
	private void append(StringBuilder sb, String s) {
		// Null becomes empty and commas become %2C because a comma ends each field; for example
		// "a,b" is appended as "a%2Cb,".
		String validString = s == null ? "" : s.replace(",", "%2C");
		sb.append(validString);
		sb.append(',');
	}

	/**
	 * Create event id
	 */
	private String contentId(String contentType, Object... fields) {
		// Joins the type and each field's string form with underscores, so contentId("image", key,
		// "g1", "i3") gives "image_" + key + "_g1_i3", and a null field appears as the text null.
		// closeEvent relies on ids starting with the content type.
		StringBuilder sb = new StringBuilder(contentType);
		for (Object field : fields) {
			sb.append('_');
			sb.append(field);
		}

		return sb.toString();
	}

	/**
	 * Sets the Mixpanel identity only when the mixpanel_token resource is non-empty. The same user
	 * id is given to the event stream and to People profiles, and a push registration id is
	 * attached when one exists.
	 */
	public static void setMixpanel(Context appContext, String idUser) {
		String appToken = appContext.getResources().getString(R.string.mixpanel_token);
		if (TextUtils.isEmpty(appToken)) {
			logger.info("Mixpanel is disabled");
		} else {
			MixpanelAPI api = MixpanelAPI.getInstance(appContext, appToken);

			// Identifies a particular user
			api.identify(idUser);
			api.getPeople().identify(idUser);
			String registrationId = DeviceMessagingHelper.getRegistrationId(appContext);
			if (registrationId != null) {
				api.getPeople().setPushRegistrationId(registrationId);
			}

			logger.info("Mixpanel is enabled");
		}
	}

	/**
	 * On sign-in, Mixpanel state is reset only when the stored distinct id differs from idUser, so
	 * signing in again as the same user keeps it.
	 */
	public static void onSignInOneAccount(Context appContext, String idUser) {
		String appToken = appContext.getResources().getString(R.string.mixpanel_token);
		if (TextUtils.isEmpty(appToken)) {
			logger.info("Mixpanel is disabled");
			return;
		}
		MixpanelAPI api = MixpanelAPI.getInstance(appContext, appToken);
		if (!api.getDistinctId().equals(idUser)) {
			api.reset();
		}

		// Identifies a particular user
		api.identify(idUser);
		api.getPeople().identify(idUser);
		String registrationId = DeviceMessagingHelper.getRegistrationId(appContext);
		if (registrationId != null) {
			api.getPeople().setPushRegistrationId(registrationId);
		}

		logger.debug("Mixpanel new identity");
	}

	/**
	 * On sign-out, Mixpanel state is always reset and then idUser is identified again.
	 */
	public static void onSignOutOneAccount(Context appContext, String idUser) {
		String appToken = appContext.getResources().getString(R.string.mixpanel_token);
		if (TextUtils.isEmpty(appToken)) {
			logger.info("Mixpanel is disabled");
			return;
		}
		MixpanelAPI api = MixpanelAPI.getInstance(appContext, appToken);
		api.reset();

		// Identifies a particular user
		api.identify(idUser);
		api.getPeople().identify(idUser);
		String registrationId = DeviceMessagingHelper.getRegistrationId(appContext);
		if (registrationId != null) {
			api.getPeople().setPushRegistrationId(registrationId);
		}

		logger.debug("Mixpanel new identity");
	}

	/**
	 * Starts an upload when 10 or more events are stored, a lower threshold than the 50 used after
	 * writes.
	 */
	public void onResume() {
		if (sdb.getEventsCount() >= 10) {
			executor.submit(sender);
		}
	}

	// Mixpanel Analytics
	private void sendToMixpanel(Map<String, String> event) {
		// Uses the event's content type as the Mixpanel event name and changes the map in place,
		// removing CONTENTTYPE and ISSUEDATE_MS. Nothing is sent when the token resource is empty.
		String appToken = context.getResources().getString(R.string.mixpanel_token);
		if (TextUtils.isEmpty(appToken)) {
			return;
		}
		MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, appToken);

		String contentType = event.remove("CONTENTTYPE");
		event.remove("ISSUEDATE_MS"); // duplicated
		mixPanel.track(contentType, new JSONObject(event));

		logger.debug("Mixpanel tagEvent - eventName: {}, attributes: {}", contentType, event);
	}

	/**
	 * Sends custom events: a null name is logged and ignored, and entries with null or empty
	 * values are removed from the caller's own map before it is sent.
	 */
	public void sendToMixpanel(String eventName, Map<String, String> event) {
		if (eventName == null) {
			logger.error("Mixpanel tag can't be null");
			return;
		}

		String appToken = context.getResources().getString(R.string.mixpanel_token);
		if (TextUtils.isEmpty(appToken)) {
			return;
		}
		MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, appToken);
		event = clearEmptyValues(event);
		mixPanel.track(eventName, new JSONObject(event));

		logger.debug("Mixpanel tagEvent - eventName: {}, attributes: {}", eventName, event);
	}

	/**
	 * Turns Mixpanel tracking off when isOptOut is true and back on otherwise; without a token
	 * nothing happens.
	 */
	public void mixpanelAPIPrivacyOptedOut(boolean isOptOut) {
		String appToken = context.getResources().getString(R.string.mixpanel_token);
		if (TextUtils.isEmpty(appToken)) {
			return;
		}
		MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, appToken);

		if (isOptOut) {
			mixPanel.optOutTracking();
			logger.debug("Mixpanel optOutTracking");
		} else {
			mixPanel.optInTracking();
			logger.debug("Mixpanel optInTracking");
		}
	}

	/**
	 * Asks Mixpanel to send its queued data now; without a token nothing happens.
	 */
	public void closeMixpanel() {
		String appToken = context.getResources().getString(R.string.mixpanel_token);
		if (TextUtils.isEmpty(appToken)) {
			return;
		}
		MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, appToken);
		mixPanel.flush();
	}

	/** Mixpanel */
	private static Map<String, String> clearEmptyValues(Map<String, String> event) {
		// Removing through the iterator avoids ConcurrentModificationException while walking the
		// entry set; null and empty values both count as empty.
		Iterator<Map.Entry<String, String>> iterator = event.entrySet().iterator(); // must use iterator
		while (iterator.hasNext()) {
			String attribute = iterator.next().getValue();
			if (TextUtils.isEmpty(attribute)) {
				iterator.remove();
			}
		}
		return event;
	}

	/**
	 * Воспринимать данное событие, только если экран показывался больше, чем X
	 * секунд (если меньше – игнорировать это событие)
	 */
	private boolean updateDuration(Map<String, String> event) {
		// Converts DURATION from a start time in milliseconds to whole seconds, at least 1, and
		// reports whether that reaches the minimum view interval; a minimum of 0 accepts every
		// event.
		try {
			long start = Long.parseLong(event.get(DURATION));
			long duration = (System.currentTimeMillis() - start) / 1000;
			if (duration == 0) {
				duration = 1;
			}
			event.put(DURATION, String.valueOf(duration));

			// The minimum comes from the MIN_PAGE_VIEW_STATISTICS_INTERVAL property, with "2"
			// given as the fallback.
			Integer minDuration = PROPERTY.MIN_PAGE_VIEW_STATISTICS_INTERVAL.getInteger(context, "2");
			if (minDuration == 0 || duration >= minDuration) {
				return true;
			}
		} catch (NumberFormatException e) {
			// A missing or non-numeric DURATION lands here: the field is blanked and false is
			// returned, so a page or story event is discarded.
			logger.error("Parsing duration error : " + e.getMessage());
			event.put(DURATION, "");
		}
		return false;
	}

	/**
	 * Statistics for Google Analytics
	 * 
	 * @param context
	 *            the context
	 * @param udid
	 *            the device id
	 * @param currentIssue
	 *            current issue
	 * @param screen
	 *            the page on the screen. (It may consist of two pages)
	 */

	public void trackPageDisplayedForGoogleAnalytics(Context context, String udid, SIssue currentIssue, Screen screen) {
		// Sends a hit only when the screen's left side is a page or an ad, and nothing for other
		// screens. For a page, one hit goes out for each entity in screen.getAll(), so a two-page
		// spread gives two hits; for an ad, a single hit labelled Advert. currentIssue and screen
		// must be non-null.
		if (tracker == null) {
			logger.warn("Can't log google analytics events");
			return;
		}

		tracker.setScreenName("Page Displayed");
		IssueKey issueKey = currentIssue.getIssueKey();

		HitBuilders.ScreenViewBuilder eventBuilder = new HitBuilders.ScreenViewBuilder();

		// set Custom Dimension
		eventBuilder.setCustomDimension(CustomDimensionGA.ENVIRONMENT, "prod");

		Map<String, String> userValues = new HashMap<String, String>(12);

		// The issue date is formatted as day/month/year with a four-digit year.
		eventBuilder.setCustomDimension(CustomDimensionGA.ISSUE_DATE, String.format("%1$td/%1$tm/%1$tY", issueKey.getIssDate()));
		userValues.put("issueNumber", currentIssue.id);
		eventBuilder.setCustomDimension(CustomDimensionGA.APPLICATION_NAME, context.getResources().getString(R.string.app_name));
		userValues.put("timeStamp", String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM:%1$tS", new Date()));
		eventBuilder.setCustomDimension(CustomDimensionGA.OWNER, issueKey.getPubName());
		eventBuilder.setCustomDimension(CustomDimensionGA.PUBLICATION_NAME, issueKey.getPubName());
		eventBuilder.setCustomDimension(CustomDimensionGA.PLATFORM_TYPE, "E-Edition Android");
		eventBuilder.setCustomDimension(CustomDimensionGA.PAGE_NAME, "Page Displayed");
		userValues.put("nativeAppUdid", udid);
		// The same builder and userValues map serve every hit, so values set earlier carry into
		// each one, while pageName and cg1 are overwritten for each entity.
		if (screen.isLeftPage()) {
			String deviceOrientation = getOrientation(context);
			for (Entity entity : screen.getAll()) {
				// Page names are one-based and zero-padded: index 0 gives "01" and index 11 gives
				// "12".
				userValues.put("pageName", String.format("%02d", entity.index + 1));
				// content group 1
				eventBuilder.set("&cg1", entity.getAttr("ATTR_TOPIC_NAME"));
				userValues.put("pageDisplayed", "1");
				userValues.put("deviceOrientation", deviceOrientation);

				eventBuilder.setAll(userValues);

				// send opened page
				tracker.send(eventBuilder.build());

				if (debug)
					Log.d("Statistic", eventBuilder.build().toString());
			}
		} else if (screen.isLeftAd()) {
			userValues.put("pageName", String.format("%02d", screen.getLeft().index + 1));
			eventBuilder.set("&cg1", "Advert");
			String deviceOrientation = getOrientation(context);
			userValues.put("deviceOrientation", deviceOrientation);

			eventBuilder.setAll(userValues);

			// send opened page
			tracker.send(eventBuilder.build());

			if (debug)
				Log.d("Statistic", eventBuilder.build().toString());
		}
	}

	/**
	 * Slot numbers of the Google Analytics custom dimensions passed to setCustomDimension.
	 */
	private static final class CustomDimensionGA {
		public static final int ENVIRONMENT = 3;
		public static final int PLATFORM_TYPE = 4;
		public static final int APPLICATION_NAME = 5;
		public static final int OWNER = 7;
		public static final int PUBLICATION_NAME = 9;
		public static final int ISSUE_DATE = 14;
		public static final int PAGE_NAME = 30;
	}

	/**
	 * Статистика выбора издания
	 * 
	 * @param context
	 *            the context
	 * @param udid
	 *            the device id
	 * 
	 */

	public void trackSelectIssueScreenForGoogleAnalytics(Context context, String udid) {
		// Sends one screen view for the issue selection screen with the device id and a timestamp;
		// returns early when no tracker exists.
		if (tracker == null) {
			logger.warn("Can't log google analytics events");
			return;
		}

		tracker.setScreenName("Select Issue Screen");
		HitBuilders.ScreenViewBuilder eventBuilder = new HitBuilders.ScreenViewBuilder();

		eventBuilder.setCustomDimension(CustomDimensionGA.PAGE_NAME, "Select Issue Screen");
		Map<String, String> userValues = new HashMap<String, String>(4);
		userValues.put("nativeAppUdid", udid);
		userValues.put("timeStamp", String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM:%1$tS", new Date()));
		eventBuilder.setCustomDimension(CustomDimensionGA.PLATFORM_TYPE, "E-Edition Android");

		eventBuilder.setAll(userValues);

		// send opened page
		tracker.send(eventBuilder.build());

	}

	/**
	 * Maps the configuration's orientation to the label sent as deviceOrientation; any value other
	 * than landscape or portrait gives Unknown.
	 */
	private static String getOrientation(Context context) {
		int currentOrientation = context.getResources().getConfiguration().orientation;
		switch (currentOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			return "Landscape";
		case Configuration.ORIENTATION_PORTRAIT:
			return "Portrait";
		default:
			return "Unknown";
		}
	}

	/**
	 * Content type names, used both as the CONTENTTYPE value and as event id prefixes; closeEvent
	 * matches ids by the page, story and audio prefixes.
	 */
	private final class ContentType {
		private static final String issue = "issue";
		private static final String page = "page";
		private static final String story = "story";
		private static final String newsstand = "Newsstand";
		private static final String ad = "ad";
		private static final String interstitial = "interstitial";
		private static final String iconPressed = "Icon pressed";
		private static final String mail = "mail";

		private static final String gallery = "gallery";
		private static final String image = "image";
		private static final String audio = "audio";
		private static final String video = "video";
	}

	/**
	 * Uploads stored events in one request. onStart builds the body and records which event ids it
	 * holds, and onComplete deletes those events only after a successful send, so a failed batch
	 * stays in the database for the next run.
	 */
	private class StatSender extends HttpConnection {

		/**
		 * Guards against overlapping runs from the schedule, sendEvents and onResume.
		 */
		private AtomicBoolean isSending = new AtomicBoolean(false);

		/** send only events from this list */
		private List<String> sendingEventIds = Collections.emptyList();

		public StatSender(Context context, String url, String tempFilePath) {
			super(context, url, tempFilePath);
			// Replaces the inherited logger with the statistics logger.
			logger = LoggerFactory.getLogger(S.log.statistic);
		}

		@Override
		public void run() {
			// getAndSet claims the flag atomically, and the finally block clears it even when
			// sending throws.
			boolean alreadySending = isSending.getAndSet(true);
			if (alreadySending) {
				logger.debug("sender exit");
				return;
			}

			try {
				// With an empty database no request is made.
				if (sdb.getEventsCount() == 0) {
					return;
				}
				// The proxy URL is read at each send: ActivityMain stores it after this manager is made.
				setUrl(RSSManager.getProxyUrl(context, context.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE)) + "?methodName=logContentReadingAction");
				super.run();
			} finally {
				isSending.set(false);
			}
		}

		@Override
		public void onStart() {
			StringBuilder sb = new StringBuilder();

			// Body layout: numEntries=N, then &entry1= up to &entryN=, each entry being one line
			// of comma-terminated fields passed through U.encode.
			List<Map<String, String>> allEvents = sdb.readEvents();

			List<String> sendingEventIdsLocal = new ArrayList<String>(allEvents.size());

			sb.append("numEntries=");
			sb.append(allEvents.size());

			int i = 0;
			for (Map<String, String> event : allEvents) {
				// The row id is kept so that exactly these rows can be deleted once the upload
				// succeeds.
				sendingEventIdsLocal.add(event.get("id"));

				StringBuilder sb2 = new StringBuilder();

				// The field order defines the record: 22 fields, two of them literal blanks.
				// Reader type, OS release and user id are read at send time rather than taken from
				// the stored event.
				append(sb2, event.get(EVENTTIME));
				append(sb2, event.get(CONTENTTYPE));
				append(sb2, U.getReaderType());
				append(sb2, event.get(PUBLICATION));
				append(sb2, event.get(ISSUEDATE_MS));
				append(sb2, event.get(FIRSTTIME));
				append(sb2, event.get(SECTIONNAME));
				append(sb2, event.get(SECTIONDESC));
				append(sb2, event.get(PAGENUMBER));
				append(sb2, event.get(STORYID));
				append(sb2, event.get(ADID));
				append(sb2, event.get(EXTERNALURL));
				append(sb2, event.get(DURATION));
				append(sb2, "");
				append(sb2, event.get(INTERSTITIALNAME));
				String width = event.get(ISONLINE);
				append(sb2, width);
				append(sb2, event.get(ZOOMRECT));
				append(sb2, "");
				append(sb2, event.get(APPVERSION));
				append(sb2, Build.VERSION.RELEASE);
				append(sb2, rssManager.getUserId());
				append(sb2, event.get(SECTION));

				sb.append("&entry");
				sb.append(++i);
				sb.append('=');
				sb.append(U.encode(sb2.toString()));

				logger.debug("send statistic");
				logger.trace("send statistic > {}", event.toString());
				logger.trace("send statistic > {}", sb2.toString());
			}
			this.setBody(sb.toString());
			// Assigned only after the whole body is built, so onComplete deletes exactly the
			// events in this body.
			sendingEventIds = sendingEventIdsLocal;

		}

		@Override
		public void onComplete(CallbackParam callback) {
			// The temporary file is deleted whatever the outcome.
			FileHelpers.delete(callback.filepath);

			if (callback.success) {
				sdb.deleteEvents(sendingEventIds);
				logger.debug("sent events are removed");
			}
			// Cleared until the next onStart fills it.
			sendingEventIds = null;
		}
	}
}
