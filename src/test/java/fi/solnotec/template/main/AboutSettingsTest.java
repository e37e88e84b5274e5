package fi.solnotec.template.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pushwoosh.PushManager;

import fi.solnotec.spot.R;
import fi.solnotec.template.ui.PreferencesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The About job and the settings it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class AboutSettingsTest {

    @Test
    public void aboutShowsTextsAndVersionAndSettingsTogglesReachMainActivity() throws InterruptedException {
        // BarsTest.startAtGallery returns the activity already showing the gallery, whose title
        // bar info button opens About.
        MainActivity activity = BarsTest.startAtGallery();
        activity.findViewById(R.id.title_bar_info_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.about_copyright),
                ((TextView) activity.findViewById(R.id.about_copyright_text)).getText().toString());
        assertEquals(activity.getString(R.string.about_3rdparty),
                ((TextView) activity.findViewById(R.id.about_thirdparty_text)).getText().toString());
        assertEquals("Debug 1.0 (1)", ((TextView) activity.findViewById(R.id.about_version_text)).getText().toString());

        // A second click keeps the one settings fragment.
        for (int click = 0; click < 2; click++) {
            activity.findViewById(R.id.about_settings_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Counts PreferencesFragment instances among all fragments, added or not, so a second
        // fragment left behind by the repeated click also fails the check.
        int settings = 0;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            settings += fragment instanceof PreferencesFragment ? 1 : 0;
        }
        assertEquals(1, settings);

        PreferencesFragment preferences = (PreferencesFragment)
                activity.getFragmentManager().findFragmentByTag(PreferencesFragment.TAG);
        // Each box shows the setting in force (unset reads as on): a tap turns it off, a second one on.
        int[][] toggles = {
                {R.string.pref_key_pushwoosh_notifications, R.string.push_messages_on, R.string.push_messages_off},
                {R.string.pref_key_nfc_enabled, R.string.nfc_on, R.string.nfc_off},
                {R.string.pref_key_livesync, R.string.livesync_on, R.string.livesync_off}};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        for (int[] toggle : toggles) {
            String key = activity.getString(toggle[0]);
            // No test step sets these keys beforehand, so a checked box here shows that an unset
            // key reads as on.
            assertTrue(((CheckBoxPreference) preferences.findPreference(key)).isChecked());
            tap(preferences, key);
            assertEquals(activity.getString(toggle[2]), ShadowToast.getTextOfLatestToast());
            // With true as the default, a false result can only come from a stored false; the
            // check after the second tap uses false as the default for the same reason.
            assertFalse(prefs.getBoolean(key, true));
            // Push off unregisters through MainActivity.disablePushwoosh.
            assertEquals(toggle[0] != R.string.pref_key_pushwoosh_notifications, PushManager.getPushToken(activity) != null);
            tap(preferences, key);
            assertEquals(activity.getString(toggle[1]), ShadowToast.getTextOfLatestToast());
            assertTrue(prefs.getBoolean(key, false));
        }

        // Live sync off stops the polling of the playback control; on again starts one poll chain.
        int[] reports = {0};
        // The listener counts each mode, id and time report that the playback control delivers.
        activity.getPlayBackControl().setPlayerControlListener((mode, id, time) -> reports[0]++);
        tap(preferences, activity.getString(R.string.pref_key_livesync));
        // With live sync off, three poll periods, 15 s of looper time, must bring no report.
        pollPeriods(3);
        assertEquals(0, reports[0]);
        tap(preferences, activity.getString(R.string.pref_key_livesync));
        pollPeriods(3);
        // Three periods after switching live sync back on give 2 or 3 reports; more would mean
        // more than one poll chain is running.
        assertTrue("reports " + reports[0], reports[0] >= 2 && reports[0] <= 3);
    }

    /** Runs poll periods (5 s each) of the main looper, letting each request answer. */
    private static void pollPeriods(int periods) throws InterruptedException {
        // periods * 50 steps of 100 ms looper time make 5 s per period. The 10 ms real sleep in
        // each step gives a background request time to answer before the looper runs again.
        for (int i = 0; i < periods * 50; i++) {
            Thread.sleep(10);
            AppDriver.idle(100);
        }
    }

    /** Taps the preference with the key in the preference list, as a user would. */
    private static void tap(PreferencesFragment preferences, String key) {
        Object preference = preferences.findPreference(key);
        ListView list = (ListView) preferences.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The comparison is by identity with the adapter item, so only the exact preference
            // object gets the click.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        // Idling afterwards runs the posted work, such as the toast the caller checks next.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
