package net.elnolor.replica.services;

import com.google.firebase.iid.FirebaseInstanceIdService;

import net.elnolor.replica.DeviceMessagingHelper;

/**
 * Registers the device with Firebase again whenever the instance id token is refreshed.
 */
public class IReaderFMInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Called for every new token, not only the first, so registration repeats.
        DeviceMessagingHelper.registerFirebase(this);
    }
}
