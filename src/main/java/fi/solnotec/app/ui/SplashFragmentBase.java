/*
 * Shows a splash screen and decides when to dismiss it, using a minimum and maximum display time
 * read from resources, a progress count supplied by the host, and an optional continue button.
 * onAttach takes the activity as listener and reads the timings, onCreateView builds the views and
 * loads four animations, onResume starts the in animation and posts the timers, and onPause
 * cancels them. Each dismissal goes through removeSplash, which either plays the out animation and
 * notifies the listener when it ends, or notifies at once. When the continue button is enabled,
 * the timer and progress paths show the button instead, and a click on it calls removeSplash.
 */
package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;

public class SplashFragmentBase extends android.app.Fragment {
    protected static final String TAG = SplashFragmentBase.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG;
    protected Context mContext;
    protected View mRootView;
    protected View mMainContainer;
    protected ImageView mLogo;
    protected View mContinueButton;
    /**
     * When true, the timer and progress paths show the continue button instead of dismissing, so
     * only a button click reaches removeSplash; showContinueButton and hideContinueButton do
     * nothing while false.
     */
    protected boolean mHasContinueButton = false;
    protected ProgressBar mProgress;
    protected SplashListener mListener;
    protected Animation mAnimationSplashIn = null;
    protected Animation mAnimationSplashOut = null;
    protected Animation mAnimationContinueButtonIn = null;
    protected Animation mAnimationContinueButtonOut = null;
    // Progress
    protected int mTotalProgress = 100;
    /**
     * Last value passed to updateProgress, compared with mTotalProgress to decide completion; with
     * a total of 100, any value of 100 or more counts as complete.
     */
    protected int mCurrentProgress = 0;
    // Display timer
    protected int mMinDisplayTimeMs = 2000;
    /**
     * A value of zero or below means there is no maximum, because onResume posts the max timer
     * only when this is positive; onAttach replaces both defaults with resource values.
     */
    protected int mMaxDisplayTimeMs = -1;
    /**
     * Reset to false in onResume before each timer is posted, so the flags reflect only the
     * current resumed period.
     */
    protected boolean mMinDisplayTimePassed = false;
    protected boolean mMaxDisplayTimePassed = false;
    /**
     * Sets the flag before calling the hook, so updateProgress already sees the minimum as passed
     * when the hook or later calls check it.
     */
    protected Runnable mMinDisplayTimeRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.logF();
            mMinDisplayTimePassed = true;
            onMinDisplayTime();
        }
    };
    protected Runnable mMaxDisplayTimeRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.logF();
            mMaxDisplayTimePassed = true;
            onMaxDisplayTime();
        }
    };
    /**
     * Handlers created with no Looper argument bind to the Looper of the thread running the
     * constructor, so the runnables run on that thread.
     */
    protected Handler mMinDisplayTimeHandler;
    protected Handler mMaxDisplayTimeHandler;

    // Constructor
    public SplashFragmentBase() {
        Logger.logF();
        mMinDisplayTimeHandler = new Handler();
        mMaxDisplayTimeHandler = new Handler();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();
        // listener
        try {
            // If the activity does not implement SplashListener, this only logs and mListener
            // stays null, so OnSplashReady is never delivered.
            mListener = (SplashListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement interface SplashListener!");
        }
        // display time
        mMinDisplayTimeMs = activity.getResources().getInteger(R.integer.splash_min_display_time_ms);
        // These resource values overwrite anything a subclass constructor set, which is why
        // SplashFragmentProgress resets the maximum again after calling this method.
        mMaxDisplayTimeMs = activity.getResources().getInteger(R.integer.splash_max_display_time_ms);
        // context
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_splash, container, false);
        mMainContainer = mRootView.findViewById(R.id.main_container);
        mLogo = (ImageView) mRootView.findViewById(R.id.logo);

        if (getActivity() != null) {
            // Looks up a drawable whose name is stored in a string resource; getIdentifier returns
            // 0 when no drawable has that name, and the layout's own logo then stays.
            int identifier = getResources().getIdentifier(
                    getResources().getString(R.string.splash_logo_resource_name),
                    "drawable", getActivity().getPackageName());
            if (identifier != 0) {
                mLogo.setImageResource(identifier);
            }
        }
        if (getActivity() != null) {
            int identifier = getResources().getIdentifier(
                    getResources().getString(R.string.splash_background_resource_name),
                    "drawable", getActivity().getPackageName());
            Logger.logD(TAG, "identifier: " + identifier);
            if (identifier != 0) {
                mRootView.setBackgroundResource(identifier);
            }
        }

        // Continue Button
        mContinueButton = mRootView.findViewById(R.id.button_continue);
        // The layout may omit the button, in which case findViewById returns null and no click
        // handler is set.
        if (mContinueButton != null) {
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.logF();
                    removeSplash();
                }
            });
        }

        // Progressbar
        RelativeLayout progressContainer = (RelativeLayout) mRootView.findViewById(R.id.progress_container);
        mProgress = (ProgressBar) inflater.inflate(R.layout.splash_progressbar, progressContainer, false);
        progressContainer.addView(mProgress);
        // Visibility is decided once, from the value at view creation. For example, the timer and
        // button subclasses set -1 in their constructors, so the container is GONE, and a later
        // setTotalProgress does not show it.
        progressContainer.setVisibility(mTotalProgress > 0 ? View.VISIBLE : View.GONE);

        // Animations
        mAnimationSplashIn = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_in);
        mAnimationSplashIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logV(TAG, "Animation 'in' start");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger.logV(TAG, "Animation 'in' repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logV(TAG, "Animation 'in' end");
            }
        });

        // The end of this animation is where the listener is told the splash is done when
        // animating out.
        mAnimationSplashOut = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_out);
        mAnimationSplashOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logV(TAG, "Animation 'out' start");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger.logV(TAG, "Animation 'out' repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logV(TAG, "Animation 'out' end");
                if (mListener != null) {
                    mListener.OnSplashReady();
                }
            }
        });

        // Animation : Continue Button
        mAnimationContinueButtonIn = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_continue_button_in);
        mAnimationContinueButtonIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logV(TAG, "Animation 'Continue button in' start");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger.logV(TAG, "Animation 'Continue button in' repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logV(TAG, "Animation 'Continue button in' end");
            }
        });
        mAnimationContinueButtonOut = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_continue_button_out);
        mAnimationContinueButtonOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logV(TAG, "Animation 'Continue button out' start");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger.logV(TAG, "Animation 'Continue button out' repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logV(TAG, "Animation 'Continue button out' end");
                // The button is hidden only when its out animation ends, so it stays visible while
                // the animation plays.
                mContinueButton.setVisibility(View.GONE);
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();

        // Runs on every resume, so after a pause both timers restart from zero rather than
        // continuing.
        if (getResources().getBoolean(R.bool.splash_animate_in)) {
            startSplashInAnimation();
        }

        if (mMinDisplayTimeMs > 0) {
            Logger.logV(TAG, "Observing minimum display time: " + mMinDisplayTimeMs);
            mMinDisplayTimePassed = false;
            mMinDisplayTimeHandler.postDelayed(mMinDisplayTimeRunnable, mMinDisplayTimeMs);
        }
        if (mMaxDisplayTimeMs > 0) {
            // The maximum must be longer than the minimum. For example, min 2000 and max 1500 only
            // log a warning, and no max timer is posted.
            if (mMaxDisplayTimeMs > mMinDisplayTimeMs) {
                Logger.logV(TAG, "Observing maximum display time: " + mMaxDisplayTimeMs);
                mMaxDisplayTimePassed = false;
                mMaxDisplayTimeHandler.postDelayed(mMaxDisplayTimeRunnable, mMaxDisplayTimeMs);
            } else {
                Logger.logW(TAG, "Display time: max not longer than min!");
            }
        }
    }

    @Override
    public void onPause() {
        Logger.logF();
        // Cancels pending timers so the hooks cannot dismiss the splash while the fragment is
        // paused.
        mMinDisplayTimeHandler.removeCallbacks(mMinDisplayTimeRunnable);
        mMaxDisplayTimeHandler.removeCallbacks(mMaxDisplayTimeRunnable);

        super.onPause();
    }

    @Override
    public void onDetach() {
        Logger.logF();
        mListener = null;
        super.onDetach();
    }

    /**
     * Dismisses only if progress is complete or not tracked. For example, with total 100 and
     * current 60 nothing happens here, and a later updateProgress(100) sees the passed flag and
     * dismisses.
     */
    protected void onMinDisplayTime() {
        Logger.logF();
        // A negative total progress means progress is not tracked
        if ((mCurrentProgress >= mTotalProgress) || (mTotalProgress < 0)) {
            if (mHasContinueButton) {
                showContinueButton(true);
            } else {
                removeSplash();
            }
        }
    }

    /**
     * Ignores progress entirely; reaching the maximum always ends the wait.
     */
    protected void onMaxDisplayTime() {
        Logger.logF();
        if (mHasContinueButton) {
            showContinueButton(true);
        } else {
            removeSplash();
        }
    }

    /**
     * The bar's maximum changes only on the next updateProgress call, which is what applies it to
     * mProgress.
     */
    public void setTotalProgress(int progress) {
        Logger.logF();
        mTotalProgress = progress;
    }

    /**
     * Needs onCreateView to have run, since it writes to mProgress. For example, with min 2000 not
     * yet passed, updateProgress(100) at total 100 only updates the bar, and onMinDisplayTime
     * dismisses later.
     */
    public void updateProgress(int progress) {
        Logger.logF();
        mCurrentProgress = progress;
        mProgress.setMax(mTotalProgress);
        mProgress.setProgress(mCurrentProgress);
        // A minimum of zero or less means there is no minimum wait.
        if (((mMinDisplayTimeMs <= 0) || mMinDisplayTimePassed) && (mCurrentProgress >= mTotalProgress)) {
            if (mHasContinueButton) {
                showContinueButton(true);
            } else {
                removeSplash();
            }
        }
    }

    public void showContinueButton(boolean animate) {
        Logger.logF();
        // The visibility check keeps repeated calls, such as from both timers, from restarting the
        // in animation.
        if (mHasContinueButton && (mContinueButton.getVisibility() != View.VISIBLE)) {
            mContinueButton.setVisibility(View.VISIBLE);
            if (animate) {
                mContinueButton.startAnimation(mAnimationContinueButtonIn);
            }
        }
    }

    public void hideContinueButton(boolean animate) {
        Logger.logF();
        if (mHasContinueButton && (mContinueButton.getVisibility() == View.VISIBLE)) {
            if (animate) {
                // With animation, GONE is set by the out animation's end listener rather than
                // here.
                mContinueButton.startAnimation(mAnimationContinueButtonOut);
            } else {
                mContinueButton.setVisibility(View.GONE);
            }
        }
    }

    public void startSplashInAnimation() {
        Logger.logF();
        mMainContainer.startAnimation(mAnimationSplashIn);
    }

    public void startSplashOutAnimation() {
        Logger.logF();
        mMainContainer.startAnimation(mAnimationSplashOut);
    }

    public void removeSplash() {
        Logger.logF();
        // A resource flag chooses between animating out, where the listener is notified at
        // animation end, and notifying at once.
        if (getResources().getBoolean(R.bool.splash_animate_out)) {
            startSplashOutAnimation();
        } else if (mListener != null) {
            mListener.OnSplashReady();
        }
    }

    /**
     * The interface for those Activities that wish to get informed
     * when a specific action has been performed in this Fragment.
     */
    public interface SplashListener {
        public void OnSplashReady();
    }
}
