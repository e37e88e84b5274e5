/*
 * Pinch controller over a Float1Controllable target whose two setters both end in the same native
 * minimum-distance call, keyed by getOrionObjectID().
 */
package fi.solnotec.orion360.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import fi.solnotec.orion360.controllable.Float1Controllable;

public class TouchPincher extends OrionVariableControllerBase<Float1Controllable>
{
    public TouchPincher()
    {
        super(134217736);
    }

    public void setMinimumDistancePx(float pxlDistance)
    {
        nativeSetMinimumDistancePx(getOrionObjectID(), pxlDistance);
    }

    /**
     * Converts density-independent pixels to pixels first and stores nothing in Java, so a later
     * call to either setter replaces the value sent.
     */
    public void setMinimumDistanceDp(Context context, float dpDistance)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android's dp rule is px = dp × densityDpi / 160; for example, 10 dp at densityDpi 480
        // gives 30 px.
        float pxDistance = metrics.densityDpi * dpDistance / 160.0F;

        nativeSetMinimumDistancePx(getOrionObjectID(), pxDistance);
    }

    private native void nativeSetMinimumDistancePx(int ooid, float pxDistance);
}
