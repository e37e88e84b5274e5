/*
 * Plain stand-in for the Adobe Mobile SDK (com.adobe.mobile), an analytics service, written from
 * the app's calls (template.analytics). Nothing is sent: each call is logged. Only the called
 * members.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The SDK's context and lifecycle data collection.
 */
public final class Config {

    private static final String TAG = "AdobeConfig";

    private Config() {
    }

    public static void setContext(Context context) {
        Log.d(TAG, "setContext: " + context);
    }

    public static void collectLifecycleData(Activity activity) {
        Log.d(TAG, "collectLifecycleData: " + activity);
    }

    public static void pauseCollectingLifecycleData() {
        Log.d(TAG, "pauseCollectingLifecycleData");
    }
}
