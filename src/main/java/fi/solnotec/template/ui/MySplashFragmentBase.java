/*
 * Shows a configurable splash screen and tells the host activity through SplashListener when it
 * may be dismissed. onAttach reads the minimum and maximum display times from resources, and
 * onCreateView builds the logo, background, continue button, progress bar and four animations.
 * onResume posts two timed runnables, and onPause cancels them. The splash ends once the minimum
 * time has passed with progress complete, or once the maximum time expires; it ends either through
 * removeSplash or, when mHasContinueButton is set, by revealing the continue button, whose click
 * calls removeSplash. removeSplash either plays the out animation, whose end notifies the
 * listener, or notifies the listener directly.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import fi.solnotec.app.ui.ImageContentView;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.settingmodel.SplashScreenItem;

/*
 * Base class for MySplashFragments. Which are extended for MySplashFragmentTimer and MySplashFragmentButton   
 */
public class MySplashFragmentBase extends Fragment {

	/** Debugging */
	@SuppressWarnings("unused")
	protected static final String TAG = MySplashFragmentBase.class.getSimpleName();
	
    /** FragmentManager tag for instantiating fragment objects */
    public static final String TAG_FRAGMENT = TAG;
    
    protected Context mContext;
	
	/**
	 * Host activity cast in onAttach; it stays null if the activity does not implement
	 * SplashListener and is cleared in onDetach, so both call sites check it for null before
	 * notifying.
	 */
	protected SplashListener mListener;

	/** Root view */
	protected View mRootView;
	
	/** Main container view */
	protected View mMainContainer;
	
	/** Logo image view */
	protected ImageView mLogo;
	
	/** Continue button image view */
	protected ImageView mContinueButton;
	
	/** Progress */
	protected ProgressBar mProgress;
	
	/** Has continue button */
	protected boolean mHasContinueButton = false;
	
	/** Animation for splash 'in'*/
	protected Animation mAnimationSplashIn = null;
	
	/** Animation for splash 'out' */
	protected Animation mAnimationSplashOut = null;
	
	/** Animation for continue button 'in'*/
	protected Animation mAnimationContinueButtonIn = null;
	
	/** Animation for continue button 'out' */
	protected Animation mAnimationContinueButtonOut = null;
	
	/** Total progress */
	protected int mTotalProgress = 100;
	
	/** Current progress */
	protected int mCurrentProgress = 0;
	
	/** Minimum display time */
	protected int mMinDisplayTimeMs = 2000;
	
	/** Maximum display time. -1 for unlimited */
	protected int mMaxDisplayTimeMs = -1;
	
	/** Whether minimum and maximum display times have passed */
	@SuppressWarnings("unused")
	protected boolean mMinDisplayTimePassed = false;
	/**
	 * Set true by the timer runnables and reset to false in onResume only when the matching timer
	 * is actually posted; updateProgress reads mMinDisplayTimePassed to decide whether a completed
	 * progress may end the splash at once.
	 */
	@SuppressWarnings("unused")
	protected boolean mMaxDisplayTimePassed = false;
	
