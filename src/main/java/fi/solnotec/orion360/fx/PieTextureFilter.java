/*
 * Configures a native pie-shaped sprite mask through the id from getOrionObjectID(). Each setter
 * converts its arguments to plain floats or booleans and forwards them at once, with no state kept
 * in Java. The setters that take a Vec2F skip the call for null, and the colour setters unpack a
 * packed ARGB int into four floats from 0 to 1.
 */
package fi.solnotec.orion360.fx;

import android.graphics.Color;

import fi.solnotec.math.Vec2F;
import fi.solnotec.orion360.OrionObjectBase;
import fi.solnotec.orion360.controllable.Float1Controllable;

/**
 * Pie shaped mask texture for sprites.
 */
public class PieTextureFilter extends OrionObjectBase implements OrionSpriteFX, Float1Controllable {
    public static final int VAR_ANIM_PROGRESS = 1;

    public PieTextureFilter() {
        // Hands a fixed type code to OrionObjectBase.
        super(524289);
    }

    public void setPieOrigin(Vec2F origin) {
        // A null origin is ignored without a warning, leaving whatever value the native side
        // already holds.
        if (origin != null) {
            nativeSetPieOrigin(getOrionObjectID(), origin.x, origin.y);
        }
    }

    public void setPieHalf1Normal(Vec2F pieHalf1Normal) {
        if (pieHalf1Normal != null) {
            nativeSetPieHalf1Normal(getOrionObjectID(), pieHalf1Normal.x, pieHalf1Normal.y);
        }
    }

    public void setPieHalf2Normal(Vec2F pieHalf2Normal) {
        if (pieHalf2Normal != null) {
            nativeSetPieHalf2Normal(getOrionObjectID(), pieHalf2Normal.x, pieHalf2Normal.y);
        }
    }

    /**
     * Both values are forwarded unchanged; no range check happens here.
     */
    public void setPieSector(float rad1, float rad2) {
        nativeSetPieSector(getOrionObjectID(), rad1, rad2);
    }

    public void setAmpColorIn(int color) {
        // Each 0–255 channel is scaled to 0.0–1.0; for example, a red of 128 becomes about 0.502.
        // Alpha comes from the top byte of the packed int and is passed last.
        final float r_255 = Color.red(color) / 255.f;
        final float g_255 = Color.green(color) / 255.f;
        final float b_255 = Color.blue(color) / 255.f;
        final float a_255 = Color.alpha(color) / 255.f;
        nativeSetAmpColorIn(getOrionObjectID(), r_255, g_255, b_255, a_255);
    }
    /**
     * Uses the same conversion as setAmpColorIn, sent to the other native setter.
     */
    public void setAmpColorOut(int color) {
        final float r_255 = Color.red(color) / 255.f;
        final float g_255 = Color.green(color) / 255.f;
        final float b_255 = Color.blue(color) / 255.f;
        final float a_255 = Color.alpha(color) / 255.f;
        nativeSetAmpColorOut(getOrionObjectID(), r_255, g_255, b_255, a_255);
    }

    public void setUnionMode(boolean unionMode) {
        nativeSetUnionMode(getOrionObjectID(), unionMode);
    }

    /**
     * The angles go to the native side in degrees, unconverted.
     */
    public void setAnimAngle1(float angle1StartDeg, float angle1EndDeg) {
        nativeSetAnimAngle1(getOrionObjectID(), angle1StartDeg, angle1EndDeg);
    }

    public void setAnimAngle2(float angle2StartDeg, float angle2EndDeg) {
        nativeSetAnimAngle2(getOrionObjectID(), angle2StartDeg, angle2EndDeg);
    }

    /**
     * @param progress The animation progress.
     */
    public void setAnimationProgress(float progress) {
        // Progress is forwarded without clamping.
        nativeSetAnimationProgress(getOrionObjectID(), progress);
    }

    // Native methods

    private native void nativeSetPieOrigin(int orionObjectID, float x, float y);
    /**
     * Every native call takes the object id first, so the native side can find this object.
     */
    private native void nativeSetPieHalf1Normal(int orionObjectID, float x, float y);
    private native void nativeSetPieHalf2Normal(int orionObjectID, float x, float y);

    private native void nativeSetPieSector(int orionObjectID, float rad1, float rad2);
    private native void nativeSetAmpColorIn(int orionObjectID, float r, float g, float b, float a);
    private native void nativeSetAmpColorOut(int orionObjectID, float r, float g, float b, float a);

    private native void nativeSetUnionMode(int orionObjectID, boolean unionMode);
    private native void nativeSetAnimAngle1(int orionObjectID, float animAngle1StartDeg, float animAngle1EndDeg);
    private native void nativeSetAnimAngle2(int orionObjectID, float animAngle2StartDeg, float animAngle2EndDeg);
    private native void nativeSetAnimationProgress(int orionObjectID, float progress01);
}
