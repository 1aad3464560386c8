/*
 * Queues the app's network requests to a proxy service and handles their results. Each public
 * download method builds a URL from the proxy base URL held in the "iReplica_prefs" preferences
 * and wraps it in an HttpConnection subclass whose callbacks store, unzip or parse the response.
 * It then pushes the connection onto one shared HttpConnectionManager and reports back to the
 * caller's Handler as Messages, with arg1 for success and arg2 for the HTTP or error code. Most
 * methods first skip a request whose URL is already in flight. Several compare a server
 * modification date with a journal file so unchanged content is not fetched again. Static helpers
 * create and store the user id, zone and proxy URL that every request reads.
 */
package net.elnolor.replica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.Modified;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.replica.parser.ClassifiedAdsParser;
import net.elnolor.replica.parser.CustomPropertiesParser;
import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.DownloadIssuePreview;
import net.elnolor.ui.R;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;
import net.elnolor.utils.ZipHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * One instance is shared by the whole process; the Context passed on the first getInstance call is
 * the one kept, and Contexts passed later are ignored.
 */
public class RSSManager
{
	/**
	 * Volatile so that a thread reading it outside the lock in getInstance sees a fully
	 * constructed object.
	 */
	private static volatile RSSManager rssManager = null;

	public static RSSManager getInstance(Context context)
	{
		if (rssManager == null)
		{
			// The null check is repeated inside the lock because two threads may both pass the
			// outer check; only the first to enter builds the instance.
			synchronized (RSSManager.class)
			{
				if (rssManager == null)
					rssManager = new RSSManager(context);
			}
		}
		return rssManager;
	}

	private RSSManager(Context context)
	{
		this.context = context;
		connectionMng = new HttpConnectionManager();
		pubMng = PublicationManager.getInstance(context);
		metaDataMng = MetaDataManager.getInstance(context);
		fileStructure = FileStructure.getInstance(context);
		// This handle uses MODE_MULTI_PROCESS while the static helpers open the same file name
		// with MODE_PRIVATE; both read and write the same keys such as USER_ID, ZONE_NAME and
		// PROXY_URL.
		iReaderPrefs = context.getSharedPreferences("iReplica_prefs", Context.MODE_MULTI_PROCESS);
		market = U.getMarket(context);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The default display is handed to the page renderers here, so they have screen metrics
		// before any issue page is drawn.
		PdfAdapter.setDisplay(display);
		IssuePagePreviewCreator.setDisplay(display);
	}

	/**
	 * Get USER id, AMAZON_USER_ID, and enable switching between Amazon and Android.
	 */
	public static void setUserId(Context context, final Logger logger)
	{
		// The market decides how the id is kept: on Amazon it is recomputed on every call so a
		// changed device identifier is noticed, while elsewhere it is created once and then
		// reused.
		U.MARKET market = U.getMarket(context.getApplicationContext());
		SharedPreferences prefs = context.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String user_id_new = null;
		String user_id_old = null;
		user_id_old = prefs.getString("USER_ID", null);

		if (U.MARKET.AMAZON.equals(market))
		{
			user_id_new = makeUserId(context);
			if (user_id_old == null)
			{
				editor.putString("USER_ID", user_id_new);
				editor.commit();
				user_id_old = user_id_new;
			}
			else
			{
				// if USER_ID already exist then need to update USER_ID = new user_id
				// 1. save amazon user_id (old user_id) in AMAZON_USER_ID
				// 2. set SWITCH_TO_ANDROID_USER_ID = 1
				if (!user_id_old.equals(user_id_new)) // compare user_id_old and user_id_new
				{
					// code for saving user_id_new, user_id_old, AMAZON_USER_ID, SWITCH_TO_ANDROID_USER_ID=1
					editor.putString("USER_ID", user_id_new);
					// The previous id is kept under AMAZON_USER_ID, which
					// saveSubscriptionTransaction later sends as amazonId for Amazon receipts.
					editor.putString("AMAZON_USER_ID", user_id_old);
					editor.commit();
					PublicationsDbHelper.saveProperty(context, "USER_ID_OLD", user_id_old);
					PublicationsDbHelper.saveProperty(context, "SWITCH_TO_ANDROID_USER_ID", "1");
					// The proxy URL in effect is stored with the switch flag so the property table
					// has a record of which server the switch happened against.
					PublicationsDbHelper.saveProperty(context, "PROXY_URL", getProxyUrl(context, prefs));
					// From here on user_id_old holds the id to publish, so the shared write below
					// stores the new id and not the replaced one.
					user_id_old = user_id_new;
				}
			}
		}
		else
		{
			if (user_id_old == null)
			{
				// makeUserId can return null; in that case null is written to USER_ID and the
				// check below throws.
				user_id_old = makeUserId(context);
				editor.putString("USER_ID", user_id_old);
				editor.commit();
			}
		}

		// A missing id is fatal: a RuntimeException is thrown instead of letting requests go out
		// without an id parameter.
		if (user_id_old == null)
		{
			logger.error("userId is null");
			throw new RuntimeException();
		}

		// The id is mirrored into the property table, which is where signInOneAccount and
		// signOutOneAccount read it from.
		PublicationsDbHelper.saveProperty(context, "USER_ID", user_id_old);

		logger.info("market={}", market);
		logger.trace("userId={}", user_id_old);
	}

	private Context context = null;
	private Logger logger = LoggerFactory.getLogger(S.log.rssManager);
	private HttpConnectionManager connectionMng = null;
	private FileStructure fileStructure = null;
	private PublicationManager pubMng = null;
	private MetaDataManager metaDataMng = null;
	private SharedPreferences iReaderPrefs = null;
	private U.MARKET market = null;
	/**
	 * Kept only in memory and set only after a successful, changed RSS download, so the first RSS
	 * request after process start is never throttled.
	 */
	private Date mostRecentRssTime = null; // used to check if the current time - mostRecentRssTime >= 15min

	public void LoadOfflineData()
	{
		// Only reloads from files already on disk; no network request is made.
		pubMng.loadOfflinePublicationsData();
		pubMng.LoadOfflineBreakingNewsData();
		pubMng.loadOfflineCustomLinkData();
	}

	// The issue counts as downloaded when its manifest exists and no full issue download is pending.
	public static boolean isIssueDownloaded(Context context, IssueKey issueKey)
	{
		FileStructure fileStructure = FileStructure.getInstance(context);
		return issueKey != null && FileHelpers.exists(fileStructure.issueManifestFile(issueKey)) && !isIssueDownloadWasStarted(context, issueKey, 3);
	}

	public boolean isIssueDownloadNotCanceled(IssueKey issueKey)
	{
		// A queued or finished issue zip counts only when no cancel marker file sits beside it.
		return FileHelpers.exists(fileStructure.issueZipFile(issueKey)) && !FileHelpers.exists(fileStructure.issueCancelFile(issueKey));
	}

