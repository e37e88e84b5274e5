/*
 * Wraps a native frame animator that Float1Controllable variables can be bound to through the
 * variable-controller base with a variable ID; each setter forwards its value to the native object
 * identified by getOrionObjectID().
 */
package fi.solnotec.orion360.controller;

import fi.solnotec.orion360.controllable.Float1Controllable;

public class FrameAnimator extends OrionVariableControllerBase<Float1Controllable> {

    /**
     * Native receives the ordinal, so CLAMP is 0, MIRROR 1 and REPEAT 2; reordering the constants
     * changes the mode native sees.
     */
    public enum Wrapping {
        CLAMP,
        MIRROR,
        REPEAT,
    }

    public FrameAnimator() {
        super(134217739);
    }

    public void setAnimationEnabled(boolean enabled) {
        nativeSetAnimationEnabled(getOrionObjectID(), enabled);
    }

    public void setAnimationLength(int lengthInFrames) {
        nativeSetAnimationLength(getOrionObjectID(), lengthInFrames);
    }

    public void setWrappingMode(Wrapping wrappingMode) {
        nativeSetWrappingMode(getOrionObjectID(), wrappingMode.ordinal());
    }

    public void setAnimationFrame(int frameAfterStart) {
        nativeSetAnimationFrame(getOrionObjectID(), frameAfterStart);
    }

    private native void nativeSetAnimationEnabled(int handle, boolean enabled);
    private native void nativeSetAnimationLength(int handle, int lengthInFrames);
    private native void nativeSetWrappingMode(int handle, int mode);
    private native void nativeSetAnimationFrame(int handle, int frameAfterStart);

}
