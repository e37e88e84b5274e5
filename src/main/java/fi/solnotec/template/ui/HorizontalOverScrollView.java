package fi.solnotec.template.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import fi.solnotec.spot.R;

/**
 * A HorizontalScrollView whose content can be pulled past either end by at most
 * oslvMaxOverScrollDistance. With oslvSlowEffect on, a drag past an end moves the content only
 * 1/oslvSlowCoefficient of the finger's distance.
 */
public class HorizontalOverScrollView extends HorizontalScrollView {

    private int mMaxOverScrollDistance;
    private boolean mSlowEffect;
    private float mSlowCoefficient;

    public HorizontalOverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverscrollView);
        mMaxOverScrollDistance = a.getDimensionPixelSize(R.styleable.OverscrollView_oslvMaxOverScrollDistance, 0);
        mSlowEffect = a.getBoolean(R.styleable.OverscrollView_oslvSlowEffect, false);
        mSlowCoefficient = a.getFloat(R.styleable.OverscrollView_oslvSlowCoefficient, 1.0f);
        a.recycle();
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (isTouchEvent && mSlowEffect && mSlowCoefficient > 0 && (scrollX < 0 || scrollX > scrollRangeX)) {
            deltaX = (int) (deltaX / mSlowCoefficient);
        }
        // The limit applies to drags and to flings running past an end alike.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                mMaxOverScrollDistance, maxOverScrollY, isTouchEvent);
    }
}