	public static boolean isIssueDownloadWasStarted(Context context, IssueKey issueKey)
	{
		// Guards against a null key, which the private overload would dereference, and fixes the
		// command code to the one isIssueDownloaded also checks.
		return issueKey != null && isIssueDownloadWasStarted(context, issueKey, 3);
	}

	public boolean isStylesheetDownloaded(StyleSheetKey styleSheetKey)
	{
		// Only the folder's existence is checked, not whether it holds any stylesheet files.
		return FileHelpers.exists(fileStructure.getStylesheetFolder(styleSheetKey));
	}

	private static boolean isIssueDownloadWasStarted(Context context, IssueKey issueKey, int command)
	{
		// Queries the command_stack table
		String selectionClause = "pub_name =?  AND issue_date =?  AND command =? ";
		// The issue date is matched as its epoch-millisecond string, so rows must have been stored
		// in that same form to be found.
		String[] selectionArgs = {String.valueOf(issueKey.getPubName()), String.valueOf(issueKey.getIssDate().getTime()), String.valueOf(command)};
		boolean result = false;
		// Only the _id column is fetched because the row count is all that matters; a null cursor
		// is treated as no matching row.
		Cursor cursor = context.getContentResolver().query(PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack"), new String[]{"_id"}, selectionClause, selectionArgs, null);
		if (cursor != null)
		{
			result = cursor.getCount() > 0;
			cursor.close();
		}
		return result;
	}

	/**
	 * Checks whether at least 15 minutes passed since the last RSS load.
	 *
	 * @return true if a rss should be downloaded
	 */
	private boolean checkRSSTime()
	{
		if (mostRecentRssTime == null)
		{
			return true;
		}
		Date currentTime = new Date();
		// Example: last load at 10:00:00, now 10:14:59 gives 899000 ms, which integer division
		// turns into 14 minutes, so no reload; at 10:15:00 it becomes 15 and a reload is allowed.
		long diffMillis = currentTime.getTime() - mostRecentRssTime.getTime();
		long diffMinutes = diffMillis / 1000 / 60;
		if (diffMinutes >= 15)
		{
			logger.info("CheckRSSTime. LastLoadTime = {}, Current Time = {}, Difference = {} ", DateHelpers.timeToString(mostRecentRssTime), DateHelpers.timeToString(currentTime), diffMinutes);
			return true;
		}
		return false;
	}

	public void downloadRSSMostRecent(final Handler handler, final IssueKey issueKey, final boolean ignoreRSSTime)
	{
		String zoneName = getZone();
		// Uses the stored zone and never suppresses the preview download that follows a changed
		// RSS.
		downloadRSSMostRecent(handler, issueKey, zoneName, ignoreRSSTime, false);
	}

	public void downloadRSSMostRecent(final Handler handler, final IssueKey issueKey, final String zoneName, final boolean ignoreRSSTime,
			final boolean skipDownloadPreview)
	{
		// The bundle carries the zone name on every reply, so the handler can tell which zone a
		// result belongs to.
		final Bundle bundle = new Bundle();

		bundle.putString("ZONE_NAME", zoneName);

		// When throttled, the caller still gets a reply at once: arg1 1 and arg2 RSS_TIMEOUT stand
		// for "recent enough, nothing fetched".
		if (!ignoreRSSTime && !checkRSSTime())
		{
			Message aMsg = handler.obtainMessage(DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG, 1, HttpConnection.RSS_TIMEOUT, issueKey);
			aMsg.setData(bundle);
			handler.sendMessage(aMsg);
			return;
		}

		String url = getProxyUrl() + "?methodName=retrievePubIssueDates";
		// Both null and the "#empty" marker mean no zone, so the zone parameter is left off the
		// URL.
		if (zoneName != null && !"#empty".equals(zoneName))
		{
			url += "&zone=" + zoneName;
		}

		// A duplicate request is not queued; instead a reply with arg1 2 arrives 3 seconds later
		// so the caller can check again.
		if (connectionMng.isConnectionProcessing(url))
		{
			Message aMsg = handler.obtainMessage(DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG, 2, 0, issueKey);
			aMsg.setData(bundle);
			handler.sendMessageDelayed(aMsg, 3000);
			return;
		}

		HttpConnection newConn = new HttpConnection(context, url, fileStructure.rssMostRecentFile())
		{
			@Override
			public void onProgress(CallbackParam callbackParam)
			{
				String msg = String.format("DownloadMostRecentRSS Progress: %.2f%%", callbackParam.percent());
				logger.trace(msg);
			}

			@Override
			public void onComplete(CallbackParam param)
			{
				logger.info("Download most recent RSS complete. Result is {} the code is {}", param.success ? "success" : "failed", param.code);

				SharedPreferences latestIssueInRSS = context.getSharedPreferences("LATEST_ISSUE_IN_RSS", Context.MODE_PRIVATE);
				// With no stored date the default of 0 is used, so on first run any issue in the
				// feed counts as newer.
				Date latestDataInRSSBeforeDownloading = new Date(latestIssueInRSS.getLong("PUBDATE", 0));

				// A 304 means the feed is unchanged, so nothing is reloaded and the 15-minute
				// timer is not reset, which allows another attempt on the next call.
				if (param.success && param.code != 304)
				{
					pubMng.loadOfflinePublicationsData();
					pubMng.loadOfflineCustomLinkData();
					mostRecentRssTime = new Date();

					IssueKey latestIssueKeyInRSS = pubMng.getLatestIssueKey();
					// The latest-issue record only moves forward in time; removing
					// LATEST_ISSUE_IN_RSS_PROCESSED marks the new issue as not yet handled.
					if (latestIssueKeyInRSS != null && latestIssueKeyInRSS.getIssDate().after(latestDataInRSSBeforeDownloading))
					{
						SharedPreferences.Editor editor = latestIssueInRSS.edit();
						editor.putLong("PUBDATE", latestIssueKeyInRSS.getIssDate().getTime());
						editor.putString("PUBNAME", latestIssueKeyInRSS.getPubName());
						editor.remove("LATEST_ISSUE_IN_RSS_PROCESSED");
						editor.commit();
						logger.info("Latest downloaded issue is updated " + latestIssueKeyInRSS);
					}

					// Each issue known after the reload gets its folder created here, before any
					// file is written into it.
					for (IssueKey issueKeyFromDB : pubMng.getAllIssueKeys())
					{
						String issueFolder = fileStructure.issueFolder(issueKeyFromDB);
						FileHelpers.createDirectories(issueFolder);
					}

					if(!skipDownloadPreview) {
						// Previews are queued for issues among the 15 newest that lack a preview
						// file.
						autoDownloadIssuePreview(handler, 15);
					}
				}
				else
				{
					logger.info("Latest downloaded issue date is  " + DateHelpers.dateToString(latestDataInRSSBeforeDownloading));
				}

				// Sent on every outcome, after the reload steps above, so the handler sees fresh
				// publication data when it reacts.
				Message aMsg = handler.obtainMessage(DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG, param.getSuccess(), param.code, issueKey);
				aMsg.setData(bundle);
				handler.sendMessage(aMsg);
			}
		};

		newConn.setReuse(true);
		newConn.setPriority(HttpConnection.PRIORITY_HIGH);
		connectionMng.push(newConn);
	}

	public void downloadRSSMostRecent(final Handler handler, IssueKey issueKey)
	{
		downloadRSSMostRecent(handler, issueKey, false);
	}

	public void downloadSubscriptionScreen(final Handler handler)
	{

		String fileName = null;
		// The archive name depends on the store the app was built for, so each market gets its own
		// subscription screen.
		if (U.MARKET.AMAZON == this.market)
		{
			fileName = "subscriptionAmazon.zip";
		}
		else
		{
			fileName = "subscriptionGoogle.zip";
		}

		String downloadToFilePath = fileStructure.getExternalFileDir() + File.separator + fileName;

		Modified oDate = pubMng.getModified("getStylesheetArchive", fileName, null);

		// When the content is unchanged the reply mimics a 304 (what 15, arg1 1, arg2 304) without
		// any network call.
		if (!needUpdate(oDate, downloadToFilePath))
		{
			logger.debug("Subscription screen does not need updating");
			handler.sendMessage(handler.obtainMessage(15, 1, 304));
			return;
		}

		String url;
		// A URL supplied with the modification record takes precedence over one built from the
		// proxy URL.
		if (oDate != null && oDate.hasUrl())
		{
			url = oDate.attrUrl;
		}
		else
		{
			url = getProxyUrl() + "?methodName=getStylesheetArchive&filename=" + fileName;

		}

		// A duplicate call returns without any message; the reply to the request already in flight
		// is the only one sent.
		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, downloadToFilePath);

		// The download resumes partial files, and the archive is unpacked into the subscription
		// screen folder; the handler is registered with what 15.
		conn.setResume(true);
		conn.setPassRange(false);
		conn.setUnzipFolder(fileStructure.subscriptionScreenFolder());
		conn.setHandler(handler, 15);

		connectionMng.push(conn);
	}

