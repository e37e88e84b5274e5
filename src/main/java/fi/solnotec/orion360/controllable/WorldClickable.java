package fi.solnotec.orion360.controllable;

import fi.solnotec.math.Vec2F;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionObject;

/**
 * Interface to set a WorldClickable Listener.
 */
public interface WorldClickable extends OrionObject {

    void setWorldClickableListener(Listener listener);

    interface Listener {
        void onWorldClick(Vec2F display, Vec3F camera, Vec3F world, Vec3F model);
        void onWorldDoubleClick(Vec2F display, Vec3F camera, Vec3F world, Vec3F model);
        void onWorldLongClick(Vec2F display, Vec3F camera, Vec3F world, Vec3F model);
    }

    /**
     * Native-side entry points with the click as floats: display x, y, then camera, world and
     * model x, y, z; the Listener methods receive the same values as vectors.
     */
    void Java_onWorldClick(float dx, float dy, float cx, float cy, float cz,
                           float wx, float wy, float wz, float mx, float my, float mz);
    void Java_onWorldDoubleClick(float dx, float dy, float cx, float cy, float cz,
                                 float wx, float wy, float wz, float mx, float my, float mz);
    void Java_onWorldLongClick(float dx, float dy, float cx, float cy, float cz,
                               float wx, float wy, float wz, float mx, float my, float mz);
}
