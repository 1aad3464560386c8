/*
 * Plays a video inside a WebView held by this activity, picking the player from an integer type
 * extra. The static start helpers pack the uri, page key, story id and type into the intent.
 * onCreate reads them and sets up the WebView with a chrome client that handles full-screen video.
 * For the YouTube, Vimeo, Brightcove and Wibbitz types it exposes a ScriptArg object to JavaScript
 * as "args" and then loads a bundled raw HTML page that reads it; the HTTP type loads the uri
 * directly. onPause and onBackPressed share the chrome client to leave full screen first, onResume
 * records a statistic, and onDestroy detaches and destroys the WebView.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity start video on web page.
 * Supports YouTube, Vimeo, Brightcove, Wibbitz and other HTTP video.
 *
 */
public class ActivityWebViewVideo extends AbstractActivity {

	/**
	 * Intent extra keys; the page key uses the literal "PAGE_KEY", which must match in onCreate
	 * and in every start helper.
	 */
	private static String PARAMETER_URI = "ActivityBrightCoveVideo.url";

    private static String PARAMETER_STORY_ID = "STORY_ID";

    private static String PARAMETER_TYPE = "ActivityBrightCoveVideo.type";
	/**
	 * YouTube is 0, which is also the default passed to getIntExtra, so an intent without a type
	 * extra plays as YouTube.
	 */
	private static final int TYPE_WIBBITZ = 1;
	private static final int TYPE_HTTP = 2;
	private static final int TYPE_BRIGHTCOVE = 3;
	private static final int TYPE_VIMEO = 4;
	private static final int TYPE_YOUTUBE = 0;

	private ViewGroup mWebViewContainer;
	protected WebView mWebView;
	private Uri videoUri;
	private WebChromeClientHTML5Video chromeClientHTML5Video;
	private Logger logger = LoggerFactory.getLogger(S.log.activityYouTubeVideo);

	private StatisticsManager statMng;
	private PageKey pageKey;
	private String storyId;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.info("onCreate");
		setContentView(R.layout.youtube_video);
		mWebViewContainer = (ViewGroup) findViewById(R.id.webViewContainer);
		mWebView = (WebView) findViewById(R.id.webView);
		videoUri = getIntent().getParcelableExtra(PARAMETER_URI);
		pageKey = getIntent().getParcelableExtra("PAGE_KEY");
        storyId = getIntent().getStringExtra(PARAMETER_STORY_ID);
		// The return value of applyDefaultSettings is stored, so every later call works on
		// whatever view it returns.
		mWebView = U.applyDefaultSettings(mWebView);
		// The chrome client is kept in a field because onPause and onBackPressed ask it whether a
		// full-screen view is still shown.
		mWebView.setWebChromeClient(chromeClientHTML5Video = new WebChromeClientHTML5Video(
				this, mWebView, mWebViewContainer));

