package fi.solnotec.app.ui;

import fi.solnotec.log.Logger;

/**
 * This Splash screen does not track progress and will be closed
 * once the minimum display time has passed.
 */
public class SplashFragmentTimer extends SplashFragmentBase {
    protected static final String TAG = SplashFragmentTimer.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG;

    // Constructor
    public SplashFragmentTimer() {
        Logger.logF();
        // A negative total marks progress untracked and hides the bar, so the timers close it.
        mTotalProgress = -1;
    }
}
