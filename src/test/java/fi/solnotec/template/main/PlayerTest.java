package fi.solnotec.template.main;

import static fi.solnotec.template.main.AppDriver.current;
import static fi.solnotec.template.main.AppDriver.fragment;
import static fi.solnotec.template.main.AppDriver.idle;
import static fi.solnotec.template.main.AppDriver.start;
import static fi.solnotec.template.main.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.solnotec.math.QuatF;
import fi.solnotec.orion360.OrionContentBase;
import fi.solnotec.orion360.OrionContentBase.VideoPlaybackState;
import fi.solnotec.orion360.OrionContentGroup;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.exception.LicenseVerificationException;
import fi.solnotec.orion360.extension.ControlPanel;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity.FragmentSets;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.ui.PlayerFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The player of the template configuration, as a gallery tap opens it. The tests play the GL
 * thread by calling the renderer callbacks GLSurfaceView would call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class PlayerTest {

    private PlayerFragment mPlayer;

    @After
    public void tearDown() {
        if (mPlayer != null) {
            mPlayer.onEGLContextDestroyed(null, null);
        }
        OrionContext.destroy();
    }

    @Test
    public void photoShowsInThe360ViewAndVideoControlsWork() throws Exception {
        MainActivity activity = startAtTheGallery();
        MyApplication app = MyApplication.getInstance();
        app.resetGallery();
        app.addApkContent();
        app.addUrlContent();
        Gallery gallery = app.getGallery();

        // A photo (the apk option's image asset) is drawn on the sphere; its controls are the title bar.
        play(activity, gallery.get(0));
        mPlayer.onDrawFrame(null);
        OrionSource source = requiredSources().iterator().next();
        assertEquals("asset://gallery_item_1_image.jpg", source.getSourceURI());
        assertTrue(source.getGLTextureHandle() > 0);
        assertEquals("Photo 1", text(activity, R.id.player_title_panel_title));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_controls_play_button).getVisibility());
        activity.findViewById(R.id.player_title_panel_close_button).performClick();
        idle(1000);
        assertEquals(FragmentSets.GALLERY_PAGER, current(activity));

        // An http photo (the urls option) is downloaded, then drawn from the file.
        mPlayer.onEGLContextDestroyed(null, null);
        play(activity, gallery.get(1));
        waitFor(() -> contentGroup().getSourceURIs().get(0).startsWith("file:"));
        mPlayer.onDrawFrame(null);
        assertTrue(requiredSources().iterator().next().getGLTextureHandle() > 0);
        activity.findViewById(R.id.player_title_panel_close_button).performClick();
        idle(1000);

        // A video needs a valid licence: the native stand-in refuses every one.
        mPlayer.onEGLContextDestroyed(null, null);
        play(activity, gallery.get(3));
        assertThrows(LicenseVerificationException.class, () -> mPlayer.onDrawFrame(null));
        OrionContentBase content = contentGroup();
        assertEquals(Arrays.asList("http://127.0.0.1:18089/gallery/item3.mp4"), content.getSourceURIs());

        // Play/pause toggles the content.
        View playButton = activity.findViewById(R.id.player_controls_play_button);
        assertEquals(View.VISIBLE, playButton.getVisibility());
        playButton.performClick();
        assertEquals(VideoPlaybackState.PAUSE, content.getVideoPlaybackState());
        playButton.performClick();
        assertEquals(VideoPlaybackState.PLAY, content.getVideoPlaybackState());
        // So does a double tap on the view (its first tap toggles the controls).
        doubleTap();
        assertEquals(VideoPlaybackState.PAUSE, content.getVideoPlaybackState());
        doubleTap();
        assertEquals(VideoPlaybackState.PLAY, content.getVideoPlaybackState());

        // With a duration reported (as a playing video does), dragging the seek bar seeks on release.
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.player_controls_seekbar);
        ControlPanel panel = (ControlPanel) shadowOf(seekBar).getOnSeekBarChangeListener();
        panel.onVideoDurationUpdate(content, "", 90000);
        panel.onVideoPositionChanged(content, "", 30000);
        panel.onStartTrackingTouch(seekBar);
        panel.onProgressChanged(seekBar, 60000, true);
        panel.onStopTrackingTouch(seekBar);
        assertEquals(60000, content.getSeekPosition());

        // The duration label turns into the remaining time and back.
        assertEquals("1:30", text(activity, R.id.player_controls_duration_text));
        activity.findViewById(R.id.player_controls_duration_text).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.player_controls_duration_text).getVisibility());
        assertEquals("-1:00", text(activity, R.id.player_controls_remaining_text));
        activity.findViewById(R.id.player_controls_remaining_text).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_controls_duration_text).getVisibility());

        // Mute mutes the music stream.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.findViewById(R.id.player_controls_audio_button).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // The VR button goes to VR (wider field of view) and hides the controls; a long press leaves it.
        activity.findViewById(R.id.player_controls_vr_button).performClick();
        idle(1000);
        assertEquals(120f, mPlayer.getCamera().getPerspectiveDFOV(), 0);
        assertFalse(playButton.isEnabled());
        longPress();
        idle(1000);
        assertEquals(110f, mPlayer.getCamera().getPerspectiveDFOV(), 0);
        assertTrue(playButton.isEnabled());

        // Close returns to the gallery.
        activity.findViewById(R.id.player_title_panel_close_button).performClick();
        idle(1000);
        assertEquals(FragmentSets.GALLERY_PAGER, current(activity));
    }

    @Test
    public void longPressTogglesVrAndTheVrGalleryPlaysAnItemByGaze() throws Exception {
        MainActivity activity = startAtTheGallery();
        Gallery gallery = MyApplication.getInstance().getGallery();
        play(activity, gallery.get(1));
        waitFor(() -> contentGroup().getSourceURIs().toString().contains("file:"));
        longPress();
        assertEquals(120f, mPlayer.getCamera().getPerspectiveDFOV(), 0);

        // Looking down shows the menu button; gazing at it opens the gallery room.
        openVrGallery();
        OrionContentBase content = contentGroup();
        assertEquals(Arrays.asList("asset://gallery_room_white.jpg"), content.getSourceURIs());
        assertEquals(0, gallery.getSelected().size());

        // A long press leaves VR and the gallery, back to the item played before.
        longPress();
        assertEquals(110f, mPlayer.getCamera().getPerspectiveDFOV(), 0);
        assertSame(gallery.get(1), gallery.getSelected().get(0));
        assertEquals(Arrays.asList(gallery.get(1).getGalleryItemDefaultContentUri().toString()), content.getSourceURIs());

        // The carousel has the three items around the viewer at yaw -90, 0 and 90 degrees; gazing
        // at the first one plays it.
        longPress();
        openVrGallery();
        gaze(QuatF.fromEulerAnglesZXY(0f, 0f, (float) (-Math.PI / 2)), 130);
        assertSame(gallery.get(0), gallery.getSelected().get(0));
        // The http photo is downloaded first, then drawn from the file.
        waitFor(() -> content.getSourceURIs().get(0).startsWith("file:"));
        assertEquals(Arrays.asList(gallery.get(0).getGalleryItemDefaultContentUri().toString()), content.getSourceURIs());
    }

    /** Starts the app, waits for the gallery and for the playback control to allow playing. */
    private static MainActivity startAtTheGallery() throws Exception {
        MainActivity activity = start();
        waitFor(() -> MyApplication.getInstance().getGallery().count() == 3);
        idle(4000);
        waitFor(() -> activity.mCurrentMode == PlaybackControl.PlayControlMode.FREE);
        return activity;
    }

    /** Selects the item as a gallery tap does and starts the player's GL callbacks. */
    private void play(MainActivity activity, GalleryItem item) throws Exception {
        activity.onGalleryItemSelected(item);
        idle(1000);
        mPlayer = fragment(activity, PlayerFragment.class);
        mPlayer.onEGLContextCreated(null, null);
        mPlayer.onSurfaceCreated(null, null);
        mPlayer.onSurfaceChanged(null, 640, 480);
    }

    /** Looks ahead, down until the menu button shows, then at the button until it opens the gallery. */
    private void openVrGallery() {
        gaze(new QuatF(), 1);
        gaze(QuatF.fromEulerAnglesZXYDeg(0, -80, 0), 2);
        // The button appears 60 degrees down at the viewer's yaw (0) plus 30 degrees.
        gaze(QuatF.fromEulerAnglesZXYDeg(-30, -60, 30), 80);
    }

    /** Turns the camera and draws frames; the gaze watchers report to the UI thread. */
    private void gaze(QuatF rotation, int frames) {
        mPlayer.getCamera().setRotation(rotation);
        for (int i = 0; i < frames; i++) {
            mPlayer.onDrawFrame(null);
        }
        idle(100);
    }

    private void longPress() {
        View view = mPlayer.getView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320, 240, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 320, 240, 0));
        idle(100);
    }

    private void doubleTap() {
        View view = mPlayer.getView();
        for (long time : new long[] {1000, 1200}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, 320, 240, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, time + 50, MotionEvent.ACTION_UP, 320, 240, 0));
        }
        idle(100);
    }

    /** The player's content group, which its controls play, pause and seek. */
    private OrionContentBase contentGroup() {
        for (OrionContentBase content : mPlayer.getRequiredContents()) {
            if (content instanceof OrionContentGroup) {
                return content;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Set<OrionSource> requiredSources() throws Exception {
        Field sources = OrionFragment.class.getDeclaredField("mRequiredSources");
        sources.setAccessible(true);
        return (Set<OrionSource>) sources.get(mPlayer);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
