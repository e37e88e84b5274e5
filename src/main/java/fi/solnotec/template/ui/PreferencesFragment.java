/*
 * Builds a settings screen in code with up to three checkboxes (push notifications, NFC, live
 * sync), each added only when its boolean resource is true and each stored in the default shared
 * preferences. onAttach must run before onCreate because it sets the context that every other
 * method reads. While the fragment is resumed it listens for preference changes and handles each
 * of the three keys, calling into the hosting MainActivity for push and live sync and showing a
 * toast for all three. Changes made while paused reach no handler here.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The tag is built from MainActivity's simple name, so log lines from this fragment carry that
     * name rather than this class's.
     */
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in onAttach to the host activity. It is used as a Context throughout and cast to
     * MainActivity in the change handler.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is created from mContext, so this relies on onAttach having run before
        // onCreate.
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(mContext);
        setPreferenceScreen(preferenceScreen);

        // The three blocks are independent. With every flag false, the screen is shown with no
        // preferences at all.
        if(mContext.getResources().getBoolean(R.bool.pushwoosh_enabled)) {
            // Each category has no title and holds one checkbox, persisted under its key in the
            // default shared preferences. Unset reads as on in the app, so each box defaults to on.
            PreferenceCategory categoryVoicemail = new PreferenceCategory(preferenceScreen.getContext());
            preferenceScreen.addPreference(categoryVoicemail);

            CheckBoxPreference savePassword = new CheckBoxPreference(preferenceScreen.getContext());
            savePassword.setKey(mContext.getResources().getString(R.string.pref_key_pushwoosh_notifications));
            savePassword.setDefaultValue(true);
            savePassword.setTitle(mContext.getResources().getString(R.string.pref_title_pushwoosh_notifications));
            savePassword.setSummary(mContext.getResources().getString(R.string.pref_summary_pushwoosh_notifications));
            categoryVoicemail.addPreference(savePassword);
        }

        // The NFC box only records the choice and shows a toast on change. No other code in this
        // class acts on the stored value.
        if(mContext.getResources().getBoolean(R.bool.nfc_enabled)) {
            PreferenceCategory categoryVoicemail = new PreferenceCategory(preferenceScreen.getContext());
            preferenceScreen.addPreference(categoryVoicemail);

            CheckBoxPreference nfcEnabled = new CheckBoxPreference(preferenceScreen.getContext());
            nfcEnabled.setKey(mContext.getResources().getString(R.string.pref_key_nfc_enabled));
            nfcEnabled.setDefaultValue(true);
            nfcEnabled.setTitle(mContext.getResources().getString(R.string.pref_title_nfc_enabled));
            nfcEnabled.setSummary(mContext.getResources().getString(R.string.pref_summary_nfc_enabled));
            categoryVoicemail.addPreference(nfcEnabled);
        }

        // The live sync checkbox is gated by the playback-control flag, and its change handler
        // starts or stops playback control.
        if(mContext.getResources().getBoolean(R.bool.enable_playback_control)) {
            PreferenceCategory categoryVoicemail = new PreferenceCategory(preferenceScreen.getContext());
            preferenceScreen.addPreference(categoryVoicemail);

            CheckBoxPreference livesyncEnabled = new CheckBoxPreference(preferenceScreen.getContext());
            livesyncEnabled.setKey(mContext.getResources().getString(R.string.pref_key_livesync));
            livesyncEnabled.setDefaultValue(true);
            livesyncEnabled.setTitle(mContext.getResources().getString(R.string.pref_title_livesync));
            livesyncEnabled.setSummary(mContext.getResources().getString(R.string.pref_summary_livesync));
            categoryVoicemail.addPreference(livesyncEnabled);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mv = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the root view returned by the base class black behind the preference list.
        mv.setBackgroundColor(getResources().getColor(android.R.color.black));

        return mv;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();
        mContext = activity;

        // The preferences theme is set on the activity context before onCreate builds the
        // preference screen from it.
        mContext.setTheme(R.style.PreferencesTheme);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the listener is held only while the fragment
        // is in the foreground.
        super.onPause();

        // Unregister the key change listener
        PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.logV(TAG, "Preference " + key + " has changed.");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        if (key.equals(getResources().getString(R.string.pref_key_pushwoosh_notifications))) {
            // Reads the value back with a default of true, matching the checkbox default set in
            // onCreate.
            boolean subscribeToPush = sharedPrefs.getBoolean(getResources().getString(R.string.pref_key_pushwoosh_notifications), true);
            Logger.logV(TAG, "Subscribe to push: " + subscribeToPush);
            if (subscribeToPush) {
                // The cast throws ClassCastException if the fragment is hosted by anything other
                // than MainActivity.
                if (mContext != null) {
                    ((MainActivity) mContext).enablePushwoosh();
                    Toast.makeText(mContext, getResources().getString(R.string.push_messages_on), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Turning push off unregisters the activity's receivers first and then disables
                // Pushwoosh.
                if (mContext != null) {
                    ((MainActivity) mContext).unregisterReceivers();
                    ((MainActivity) mContext).disablePushwoosh();
                    Toast.makeText(mContext, getResources().getString(R.string.push_messages_off), Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (key.equals(getResources().getString(R.string.pref_key_nfc_enabled))) {
            boolean nfcEnabled = sharedPrefs.getBoolean(getResources().getString(R.string.pref_key_nfc_enabled), true);
            Logger.logV(TAG, "NFC enabled: " + nfcEnabled);
            if (nfcEnabled) {
                if (mContext != null) {
                    // Notify user that NFC is enabled
                    Toast.makeText(mContext, getResources().getString(R.string.nfc_on), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (mContext != null) {
                    // Notify user that NFC is disabled
                    Toast.makeText(mContext, getResources().getString(R.string.nfc_off), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // For example, unchecking the box stores false, this read returns false, and playback
        // control is stopped before the off toast is shown.
        if (key.equals(getResources().getString(R.string.pref_key_livesync))) {
            boolean livesyncEnabled = sharedPrefs.getBoolean(getResources().getString(R.string.pref_key_livesync), true);
            Logger.logV(TAG, "Livesync enabled: " + livesyncEnabled);
            if (livesyncEnabled) {
                if (mContext != null) {
                    ((MainActivity) mContext).startPlayBackControl();
                    // Notify user that livesync is enabled
                    Toast.makeText(mContext, getResources().getString(R.string.livesync_on), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (mContext != null) {
                    ((MainActivity) mContext).stopPlayBackControl();
                    // Notify user that livesync is disabled
                    Toast.makeText(mContext, getResources().getString(R.string.livesync_off), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
