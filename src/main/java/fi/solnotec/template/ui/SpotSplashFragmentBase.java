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

import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;

/**
 * Fragment for Spot splash.
 * An interface must be implemented by parent in order to get info about ready
 * splash.
 */
public class SpotSplashFragmentBase extends Fragment {

	protected static final String TAG = SpotSplashFragmentBase.class.getSimpleName();
	
	/** Tag used as a reference between Activity and Fragment. */
	public static final String TAG_FRAGMENT = TAG;
		
	/** Callback listener interface for other components. */
	public interface SpotSplashListener {
		
		/** 
		 * Callback info when the splash is ready to be removed, either after
		 * the 'out' animation has finished or directly when it is not animated.
		 */
		public void OnSpotSplashReady();
	}
	
	/** Callback listener for other components. */
	protected SpotSplashListener mListener;

	/** Root view. */
	protected View mRootView;
	/** Main container view. */
	protected View mMainContainer;
	/** View for the logo image. */
	protected ImageView mLogo;
	/** View for the 'Continue' button. */
	protected ImageView mContinueButton;
	/** Determines if a button is needed to continue with splash screen. */
	protected boolean mHasContinueButton = false;
	
	// ---------------------------
	// --- Context and handler ---
	// ---------------------------
	
	protected Context mContext;
	
	// --------------
	// --- Loader ---
	// --------------
	
	protected ProgressBar mProgress;
	
	// ------------------
	// --- Animations ---
	// ------------------
	
	/** Animation object for 'in' animation. */
	protected Animation mAnimationSplashIn = null;
	/** Animation object for 'out' animation. */
	protected Animation mAnimationSplashOut = null;
	/** Animation object for 'in' animation. */
	protected Animation mAnimationContinueButtonIn = null;
	/** Animation object for 'out' animation. */
	protected Animation mAnimationContinueButtonOut = null;
	
	// ---------------------------
	// --- Progress and timing ---
	// ---------------------------
	
	/** Total progress. It determines how much splash bar progress needs to be done. */
	protected int mTotalProgress = 100;
	/** Current progress. It's used with target progress to move splash bar to right spot. */
	protected int mCurrentProgress = 0;
	
	/** Minimum time to display Splash screen in milliseconds. If this is not 
	  * above 0, no minimum checkpoint will be followed. If this value is in 
	  * use, it must be smaller than mMaxDisplayTimeMs if the latter is also used. 
	  */
	protected int mMinDisplayTimeMs = 2 * 1000;
	/** Maximum time to display Splash screen in milliseconds. If this is not 
	  * above 0, no maximum checkpoint will be followed. If this value is in 
	  * use, it must be larger than mMinDisplayTimeMs if the latter is also
	  * used. 
	  */
	protected int mMaxDisplayTimeMs = -1;
	
	// ---------------------
	// --- Observed time ---
	// ---------------------

	protected boolean mMinDisplayTimePassed = false;
	protected boolean mMaxDisplayTimePassed = false;
	protected Handler mMinDisplayTimeHandler;
	protected Handler mMaxDisplayTimeHandler;
	/** 
	 * Runnable for timer checkpoint. Runs when minimum display time has been 
	 * reached, it needed (in case it's used). 
	 */
	protected Runnable mMinDisplayTimeRunnable = new Runnable() {
		
		@Override
		public void run() {
			Logger.logF();
			// The flag lets later updateProgress calls end the splash. onMinDisplayTime itself
			// ends it only if progress is already complete.
			mMinDisplayTimePassed = true;
			onMinDisplayTime();
		}
	};
	/** 
	 * Runnable for timer checkpoint. Runs when maximum display time has been 
	 * reached, if it's used.
	 */
	protected Runnable mMaxDisplayTimeRunnable = new Runnable() {
		
		@Override
		public void run() {
			Logger.logF();
			mMaxDisplayTimePassed = true;
			onMaxDisplayTime();
		}
	};

	// ------------------------------
	// --- Constructor and cycles ---
	// ------------------------------
	
