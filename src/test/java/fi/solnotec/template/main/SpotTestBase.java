package fi.solnotec.template.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity.FragmentSets;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Runs the spot app's MainActivity against the stand-in server's sample spots (stubs/data/spot).
 */
abstract class SpotTestBase {

    private static final int[] DIGIT_KEYS = {
            R.id.pin_keyboard_btn_0, R.id.pin_keyboard_btn_1, R.id.pin_keyboard_btn_2,
            R.id.pin_keyboard_btn_3, R.id.pin_keyboard_btn_4, R.id.pin_keyboard_btn_5,
            R.id.pin_keyboard_btn_6, R.id.pin_keyboard_btn_7, R.id.pin_keyboard_btn_8,
            R.id.pin_keyboard_btn_9 };

    protected ActivityController<MainActivity> mController;
    protected MainActivity mActivity;

    @Before
    public void setUpServer() {
        StandInServer.startDefault();
        StandInServer.setPlaybackControl("free", 0);
        // Frames run only as the looper's clock moves, so the spinning progress icons do not
        // keep the looper busy.
        ShadowChoreographer.setPaused(true);
    }

    protected void start(Intent intent) {
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
    }

    protected FragmentSets current() {
        return FragmentSets.fromValue(mActivity.getCurrentFragmentSet());
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper until the set shows. Its clock moves no faster than the real time
     * spent, as the requests to the stand-in and the app's clock are real.
     */
    protected void waitFor(FragmentSets set) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (current() != set) {
            assertTrue("waiting for " + set + ", at " + current(), System.currentTimeMillis() < end);
            idle(10);
            Thread.sleep(10);
        }
        // Lets the set's fragment transaction and a frame run.
        idle(20);
        Thread.sleep(20);
    }

    /** Types the digits on the open keypad and presses Done. */
    protected static void typeOnKeypad(String digits) {
        Dialog keypad = ShadowDialog.getLatestDialog();
        for (char c : digits.toCharArray()) {
            keypad.findViewById(DIGIT_KEYS[c - '0']).performClick();
        }
        keypad.findViewById(R.id.pin_keyboard_done_btn).performClick();
    }

    /** From the splash on, waits for the spot's gallery. */
    protected void waitForGallery() throws InterruptedException {
        waitFor(FragmentSets.SPOT_SPLASH_WITH_TIMER);
        idle(mActivity.getResources().getInteger(R.integer.spot_splash_min_display_time_ms));
        waitFor(FragmentSets.GALLERY_PAGER);
    }

    /** Starts the app and logs in with the PIN keypad. */
    protected void loginToGallery(String pin) throws InterruptedException {
        start(null);
        mActivity.findViewById(R.id.login_pin_button).performClick();
        typeOnKeypad(pin);
        waitForGallery();
    }

    /** The URL of the last link opened in the browser. */
    protected String browsed() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }
}
