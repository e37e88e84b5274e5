package fi.solnotec.orion360.fx;

import fi.solnotec.math.Vec2F;
import fi.solnotec.orion360.OrionObjectBase;

/**
 * A geometric filter which attempts to compensate for fisheye distortion.
 */
public class FisheyeDistortionRemoverFX extends OrionObjectBase implements OrionSpriteFX {

    /**
     * All settings live on the native side under this object's ID. Nothing is cached in Java, so
     * there are no getters.
     */
    public FisheyeDistortionRemoverFX() {
        super(524290);
    }

    /**
     * Sets which point of the input frame becomes the new origin.
     *
     * @param origin The new origin.
     */
    public void setOrigin(Vec2F origin) {
        // A null origin throws NullPointerException here, unlike the PieTextureFilter setters,
        // which ignore null.
        nativeSetOrigin(getOrionObjectID(), origin.x, origin.y);
    }

    /**
     * Sets the fisheye warp focus. Controls the strength of the filter.
     *
     * @param focus The focus value.
     */
    public void setFocus(float focus) {
        nativeSetFocus(getOrionObjectID(), focus);
    }

    /**
     * Sets the scale of the filter.
     *
     * @param focus The scale value.
     */
    public void setScale(float focus) {
        // The value is forwarded unchanged as the native scale.
        nativeSetScale(getOrionObjectID(), focus);
    }


    // Native methods

    private native void nativeSetOrigin(int orionObjectID, float x, float y);

    private native void nativeSetFocus(int orionObjectID, float focus);

    private native void nativeSetScale(int orionObjectID, float scale);

}
