package fi.solnotec.app.ui;

import fi.solnotec.log.Logger;

/**
 * This Splash screen displays a button that must be pressed
 * before the Splash screen can be removed.
 */
public class SplashFragmentButton extends SplashFragmentBase {
    protected static final String TAG = SplashFragmentButton.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG;

    // Constructor
    public SplashFragmentButton() {
        Logger.logF();
        // Progress is untracked, so only the timers decide when the Continue button appears.
        mTotalProgress = -1;
        mHasContinueButton = true;
    }
}
