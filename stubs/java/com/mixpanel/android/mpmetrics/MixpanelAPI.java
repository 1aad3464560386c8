// Stand-in for the Mixpanel SDK's com.mixpanel.android.mpmetrics.MixpanelAPI (not served here):
// one instance per project token that keeps the identities it is given and the events it is sent
// in memory and logs them; nothing leaves the machine.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixpanelAPI {

    private static final Logger logger = LoggerFactory.getLogger(MixpanelAPI.class);

    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    private final String token;
    /** An anonymous id until identify is called, as in the SDK. */
    private String distinctId = UUID.randomUUID().toString();
    private boolean optedOut;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final People people = new People();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (instances) {
            MixpanelAPI api = instances.get(token);
            if (api == null) {
                api = new MixpanelAPI(token);
                instances.put(token, api);
            }
            return api;
        }
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
        logger.info("identify {}", distinctId);
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    /** Forgets the identities: a new anonymous id, no people profile. */
    public synchronized void reset() {
        distinctId = UUID.randomUUID().toString();
        people.distinctId = null;
        people.pushRegistrationId = null;
        logger.info("reset, anonymous id {}", distinctId);
    }

    public People getPeople() {
        return people;
    }

    /** Keeps the event as {"event": name, "properties": {...}} with the distinct id and token added. */
    public synchronized void track(String eventName, JSONObject properties) {
        if (optedOut) {
            logger.debug("opted out, event {} dropped", eventName);
            return;
        }
        try {
            JSONObject props = new JSONObject();
            if (properties != null) {
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    props.put(key, properties.get(key));
                }
            }
            props.put("distinct_id", distinctId);
            props.put("token", token);
            props.put("time", System.currentTimeMillis() / 1000);
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("properties", props);
            events.add(event);
            logger.info("track {}", event);
        } catch (JSONException e) {
            logger.error("Can't keep event " + eventName, e);
        }
    }

    /** Events not yet flushed are dropped, as in the SDK. */
    public synchronized void optOutTracking() {
        optedOut = true;
        events.clear();
        logger.info("opted out");
    }

    public synchronized void optInTracking() {
        optedOut = false;
        logger.info("opted in");
    }

    /** There is no server: the events stay in memory. */
    public synchronized void flush() {
        logger.info("flush: {} events kept, none sent", events.size());
    }

    /** Read-back for the tests: the events kept, oldest first. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<JSONObject>(events);
    }

    /** The people profile of the current user. */
    public class People {

        private String distinctId;
        private String pushRegistrationId;

        public void identify(String distinctId) {
            synchronized (MixpanelAPI.this) {
                this.distinctId = distinctId;
            }
            logger.info("people identify {}", distinctId);
        }

        public void setPushRegistrationId(String registrationId) {
            synchronized (MixpanelAPI.this) {
                pushRegistrationId = registrationId;
            }
            logger.info("people {} push registration id {}", distinctId, registrationId);
        }

        /** Read-back for the tests. */
        public String getPushRegistrationId() {
            synchronized (MixpanelAPI.this) {
                return pushRegistrationId;
            }
        }
    }
}
