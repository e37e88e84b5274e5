/*
 * Runs MainActivity in the mcc999 resource variant, the template configuration, using AppDriver's
 * static helpers. The first test follows the start through the timer splash into the gallery
 * pager, then shows the button splash, which waits for its button. The second test fills the
 * gallery from each content source in turn: apk assets, an obb zip read through the expansion
 * content provider, and the server's gallery JSON. It empties the gallery before each source, runs
 * the loader on its own thread and joins it. It then reopens About, so that a new pager is built
 * from the gallery. Items are compared as strings of kind, title and URI.
 */
package fi.solnotec.template.main;

import static fi.solnotec.template.main.AppDriver.current;
import static fi.solnotec.template.main.AppDriver.fragment;
import static fi.solnotec.template.main.AppDriver.idle;
import static fi.solnotec.template.main.AppDriver.items;
import static fi.solnotec.template.main.AppDriver.show;
import static fi.solnotec.template.main.AppDriver.showsAWord;
import static fi.solnotec.template.main.AppDriver.start;
import static fi.solnotec.template.main.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity.FragmentSets;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.ui.MySplashFragmentButton;
import fi.solnotec.template.ui.MySplashFragmentTimer;
import fi.solnotec.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The template configuration: splash, then the gallery from the configured content option. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class TemplateConfigurationTest {

    @Test
    public void startShowsTheSplashThenTheGalleryOfTheUrlItems() throws Exception {
        MainActivity activity = start();

        // The timer splash leaves after its 2 s and its out animation.
        assertNotNull(fragment(activity, MySplashFragmentTimer.class));
        // At 1 s the timer splash is still up; by 4 s the pager shows.
        idle(1000);
        assertEquals(FragmentSets.SPLASH_WITH_TIMER, current(activity));
        idle(3000);
        assertEquals(FragmentSets.GALLERY_PAGER, current(activity));
        Gallery gallery = MyApplication.getInstance().getGallery();
        // Items arrive from the server after the pager shows, so the count of three is awaited.
        waitFor(() -> gallery.count() == 3);
        assertEquals(Arrays.asList(
                "PhotoItem Photo 1 http://127.0.0.1:18089/gallery/item1.jpg",
                "PhotoItem Photo 2 http://127.0.0.1:18089/gallery/item2.jpg",
                "VideoItem Video 3 http://127.0.0.1:18089/gallery/item3.mp4"), items(gallery));
        // The pager's adapter holds one page per gallery item.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.gallery_pager)).getAdapter().getCount());

        // The button splash waits for its continue button.
        show(activity, FragmentSets.SPLASH_WITH_BUTTON);
        View button = fragment(activity, MySplashFragmentButton.class).getView().findViewById(R.id.button_continue);
        // The button splash is still up 3 s later, past the timer splash's time, so it does not
        // leave on its own.
        idle(3000);
        assertEquals(FragmentSets.SPLASH_WITH_BUTTON, current(activity));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(showsAWord((ImageView) button));
        button.performClick();
        idle(1000);
        assertEquals(FragmentSets.GALLERY_PAGER, current(activity));
    }

    @Test
    public void apkObbAndJsonContentReachTheGallery() throws Exception {
        MainActivity activity = start();
        MyApplication app = MyApplication.getInstance();
        waitFor(() -> app.getGallery().count() == 3);
        // Waiting out the splash, as in the first test, puts the gallery pager up before content
        // is reloaded.
        idle(4000);

        // apk: the image asset (the committed R has no raw gallery videos).
        app.resetGallery();
        load(app::addApkContent);
        assertEquals(Arrays.asList("PhotoItem Photo 1 asset://gallery_item_1_image.jpg"), items(app.getGallery()));
        assertEquals(1, pagesAfterReopening(activity));

        // obb: the zip in the obb dir, its files served by the expansion content provider.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The zip is written where the app looks for its main expansion file.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/fi.solnotec.spot/main.1.fi.solnotec.spot.obb");
        obb.getParentFile().mkdirs();
        // The item1.jpg bytes serve as every image entry, and item3.mp4 as the video.
        byte[] photo = Files.readAllBytes(Paths.get("stubs/data/gallery/item1.jpg"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // These four entries are two media files and their thumbnails; only the media become
            // items, 1 and 3.
            for (String name : new String[] {"gallery_item_1.jpg", "gallery_item_1_thumb.jpg", "gallery_item_3.mp4", "gallery_item_3_thumb.jpg"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith(".mp4") ? Files.readAllBytes(Paths.get("stubs/data/gallery/item3.mp4")) : photo);
            }
        }
        app.resetGallery();
        load(app::addExpansionPackageContent);
        String provider = "content://fi.solnotec.spot.ExpansionContentProvider/";
        assertEquals(Arrays.asList("PhotoItem Photo 1 " + provider + "gallery_item_1.jpg",
                "VideoItem Video 3 " + provider + "gallery_item_3.mp4"), items(app.getGallery()));
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(provider + "gallery_item_1.jpg"))) {
            // The provider returns the zipped bytes unchanged.
            assertArrayEquals(photo, FileUtils.readFully(in));
        }
        // The thumbnail URI points at a real file on disk.
        assertTrue(new File(app.getGallery().get(0).getGalleryItemDefaultThumbnailImageUri().getPath()).isFile());
        assertEquals(2, pagesAfterReopening(activity));

        // json: the gallery JSON of the stand-in server; only its videos are added.
        app.resetGallery();
        load(app::addRemoteJsonContent);
        // The count is awaited rather than read straight after the join.
        waitFor(() -> app.getGallery().count() == 1);
        assertEquals(Arrays.asList("VideoItem Video 3 http://127.0.0.1:18089/gallery/item3.mp4"), items(app.getGallery()));
        assertEquals(1, pagesAfterReopening(activity));
    }

    /** Runs a content loader of MyApplication on a worker thread, as its ContentLoaderTask does. */
    private static void load(Runnable loader) throws InterruptedException {
        Thread thread = new Thread(loader);
        thread.start();
        // Joining makes the loader finish before the gallery is checked.
        thread.join();
    }

    /** Opens About and closes it, so that a new gallery pager shows the reloaded gallery. */
    private static int pagesAfterReopening(MainActivity activity) {
        // Closing About builds a new gallery pager, whose adapter count is the reloaded gallery's
        // size.
        activity.onTitleBarInfoButtonClicked();
        idle(1000);
        activity.onAboutClosed();
        idle(1000);
        return ((ViewPager) activity.findViewById(R.id.gallery_pager)).getAdapter().getCount();
    }
}
