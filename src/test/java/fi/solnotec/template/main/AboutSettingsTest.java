package fi.solnotec.template.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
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
    public void aboutShowsTextsAndVersionAndSettingsTogglesReachMainActivity() {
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
        int settings = 0;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            settings += fragment instanceof PreferencesFragment ? 1 : 0;
        }
        assertEquals(1, settings);

        PreferencesFragment preferences = (PreferencesFragment)
                activity.getFragmentManager().findFragmentByTag(PreferencesFragment.TAG);
        // An unset preference reads as on but its box shows unchecked: the first tap turns it on.
        int[][] toggles = {
                {R.string.pref_key_pushwoosh_notifications, R.string.push_messages_on, R.string.push_messages_off},
                {R.string.pref_key_nfc_enabled, R.string.nfc_on, R.string.nfc_off},
                {R.string.pref_key_livesync, R.string.livesync_on, R.string.livesync_off}};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        for (int[] toggle : toggles) {
            String key = activity.getString(toggle[0]);
            tap(preferences, key);
            assertEquals(activity.getString(toggle[1]), ShadowToast.getTextOfLatestToast());
            assertTrue(prefs.getBoolean(key, false));
            tap(preferences, key);
            assertEquals(activity.getString(toggle[2]), ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.getBoolean(key, true));
        }
        // Push off unregistered through MainActivity.disablePushwoosh.
        assertNull(PushManager.getPushToken(activity));
    }

    /** Taps the preference with the key in the preference list, as a user would. */
    private static void tap(PreferencesFragment preferences, String key) {
        Object preference = preferences.findPreference(key);
        ListView list = (ListView) preferences.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
