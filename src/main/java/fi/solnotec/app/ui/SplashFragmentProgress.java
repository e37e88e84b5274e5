package fi.solnotec.app.ui;

import fi.solnotec.log.Logger;

/**
 * This Splash screen will be displayed as long as the progress is not 100%.
 */
public class SplashFragmentProgress extends SplashFragmentBase {
    protected static final String TAG = SplashFragmentProgress.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG;

    // Constructor
    public SplashFragmentProgress() {
        Logger.logF();
        // Progress stays tracked with the default total of 100.
        mMaxDisplayTimeMs = -1;
    }
}
