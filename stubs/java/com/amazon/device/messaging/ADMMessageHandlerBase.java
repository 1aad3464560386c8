// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageHandlerBase (not
// served here): the IntentService that ADMMessageReceiver starts; a RECEIVE intent goes to
// onMessage, a REGISTRATION intent to onRegistered (or onRegistrationError when it carries an
// error).
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra(ADM.EXTRA_ERROR);
            if (error != null) {
                onRegistrationError(error);
            } else {
                onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
            }
        }
    }
}
