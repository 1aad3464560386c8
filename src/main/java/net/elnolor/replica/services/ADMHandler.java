/*
 * Connects the app to Amazon Device Messaging. Incoming messages go to DeviceMessagingHelper. A
 * new registration id is saved and then used to start device token registration through
 * RSSManager. Registration errors and unregistration are only logged.
 */
package net.elnolor.replica.services;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import net.elnolor.replica.DeviceMessagingHelper;
import net.elnolor.replica.RSSManager;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADMHandler extends ADMMessageHandlerBase {

    private Logger logger =  LoggerFactory.getLogger(S.log.dmHelper);


    public ADMHandler() {
        // The base handler needs a name, so the class's simple name is passed.
        super(ADMHandler.class.getSimpleName());
    }

    @Override
    protected void onMessage(Intent intent) {
        DeviceMessagingHelper.onMessage(this, intent);
    }

    @Override
    protected void onRegistrationError(String error) {
        logger.warn("onRegistrationError " + error);
    }

    @Override
    protected void onRegistered(final String registrationId) {
        logger.info("onRegistered");
        // The id is stored before registerDeviceToken is called.
        DeviceMessagingHelper.saveRegistrationId(this, registrationId, "0");
        logger.info("App is registered in ADM regId is " + registrationId);
        RSSManager.getInstance(this).registerDeviceToken(null,
            "ADM registration");
    }

    @Override
    protected void onUnregistered(String registrationId) {
        logger.info("onUnregistered");
    }

    /**
     * Ties the platform's ADM broadcast receiver to ADMHandler, so the broadcasts it receives are
     * handled by this class's callbacks.
     */
    public static class Receiver extends ADMMessageReceiver {

        public Receiver() {
            super(ADMHandler.class);
        }
    }
}