	public void saveSubscriptionTransaction(final Handler handler, final String productId, final String receipt_data, final Long ptValue, final HttpConnectionListener listener)
	{

		// get a temp file name to save logSaveTransaction results
		String tmpFile = fileStructure.getUniqueTempFile("%s/logSaveTransaction_%s.txt");

		// Unlike most requests here there is no in-flight check, so every call queues its own
		// transaction request.
		HttpConnection conn = new HttpConnection(context, String.format("%s?methodName=saveTransaction", getProxyUrl()), tmpFile)
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				// The response text (kept by setWriteToResponse) goes to the handler as what 16
				// before the temp file is removed and the listener runs.
				handler.sendMessage(handler.obtainMessage(16, param.getSuccess(), param.code, param.response));

				// clear temp file
				FileHelpers.delete(tmpFile);
				listener.onComplete(param);
			}
		};

		conn.appendQueryParameter("id", getUserId()).appendQueryParameter("bundleId", context.getPackageName()).appendQueryParameter("productId", productId);

		if (market != null)
		{
			conn.appendQueryParameter("market", market.getName());
			if (U.MARKET.AMAZON.equals(market))
			{
				// Amazon receipts also send the id saved under AMAZON_USER_ID when the user id was
				// switched, plus receiptType 2.
				conn.appendQueryParameter("amazonId", iReaderPrefs.getString("AMAZON_USER_ID", null)).appendQueryParameter("receiptType", "2");
			}
		}

		// The raw receipt travels as an octet-stream request body rather than as a URL parameter.
		conn.setBody(receipt_data);
		conn.setWriteToResponse(true);
		conn.putRequestProperty("Content-Type", "application/octet-stream");

		if (ptValue != null)
		{
			// The pt value is passed through setSecretUrlParams, apart from the parameters added
			// with appendQueryParameter.
			conn.setSecretUrlParams("&pt=" + ptValue);
		}

		connectionMng.push(conn);

	}

	public void signInOneAccount(final Handler handler, String url)
	{
		// Two-phase call: a null url starts sign-in and the reply is sent as what 34; a given url
		// is the follow-up whose reply is sent as what 35.
		final boolean start = url == null;
		if (url == null)
		{
			url = String.format("%s?methodName=signInOneAccount", getProxyUrl());
		}

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		// get a temp file name to save signInOneAccount results
		final String tmpFile = fileStructure.getUniqueTempFile("%s/signInOneAccount_%s.txt");

		HttpConnection conn = new HttpConnection(context, url, tmpFile)
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				// A 500 status counts as failure even when the transfer itself completed.
				if (param.code == 500)
				{
					param.success = false;
				}
				if (!param.success)
				{
					param.success = false;
					// The server error code becomes the negated message code, e.g.
					// "<errorCode>12</errorCode>" gives -12, which keeps it apart from HTTP status
					// codes. The pattern must match the whole text and "." does not cross line
					// breaks, so a multi-line error leaves the code unchanged. An empty code
					// element fails to parse and is only logged.
					Pattern pattern = Pattern.compile(".*<errorCode>(\\d*)</errorCode>.*");
					Matcher matcher = pattern.matcher(param.errorDesc);
					if (matcher.matches())
					{
						try
						{
							param.code = -Integer.parseInt(matcher.group(1));
						}
						catch (NumberFormatException nfe)
						{
							logger.warn("Response parsing error: " + nfe.getMessage());
						}
					}
				}
				else if (!start)
				{
					try
					{
						// Only the follow-up reply is parsed; an analyticsId element, when
						// present, is stored and reported to StatisticsManager.
						final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						final DocumentBuilder builder = factory.newDocumentBuilder();
						final Document document = builder.parse(new InputSource(new StringReader(param.response)));

						Element element = XmlHelpers.FirstChildElement(document.getDocumentElement(), "analyticsId");
						if (element != null)
						{
							String analyticId = element.getTextContent();
							iReaderPrefs.edit().putString("ONE_ACCOUNT_ANALYTICS_ID", analyticId).apply();
							StatisticsManager.onSignInOneAccount(context, analyticId);
						}
					}
					catch (final Exception ex)
					{
						logger.warn("can not parse signInOneAccount response", ex);
					}
					// The signed-in flag is set after any successful follow-up, even when the
					// reply could not be parsed.
					iReaderPrefs.edit().putString("ONE_ACCOUNT_SIGN_IN", "1").apply();
				}
				final Message message = handler.obtainMessage(0, param.getSuccess(), param.code, param.response);
				if (start) {
					message.what = 34;
					handler.sendMessage(message);
				} else {
					message.what = 35;
					handler.sendMessage(message);
				}

				// clear temp file
				FileHelpers.delete(tmpFile);
			}
		};

		conn.setWriteToResponse(true);

		// The id comes from the property table filled by setUserId, not from the preferences.
		conn.appendQueryParameter("id", PublicationsDbHelper.getProperty(context, "USER_ID"));

		connectionMng.push(conn);
	}

	public void signOutOneAccount(final Handler handler, String url)
	{
		// Same two-phase scheme as sign-in: the start reply goes out as what 36 and the follow-up
		// reply as what 37 once cookies are cleared.
		final boolean start = url == null;
		if (url == null)
		{
			url = String.format("%s?methodName=customerSignOut&mode=oneaccount", getProxyUrl());
		}

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		// get a temp file name to save customerSignOut results
		final String tmpFile = fileStructure.getUniqueTempFile("%s/customerSignOut_%s.txt");

		HttpConnection conn = new HttpConnection(context, url, tmpFile)
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				if (param.code == 500)
				{
					param.success = false;
				}
				if (!param.success)
				{
					param.success = false;
					Pattern pattern = Pattern.compile(".*<errorCode>(\\d*)</errorCode>.*");
					Matcher matcher = pattern.matcher(param.errorDesc);
					if (matcher.matches())
					{
						try
						{
							param.code = -Integer.parseInt(matcher.group(1));
						}
						catch (NumberFormatException nfe)
						{
							logger.warn("Response parsing error: " + nfe.getMessage());
						}
					}
				}
				else if (!start)
				{
					// Only a successful follow-up clears the signed-in flag and reports the
					// sign-out.
					iReaderPrefs.edit().putString("ONE_ACCOUNT_SIGN_IN", "0").apply();
					StatisticsManager.onSignOutOneAccount(context, getUserId());
				}
				final Message message = handler.obtainMessage(0, param.getSuccess(), param.code, param.response);
				if (start) {
					message.what = 36;
					handler.sendMessage(message);
				} else if (Build.VERSION.SDK_INT >= 21) {
					final CookieManager cookieManager = CookieManager.getInstance();
					// The removal is posted to the main looper because onComplete may run on
					// another thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {   // cookies are removed on the main thread
						@Override
						public void run() {
							cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
								@Override
								public void onReceiveValue(Boolean value) {
									message.what = 37;
									handler.sendMessage(message);
								}
							});
							cookieManager.flush();
						}
					});
				} else {
					// Before API 21 cookies are removed synchronously through CookieSyncManager,
					// and message 37 follows right after the sync.
					final CookieSyncManager cookieSync = CookieSyncManager.createInstance(context);
					cookieSync.startSync();
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					cookieManager.removeSessionCookie();
					cookieSync.stopSync();
					cookieSync.sync();
					message.what = 37;
					handler.sendMessage(message);
				}
				// clear temp file
				FileHelpers.delete(tmpFile);
			}
		};

		conn.setWriteToResponse(true);

		conn.appendQueryParameter("id", PublicationsDbHelper.getProperty(context, "USER_ID"));

		connectionMng.push(conn);
	}

	public void userAuthenticateByEmail(final Handler handler, final String email, final String password)
	{

		// The email is part of the URL, so the in-flight check only blocks a repeat for the same
		// email.
		String url = String.format("%s?methodName=userAuthenticateByEmail&id=%s&email=%s", getProxyUrl(), getUserId(), U.encode(email));

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, fileStructure.getUniqueTempFile("%s/logUserAuthenticateByEmail_%s.txt"))
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				if (param.code == 500)
				{
					param.success = false;
					// Only this exact XML error body is recognised; on a match the code becomes
					// the negated server code and the response becomes the server's message text,
					// which the handler receives as what 7.
					Pattern pattern = Pattern.compile("<\\?xml version=\"1\\.0\" encoding=\"UTF-8\"\\?><userAuthenticateByEmailResponse><errorCode>(.*)</errorCode><message>(.*)</message></userAuthenticateByEmailResponse>");
					Matcher matcher = pattern.matcher(param.errorDesc);
					if (matcher.matches())
					{
						try
						{
							param.code = -Integer.parseInt(matcher.group(1));  //error code
							param.response = matcher.group(2);                 //error message
						}
						catch (NumberFormatException nfe)
						{
							logger.warn("Response parsing error: " + nfe.getMessage());
						}
					}
				}
				handler.sendMessage(handler.obtainMessage(7, param.getSuccess(), param.code, param.response));

			}
		};

		conn.setWriteToResponse(true);

		String pass = String.format("&pass=%s", U.encode(password));

		// The password is kept out of the main URL and added through setSecretUrlParams.
		conn.setSecretUrlParams(pass);

		connectionMng.push(conn);
	}

	public void downloadStyleSheet(final Handler handler, final StyleSheetKey styleSheetKey)
	{
		// The modification record is looked up for the shared "stylesheets.zip", while the journal
		// path below is per publication and section, so each key tracks its own last download.
		Modified oDate = pubMng.getModified("getStylesheetArchive", "stylesheets.zip", null);

		final String downloadToFilePath = String.format("%s/stylesheet_%s_%s.zip", fileStructure.getStylesheetsFolder(), styleSheetKey.pubName, styleSheetKey.sectionName);

		if (!needUpdate(oDate, downloadToFilePath))
		{
			handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_STYLESHEET, 1, 304, styleSheetKey));
			return;
		}

		String url;
		if (oDate != null && oDate.hasUrl())
		{
			url = oDate.attrUrl;
		}
		else
		{
			url = getProxyUrl() + String.format("?methodName=getStylesheetArchive&screenDim1=%d&screenDim2=%d&os=%s&osVersion=%s", metaDataMng.getDisplayWidth(), metaDataMng.getDisplayHeight(), U.encode("Android"), U.encode(Build.VERSION.RELEASE));

			// A global key leaves out product and section, so the server sends the shared
			// stylesheet set.
			if (!styleSheetKey.isGlobal())
			{
				url += String.format("&product=%s&section=%s", U.encode(styleSheetKey.pubName), U.encode(styleSheetKey.sectionName));
			}
		}

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, downloadToFilePath)
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				// Success is always reported; the handler reads the outcome from the code (200
				// new, 304 unchanged or fallback used, other codes untouched).
				param.success = true;

				// Final destination of stylesheet
				String styleSheetFolder = fileStructure.getStylesheetFolder(styleSheetKey);

				String target = null;
				//  if != global, then need to unzip to local story folder (to be used while reading in non-online mode)
				if (!styleSheetKey.isGlobal())  // get styleSheet
				{
					target = fileStructure.storyFolder(styleSheetKey);
				}

				// On 200 the folder is emptied before extraction so files dropped by the server do
				// not linger; section stylesheets are then copied into the story folder for
				// offline reading.
				if (param.code == 200)
				{
					FileHelpers.delete(styleSheetFolder);
					FileHelpers.createDirectories(styleSheetFolder);
					ZipHelpers.extract(param.filepath, styleSheetFolder);
					if (target != null)
					{
						FileHelpers.copy(styleSheetFolder, target);
					}
				}
				else if (param.code == 304)
				{
					// On 304 the story folder is refilled only when either of the two stylesheet
					// files it needs is missing.
					if ((target != null) && (!(FileHelpers.exists(target + File.separator + "index.xsl") && FileHelpers.exists(target + File.separator + "to-portrait.xsl"))))
					{
						FileHelpers.copy(styleSheetFolder, target);
					}
				}
				else if (param.code == HttpConnection.UNKNOWN_EXCEPTION)
				{
					if (target != null)
					{   // If the stylesheet folder does not exist then extract the default stylesheets
						File theDir = new File(styleSheetFolder);
						if (theDir.exists() == false)
						{
							try
							{
								extractDefaultStyleShits(styleSheetFolder);
								FileHelpers.copy(styleSheetFolder, target);
								param.code = 304;
							}
							catch (IOException e)
							{
								logger.error(String.format("Extract file stylesheets to the dir '%s' error.", styleSheetFolder), e);
							}
						}
						else
						{
							param.code = 304;    // have file styleSheetFolder, return success
						}
					}
					else
					{   // extract shared dir, the easiest case
						try
						{
							if (!FileHelpers.exists(styleSheetFolder))
								extractDefaultStyleShits(styleSheetFolder);
						}
						catch (IOException e)
						{
							logger.error(String.format("Extract file stylesheets to the dir '%s' error.", styleSheetFolder), e);
						}
					}
				}
				logger.trace("DownloadStylesheet {}, success={}, code = {}.", styleSheetKey, param.success, param.code);
				handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_STYLESHEET, param.getSuccess(), param.code, styleSheetKey));
			}

			// Unpacks R.raw.stylesheets into the given folder and always closes the stream; a
			// failure on close is logged and not rethrown.
			private void extractDefaultStyleShits(String styleSheetFolder) throws IOException
			{
				FileHelpers.createDirectories(styleSheetFolder);
				logger.info("extracting stylesheets.zip from resources");
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(context.getResources().openRawResource(R.raw.stylesheets)));
				try
				{
					ZipHelpers.extract(zis, styleSheetFolder);
				}
				finally
				{
					try
					{
						zis.close();
					}
					catch (IOException e)
					{
						logger.error("Error closing stream", e);
					}
				}
			}
		};
		// Partial files resume; range passing is turned off for this archive.
		conn.setPassRange(false);
		conn.setResume(true);
		connectionMng.push(conn);
	}

	public void downloadCustomProperties(Handler handler)
	{

		String strNames = PROPERTY.toSortedString();
		StringBuilder url = new StringBuilder(getProxyUrl());
		url.append("?methodName=getCustomProperties");

		// Each property name becomes a numbered parameter, e.g. two properties give
		// "&p0=first&p1=second", in PROPERTY.values() order.
		int i = 0;
		for (PROPERTY property : PROPERTY.values())
		{
			url.append("&p");
			url.append(i++);
			url.append('=');
			url.append(U.encode(property.getName()));
		}

		if (connectionMng.isConnectionProcessing(url.toString()))
		{
			return;
		}

		// The answer file name contains the hash of the sorted property names, so the same
		// property set always writes to the same temp file.
		String answerFile = String.format("%s/download_custom_properties_%d_answer.xml", fileStructure.folderTemp(), strNames.hashCode());

		HttpConnection conn = new HttpConnection(context, url.toString(), answerFile)
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				ArrayList<String> names = new ArrayList<String>();
				Collections.addAll(names, strNames.split("_"));
				ArrayList<Pair<String, String>> values = new ArrayList<Pair<String, String>>();

				if (param.success)
				{
					CustomPropertiesParser.parse(param.filepath, values);
					// All stored properties are cleared before the reply is applied, so any
					// property the server leaves out ends up unset; names that match no PROPERTY
					// are skipped.
					PROPERTY.clearProperties(context);

					for (Pair<String, String> strings : values)
					{
						PROPERTY property = PROPERTY.valueOfByName(strings.first);

						if (property == null)
						{
							continue;
						}
						property.set(context, strings.second);
						logger.info("set property [{}]=[{}]", property.getName(), strings.second);
					}
				}
				else
				{
					for (String name : names)
						values.add(new Pair<String, String>(name, ""));
				}

				// clear temp file
				FileHelpers.delete(param.filepath);
			}
		};

		conn.setHandler(handler, DownloaderMessage.DOWNLOAD_CUSTOM_PROPERTIES);
		connectionMng.push(conn);
	}

	/**
	 * Registers the device messaging token, at most once per day.
	 */
	public void registerDeviceToken(Handler handler, String invoker)
	{

		String userId = getUserId();
		if (TextUtils.isEmpty(userId))
		{
			logger.info("User id is empty. Skipping registerDeviceToken");
			return;
		}
		String regId = DeviceMessagingHelper.getRegistrationId(context);

		if (TextUtils.isEmpty(regId))
		{
			logger.info("Registration id is empty. Skipping registerDeviceToken");
			return;
		}

		long lastSuccessfulRegDate = iReaderPrefs.getLong("LAST_SUCCESSFUL_REG_DEV_TOKEN", 0);
		long currentTime = System.currentTimeMillis();

		// A stored 0 means never registered or cleared. Example: a registration 23 hours ago skips
		// this call, while one 24 hours and 1 ms ago allows it.
		if (lastSuccessfulRegDate != 0 && (currentTime - lastSuccessfulRegDate) <= 24 * 60 * 60 * 1000)
		{
			logger.info("The time not passed since last successful registration on {}. Skipping registerDeviceToken", DateHelpers.timeToString(new Date(lastSuccessfulRegDate)));
			return;
		}

		logger.info("Starting registerDeviceToken() invoker: " + invoker);

		String url = String.format("%s?methodName=registerDeviceToken&id=%s&token=%s&model=%s&osversion=%s", getProxyUrl(), userId, regId, U.encode(android.os.Build.MODEL), android.os.Build.VERSION.RELEASE);

		String zoneName = getZone();
		if (zoneName != null && !"#empty".equals(zoneName))
		{
			url += "&zone=" + zoneName;
		}
		String providerType = DeviceMessagingHelper.getDMType(context);
		if (providerType != null)
		{
			// %2C is an encoded comma, so the messaging provider type is sent as a second lang
			// value after en-us.
			url += "&lang=en-us%2C" + providerType;
		}
		else
		{
			url += "&lang=en-us";
		}
		HttpConnection conn = new HttpConnection(context, url, fileStructure.getUniqueTempFile("%s/registerDeviceToken_%s.txt"))
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				// Only 200, 304 and 206 count, and only then is the timestamp saved, so any
				// failure allows a retry on the next call.
				param.success = param.success && (param.code == 200 || param.code == 304 || param.code == 206);

				if (param.success)
				{
					iReaderPrefs.edit().putLong("LAST_SUCCESSFUL_REG_DEV_TOKEN", System.currentTimeMillis()).commit();
					logger.info("registerDeviceToken() last successful time is saved {}", DateHelpers.timeToString(new Date(iReaderPrefs.getLong("LAST_SUCCESSFUL_REG_DEV_TOKEN", 0))));
				}
			}
		};

		conn.setHandler(handler, DownloaderMessage.REGISTER_DEVICE_TOKEN);
		connectionMng.push(conn);
	}

	public static void clearLastSuccessfulRegDevToken(Context context)
	{
		// Writing 0 makes the next registerDeviceToken call go through regardless of timing;
		// setZone uses this so the token is re-sent with the new zone.
		context.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE).edit().putLong("LAST_SUCCESSFUL_REG_DEV_TOKEN", 0).commit();
	}

	public void sendApplicationLog()
	{
		// Without a user id nothing is sent.
		final String userId = this.getUserId();
		if (userId == null)
		{
			return;
		}

		String url = String.format("%s?methodName=sendApplicationLog&readertype=%s&osversion=%s&appversion=%s&id=%s", getProxyUrl(), "Android", android.os.Build.VERSION.RELEASE, metaDataMng.getAppVersionName(), userId);
		HttpConnection conn = new HttpConnection(context, url, fileStructure.getUniqueTempFile("%s/sendApplicationLog_%s.txt"))
		{
			@Override
			public void onStart()
			{
				// The body is built in onStart, when the connection actually starts, so the
				// archive includes the log lines written up to that moment, including the device
				// snapshot logged just before.
				final String deviceInfo = U.getDeviceInfo(context, getUserId(), -1, -1);
				Logger aLogger = LoggerFactory.getLogger(S.log.activityMain);
				try
				{
					aLogger.info("System snapshot: {}", Base64.encodeToString(deviceInfo.getBytes("UTF-8"), Base64.DEFAULT));
				}
				catch (UnsupportedEncodingException e)
				{
					aLogger.warn("", e);
				}

				// The buffer starts at 1 MB so typical log archives need little regrowth.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 1024);
				U.writeLogArchive(context, bos, null);
				setBody(bos.toByteArray());
			}

			@Override
			public void onComplete(CallbackParam param)
			{
				logger.debug("Application log is sent");
			}
		};
		conn.putRequestProperty("Content-Type", "application/octet-stream");
		// No handler is given, so no message is delivered for this request.
		conn.setHandler(null, DownloaderMessage.SEND_APPLICATION_LOG);
		connectionMng.push(conn);
	}

	public void downloadClassifiedAdsCategories(final Handler handler)
	{
		String url = getProxyUrl() + "?methodName=getStylesheetArchive&product=ClassifiedsCategories";
		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, fileStructure.ClassifiedFolder() + "/categories.zip")
		{
			@Override
			public void onProgress(CallbackParam callbackParam)
			{
				// Progress messages use arg1 2 and put the percent in obj; the final result comes
				// through the handler set below.
				handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS_CATEGORIES, 2, callbackParam.code, callbackParam.percent()));
			}

		};

		conn.setHandler(handler, DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS_CATEGORIES);
		conn.setUnzipFolder(fileStructure.ClassifiedAdsCategoriesFolder());
		connectionMng.push(conn);
	}

	public void downloadClassifiedAds(final Handler handler, final String categoryName)
	{
		String url;
		// The global category name selects the complete feed instead of a single category.
		if ("GlobalClassifiedAdsCategoryName".equals(categoryName))
		{
			url = getProxyUrl() + "?methodName=getStylesheetArchive&product=ClassifiedsFeed";
		}
		else
		{
			url = getProxyUrl() + String.format("?methodName=getStylesheetArchive&product=ClassifiedsCategories&section=%s", U.encode(categoryName));
		}

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, String.format("%s/ads_%s.zip", fileStructure.ClassifiedFolder(), categoryName))
		{
			@Override
			public void onProgress(CallbackParam callbackParam)
			{
				handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS, 2, callbackParam.code, callbackParam.percent()));
			}

			@Override
			public void onComplete(CallbackParam param)
			{
				if (param.success && param.code != 304)
				{

					// The category folder is deleted before extraction so ads removed on the
					// server do not survive.
					String folder = fileStructure.ClassifiedAdsFolder(categoryName);
					FileHelpers.delete(folder);
					ZipHelpers.extract(param.filepath, folder);

					HashMap<String, ArrayList<ClassifiedAd>> cadMap = pubMng.GetClassifiedAdsMap();
					// The global feed replaces the whole in-memory map, while a single category
					// replaces only its own entry before the parser adds the fresh ads.
					if (categoryName.equals("GlobalClassifiedAdsCategoryName"))
					{
						cadMap.clear();
					}
					else
					{
						ArrayList<ClassifiedAd> categoryAds = cadMap.get(categoryName);
						if (categoryAds != null)
						{
							cadMap.remove(categoryName);
						}
					}

					String adsFilePath = fileStructure.ClassifiedAdsFile(categoryName);
					new ClassifiedAdsParser().ParseFile(adsFilePath, cadMap);
				}
				handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS, param.getSuccess(), param.code, categoryName));
			}
		};

		connectionMng.push(conn);
	}

	public void downloadClassifiedAdImage(final Handler handler, final String url)
	{
		String targetFilePath = fileStructure.getClassifiedAdImageFile(url);
		// A cached image is answered at once with arg2 304 and the url as obj.
		if (FileHelpers.exists(targetFilePath))
		{
			handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE, 1, 304, url));
			return;
		}

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		String answerFile = String.format("%s/downloading_classified_ad_image_%s", fileStructure.folderTemp(), FileStructure.nameFromUrl(url));
		HttpConnection conn = new HttpConnection(context, url, answerFile)
		{
			@Override
			public void onProgress(CallbackParam callbackParam)
			{
				// Progress is sent with arg1 2 and the percent truncated to an int in arg2.
				handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE, 2, (int)callbackParam.percent(), url));
			}

			@Override
			public void onComplete(CallbackParam param)
			{
				if (param.success)
				{
					FileHelpers.createDirectories(fileStructure.ClassifiedAdImagesFolder());
					// The image is downloaded to a temp file and copied into the images folder
					// only on success; the temp file is deleted in every case.
					FileHelpers.copy(param.filepath, fileStructure.getClassifiedAdImageFile(url));
				}
				FileHelpers.delete(param.filepath);
				handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE, param.getSuccess(), param.code, url));
			}
		};
		connectionMng.push(conn);
	}


	public void downloadBreakingNews(final Handler handler)
	{
		String url = getProxyUrl() + "?methodName=getBreakingNewsFeed&brief=0";

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, fileStructure.BreakingNewsFile())
		{
			@Override
			public void onProgress(CallbackParam callbackParam)
			{
				logger.trace(String.format("DownloadBreakingNews Progress: %.2f%%", callbackParam.percent()));
			}

			@Override
			public void onComplete(CallbackParam param)
			{
				logger.info("DownloadBreakingNews Complete: success=" + param.success);
				if (param.success && param.code != 304)
				{
					pubMng.LoadOfflineBreakingNewsData();
				}
			}
		};
		conn.setHandler(handler, DownloaderMessage.DOWNLOAD_BREAKING_NEWS);
		conn.setPriority(HttpConnection.PRIORITY_HIGH);
		// The request is conditional; a 304 reply skips reloading the breaking news data.
		conn.setCheckIfModifiedSince();
		connectionMng.push(conn);
	}

	public void downloadCustomLinkManifest(final Handler handler)
	{
		String url = getProxyUrl() + "?methodName=getCustomLink";

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, fileStructure.CustomLinkManifestFile())
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				if (param.success && param.code != 304)
				{
					pubMng.loadOfflineCustomLinkData();
				}
			}
		};
		conn.setHandler(handler, DownloaderMessage.DOWNLOAD_CUSTOM_LINK_MANIFEST);
		connectionMng.push(conn);
	}

	public void downloadCustomLink(final Handler handler)
	{
		// The target URL comes from the custom link manifest loaded earlier, so
		// downloadCustomLinkManifest must have completed first.
		String url = pubMng.GetCustomLink().url;
		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, fileStructure.CustomLinkFile())
		{
			@Override
			public void onComplete(CallbackParam param)
			{
				if (param.success && param.code != 304)
				{
					pubMng.loadOfflineCustomLinkData();
				}
			}
		};
		conn.setHandler(handler, DownloaderMessage.DOWNLOAD_CUSTOM_LINK);
		connectionMng.push(conn);
	}

	public void downloadAppAbout(final Handler handler)
	{
		final String downloadToFilePath = fileStructure.AppAboutDownloadFile();
		Modified oDate = pubMng.getModified("getAboutImage", null, null);

		// Same pattern as the other archive downloads: an unchanged journal date gives an
		// immediate 304 reply, otherwise the archive is fetched, resumed if partial, and unpacked.
		if (!needUpdate(oDate, downloadToFilePath))
		{
			handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_APP_ABOUT, 1, 304));
			return;
		}

		String url;
		if (oDate != null && oDate.hasUrl())
		{   // use the URL given with the modification data
			url = oDate.attrUrl;
		}
		else
		{   // use default URL from config
			url = getProxyUrl() + "?methodName=getAboutImage";
		}
		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}
		HttpConnection conn = new HttpConnection(context, url, downloadToFilePath);
		conn.setHandler(handler, DownloaderMessage.DOWNLOAD_APP_ABOUT);
		conn.setUnzipFolder(fileStructure.appAboutFolder());
		conn.setResume(true);
		conn.setPriority(HttpConnection.PRIORITY_HIGH);
		connectionMng.push(conn);
	}

	public void downloadStoryAbout(final Handler handler)
	{
		final String downloadToFilePath = fileStructure.StoryAboutDownloadFile();
		Modified oDate = pubMng.getModified("getAboutStoryImage", null, null);

		// Mirrors downloadAppAbout, with its own modification method name, archive file and unpack
		// folder.
		if (!needUpdate(oDate, downloadToFilePath))
		{
			handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_STORY_ABOUT, 1, 304));
			return;
		}

		String url;
		if (oDate != null && oDate.hasUrl())
		{   // use the URL given with the modification data
			url = oDate.attrUrl;
		}
		else
		{   // use default URL from config
			url = getProxyUrl() + "?methodName=getAboutStoryImage";
		}

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}
		HttpConnection conn = new HttpConnection(context, url, downloadToFilePath);
		conn.setHandler(handler, DownloaderMessage.DOWNLOAD_STORY_ABOUT);
		conn.setUnzipFolder(fileStructure.storyAboutFolder());
		conn.setResume(true);
		conn.setPriority(HttpConnection.PRIORITY_HIGH);
		connectionMng.push(conn);
	}

	public void downloadNotificationImage(final Handler handler)
	{
		final String downloadToFilePath = fileStructure.NotificationImageDownloadFile();
		Modified oDate = pubMng.getModified("getNotificationImage", null, null);

		// Mirrors downloadAppAbout; the archive is unpacked into the welcome screen folder.
		if (!needUpdate(oDate, downloadToFilePath))
		{
			handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_NOTIFICATION_IMAGE, 1, 304));
			return;
		}

		String url;
		if (oDate != null && oDate.hasUrl())
		{   // use the URL given with the modification data
			url = oDate.attrUrl;
		}
		else
		{   // use default URL from config
			url = getProxyUrl() + "?methodName=getNotificationImage";
		}

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}
		HttpConnection conn = new HttpConnection(context, url, downloadToFilePath);
		conn.setHandler(handler, DownloaderMessage.DOWNLOAD_NOTIFICATION_IMAGE);
		conn.setUnzipFolder(fileStructure.folderWelcomeScreen());
		conn.setResume(true);
		conn.setPriority(HttpConnection.PRIORITY_HIGH);
		connectionMng.push(conn);
	}

	public void downloadCanRunScreen(final Handler handler)
	{
		String url = getProxyUrl() + "?methodName=getStylesheetArchive&filename=canRunScreen.zip";

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		// The old folder is deleted before the download is queued, so old and new contents are
		// never mixed; there is no modification check, so every call downloads again.
		FileHelpers.delete(fileStructure.folderCanRunScreen());
		HttpConnection conn = new HttpConnection(context, url, fileStructure.fileCanRunScreen());
		conn.setUnzipFolder(fileStructure.folderCanRunScreen());
		conn.setHandler(handler, 4);
		connectionMng.push(conn);
	}

	public void downloadToolbar(final Handler handler)
	{
		final String downloadToFilePath = fileStructure.ToolBarFile();

		Modified oDate = pubMng.getModified("getStylesheetArchive", "toolbar.zip", null);

		if (!needUpdate(oDate, downloadToFilePath))
		{
			// An unchanged toolbar is answered with an empty message, whose arg1 is 0.
			handler.sendEmptyMessage(DownloaderMessage.DOWNLOAD_TOOLBAR);
			return;
		}


		String url;
		if (oDate != null && oDate.hasUrl())
		{
			url = oDate.attrUrl;
		}
		else
		{
			url = getProxyUrl() + "?methodName=getStylesheetArchive&filename=toolbar.zip";
		}

		if (connectionMng.isConnectionProcessing(url))
		{
			return;
		}

		HttpConnection conn = new HttpConnection(context, url, downloadToFilePath)
		{
			// Lets onComplete restart the same connection once when the file changed during
			// download; a second such result falls through to the success path.
			final AtomicBoolean once = new AtomicBoolean(true);

			@Override
			public void onComplete(CallbackParam param)
			{
				Message message = Message.obtain();
				message.what = DownloaderMessage.DOWNLOAD_TOOLBAR;
				if (param.success)
				{
					if ((param.code == HttpConnection.EXCEPTION_FILE_HAS_BEEN_MODIFIED) && once.compareAndSet(true, false))
					{
						// retry the download once
						run();
					}
					else
					{
						// Cached replaceable icons are dropped so the new toolbar's icons are
						// loaded.
						ReplaceableIconManager.getInstance(context).clear();
						message.arg1 = 1;
						handler.sendMessage(message);
					}
				}
				else
				{
					// On failure the toolbar folder is removed, so later code falls back to having
					// no downloaded toolbar; the message goes out with arg1 0.
					FileHelpers.delete(fileStructure.getToolbarFolder());
					handler.sendMessage(message);
				}
			}
		};

		conn.setUnzipFolder(fileStructure.getToolbarFolder());
		conn.setResume(true);
		connectionMng.push(conn);
	}

	public void customerSignOut(final Handler handler)
    {
        String url = getProxyUrl() + "?methodName=customerSignOut" + "&id=" + getUserId();

        if (connectionMng.isConnectionProcessing(url))
        {
            return;
        }

		// get a temp file name to save customerSignOut results
		final String tmpFile = fileStructure.getUniqueTempFile("%s/customerSignOut_%s.txt");

		HttpConnection conn = new HttpConnection(context, url, tmpFile)
        {
            @Override
            public void onStart() {
                // A what 29 message with arg1 3 tells the handler the sign-out request has
                // started; the final one uses 1 or 0.
                handler.sendMessage(handler.obtainMessage(29, 3, 0));
            }

            @Override
            public void onComplete(CallbackParam param)
            {
                // A 500 status counts as failure even if the transfer succeeded.
                handler.sendMessage(handler.obtainMessage(29, param.success && param.code != 500 ? 1 : 0, param.code));

				// clear temp file
				FileHelpers.delete(tmpFile);
            }
        };



        connectionMng.push(conn);
    }

	private void autoDownloadIssuePreview(final Handler handler, int numberOfPreviewsToDownload)
	{
		List<IssueKey> notDownloadedIssuePreviews = new ArrayList<IssueKey>();
		if (numberOfPreviewsToDownload > 0)
		{
			// get not downloaded preview
			int downloaded = 1; // counts checked issues starting from 1
			// Reverse order walks the issues from newest to oldest.
			for (IssueKey issueKey : pubMng.getAllIssueKeys(Collections.reverseOrder()))
			{
				if (!FileHelpers.exists(fileStructure.getIssuePreviewFile(issueKey)))
				{
					notDownloadedIssuePreviews.add(issueKey);
				}
				if (downloaded == numberOfPreviewsToDownload)
					break;
				downloaded++;
			}
		}

		if (!notDownloadedIssuePreviews.isEmpty())
		{
			// queue the preview downloads
			IssueManagerServiceConnector issueService = new IssueManagerServiceConnector(context, new Intent(context, IssueManagerService.class), 1, new Messenger(handler));
			for (IssueKey issueKey : notDownloadedIssuePreviews)
			{
				issueService.run(DownloadIssuePreview.create(issueKey, pubMng.getIssuePreviewUrl(issueKey)));
			}
		}
	}

	public boolean isInternetConnectionAvailable()
	{
		return connectionMng.isInternetConnectionAvailable();
	}

	private boolean needUpdate(Modified oDate, String path)
	{
		// Without a server modification date there is nothing to compare, so the file is always
		// refreshed.
		if (oDate == null)
		{   // 1) No modification date,  file always need to be updated
			return true;
		}
		if (oDate.value == null)
		{   // 2) No modification date,  file always need to be updated
			return true;
		}

		// The last applied modification time in milliseconds is kept in a journal file next to the
		// download path.
		path = FileStructure.getJournalFilePath(path);

		try
		{
			// 3) Load modification date from file
			File file = new File(path);
			if (!file.exists())     // if no journal file then need to update
			{
				return true;
			}

			String lastMDateSt = FileHelpers.readUtf8(file);
			if (lastMDateSt == null || lastMDateSt.length() == 0)    // if time string empty then need to update
			{
				return true;
			}

			long lastMDate = Long.parseLong(lastMDateSt);
			long newMDate = oDate.getValueAsLong();

			// Example: journal "1000" and server 1000 give false; server 1001 gives true.
			return (newMDate > lastMDate);
		}
		catch (ParseException | NumberFormatException e)
		{
			logger.debug("Error while parsing modification date", e);
		}
		// A journal or server date that cannot be parsed also forces a refresh.
		return true;
	}

	public void setZone(String zoneName)
	{
		context.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE).edit().putString("ZONE_NAME", zoneName).commit();
		// Changing the zone forces device token registration again and forgets the latest-issue
		// record, so the next RSS load for the new zone sets it fresh.
		RSSManager.clearLastSuccessfulRegDevToken(context);
		context.getSharedPreferences("LATEST_ISSUE_IN_RSS", Context.MODE_PRIVATE).edit().remove("PUBDATE").remove("PUBNAME").remove("LATEST_ISSUE_IN_RSS_PROCESSED").apply();
		logger.debug("Zone is set = " + zoneName);
	}

	public static String getZone(SharedPreferences iReaderPrefs)
	{
		return iReaderPrefs.getString("ZONE_NAME", null);
	}

	public String getZone()
	{
		return getZone(context.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE));
	}

	public static String getUserId(SharedPreferences iReaderPrefs)
	{
		return iReaderPrefs.getString("USER_ID", null);
	}

	public String getUserId()
	{
		return getUserId(iReaderPrefs);
	}

	public String getProxyUrl()
	{
		return getProxyUrl(context, iReaderPrefs);
	}

	public static String getProxyUrl(Context context, SharedPreferences iReaderPrefs)
	{
		// A PROXY_URL stored in preferences overrides the app_proxy_url string resource.
		return iReaderPrefs.getString("PROXY_URL", context.getString(R.string.app_proxy_url));
	}

	private static String makeUserId(Context context)
	{
		// Ids are tried in order, and the suffix marks the source: ANDROID_ID plus "A", then a
		// SHA-1 hash of the Wi-Fi MAC address plus "M", then the build serial plus "S"; null is
		// returned when none is available.
		String user_id = null;
		String android_id = null;
		String mac_address = null;

		android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (null != android_id)
		{
			user_id = android_id + "A";
		}

		if (null == user_id)
		{
			WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			mac_address = wifiInf.getMacAddress();

			if (null != mac_address)
			{
				user_id = U.sha1Hash(mac_address) + "M";
			}
		}
		String serial = Build.SERIAL;

		if (null == user_id)
		{
			if (null != serial)
			{
				if (serial.length() > 63)
				{
					user_id = serial.substring(1, 63) + "S";
				}
				else
				{
					user_id = serial.substring(1, serial.length()) + "S";
				}
			}
		}
		return user_id;
	}


}
