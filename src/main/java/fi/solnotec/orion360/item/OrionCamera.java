/*
 * Wraps a native camera identified by getOrionObjectID(). The constructor pushes the default
 * projection, field of view, transform and zoom, and each setter forwards its value to native
 * code. Projection, field of view and the viewable-limit flags and angles are also mirrored in
 * Java fields, which the getters read. Zoom and its maximum are read back from native code
 * instead. The synchronized setters update the mirror and the native value under the same lock.
 */
package fi.solnotec.orion360.item;

import android.graphics.RectF;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.controllable.Float1Controllable;
import fi.solnotec.orion360.controller.VariableExporter;

/**
 * A camera that gives the user a view for rendering scenes, with zoom, projection and
 * viewable scene limit settings.
 */
public class OrionCamera extends OrionViewportItem implements Float1Controllable {

    private static final String TAG = "OrionCamera";

    /**
     * Applied as the initial maximum by the constructor.
     */
    public static final float DEFAULT_ZOOM_MAX = 4.f;
    /**
     * Also the lower bound that setZoom enforces.
     */
    public static final float DEFAULT_ZOOM = 1.f;

    /**
     * Variable id passed with the object id to the zoom VariableExporter.
     */
    public static final int VAR_FLOAT1_ZOOM = 10;

    public enum CameraProjection {
        PERSPECTIVE(0),
        ORTHOGRAPHIC(1);

        /**
         * Integer code handed to nativeSetCameraProjection.
         */
        int value;

        CameraProjection(int value) {
            this.value = value;
        }
    }

    // Exports the zoom variable for controllers
    private VariableExporter<Float1Controllable> mZoomExporter;

    private final static int CAMERA_PROJECTION_PERSPECTIVE = 0;
    private final static int CAMERA_PROJECTION_ORTHOGRAPHIC = 1;

    private CameraProjection mCameraProjection = CameraProjection.PERSPECTIVE; // Default
    /**
     * getPerspectiveDFOV returns this mirror rather than a native value, so it tracks only changes
     * made through setPerspectiveDFOVDeg.
     */
    private float mPerspectiveDFOV = 110.f; // Default

    private boolean mViewableSceneLimitEnabledTop = false;
    private boolean mViewableSceneLimitEnabledBottom = false;
    private boolean mViewableSceneLimitEnabledHorizontal = false;
    /**
     * The RectF only stores four limit angles in degrees, written field by field by the limit
     * setters; it is not a screen rectangle.
     */
    private RectF mViewableSceneLimits = new RectF();

    public OrionCamera() {
        // Fixed type code for the base class.
        super(536870913);

        // Pushes each default through its setter so the native camera and the Java mirrors start
        // from the same values.
        setCameraProjection(CameraProjection.PERSPECTIVE);
        setPerspectiveDFOVDeg(110.f);
        setWorldTranslation(new Vec3F(0.f, 0.f, 0.f));
        setScale(new Vec3F(1.f, 1.f, 1.f));
        setRotationOffset(new QuatF(1.f, 0.f, 0.f, 0.f));

        // 1.0 passes the setZoom check, so the default is applied.
        setZoom(DEFAULT_ZOOM);
        setZoomMax(DEFAULT_ZOOM_MAX);
    }

    public float getPerspectiveDFOV() {
        return mPerspectiveDFOV;
    }

    /**
     * Getter for the current zoom value
     */
    public float getZoom() {
        // Queried from native code on every call; no Java copy of zoom exists.
        return nativeGetZoom(getOrionObjectID());
    }

    /**
     * Getter for the zoom maximum
     */
    public float getZoomMax() {
        return nativeGetZoomMax(getOrionObjectID());
    }

    public VariableExporter<Float1Controllable> getZoomExporter() {
        // Created on first use and then reused for every later call.
        if (mZoomExporter == null) {
            mZoomExporter = new VariableExporter<>(getOrionObjectID(), VAR_FLOAT1_ZOOM);
        }
        return mZoomExporter;
    }

    public synchronized void setCameraProjection(CameraProjection proj) {
        mCameraProjection = proj;
        nativeSetCameraProjection(getOrionObjectID(), mCameraProjection.value);
    }

    public synchronized void setPerspectiveDFOVDeg(float dfov) {
        mPerspectiveDFOV = dfov;
        nativeSetPerspectiveDFOVDeg(getOrionObjectID(), mPerspectiveDFOV);
    }

