package fi.solnotec.app.ui;

import android.app.Activity;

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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The base class reads the maximum display time from resources; only progress closes
        // this splash.
        mMaxDisplayTimeMs = -1;
    }
}
