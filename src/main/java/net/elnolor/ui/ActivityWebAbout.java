/*
 * Shows a local HTML page in the WebView provided by ActivityWebBase, choosing the file and
 * behaviour from a content type passed in the launch intent. The help, story-about and welcome
 * types first start a download through RSSManager, and HandlerImpl loads the file when the
 * download reports back. The canRun type and any other value load the file at once; any other
 * value is itself the file name and is shown fullscreen. A script object named ireader is
 * registered before loading so the page can call back into the activity. The content type and
 * whether a download is running are saved, so recreation either reloads the file or restarts the
 * download.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.io.File;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.LoggerFactory;

public class ActivityWebAbout extends ActivityWebBase {

    public static final String CONTENT_TYPE_CAN_RUN = "canRun";
    public static final String CONTENT_TYPE_WELCOME = "welcome";
    public static final String CONTENT_TYPE_HELP = "help";
    public static final String CONTENT_TYPE_STORY_ABOUT = "story";
    private static final String CONTENT_TYPE_PARAM = "CONTENT_TYPE_PARAM";
    private static final String DOWNLOAD_PENDING_PARAM = "DOWNLOAD_PENDING_PARAM";
    /**
     * Set when a download starts and cleared by HandlerImpl when it reports; saved with the state
     * so a recreation in the middle of a download starts it again.
     */
    private boolean downloadPending = false;
    private Handler handler = null;
    private String contentType;

    /**
     * The handler is created with the activity on the main thread, so download results run there
     * and may load the page or finish the activity.
     */
    public ActivityWebAbout(){
        handler = new HandlerImpl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = LoggerFactory.getLogger(S.log.webAbout);

        Intent intent = getIntent();
        // init must run first, because addScriptObject and loadFile depend on the contentType and
        // fileName it sets.
        init(savedInstanceState == null ? intent.getExtras() : savedInstanceState);
        logger.info("creating web about, contentType=" + contentType);

        // After recreation the file is only reloaded, unless a download was still running. The
        // preference is left alone.
        addScriptObject();
        if (savedInstanceState != null && !savedInstanceState.getBoolean(DOWNLOAD_PENDING_PARAM)){
            loadFile();
        } else {
            // Welcome and canRun clear RUN_WELCOME_OR_CAN_RUN_SCREEN; other content types never
            // touch it.
            if (savedInstanceState == null
              && (CONTENT_TYPE_WELCOME.equals(contentType) || CONTENT_TYPE_CAN_RUN.equals(contentType))) {
                preferences.edit()
                  .putBoolean("RUN_WELCOME_OR_CAN_RUN_SCREEN", false)
                  .commit();
            }

            RSSManager mngr = RSSManager.getInstance(getApplicationContext());
            if (CONTENT_TYPE_HELP.equals(contentType)) {
                setTitle(getString(R.string.about));
                // downloadPending is set before the request, so a state save while the download
                // runs keeps it.
                downloadPending = true;
                mngr.downloadAppAbout(handler);
            } else if (CONTENT_TYPE_STORY_ABOUT.equals(contentType)) {
                setTitle(getString(R.string.about));
                downloadPending = true;
                mngr.downloadStoryAbout(handler);
            } else if (CONTENT_TYPE_WELCOME.equals(contentType)) {
                setTitle("Wellcome !");
                downloadPending = true;
                mngr.downloadNotificationImage(handler);
            } else if (CONTENT_TYPE_CAN_RUN.equals(contentType)) {
                loadFile();
            } else {
                // Any other content type is a file path, shown fullscreen.
                getWindow().setFlags(
                  WindowManager.LayoutParams.FLAG_FULLSCREEN,
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);

                loadFile();
            }
        }
    }

    /** The page's script object: the welcome, canRun and puzzle pages each have one, the about pages none. */
    private void addScriptObject() {
        // A WebView exposes an added object only to pages loaded afterwards, so this must run
        // before any loadFile call.
        if (CONTENT_TYPE_WELCOME.equals(contentType)) {
            webView.addJavascriptInterface(new ScriptArg(), "ireader");
        } else if (CONTENT_TYPE_CAN_RUN.equals(contentType)) {
            webView.addJavascriptInterface(new CanRunArg(), "ireader");
        } else if (!CONTENT_TYPE_HELP.equals(contentType) && !CONTENT_TYPE_STORY_ABOUT.equals(contentType)) {
            webView.addJavascriptInterface(new PuzzleScriptArg(), "ireader");
        }
    }

    /**
     * Maps the content type to the file to show: help gives the app about path and canRun gives
     * index.html inside the canRun folder, while any other value is used as the file name itself.
     */
    private void init(Bundle bundle) {
        contentType = bundle.getString(CONTENT_TYPE_PARAM);
        FileStructure fs = FileStructure.getInstance(getApplicationContext());
        if (CONTENT_TYPE_HELP.equals(contentType)) {
            fileName = fs.getAppAboutPath();
        } else if (CONTENT_TYPE_STORY_ABOUT.equals(contentType)) {
            fileName = fs.getStoryAboutPath();
        } else if (CONTENT_TYPE_WELCOME.equals(contentType)) {
            fileName = fs.fileWelcomeScreen();
        } else if (CONTENT_TYPE_CAN_RUN.equals(contentType)) {
            fileName = fs.folderCanRunScreen() + File.separator + "index.html";
        } else {
            fileName = contentType;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The content type and whether a download is still running are kept; init rebuilds the
        // file name from the content type.
        outState.putString(CONTENT_TYPE_PARAM, contentType);
        outState.putBoolean(DOWNLOAD_PENDING_PARAM, downloadPending);
    }

    @Override
    public void onBackPressed() {
        // Leaving the welcome page first brings the home screen to the front, and the super call
        // then finishes the activity.
        if (CONTENT_TYPE_WELCOME.equals(contentType)) {
            Intent upIntent = new Intent(Intent.ACTION_MAIN);
            upIntent.addCategory(Intent.CATEGORY_HOME);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(upIntent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // For canRun, releasing the back key sends the whole task to the background instead of
        // returning to the previous screen; the literal matches CONTENT_TYPE_CAN_RUN.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && "canRun".equals(contentType)) {
            return moveTaskToBack(true);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
    
    /**
     * Started for a result with request code 100; in this class only ScriptArg.onContinue sets a
     * result, RESULT_OK.
     */
    public static void start(Activity activity, String contentType) {
        Intent intent = new Intent(activity, ActivityWebAbout.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(CONTENT_TYPE_PARAM, contentType);
        activity.startActivityForResult(intent, 100);
    }

    private class HandlerImpl extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // arg1 of 1 marks success, and arg2 carries the status code, which is only logged.
            boolean success = msg.arg1 == 1;
            int code = msg.arg2;

            switch (msg.what) {
                // app about, story about and notification image downloads
                case DownloaderMessage.DOWNLOAD_APP_ABOUT:
                case DownloaderMessage.DOWNLOAD_STORY_ABOUT:
                case DownloaderMessage.DOWNLOAD_NOTIFICATION_IMAGE:
                    // Cleared on both outcomes, so a later recreation reloads the file instead of
                    // downloading again.
                    downloadPending = false;
                    if (success) {
                        loadFile();
                    } else {
                        logger.trace("handleMessage() not success, message = " + msg.what + ", code = " + code);
                        // The file is loaded even after a failure; a failed notification image
                        // then closes the screen, while the about pages stay open and show a
                        // connection error.
                        loadFile();
                        if (msg.what == DownloaderMessage.DOWNLOAD_NOTIFICATION_IMAGE) {
                            finish();
                        } else {
                            U.msgBox(ActivityWebAbout.this, R.string.error,
                              R.string.check_internet_connection);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Script object for the welcome page: the page reads and stores the do-not-show-again choice
     * and can close the screen with RESULT_OK.
     */
    private class ScriptArg {
        public ScriptArg() {
        }

        @JavascriptInterface
        public void onContinue(boolean checked) {
            logger.debug("onContinue " + checked);
            preferences.edit()
              .putBoolean("about_do_not_show_again", checked)
              .commit();
            setResult(Activity.RESULT_OK);
            finish();
        }

        @JavascriptInterface
        public boolean getDoNotShowAgain(boolean defaultValue) {
            // Returns the stored choice, or the page's own default when nothing has been stored
            // yet.
            boolean ret = preferences.getBoolean("about_do_not_show_again", defaultValue);
            logger.debug("getDoNotShowAgain arg " + defaultValue + " return " + ret);
            return ret;
        }

        @JavascriptInterface
        public void uninstall(String pack) {
            logger.info("uninstall() " + pack);
            U.uninstall(ActivityWebAbout.this, pack);
        }
    }

    /**
     * Script object for pages opened by file name; it only exposes the app's version name, which
     * is an empty string when the package lookup fails or has no version name.
     */
    private class PuzzleScriptArg {
        public PuzzleScriptArg() {
        }

        @JavascriptInterface
        public String getVersionName() {
            String versionName = "";
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (info != null && info.versionName != null) {
                    versionName = info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.warn("Can't get version name", e);
            }
            return versionName;
        }
    }

    /**
     * Script object for the canRun page; its onContinue finishes without setting a result, unlike
     * ScriptArg.onContinue.
     */
    private class CanRunArg {
        public CanRunArg() {
        }

        @JavascriptInterface
        public String getMarket() {
            return U.getMarket(ActivityWebAbout.this).getName();
        }

        @JavascriptInterface
        public void uninstall(String pack) {
            logger.info("uninstall() " + pack);
            U.uninstall(ActivityWebAbout.this, pack);
        }

        @JavascriptInterface
        public void onContinue() {
            finish();
        }
    }
}
