package fi.solnotec.orion360.factory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * P-frame codec: the difference of a frame to the previous frame, run-length coded like
 * {@link HeatmapVideoIFrame}. Unchanged entries give zero differences, which collapse into runs.
 */
public class HeatmapVideoPFrame {

    /**
     * Calculates the encoded size of a P-frame, which is exactly what writeFrame emits.
     *
     * @param frame     the frame to encode
     * @param prevFrame the previous frame, of the same length
     * @return the encoded size in bytes
     */
    static int getSize(int[] frame, int[] prevFrame) {
        return HeatmapVideoIFrame.getSize(difference(frame, prevFrame));
    }

    static int writeFrame(DataOutputStream os, int[] frame, int[] prevFrame) throws IOException {
        return HeatmapVideoIFrame.writeFrame(os, difference(frame, prevFrame));
    }

    /**
     * Decodes a P-frame in place: outFrame holds the previous frame and receives the new one.
     *
     * @return the number of bytes consumed
     */
    static int readFrame(DataInputStream dis, int[] outFrame) throws IOException {
        int[] diff = new int[outFrame.length];
        int bytesRead = HeatmapVideoIFrame.readFrame(dis, diff);
        for (int n = 0; n < outFrame.length; ++n) {
            outFrame[n] += diff[n];
        }
        return bytesRead;
    }

    /**
     * Entry-wise frame - prevFrame. An overflowing difference wraps, and adding it back wraps to
     * the same value.
     */
    private static int[] difference(int[] frame, int[] prevFrame) {
        int[] diff = new int[frame.length];
        for (int n = 0; n < frame.length; ++n) {
            diff[n] = frame[n] - prevFrame[n];
        }
        return diff;
    }
}
