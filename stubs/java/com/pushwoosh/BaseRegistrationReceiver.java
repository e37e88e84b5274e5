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
 * Receives the registration broadcast (action package name + "." +
 * PushManager.REGISTER_BROAD_CAST_ACTION) and hands it to onRegisterActionReceive.
 */
public abstract class BaseRegistrationReceiver extends BroadcastReceiver {

    private static final String TAG = "BaseRegistrationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent + " " + intent.getExtras());
        onRegisterActionReceive(context, intent);
    }

    protected abstract void onRegisterActionReceive(Context context, Intent intent);
}
