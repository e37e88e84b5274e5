package fi.solnotec.template.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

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
