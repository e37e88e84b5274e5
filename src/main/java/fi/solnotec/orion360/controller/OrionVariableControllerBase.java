/*
 * Tracks bindings between this native controller and controllable objects, where each binding is
 * an object plus a variable ID. The Java list is updated only after native reports success, so it
 * mirrors what native accepted. A duplicate bind, or a release of a pair not in the list, returns
 * without any native call.
 */
package fi.solnotec.orion360.controller;

import android.util.Pair;

import fi.solnotec.orion360.OrionObject;
import fi.solnotec.orion360.OrionObjectBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for variable controllers; each binding is a controllable together with a variable ID.
 */
public abstract class OrionVariableControllerBase<T extends OrionObject> extends OrionObjectBase {
    /**
     * Pairs of object and variable ID; one object may appear several times with different IDs.
     */
    protected List<Pair<T, Integer>> mControllables = new ArrayList<>();

    public OrionVariableControllerBase(int orionObjectType) {
        super(orionObjectType);
    }

    public void bindControllable(T item, int varID) {
        if (item != null) {
            Iterator<Pair<T, Integer>> iterator = mControllables.iterator();
            while (iterator.hasNext()) {
                Pair<T, Integer> controllable = iterator.next();
                // Matches by identity on the object and by value on the ID: binding (a, 1) then
                // (a, 2) keeps two entries, while a second (a, 1) returns here.
                if (controllable.first == item && controllable.second == varID) return;
            }
            boolean success = nativeBindControllable(getOrionObjectID(), item.getOrionObjectID(), varID);
            if (success) {
                mControllables.add(new Pair<T, Integer>(item, varID));
            }
        }
    }

    public void releaseControllable(T item, int varID) {
        if (item != null) {
            Iterator<Pair<T, Integer>> iterator = mControllables.iterator();
            while (iterator.hasNext()) {
                Pair<T, Integer> controllable = iterator.next();
                if (controllable.first == item && controllable.second == varID) {
                    boolean success = nativeReleaseControllable(getOrionObjectID(), item.getOrionObjectID(), varID);
                    if (success) {
                        mControllables.remove(controllable);
                    }
                    // Returns after the first match even when native fails, leaving the pair in
                    // the list.
                    return;
                }
            }
        }
    }

    private native boolean nativeBindControllable(int orionObjectHandle,
                                      int controllableOrionObjectHandle, int varID);

    private native boolean nativeReleaseControllable(int orionObjectHandle,
                                      int controllableOrionObjectHandle, int varID);
}
