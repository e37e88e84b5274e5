/*
 * Checks under Robolectric when each splash variant, the slides fragment and the two VR-glasses
 * fragments call their listener. Each test adds one fragment to a new Host activity with show and
 * moves the main looper's clock forward with idle. It then compares the Host's recorded call list
 * with the expected order, so one toString check covers both which callbacks fired and in what
 * order.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;

import fi.solnotec.app.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash, slides and VR-glasses fragments shown in an activity that listens to them. */
@RunWith(RobolectricTestRunner.class)
public class AppFragmentsTest {

    /**
     * Implements all four listener interfaces. Each callback only appends a tag to calls, with the
     * index for slide changes, so the tests can read the order back.
     */
    public static class Host extends Activity implements SplashFragmentBase.SplashListener,
            SlidesFragmentBase.SlidesListener, VRGlassesOnFragment.GlassesOnListener,
            VRGlassesOffFragment.GlassesOffListener {
        final List<String> calls = new ArrayList<String>();

        public void OnSplashReady() { calls.add("splash"); }
        public void onSlideChange(int index) { calls.add("slide " + index); }
        public void onSlidesClose() { calls.add("close"); }
        public void onGlassesOnFinished() { calls.add("on"); }
        public void onGlassesOffFinished() { calls.add("off"); }
    }

    private static Host show(Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow runs the transaction synchronously, so the fragment's views exist as soon as
        // show returns.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the tasks that fall due in that
        // span, so timers and animations run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashVariantsCloseAfterTheirTimeButtonOrProgress() {
        // Timer: closes (through its out animation) once the minimum time of 2 s has passed.
        Host timer = show(new SplashFragmentTimer());
        idle(1000);
        assertEquals(0, timer.calls.size());
        // After 1 s nothing is recorded; 2.5 s in total passes the 2 s minimum and the out
        // animation, giving exactly one callback.
        idle(1500);
        assertEquals("[splash]", timer.calls.toString());

        // Button: the continue button appears after the minimum time and closes the splash.
        Host button = show(new SplashFragmentButton());
        View continueButton = button.findViewById(R.id.button_continue);
        assertEquals(View.GONE, continueButton.getVisibility());
        idle(2500);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        assertEquals(0, button.calls.size());
        continueButton.performClick();
        idle(1000);
        assertEquals("[splash]", button.calls.toString());

        // Progress: stays past the maximum time until the progress is complete.
        SplashFragmentProgress progressSplash = new SplashFragmentProgress();
        Host progress = show(progressSplash);
        // At 6 s with only 50 % progress no callback has come yet; only reaching 100 % lets the
        // splash close.
        idle(6000);
        progressSplash.updateProgress(50);
        idle(1000);
        assertEquals(0, progress.calls.size());
        progressSplash.updateProgress(100);
        idle(1000);
        assertEquals("[splash]", progress.calls.toString());
    }

    @Test
    public void slidesPageWithTheArrowsAndClose() {
        Host host = show(SlidesFragmentBase.newInstance());
        View left = host.findViewById(R.id.slide_left_arrow);
        View right = host.findViewById(R.id.slide_right_arrow);
        View close = host.findViewById(R.id.slide_button_close);
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());

        right.performClick();
        right.performClick();
        // The expected list has no entry for this third press, so paging stops at index 2.
        right.performClick();
        left.performClick();
        right.performClick();
        close.performClick();
        assertEquals("[slide 1, slide 2, slide 1, slide 2, close]", host.calls.toString());
    }

    @Test
    public void glassesOnAndOffTellWhenTheirAnimationEnds() {
        // Robolectric runs a view animation to its end while the main looper idles.
        Host on = show(VRGlassesOnFragment.newInstance());
        Host off = show(VRGlassesOffFragment.newInstance());
        // One idle serves both hosts, because they share the main looper.
        idle(1500);
        assertEquals("[on]", on.calls.toString());
        assertEquals("[off]", off.calls.toString());
    }
}
