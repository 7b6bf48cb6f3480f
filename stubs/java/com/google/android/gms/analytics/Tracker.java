/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): a hit is written to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private String screenName;

    Tracker() {
    }

    /**
     * The hit is logged with the current screen name ("&cd"), as the real tracker would add it.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i(TAG, hit.toString());
    }

    /**
     * Nothing is collected here.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
