/*
 * Declares display click input: a Listener receives single, double and long clicks as a normalized
 * screen position, and the Java_ entry points take the same three events as separate x and y
 * floats.
 */
package fi.solnotec.orion360.controllable;

import fi.solnotec.math.Vec2F;
import fi.solnotec.orion360.OrionObject;

/**
 * Interface to set a DisplayClickable Listener.
 */
public interface DisplayClickable extends OrionObject {

    void setDisplayClickableListener(Listener listener);

    interface Listener {
        void onDisplayClick(Vec2F clickPositionScreenNormalized);
        void onDisplayDoubleClick(Vec2F clickPositionScreenNormalized);
        void onDisplayLongClick(Vec2F clickPositionScreenNormalized);
    }

    void Java_onDisplayClick(float nx, float ny);
    void Java_onDisplayDoubleClick(float nx, float ny);
    void Java_onDisplayLongClick(float nx, float ny);
}
