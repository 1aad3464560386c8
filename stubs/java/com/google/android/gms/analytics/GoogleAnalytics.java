// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics, not served
// here): hands out trackers whose hits are kept in memory and logged; nothing leaves the machine.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId: the tracker's configuration (an XML resource). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
