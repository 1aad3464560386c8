// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADM (not served here): no ADM
// server is asked. startRegister makes a registration id for this app, keeps it (so
// getRegistrationId returns it afterwards) and delivers it, as ADM does, in a REGISTRATION
// broadcast to the app's ADMMessageReceiver, which hands it to the app's ADMMessageHandlerBase.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "com.amazon.device.messaging.ADM";
    private static final String REGISTRATION_ID = "registrationId";

    private static final Logger logger = LoggerFactory.getLogger(ADM.class);

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    /** null until the app has registered. */
    public String getRegistrationId() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REGISTRATION_ID, null);
    }

    public void startRegister() {
        String registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(REGISTRATION_ID, registrationId).commit();
        logger.info("registered {}", context.getPackageName());
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }
}
