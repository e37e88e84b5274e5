/*
 * Plain stand-in for the Pushwoosh SDK (com.pushwoosh), a push-message service, written from the
 * app's calls (MainActivity). Only the called members.
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the push-message broadcast (action package name + ".action.PUSH_MESSAGE_RECEIVE", the
 * message in the extra "pw_data_json_string") and hands it to onMessageReceive.
 */
public abstract class BasePushMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "BasePushMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent + " " + intent.getExtras());
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
