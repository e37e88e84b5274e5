package fi.solnotec.template.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import fi.solnotec.app.ui.FragmentActivityBase;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.StandInServer;

/** Drives MainActivity in the tests as a user would: start, wait, show a fragment set, read the screen. */
final class AppDriver {

    private AppDriver() {
    }

    /** Starts the stand-in server (playback control "free") and the launcher activity. */
    static MainActivity start() {
        StandInServer.startDefault();
        StandInServer.setPlaybackControl("free", 0);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper for the given time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (background loads finish), at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Shows a fragment set as MainActivity does (showFragmentSet is the base class's own). */
    static void show(MainActivity activity, MainActivity.FragmentSets set) throws Exception {
        Method show = FragmentActivityBase.class.getDeclaredMethod("showFragmentSet", FragmentActivityBase.FragmentSet.class);
        show.setAccessible(true);
        show.invoke(activity, set.set);
        idle(1000);
    }

    /** The current fragment set. */
    static MainActivity.FragmentSets current(MainActivity activity) {
        return MainActivity.FragmentSets.fromValue(activity.getCurrentFragmentSet());
    }

    /** The added fragment of a class, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return (T) fragment;
            }
        }
        return null;
    }

    /**
     * Whether the button's image, drawn with its tint, keeps its word: some pixels are opaque,
     * others (the word or its ground) clear.
     */
    static boolean showsAWord(ImageView button) {
        Drawable drawable = button.getDrawable();
        Bitmap image = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, image.getWidth(), image.getHeight());
        drawable.draw(new Canvas(image));
        int opaque = 0;
        int clear = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int alpha = Color.alpha(image.getPixel(x, y));
                opaque += alpha == 255 ? 1 : 0;
                clear += alpha == 0 ? 1 : 0;
            }
        }
        return opaque > 0 && clear > 0;
    }

    /** Each item as "Class title uri". */
    static List<String> items(Gallery gallery) {
        List<String> items = new ArrayList<String>();
        for (GalleryItem item : gallery.getAll()) {
            items.add(item.getClass().getSimpleName() + " " + item.getGalleryItemTitle() + " "
                    + item.getGalleryItemDefaultContentUri());
        }
        return items;
    }
}
