/*
 * Logs in to spots by each route the login screen offers, and checks where the app ends up. The
 * routes are the PIN keypad, a QR scan result, Skip, saved shortcuts, password spots, deep links,
 * and spots that are not yet open or have ended. Each test starts MainActivity through
 * SpotTestBase.start and drives dialogs found with ShadowDialog.getLatestDialog. It waits on
 * fragment sets or dialogs by polling: the main looper advances in small steps while real time
 * passes for requests to StandInServer. Colours are read from the first child of a container, the
 * fragment's root, by backgroundColor.
 */
package fi.solnotec.template.main;

import static fi.solnotec.template.main.AppDriver.showsAWord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity.FragmentSets;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The spot login jobs: PIN keypad, QR, Skip and shortcuts, password, deep link, waiting room.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotLoginTest extends SpotTestBase {

    @Test
    public void pinKeypadLogsInToTheSpotGalleryAndAnUnknownPinIsRefused() throws Exception {
        start(null);
        mActivity.findViewById(R.id.login_pin_button).performClick();
        // The unknown PIN "99" opens the invalid-PIN dialog, and the app stays on the login set.
        typeOnKeypad("99");
        waitForDialog(R.id.login_invalid_pin_ok_button);
        assertEquals(FragmentSets.LOGIN, current());

        mActivity.findViewById(R.id.login_pin_button).performClick();
        Dialog keypad = ShadowDialog.getLatestDialog();
        TextView display = keypad.findViewById(R.id.pin_keyboard_text);
        // After typing "12", back removes only the last digit, leaving "1", and a long press on
        // back clears the display.
        keypad.findViewById(R.id.pin_keyboard_btn_1).performClick();
        keypad.findViewById(R.id.pin_keyboard_btn_2).performClick();
        keypad.findViewById(R.id.pin_keyboard_back_btn).performClick();
        assertEquals("1", display.getText().toString());
        keypad.findViewById(R.id.pin_keyboard_back_btn).performLongClick();
        assertEquals("", display.getText().toString());
        // The same keypad is still open with an empty display, so "0000" is typed from scratch.
        typeOnKeypad("0000");

        waitFor(FragmentSets.SPOT_SPLASH_WITH_TIMER);
        // The splash takes the spot's colour before the gallery shows.
        assertEquals(0xff10243c, backgroundColor(mActivity.findViewById(R.id.splash_container)));
        waitForGallery();
        TextView title = mActivity.findViewById(R.id.title_bar_spot_title);
        assertEquals("Harbour Walk", title.getText().toString());
        assertEquals(0xff1565c0, backgroundColor(mActivity.findViewById(R.id.title_bar_container)));
        assertEquals(2, MyApplication.getInstance().getGallery().count());
        TextView itemTitle = mActivity.findViewById(R.id.gallery_item_title_text);
        assertEquals("Harbour tour", itemTitle.getText().toString());
        assertEquals(0xffffffff, itemTitle.getCurrentTextColor());
        // A PIN login saves a shortcut file; the password login below leaves none.
        assertTrue(new File(mActivity.getFilesDir(), "SpotShortcuts.ini").exists());
    }

    @Test
    public void qrScanOfASpotLinkLogsIn() throws Exception {
        start(null);
        mActivity.findViewById(R.id.login_qr_button).performClick();
        // The QR button starts a scan activity for a result rather than scanning itself.
        assertEquals("com.google.zxing.client.android.SCAN",
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());

        // The result is fed straight to the activity. The spot id comes from the link's spot
        // parameter, so "...harbour?spot=0000" gives "0000".
        mActivity.onActivityResult(0, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "http://example.com/harbour?spot=0000")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        waitForGallery();
        assertEquals("0000", MyApplication.getInstance().getSettings().getId());
    }

    @Test
    public void skipLogsInWithTheDefaultPinAndItsShortcutLogsInAndIsDeleted() throws Exception {
        start(null);
        // Skip logs in to the default spot, "0000", as the password test also checks.
        mActivity.findViewById(R.id.login_skip_button).performClick();
        waitForGallery();
        mActivity.findViewById(R.id.title_bar_back_button).performClick();
        waitFor(FragmentSets.LOGIN);
        // After one login, Skip is hidden and a single shortcut takes its place.
        assertEquals(View.GONE, mActivity.findViewById(R.id.login_skip_button).getVisibility());
        ViewGroup shortcuts = mActivity.findViewById(R.id.login_spot_shortcuts);
        assertEquals(1, shortcuts.getChildCount());

        shortcuts.getChildAt(0).performClick();
        waitForGallery();
        mActivity.findViewById(R.id.title_bar_back_button).performClick();
        waitFor(FragmentSets.LOGIN);

        // The file under the spot's cache folder shows that deleting the shortcut also removes
        // that spot's cached files.
        File cached = new File(new File(mActivity.getCacheDir(), "0000"), "photo.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        shortcuts = mActivity.findViewById(R.id.login_spot_shortcuts);
        // A long press opens the shortcut dialog; delete, then yes, removes the spot.
        shortcuts.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_shortcut_dialog_delete_spot_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_shortcut_delete_spot_dialog_yes_button).performClick();
        // With no shortcuts left, the same container is empty and Skip shows again.
        assertEquals(0, shortcuts.getChildCount());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.login_skip_button).getVisibility());
        assertFalse(cached.exists());
    }

    @Test
    public void passwordSpotTakesThePasswordOnTheKeypad() throws Exception {
        start(null);
        mActivity.findViewById(R.id.login_pin_button).performClick();
        typeOnKeypad("1003");
        // Spot 1003 asks for a password on the same keypad, shown by the changed hint.
        TextView display = waitForDialog(R.id.pin_keyboard_text).findViewById(R.id.pin_keyboard_text);
        assertEquals(mActivity.getString(R.string.login_spot_password_query_hint), display.getHint().toString());
        // A wrong password gives the same invalid dialog as an unknown PIN.
        typeOnKeypad("1111");
        waitForDialog(R.id.login_invalid_pin_ok_button);

        mActivity.findViewById(R.id.login_pin_button).performClick();
        typeOnKeypad("1003");
        waitForDialog(R.id.pin_keyboard_text);
        // With the right password, the spot's own title and items load.
        typeOnKeypad("2468");
        waitForGallery();
        assertEquals("Museum Vaults", ((TextView) mActivity.findViewById(R.id.title_bar_spot_title)).getText().toString());
        assertEquals("Vault 1", MyApplication.getInstance().getGallery().get(0).getGalleryItemTitle());
        assertFalse(new File(mActivity.getFilesDir(), "SpotShortcuts.ini").exists());

        // Leaving the password keypad for Skip logs in to the default spot, not as its password.
        mActivity.findViewById(R.id.title_bar_back_button).performClick();
        waitFor(FragmentSets.LOGIN);
        mActivity.findViewById(R.id.login_pin_button).performClick();
        typeOnKeypad("1003");
        // Cancelling the password keypad returns to the login screen without logging in.
        waitForDialog(R.id.pin_keyboard_text).cancel();
        mActivity.findViewById(R.id.login_skip_button).performClick();
        waitForGallery();
        assertEquals("0000", MyApplication.getInstance().getSettings().getId());
    }

    @Test
    public void deepLinkLogsInAtStartAndWhileRunning() throws Exception {
        // At start the spot id is read from the VIEW intent's id parameter.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("solnotecspot://spot/open?id=0000")));
        waitForGallery();
        assertEquals("Harbour Walk", ((TextView) mActivity.findViewById(R.id.title_bar_spot_title)).getText().toString());

        // A deep link delivered to the running activity switches to the other spot.
        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solnotecspot://spot/open?id=1004")));
        waitForGallery();
        assertEquals("Festival", ((TextView) mActivity.findViewById(R.id.title_bar_spot_title)).getText().toString());
    }

    @Test
    public void futureSpotCountsDownInTheWaitingRoomAndThenLogsIn() throws Exception {
        start(null);
        mActivity.findViewById(R.id.login_pin_button).performClick();
        // Spot 1001 has not opened yet, so the login goes to the waiting room with a visible
        // countdown.
        typeOnKeypad("1001");
        waitFor(FragmentSets.WAITING_ROOM);
        assertEquals("The concert opens soon",
                ((TextView) mActivity.findViewById(R.id.waiting_room_message)).getText().toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.waiting_room_countdown_container).getVisibility());
        assertEquals(0xfffff8e1, backgroundColor(mActivity.findViewById(R.id.waitingroom_container)));
        assertTrue(showsAWord(mActivity.findViewById(R.id.waiting_room_close_icon)));

        // The countdown ends on the looper's clock, which waitFor keeps behind the real time
        // that the spot's opening is checked against.
        waitForGallery();
        assertEquals("Concert", ((TextView) mActivity.findViewById(R.id.title_bar_spot_title)).getText().toString());
    }

    @Test
    public void expiredSpotShowsItsMessageAndLinkAndCloseReturnsToLogin() throws Exception {
        start(null);
        mActivity.findViewById(R.id.login_pin_button).performClick();
        // Spot 1002 has ended. Its message is shown in the waiting room, and the message opens the
        // spot's link.
        typeOnKeypad("1002");
        waitFor(FragmentSets.WAITING_ROOM);
        TextView message = mActivity.findViewById(R.id.waiting_room_message);
        assertEquals("The fair has ended. See the next one", message.getText().toString());
        // Only the expired colours are given: custom colours need all four.
        assertNotEquals(0xffeeeeee, backgroundColor(mActivity.findViewById(R.id.waitingroom_container)));
        message.performClick();
        assertEquals("http://example.com/fair/next", browsed());

        // Close returns to login at once, with no looper run needed.
        mActivity.findViewById(R.id.waiting_room_close_icon).performClick();
        assertEquals(FragmentSets.LOGIN, current());
    }

    /** The background colour of the view's first child, the fragment's root. */
    private static int backgroundColor(View container) {
        View root = ((ViewGroup) container).getChildAt(0);
        // A background that is not a ColorDrawable gives 0.
        return root.getBackground() instanceof ColorDrawable ? ((ColorDrawable) root.getBackground()).getColor() : 0;
    }

    /** Runs the looper until the latest dialog shows the view, and returns the dialog. */
    private Dialog waitForDialog(int viewId) throws InterruptedException {
        // This polls until the latest dialog is showing and holds the view, so a closing or
        // earlier dialog does not match. The deadline is 10 s of real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
            assertTrue("waiting for a dialog", System.currentTimeMillis() < end);
            idle(10);
            Thread.sleep(10);
        }
    }
}
