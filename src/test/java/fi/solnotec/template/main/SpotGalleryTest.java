/*
 * Drives the spot app through SpotTestBase against StandInServer: each test logs in with a PIN,
 * waits for the gallery, clicks play and title-bar buttons, and checks the dialogs, toasts,
 * fragment sets and opened links that follow. The server's playback control is switched between
 * free, off and timeSet. The tests then poll the activity's mCurrentMode until it follows, because
 * play clicks are judged by that mode. Gallery pages are found by matching a pager child's tag to
 * the gallery item.
 */
package fi.solnotec.template.main;

import static fi.solnotec.template.main.AppDriver.showsAWord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity.FragmentSets;
import fi.solnotec.template.model.Gallery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The spot gallery jobs: item availability, live playback control, title bar, player logo, About.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotGalleryTest extends SpotTestBase {

    @After
    public void freePlayback() {
        // Tests switch the server to off or timeSet, so this puts it back to free after each test,
        // whether the test passed or failed.
        StandInServer.setPlaybackControl("free", 0);
    }

    @Test
    public void itemOutsideItsWindowShowsTheAvailabilityDialogInsteadOfPlaying() throws Exception {
        // As the assertions below expect, spot 1004's pages 1 and 2 are refused with their own
        // messages, while page 0 plays.
        loginToGallery("1004");
        // Waiting for FREE first means the clicks below are judged by each item's window and not
        // refused as in OFF mode.
        waitForMode(PlaybackControl.PlayControlMode.FREE);

        showPage(1).findViewById(R.id.gallery_item_play_normal_button).performClick();
        assertEquals("Main stage opens tomorrow", availabilityMessage());
        showPage(2).findViewById(R.id.gallery_item_play_vr_button).performClick();
        assertEquals("The warm-up is over", availabilityMessage());
        // Neither refused click left the gallery pager.
        assertEquals(FragmentSets.GALLERY_PAGER, current());

        showPage(0).findViewById(R.id.gallery_item_play_normal_button).performClick();
        waitFor(FragmentSets.PLAYER);
    }

    @Test
    public void livePlaybackControlStopsBlocksAndStartsTheFirstItemOnTime() throws Exception {
        loginToGallery("0000");
        waitForMode(PlaybackControl.PlayControlMode.FREE);
        showPage(0).findViewById(R.id.gallery_item_play_normal_button).performClick();
        waitFor(FragmentSets.PLAYER);

        // Switching the server to off takes the activity out of the player and back to the gallery
        // pager.
        StandInServer.setPlaybackControl("off", 0);
        waitForMode(PlaybackControl.PlayControlMode.OFF);
        waitFor(FragmentSets.GALLERY_PAGER);
        showPage(1).findViewById(R.id.gallery_item_play_normal_button).performClick();
        // In OFF mode a play click gives a toast, not the availability dialog, and the pager
        // stays.
        assertEquals(mActivity.getString(R.string.playbackcontrol_videoplay_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(FragmentSets.GALLERY_PAGER, current());

        // A launch over 2 s ago, on a .789 millisecond: the timer fires at once.
        long launch = (System.currentTimeMillis() / 1000 - 3) * 1000 + 789;
        // With a current time of 10 500 ms, launch is (10 - 3) * 1000 + 789 = 7 789, which is 2
        // 711 ms earlier. In general launch lies 2 211 to 3 210 ms in the past.
        StandInServer.setPlaybackControl("timeSet", launch);
        waitForMode(PlaybackControl.PlayControlMode.TIMESET);
        // The launch is moved into local time by the local minus NTP offset. For example, launch 7
        // 789, local 10 000 and NTP 10 050 give 7 739.
        assertEquals(launch + mActivity.mLocalTimeMs - mActivity.mNTPTimeMs, mActivity.mLaunchDate.getTime());
        waitFor(FragmentSets.PLAY_START);
        idle(4200);
        waitFor(FragmentSets.PLAYER);
        Gallery gallery = MyApplication.getInstance().getGallery();
        // The selection begins with the very same object as the gallery's first item.
        assertSame(gallery.get(0), gallery.getSelected().get(0));
        long delay = MyApplication.getInstance().getLivePlaybackDelayMs();
        // Playback joins the running stream at least 2 s in, and no later than the real time since
        // launch.
        assertTrue("live offset " + delay, delay >= 2000 && delay <= System.currentTimeMillis() - launch);
    }

    @Test
    public void titleBarAndPlayerLogoOpenTheCustomerLinkAndAboutShowsTheSpotsAbout() throws Exception {
        loginToGallery("0000");
        mActivity.findViewById(R.id.title_bar_spot_logo_button).performClick();
        // browsed() reads the next started activity, so each link is checked once.
        assertEquals("http://example.com/harbour", browsed());
        // The spot's text colour tints the buttons; each keeps its word.
        assertTrue(showsAWord(mActivity.findViewById(R.id.title_bar_back_button)));
        assertTrue(showsAWord(mActivity.findViewById(R.id.title_bar_info_button)));

        mActivity.findViewById(R.id.title_bar_info_button).performClick();
        waitFor(FragmentSets.ABOUT);
        assertTrue(showsAWord(mActivity.findViewById(R.id.about_close_button)));
        TextView about = mActivity.findViewById(R.id.about_copyright_text);
        assertEquals("Harbour Walk: a 360 tour of the old harbour.", about.getText().toString().trim());
        assertEquals(0xff0d47a1, about.getCurrentTextColor());
        assertEquals(0xffe3f2fd, ((ColorDrawable) mActivity.findViewById(R.id.about_background_image).getBackground()).getColor());
        mActivity.findViewById(R.id.about_close_button).performClick();
        waitFor(FragmentSets.GALLERY_PAGER);

        waitForMode(PlaybackControl.PlayControlMode.FREE);
        showPage(0).findViewById(R.id.gallery_item_play_normal_button).performClick();
        waitFor(FragmentSets.PLAYER);
        assertTrue(showsAWord(mActivity.findViewById(R.id.player_title_panel_close_button)));
        mActivity.findViewById(R.id.player_title_panel_logo_button_spot).performClick();
        assertEquals("http://example.com/harbour/player", browsed());
    }

    /** Polls the stand-in's playback control, the looper's clock running through the poll delay. */
    private void waitForMode(PlaybackControl.PlayControlMode mode) throws InterruptedException {
        // The deadline is real time, 10 s. Each round moves the looper's clock 100 ms and sleeps
        // 10 ms so the server's answers can arrive.
        long end = System.currentTimeMillis() + 10000;
        while (mActivity.mCurrentMode != mode) {
            assertTrue("waiting for " + mode, System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(10);
        }
    }

    /** Moves the pager to the item's page and returns the page. */
    private View showPage(int index) {
        ViewPager pager = mActivity.findViewById(R.id.gallery_pager);
        // Without smooth scrolling the page is made current at once; idling then lets the pager
        // lay it out.
        pager.setCurrentItem(index, false);
        idle(20);
        Object item = MyApplication.getInstance().getGallery().get(index);
        // The pager keeps only some pages as children, in no set order, so the page is found by
        // its tag being the item object itself.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == item) {
                return pager.getChildAt(i);
            }
        }
        // This is reached when the item's page is not among the pager's current children.
        throw new AssertionError("no page for item " + index);
    }

    private static String availabilityMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This fails if the click opened no new dialog, since the dialog read last time was
        // dismissed.
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.waiting_room_message)).getText().toString();
        dialog.dismiss();
        return message;
    }
}
