package fi.solnotec.orion360.factory;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A rotation trace loaded from a binary file of 20-byte big-endian records: an int timestamp
 * followed by the rotation as float w, x, y, z. Timestamps are expected not to decrease.
 */
class RotationTrace {
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /** Record timestamps, one per rotation. */
    private int[] mTimestamps;
    /** Recorded rotations. */
    public QuatF[] rotations;

    /**
     * Loads all whole records of the file. Trailing bytes short of a record are ignored.
     */
    public static RotationTrace create(File rotationTraceFile) throws FileNotFoundException, IOException {
        RotationTrace trace = new RotationTrace();

        DataInputStream is = null;
        try {
            is = new DataInputStream(new BufferedInputStream(new FileInputStream(rotationTraceFile)));

            int count = (int) (rotationTraceFile.length() / 20);
            trace.mTimestamps = new int[count];
            trace.rotations = new QuatF[count];
            for (int n = 0; n < count; ++n) {
                trace.mTimestamps[n] = is.readInt();
                float w = is.readFloat();
                float x = is.readFloat();
                float y = is.readFloat();
                float z = is.readFloat();
                trace.rotations[n] = new QuatF(w, x, y, z);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }

        return trace;
    }

    /**
     * Finds the rotations whose timestamps lie in [fromTs, toTs). Their index range is written to
     * outRange as [start, end), the end exclusive.
     *
     * @return true if at least one rotation lies in the interval
     */
    public boolean findInterval(int fromTs, int toTs, int[] outRange) {
        int start = firstIndexAtOrAfter(fromTs);
        int end = firstIndexAtOrAfter(toTs);
        if (start >= end) {
            return false;
        }

        outRange[0] = start;
        outRange[1] = end;
        return true;
    }

    /**
     * Binary search for the first index whose timestamp is at least ts, or the length if none is.
     */
    private int firstIndexAtOrAfter(int ts) {
        int low = 0;
        int high = mTimestamps.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (mTimestamps[mid] < ts) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}
