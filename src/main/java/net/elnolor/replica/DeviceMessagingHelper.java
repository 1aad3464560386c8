/*
 * Registers the device for push messaging and handles incoming push intents. registerDMAsync works
 * on a background thread: it uses Amazon Device Messaging when that class loads, and otherwise
 * touches Firebase when Play services report success and a gcm_defaultSenderId resource exists.
 * saveRegistrationId writes each id to the private NAME preferences together with a type code and
 * the branch-aware app version, and every save resets RSSManager's record of the last successful
 * registration. onMessage routes an intent by its MSG_NAME extra to issue auto-download, to a
 * local notification or to Mixpanel.
 */
package net.elnolor.replica;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mixpanel.android.mpmetrics.MixpanelFCMMessagingService;

import java.util.Date;
import java.util.Random;

import net.elnolor.replica.services.DownloadIssueService;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMessagingHelper {

    /**
     * Name of the private SharedPreferences file that every registration read and write here uses;
     * REG_ID, APP_VERSION and DM_TYPE are its keys.
     */
    static public final String NAME = "DeviceMessagingHelper";
    static public final String REG_ID = "regID";
    static public final String APP_VERSION = "appVersion";
    static public final String DM_TYPE = "dmType";

    /**
     * Type codes stored under DM_TYPE: one for ADM, and two Firebase codes that registerFirebase
     * chooses by the market U.getMarket reports.
     */
    static public final String DM_TYPE_ADM = "0";
    static public final String DM_TYPE_GCM = "1";
    static public final String DM_TYPE_GCM_AMAZON = "2";

    /**
     * Intent extra keys read from incoming messages by onMessage and the two handlers it calls.
     */
    private static final String MSG_NAME = "MSG_NAME";
    private static final String PUB_NAME = "PUB_NAME";
    private static final String ISSUE_DATE = "ISSUE_DATE";
    private static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";

    private static Logger logger = LoggerFactory.getLogger( S.log.dmHelper );

    /**
     * The work runs in an AsyncTask background thread; execute() returns at once and nothing is
     * reported back to the caller.
     */
    static public void registerDMAsync(final Context context) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // ADM wins whenever its class loads, so Firebase is not touched on such devices
                // even if Play services are present.
                if (isADMAvailable ()) {
                    registerADM(context);
                    return null;
                }

                Context ctx = context;
                // Firebase is touched only when Play services report SUCCESS and the sender-id
                // resource exists; if either check fails, the method only logs both values.
                int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
                boolean isGoogleServicesJSONAvailable = isGoogleServicesJSONAvailable(context);

                if (isAvailable == ConnectionResult.SUCCESS && isGoogleServicesJSONAvailable) {
                    // Only obtains the instance; no token is read here, because registerFirebase
                    // is what reads and stores it.
                    FirebaseInstanceId.getInstance();

                } else {
                    logger.debug("isGooglePlayServicesAvailable={}", isAvailable);
                    logger.debug("isGoogleServicesJSONAvailable={}", isGoogleServicesJSONAvailable);
                    logger.info("App has not been configured for Firebase");
                }
                return null;
            }
        }.execute();
    }

    /**
     * Saves an already issued ADM id; without one it starts registration and does not wait for the
     * result.
     */
    static private void registerADM (Context context) {

        ADM adm = new ADM(context);
        String regId = adm.getRegistrationId();

        if (regId == null) {

            try {
                // A SecurityException is logged and swallowed, so the background task ends
                // normally with no id saved.
                adm.startRegister();
            } catch (SecurityException ex) {
                logger.warn("App failed to register in ADM", ex);
            }
        } else {
        	saveRegistrationId (context, regId, DM_TYPE_ADM);

            logger.info("App is registered in ADM");
            logger.trace("regId is {}", regId);
        }
    }

    /**
     * Detects ADM by loading its class by name; ClassNotFoundException means the library is absent
     * at run time.
     */
    static private boolean isADMAvailable () {

        try {
            Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException ex) {
            logger.info("ADM is not available");
            return false;
        }
        return true;
    }

    static private boolean isGoogleServicesJSONAvailable (Context context) {

        // getIdentifier returns 0 when the app package has no string resource named
        // gcm_defaultSenderId, and that is read as Firebase not being configured.
        final int resourceId = context.getResources().getIdentifier("gcm_defaultSenderId", "string",
                context.getPackageName());

        return (resourceId != 0);
    }


    static public void registerFirebase (Context context) {

        String token = FirebaseInstanceId.getInstance().getToken ();
        // A null or empty token means none is available yet; only a warning is logged and nothing
        // is saved or sent.
        if (token != null && !token.isEmpty ()) {

            U.MARKET market = U.getMarket (context);
            // Only AMAZON stores DM_TYPE_GCM_AMAZON; GOOGLE and every other market value store
            // DM_TYPE_GCM.
            if (U.MARKET.GOOGLE == market)
                saveRegistrationId(context, token, DM_TYPE_GCM);
            else if (U.MARKET.AMAZON == market)
                saveRegistrationId(context, token, DM_TYPE_GCM_AMAZON);
            else
                saveRegistrationId(context, token, DM_TYPE_GCM);

            // Runs after saveRegistrationId, so the new token is stored and the last-success
            // record cleared before the device token registration starts.
            RSSManager.getInstance( context ).registerDeviceToken( null, "Firebase registration" );

            logger.info("App has been registered in Firebase");
            logger.trace("regId is {}", token);
        } else {
            logger.warn("Can't register in Firebase");
        }
    }

    /**
     * Stores the id, its type code and the current branch-aware version together, which lets
     * getRegistrationIdForCurrentAppVersion detect a changed app version later.
     */
    static public void saveRegistrationId (Context context, String regId, String dmType) {

        final SharedPreferences prefs = context.getSharedPreferences( NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regId);
        editor.putInt(APP_VERSION, getAppVersion(context));
        editor.putString(DM_TYPE, dmType);
        // commit() writes synchronously and blocks the calling thread until the preferences are
        // written.
        editor.commit();

		// Resets RSSManager's record of the last successful token registration, since that record
		// belonged to the previous id.
		RSSManager.clearLastSuccessfulRegDevToken( context );
    }

    /**
     * Returns -1 when no successful registration time was stored; saveRegistrationId never writes
     * this key itself.
     */
    static public long getLastSuccessfulRegDevToken (Context context) {
        final SharedPreferences prefs = context.getSharedPreferences( NAME, Context.MODE_PRIVATE);
        return prefs.getLong( "LAST_SUCCESSFUL_REG_DEV_TOKEN", -1 ) ;
    }

    /**
     * Null when no id has been saved yet.
     */
    static public String getRegistrationId (Context context) {

        final SharedPreferences prefs = context.getSharedPreferences( NAME, Context.MODE_PRIVATE);

        return prefs.getString(REG_ID, null);
    }

    static public String getDMType (Context context) {

        final SharedPreferences prefs = context.getSharedPreferences( NAME, Context.MODE_PRIVATE);

        return prefs.getString(DM_TYPE, null);
    }

    /**
     * Same SUCCESS test as registerDMAsync, but made through the older static
     * GooglePlayServicesUtil call.
     */
    static private boolean isGCMAvailable (Context context) {
  
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    //
    // See if we have a registration; if a new app version was installed, return none
    //
    static private String getRegistrationIdForCurrentAppVersion (Context context) {

        final SharedPreferences prefs = context.getSharedPreferences( NAME, Context.MODE_PRIVATE);
        String regID = prefs.getString(REG_ID, null);

        if (regID != null) {
            int appVersion = getAppVersion(context);
            // With no stored version, the Integer.MAX_VALUE default forces a mismatch unless the
            // current version equals it; for example, stored 41 and current 42 make this return
            // null.
            int prevAppVersion = prefs.getInt(APP_VERSION, Integer.MAX_VALUE);

            if (appVersion != prevAppVersion)
                regID = null;
        }
        return regID;
    }

    /**
     * saveRegistrationId stores this same value, so both sides of the version comparison use one
     * scheme.
     */
    static private int getAppVersion(Context context) {

        // Branch-aware version rather than the plain app version
        return MetaDataManager.getInstance (context).getAppVersionWithBranch ();
    }

    //
    // Dispatches an incoming device message by its MSG_NAME extra; unknown messages go to Mixpanel
    //
    static public void onMessage (Context context, Intent intent) {
        
        // A missing MSG_NAME gives null, which matches neither name and falls through to the
        // Mixpanel test.
        String msgName = intent.getStringExtra(MSG_NAME);
        logger.info("Receive {}", msgName);
        if ("DOWNLOAD_ISSUE".equals(msgName)) {
            onDownloadIssueMsg(context, intent);
        } else if ("SHOW_NOTIFICATION".equals(msgName)) {
            onShowNotificationMsg(context, intent);
        } else if (TextUtils.isEmpty(context.getResources().getString(R.string.mixpanel_token))) {
            // no Mixpanel token configured, nothing to show
        } else {
            // Reached only for message names other than the two handled ones, and only when the
            // Mixpanel token string resource is non-empty.
            MixpanelFCMMessagingService.showPushNotification(context,intent);
        }

    }

    /**
     * Runs checks in order: the required extras, the auto-download switch, the days since
     * STARTING_TIME, then the allowed networks. The first check that fails returns without
     * downloading.
     */
    static public void onDownloadIssueMsg (Context context, Intent intent) {

        final String pubName = intent.getStringExtra(PUB_NAME);
        final Date   issDate = DateHelpers.dateFromString(intent.getStringExtra(ISSUE_DATE));

        if (pubName == null) {
            logger.warn ("Publication name is absent");
            return;
        }
        // A null date, whatever DateHelpers returned for the extra, stops the download here.
        if (issDate == null) {
            logger.warn ("Publication date is absent");
            return;
        }

        // Settings come from the separate iReplica_prefs file, not the NAME file; auto-download
        // counts as on when it was never set.
        SharedPreferences prefs = context.getSharedPreferences( "iReplica_prefs", Context.MODE_PRIVATE );

        boolean isAutoDownloadEnable = prefs.getBoolean( "AUTO_DOWNLOAD_IS_ENABLE", true );

        if (!isAutoDownloadEnable) {
            logger.warn ("Auto-download is disable");
            return;
        }

        long startTime = prefs.getLong("STARTING_TIME", 0 );
        long deltaTime = System.currentTimeMillis() - startTime;
		// Integer division truncates to whole days, so 3 days 23 hours gives 3. With a limit of
		// 14, a last start 15 days ago stops the download, while 14 days 20 hours gives 14 and
		// still downloads.
		final long deltaDays = deltaTime / 1000 / 60 / 60 / 24;
        final Integer daysToBackground = PROPERTY.STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS.getInteger( context );

        // A startTime of 0 (never recorded) or a missing property skips the age check entirely.
        if (startTime != 0 && daysToBackground != null && deltaDays > daysToBackground) {
            logger.warn( String.format( "The app has not been opened for %d days, it's more then %d days specified in '%s' property", 
            	deltaDays, daysToBackground, PROPERTY.STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS.getName() ) );
            return;
        }

        // Defaults allow WiFi and forbid mobile data and roaming.
        boolean wifi = prefs.getBoolean( "AUTO_DOWNLOAD_WIFI_CONNECTION", true );
        boolean mobileData = prefs.getBoolean( "AUTO_DOWNLOAD_USING_MOBILE_DATA", false );
        boolean mobileRoaming = prefs.getBoolean( "AUTO_DOWNLOAD_IN_ROAMING", false );

        if (wifi) {
            logger.info ("Using WiFi");

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Only checks that WiFi is switched on, not that it is the active network; in that
            // case the download starts with isWifi true and the mobile-data path is skipped by the
            // return.
            if (wifiManager.isWifiEnabled()) {
                boolean isWifi = true;
                DownloadIssueService.start(context, pubName, issDate, isWifi);
                return;
            } else 
                logger.info ("WiFi is not available");  
        }

        if (mobileData) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();

            // Mobile data is used only when the active network has type TYPE_MOBILE; with no
            // active network nothing happens and nothing is logged.
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                logger.info("Using mobile data connection");
                boolean isWifi = false;

                // Roaming needs its own setting; without it the message is dropped silently.
                if (ni.isRoaming()) {
                    if (mobileRoaming)
                        DownloadIssueService.start(context, pubName, issDate, isWifi);
                } else
                    DownloadIssueService.start(context, pubName, issDate, isWifi);

            }
        }
    }

    /**
     * Shows the NOTIFICATION_TEXT extra under the app label and icon; tapping it opens
     * ActivityMain, and setAutoCancel removes the notification.
     */
    static public void onShowNotificationMsg (Context context, Intent intent) {

        String notificationText = intent.getStringExtra(NOTIFICATION_TEXT);

        if (notificationText == null || notificationText.isEmpty()) {
            logger.warn ("Notification text is empty");
            return;
        }

        ApplicationInfo ai = context.getApplicationInfo();
        String appName = context.getResources().getString(ai.labelRes);

        // Posted on the NOTIFICATIONS channel id; BigTextStyle lets long text expand beyond one
        // line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "NOTIFICATIONS")
                .setSmallIcon(ai.icon)
                .setContentTitle(appName)
                .setContentText(notificationText)
                .setContentIntent(PendingIntent.getActivity(context, 0, getIntentForActivityMain(context), PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));


        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A random id gives each notification its own slot instead of replacing the
        // last one. Collisions are possible but unlikely.
        mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from outside an existing task, as happens
     * when a notification is tapped.
     */
    static private Intent getIntentForActivityMain(Context context) {

        Intent _intent = new Intent(context, ActivityMain.class);
        _intent.setAction(Intent.ACTION_VIEW);
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return _intent;
    }
}
