/*
 * Splash variant without progress tracking or a continue button: a total of -1 lets the
 * display-time hooks end the splash as soon as their time passes.
 */
package fi.solnotec.template.ui;

import fi.solnotec.log.Logger;

public class MySplashFragmentTimer extends MySplashFragmentBase {
	
	/** Debugging */
	@SuppressWarnings("unused")
	protected static final String TAG = MySplashFragmentTimer.class.getSimpleName();
	
	/** FragmentManager tag for instantiating fragment objects */
	public static final String TAG_FRAGMENT = TAG;
	
	public MySplashFragmentTimer() {
		Logger.logF();
		mTotalProgress = -1;
	}
}
