/*
 * Runs an app-style OrionFragment subclass inside a Robolectric activity and checks that touch
 * input, a seek-bar control panel, the cursor, a gaze-selectable icon and a direction watcher all
 * act on the fragment's camera and viewport. start adds the fragment, which builds its camera,
 * panorama, viewport and controllers in onCreate. It then makes the renderer calls in the order a
 * GL surface would: context created, surface created, surface changed. Each test initialises
 * OrionContext first, and tearDown releases the fragment's GL state before destroying the context.
 * Touches reach the fragment's view through dispatchTouchEvent, built by the touch helper.
 */
package fi.solnotec.orion360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec2F;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.controllable.DisplayClickable;
import fi.solnotec.orion360.controller.TouchClickListener;
import fi.solnotec.orion360.controller.TouchPincher;
import fi.solnotec.orion360.controller.TouchRotater;
import fi.solnotec.orion360.extension.ControlPanel;
import fi.solnotec.orion360.extension.Cursor;
import fi.solnotec.orion360.extension.SelectablePointerIcon;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.orion360.item.OrionPanorama;
import fi.solnotec.orion360.item.OrionSprite;
import fi.solnotec.orion360.item.OrionViewportItem;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.orion360.watcher.DirectionWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An OrionFragment subclass as an app writes one: a viewport with the default camera and a
 * panorama showing an image asset, the touch controllers on the camera, and the extensions bound
 * to it. The tests play the GL thread by calling the renderer callbacks GLSurfaceView would call.
 */
@RunWith(RobolectricTestRunner.class)
public class OrionFragmentTest {

    /** The app's fragment; its touch controllers turn and zoom the camera and report taps. */
    public static class PanoramaFragment extends OrionFragment implements DisplayClickable.Listener {
        /**
         * Read in onCreate, so it must be set before the fragment is added; start commits the
         * transaction at once.
         */
        String mUri;
        OrionCamera mCamera;
        OrionPanorama mPanorama;
        OrionViewport mViewport;
        /**
         * Position of the last single tap, or null until a tap reaches onDisplayClick.
         */
        Vec2F mClick;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mCamera = new OrionCamera();
            // Bound as the default camera before any viewport exists; the test expects the
            // viewport bound below to use it.
            bindDefaultCamera(mCamera);
            mPanorama = new OrionPanorama();
            // Creates the panorama's content from mUri, the source that the first drawn frame is
            // expected to require.
            mPanorama.createContentGroup(mUri);
            mViewport = new OrionViewport();
            mViewport.bindViewportItem(mPanorama);
            bindViewport(mViewport);

            TouchRotater rotater = new TouchRotater();
            rotater.bindControllable(mCamera);
            // The rotater turns mCamera, and bindController attaches it to the fragment so the
            // view's touch events reach it.
            bindController(rotater);
            TouchPincher pincher = new TouchPincher();
            // The pincher drives only the camera's zoom variable, not its rotation.
            pincher.bindControllable(mCamera, OrionCamera.VAR_FLOAT1_ZOOM);
            bindController(pincher);
            TouchClickListener clicks = new TouchClickListener();
            // The fragment is its own clickable, so taps come back to onDisplayClick.
            clicks.bindControllable(this);
            bindController(clicks);
            setDisplayClickableListener(this);
        }

