package fi.solnotec.orion360.watcher;

import fi.solnotec.orion360.OrionObject;
import fi.solnotec.orion360.OrionObjectBase;

import java.util.ArrayList;
import java.util.List;

/** Base class for Orion Watcher classes.
 */
public abstract class OrionWatcherBase<T extends OrionObject> extends OrionObjectBase implements OrionWatcher<T> {
    /**
     * Java-side record of bound objects. It keeps a native bind to at most once per object and
     * lets only bound objects be released.
     */
    protected List<T> mWatchedObjects = new ArrayList<>();
    /**
     * Bit n is set when the flag at position n is enabled. Every mutator below pushes the full
     * mask to native.
     */
    protected int mWatcherFlags = 0x00000000;

    /** Constructor.
     *
     * @param objType Type of Orion Watcher to create.
     */
    public OrionWatcherBase(int objType) {
        super(objType);
    }


    /** Check if watcher flag is set.
     *
     * @param flag Flag to check (bit position).
     * @return True if flag is set, otherwise false.
     */
    public boolean isWatcherFlagSet(int flag) {
        // flag is a bit position. Java masks the shift count to 5 bits, so position 32 tests the
        // same bit as 0.
        return (mWatcherFlags & (1 << flag)) != 0;
    }

    /** Reset watcher flags, i.e. used for enabling watcher flags after deactivating.
     * This will clear old flags.
     *
     * @param flagSet Watcher flags as int's.
     */
    public void resetWatcherFlags(int... flagSet) {
        // Old flags are dropped first. An empty call leaves every flag cleared and still sends 0
        // to native.
        mWatcherFlags = 0x00000000;

        int myLen = flagSet.length;
        for (int i = 0; i < myLen; i++) {
            mWatcherFlags |= 1 << flagSet[i];
        }
        nativeSetWatcherFlags(getOrionObjectID(), mWatcherFlags);
    }

    /** Set watcher flags.
     *
     * @param flagSet Watcher flags as int's.
     */
    public void setWatcherFlags(int... flagSet) {
        int myLen = flagSet.length;
        for (int i = 0; i < myLen; i++) {
            // Setting an already-set flag leaves the mask unchanged, but the mask is still resent.
            mWatcherFlags |= 1 << flagSet[i];
        }
        nativeSetWatcherFlags(getOrionObjectID(), mWatcherFlags);
    }

    /** Clear watcher flags.
     *
     * @param flagSet Watcher flags as int's.
     */
    public void clearWatcherFlags(int... flagSet) {
        int myLen = flagSet.length;
        for (int i = 0; i < myLen; i++) {
            // Clearing a flag that is not set leaves the mask unchanged.
            mWatcherFlags &= ~(1 << flagSet[i]);
        }
        nativeSetWatcherFlags(getOrionObjectID(), mWatcherFlags);
    }

    /** Clear all flags.
     */
    public void clearWatcherFlags() {
        int orionObjId = getOrionObjectID();
        mWatcherFlags = 0x00000000;
        nativeSetWatcherFlags(orionObjId, 0);
    }

    /** Get watcher flag set.
     *
     * @return Watcher flags as int.
     */
    int getFlagSet() {
        return mWatcherFlags;
    }

    /** Set watcher flags.
     *
     * @param flagSet Watcher flags as int.
     */
    void setWatcherFlagSet(int flagSet) {
        // Takes a complete mask, not positions, and replaces all current flags.
        mWatcherFlags = flagSet;
        nativeSetWatcherFlags(getOrionObjectID(), flagSet);
    }

    /** Bind a watched object.
     *
     * @param watchedObj Object observed by the watcher.
     */
    @Override
    public void bindWatchedObject(T watchedObj) {
        // Null and already-bound objects are ignored.
        if ((watchedObj != null) && (!mWatchedObjects.contains(watchedObj))) {
            mWatchedObjects.add(watchedObj);
            nativeBindWatchedObject(getOrionObjectID(), watchedObj.getOrionObjectID());
        }
    }

    /** Release a watched object.
     * Must be released before deleting the object.
     *
     * @param watchedObj Object observed by the watcher.
     */
    public void releaseWatchedObject(T watchedObj) {
        // Null and objects that were never bound are ignored, so native release only follows a
        // matching bind.
        if ((watchedObj != null) && (mWatchedObjects.contains(watchedObj))) {
            mWatchedObjects.remove(watchedObj);
            nativeReleaseWatchedObject(getOrionObjectID(), watchedObj.getOrionObjectID());
        }
    }

    /* *** Native methods below to OrionEngine library *********************************************/

    private native void nativeSetWatcherFlags(int objId, int flags);

    private native void nativeBindWatchedObject(int objId, int watchedObjId);

    private native void nativeReleaseWatchedObject(int objId, int watchedObjId);

}