	/** Listener for minimum min display time of splash */
	protected Runnable mMinDisplayTimeRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.logF();
			// The flag is set before the hook so that any later updateProgress call reaching full
			// progress ends the splash itself instead of waiting for another timer.
			mMinDisplayTimePassed = true;
			onMinDisplayTime();
		}
	};
	
	/** Listener for maximum display time of splash */
	protected Runnable mMaxDisplayTimeRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.logF();
			mMaxDisplayTimePassed = true;
			// Unlike the minimum hook, the maximum hook does not look at progress, so the splash
			// proceeds even if loading never completes.
			onMaxDisplayTime();
		}
	};

	/** Handler for minimum display time. */
	protected Handler mMinDisplayTimeHandler;
	
	/** Handler for maximum display time. */
	protected Handler mMaxDisplayTimeHandler;
	
	public MySplashFragmentBase() {
		Logger.logF();
		// new Handler() binds to the Looper of the constructing thread, so the fragment must be
		// created on a thread with a Looper, normally the main thread; the runnables then run
		// there and may touch views.
		mMinDisplayTimeHandler = new Handler();
		mMaxDisplayTimeHandler = new Handler();
	}
	
	
	/**
	 * Implemented by the host activity; OnSplashReady fires either at the end of the out animation
	 * or directly from removeSplash, depending on the splash_animate_out resource.
	 */
	public interface SplashListener {
		public void OnSplashReady();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();
        try {
            // A failed cast only logs a warning, so the splash still runs its timers and
            // animations but nobody is told when it is ready.
            mListener = (SplashListener) (activity);
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement interface SplashListener!");
        }		
		// The spot_app flag selects which minimum-time resource applies; the maximum time below
		// comes from one shared resource.
		if (!activity.getResources().getBoolean(R.bool.spot_app)) {
			mMinDisplayTimeMs = activity.getResources().getInteger(R.integer.splash_min_display_time_ms);
		}
		else {
			mMinDisplayTimeMs = activity.getResources().getInteger(R.integer.spot_splash_min_display_time_ms);
		}
		// A value of zero or less disables the maximum timer in onResume, as does any value not
		// greater than the minimum.
		mMaxDisplayTimeMs = activity.getResources().getInteger(R.integer.splash_max_display_time_ms);
		mContext = activity;
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		Logger.logF();
		mRootView = inflater.inflate(R.layout.fragment_splash, container, false);
		mMainContainer = mRootView.findViewById(R.id.main_container);
		
		/*
		 * Find logo resource
		 */
		mLogo = (ImageView) mRootView.findViewById(R.id.logo);
		if (getActivity() != null) {
			// getIdentifier resolves a drawable by the name held in a string resource and returns
			// 0 when none exists, in which case the layout's own image is kept.
			int resId = getResources().getIdentifier(
					getResources().getString(R.string.splash_logo_resource_name), 
					"drawable", 
					getActivity().getPackageName()
					);
			if (resId != 0) {
				mLogo.setImageResource(resId);
			}
		}
		/*  Find background image resource  */
		if (getActivity() != null) {
			int resId = getResources().getIdentifier(
					getResources().getString(R.string.splash_background_resource_name), 
					"drawable", 
					getActivity().getPackageName()
					);
			Logger.logD(TAG, "identifier: " + resId);
			if (resId != 0) {
				mRootView.setBackgroundResource(resId);
			}
		}
		
		
		
		mContinueButton = (ImageView) mRootView.findViewById(R.id.button_continue);
		
		// Darken the continue button while it is pressed
		mContinueButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Alpha 90 of 255 overlays a translucent black; ACTION_UP resets it to fully
				// transparent.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mContinueButton.setColorFilter(Color.argb(90, 0, 0, 0));			}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mContinueButton.setColorFilter(Color.argb(0, 0, 0, 0));
				}
				
				// Returning false leaves the event unconsumed, so the view's click listener below
				// still receives the tap.
				return false;
			}
		});

		
		/* 
		 * Behaviour based on splash_screen_type configuration
		 * 
		 * image == shows only an image
		 * image_with_animated_logo == shows an image and the logo
		 * image_with_start_button == shows an image and hides the logo
		 * 
		 *  */
		if (getResources().getString(R.string.splash_screen_type).equals("image")) {
			// Both "image" and "image_with_start_button" hide the logo; any value other than the
			// three listed leaves the logo as the layout has it.
			mLogo.setVisibility(View.GONE);
		} 
		else if (getResources().getString(R.string.splash_screen_type).equals("image_with_animated_logo")) {
			// Logo stays visible
		}
		else if (getResources().getString(R.string.splash_screen_type).equals("image_with_start_button")) {
			mLogo.setVisibility(View.GONE);
		}
		if (mContinueButton != null) {
			mContinueButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.logF();
					// A click ends the splash immediately, without checking display times or
					// progress.
					removeSplash();
				}
			});
		}
		
		// Spot splash
		if (getResources().getBoolean(R.bool.spot_app)) {
			// The spot variant always hides the regular logo; when the settings hold no
			// SplashScreenItem, the screen keeps only the background chosen above.
			mLogo.setVisibility(View.GONE);
			SplashScreenItem item = MyApplication.getInstance().getSettings().getSplashScreenItem();
			if (item != null) {
				ImageContentView logoView = (ImageContentView) mRootView.findViewById(R.id.logo_spot);
				logoView.setImageAdjustViewBounds(true);
				logoView.setVisibility(View.VISIBLE);
				// The logo is loaded by URI through ImageContentView, and the item's background
				// color replaces any background drawable set earlier.
				logoView.setImageContentURI(item.getLogoImageUri().toString());
				logoView.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
				mRootView.setBackgroundColor(item.getBackgroundColor());
			}
		}
		
		/*
		 * Find progress element
		 */
		RelativeLayout barContainer = (RelativeLayout) mRootView.findViewById(R.id.progress_container);
		// Inflated with attachToRoot false and then added explicitly, so the progress bar ends up
		// as a child of the container.
		mProgress = (ProgressBar) inflater.inflate(R.layout.splash_progressbar, barContainer, false);
		// Visibility is decided once, here, from mTotalProgress; both subclasses set it to -1 in
		// their constructors, before this runs, so the bar stays hidden for them.
		barContainer.addView(mProgress);
		// Show progress only when progress bar is set
		barContainer.setVisibility(mTotalProgress > 0 ? View.VISIBLE : View.GONE);
		
		/*
		 * Load animations 
		 */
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
					// The end of the out animation is the point where the host is told the splash
					// is ready, so the splash remains on screen while it plays.
					mListener.OnSplashReady();
				}
			}
		});
		
		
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
				
				// The button is hidden only after the out animation ends, so during
				// hideContinueButton(true) it remains visible.
				mContinueButton.setVisibility(View.GONE);
			}
		});
		
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logF();
		// Animation in is optional and independent of the timers, which start counting at the same
		// moment.
		if (getResources().getBoolean(R.bool.splash_animate_in)) {
			// Animate in
			startSplashInAnimation();
		}
		// Start time-out
		if (mMinDisplayTimeMs > 0) {
			Logger.logV(TAG, "Observing minimum display time: " + mMinDisplayTimeMs);
			// Each resume reposts the timers with their full delays, so a pause restarts the
			// minimum and maximum waits from zero.
			mMinDisplayTimePassed = false;
			mMinDisplayTimeHandler.postDelayed(mMinDisplayTimeRunnable, mMinDisplayTimeMs);
		}
		if (mMaxDisplayTimeMs > 0){
			// For example, a maximum of 1500 ms with a minimum of 2000 ms is not posted at all;
			// the splash then ends only through the minimum timer, progress or a click.
			if ( mMaxDisplayTimeMs > mMinDisplayTimeMs) {
				Logger.logV(TAG, "Observing maximum display time: " + mMaxDisplayTimeMs);
				mMaxDisplayTimePassed = false;
				mMaxDisplayTimeHandler.postDelayed(mMaxDisplayTimeRunnable, mMaxDisplayTimeMs);
			}
			else {
				Logger.logW(TAG, "Display time: max not longer than min!");
			}
		}
	}
	
	@Override
	public void onPause() {
		// Cancelling both runnables keeps the hooks from firing while the fragment is not resumed.
		Logger.logF();
		// Stop time-out
		mMinDisplayTimeHandler.removeCallbacks(mMinDisplayTimeRunnable);
		mMaxDisplayTimeHandler.removeCallbacks(mMaxDisplayTimeRunnable);
		super.onPause();
	}
	
	@Override
	public void onDetach() {
		Logger.logF();
		// Release called listener
		mListener = null;
		super.onDetach();
	}
	
	/**
	 * Called when minimum display time is reached
	 */
	protected void onMinDisplayTime() {
		Logger.logF();
		
		// A negative total means progress is not tracked, so the minimum time alone is enough. For
		// example, with a total of 100 and a current progress of 60 at the minimum time, nothing
		// happens; a later updateProgress(100) then finishes the splash, because the flag is
		// already set.
		if (mCurrentProgress >= mTotalProgress || mTotalProgress < 0) {
			if (mHasContinueButton) {
				showContinueButton(true);
			}
			else {
				// Animate out or call splash ready
				removeSplash();
			}
		}
	}
	
	/**
	 * Called when maximum display time is reached
	 */
	protected void onMaxDisplayTime() {
		Logger.logF();
		// Showing the button again is harmless, because showContinueButton returns early when the
		// button is already visible.
		if (mHasContinueButton) {
			showContinueButton(true);
		}
		else {
			// Animate out or call splash ready
			removeSplash();
		}
	}
	
	/**
	 * Sets total progress
	 * 
	 * @param progress
	 */
	public void setTotalProgress(int progress) {
		Logger.logF();
		// The bar's maximum is applied only on the next updateProgress, and the bar container's
		// visibility was already fixed in onCreateView, so this must be called before the view is
		// created for the bar to appear.
		mTotalProgress = progress;
	}
	
	/**
	 * Updates progress
	 * 
	 * @param progress
	 */
	public void updateProgress(int progress) {
		Logger.logF();
		
		// Before the minimum time has passed, reaching full progress only updates the bar; for
		// example, updateProgress(100) at 1500 ms with a 2000 ms minimum waits, and
		// onMinDisplayTime finishes the splash at 2000 ms.
		mCurrentProgress = progress;
		mProgress.setMax(mTotalProgress);
		mProgress.setProgress(mCurrentProgress);
		
		// Check time limits
		if ( (mMinDisplayTimeMs <= 0 || mMinDisplayTimePassed) && (mCurrentProgress >= mTotalProgress)) {
			if (mHasContinueButton) {
				showContinueButton(true);
			}
			else {
				// Animate out or call splash ready
				removeSplash();
			}
		}
	}
	
	/**
	 * Show continue button
	 * 
	 * @param animate true to animate
	 */
	public void showContinueButton(boolean animate) {
		Logger.logF();
		
		// The visibility check makes repeated calls no-ops, so the minimum and maximum hooks can
		// both request the button without restarting its in animation.
		if (mHasContinueButton && mContinueButton.getVisibility() != View.VISIBLE) {
			
			mContinueButton.setVisibility(View.VISIBLE);
			if (animate) {
				mContinueButton.startAnimation(mAnimationContinueButtonIn);
			}
		}
	}
	
	/**
	 * Hide continue button
	 * 
	 * @param animate true to animate
	 */
	public void hideContinueButton(boolean animate) {
		Logger.logF();
		
		// Without animation the button hides at once; with animation, it is hidden by the out
		// animation's end listener.
		if (mHasContinueButton && mContinueButton.getVisibility() == View.VISIBLE) {
			
			if (animate) {
				mContinueButton.startAnimation(mAnimationContinueButtonOut);
			}
			else {
				mContinueButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Start splash in animation
	 */
	public void startSplashInAnimation() {
		Logger.logF();
		mMainContainer.startAnimation(mAnimationSplashIn);
	}
	
	/**
	 * Start splash out animation
	 */
	public void startSplashOutAnimation() {
		Logger.logF();
		mMainContainer.startAnimation(mAnimationSplashOut);
	}
	
	/**
	 * Removes splash
	 */
	public void removeSplash() {
		Logger.logF();
		
		// The splash_animate_out resource chooses between a deferred notification after the out
		// animation and an immediate one.
		if (getResources().getBoolean(R.bool.splash_animate_out)) {
			// Animate out
			startSplashOutAnimation();
		}
		else  {
			if (mListener !=null ){
				mListener.OnSplashReady();
			}
		}
	}
}