        @Override
        public void onDisplayClick(Vec2F position) { mClick = position; }
        @Override
        public void onDisplayDoubleClick(Vec2F position) { }
        @Override
        public void onDisplayLongClick(Vec2F position) { }
    }

    /** A control panel with a seek bar as its layout. */
    static class SeekPanel extends ControlPanel {
        SeekBar mBar;

        SeekPanel(OrionFragment fragment) {
            super(fragment);
        }

        @Override
        public View onCreateLayout(LayoutInflater inflater, ViewGroup container) {
            mBar = new SeekBar(container.getContext());
            // Gives the panel the bar it updates; the test later calls the panel's seek-bar
            // callbacks with this bar.
            setSeekBar(mBar);
            return mBar;
        }
    }

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PanoramaFragment mFragment = new PanoramaFragment();

    @After
    public void tearDown() {
        // Null GL arguments, as in start; the fragment's GL resources are released before the
        // context is destroyed.
        mFragment.onEGLContextDestroyed(null, null);
        OrionContext.destroy();
    }

    /** Adds the fragment to the activity and starts the GL callbacks on a 640 x 480 surface. */
    private void start() {
        // commitNow runs onCreate and creates the view synchronously, so mUri and the panel anchor
        // must be set before this call.
        mActivity.getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        mFragment.onEGLContextCreated(null, null);
        mFragment.onSurfaceCreated(null, null);
        // The tap test divides by this 640 x 480 size to get normalized coordinates.
        mFragment.onSurfaceChanged(null, 640, 480);
    }

    @Test
    public void fragmentShowsImageAndTouchMovesCamera() throws Exception {
        OrionContext.init(mActivity);
        mFragment.mUri = "asset://gallery_room_white.jpg";
        start();
        assertSame(mFragment.mCamera, mFragment.mViewport.getCamera());
        // The first frame loads the sources the panorama needs; the asserts then read them from
        // mRequiredSources.
        mFragment.onDrawFrame(null);
        assertEquals(1, mFragment.mRequiredSources.size());
        OrionSource source = mFragment.mRequiredSources.iterator().next();
        assertEquals(mFragment.mUri, source.getSourceURI());
        assertEquals(512, source.getTextureWidth());
        assertTrue(source.getGLTextureHandle() > 0);

        // Dragging right turns the view to the left (the stand-in turns 0.005 rad per pixel).
        View view = mFragment.getView();
        touch(view, MotionEvent.ACTION_DOWN, 0, 100, 200);
        touch(view, MotionEvent.ACTION_MOVE, 50, 200, 200);
        touch(view, MotionEvent.ACTION_UP, 100, 200, 200);
        Vec3F direction = mFragment.mCamera.getDirection();
        // The drag goes from x 100 to x 200, which is 100 px or 0.5 rad about Y. That turns the
        // front axis (0, 0, -1) to (-sin 0.5, y, -cos 0.5); y is not asserted.
        assertEquals(-Math.sin(0.5), direction.x, 1e-4);
        assertEquals(-Math.cos(0.5), direction.z, 1e-4);

        // Spreading two fingers from 100 to 200 px apart doubles the zoom.
        touch(view, MotionEvent.ACTION_DOWN, 200, 100, 200);
        // Pointer index 1 is shifted into the action: the second finger goes down 100 px right of
        // the first, both at y 200.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 210, 100, 200, 200, 200);
        // Fingers at x 50 and x 250 are 200 px apart, twice the starting 100, which the pincher
        // turns into zoom 2.
        touch(view, MotionEvent.ACTION_MOVE, 220, 50, 200, 250, 200);
        touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 230, 50, 200, 250, 200);
        touch(view, MotionEvent.ACTION_UP, 240, 50, 200);
        assertEquals(2.0f, mFragment.mCamera.getZoom(), 1e-4f);

        // A tap in the middle reaches the fragment in normalized display coordinates.
        touch(view, MotionEvent.ACTION_DOWN, 300, 320, 240);
        touch(view, MotionEvent.ACTION_UP, 350, 320, 240);
        // 320 / 640 and 240 / 480 both give 0.5.
        assertEquals(0.5f, mFragment.mClick.x, 1e-4f);
        assertEquals(0.5f, mFragment.mClick.y, 1e-4f);

        // Another camera replaces the default one in the viewport (the viewport releases its own).
        OrionCamera vrCamera = new OrionCamera();
        mFragment.mViewport.bindCamera(vrCamera);
        assertSame(vrCamera, mFragment.mViewport.getCamera());
    }

    @Test
    public void extensionsFollowTheFragment() {
        OrionContext.init(mActivity);
        ViewGroup anchor = mActivity.findViewById(android.R.id.content);
        SeekPanel panel = new SeekPanel(mFragment);
        // Set before start, since the panel lays out its seek bar when the fragment starts, as the
        // parent check after start shows.
        panel.setAnchorView(anchor);
        Cursor cursor = new Cursor(mFragment);
        SelectablePointerIcon icon = new SelectablePointerIcon(mFragment);
        start();
        assertSame(anchor, panel.mBar.getParent());

        // A drag on the seek bar seeks to where the user left it, though playback moved the bar.
        OrionContentBase content = mFragment.mPanorama.getContent();
        panel.setControlledContent(content);
        // A 10 000 ms duration is reported first so that the progress values below lie within the
        // bar's range.
        panel.onVideoDurationUpdate(content, "", 10000);
        panel.onStartTrackingTouch(panel.mBar);
        panel.onProgressChanged(panel.mBar, 6000, true);
        // While the user holds the bar, playback still moves it to 1000. The 6000 the user chose
        // is what gets sought when tracking stops.
        panel.onVideoPositionChanged(content, "", 1000);
        assertEquals(1000, panel.mBar.getProgress());
        panel.onStopTrackingTouch(panel.mBar);
        assertEquals(6000, content.getSeekPosition());

        // The cursor's crosshair shows in front of the camera while enabled.
        List<OrionViewportItem> items = mFragment.mViewport.getViewportItems();
        // items is the live list the viewport returns; the crosshair is expected at index
        // itemCount, appended after the existing items.
        int itemCount = items.size();
        cursor.setCrosshairTextureURI("asset://crosshair.png");
        OrionSprite crosshair = (OrionSprite) items.get(itemCount);
        assertEquals("asset://crosshair.png", crosshair.getTextureURI());
        // The crosshair sits one unit along -z, the camera's front axis, in world space.
        assertEquals(-1, crosshair.getWorldTranslation().z, 1e-6);
        cursor.setEnabled(false);
        // Disabling removes the crosshair again, and the change shows in the same list.
        assertEquals(itemCount, items.size());

        // Gazing at the icon focuses it and selects it after three frames; turning away loses it.
        List<String> events = new ArrayList<>();
        icon.setGlThreadListener(new SelectablePointerIcon.Listener() {
            public void onGazeSelectionFocusGained() { events.add("focus"); }
            public void onGazeSelectionFocusLost() { events.add("lost"); }
            public void onSelectionCountUpdate(int count) { }
            public void onGazeSelectionTrigger() { events.add("trigger"); }
            public void onClick() { }
            public void onDoubleClick() { }
            public void onLongClick() { }
            public void onGazeApproach() { events.add("approach"); }
            public void onGazeRetreat() { events.add("retreat"); }
        });
        // Three is the selection trigger count; four frames are drawn below, and the asserted
        // events hold a single trigger.
        icon.setSelectionTrigger(3);
        // The identity polar rotation places the icon along the front axis, where the unrotated
        // camera looks, so gaze reaches it without turning.
        icon.setPolarRotation(new QuatF());
        icon.setTextureURI("asset://menu.png");
        icon.setPointer(mFragment.mCamera);
        // A watcher of the app's own reports entering and leaving its direction.
        List<DirectionWatcher.Status> statuses = new ArrayList<>();
        DirectionWatcher watcher = new DirectionWatcher(
                (w, watched, status, dir, angle) -> statuses.add(status), new Vec3F(0, 0, -1), 10);
        watcher.bindWatchedObject(mFragment.mCamera);
        mFragment.bindWatcher(watcher);
        // Four frames with the camera unmoved: focus, approach and trigger for the icon, and ENTER
        // for the watcher.
        for (int i = 0; i < 4; i++) {
            mFragment.onDrawFrame(null);
        }
        assertEquals(Arrays.asList("focus", "approach", "trigger"), events);
        // A 90-degree turn about Y points the camera at (-1, 0, 0), away from both the icon and
        // the watched direction, so one frame reports lost, retreat and EXIT.
        mFragment.mCamera.setRotation(QuatF.fromRotationAxisY((float) Math.PI / 2));
        mFragment.onDrawFrame(null);
        assertEquals(Arrays.asList("focus", "approach", "trigger", "lost", "retreat"), events);
        assertEquals(Arrays.asList(DirectionWatcher.Status.ENTER, DirectionWatcher.Status.EXIT), statuses);
    }

    private static void touch(View view, int action, long time, float... xy) {
        // Values come in x, y pairs, one per pointer; an odd last value is dropped by the integer
        // division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the array order, so the second pair is id 1, matching the pointer
            // index encoded in the POINTER_DOWN and POINTER_UP actions.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time is 0 for every event, x and y precision are 1, there is no meta, button or
        // edge state, and the source is the touchscreen.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
