/*
 * Declares callbacks for translation changes, limits and steps; each Java_ variant carries the
 * same position as two floats rather than a Vec2F.
 */
package fi.solnotec.orion360.controllable;

import fi.solnotec.math.Vec2F;
import fi.solnotec.orion360.OrionObject;

public interface Scrollable extends OrionObject {
    void onTranslationChanged(Vec2F position);
    void onTranslationLimitReached(Vec2F position);
    void onTranslationStepReached(Vec2F position);
    void Java_onTranslationChanged(float posX, float posY);
    void Java_onTranslationLimitReached(float posX, float posY);
    void Java_onTranslationStepReached(float posX, float posY);
}
