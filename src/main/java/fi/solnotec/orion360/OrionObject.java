/*
 * Interface for objects that report an ID and a type, and carry a floating-reference flag.
 */
package fi.solnotec.orion360;

public interface OrionObject {
    int getOrionObjectID();

    int getOrionObjectType();

    boolean isFloatingReference();

    void setFloatingReference(boolean isFloating);
}
