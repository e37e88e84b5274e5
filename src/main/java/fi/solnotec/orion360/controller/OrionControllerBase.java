package fi.solnotec.orion360.controller;

import fi.solnotec.orion360.OrionObject;
import fi.solnotec.orion360.OrionObjectBase;
import fi.solnotec.util.XmlObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for controllers that bind controllables to a native controller object.
 */
abstract class OrionControllerBase<T extends OrionObject> extends OrionObjectBase implements OrionController<T> {

    /**
     * Subclasses read this list directly; SensorFusion uses its size to decide whether to listen.
     */
    protected List<T> mControllables = new ArrayList<>();


    public OrionControllerBase(int orionObjectType) {
        super(orionObjectType);
    }

    /**
     * Null and already-bound items are ignored; membership uses equals(). The list records every
     * accepted request, and the native call's boolean result does not affect it.
     */
    @Override
    public void bindControllable(T item) {
        if (item != null && !mControllables.contains(item)) {
            mControllables.add(item);
            nativeBindControllable(getOrionObjectID(), item.getOrionObjectID());
        }
    }

    /**
     * Items not in the list are ignored, so releasing twice reaches native once.
     */
    @Override
    public void releaseControllable(T item) {
        if (item != null && mControllables.contains(item)) {
            mControllables.remove(item);
            nativeReleaseControllable(getOrionObjectID(), item.getOrionObjectID());
        }
    }

    /**
     * Returns the parser that reads this controller's settings from XML, or null when the
     * controller has none.
     */
    public XmlObject getXMLParser() {
        return null;
    }

    /**
     * Pushes the controller's Java-side settings to the native object; nothing to push here.
     */
    public void commitNative() {
    }

    private native boolean nativeBindControllable(int orionObjectHandle,
                                      int controllableOrionObjectHandle);

    private native boolean nativeReleaseControllable(int orionObjectHandle,
                                      int controllableOrionObjectHandle);
}
