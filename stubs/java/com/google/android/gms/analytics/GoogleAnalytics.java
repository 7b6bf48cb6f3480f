/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics): no served package runs beside
 * Firebase here. It has only what the app calls; its trackers log their hits instead of sending
 * them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The configuration resource (the tracking id) is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
