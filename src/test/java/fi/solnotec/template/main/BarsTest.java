/*
 * Drives MainActivity under Robolectric and checks that title bar and share bar buttons start the
 * expected activities and dialogs. startAtGallery advances the paused main looper until the
 * gallery pager shows. nextBrowserUrl then takes the intents the clicks started, one per call and
 * in click order. The share test registers a JPEG-sending activity before startup and picks it in
 * the app's chooser dialog. It then reads the shared image back through the file provider to
 * compare it with the bundled resource. Analytics hits are read from the static Tracker.HITS list.
 */
package fi.solnotec.template.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.google.android.gms.analytics.Tracker;

import fi.solnotec.spot.R;
import fi.solnotec.template.ui.AboutFragment;
import fi.solnotec.template.ui.LoginFragment;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/** The title bar and share bar jobs, and button clicks reaching the analytics tracker. */
@RunWith(RobolectricTestRunner.class)
public class BarsTest {

    /** Starts the template configuration and waits until the splash has given way to the gallery. */
    static MainActivity startAtGallery() {
        // The server is started before setup(), which takes the activity through its create, start
        // and resume steps.
        StandInServer.startDefault();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main looper is paused, so the splash's delayed work runs only when virtual time is
        // advanced; six seconds moves past it without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(MainActivity.FragmentSets.GALLERY_PAGER,
                MainActivity.FragmentSets.fromValue(activity.getCurrentFragmentSet()));
        return activity;
    }

    private static String nextBrowserUrl() {
        // Each call removes one intent from the shadow application's queue, so calls must follow
        // the clicks in the same order; if none was started, the intent is null and getAction
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void titleBarOpensLinksAndAboutAndItsClicksReachTheTracker() {
        MainActivity activity = startAtGallery();
        // Hits sent while starting up are dropped here, so the list below holds only the three
        // clicks' hits.
        Tracker.HITS.clear();

        activity.findViewById(R.id.title_bar_logo_button).performClick();
        assertEquals(activity.getString(R.string.gallery_link_url), nextBrowserUrl());
        activity.findViewById(R.id.gallery_view_title).performClick();
        assertEquals(activity.getString(R.string.title_bar_title_text_link), nextBrowserUrl());
        activity.findViewById(R.id.title_bar_info_button).performClick();
        // The About fragment is shown by a transaction that runs on the main looper, so the looper
        // is idled before checking visibility.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag(AboutFragment.TAG_FRAGMENT).isVisible());

        List<String> labels = new ArrayList<String>();
        for (Map<String, String> hit : Tracker.HITS) {
            // &ec and &el are the analytics event category and label keys, so each hit becomes
            // "category:label", e.g. ButtonClick:About.
            labels.add(hit.get("&ec") + ":" + hit.get("&el"));
        }
        // The expected order is the order of the three clicks above.
        assertEquals("[ButtonClick:TitleBarLogoButton, ButtonClick:TitleBarTitleText, ButtonClick:About]",
                labels.toString());
    }

    @Test
    public void spotTitleBarBackReturnsToLogin() {
        // Without the mcc999 qualifier the default configuration runs, and no server is started
        // here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // What the spot splash calls when it ends after a login.
        activity.OnSplashReady();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.title_bar_back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag(LoginFragment.TAG_FRAGMENT).isVisible());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void shareBarOpensItsLinksAndSharesTheImageThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.SendActivity");
        // Registers an activity that answers image/jpeg sends, so the chooser has exactly one
        // target to offer.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        // startActivity resolves implicit intents with CATEGORY_DEFAULT, so the filter needs that
        // category to match.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/jpeg");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        MainActivity activity = startAtGallery();

        activity.findViewById(R.id.gallery_view_external_link_1_button).performClick();
        assertEquals(activity.getString(R.string.gallery_view_external_link_1_link), nextBrowserUrl());
        activity.findViewById(R.id.gallery_view_external_link_2_button).performClick();
        assertEquals(activity.getString(R.string.gallery_view_external_link_2_link), nextBrowserUrl());
        activity.findViewById(R.id.gallery_view_external_link_3_button).performClick();
        assertEquals(activity.getString(R.string.gallery_view_external_link_3_link), nextBrowserUrl());

        activity.findViewById(R.id.button_share).performClick();
        // The chooser is the app's own dialog, found as the latest one shown, and its grid lists
        // the send targets.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        GridView targets = (GridView) chooser.findViewById(R.id.share_target_grid);
        assertEquals(1, targets.getAdapter().getCount());
        // Position 0 is the only target; the click starts the share intent aimed at that
        // component.
        targets.performItemClick(null, 0, 0);

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(mail, share.getComponent());
        assertEquals(activity.getString(R.string.gallery_share_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content Uri of the app's file provider, not as a file path.
        assertEquals("fi.solnotec.template.fincloud.fileprovider", image.getAuthority());
        // The provider writes into its pipe from an AsyncTask: run it at once, so the pipe is full.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (InputStream served = app.getContentResolver().openInputStream(image);
                InputStream bundled = app.getResources().openRawResource(R.drawable.gallery_share_image)) {
            // Both streams are read to the end, so the check fails if the provider serves any byte
            // that differs from the bundled image.
            assertArrayEquals(bundled.readAllBytes(), served.readAllBytes());
        }
    }
}
