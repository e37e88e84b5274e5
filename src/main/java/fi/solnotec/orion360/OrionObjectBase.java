package fi.solnotec.orion360;

import java.util.ArrayList;

/**
 * Internal Orion Object.
 * Base class for all OrionObjects
 */
public class OrionObjectBase implements OrionObject {

    private static final String TAG = "OrionObjectBase";

    private final int mOrionObjectID;
    private boolean mDestroyed = false;
    private boolean mFloatingReference = false;
    private final int mOrionObjectType;

    // create native object bound to this object
    protected OrionObjectBase(int orionObjType) {
        // The ID comes from OrionContext before the native object exists, and every native call
        // below is keyed by it.
        mOrionObjectID = OrionContext.createObjectID();
        mOrionObjectType = orionObjType;
        nativeCreate(mOrionObjectID, orionObjType);
        nativeBindJavaObject(mOrionObjectID, this);
    }

    // create native object bound to the provided object
    protected OrionObjectBase(int orionObjType, Object obj) {
        mOrionObjectID = OrionContext.createObjectID();
        mOrionObjectType = orionObjType;
        nativeCreate(mOrionObjectID, orionObjType);
        // Native callbacks reach obj rather than this base. OrionFragment passes itself so that
        // native events arrive at the fragment.
        nativeBindJavaObject(mOrionObjectID, obj);
    }

    @Override
    public final int getOrionObjectID() {
        return mOrionObjectID;
    }

    @Override
    public final int getOrionObjectType() {
        return mOrionObjectType;
    }

    @Override
    public boolean isFloatingReference() {
        return mFloatingReference;
    }

    @Override
    public void setFloatingReference(boolean isFloating) {
        // Native code is called only on an actual change, so repeated calls with the same value
        // are cheap.
        if (mFloatingReference != isFloating) {
            mFloatingReference = isFloating;
            nativeSetFloatingReference(mOrionObjectID, isFloating);
        }
    }

    protected void destroy() {
        // The guard makes destroy idempotent, so the native object is destroyed at most once.
        if (!mDestroyed) {
            mDestroyed = true;
            nativeDestroy(getOrionObjectID());
        }
    }

    public void lock() {
        // The context lock is taken before the object lock, and unlock releases them in reverse.
        // Keep this order everywhere and pair every lock with an unlock.
        OrionContext.nativeLock();
        nativeLock(getOrionObjectID());
    }

    public void unlock() {
        nativeUnlock(getOrionObjectID());
        OrionContext.nativeUnlock();
    }

    /**
     * Checks if the license is valid
     *
     * @return true If the license is valid
     */
    public static boolean isLicenseValid() {
        return OrionContext.isLicenseValid();
    }

    /**
     * @see OrionContext#getLicenseVerificationReports()
     */
    public static ArrayList<String> getLicenseVerificationReports() {
        return OrionContext.getLicenseVerificationReports();
    }


    /**
     * Create an empty OrionContentGroup.
     *
     * @return The created OrionContentGroup.
     */
    public static OrionContentGroup createUnboundContentGroup() {
        return OrionContext.createUnboundContentGroup();
    }

    /**
     * Create an empty OrionContent object, to be bound into different or same OrionContentGroups.
     *
     * @param json URI of the content.
     * @return Handle to created OrionContent.
     */
    public static OrionContent createUnboundContent(String json) {
        return OrionContext.createUnboundContent(json);
    }

    /**
     * Add a new recorder for this object.
     *
     * @param recorderFlags Flag the kind of recorder you want to add.
     * @param filePath Path for the recorder output.
     * @return Result of the native call.
     */
    public int addRecorder(int recorderFlags, String filePath) {
        // Returns the native result code unchanged.
        return nativeAddRecorder(getOrionObjectID(), recorderFlags, filePath);
    }

    /**
     * Remove an existing recorder from this object.
     *
     * @param recorderFlags Flags of the recorder to remove.
     * @return Result of the native call.
     */
    public int removeRecorder(int recorderFlags) {
        return nativeRemoveRecorder(getOrionObjectID(), recorderFlags);
    }

    
    // JNI functions
    private native int nativeAddRecorder(int orionObjectID, int recorderFlags, String filePath);
    private native void nativeBindJavaObject(int orionObjectID,Object obj);
    private native void nativeCreate(int orionObjectID, int orionObjectType);
    private native void nativeDestroy(int orionObjectID);
    private native void nativeLock(int orionObjectID);
    private native int nativeRemoveRecorder(int orionObjectID, int recorderFlags);
    private native void nativeSetFloatingReference(int orionObjectID, boolean floating);
    private native void nativeUnlock(int orionObjectID);
}
