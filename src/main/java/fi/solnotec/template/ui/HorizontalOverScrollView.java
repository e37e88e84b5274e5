package fi.solnotec.template.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import fi.solnotec.spot.R;

/**
 * A HorizontalScrollView whose content can be pulled past either end by at most
 * oslvMaxOverScrollDistance. With oslvSlowEffect on, a drag past an end moves the content only
 * 1/oslvSlowCoefficient of the finger's distance. On release the content returns to the end in
 * oslvAnimationTime milliseconds; with 0 HorizontalScrollView returns it itself.
 */
public class HorizontalOverScrollView extends HorizontalScrollView {

    private int mMaxOverScrollDistance;
    private boolean mSlowEffect;
    private int mAnimationTime;
    private float mSlowCoefficient;
    private ValueAnimator mReturnAnimator;

    public HorizontalOverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverscrollView);
        mMaxOverScrollDistance = a.getDimensionPixelSize(R.styleable.OverscrollView_oslvMaxOverScrollDistance, 0);
        mSlowEffect = a.getBoolean(R.styleable.OverscrollView_oslvSlowEffect, false);
        mAnimationTime = a.getInt(R.styleable.OverscrollView_oslvAnimationTime, 0);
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new touch stops a return still under way, so the finger takes the content where it is.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mReturnAnimator != null) {
            mReturnAnimator.cancel();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int from = getScrollX();
        int to = Math.max(0, Math.min(from, getScrollRange()));
        if (mAnimationTime > 0 && from != to
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // The release reaches HorizontalScrollView as a cancel with the content at the end, so
            // it starts neither a fling nor a return of its own; the return is animated here.
            onOverScrolled(to, getScrollY(), false, false);
            ev.setAction(MotionEvent.ACTION_CANCEL);
            boolean handled = super.onTouchEvent(ev);
            ev.setAction(action);
            onOverScrolled(from, getScrollY(), false, false);

            mReturnAnimator = ValueAnimator.ofInt(from, to);
            mReturnAnimator.setDuration(mAnimationTime);
            mReturnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    onOverScrolled((Integer) animation.getAnimatedValue(), getScrollY(), false, false);
                }
            });
            mReturnAnimator.start();
            return handled;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * @return How far the content scrolls without over-scrolling: its width beyond the visible width.
     */
    private int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }
}
