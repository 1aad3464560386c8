// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not served here): the app's
// instance id and its messaging token are made on this device when first asked for; no server is
// asked.
package com.google.firebase.iid;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseInstanceId {

    private static final Logger logger = LoggerFactory.getLogger(FirebaseInstanceId.class);

    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString().replace("-", "");
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
            logger.info("new token for instance {}", id);
        }
        return token;
    }
}
