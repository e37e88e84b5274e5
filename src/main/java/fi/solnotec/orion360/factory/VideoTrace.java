/*
 * Reads a binary file of big-endian int pairs, each a timestamp followed by a video position, and
 * splits the stream into VideoTrace instances wherever the position goes backwards or jumps ahead
 * by more than 500. create drives repeated parse calls over one stream and one shared two-int
 * buffer. A flag passed from instance to instance keeps the pair that ended one trace, and that
 * pair becomes the first of the next. setState flattens each trace into an array, and
 * findVideoClip maps a position range to a timestamp range by linear interpolation, caching its
 * search indices between calls.
 */
package fi.solnotec.orion360.factory;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.Constants;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class VideoTrace {
    /**
     * Resolves to the simple name of the enclosing class, VideoTrace, through an anonymous Object
     * subclass.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    // Essentially the state of this VideoTrace instance:
    public int result = -2;
    public int length = 0; // Trace contains `length` pairs of values
    public int timestampBegin = -1; // tracePos value [trace[0]]
    public int timestampEnd = -1; // tracePos value [trace[length*2 - 2]]
    public int videoPositionBegin = -1; // videoPosition value [trace[1]]
    public int videoPositionEnd = -1; // videoPosition value [trace[length*2 - 1]]
    /**
     * Flattened pairs: each even index holds a timestamp and the next odd index its video
     * position. Within one trace both values are non-decreasing, which the scans in findVideoClip
     * rely on. The array stays null when no pair was stored.
     */
    public int[] trace = null;

    // State variables for caching the most recent search pointers
    private int mBeginIndex = 0;
    /**
     * Both are even indices into trace, so they point at pair starts. findVideoClip resumes from
     * the previous mEndIndex, so calls with advancing, nearby ranges scan only a few pairs.
     * setState resets both to 0.
     */
    private int mEndIndex = 0;

    // 1-element cache buffer for incremental processing
    private boolean mBufferNotEmpty = false;

    /********** STATIC METHODS **********/

    public static List<VideoTrace> create(File videoTraceFile) throws FileNotFoundException, IOException {
        List<VideoTrace> videoTraces = new ArrayList<>();

        DataInputStream is = null;
        try {
            // Shared by every parse call, so the pair that ended one trace is still here when the
            // next trace starts.
            int[] readBuf = new int[2];
            is = new DataInputStream(new BufferedInputStream(new FileInputStream(videoTraceFile)));

            boolean bufferNotEmpty = false;
            while (true) {
                VideoTrace trace = new VideoTrace();
                trace.mBufferNotEmpty = bufferNotEmpty;
                int newEntryCount = trace.parse(is, readBuf);
                // parse returns 0 only when the stream ends with nothing buffered. A buffered pair
                // is always stored, so every trace added has at least one pair.
                if (newEntryCount <= 0)
                    break;
                bufferNotEmpty = trace.mBufferNotEmpty;

                videoTraces.add(trace);
            }
        } finally {
            // is stays null if opening the file throws, and that exception propagates. A failure
            // while closing is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }

        return videoTraces;
    }

    /********** MEMBER METHODS **********/

    private int parse(DataInputStream is, int[] readBuf) throws FileNotFoundException, IOException {
        ArrayList<Integer> timestamps = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();
        int lastPos = -1;

        int newEntryCount = 0;
        int result = 0;

        while (true) {
            if (!mBufferNotEmpty) {
                try {
                    readBuf[0] = is.readInt(); // note: readInt converts bytes big-endian (=network byte order).
                    readBuf[1] = is.readInt();
                } catch (EOFException e) { // fill failed because stream end reached
                    // EOF on either readInt ends the trace. A pair whose second int is missing is
                    // dropped, and mBufferNotEmpty stays false.
                    break;
                }
                // Marked full before the checks below, so a pair that ends the trace stays in
                // readBuf. The next parse call stores it first without checks; this includes a
                // pair with a backtracking timestamp.
                mBufferNotEmpty = true;

                // Timestamps *must not* backtrack:
                if (timestamps.size() != 0 && readBuf[0] < timestamps.get(timestamps.size() - 1)) {
                    Logger.logW(TAG, "Timestamps should never backtrack: "
                            + timestamps.get(timestamps.size() - 1)
                            + " -> " + readBuf[0]);

                    result = Constants.FILE_ERROR_INVALID_DATA;
                    break;
                }

                // The buffered entry starts a new trace if the video position goes backwards or
                // jumps ahead by more than 500 from the previous entry.
                if (lastPos != -1 && (readBuf[1] < lastPos || readBuf[1] - lastPos > 500)) {
                    break;
                }
            }

            lastPos = readBuf[1];
            timestamps.add(readBuf[0]);
            positions.add(readBuf[1]);
            ++newEntryCount;
            mBufferNotEmpty = false;
        }

        setState(result, timestamps, positions);
        return newEntryCount;
    }

    private void setState(int resultCode, List<Integer> timestamps, List<Integer> positions) {
        this.result = resultCode;
        this.length = timestamps.size();

        // With no pairs, trace stays null and the begin and end fields keep -1.
        if (timestamps.size() > 0) {
            this.timestampBegin = timestamps.get(0);
            this.videoPositionBegin = positions.get(0);
            this.timestampEnd = timestamps.get(timestamps.size() - 1);
            this.videoPositionEnd = positions.get(positions.size() - 1);

            // Flatten the time-pos mappings into a simple array of (timestamp, position) pairs:
            this.trace = new int[timestamps.size() * 2];
            for (int n = 0; n < timestamps.size(); ++n) {
                this.trace[n * 2 + 0] = timestamps.get(n);
                this.trace[n * 2 + 1] = positions.get(n);
            }
        }

        this.mEndIndex = 0;
        this.mBeginIndex = 0;
    }

    public boolean contains(int videoPosition) {
        // The range is half-open: the end position is excluded, so a single-pair trace contains no
        // position.
        return (this.trace.length != 0 && videoPosition >= this.videoPositionBegin && videoPosition < this.videoPositionEnd);
    }

    public boolean findVideoClip(int fromPos, int toPos, int[] outResult) {
        // Interpolation needs at least two pairs.
        if (this.length < 2)
            return false;

        mBeginIndex = mEndIndex;
        // A forward scan stops at the pair whose successor's position reaches fromPos, and fails
        // if it gets to the last pair. A backward scan steps back while the previous pair's
        // position is still >= fromPos.
        boolean scanForward = this.trace[mBeginIndex+1] < fromPos;
        if (scanForward) {
            while (true) {
                if (mBeginIndex >= this.trace.length-3)
                    return false;
                if (trace[mBeginIndex+3] >= fromPos)
                    break;
                mBeginIndex += 2;
            }
        } else {
            while (mBeginIndex >= 2 && trace[mBeginIndex-1] >= fromPos) {
                mBeginIndex -= 2;
            }
        }

        // A backward scan steps back while the previous pair lies beyond toPos, and fails at the
        // first pair. A forward scan advances to the first pair at or past toPos, or stops at the
        // last pair.
        scanForward = this.trace[mEndIndex+1] < toPos;
        if (!scanForward) {
            while (true) {
                if (mEndIndex < 2)
                    return false;
                if (trace[mEndIndex-1] <= toPos)
                    break;
                mEndIndex -= 2;
            }
        } else {
            while (mEndIndex < this.trace.length-1 && trace[mEndIndex+1] < toPos) {
                mEndIndex += 2;
            }
        }

        int samples = (mEndIndex - mBeginIndex) / 2;
        // With fewer than two pair steps between the indices there is no span inside them, so
        // neighbouring pairs are used instead. A samples value of 0 or less falls to the last
        // branch.
        int neededExtraEntries = samples < 2 ? 2 - samples : 0;

        // Determine the mapping pair for conversion
        int lerpIndex1 = 0;
        int lerpIndex2 = 0;
        if (neededExtraEntries == 0) {
            lerpIndex1 = mBeginIndex;
            lerpIndex2 = mEndIndex - 2;
        }
        else if (neededExtraEntries == 1) {
            if (mBeginIndex >= 2) {
                lerpIndex1 = mBeginIndex - 2;
                lerpIndex2 = mBeginIndex;
            } else {
                lerpIndex1 = 0;
                lerpIndex2 = 2;
            }
        } else {
            lerpIndex1 = mBeginIndex - 2;
            lerpIndex2 = mEndIndex;
        }

        // Example: trace [0,0, 40,33, 80,66, 120,99], fresh indices, fromPos 40, toPos 80. begin
        // scans to 2 and end to 6, so samples is 2 and pairs 2 and 4 are used. timeScale = 40/33 ≈
        // 1.21, giving 40 + (int)(7*1.21) = 48 and 80 + (int)(14*1.21) = 96. Both ends share this
        // one slope.
        float timeScale = (float)(trace[lerpIndex2] - trace[lerpIndex1]) / (float)(trace[lerpIndex2+1] - trace[lerpIndex1+1]);
        outResult[0] = trace[lerpIndex1+0] + (int)((fromPos - trace[lerpIndex1+1]) * timeScale);
        outResult[1] = trace[lerpIndex2+0] + (int)((toPos   - trace[lerpIndex2+1]) * timeScale);
        return true;
    }
}
