/*
 * Controller over an OrionObject target that only fixes its base-class constructor argument.
 */
package fi.solnotec.orion360.controller;

import fi.solnotec.orion360.OrionObject;

public class TouchClickListener extends OrionControllerBase<OrionObject>
{
    public TouchClickListener()
    {
        super(134217735);
    }
}
