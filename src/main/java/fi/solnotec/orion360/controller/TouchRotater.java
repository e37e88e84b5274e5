/*
 * Rotation controller over a Rotateable target that is also a Float1Controllable; it holds no
 * logic beyond its constants.
 */
package fi.solnotec.orion360.controller;

import fi.solnotec.orion360.controllable.Float1Controllable;
import fi.solnotec.orion360.controllable.Rotateable;

public class TouchRotater extends OrionControllerBase<Rotateable> implements Float1Controllable
{
    public static final int VAR_FLOAT1_SCALE = 10;
    public static final int VAR_FLOAT1_SCALE_INVERSE = 11;

    public TouchRotater()
    {
        super(134217733);
    }
}
