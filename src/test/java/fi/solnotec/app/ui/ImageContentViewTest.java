/*
 * Checks that ImageContentView downloads an image from StandInServer, shows it, and replaces it
 * when it gets a new URI. The two images are told apart by bitmap width alone: frame_a is expected
 * at 40 pixels and frame_b at 20.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import fi.solnotec.app.R;
import fi.solnotec.app.SolnotecBaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = SolnotecBaseApplication.class)
public class ImageContentViewTest {

    /** Idles the main looper until the view shows a bitmap of the given width (10 s at most). */
    static int awaitShownWidth(ImageView image, int width) throws InterruptedException {
        int shown = -1;
        long end = System.currentTimeMillis() + 10000;
        // The 20 ms sleep gives background loading real time, since idle only runs main-looper
        // tasks. On timeout the method returns the last width seen, so assertEquals reports it.
        while (shown != width && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = image.getDrawable();
            // Anything other than a BitmapDrawable, including null, counts as -1.
            shown = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
            Thread.sleep(20);
        }
        return shown;
    }

    @Test
    public void downloadsAndShowsTheImageAndTheNextOneWhenTheUriChanges() throws Exception {
        StandInServer.startDefault();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageContentView view = new ImageContentView(activity);
        activity.setContentView(view);
        ImageView image = (ImageView) view.findViewById(R.id.image_content_view_image);

        view.setImageContentURI(StandInServer.BASE_URL + "vrframes/frame_a.png");
        view.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
        assertEquals(40, awaitShownWidth(image, 40));

        view.setImageContentURI(StandInServer.BASE_URL + "vrframes/frame_b.png");
        assertEquals(20, awaitShownWidth(image, 20));
    }
}
