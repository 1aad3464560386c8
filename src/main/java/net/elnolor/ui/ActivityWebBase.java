/*
 * Hosts a local HTML page in a WebView and turns the page's link clicks into account actions:
 * e-mail sign-in, customer sign-out, a two-step web sign-in and sign-out through a proxy URL, and
 * saving or reporting consent choices. The WebView client parses each intercepted URL and calls
 * the RSS manager with the shared handler. Results come back as messages on that handler, which
 * updates preferences, reloads the page, shows an error or finishes the activity. The two mode
 * flags join the steps of the web flow: a "URL received" message sets a flag and loads the remote
 * page, and while the flag is set, URLs starting with the proxy URL are intercepted and passed
 * back to finish the flow. loadFile and the client use fileName and logger, which this class never
 * assigns, so a subclass has to set them first.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.elnolor.replica.RSSManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.SCHEME;
import net.elnolor.utils.U;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class ActivityWebBase extends Activity {
	protected String fileName;
	protected WebView webView;
	protected SharedPreferences preferences;
	protected Logger logger;
	private RSSManager rssManager;
	private StatisticsManager statMmg;
	private WebViewClientImpl webViewClient;
	private Handler handler;
	/**
	 * Kept as a field so the completion message of customer sign-out can dismiss the dialog opened
	 * by the start message.
	 */
	private ProgressDialog singOutDialog;
	/**
	 * Set when the handler loads a sign-in or sign-out URL and cleared when the completion message
	 * arrives; while one is true, the client ignores the page's own action links.
	 */
	private boolean oneAccountSignInMode = false;
	private boolean oneAccountSignOutMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.hide();
		}

		// webView is assigned inside the call so it exists before the client and chrome client are
		// attached on the next lines.
		U.applyDefaultSettings(webView = (WebView)findViewById(R.id.web_view_body));
		// The client is kept in a field so the handler can hide its progress indicator after a
		// sign-out.
		webView.setWebViewClient(webViewClient = new WebViewClientImpl());
		webView.setWebChromeClient(new WebChromeClient());

		rssManager = RSSManager.getInstance(getApplicationContext());
		statMmg = StatisticsManager.getInstance(getApplicationContext());
		preferences = getSharedPreferences("iReplica_prefs", MODE_PRIVATE);
		// The handler is created in onCreate on the main thread, so the manager's result messages
		// are handled on the UI thread, where dialogs and the WebView may be touched.
		handler = new HandlerImpl();
	}

	protected void loadFile() {
		if (FileHelpers.exists(fileName)) {
			// The stored sign-in flags reach the page as query parameters, with "0" when a flag
			// was never saved; for example, MPP_SIGN_IN "1" and no web-account flag give
			// ?hasMppAccount=1&hasOneAccount=0.
			webView.loadUrl("file:///" + fileName + "?hasMppAccount=" + preferences.getString("MPP_SIGN_IN", "0") + "&hasOneAccount=" + preferences.getString("ONE_ACCOUNT_SIGN_IN", "0"));
		} else {
			// Nothing will load, so the spinner is hidden here; otherwise it would stay visible.
			findViewById(R.id.web_view_progress_bar).setVisibility(View.GONE);
			logger.error("File does not exist '" + fileName + "'.");
		}
	}

	private class WebViewClientImpl extends DefaultWebViewClient {
		WebViewClientImpl() {
			super(false, ActivityWebBase.this.findViewById(R.id.web_view_progress_bar));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null URL is left to the WebView.
			if (url == null) {
				return false;
			}
			// URLs containing "pass" are not logged, which keeps the e-mail sign-in link with its
			// pass parameter out of the debug log.
			if (!url.contains("pass")) {
				logger.debug("shouldOverrideUrlLoading() " + url);
			}
			Uri uri = Uri.parse(url);
			// During the web flow, only proxy URLs are consumed (return true stops the WebView
			// from loading them); any other URL loads normally so the remote sign-in page can move
			// between its own pages.
			if (oneAccountSignInMode) {
				if (url.startsWith(rssManager.getProxyUrl())) {
					rssManager.signInOneAccount(handler, url);
					return true;
				} else {
					return false;
				}
			} else if (oneAccountSignOutMode) {
				if (url.startsWith(rssManager.getProxyUrl())) {
					rssManager.signOutOneAccount(handler, url);
					return true;
				} else {
					return false;
				}
			} else if (SCHEME.ADRENALIN.theSame(uri)) {
				// Actions are matched ignoring case; an unknown or missing action falls through to
				// the publication or e-mail branch below.
				String action = uri.getQueryParameter("action");
				if ("signin".equalsIgnoreCase(action)) {
					rssManager.signInOneAccount(handler, null);
				} else if ("signout".equalsIgnoreCase(action)) {
					// The progress shown here is hidden by message 36 on failure, or by message
					// 37.
					showProgress();
					rssManager.signOutOneAccount(handler, null);
				} else if ("mppsignout".equalsIgnoreCase(action)) {
					rssManager.customerSignOut(handler);
				} else if ("setconsents".equalsIgnoreCase(action)) {
					String performance = uri.getQueryParameter("performance");
					String functionality = uri.getQueryParameter("functionality");
					String tracking = uri.getQueryParameter("tracking");

					// Each of the three values must be exactly "0" or "1"; a missing parameter is
					// null and fails the check, so nothing is saved.
					if (checkConsents(performance, functionality, tracking)) {
						// The timestamp marks the consents as captured, and getAppContext only
						// reports consents when it is present.
						preferences.edit()
							.putString("CONSENT_PERFORMANCE", performance)
							.putString("CONSENT_FUNCTIONALITY", functionality)
							.putString("CONSENT_TRACKING", tracking)
							.putLong("CONSENT_CAPTURED_AT", System.currentTimeMillis())
							.apply();
						/* Opt out of mixpanel unless performance consent is given */
						statMmg.mixpanelAPIPrivacyOptedOut(!"1".equals(performance));
					}
				} else if ("getAppContext".equalsIgnoreCase(action)) {
					if(webView != null) {
						JSONObject appContext = new JSONObject();
						// -1 means consents were never saved; the page then receives an empty
						// object, setAppContext({}).
						long capturedAt = preferences.getLong("CONSENT_CAPTURED_AT", -1);
						if(capturedAt != -1) {
							try {
								appContext.put("consents", new JSONObject()
										.put("capturedAt", capturedAt)
										.put("performance", "1".equals(preferences.getString("CONSENT_PERFORMANCE", "0")))
										.put("functionality", "1".equals(preferences.getString("CONSENT_FUNCTIONALITY", "0")))
										.put("tracking", "1".equals(preferences.getString("CONSENT_TRACKING", "0")))
										.put("analyticsId", preferences.getString("ONE_ACCOUNT_ANALYTICS_ID", "")));
							} catch (JSONException e) {
								logger.warn("Can't construct json object", e);
							}
						}
						webView.evaluateJavascript(String.format("javascript:setAppContext(%s)", appContext), null);
						logger.debug("setAppContext({})", appContext);
					}
				} else {
					// A link with both publication and date opens the main activity with the whole
					// URI; any other link is taken as an e-mail sign-in, and either parameter may
					// be null.
					String publication = uri.getQueryParameter("publication");
					String date = uri.getQueryParameter("date");
					if ((publication != null) && (date != null)) {
						Intent i = new Intent(ActivityWebBase.this, ActivityMain.class);
						i.setAction(Intent.ACTION_VIEW);
						i.setData(uri);
						startActivity(i);
					} else {
						String email = uri.getQueryParameter("email");
						String password = uri.getQueryParameter("pass");
						rssManager.userAuthenticateByEmail(handler, email, password);
					}
				}
				// Every URL of this scheme is consumed, whichever branch ran.
				return true;
			} else if (SCHEME.FILE.theSame(uri)) {
				return false;
			} else if (SCHEME.LOCALYTICS.theSame(uri)) {
				return false;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		/**
		 * With no arguments the loop does not run and the check passes.
		 */
		private boolean checkConsents(String ... consents) {
			for(String consent : consents) {
				if(!"0".equals(consent) && !"1".equals(consent)) {
					logger.warn("Consent wasn't set, wrong value {}", consent);
					return false;
				}
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			logger.debug("onLoadResource() " + url);
		}
	}

	private class HandlerImpl extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// arg1 == 1 means success and arg2 carries the error code; msg.what selects the
			// operation.
			boolean result = msg.arg1 == 1;
			int error = msg.arg2;
			ActivityWebBase activity = ActivityWebBase.this;
			AlertDialog.Builder builder;
			switch (msg.what) {
			case 7: // authenticate by e-mail finished
				logger.debug("userAuthenticateByEmail success={} code={} response={}", result, error, msg.obj);
				if (result) {
					// commit writes the flag synchronously before finish() closes the activity.
					preferences.edit().putString("MPP_SIGN_IN", "1").commit();
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					if (error == -6) { // no valid subscription
						U.msgBox(activity, R.string.error, R.string.no_valid_subscription);
					} else if (error == -7) { // internal server error
						builder = new AlertDialog.Builder(ActivityWebBase.this).setCancelable(true).setTitle(R.string.authentication_failed).setMessage(R.string.internal_server_error);
						builder.setPositiveButton(R.string.send_log, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								U.emailLog(activity, rssManager.getUserId(), 0, 0);
							}
						}).setNegativeButton(R.string.close, null).create().show();
					} else {
						U.msgBox(activity, R.string.authentication_failed, R.string.empty_error, msg.obj);
					}
				}
				break;
			case 29: // customer sign out
				// arg1 == 3 marks the start of sign-out; any other value is the completion, whose
				// outcome is arg1 == 1.
				if (msg.arg1 == 3) { // sign out started
					singOutDialog = ProgressDialog.show(activity, "", "Sing out...", true, false);
				} else {
					// Null when the completion arrives without a preceding start message.
					if (singOutDialog != null) {
						singOutDialog.dismiss();
					}
					if (result) {
						preferences.edit().putString("MPP_SIGN_IN", "0").commit();
						// Reloading sends the page hasMppAccount=0.
						loadFile();
					} else {
						new AlertDialog.Builder(activity).setMessage("An error has occurred. Please try again later.").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
					}
				}
				break;
			case 34: // one account sign in url received
				if (result) {
					// The flag is set before loading so that the first proxy redirect from the
					// remote page is already intercepted.
					oneAccountSignInMode = true;
					webView.loadUrl((String)msg.obj);
				} else {
					new AlertDialog.Builder(activity).setMessage("An error has occurred. Please contact support.").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
				break;
			case 35: // one account sign in completed
				// Cleared on either outcome so later navigations are no longer intercepted.
				oneAccountSignInMode = false;
				if (result) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					new AlertDialog.Builder(activity).setMessage("An error has occurred. Please contact support.").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
				break;
			case 36: // one account sign out url received
				if (result) {
					oneAccountSignOutMode = true;
					webView.loadUrl((String)msg.obj);
				} else {
					// Hides the progress shown when the page's signout action started this flow.
					webViewClient.hideProgress();
					new AlertDialog.Builder(activity).setMessage("An error has occurred. Please contact support.").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
				break;
			case 37: // one account sign out completed
				oneAccountSignOutMode = false;
				if (result) {
					loadFile();
				} else {
					new AlertDialog.Builder(activity).setMessage("An error has occurred. Please contact support.").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
				// Runs after either outcome, ending the progress begun by the signout action.
				webViewClient.hideProgress();
				break;
			default:
				break;
			}
		}
	}
}
