package fi.solnotec.template.ui;

import fi.solnotec.log.Logger;

/**
 * Fragment for Spot splash.
 * An interface must be implemented by parent in order to get info about ready
 * splash.
 */
public class SpotSplashFragmentTimer extends SpotSplashFragmentBase {
	
	/**
	 * This hides the base TAG. Inherited methods still log with the base class name, because
	 * static fields are not overridden.
	 */
	protected static final String TAG = SpotSplashFragmentTimer.class.getSimpleName();
	
	/** Tag used as a reference between Activity and Fragment. */
	public static final String TAG_FRAGMENT = TAG;
		
	// Slightly different constructor. This creates splash that ignores any
	// progress bar and relies purely on minimum and maximum timings.
	public SpotSplashFragmentTimer() {
		// Runs before onCreateView, so the progress bar is never shown.
		Logger.logF();

		// Force negative value in order to have this work as the timer.
		mTotalProgress = -1;
	}
}
