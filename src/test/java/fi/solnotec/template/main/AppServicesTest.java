/*
 * Checks several MainActivity services under Robolectric. Each test builds the activity, sends the
 * event a device would send (a launch intent, a broadcast, an NFC intent, back presses or a
 * connectivity change) and reads the result from shadows: dialogs, toasts, started activities,
 * registered receivers and the camera's field of view. The NFC and double-back tests use the
 * mcc999 qualifier, and the grid gallery test uses mcc999-mnc1. The last test checks the length of
 * the play-start progress bar and the action that an AdobeAnalyticsTracker buffer event records in
 * Analytics.ACTIONS.
 */
package fi.solnotec.template.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.ProgressBar;

import com.adobe.mobile.Analytics;
import com.pushwoosh.PushManager;

import fi.solnotec.app.ui.NetworkStatusAlertActivity;
import fi.solnotec.spot.R;
import fi.solnotec.template.analytics.AdobeAnalyticsTracker;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.ui.PlayStartIndicationFragment;
import fi.solnotec.template.ui.PlayerFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The push, NFC, double-back and network-alert jobs of MainActivity, and the rules of the grid gallery
 * mode, the play-start indication and the Adobe tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    @Test
    public void pushMessagesShowTheirDialogsAndAConfirmedLaunchNotificationIsCleared() {
        Application app = RuntimeEnvironment.getApplication();
        // Started by tapping a notification: the stand-in holds its message as the launch notification.
        Intent launch = new Intent(app, MainActivity.class).putExtra("PUSH_RECEIVE_EVENT", "{\"title\":\"Welcome\"}");
        // setup takes the activity through create, start and resume, so the dialog for the launch
        // message is already showing when it is read next.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming with the positive button must clear the launch notification.
        assertEquals(null, PushManager.getInstance(app).getLaunchNotification());
        controller.pause().resume();
        // Pausing and resuming must open no new dialog, because the launch notification is gone;
        // the latest dialog is still the confirmed one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // The u field holds its own JSON as an escaped string, and its btn_title becomes the text
        // of the positive button.
        Intent message = new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
                .putExtra("pw_data_json_string", "{\"title\":\"News\",\"u\":\"{\\\"btn_title\\\":\\\"Read\\\"}\"}");
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("News", shadowOf(dialog).getMessage().toString());
        assertEquals("Read", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // With push on, destroying the activity unregisters its receivers.
        controller.pause().stop().destroy();
        // getReceiversForIntent lists the receivers still registered for the push action, and that
        // list must be empty after destroy.
        assertTrue(shadowOf(app).getReceiversForIntent(message).isEmpty());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void nfcCardboardTagTurnsVrOnInThePlayer() throws InterruptedException {
        StandInServer.startDefault();
        StandInServer.setPlaybackControl("free", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Gallery gallery = MyApplication.getInstance().getGallery();
        // The splash ends, the gallery loads and the playback control server allows playing.
        for (int i = 0; i < 300 && (gallery.count() == 0 || activity.getPlayControlMode() != PlaybackControl.PlayControlMode.FREE); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Selecting the first item opens the player, whose camera starts with a diagonal field of
        // view of 110.
        activity.onGalleryItemSelected(gallery.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        PlayerFragment player = (PlayerFragment) activity.getFragmentManager().findFragmentByTag(PlayerFragment.TAG_FRAGMENT);
        assertEquals(110f, player.getCamera().getPerspectiveDFOV(), 0);

        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "cardboard://"));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag}));
        assertEquals(120f, player.getCamera().getPerspectiveDFOV(), 0);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void doubleBackExitsTheGallery() {
        MainActivity activity = BarsTest.startAtGallery();
        // The first back press only shows the double-back toast and leaves the activity running;
        // the second one finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(fi.solnotec.app.R.string.double_back_exit_notification),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lostConnectionShowsTheNetworkAlertUntilItComesBack() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting a disconnected Wi-Fi network and then broadcasting CONNECTIVITY_ACTION must
        // start NetworkStatusAlertActivity. Its intent is read back and used to build that
        // activity.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkStatusAlertActivity.class.getName(), alert.getComponent().getClassName());
        ActivityController<NetworkStatusAlertActivity> alertController =
                Robolectric.buildActivity(NetworkStatusAlertActivity.class, alert).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(fi.solnotec.app.R.string.network_no_network_title),
                shadowOf(dialog).getTitle().toString());

        // Back up: the application sends the alert its hide action, which closes it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes started intents in order, so this is the one started
        // after the alert.
        Intent hide = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkStatusAlertActivity.ACTION_HIDE, hide.getAction());
        alertController.newIntent(hide);
        // newIntent delivers the hide action to the running alert, which must finish; destroying
        // it must then dismiss its dialog.
        assertTrue(alertController.get().isFinishing());
        alertController.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "mcc999-mnc1")
    public void gridGalleryModeStartsAtTheGridAndBackFromAboutReturnsThere() {
        StandInServer.startDefault();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under mcc999-mnc1 the first fragment set is GALLERY_GRID, and the back press from About
        // must return to that same set.
        assertEquals(MainActivity.FragmentSets.GALLERY_GRID, MainActivity.FragmentSets.fromValue(activity.getCurrentFragmentSet()));
        activity.findViewById(R.id.title_bar_info_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertEquals(MainActivity.FragmentSets.GALLERY_GRID, MainActivity.FragmentSets.fromValue(activity.getCurrentFragmentSet()));
    }

    @Test
    public void playStartBarFillsOverTheWholeTimerAndAdobeBufferEventHasItsOwnKey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startFirstVideoItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.fragment_play_start_progressBar);
        // After 3000 ms of looper time, the bar (max 4200) must be past 2500 but not yet full, so
        // it fills across the whole timer and does not end early.
        assertEquals(4200, bar.getMax());
        assertTrue(bar.getProgress() > 2500 && bar.getProgress() < bar.getMax());
        assertTrue(PlayStartIndicationFragment.newInstance() instanceof PlayStartIndicationFragment);

        new AdobeAnalyticsTracker(activity).trackEventBufferVideo("Clip");
        // The last recorded action must be the playback action, with the clip name under its own
        // Spot.BufferVideo.name key.
        assertEquals("Spot.VideoPlayback {Spot.BufferVideo.name=Clip}", Analytics.ACTIONS.get(Analytics.ACTIONS.size() - 1));
    }
}
