package fi.solnotec.orion360.item;

import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionContentBase;
import fi.solnotec.orion360.OrionObjectBase;
import fi.solnotec.orion360.controllable.Rotateable;
import fi.solnotec.orion360.watcher.DirectionWatcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * OrionViewportItem is the base class for all viewportItems in the scene graph. It offers
 * functionality to modify the rotation, world translation and scale of a viewportItem.
 *
 */
public abstract class OrionViewportItem extends OrionObjectBase
        implements Rotateable {

    private static final String TAG = "OrionViewportItem";

    /** A list of DirectionWatchers used to track the direction of something */
    private List<DirectionWatcher> mDirectionWatchers = null;

    /**
     * OrionViewportItem is the base class for all viewportItems in the scene graph.
     *
     * @param orionObjType Native object type.
     */
    OrionViewportItem(int orionObjType) {
        // The constructor is package-private, so only classes in this package can subclass
        // OrionViewportItem.
        super(orionObjType);
    }

    /**
     * Get the rotationBase
     */
    public QuatF getRotationBase() {
        // The native getters may return null, and that null is passed on to the caller. A non-null
        // result is always a new object built from the returned array.
        float[] q = nativeGetRotationBase(getOrionObjectID());
        return (q != null) ? new QuatF(q) : null;
    }

    /**
     * Get the rotationOffset
     */
    public QuatF getRotationOffset() {
        float[] q = nativeGetRotationOffset(getOrionObjectID());
        return (q != null) ? new QuatF(q) : null;
    }

    @Override
    public QuatF getRotation() {
        float[] q = nativeGetRotation(getOrionObjectID());
        return (q != null) ? new QuatF(q) : null;
    }

    @Override
    public Vec3F getDirection() {
        float[] v = nativeGetDirection(getOrionObjectID());
        return (v != null) ? new Vec3F(v) : null;
    }

    @Override
    public Vec3F getDirectionBase() {
        float[] v = nativeGetDirectionBase(getOrionObjectID());
        return (v != null) ? new Vec3F(v) : null;
    }

    /**
     * Returns the world translation set for the item.
     */
    public Vec3F getWorldTranslation() {
        float[] v = nativeGetWorldTranslation(getOrionObjectID());
        return (v != null) ? new Vec3F(v) : null;
    }

    /**
     * Returns the scale set for the item.
     */
    public Vec3F getScale() {
        float[] v = nativeGetScale(getOrionObjectID());
        return (v != null) ? new Vec3F(v) : null;
    }

    /**
     * Returns the set alpha of the item.
     */
    public float getAmpAlpha() {
        return nativeGetAmpAlpha(getOrionObjectID());
    }

    /**
     * Set the constant rotation base offset of this item; null resets it to identity.
     */
    public void setRotationBaseConstantOffset(QuatF rotation) {
        if (rotation != null) {
            nativeSetRotationBaseConstantOffset(getOrionObjectID(),
                    rotation.w, rotation.x, rotation.y, rotation.z);
        } else {
            // Quaternions are passed as w, x, y, z, so (1, 0, 0, 0) is the identity rotation used
            // for null.
            nativeSetRotationBaseConstantOffset(getOrionObjectID(), 1.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Set the constant rotation base rotation of this item; null resets it to identity.
     */
    public void setRotationBaseConstantRotation(QuatF rotation) {
        if (rotation != null) {
            nativeSetRotationBaseConstantRotation(getOrionObjectID(),
                    rotation.w, rotation.x, rotation.y, rotation.z);
        } else {
            nativeSetRotationBaseConstantRotation(getOrionObjectID(), 1.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Set the rotation offset of this item; null resets it to identity.
     */
    public void setRotationOffset(QuatF rotation) {
        if (rotation != null) {
            nativeSetRotationOffset(getOrionObjectID(),
                    rotation.w, rotation.x, rotation.y, rotation.z);
        } else {
            // Same w-first identity as above. All four rotation setters reset on null, while the
            // translation and scale setters ignore null.
            nativeSetRotationOffset(getOrionObjectID(), 1.f, 0.f, 0.f, 0.f);
        }
    }

    /**
     * Set the rotation of this item; null resets it to identity.
     */
    public void setRotation(QuatF rotation) {
        if (rotation != null) {
            nativeSetRotation(getOrionObjectID(),
                    rotation.w, rotation.x, rotation.y, rotation.z);
        } else {
            nativeSetRotation(getOrionObjectID(), 1.f, 0.f, 0.f, 0.f);
        }
    }

    /**
     * Set the yaw rotation of this item
     *
     * @param yawDeg The yaw rotation in degrees.
     */
    public void setRotationYaw(float yawDeg) {
        // Unlike the quaternion setters, this takes a single angle in degrees.
        nativeSetRotationYaw(getOrionObjectID(), yawDeg);
    }

    /**
     * Set the world translation of this item; null is ignored.
     */
    public void setWorldTranslation(Vec3F translation) {
        if (translation != null) {
            nativeSetWorldTranslation(getOrionObjectID(),
                    translation.x, translation.y, translation.z);
        }
    }

    /**
     * Set the scale of this item per axis; null is ignored.
     */
    public void setScale(Vec3F scale) {
        if (scale != null) {
            nativeSetScale(getOrionObjectID(), scale.x, scale.y, scale.z);
        }
    }

    /**
     * Set the uniform scale of this item
     */
    public void setScale(float scale) {
        // The same factor is applied to all three axes; for example, 2 gives (2, 2, 2).
        nativeSetScale(getOrionObjectID(), scale, scale, scale);
    }

    /**
     * Set the alpha of this item
     *
     * @param ampAlpha  alpha in range [0.0, 1.0]
     */
    public void setAmpAlpha(float ampAlpha) {
        // The value is forwarded without clamping to the documented range.
        nativeSetAmpAlpha(getOrionObjectID(), ampAlpha);
    }

    /**
     * The base item requires no contents. Each call returns a new empty set, which subclasses such
     * as OrionPanorama override.
     */
    public Set<OrionContentBase> getRequiredContents() {
        return new HashSet<OrionContentBase>();
    }

    @Override
    public void onRotationBaseControllerBound(QuatF rotationBase) {
        // The rotation base supplied when a controller is bound becomes the constant offset.
        setRotationBaseConstantOffset(rotationBase);
    }

    @Override
    public void onRotationBaseControllerReleased(QuatF rotationBase) {
        // nothing to do here by default
    }

    /**
     * Native interface Java_ callback
     */

    @Override
    public void Java_onRotationBaseControllerBound(
            float qw, float qx, float qy, float qz) {
        // The native callbacks wrap their floats in a QuatF and go through the overridable hooks,
        // so subclasses only need to override the QuatF versions. The QuatF passed here is never
        // null.
        onRotationBaseControllerBound(new QuatF(qw, qx, qy, qz));
    }

    @Override
    public void Java_onRotationBaseControllerReleased(
            float qw, float qx, float qy, float qz) {
        onRotationBaseControllerReleased(new QuatF(qw, qx, qy, qz));
    }

    private native float[] nativeGetRotationBase(int objectID);

    private native float[] nativeGetRotationOffset(int objectID);

    private native float[] nativeGetRotation(int objectID);

    private native float[] nativeGetDirection(int objectID);

    private native float[] nativeGetDirectionBase(int objectID);

    private native float[] nativeGetWorldTranslation(int objectID);

    private native float[] nativeGetScale(int objectID);

    private native float nativeGetAmpAlpha(int objectID);

    private native void nativeSetRotationBaseConstantOffset(
            int objectID, float w, float x, float y, float z);

    private native void nativeSetRotationBaseConstantRotation(
            int objectID, float w, float x, float y, float z);

    private native void nativeSetRotationOffset(
            int objectID, float w, float x, float y, float z);

    private native void nativeSetRotation(
            int objectID, float w, float x, float y, float z);

    private native void nativeSetRotationYaw(int objectID, float yawDeg);

    private native void nativeSetWorldTranslation(int objectID, float x, float y, float z);

    private native void nativeSetScale(int objectID, float x, float y, float z);

    private native void nativeSetAmpAlpha(int objectID, float ampAlpha);
}
