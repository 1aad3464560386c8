// Stand-in for the Mixpanel SDK's com.mixpanel.android.mpmetrics.MixpanelFCMMessagingService (not
// served here): shows a Mixpanel push (extras "mp_message" and optional "mp_title") as a
// notification; other intents are not Mixpanel pushes and are ignored.
package com.mixpanel.android.mpmetrics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixpanelFCMMessagingService {

    private static final Logger logger = LoggerFactory.getLogger(MixpanelFCMMessagingService.class);

    private static final String CHANNEL_ID = "mp";

    public static void showPushNotification(Context context, Intent intent) {
        String message = intent.getStringExtra("mp_message");
        if (message == null) {
            logger.debug("not a Mixpanel push");
            return;
        }
        ApplicationInfo ai = context.getApplicationInfo();
        String title = intent.getStringExtra("mp_title");
        if (title == null) {
            title = context.getPackageManager().getApplicationLabel(ai).toString();
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Mixpanel", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(ai.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify((int) System.currentTimeMillis(), builder.build());
        logger.info("push shown: {}", message);
    }
}
