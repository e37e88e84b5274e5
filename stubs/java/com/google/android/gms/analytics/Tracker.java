/*
 * Plain stand-in for Google Analytics v4 (com.google.android.gms.analytics), an analytics service,
 * written from the app's calls (GoogleAnalyticsTracker). Nothing is sent: hits are logged and the
 * last ones kept in HITS. Only the called members.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits for one tracking id.
 */
public class Tracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static final int MAX_HITS = 100;

    /** The last hits of all trackers, oldest first. */
    public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "send (" + mTrackingId + "): " + params);
        synchronized (HITS) {
            if (HITS.size() == MAX_HITS) {
                HITS.remove(0);
            }
            HITS.add(new HashMap<String, String>(params));
        }
    }
}
