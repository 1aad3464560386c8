/*
 * Chrome client that plays HTML5 video full size. When the page asks for a custom view, the
 * WebView is hidden and the view is added over the container. When the view is dismissed, the
 * callback is told, the view is removed and the WebView is shown again.
 */
package net.elnolor.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

class WebChromeClientHTML5Video extends WebChromeClient{
    private WebView mWebView;
    private ViewGroup mWebViewContainer;
    private CustomViewCallback callback;
    private FrameLayout mCustomViewContainer;
    private FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
    );
    Context context;

    WebChromeClientHTML5Video(Context ctx, WebView webView, ViewGroup webViewContainer) {
        this.mWebView = webView;
        this.mWebViewContainer = webViewContainer;
        context = ctx;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        this.callback = callback;

        // The view is cast to FrameLayout, so any other view type throws ClassCastException.
        this.mCustomViewContainer = (FrameLayout)view;

        this.mWebView.setVisibility(View.GONE);

        this.mWebViewContainer.addView(this.mCustomViewContainer, COVER_SCREEN_GRAVITY_CENTER);
    }

    @Override
    public void onHideCustomView() {
        if (this.callback!=null) {
            this.callback.onCustomViewHidden();
            this.callback = null;
        }

        this.mWebViewContainer.removeView(this.mCustomViewContainer);

        this.mWebView.setVisibility(View.VISIBLE);
    }



    /**
     * True before any custom view has been shown and after onHideCustomView has run.
     */
    public boolean hideCustomViewHasBeenCalled(){
        return callback==null;
    }

    @Override
    public android.view.View getVideoLoadingProgressView() {
        // A new spinner is created on each call.
        return new ProgressBar(context);
    }


}
