/*
 * Links one variable of a parent object, fixed by the two IDs given at construction, to variables
 * of other objects. It does this by passing both ID pairs to native bind and release calls.
 */
package fi.solnotec.orion360.controller;

import fi.solnotec.orion360.OrionObject;

public class VariableExporter<T extends OrionObject>
{
    private int mParentOoid;
    private int mParentVarID;

    public VariableExporter(int parentOoid, int parentVarID)
    {
        mParentOoid = parentOoid;
        mParentVarID = parentVarID;
    }

    /**
     * A null item is skipped silently; otherwise the item's object ID and varID are paired with
     * the stored parent IDs.
     */
    public void bindVariableImporter(T item, int varID)
    {
        if (item != null)
        {
            nativeBindVariableImporter(mParentOoid, mParentVarID, item.getOrionObjectID(), varID);
        }
    }

    /**
     * Uses the same null skip and the same four IDs as bindVariableImporter, so a release takes
     * the item and varID that were bound.
     */
    public void releaseControllable(T item, int varID)
    {
        if (item != null)
            nativeReleaseVariableImporter(mParentOoid, mParentVarID, item.getOrionObjectID(), varID);
    }


    private native void nativeBindVariableImporter(int parentOoid, int parentVarID,
            int itemOoid, int itemVarID);

    private native void nativeReleaseVariableImporter(int parentOoid, int parentVarID,
            int itemOoid, int itemVarID);
}
