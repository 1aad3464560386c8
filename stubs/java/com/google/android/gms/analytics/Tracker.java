// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (not served here): keeps
// the current screen name and every hit it is sent in memory and logs them; nothing leaves the
// machine.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {

    private static final Logger logger = LoggerFactory.getLogger(Tracker.class);

    private final int configResId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
        logger.debug("tracker {} screen {}", configResId, screenName);
    }

    /** Each hit carries the screen name set last (parameter "&cd", as in the SDK). */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
        logger.info("tracker {} hit {} of {}: {}", configResId, hits.size(), hit.get("&t"), hit);
    }

    /** Read-back for the tests. */
    public synchronized String getScreenName() {
        return screenName;
    }

    /** Read-back for the tests: the hits sent, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
