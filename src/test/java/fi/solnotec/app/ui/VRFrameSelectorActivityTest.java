/*
 * Checks VRFrameSelectorActivity against a frame list that StandInServer serves over HTTP. A
 * static block registers one handler for the list path and counts its requests in sListRequests.
 * Each test chooses which data file the handler returns by setting sListFile before starting the
 * activity. start then polls the fragment's frames until the count matches or 3 s pass. ids joins
 * the product ids into one space-separated string for comparison.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import fi.solnotec.app.R;
import fi.solnotec.app.SolnotecBaseApplication;
import fi.solnotec.app.json.VRFrameItem;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** The selector lists its built-in frames and those of the frame list the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SolnotecBaseApplication.class)
public class VRFrameSelectorActivityTest {

    /** The file the stand-in answers the frame list URL with. */
    private static volatile String sListFile;
    /**
     * Incremented in the HTTP handler and read by the test thread, hence volatile; a test resets
     * it before counting.
     */
    private static volatile int sListRequests;

    static {
        StandInServer.startDefault().handle("/vrframes/vrframes.json", ex -> {
            sListRequests++;
            // The file is read on each request, so whatever sListFile names at that moment is
            // served. Passing the body length sets a fixed content length.
            byte[] body = Files.readAllBytes(new File(StandInServer.DATA_DIR, "vrframes/" + sListFile).toPath());
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Starts the selector and idles until its list holds the expected count of frames. */
    private static VRFrameSelectorFragment start(String listFile, int frames) throws Exception {
        sListFile = listFile;
        VRFrameSelectorActivity activity = Robolectric.buildActivity(VRFrameSelectorActivity.class).setup().get();
        VRFrameSelectorFragment fragment = (VRFrameSelectorFragment)
                activity.getFragmentManager().findFragmentByTag(VRFrameSelectorFragment.TAG_FRAGMENT);
        long end = System.currentTimeMillis() + 3000;
        // The deadline also ends the loop, so a wrong count fails the assertions instead of
        // hanging the test.
        while (System.currentTimeMillis() < end && fragment.mVRFrames.getVRFrameItems().size() != frames) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return fragment;
    }

    private static String ids(VRFrameSelectorFragment fragment) {
        StringBuilder ids = new StringBuilder();
        for (VRFrameItem item : fragment.mVRFrames.getVRFrameItems()) {
            ids.append(item.productId).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void listsBuiltInAndServedFramesAndPagesWithTheArrows() throws Exception {
        VRFrameSelectorFragment fragment = start("vrframes.json", 4);
        assertEquals("google_cardboard_original durovis_dive_original sample_frame_a sample_frame_b", ids(fragment));
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.selector_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Frame B has no external links; the sections after them are still read.
        VRFrameItem sampleB = fragment.mVRFrames.getVRFrameItem("sample_frame_b");
        assertEquals("Sample Frame B", sampleB.longName);
        assertEquals(0.05f, sampleB.barrelDistortionCoeffC, 0f);

        View right = fragment.getView().findViewById(R.id.right_button);
        // From the first page, three presses reach index 3; the fourth finds no further page and
        // the pager stays there.
        for (int i = 0; i < 4; i++) {
            right.performClick();
        }
        assertEquals(3, pager.getCurrentItem());
        assertEquals("sample_frame_b", fragment.mVRFrames.getSelected().productId);
        fragment.getView().findViewById(R.id.left_button).performClick();
        assertEquals("sample_frame_a", fragment.mVRFrames.getSelected().productId);
    }

    @Test
    public void listOfAnUnsupportedVersionIsRejected() throws Exception {
        sListRequests = 0;
        // The 4 frames never arrive, so start waits the full 3 s. Only the two built-in frames
        // remain, and exactly one request was made.
        VRFrameSelectorFragment fragment = start("vrframes_unsupported.json", 4);
        assertEquals(1, sListRequests);
        assertEquals("google_cardboard_original durovis_dive_original", ids(fragment));
    }
}
