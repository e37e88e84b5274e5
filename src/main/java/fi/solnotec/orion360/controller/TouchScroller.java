/*
 * Scroll controller over a Scrollable target. Each public setter passes its arguments unchanged to
 * a matching native method, keyed by the ID from getOrionObjectID(). No Java-side state is kept,
 * so nothing can be read back from this class.
 */
package fi.solnotec.orion360.controller;

import fi.solnotec.orion360.controllable.Scrollable;

public class TouchScroller extends OrionControllerBase<Scrollable>
{
    public TouchScroller()
    {
        super(134217734);
    }


    public void setDragEnabled(boolean enabled)
    {
        nativeSetDragEnabled(getOrionObjectID(), enabled);
    }

    public void setSlideParams(float speedTransfer, float speedLimit)
    {
        nativeSetSlideParams(getOrionObjectID(), speedTransfer, speedLimit);
    }

    /**
     * Sets the translation directly; no clamping to the translation limits is done on the Java
     * side.
     */
    public void setTranslation(float translationX, float translationY)
    {
        nativeSetTranslation(getOrionObjectID(), translationX, translationY);
    }

    /**
     * Arguments go to the native call in the order minX, minY, maxX, maxY, and no check that each
     * min is below its max is made here.
     */
    public void setTranslationLimits(float minX, float minY, float maxX, float maxY)
    {
        nativeSetTranslationLimits(getOrionObjectID(), minX, minY, maxX, maxY);
    }

    public void setTranslationStep(float stepX, float stepY)
    {
        nativeSetTranslationStep(getOrionObjectID(), stepX, stepY);
    }

    /**
     * All four coefficients are passed through without any range checks in Java.
     */
    public void setGravityCoeffs(float maxDistance, float baseCoeff, float accCoeff, float decCoeff)
    {
        nativeSetGravityCoeffs(getOrionObjectID(), maxDistance, baseCoeff, accCoeff, decCoeff);
    }


    private native void nativeSetDragEnabled(int ooid, boolean isEnabled);
    private native void nativeSetSlideParams(int ooid, float speedTransfer, float speedLimit);
    private native void nativeSetGravityCoeffs(int ooid, float maxDistance, float baseCoeff,
            float accCoeff, float decCoeff);
    private native void nativeSetTranslation(int ooid, float translationX, float translationY);
    private native void nativeSetTranslationLimits(int ooid, float minX, float minY, float maxX, float maxY);
    private native void nativeSetTranslationStep(int ooid, float stepX, float stepY);
}
