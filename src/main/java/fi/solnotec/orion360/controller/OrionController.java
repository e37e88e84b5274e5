package fi.solnotec.orion360.controller;

import fi.solnotec.orion360.OrionObject;

/**
 * Controller that binds and releases controllable objects.
 */
interface OrionController <T extends OrionObject> {

    /**
     * Each bound item stays attached until released with this same controller.
     */
    void bindControllable(T item);
    void releaseControllable(T item);
}
