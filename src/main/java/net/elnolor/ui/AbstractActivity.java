/*
 * Base for the app's FragmentActivity screens, tying each one to the shared statistics and
 * publication managers. It keeps a list of content ids with an open statistics event. Subclasses
 * register ids through addStatistic or replaceStatistic, and onPause closes every registered event
 * and empties the list. On onRestart, runWelcomeScreen checks for a notification image and posts a
 * delayed launch of the welcome page that fires only if the screen is still visible. The handler
 * created in onCreate serves both that delayed post and RSSManager's download reply.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.utils.S;

public abstract class AbstractActivity extends FragmentActivity {

    private static boolean debug = false;
    private static final int RUN_WELCOME_SCREEN_DELAY=1000;
    private StatisticsManager statMng;
    private PublicationManager pubMng;
    private Handler handler;
    /**
     * True between onResume and onPause; the delayed welcome runnable reads it when it fires, so a
     * screen left in the meantime opens nothing.
     */
    private boolean isActivityVisible;
    /**
     * Cleared by startActivity and startActivityForResult and reset to true by every
     * runWelcomeScreen call, so returning from a screen this activity launched skips the welcome
     * check once. Example: open a child screen, flag false; come back, onRestart skips and sets
     * true; the next restart checks again.
     */
    private boolean toRunWelcomeScreen=true;
    /**
     * Ids of open statistics events in registration order; duplicates are kept and each copy is
     * closed.
     */
    private List<String> statisticContentIds = new ArrayList<String>(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate on the main thread, so both the delayed runnable and messages from
        // RSSManager run on the UI thread.
        handler = new HandlerImpl(this);

        pubMng = PublicationManager.getInstance(this);
        statMng = StatisticsManager.getInstance(this);

        // Set Toolbar style
        ActionBar bar = getActionBar();
        // getActionBar returns null when the theme has no action bar, and the background is then
        // left as is.
        if (bar != null)
            bar.setBackgroundDrawable(ReplaceableIconManager.getInstance(getApplicationContext()).getIconDrawable(this, ReplaceableIconManager.ICON.TOOLBAR_BACKGROUND));
    }

    @Override
    protected void onRestart() {
        if (debug) Log.d(S.log.activityMain, "AbstractActivity.onRestart() run="+toRunWelcomeScreen);
        super.onRestart();
        // onRestart runs only after the activity was stopped, so this path does not run on first
        // creation.
        runWelcomeScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (debug) Log.d(S.log.activityMain, "AbstractActivity.onResume()");
        isActivityVisible=true;
        statMng.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (debug) Log.d(S.log.activityMain, "AbstractActivity.onPause()");
        isActivityVisible=false;
        // Every registered event ends whenever the screen leaves the foreground, including when it
        // opens another activity.
        closeStatistic();
    }

    /**
     * Registers a given content id as an opened statistic.
     * All registered statistics are closed when the user leaves the activity.
     */
    protected void addStatistic(String contentId) {
        if (TextUtils.isEmpty(contentId)) return;
        statisticContentIds.add(contentId);
    }

    /**
     * Closes all opened statistics for the contentIds with the same prefix as the given contentId.
     * Adds given contentId to the set of the opened statistics.
     */
    protected void replaceStatistic(String contentId) {
        if (TextUtils.isEmpty(contentId)) return;

        // Needs an id of at least five characters, or substring throws
        // StringIndexOutOfBoundsException. Example: with open ids story1 and video9,
        // replaceStatistic(story2) takes prefix story, closes story1, and leaves video9, story2.
        String prefix = contentId.substring(0, 5);
        if (statisticContentIds.size() > 0) {
            // Iterator.remove drops entries while walking without a
            // ConcurrentModificationException; an earlier copy of the same id is closed before
            // being added again.
            for (Iterator<String> it = statisticContentIds.iterator(); it.hasNext(); ) {
                String idInList = it.next();
                if (idInList.startsWith(prefix)) {
                    it.remove();
                    statMng.closeEvent(idInList);
                }
            }
        }
        statisticContentIds.add(contentId);
    }

    /**
     * Closes all opened statistics; called when the user leaves the activity.
     */
    protected void closeStatistic() {
        for (String contentId : statisticContentIds) {
            statMng.closeEvent(contentId);
        }
        statisticContentIds.clear();
    }

    /**
     * @return Returns first opened story id or null, if no stories have been opened.
     */
    public String getOpenedStatisticId() {
        // Index 0 is the earliest id still open, since ids are always appended at the end.
        return (statisticContentIds.size()==0? null : statisticContentIds.get(0));
    }

    /**
     * Runs About Screen delayed, if a notification image is available.
     * About screen is not run, when activity is no longer visible.
     */
    protected void runWelcomeScreen() {
        // Any non-null result from getModified counts as an available notification image.
        boolean hasNotification = pubMng.getModified("getNotificationImage", null, null) != null;
        if (toRunWelcomeScreen && hasNotification) runWelcomeScreen(handler);
        toRunWelcomeScreen = true;
    }

    private void runWelcomeScreen(Handler handler) {
        SharedPreferences pref = getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
        RSSManager.getInstance(this).downloadCanRunScreen(handler);
        boolean showWelcome = pref.getBoolean("about_do_not_show_again", false);
        // A stored consent time of -1, the default when the key is missing, means consent was
        // never recorded.
        boolean isPrivacyAccepted = pref.getLong("CONSENT_CAPTURED_AT", -1) != -1;

        // The page is posted when the do-not-show flag is false or consent is missing; only both
        // being set skips it.
        if (!showWelcome || !isPrivacyAccepted) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityVisible) {
                        if (debug) Log.d(S.log.activityMain, "AbstractActivity.runWelcomeScreen()");
                        ActivityWebAbout.start(AbstractActivity.this,
                                "welcome");
                    }
                }
            }, RUN_WELCOME_SCREEN_DELAY);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (debug) Log.d(S.log.activityMain, "AbstractActivity.startActivity");
        toRunWelcomeScreen = false;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        toRunWelcomeScreen = false;
        super.startActivityForResult(intent, requestCode);
    }

    private static class HandlerImpl extends Handler {
        private final Activity activity;

        private HandlerImpl(Activity activity) {
            this.activity = activity;
        }

        public void handleMessage(Message msg) {
            boolean canRun = msg.arg1 == 1;
            // Only a message with what 4 and arg1 1 opens the about page in canRun mode; all
            // others are ignored.
            if (msg.what == 4 && canRun) {
                ActivityWebAbout.start(activity, "canRun");
            }
        }
    }
}