		switch (getIntent().getIntExtra(PARAMETER_TYPE, 0)) {
		case TYPE_WIBBITZ:
			// Every query parameter of the uri is passed as one JSON string through
			// args.getAttributes, and the base URL gives the inline page that origin.
			mWebView.addJavascriptInterface(ScriptArg
					.createFroWibbitz(getAttributesAsJson(videoUri)), "args");
			mWebView
					.loadDataWithBaseURL(
							"https://cdn4.wibbitz.com",
							CommonUtils.convertStreamToStringAndClose(getResources().openRawResource(R.raw.wibbitzvideo)),
							"text/html", "UTF-8", null);
			break;
		case TYPE_BRIGHTCOVE:
			// Only the videoId query parameter of the uri is used; it is appended to a
			// protocol-relative player URL that the page reads through getBrightcoveSrc.
			mWebView.addJavascriptInterface(ScriptArg
					.createFroBrightcove("//players.brightcove.net/BRIGHTCOVE_ACCOUNT_ID/default_default/index.html?videoId="
							+ videoUri.getQueryParameter("videoId")), "args");
			mWebView
					.loadDataWithBaseURL(
							"https://players.brightcove.net",
							CommonUtils.convertStreamToStringAndClose(getResources().openRawResource(R.raw.brightcove)),
							"text/html", "UTF-8", null);
			break;
		case TYPE_HTTP:
			// The HTTP type fills its parent and navigates to the uri itself, so no "args" object
			// is exposed.
			mWebView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mWebView.loadUrl(videoUri.toString());
			break;
		case TYPE_VIMEO:
			// The id query parameter becomes a full player URL in createForVimeo.
			mWebView.addJavascriptInterface(ScriptArg
					.createForVimeo(videoUri.getQueryParameter("id")), "args");
			mWebView
					.loadDataWithBaseURL(
							"https://player.vimeo.com",
							CommonUtils.convertStreamToStringAndClose(getResources().openRawResource(R.raw.vimeovideo)),
							"text/html", "UTF-8", null);
			break;
		case TYPE_YOUTUBE:
			// Autoplay is requested only on API level 15 and below; unlike the other types, this
			// page is loaded without a base URL.
			ScriptArg args = ScriptArg
					.createForYoutube(videoUri.getQueryParameter("id"),
							Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
			mWebView.addJavascriptInterface(args, "args");
			mWebView.loadData(CommonUtils.convertStreamToStringAndClose(getResources().openRawResource(R.raw.youtubevideo)), "text/html", "UTF-8");
			break;
		default:
            // For an unknown type nothing is loaded, and the activity stays open with an empty
            // WebView.
            logger.warn("The unknown video type");
			break;
		}

		mWebView.setBackgroundColor(0x00000000);

		// The connectivity check runs after loading has begun; OK closes the activity, while a
		// cancel through back closes only the dialog.
		if (!CommonUtils.isConnectedOrConnecting(this)) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.check_internet_connection))
					.setCancelable(true)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									ActivityWebViewVideo.this.finish();
								}
							}).show();
		}
		// onResume uses statMng and always runs after onCreate, so it is set before its first use.
		statMng = StatisticsManager.getInstance(getApplicationContext());
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		// A full-screen video that is still shown is hidden before the WebView pauses.
		if (!chromeClientHTML5Video.hideCustomViewHasBeenCalled()) {
			chromeClientHTML5Video.onHideCustomView();
		}
		mWebView.onPause();
	}

	@Override
	protected void onResume() {
		logger.debug("onResume");
		super.onResume();
		mWebView.onResume();

		// A statistic is recorded on every resume, so coming back from the background counts as
		// another open.
		addStatistic(statMng.openVideo(pageKey, videoUri.toString(), storyId));
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		// The view is detached from its container before destroy, so the layout no longer holds
		// it.
		mWebViewContainer.removeView(mWebView);
		mWebView.removeAllViews();
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		logger.debug("onBackPressed");
		// Back first leaves full screen, then steps back through WebView history, and closes the
		// activity only when no history remains.
		if (!chromeClientHTML5Video.hideCustomViewHasBeenCalled()) {
			chromeClientHTML5Video.onHideCustomView();
		} else {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

	private static class ScriptArg {
		private boolean enableAutoPlay = false;
		private String youtubeVideoId;
		private String attributes;
		private String brightcoveSrc;
		private String vimeoSrc;

		@JavascriptInterface
		public String getYoutubeVideoId() {
			return youtubeVideoId;
		}

		@JavascriptInterface
		public boolean isEnableAutoPlay() {
			return enableAutoPlay;
		}

		@JavascriptInterface
		public String getAttributes() {
			return attributes;
		}

		@JavascriptInterface
		public String getBrightcoveSrc() {
			return brightcoveSrc;
		}

		@JavascriptInterface
		public String getVimeoSrc() {
			return vimeoSrc;
		}

		private static ScriptArg createForYoutube(String youtubeVideoId,
				boolean enableAutoPlay) {
			ScriptArg result = new ScriptArg();
			result.youtubeVideoId = youtubeVideoId;
			result.enableAutoPlay = enableAutoPlay;
			return result;
		}

		private static ScriptArg createFroWibbitz(String attributes) {
			ScriptArg result = new ScriptArg();
			result.attributes = attributes;
			return result;
		}

		private static ScriptArg createFroBrightcove(String src) {
			ScriptArg result = new ScriptArg();
			result.brightcoveSrc = src;
			return result;
		}

		private static ScriptArg createForVimeo(String videoId) {
			ScriptArg result = new ScriptArg();
			result.vimeoSrc = "https://player.vimeo.com/video/" + videoId;
			return result;
		}
	}

	/**
	 * With a query such as a=1&b=2 this returns {"a":"1","b":"2"}; with no query it returns "{}".
	 * For a repeated name, only the value returned by getQueryParameter, the first one, is kept.
	 */
	private static String getAttributesAsJson(Uri uri) {
		Set<String> parameterNames = uri.getQueryParameterNames();
		if (parameterNames.size() == 0) {
			return "{}";
		} else {
			Map<String, String> parameters = new HashMap<String, String>(
					parameterNames.size());
			for (String parameterName : parameterNames) {
				parameters.put(parameterName,
						uri.getQueryParameter(parameterName));
			}
			return new JSONObject(parameters).toString();
		}
	}

	/**
	 * Each start helper writes the same extras and differs only in the type code.
	 */
	public static void startYouTube(Activity context, PageKey pageKey, Uri url, String storyId) {

		Intent intent = new Intent(context, ActivityWebViewVideo.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(PARAMETER_URI, url);
		intent.putExtra("PAGE_KEY", pageKey);
        intent.putExtra(PARAMETER_STORY_ID, storyId);
		intent.putExtra(PARAMETER_TYPE, TYPE_YOUTUBE);
		context.startActivity(intent);

	}

	public static void startVimeo(Activity context, PageKey pageKey, Uri url, String storyId) {
		Intent intent = new Intent(context, ActivityWebViewVideo.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(PARAMETER_URI, url);
		intent.putExtra("PAGE_KEY", pageKey);
        intent.putExtra(PARAMETER_STORY_ID, storyId);
		intent.putExtra(PARAMETER_TYPE, TYPE_VIMEO);
		context.startActivity(intent);
	}

	public static void startBrightcove(Activity context, PageKey pageKey, Uri url, String storyId) {
		Intent intent = new Intent(context, ActivityWebViewVideo.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(PARAMETER_URI, url);
		intent.putExtra("PAGE_KEY", pageKey);
        intent.putExtra(PARAMETER_STORY_ID, storyId);
		intent.putExtra(PARAMETER_TYPE, TYPE_BRIGHTCOVE);
		context.startActivity(intent);
	}

	public static void startHttp(Activity context, PageKey pageKey, Uri url, String storyId) {
        // On API 19 and below, HTTP video opens in an outside browser. It tries one browser
        // package, then a second, and then clears the package so that any handler of the uri is
        // picked. This path passes no page key or story id, so no statistic is recorded.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_VIEW); // open Browser
            intent.setData(url);
            intent.setPackage("com.android.chrome");

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                intent.setPackage("com.amazon.cloud9");
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    intent.setPackage(null);
                    context.startActivity(intent);
                }
            }
        } else {
            // On newer versions the uri plays in this activity as the HTTP type.
            Intent intent = new Intent(context, ActivityWebViewVideo.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(PARAMETER_URI, url);
            intent.putExtra("PAGE_KEY", pageKey);
            intent.putExtra(PARAMETER_TYPE, TYPE_HTTP);
            intent.putExtra(PARAMETER_STORY_ID, storyId);
            context.startActivity(intent);
        }
	}

}
