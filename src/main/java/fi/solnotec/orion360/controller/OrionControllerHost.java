/*
 * Keeps the Java-side lists of controller and watcher objects bound to one native host object and
 * mirrors each change to native. Every public method is synchronized on the host, so the list
 * check and the native call happen together. Binding an object already in a list, or releasing one
 * not in it, only logs a warning and makes no native call. Null arguments are ignored without
 * logging.
 */
package fi.solnotec.orion360.controller;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to control binding of OrionObjects that act as Controllers
 * and Watchers.
 */
public class OrionControllerHost {
    private static final String TAG = "OrionControllerHost";

    /**
     * ID of the native host, passed as the first argument of every native call.
     */
    private int mHostOrionObjectID;
    /**
     * Membership is checked with List.contains, so it follows equals() of the OrionObject.
     */
    private List<OrionObject> mControllers = new ArrayList<>();
    private List<OrionObject> mWatchers = new ArrayList<>();

    public OrionControllerHost(int hostOrionObjectID){
        mHostOrionObjectID = hostOrionObjectID;
    }

    /**
     * The list entry is added before the native call, and native returns no status, so the list
     * alone records the binding.
     */
    public synchronized void bindController(OrionObject controllerOOID) {
        if (controllerOOID != null) {
            if (mControllers.contains(controllerOOID)) {
                Logger.logW(TAG, "OrionControllerHost " + mHostOrionObjectID +
                        ": Cannot bind " + controllerOOID.getClass().getSimpleName() + " " +
                        controllerOOID.getOrionObjectID() + ". Already bound.");
            } else {
                mControllers.add(controllerOOID);
                nativeBindController(
                        mHostOrionObjectID, controllerOOID.getOrionObjectID());
            }
        }
    }

    /**
     * Removes the list entry and then tells native; the membership guard keeps native from seeing
     * a release for an unbound object.
     */
    public synchronized void releaseController(OrionObject controllerOOID) {
        if (controllerOOID != null) {
            if (!mControllers.contains(controllerOOID)) {
                Logger.logW(TAG, "OrionControllerHost " + mHostOrionObjectID +
                        ": Cannot release " + controllerOOID.getClass().getSimpleName() + " " +
                        controllerOOID.getOrionObjectID() + ". Not bound.");
            } else {
                mControllers.remove(controllerOOID);
                nativeReleaseController(
                        mHostOrionObjectID, controllerOOID.getOrionObjectID());
            }
        }
    }

    /**
     * Watchers are kept in their own list, so one object may be bound both as controller and as
     * watcher.
     */
    public synchronized void bindWatcher(OrionObject watcherOOID) {
        if (watcherOOID != null) {
            if (mWatchers.contains(watcherOOID)) {
                Logger.logW(TAG, "OrionControllerHost " + mHostOrionObjectID +
                        ": Cannot bind " + watcherOOID.getClass().getSimpleName() + " " +
                        watcherOOID.getOrionObjectID() + ". Already bound.");
            } else {
                mWatchers.add(watcherOOID);
                nativeBindWatcher(
                        mHostOrionObjectID, watcherOOID.getOrionObjectID());
            }
        }
    }

    public synchronized void releaseWatcher(OrionObject watcherOOID) {
        if (watcherOOID != null) {
            if (!mWatchers.contains(watcherOOID)) {
                Logger.logW(TAG, "OrionControllerHost " + mHostOrionObjectID +
                        ": Cannot release " + watcherOOID.getClass().getSimpleName() + " " +
                        watcherOOID.getOrionObjectID() + ". Not bound.");
            } else {
                mWatchers.remove(watcherOOID);
                nativeReleaseWatcher(
                        mHostOrionObjectID, watcherOOID.getOrionObjectID());
            }
        }
    }

    /**
     * Each release removes index 0, so the loop shrinks the list to empty; with three controllers
     * it makes three native release calls. The nested releaseController call reenters the same
     * monitor, which Java allows.
     */
    public synchronized void clearControllers() {
        while(mControllers.size() > 0){
            releaseController(mControllers.get(0));//will also remove it from list
        }
    }

    /**
     * Same as clearControllers, over the watcher list.
     */
    public synchronized void clearWatchers() {
        while(mWatchers.size() > 0){
            releaseWatcher(mWatchers.get(0));//will also remove it from list
        }
    }

    /**
     * Counts reflect the Java lists, which change only through the bind and release methods above.
     */
    public synchronized int getControllerCount(){
        return mControllers.size();
    }

    public synchronized int getWatcherCount(){
        return mWatchers.size();
    }

    private native void nativeBindController(int rotateableOrionObjectHandle,
                                             int controllerOrionObjectHandle);

    private native void nativeReleaseController(int rotateableOrionObjectHandle,
                                                int controllerOrionObjectHandle);

    private native void nativeBindWatcher(int rotateableOrionObjectHandle,
                                             int controllerOrionObjectHandle);

    private native void nativeReleaseWatcher(int rotateableOrionObjectHandle,
                                                int controllerOrionObjectHandle);

}
