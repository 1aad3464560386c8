/*
 * Shows one web address in an in-app WebView with back, forward, stop and reload menu items, and
 * hands links that name a publication and date to the main activity. The address and the action
 * bar choice come from intent extras, or from saved state when the intent has no extras; start and
 * startForResult build those extras. The video chrome client shows full-screen custom views and
 * hides the action bar meanwhile, and Back first leaves such a view before closing with result
 * code 102 and the address the screen was opened with.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.elnolor.utils.S;
import net.elnolor.utils.SCHEME;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityWebBrowser extends AbstractActivity {

    /**
     * These keys name both the intent extras and the saved-state entry.
     */
    public static String PARAM_URL = "HTTP_LINK";
    public static String PARAM_HIDE_ACTION_BAR = "HIDE_ACTION_BAR";

    private String sUrl = "";
    private WebView webView;

    private MenuItem goBack;
    private MenuItem goForward;
    private ViewGroup mWebViewContainer;
    private Logger logger = LoggerFactory.getLogger(S.log.activityWebBrowser);
    private WebChromeClientHTML5Video chromeClientHTML5Video;
    private boolean hideActionBar;

    WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the main WebView hides the progress bar when its page finishes.
            if (view == webView) {
                findViewById(R.id.web_browser_progress_bar).setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only this scheme is handled here; any other URL returns false so the WebView loads
            // it in place.
            if(SCHEME.ADRENALIN.theSameProtocol(url)) {
                Uri uri = Uri.parse(url);
                if (uri == null) {
                    return false;
                }
                String publication = uri.getQueryParameter("publication");
                String date = uri.getQueryParameter("date");
                // Both parameters are needed; without them the link falls through to false and the
                // WebView tries to load it.
                if ((publication != null) && (date != null)) {
                    Intent i = new Intent(ActivityWebBrowser.this, ActivityMain.class);
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(uri);
                    startActivity(i);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // History can change while a page loads, so the back and forward items are refreshed
            // on each resource.
            changeMenuButtonsVisibility();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_comment);
        Bundle extras;
        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            extras = null;
        }
        Bundle bundle;
        // Intent extras win over saved state; saved state holds only the URL, so after a restore
        // without extras hideActionBar stays false.
        if (extras != null) {
            bundle = extras;
        } else {
            bundle = savedInstanceState;
        }

        if (bundle != null) {
            sUrl = bundle.getString(PARAM_URL);
            hideActionBar = bundle.getBoolean(PARAM_HIDE_ACTION_BAR, false);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (hideActionBar) {
                actionBar.hide();
            } else {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        mWebViewContainer = (ViewGroup) findViewById(R.id.webViewContainer);
        webView = U.applyDefaultSettings((WebView) findViewById(R.id.act_webview));
        webView.setWebChromeClient(chromeClientHTML5Video = new WebChromeClientHTML5VideoImpl(this, actionBar, webView, mWebViewContainer));
        if (!sUrl.startsWith("http://") && !sUrl.startsWith("https://") && !sUrl.startsWith("file://")) {
            sUrl = "http://" + sUrl;
        }
        logger.info("Load url " + sUrl);
        webView.loadUrl(sUrl);
        webView.setWebViewClient(webClient);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the URL is saved; the action bar choice is not.
        outState.putString(PARAM_URL, sUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        logger.debug("onResume");
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        // The WebView is detached from its container and emptied before destroy() releases it.
        mWebViewContainer.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a full-screen custom view is still shown, Back only hides it and keeps the
        // activity open.
        if (!chromeClientHTML5Video.hideCustomViewHasBeenCalled()) {
            chromeClientHTML5Video.onHideCustomView();
        } else {
            // The caller of startForResult receives code 102 with the address in PARAM_URL.
            setResult(102, new Intent().putExtra(PARAM_URL, sUrl));
            super.onBackPressed();
        }
    }

    /**
     * Remembers whether the action bar was visible when a custom view opens, and shows it again on
     * hide only in that case.
     */
    static class WebChromeClientHTML5VideoImpl extends WebChromeClientHTML5Video {
        ActionBar bar;
        private boolean barWasShowing;

        WebChromeClientHTML5VideoImpl(Context context, ActionBar bar, WebView webView, ViewGroup webViewContainer) {
            super(context, webView, webViewContainer);
            this.bar = bar;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            barWasShowing = bar.isShowing();
            bar.hide();
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (barWasShowing) {
                bar.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_comment_link_menu, menu);
        goBack = menu.findItem(R.id.go_back);
        goForward = menu.findItem(R.id.go_forward);
        // The menu items exist only from here on, which is why changeMenuButtonsVisibility checks
        // them for null.
        changeMenuButtonsVisibility();
        return true;
    }

    private void changeMenuButtonsVisibility() {
        if (goBack != null) {
            goBack.setEnabled(webView.canGoBack());
        }
        if (goForward != null) {
            goForward.setEnabled(webView.canGoForward());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.close == id) {
            webView.stopLoading();
        } else if (R.id.go_back == id) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (R.id.go_forward == id) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (R.id.reload_current_page == id) {
            webView.reload();
        }
        // Back, forward and reload change the history, so the enabled state of the items is
        // recomputed after every item.
        changeMenuButtonsVisibility();
        return true;
    }

    public static void start(Activity activity, String url, boolean hideActionBar) {
        Intent i = new Intent(activity, ActivityWebBrowser.class);
        i.setAction(Intent.ACTION_VIEW);
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_URL, url);
        arguments.putBoolean(PARAM_HIDE_ACTION_BAR, hideActionBar);
        i.putExtras(arguments);
        activity.startActivity(i);
    }

    /**
     * The action bar is always shown here; the result comes from onBackPressed as code 102.
     */
    public static void startForResult(Activity activity, String url, int requestCode) {
        Intent i = new Intent(activity, ActivityWebBrowser.class);
        i.setAction(Intent.ACTION_VIEW);
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_URL, url);
        arguments.putBoolean(PARAM_HIDE_ACTION_BAR, false);
        i.putExtras(arguments);
        activity.startActivityForResult(i, requestCode);
    }


}
