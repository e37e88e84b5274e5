/*
 * Adds no members to OrionObject; implementing it only tags a type.
 */
package fi.solnotec.orion360.controllable;

import fi.solnotec.orion360.OrionObject;

public interface SphereTranslatable extends OrionObject {

}
