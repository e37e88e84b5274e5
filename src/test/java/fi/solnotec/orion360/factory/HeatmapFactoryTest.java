package fi.solnotec.orion360.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import fi.solnotec.math.QuatF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The factories are AsyncTasks and log through android.util.Log, so this runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class HeatmapFactoryTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    // Mesh vertexes: front, back, up, and one 2 degrees from front, within the 6 degree heat size.
    private static final int FRONT = 0, BACK = 1, UP = 2, NEAR = 3;
    private static final double TWO_DEG = Math.toRadians(2);
    private static final float[] MESH = {0, 0, -1,  0, 0, 1,  0, 1, 0,
            (float) -Math.sin(TWO_DEG), 0, (float) -Math.cos(TWO_DEG)};

    private static final QuatF LOOK_FRONT = new QuatF(1, 0, 0, 0);
    private static final QuatF LOOK_UP = new QuatF((float) Math.sqrt(0.5), (float) Math.sqrt(0.5), 0, 0);

    /**
     * Looks front at 0, 50 and 100 ms (one 100 ms chunk of three samples, each heating FRONT and
     * NEAR), then up at 200 and 300 ms (a second chunk of two samples, each heating UP only).
     */
    /** A rotation trace looking front at the first frontCount timestamps, then up. */
    private File writeRotationTrace(String name, int frontCount, int... ts) throws Exception {
        File file = mTmp.newFile(name);
        DataOutputStream os = new DataOutputStream(new FileOutputStream(file));
        for (int n = 0; n < ts.length; n++) {
            QuatF q = n < frontCount ? LOOK_FRONT : LOOK_UP;
            os.writeInt(ts[n]);
            os.writeFloat(q.w);
            os.writeFloat(q.x);
            os.writeFloat(q.y);
            os.writeFloat(q.z);
        }
        os.close();
        return file;
    }

    private File writeVideoTrace(String name) throws Exception {
        File file = mTmp.newFile(name);
        DataOutputStream os = new DataOutputStream(new FileOutputStream(file));
        os.writeInt(0);     // timestamp 0 at video position 0
        os.writeInt(0);
        os.writeInt(330);   // timestamp 330 at video position 330
        os.writeInt(330);
        os.close();
        return file;
    }

    private File writeFloats(String name, float[] values) throws Exception {
        File file = mTmp.newFile(name);
        DataOutputStream os = new DataOutputStream(new FileOutputStream(file));
        for (float v : values) {
            os.writeFloat(v);
        }
        os.close();
        return file;
    }

    private static class Recorder implements HeatmapImageFactory.Listener, HeatmapVideoFactory.Listener {
        final List<String> events = new ArrayList<>();

        public void onImageHeatmapProgress(String trace, int count, int total) {}
        public void onImageHeatmapReady(String trace, String heatmap) { events.add("ready"); }
        public void onImageHeatmapError(String path, int errorCode) { events.add("error " + errorCode); }
        public void onImageHeatmapTaskFinished() { events.add("finished"); }
        public void onHeatmapVideoReady(String rotation, String video, String heatmap) { events.add("ready"); }
        public void onHeatmapVideoProgress(String rotation, String video, int position, int duration) {}
        public void onHeatmapVideoError(String path, int errorCode) { events.add("error " + errorCode); }
        public void onHeatmapVideoTaskFinished() { events.add("finished"); }
    }

    /** Runs the task as an app does and delivers its progress and result on the main looper. */
    private static void run(AsyncTask<Object, Object, Void> task, Object... inputs) throws Exception {
        task.execute(inputs);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] readInts(File file, int count) throws Exception {
        DataInputStream is = new DataInputStream(new FileInputStream(file));
        int[] values = new int[count];
        for (int n = 0; n < count; n++) {
            values[n] = is.readInt();
        }
        is.close();
        return values;
    }

    @Test
    public void imageHeatmapHeatsLookedAtVertexesPerChunk() throws Exception {
        File mesh = writeFloats("mesh.bin", MESH);
        File out = new File(mTmp.getRoot(), "heat.bin");
        Recorder recorder = new Recorder();

        run(new HeatmapImageFactory(recorder, mesh.getPath(), out.getPath(),
                HeatmapFactory.OverwriteMode.OVERWRITE), writeRotationTrace("rotation.bin", 3, 0, 50, 100, 200, 300).getPath());

        assertEquals("[ready, finished]", recorder.events.toString());
        assertEquals(16, out.length());
        int[] heat = readInts(out, 4);
        // Each 100 ms chunk gives 0.1 s * 80000 = 8000. The first goes to FRONT and NEAR, weighted
        // by distance (each addition truncated); the second to UP alone, without the stale third
        // sample or the stale NEAR entries of the first chunk.
        assertTrue(heat[FRONT] > heat[NEAR] && heat[NEAR] > 0);
        assertTrue(Math.abs(heat[FRONT] + heat[NEAR] - 8000) <= 6);
        assertEquals(8000, heat[UP]);
        assertEquals(0, heat[BACK]);
    }

    @Test
    public void imageHeatmapReportsShortTraceAsReadError() throws Exception {
        // A sysfs file reports a page (4096 bytes or more) but holds a few, so the trace ends
        // before its size says.
        File trace = new File("/sys/devices/system/cpu/online");
        assertTrue(trace.isFile() && trace.length() >= 4096);
        Recorder recorder = new Recorder();

        run(new HeatmapImageFactory(recorder, writeFloats("mesh.bin", MESH).getPath(),
                new File(mTmp.getRoot(), "heat.bin").getPath(), HeatmapFactory.OverwriteMode.OVERWRITE),
                trace.getPath());

        assertTrue(recorder.events.toString(), recorder.events.contains("error -38"));
    }

    /** One cooldown step of HeatmapVideoFactory: 5% truncated, at least 1, never below 0. */
    private static int cool(int heat) {
        return Math.max(heat - Math.max((int) (heat * 0.05f), 1), 0);
    }

    @Test
    public void videoHeatmapIsReadBackFrameByFrame() throws Exception {
        File mesh = writeFloats("mesh.bin", MESH);
        File out = new File(mTmp.getRoot(), "heat.video");
        Recorder recorder = new Recorder();

        run(new HeatmapVideoFactory(recorder, mesh.getPath(), out.getPath(),
                HeatmapFactory.OverwriteMode.OVERWRITE), writeRotationTrace("rotation.bin", 3, 0, 50, 100, 200, 300).getPath(),
                writeVideoTrace("video.bin").getPath());
        assertEquals("[ready, finished]", recorder.events.toString());

        HeatmapVideo video = new HeatmapVideo();
        HeatmapVideo.Reader reader = video.createReader(out);
        assertEquals(0, reader.scan());
        // 30 fps gives 33 ms frames at 0, 33, ..., 297; the first is an I-frame and, with equal
        // sizes, the rest are P-frames.
        assertEquals(4, video.heatArrayLength);
        assertEquals(1, video.iFrameCount);
        assertEquals(9, video.pFrameCount);

        int[] prev = new int[4];
        int[] frame = new int[4];
        for (int k = 0; k < 10; k++) {
            assertEquals(k, reader.seekToPosition(k * 33));
            reader.copyFrame(frame);
            assertEquals(0, frame[BACK]);
            // Frame 0 holds the sample at 0 ms; from frame 4 (132 ms) on no sample looks front,
            // so FRONT and NEAR only cool down, also while the samples at 200 and 300 ms heat UP.
            if (k == 0) {
                assertTrue(frame[FRONT] > frame[NEAR] && frame[NEAR] > 0 && frame[UP] == 0);
            } else if (k >= 4) {
                assertEquals(cool(prev[FRONT]), frame[FRONT]);
                assertEquals(cool(prev[NEAR]), frame[NEAR]);
            }
            assertEquals(k >= 6, frame[UP] > 0);
            System.arraycopy(frame, 0, prev, 0, 4);
        }
        reader.close();
    }

    /**
     * Looks front at the given timestamps and returns the heat of frame 0 (0-33 ms) in the video
     * heatmap of a mesh with only the front vertex.
     */
    private int videoFrontHeat(String name, int... ts) throws Exception {
        File out = new File(mTmp.getRoot(), name + ".video");
        run(new HeatmapVideoFactory(new Recorder(), writeFloats(name + ".mesh", new float[] {0, 0, -1}).getPath(),
                out.getPath(), HeatmapFactory.OverwriteMode.OVERWRITE),
                writeRotationTrace(name + ".rotation", ts.length, ts).getPath(), writeVideoTrace(name + ".trace").getPath());
        HeatmapVideo.Reader reader = new HeatmapVideo().createReader(out);
        assertEquals(0, reader.scan());
        assertEquals(0, reader.seekToPosition(0));
        int[] frame = new int[1];
        reader.copyFrame(frame);
        reader.close();
        return frame[0];
    }

    @Test
    public void videoHeatmapSplitsFrameHeatOverItsSamples() throws Exception {
        // 0.033 s * 160000 = 5280 per frame, however many samples the frame holds.
        assertEquals(5280, videoFrontHeat("once", 0));
        assertEquals(5280, videoFrontHeat("thrice", 0, 11, 22));
    }

    @Test
    public void videoIFrameEscapesReservedFirstValue() throws Exception {
        // 2147479864 is at least MAX - 4096, so it must be escaped at index 0 as at index 1.
        for (int[] frame : new int[][] {{2147479864, 0, 0}, {0, 2147479864, 0}}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            assertEquals(HeatmapVideoIFrame.getSize(frame),
                    HeatmapVideoIFrame.writeFrame(new DataOutputStream(bytes), frame));
            int[] back = new int[3];
            HeatmapVideoIFrame.readFrame(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), back);
            assertArrayEquals(frame, back);
        }
    }
}
