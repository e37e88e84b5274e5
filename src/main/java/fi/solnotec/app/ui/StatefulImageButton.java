/*
 * An image button that steps through a list of image resources, and optionally matching background
 * resources, on each click, wrapping back to the first after the last. The setters store copies of
 * the arrays and reapply the current state through updateState, which wraps the index by the image
 * count. Clicks do nothing until a non-empty image list is set, and the listener receives the
 * wrapped index.
 */
package fi.solnotec.app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.Arrays;

public class StatefulImageButton extends ImageButton implements View.OnClickListener {
    protected int mStateIndex = 0;
    protected OnStateChangeListener mListener = null;
    // Supported states
    protected int[] mStateImageResources;
    protected int[] mStateBackgroundResources;

    // Constructor
    public StatefulImageButton(Context context) {
        super(context);
        init();
    }

    public StatefulImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatefulImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StatefulImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The button registers itself as its own click listener, so a caller's later
        // setOnClickListener replaces the state cycling.
        this.setOnClickListener(this);
    }

    /**
     * Indices at or above the image count wrap in updateState; for example, 5 with three images
     * becomes 2.
     */
    public void setState(int state) {
        mStateIndex = state;
        updateState();
    }

    public void setStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    public void setStateImageResources(int... resources) {
        // Copying keeps later changes to the caller's array from affecting the stored states.
        mStateImageResources = Arrays.copyOf(resources, resources.length);
        updateState();
    }

    public void setStateBackgroundResources(int... resources) {
        mStateBackgroundResources = Arrays.copyOf(resources, resources.length);
        updateState();
    }

    @Override
    public void onClick(View view) {
        if ((mStateImageResources != null) && (mStateImageResources.length != 0)) {
            // The listener gets the index after wrapping; for example, with three images, a click
            // at index 2 gives 3, updateState makes it 0, and 0 is reported.
            mStateIndex++;
            updateState();
            if (mListener != null) {
                mListener.onStateChanged(this, mStateIndex);
            }
        }
    }

    public interface OnStateChangeListener {
        public void onStateChanged(StatefulImageButton button, int index);
    }

    public void updateState() {
        if ((mStateImageResources != null) && (mStateImageResources.length != 0)) {
            // Make sure index does not overflow
            mStateIndex = mStateIndex % mStateImageResources.length;
            // Update states
            if ((mStateImageResources != null) && (mStateIndex < mStateImageResources.length)) {
                setImageResource(mStateImageResources[mStateIndex]);
            }
            // A background list shorter than the image list leaves the background unchanged for
            // indices past its end.
            if ((mStateBackgroundResources != null) && (mStateIndex < mStateBackgroundResources.length)) {
                setBackgroundResource(mStateBackgroundResources[mStateIndex]);
            }
        }
    }
}
