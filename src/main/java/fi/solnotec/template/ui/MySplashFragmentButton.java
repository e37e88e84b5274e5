/*
 * Splash variant that ignores progress and, once the minimum or maximum display time passes, shows
 * the continue button, whose click ends the splash, instead of ending on its own.
 */
package fi.solnotec.template.ui;

import fi.solnotec.log.Logger;

public class MySplashFragmentButton extends MySplashFragmentBase {

	/** Debugging */
	@SuppressWarnings("unused")
	protected static final String TAG = MySplashFragmentButton.class.getSimpleName();
	
    /** FragmentManager tag for instantiating fragment objects */
    public static final String TAG_FRAGMENT = TAG;
    
	public MySplashFragmentButton() {
		Logger.logF();
		mTotalProgress = -1;
		mHasContinueButton = true;
	}
}
