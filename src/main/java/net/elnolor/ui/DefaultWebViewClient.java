/*
 * WebView client that shows an optional progress view while a page loads and routes followed links
 * by URL scheme. Web links open in the app's own browser activity, optionally logging a statistics
 * event first. Mail, video, store and other links go to other activities or apps through intents.
 * Only file URLs are left for the WebView itself to load.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.utils.S;
import net.elnolor.utils.SCHEME;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWebViewClient extends WebViewClient {
    /**
     * A null progress view makes showProgress and hideProgress do nothing.
     */
    private final View progressBar;
    /**
     * When true, followed web links are reported to StatisticsManager, but only if the hosting
     * activity is an AbstractActivity.
     */
    private final boolean activateUrl;

    public DefaultWebViewClient(final boolean activateUrl, final View progress) {
        this.activateUrl = activateUrl;
        this.progressBar = progress;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        showProgress();
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        hideProgress();
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true tells the WebView not to load the URL itself. The context is cast to
     * Activity, so a WebView built with any other context throws ClassCastException here.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Activity context = ((Activity) view.getContext());
        switch (SCHEME.valueOfByUrl(url)) {
            case HTTP:
            case HTTPS: {
                if (activateUrl && context instanceof AbstractActivity) {
                    StatisticsManager.getInstance(context).activateUrlEvent(((AbstractActivity) context).getOpenedStatisticId(), url);
                }
                ActivityWebBrowser.start(context, url, false);
                return true;
            }
            case MAILTO: {
                final MailTo mailTo = MailTo.parse(url);
                ((Activity) view.getContext()).startActivity(U.newEmailIntent(mailTo));
                view.reload();
                return true;
            }
            case YOUTUBE: {
                ActivityWebViewVideo.startYouTube(context, null, Uri.parse(url), null);
                return true;
            }
            case BRIGHTCOVE: {
                ActivityBrightCoveVideo.start(context, null, Uri.parse(url), null);
                return true;
            }
            case VIMEO: {
                ActivityWebViewVideo.startVimeo(context, null, Uri.parse(url), null);
                return true;
            }
            case AMAZON:
            case MARKET: {
                ((Activity) view.getContext()).startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                return true;
            }
            case FILE:
                return false;
            default: {
                // Any other scheme is opened with ACTION_VIEW. The MIME type is guessed from the
                // URL's file extension and stays null when none is found or known, so the intent
                // then carries the URI alone.
                try {
                    final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    String mimeType = null;
                    if (extension != null) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        mimeType = mime.getMimeTypeFromExtension(extension);
                    }
                    ((Activity) view.getContext()).startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimeType));
                    return true;
                } catch (ActivityNotFoundException e) {
                    final Logger logger = LoggerFactory.getLogger(S.log.utils);
                    logger.error("App has not been found, url={}", url);
                    return true;
                }
            }
        }
    }
}
