/*
 * Plain stand-in for the Pushwoosh SDK (com.pushwoosh), a push-message service, written from the
 * app's calls (MainActivity). No service is contacted: registration is kept in memory, and the
 * message of the notification that started the app is held until cleared. Only the called members.
 */
package com.pushwoosh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

/**
 * Registration and launch-notification state of one application.
 */
public class PushManager {

    private static final String TAG = "PushManager";

    /** Extra of the intent a tapped notification starts the app with; its value is the message. */
    public static final String PUSH_RECEIVE_EVENT = "PUSH_RECEIVE_EVENT";
    /** Extras of the registration broadcast; their value is the push token. */
    public static final String REGISTER_EVENT = "REGISTER_EVENT";
    public static final String UNREGISTER_EVENT = "UNREGISTER_EVENT";
    /** The registration broadcast's action is the package name, a dot and this. */
    public static final String REGISTER_BROAD_CAST_ACTION = "com.pushwoosh.REGISTER_BROAD_CAST_ACTION";

    private static PushManager sInstance;

    private final Context mContext;
    private String mPushToken;
    private String mLaunchNotification;
    private RichPageListener mRichPageListener;

    public interface RichPageListener {
        void onRichPageAction(String actionParams);

        void onRichPageClosed();
    }

    private PushManager(Context appContext) {
        mContext = appContext;
    }

    /**
     * @return The manager of the context's application; a new application gets a new manager.
     */
    public static synchronized PushManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new PushManager(appContext);
        }
        return sInstance;
    }

    /**
     * @return The token of the current registration, or null when not registered.
     */
    public static String getPushToken(Context context) {
        return getInstance(context).mPushToken;
    }

    /**
     * When the context is an activity started from a notification, holds that notification's
     * message as the launch notification.
     */
    public void onStartup(Context context) {
        Log.d(TAG, "onStartup: " + context);
        if (context instanceof Activity) {
            Intent intent = ((Activity) context).getIntent();
            if (intent != null && intent.hasExtra(PUSH_RECEIVE_EVENT)) {
                mLaunchNotification = intent.getStringExtra(PUSH_RECEIVE_EVENT);
                Log.d(TAG, "Launch notification: " + mLaunchNotification);
            }
        }
    }

    /**
     * Registers with a new token, unless registered already, and broadcasts REGISTER_EVENT.
     */
    public void registerForPushNotifications() {
        if (mPushToken == null) {
            mPushToken = UUID.randomUUID().toString();
        }
        Log.d(TAG, "registerForPushNotifications: token " + mPushToken);
        sendRegistrationBroadcast(REGISTER_EVENT, mPushToken);
    }

    /**
     * Drops the token and broadcasts UNREGISTER_EVENT with it.
     */
    public void unregisterForPushNotifications() {
        Log.d(TAG, "unregisterForPushNotifications: token " + mPushToken);
        String token = mPushToken;
        mPushToken = null;
        sendRegistrationBroadcast(UNREGISTER_EVENT, token);
    }

    public void setRichPageListener(RichPageListener listener) {
        Log.d(TAG, "setRichPageListener: " + listener);
        mRichPageListener = listener;
    }

    /**
     * @return The held launch notification's message, or null.
     */
    public String getLaunchNotification() {
        return mLaunchNotification;
    }

    public void clearLaunchNotification() {
        Log.d(TAG, "clearLaunchNotification");
        mLaunchNotification = null;
    }

    private void sendRegistrationBroadcast(String event, String token) {
        Intent intent = new Intent(mContext.getPackageName() + "." + REGISTER_BROAD_CAST_ACTION);
        intent.putExtra(event, token);
        mContext.sendBroadcast(intent);
    }
}
