/*
 * Plain stand-in for Google Analytics v4 (com.google.android.gms.analytics), an analytics service,
 * written from the app's calls (GoogleAnalyticsTracker). Nothing is sent: hits are logged and the
 * last ones kept in Tracker.HITS. Only the called members.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Makes trackers.
 */
public final class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";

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
     * @param configResId The tracker's configuration, an xml resource
     */
    public Tracker newTracker(int configResId) {
        Log.d(TAG, "newTracker: xml resource 0x" + Integer.toHexString(configResId));
        return new Tracker("xml resource 0x" + Integer.toHexString(configResId));
    }

    public Tracker newTracker(String trackingId) {
        Log.d(TAG, "newTracker: " + trackingId);
        return new Tracker(trackingId);
    }
}
