package net.elnolor.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import net.elnolor.ui.ActivityWebBase;
import net.elnolor.ui.R;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.LoggerFactory;

/**
 * Shows the downloaded subscription page (its index.html). The page's script object "ireader"
 * offers subscribe(productId). The caller gets RESULT_OK once a bought subscription has been
 * saved on the server, and 1 when the screen closes without one.
 */
public class ActivitySubscriptionScreen extends ActivityWebBase {

    private static final String PARAM_URL = "PARAM_URL";
    private SubscribeAdapter subscribeAdapter;

    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, ActivitySubscriptionScreen.class);
        intent.putExtra(PARAM_URL, url);
        activity.startActivityForResult(intent, 1);
    }

    public static SubscribeAdapter getSubscribeAdapterInstance(Context appContext) {
        return new SubscribeAdapter(U.getMarket(appContext));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = LoggerFactory.getLogger(S.log.activityMain);
        // Stays the result unless a purchase is saved.
        setResult(1);

        subscribeAdapter = getSubscribeAdapterInstance(getApplicationContext());
        subscribeAdapter.initialize(getApplicationContext(), new HandlerImpl());

        fileName = getIntent().getStringExtra(PARAM_URL);
        webView.addJavascriptInterface(new ScriptArg(), "ireader");
        loadFile();
    }

    private void subscribe(String productId) {
        logger.info("subscribe() " + productId);
        // A refused purchase closes the screen with result 1.
        if (!subscribeAdapter.subscribe(productId)) {
            finish();
        }
    }

    private class HandlerImpl extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // subscription transaction saved
            if (msg.what == 16) {
                logger.debug("Save Subscription Transaction Complete: success={}, response={}", msg.arg1 == 1, msg.obj);
                if (msg.arg1 == 1) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    U.msgBox(ActivitySubscriptionScreen.this, R.string.error, R.string.check_internet_connection);
                }
            }
        }
    }

    private class ScriptArg {
        public ScriptArg() {
        }

        @JavascriptInterface
        public void subscribe(final String productId) {
            // Script calls arrive on the WebView's own thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivitySubscriptionScreen.this.subscribe(productId);
                }
            });
        }
    }
}
