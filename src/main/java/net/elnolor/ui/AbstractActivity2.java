/*
 * Base for the app's AppCompatActivity screens: it links each screen to the shared statistics and
 * publication managers, remembers which content ids have an open statistics event, and decides
 * when to show the welcome page. Ids are registered through addStatistic or replaceStatistic and
 * all of them are closed and forgotten in onPause. When the activity restarts, runWelcomeScreen
 * looks for a notification image and, unless this screen itself launched another one, schedules
 * the welcome page one second later, shown only if the screen is then visible. One handler, made
 * in onCreate, carries that delayed post and the reply from RSSManager.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.utils.S;

public abstract class AbstractActivity2 extends AppCompatActivity {

    private static boolean debug = false;
    private static final int RUN_WELCOME_SCREEN_DELAY=1000;
    private StatisticsManager statMng;
    private PublicationManager pubMng;
    private Handler handler;
    /**
     * Set in onResume and cleared in onPause; the runnable posted by runWelcomeScreen tests it one
     * second after posting.
     */
    private boolean isActivityVisible;
    /**
     * False right after this activity starts another one; runWelcomeScreen consumes that state by
     * always setting it back to true.
     */
    private boolean toRunWelcomeScreen=true;
    private List<String> statisticContentIds = new ArrayList<String>(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made on the main thread in onCreate, so its callbacks run on the UI thread.
        handler = new HandlerImpl(this);

        pubMng = PublicationManager.getInstance(this);
        statMng = StatisticsManager.getInstance(this);
    }

    @Override
    protected void onRestart() {
        if (debug) Log.d(S.log.activityMain, "AbstractActivity.onRestart() run="+toRunWelcomeScreen);
        super.onRestart();
        // Not reached on first creation, only when coming back from the stopped state.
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
        // Ends the registered events each time the screen loses the foreground.
        closeStatistic();
    }

    /**
     * Registers a given content id as an opened statistic.
     * All registered statistics are closed when the user leaves the activity.
     */
    protected void addStatistic(String contentId) {
        // Null or empty ids are ignored; the same id may be added twice.
        if (TextUtils.isEmpty(contentId)) return;
        statisticContentIds.add(contentId);
    }

    /**
     * Closes all opened statistics for the contentIds with the same prefix as the given contentId.
     * Adds given contentId to the set of the opened statistics.
     */
    protected void replaceStatistic(String contentId) {
        if (TextUtils.isEmpty(contentId)) return;

        // Ids shorter than five characters make substring throw. Example: open ids audio1 and
        // story7 with new id audio2 give prefix audio, closing audio1 and leaving story7, audio2.
        String prefix = contentId.substring(0, 5);
        if (statisticContentIds.size() > 0) {
            // Removing through the iterator allows deletion during the walk; a previous copy of
            // contentId itself is also closed here before re-adding.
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
        // Cleared after the loop so the list is not changed while it is iterated.
        statisticContentIds.clear();
    }

    /**
     * @return Returns first opened story id or null, if no stories have been opened.
     */
    public String getOpenedStatisticId() {
        // Returns the oldest id still open because new ids go to the end of the list.
        return (statisticContentIds.size()==0? null : statisticContentIds.get(0));
    }

    /**
     * Runs About Screen delayed, if a notification image is available.
     * About screen is not run, when activity is no longer visible.
     */
    protected void runWelcomeScreen() {
        boolean hasNotification = pubMng.getModified("getNotificationImage", null, null) != null;
        if (toRunWelcomeScreen && hasNotification) runWelcomeScreen(handler);
        toRunWelcomeScreen = true;
    }

    private void runWelcomeScreen(Handler handler) {
        SharedPreferences pref = getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
        // RSSManager gets the handler; HandlerImpl acts only on a message with what 4 and arg1 1.
        RSSManager.getInstance(this).downloadCanRunScreen(handler);
        boolean showWelcome = pref.getBoolean("about_do_not_show_again", false);
        // The -1 default marks a missing consent timestamp.
        boolean isPrivacyAccepted = pref.getLong("CONSENT_CAPTURED_AT", -1) != -1;

        // Either a false do-not-show flag or missing consent is enough to schedule the page.
        if (!showWelcome || !isPrivacyAccepted) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityVisible) {
                        if (debug) Log.d(S.log.activityMain, "AbstractActivity.runWelcomeScreen()");
                        ActivityWebAbout.start(AbstractActivity2.this,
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
            // Any message other than what 4 with arg1 1 is dropped.
            if (msg.what == 4 && canRun) {
                ActivityWebAbout.start(activity, "canRun");
            }
        }
    }
}
