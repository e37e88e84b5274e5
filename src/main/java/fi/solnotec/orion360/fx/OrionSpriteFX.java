package fi.solnotec.orion360.fx;

import fi.solnotec.orion360.OrionObject;

/**
 * Marker interface for effects that can be applied to sprites.
 */
public interface OrionSpriteFX extends OrionObject {
}