	public SpotSplashFragmentBase() {
		Logger.logF();
		// Handler() binds to the Looper of the constructing thread, so both timers run on the
		// thread that created the fragment.
		mMinDisplayTimeHandler = new Handler();
		mMaxDisplayTimeHandler = new Handler();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();

		try {
			// Make sure parent has implemented interface methods.
			mListener = (SpotSplashListener)activity;
		} catch (ClassCastException e) {
			// mListener then stays null, so the splash still runs but the parent is never told
			// that it is ready.
			Logger.logW(TAG, activity.toString() + " does not implement interface SplashListener!"); 
		}
		
		// Read initialization values from resources.
		mMinDisplayTimeMs = activity.getResources().getInteger(R.integer.splash_min_display_time_ms);
		// These replace the field defaults on every attach, before onResume starts the timers. A
		// value of 0 or less turns that checkpoint off.
		mMaxDisplayTimeMs = activity.getResources().getInteger(R.integer.splash_max_display_time_ms);
		
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logF();
		mRootView = inflater.inflate(R.layout.fragment_splash, container, false);
		mMainContainer = mRootView.findViewById(R.id.main_container);
		mLogo = (ImageView)mRootView.findViewById(R.id.logo);

		// Set background image directly from the drawable resources using resource identifier name.
		if (getActivity() != null) {
			int identifier = getResources().getIdentifier(
					getResources().getString(R.string.spot_splash_background_resource_name),
					"drawable",
					getActivity().getPackageName());
			Logger.logD(TAG, "identifier: " + identifier);
			// getIdentifier returns 0 when no drawable has that name, and the layout's own
			// background is kept then.
			if (identifier != 0) {
				mRootView.setBackgroundResource(identifier);
			}
		}

		// This is the "Continue" button.
		mContinueButton = (ImageView)mRootView.findViewById(R.id.button_continue);
		mContinueButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Alpha 90 of 255 darkens the image while it is pressed, and the alpha 0
					// filter on release clears it.
					mContinueButton.setColorFilter(Color.argb(90, 0, 0, 0) );
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					mContinueButton.setColorFilter(Color.argb(0, 0, 0, 0) );
				}
				// Returning false leaves the event unconsumed, so the click listener set below
				// still fires.
				return false;
			}
		});

		// Hide the logo for splash types that don't show it.
		if (getResources().getString(R.string.splash_screen_type).equals("image")) {

			// Other splash types keep the logo as laid out.
			mLogo.setVisibility(View.GONE);
		}
		else if (getResources().getString(R.string.splash_screen_type).equals("image_with_start_button")) {
			mLogo.setVisibility(View.GONE);
		}
		
		if (mContinueButton != null) {
			mContinueButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.logF();
					removeSplash();
				}
			});
		}
		
		// Attach progress
		RelativeLayout barContainer = (RelativeLayout)mRootView.findViewById(R.id.progress_container);
		// Inflated with attachToRoot false and added by hand, so the container's layout params are
		// applied and the returned view is the bar itself.
		mProgress = (ProgressBar)inflater.inflate(R.layout.splash_progressbar, barContainer, false);		
		barContainer.addView(mProgress);
		// The bar's visibility is decided only here. A total of 0 or less, as the timer subclass
		// sets before this runs, hides it, and a later setTotalProgress does not show it again.
		barContainer.setVisibility(mTotalProgress > 0 ? View.VISIBLE : View.GONE);
		
		// Init animations for Splash fade in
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
		
		// Init animations for Splash fade out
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
					// The parent is told only at the end of the fade, so the splash is fully faded
					// out before the parent handles it.
					mListener.OnSpotSplashReady();
				}
			}
		});
		
		// Init animations for 'Continue button' fade in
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
		
		// Init animations for 'Continue button' fade out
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
				// GONE is set only after the fade, so the button stays drawn while the fade runs.
				mContinueButton.setVisibility(View.GONE);
			}
		});
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logF();

		if (getResources().getBoolean(R.bool.splash_animate_in)) {

			// This runs on every resume, so coming back to the splash fades it in again.
			startSplashInAnimation();
		}
		
		if (mMinDisplayTimeMs > 0) {

			Logger.logV(TAG, "Observing minimum display time: " + mMinDisplayTimeMs);
			
			// Start timing for splash screen min display time
			mMinDisplayTimePassed = false;
			// Each resume clears the flag and restarts the full delay, because onPause drops
			// pending timers. For example, with 2000 ms, pausing after 1500 ms means waiting
			// another 2000 ms after resume.
			mMinDisplayTimeHandler.postDelayed(mMinDisplayTimeRunnable, mMinDisplayTimeMs);

		}
		
		if (mMaxDisplayTimeMs > 0) {

			// The max timer is posted only when max is strictly longer than min. With min turned
			// off (0 or less), any positive max qualifies.
			if (mMaxDisplayTimeMs > mMinDisplayTimeMs) {

				Logger.logV(TAG, "Observing maximum display time: " + mMaxDisplayTimeMs);
				
				// Start timing for splash screen max display time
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
		Logger.logF();
		
		// Remove timers from message queue
		mMinDisplayTimeHandler.removeCallbacks(mMinDisplayTimeRunnable);
		// Without this, a timer could run removeSplash while paused or after detach, when
		// getResources() throws.
		mMaxDisplayTimeHandler.removeCallbacks(mMaxDisplayTimeRunnable);
		
		super.onPause();
	}
	
	@Override
	public void onDetach() {
		Logger.logF();
		// Remove callback listeners set with OnAttach
		mListener = null;
		super.onDetach();
	}	

	// -------------------------------------
	// --- Observed time checkpoint runs ---
	// -------------------------------------
	
	/** 
	 * Method called when Minimum Display Time is reached, when the minimum
	 * display time Runnable runs. This does not alter Minimum time in any way.
	 */
	protected void onMinDisplayTime() {
		// If progress is not complete yet, nothing happens here. A later updateProgress that
		// reaches the total ends the splash, since the flag is already set.
		Logger.logF();
		// In case progress bar has been hidden (in normal cases it was reset) 
		// and its target % was done, act as if it was set correctly.
		if (mCurrentProgress >= mTotalProgress || mTotalProgress < 0) {
			
			// When enabled, the Continue button replaces automatic removal, and its click calls
			// removeSplash.
			if (mHasContinueButton) {
				
				// Make "Continue" button visible
				showContinueButton(true);
			}
			else {
				
				removeSplash();
			}
		}
	}
	
	/** 
	 * Method called when Maximum Display Time is reached, when the maximum
	 * display time Runnable runs.
	 */
	protected void onMaxDisplayTime() {
		// Unlike the minimum checkpoint, progress is not checked here, so the splash ends even if
		// the total was never reached.
		Logger.logF();
		// Hide splash forcefully.
		if (mHasContinueButton) {
			
			// Make "Continue" button visible
			showContinueButton(true);
		}
		else {
			
			removeSplash();
		}
	}

	// ---------------------------
	// --- Progress realated   ---
	// ---------------------------
	
	
	/**
	 * Sets progress bar max.
	 * @param totalProgress Maximum progress in some other than percentages.
	 * Note! In case this is set to below 0, progress is always considered 
	 * as 100% done.
	 */
	public void setTotalProgress(int totalProgress) {
		Logger.logF();
		
		// The bar picks this up at the next updateProgress, which applies the max again.
		mTotalProgress = totalProgress;
	}
	
	
	/**
	 * Updates progress bar to specified value. 
	 * It also checks if progress bar has reached target and then
	 * automatically hides splash.
	 * @param progress Current progress in respect to totalProgress set with setTotalProgress method.
	 */
	public void updateProgress(int progress) {
		// Must be called after onCreateView, since mProgress is created there.
		Logger.logF();

		mCurrentProgress = progress;

		// The max is applied on each call so that setTotalProgress changes take effect. For
		// example, total 200 and progress 150 shows the bar three quarters full.
		mProgress.setMax(mTotalProgress);
		mProgress.setProgress(mCurrentProgress);

		// If minimum time is on and passed (or it's not in use at all)
		// and target percentage has been done, remove splash
		if (mMinDisplayTimeMs <= 0 || mMinDisplayTimePassed) {
			
			// Reaching or passing the total counts as done, for example 120 of 100.
			if (mCurrentProgress >= mTotalProgress) {

				if (mHasContinueButton) {
					
					// Make "Continue" button visible
					showContinueButton(true);
				}
				else {
					
					removeSplash();
				}
			}
		}
	}
	
	// ---------------------------
	// --- "Continue" button   ---
	// ---------------------------	
	
	public void showContinueButton(boolean animate) {
		// Does nothing unless mHasContinueButton is true.
		Logger.logF();
		if (mHasContinueButton) {
			
			// Make "Continue" button visible
			if (mContinueButton.getVisibility() != View.VISIBLE) {
				mContinueButton.setVisibility(View.VISIBLE);
				if (animate) {
					mContinueButton.startAnimation(mAnimationContinueButtonIn);
				}
			}
		}
	}
	
	public void hideContinueButton(boolean animate) {
		Logger.logF();
		if (mHasContinueButton) {
			
			// Hide "Continue" button
			if (mContinueButton.getVisibility() == View.VISIBLE) {
				
				// The button stays visible until the 'out' animation ends, and that animation's
				// listener then sets it GONE.
				if (animate) {
					mContinueButton.startAnimation(mAnimationContinueButtonOut);
				}
				else {
					mContinueButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	// -----------------------
	// --- Show/hide logic ---
	// -----------------------
	
	public void startSplashInAnimation() {
		Logger.logF();
		mMainContainer.startAnimation(mAnimationSplashIn);
	}
	
	public void startSplashOutAnimation() {
		Logger.logF();
		mMainContainer.startAnimation(mAnimationSplashOut);
	}
	
	public void removeSplash() {
		// Must run while the fragment is attached, since it reads a resource. The parent is
		// notified when the 'out' animation ends or, without that animation, right away. With no
		// listener, nobody is notified.
		Logger.logF();
		
		// Animate out only if allowed.
		if (getResources().getBoolean(R.bool.splash_animate_out)) {

			// Animation finishing triggers parent notification.
			startSplashOutAnimation();
		}
		
		// Otherwise, trigger parent notification 'manually'.
		else if (mListener != null) {
			
			mListener.OnSpotSplashReady();
		}
	}
}
