/*
 * A full-screen activity that hosts the frame selector fragment and acts as its listener. The link
 * button opens an external link through showInBrowser, closing or selecting a frame finishes the
 * activity, and a test request is only logged. The lifecycle overrides only log before calling
 * through.
 */
package fi.solnotec.app.ui;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import fi.solnotec.app.R;
import fi.solnotec.app.json.VRFrameItem;
import fi.solnotec.log.Logger;

public class VRFrameSelectorActivity extends SolnotecBaseActivity implements VRFrameSelectorFragment.VRFrameSelectorListener {
    protected static final String TAG = VRFrameSelectorActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logF();
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature must be called before setContentView, which is why it comes first here.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vr_frame_selector);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, and adding again would create a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.vr_frame_selector_enter,
                            R.anim.vr_frame_selector_exit)
                    .add(R.id.vr_frame_selector_container,
                            VRFrameSelectorFragment.newInstance(),
                            VRFrameSelectorFragment.TAG_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        Logger.logF();
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.logF();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.logF();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.logF();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.logF();
        super.onDestroy();
    }

    @Override
    public void onLinkButtonClicked() {
        Logger.logF();
        showInBrowser(R.string.vr_frame_selector_external_link);
    }

    @Override
    public void onCloseButtonClicked() {
        Logger.logF();
        finish();
    }

    @Override
    public void onVRFrameSelected(VRFrameItem frame) {
        Logger.logF();
        Logger.logD(TAG, "VR Frame selected: " + frame.longName);
        // Selection only logs and finishes; no result is set here for the caller.
        finish();
    }

    @Override
    public void onVRFrameTestRequested(VRFrameItem frame) {
        Logger.logF();
        // A test request is only logged and leaves the activity open.
        Logger.logD(TAG, "VR Frame test requested: " + frame.longName);
    }
}
