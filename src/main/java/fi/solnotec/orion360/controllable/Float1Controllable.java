package fi.solnotec.orion360.controllable;

import fi.solnotec.orion360.OrionObject;

/**
 * This interface specifies that the class can take float variable controller bindings,
 * such as {@link fi.solnotec.orion360.controller.FrameAnimator}.
 */
public interface Float1Controllable  extends OrionObject {
}
