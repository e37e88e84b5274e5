/*
 * Binds the camera controllers to an OrionCamera the way an app would and checks where they leave
 * the camera. setUp builds an activity and initialises OrionContext before each test, which
 * provides the shared SensorFusion, and tearDown destroys it. Sensor readings go through
 * Robolectric's shadow SensorManager. Trace files are written in the same record layout that the
 * player reads and the camera's recorder writes. The waypoint controller is fed an XML scene by
 * walking its elements the way an app parser would.
 */
package fi.solnotec.orion360.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.util.XmlObject;
import fi.solnotec.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The controllers as an app binds them to a camera: sensor fusion with the rotation aligner,
 * trace playing and recording, the frame animator, and the waypoint controller read from XML.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

    private Activity mActivity;
    private OrionCamera mCamera;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        OrionContext.init(mActivity);
        // A fresh camera per test, so rotations from one test do not carry into the next.
        mCamera = new OrionCamera();
    }

    @After
    public void tearDown() {
        OrionContext.destroy();
    }

    private static void assertDirection(double x, double y, double z, Vec3F v) {
        assertEquals(x, v.x, 1e-4);
        assertEquals(y, v.y, 1e-4);
        assertEquals(z, v.z, 1e-4);
    }

    @Test
    public void sensorFusionTurnsCameraAndAligner() {
        ShadowSensorManager sensors = shadowOf(mActivity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The sensors are registered with the shadow manager before anything is bound to the
        // fusion.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        sensors.addSensor(gyroscope);

        SensorFusion fusion = OrionContext.getSensorFusion();
        RotationAligner aligner = new RotationAligner();
        fusion.bindControllable(mCamera);
        fusion.bindControllable(aligner);
        // Listening is on once something is bound, and it stops after both controllables are
        // released below.
        assertTrue(fusion.isListening());
        List<QuatF> orientations = new ArrayList<>();
        fusion.registerOrientationChangeListener(q -> orientations.add(new QuatF(q)));

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 9.81f, 0}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {0, 0, -40}).build());
        // The first gyroscope sample only seeds the clock; the second turns 1 rad/s for 100 ms.
        for (long ms : new long[] {1000, 1100}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {0, 1, 0}).setTimestamp(ms * 1000000L).build());
        }
        // Only one orientation change is reported for these four events.
        assertEquals(1, orientations.size());
        // 1 rad/s about Y for 0.1 s is 0.1 rad, turning (0, 0, -1) to (-sin 0.1, 0, -cos 0.1); the
        // aligner receives the same rotation.
        assertDirection(-Math.sin(0.1), 0, -Math.cos(0.1), mCamera.getDirection());
        assertDirection(-Math.sin(0.1), 0, -Math.cos(0.1), aligner.getDirection());

        fusion.releaseControllable(mCamera);
        fusion.releaseControllable(aligner);
        assertFalse(fusion.isListening());
    }

    @Test
    public void tracePlayerPlaysWhatTheRecorderFormatHolds() throws Exception {
        // Records of int ms + float w, x, y, z: straight ahead, then 90 degrees left, then up.
        File trace = new File(mActivity.getFilesDir(), "trace.bin");
        // s = sqrt(0.5) is both cos 45 and sin 45. In w, x, y, z order, (s, 0, s, 0) is 90 degrees
        // about Y and (s, s, 0, 0) is 90 degrees about X.
        float s = (float) Math.sqrt(0.5);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(trace))) {
            float[][] records = {{0, 1, 0, 0, 0}, {1000, s, 0, s, 0}, {2000, s, s, 0, 0}};
            for (float[] r : records) {
                // The time is stored as an int and the four quaternion parts as floats, with no
                // header: 20 bytes per record.
                out.writeInt((int) r[0]);
                for (int i = 1; i < 5; i++) {
                    out.writeFloat(r[i]);
                }
            }
        }
        OrionTracePlayerRotater player = new OrionTracePlayerRotater();
        player.bindControllable(mCamera);
        player.setTraceFilepath(trace.getAbsolutePath());
        // Playing starts at the 0 ms record, the identity rotation, so the camera looks along (0,
        // 0, -1).
        player.play();
        assertDirection(0, 0, -1, mCamera.getDirection());
        player.seekFromBegin(1000);
        // Seeking to 1000 ms lands on the second record, whose 90 degrees about Y turns the front
        // axis to (-1, 0, 0).
        assertDirection(-1, 0, 0, mCamera.getDirection());
        player.pause();
        // Seeking 1000 ms more from 1000 ms reaches the third record even while paused; 90 degrees
        // about X lifts the front axis to (0, 1, 0).
        player.seekFromCurrent(1000);
        assertDirection(0, 1, 0, mCamera.getDirection());

        // A rotation recorder on the camera writes the same record format until it is removed.
        File recorded = new File(mActivity.getFilesDir(), "recorded.bin");
        // Recorder id 1, added when the result is 0; the single setRotation below writes one
        // record.
        assertEquals(0, mCamera.addRecorder(1, recorded.getAbsolutePath()));
        mCamera.setRotation(new QuatF(s, 0, s, 0));
        assertEquals(0, mCamera.removeRecorder(1));
        // Removing the same id again returns -1, as that recorder is already gone.
        assertEquals(-1, mCamera.removeRecorder(1));
        try (DataInputStream in = new DataInputStream(new FileInputStream(recorded))) {
            assertTrue(in.readInt() >= 0);
            assertArrayEquals(new float[] {s, 0, s, 0},
                    new float[] {in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()}, 0);
            // End of stream right after the first record: the one rotation change produced exactly
            // one record.
            assertEquals(-1, in.read());
        }

        // The frame animator drives the camera's zoom variable; the binding is kept and released.
        FrameAnimator animator = new FrameAnimator();
        animator.bindControllable(mCamera, OrionCamera.VAR_FLOAT1_ZOOM);
        animator.setAnimationLength(30);
        animator.setWrappingMode(FrameAnimator.Wrapping.REPEAT);
        animator.setAnimationEnabled(true);
        animator.setAnimationFrame(10);
        // mControllables holds one entry per bound controllable and variable pair; releasing that
        // pair empties it.
        assertEquals(1, animator.mControllables.size());
        animator.releaseControllable(mCamera, OrionCamera.VAR_FLOAT1_ZOOM);
        assertEquals(0, animator.mControllables.size());
    }

    @Test
    public void waypointControllerParsesSceneAndMovesBetweenWaypoints() throws Exception {
        // Five hotspots: one with no timeStamp but with an icon and action; three timed at 0, 2
        // and 5 with alpha and scale; and one at time 1 that lacks coordY.
        String xml = "<scene name='hall' title='Hall' url='http://127.0.0.1/hall'>"
                + "<hotspot coordX='0.5' coordY='0.5' timeStamp='5' alpha='1' scale='3'/>"
                + "<hotspot coordX='0.1' coordY='0.2' icon='info.png' action='open'/>"
                + "<hotspot coordX='0.2' coordY='0.5' timeStamp='0' alpha='0' scale='1'/>"
                + "<hotspot coordX='0.3' timeStamp='1'/>"
                + "<hotspot coordX='0.4' coordY='0.5' timeStamp='2' alpha='0.5' scale='1'/>"
                + "</scene>";
        SphereWaypointController controller = new SphereWaypointController();
        // An app walks the document: the root element, its children, then the finish.
        Element root = XmlUtil.parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        XmlObject parser = controller.getXMLParser().parseElement(root, root.getLocalName(), null);
        // The cast holds because the string has no whitespace between elements, so every child
        // node is an Element; indented XML would put text nodes here.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            parser.parseChild((Element) n, n.getLocalName(), controller);
        }
        parser.onFinishParse();

        assertEquals("Hall", controller.getTitle());
        // Sorted by time, untimed first; the hotspot without coordY is dropped.
        assertEquals("open", controller.getWaypointAt(0).action);
        assertEquals(1, controller.getFirstActiveWaypointIndex());
        assertEquals(3, controller.getLastActiveWaypointIndex());

        // Time 1 lies halfway between time 0 (alpha 0) and time 2 (alpha 0.5), so alpha is 0.25;
        // the dropped hotspot at time 1 plays no part.
        assertEquals(0.25f, controller.getAlphaLerp(1), 1e-6f);
        // Time 3.5 is halfway from time 2 (scale 1) to time 5 (scale 3): (3.5 - 2) / (5 - 2) =
        // 0.5, so the scale is 1 + 0.5 * 2 = 2.
        assertEquals(2.0f, controller.getScaleLerp(3.5f), 1e-6f);
        assertEquals(2, controller.getPrevWaypointIndex(3.5f));
        // At and after the last waypoint the previous one is the last active waypoint.
        assertEquals(3, controller.getPrevWaypointIndex(5));
        assertEquals(3, controller.getPrevWaypointIndex(7));
        // The scene stays active up to and including the last timestamp 5 but not after it, and
        // past it there is no next waypoint.
        assertTrue(controller.isActive(5));
        assertFalse(controller.isActive(7));
        assertNull(controller.getNextWaypoint(7));
    }
}