    public synchronized void setZoomMax(float zoomMax) {
        nativeSetZoomMax(getOrionObjectID(), zoomMax);
    }

    public synchronized void setZoom(float zoom) {
        // Values below 1.0 are logged and dropped, leaving the previous zoom: 0.5 is rejected,
        // while 1.0 and 3.0 pass. NaN also fails the comparison and is rejected. Nothing here
        // checks the value against the maximum.
        if (zoom >= DEFAULT_ZOOM) {
            nativeSetZoom(getOrionObjectID(), zoom);
        } else {
            Logger.logW(TAG, "Zoom must be >= 1.0");
        }
    }

    /**
     * Sets the VR camera distance.
     *
     * @param dist The camera distance.
     */
    public void setVRCameraDistance(float dist) {
        // Not synchronized and not mirrored; the value lives only on the native side.
        nativeSetVRCameraDistance(getOrionObjectID(), dist);
    }

    /**
     * Sets the inward angle of the VR cameras.
     *
     * @param inwardAngleDeg The inward angle in degrees.
     */
    public void setVRCameraAngleDeg(float inwardAngleDeg) {
        nativeSetVRCameraAngleDeg(getOrionObjectID(), inwardAngleDeg);
    }

    /**
     * Sets the focal distance of the VR cameras.
     *
     * @param focalDist The focal distance.
     */
    public void setVRCameraFocalDistance(float focalDist) {
        nativeSetVRCameraFocalDistance(getOrionObjectID(), focalDist);
    }

    public boolean isViewableLimitEnabledTop() {
        // Returns the flag mirrored by the matching setter, not a native query.
        return mViewableSceneLimitEnabledTop;
    }

    public boolean isViewableLimitEnabledBottom() {
        return mViewableSceneLimitEnabledBottom;
    }

    public boolean isViewableLimitEnabledHorizontal() {
        return mViewableSceneLimitEnabledHorizontal;
    }

    /**
     * Sets an upper limit where user's view is clamped
     *
     * @param top in degrees
     */
    public synchronized void setViewableSceneLimitTop(boolean enabled, float top) {
        mViewableSceneLimitEnabledTop = enabled;
        // The angle is stored even when enabled is false, then forwarded together with the flag.
        mViewableSceneLimits.top = top;
        nativeSetViewableSceneLimitTop(getOrionObjectID(), enabled, top);
    }

    /**
     * Sets a lower limit where user's view is clamped
     *
     * @param bottom in degrees
     */
    public synchronized void setViewableSceneLimitBottom(boolean enabled, float bottom) {
        mViewableSceneLimitEnabledBottom = enabled;
        mViewableSceneLimits.bottom = bottom;
        nativeSetViewableSceneLimitBottom(getOrionObjectID(), enabled, bottom);
    }

    /**
     * Sets limits left and right where user's view is clamped
     *
     * @param left,right in degrees
     */
    public synchronized void setViewableSceneHorizontalLimits(boolean enabled, float left, float right) {
        mViewableSceneLimitEnabledHorizontal = enabled;
        mViewableSceneLimits.left = left;
        mViewableSceneLimits.right = right;
        // Both angles and the one flag go in a single native call.
        nativeSetViewableSceneLimitHorizontal(getOrionObjectID(), enabled, left, right);
    }

    // Native implementations

    private native float nativeGetZoom(int orionObjectID);

    private native float nativeGetZoomMax(int orionObjectID);

    private native void nativeSetCameraProjection(int orionObjectID, int projection);

    private native void nativeSetPerspectiveDFOVDeg(int orionObjectID, float dfov);

    private native void nativeSetViewableSceneLimitTop(int orionObjectID, boolean enabled, float top);

    private native void nativeSetViewableSceneLimitBottom(int orionObjectID, boolean enabled, float bottom);

    private native void nativeSetViewableSceneLimitHorizontal(int orionObjectID, boolean enabled, float left, float right);

    private native void nativeSetZoom(int orionObjectID, float zoom);

    private native void nativeSetZoomMax(int orionObjectID, float zoomMax);

    private native void nativeSetVRCameraDistance(int orionObjectID, float cameraDistance);

    private native void nativeSetVRCameraAngleDeg(int orionObjectID, float cameraAngleDeg);

    private native void nativeSetVRCameraFocalDistance(int orionObjectID, float focalPointDistance);
}
