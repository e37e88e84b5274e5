package fi.solnotec.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the network connection status and tells registered listeners when it changes.
 * Without a ConnectivityManager the network is treated as reachable.
 */
public final class ConnectionStatusMonitor {

    /**
     * Told of the connection status after a check when the status has changed, and after the
     * first check following registration.
     */
    public interface ConnectionStatusListener {
        void onNetworkConnectionSuccess();
        void onNetworkConnectionFailure();
    }

    private static final Object mLock = new Object();
    private static ConnectivityManager mConnectivityManager = null;
    private static Context mContext = null;
    private static final List<ConnectionStatusListener> mListeners = new ArrayList<ConnectionStatusListener>();
    /**
     * Listeners that have not been told of any check yet.
     */
    private static final List<ConnectionStatusListener> mUnreportedListeners = new ArrayList<ConnectionStatusListener>();
    private static boolean mIsConnected = true;

    /**
     * Checks the status again on each connectivity change broadcast, so listeners hear of
     * changes without anyone asking.
     */
    private static final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectionStatus();
        }
    };

    private ConnectionStatusMonitor() {
    }

    public static void setConnectivityManager(ConnectivityManager connectivityManager) {
        synchronized (mLock) {
            mConnectivityManager = connectivityManager;
        }
    }

    /**
     * Sets the context used to receive connectivity change broadcasts.
     */
    public static void setContext(Context context) {
        synchronized (mLock) {
            mContext = context;
            mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Adds a listener. It is told the status at the next check, whether or not it has changed.
     */
    public static void addConnectionStatusListener(ConnectionStatusListener listener) {
        synchronized (mLock) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
                mUnreportedListeners.add(listener);
            }
        }
    }

    public static void removeConnectionStatusListener(ConnectionStatusListener listener) {
        synchronized (mLock) {
            mListeners.remove(listener);
            mUnreportedListeners.remove(listener);
        }
    }

    /**
     * Checks the connection status. All listeners are told if it has changed since the previous
     * check, otherwise only listeners added since then.
     *
     * @return true if the network is connected
     */
    public static boolean checkConnectionStatus() {
        List<ConnectionStatusListener> toNotify;
        boolean isConnected;
        synchronized (mLock) {
            isConnected = isConnected();
            if (isConnected != mIsConnected) {
                toNotify = new ArrayList<ConnectionStatusListener>(mListeners);
            } else {
                toNotify = new ArrayList<ConnectionStatusListener>(mUnreportedListeners);
            }
            mUnreportedListeners.clear();
            mIsConnected = isConnected;
            if (isConnected) {
                // Wakes threads in waitConnection.
                mLock.notifyAll();
            }
        }
        for (ConnectionStatusListener listener : toNotify) {
            if (isConnected) {
                listener.onNetworkConnectionSuccess();
            } else {
                listener.onNetworkConnectionFailure();
            }
        }
        return isConnected;
    }

    /**
     * Waits up to timeoutMs for a connection. The status is checked at once and then again
     * checks times at equal intervals within the timeout; a check that finds the network
     * connected (e.g. on a connectivity broadcast) ends the wait early.
     *
     * @param timeoutMs Longest time to wait, in milliseconds
     * @param checks    Number of checks after the first one
     * @return true if connected, false if still not connected after the timeout or when the
     *         thread is interrupted
     */
    public static boolean waitConnection(int timeoutMs, int checks) {
        boolean isConnected = checkConnectionStatus();
        for (int i = 0; i < checks && !isConnected; i++) {
            try {
                synchronized (mLock) {
                    if (timeoutMs / checks != 0) {
                        mLock.wait(timeoutMs / checks);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            isConnected = checkConnectionStatus();
        }
        return isConnected;
    }

    private static boolean isConnected() {
        if (mConnectivityManager == null) {
            return true;
        }
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
