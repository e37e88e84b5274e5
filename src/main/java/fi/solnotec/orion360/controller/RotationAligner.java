/*
 * Wraps a native aligner that both controls bound Rotateable objects and is itself Rotateable.
 * Rotation and direction queries read float arrays from native and wrap them, and the align
 * vectors are sent as three floats. Native calls back through the Java_ methods, which build a
 * QuatF and forward it to hook methods that do nothing here.
 */
package fi.solnotec.orion360.controller;

import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.controllable.Rotateable;

/**
 * Java wrapper for native Orion class RotationAligner.
 *
 */
public class RotationAligner extends OrionControllerBase<Rotateable>
        implements Rotateable {

    public RotationAligner() {
        super(134217730);
        // Sets the world align vector (0, -1, 0) at construction, so native has it before any
        // caller sets one.
        setWorldAlignVector(new Vec3F(0, -1, 0));
    }

    @Override
    public QuatF getRotation() {
        // A null array from native yields null rather than a QuatF; the direction getters follow
        // the same rule.
        float[] quat = nativeGetRotation(getOrionObjectID());
        if (quat != null) {
            return new QuatF(quat);
        } else {
            return null;
        }
    }

    @Override
    public Vec3F getDirection() {
        float[] dir = nativeGetDirection(getOrionObjectID());
        if (dir != null) {
            return new Vec3F(dir);
        } else {
            return null;
        }
    }

    @Override
    public Vec3F getDirectionBase() {
        float[] dir = nativeGetDirectionBase(getOrionObjectID());
        if (dir != null) {
            return new Vec3F(dir);
        } else {
            return null;
        }
    }

    public void setWorldAlignVector(Vec3F worldAlignVector) {
        nativeSetWorldAlignVector(getOrionObjectID(), worldAlignVector.x, worldAlignVector.y, worldAlignVector.z);
    }

    public void setDeviceAlignVector(Vec3F deviceAlignVector) {
        nativeSetDeviceAlignVector(getOrionObjectID(), deviceAlignVector.x, deviceAlignVector.y, deviceAlignVector.z);
    }

    /**
     * Converts degrees to radians and rotates AXIS_DOWN about Z: 90 degrees becomes about 1.5708
     * radians before rotateZ.
     */
    public void setDeviceAlignZ(float angleDegrees){
        Vec3F down = Vec3F.AXIS_DOWN.rotateZ((float) Math.toRadians(angleDegrees));
        setDeviceAlignVector(down);
    }


    /////////////////////////////////////////////////////
    //             Called from Orion                   //
    /////////////////////////////////////////////////////

    public void Java_onRotationBaseControllerBound(float w, float x, float y, float z) {
        // Builds the quaternion in w, x, y, z order from the native floats.
        onRotationBaseControllerBound(new QuatF(w, x, y, z));
    }
    public void Java_onRotationBaseControllerReleased(float w, float x, float y, float z) {
        onRotationBaseControllerReleased(new QuatF(w, x, y, z));
    }

    @Override
    public void onRotationBaseControllerBound(QuatF base) {

    }

    @Override
    public void onRotationBaseControllerReleased(QuatF base) {

    }

    private native void nativeSetWorldAlignVector(int handle, float x, float y, float z);

    private native void nativeSetDeviceAlignVector(int handle, float x, float y, float z);

    private native float[] nativeGetRotation(int handle);

    private native float[] nativeGetDirection(int handle);

    private native float[] nativeGetDirectionBase(int handle);
}
