package fi.solnotec.orion360.controllable;

import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionObject;

/**
 * Interface for all rotatable objects. The view direction can be queried by {@link #getDirection()}
 * and the rotation by {@link #getRotation()}.
 */
public interface Rotateable extends OrionObject {
    /**
     * Returns the current rotation from the default view direction.
     * @return Current rotation from default view direction.
     */
    QuatF getRotation();

    /**
     * Returns the current view direction.
     * @return Current view direction.
     */
    Vec3F getDirection();

    /**
     * Return current base direction.
     * @return Current base direction.
     */
    Vec3F getDirectionBase();

    /**
     * Called when the base change occur.
     * (e.g. when enabling a base controller).
     */
    void onRotationBaseControllerBound(QuatF base);
    /**
     * Counterpart of the bound callback, receiving the base when the base controller is released.
     */
    void onRotationBaseControllerReleased(QuatF base);
    /**
     * Float variants carry the base quaternion as separate w, x, y, z values; RotationAligner
     * wraps them into a QuatF and forwards to the methods above.
     */
    void Java_onRotationBaseControllerBound(float w, float x, float y, float z);
    void Java_onRotationBaseControllerReleased(float w, float x, float y, float z);
}
