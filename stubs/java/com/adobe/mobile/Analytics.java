/*
 * Plain stand-in for the Adobe Mobile SDK (com.adobe.mobile), an analytics service, written from
 * the app's calls (template.analytics). Nothing is sent: each action is logged and the last ones
 * are kept in ACTIONS. Only the called members.
 */
package com.adobe.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tracks actions with their context data.
 */
public final class Analytics {

    private static final String TAG = "AdobeAnalytics";

    private static final int MAX_ACTIONS = 100;

    /** The last tracked actions, oldest first, each as "action data". */
    public static final List<String> ACTIONS = Collections.synchronizedList(new ArrayList<String>());

    private Analytics() {
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        String hit = action + " " + contextData;
        Log.d(TAG, "trackAction: " + hit);
        synchronized (ACTIONS) {
            if (ACTIONS.size() == MAX_ACTIONS) {
                ACTIONS.remove(0);
            }
            ACTIONS.add(hit);
        }
    }
}
