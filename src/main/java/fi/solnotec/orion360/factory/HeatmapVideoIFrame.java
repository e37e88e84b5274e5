package fi.solnotec.orion360.factory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Run-length codec for int frames. A word below Integer.MAX_VALUE - MAX_HOLD is a literal.
 * Integer.MAX_VALUE - n followed by a value repeats that value n times. Integer.MAX_VALUE followed
 * by a value escapes a value in the reserved range. For example, 5,5,5,7 is written as MAX-3, 5, 7
 * in 12 bytes.
 */
public class HeatmapVideoIFrame {
    /**
     * Runs are capped so that their marker stays in the reserved range. For example, 5000 equal
     * values become runs of 4096 and 904, taking 16 bytes.
     */
    private static final int MAX_HOLD = 4096;

    protected static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Calculates the encoded size of a frame.
     *
     * 4 bytes: single value
     * 8 bytes: hold n + value, or escape + value
     *
     * @param frame the frame to encode
     * @return the encoded size in bytes
     */
    static int getSize(int[] frame) {
        // This must count exactly what writeFrame emits. The frame must not be empty, since
        // frame[0] is read unconditionally.
        int size = 0;

        int holdInt = frame[0];
        int holdCount = 0;
        for (int n = 0; n < frame.length; ++n) {
            int newInt = frame[n];

            if (newInt >= Integer.MAX_VALUE - MAX_HOLD) {
                // flush the current run
                if (holdCount == 1) {
                    size += 4;
                } else if (holdCount > 1) {
                    size += 8;
                }
                // After an escape no run is open, so the next ordinary value starts a new one.
                holdCount = 0;
                size += 8; // #escape + value

            } else {

                if (holdCount == 0) {
                    holdInt = newInt;
                    holdCount = 1;
                } else if (newInt == holdInt && holdCount < MAX_HOLD) {
                    // -> hold longer
                    holdCount++;

                } else {
                    if (holdCount == 1) {
                        // single value
                        size += 4;

                    } else if (holdCount > 1) {
                        // #hold + value
                        size += 8;
                    }
                    holdCount = 1;
                    holdInt = newInt;
                }
            }
        }

        // last run
        if (holdCount == 1) {
            // single value
            size += 4;

        } else if (holdCount > 1) {
            // #hold + value
            size += 8;
        }

        return size;
    }

    static int writeFrame(DataOutputStream os, int[] frame) throws IOException {

        // Encoding:
        // value                              -> single value
        // Integer.MAX_VALUE - n, value       -> value repeated n times
        // Integer.MAX_VALUE, value           -> escaped value (value >= Integer.MAX_VALUE - MAX_HOLD)

        int bytesWritten = 0;
        int holdInt = frame[0];

        int newHoldCount = 0;
        int newHoldInt = 0;
        int holdCount = 0;

        boolean writeEscape = false;
        boolean writeHold = false;

        for (int n = 0; n < frame.length; ++n) {
            int newInt = frame[n];

            // -> if escape required
            if (newInt >= Integer.MAX_VALUE - MAX_HOLD) {
                writeEscape = true;

                if (holdCount > 0) {
                    // escape also necessarily flushes the current run
                    writeHold = true;
                    // A zero count means no run is open after the escape, so consecutive escapes
                    // do not flush again.
                    newHoldInt = newHoldCount = 0;
                }

            } else {
                if (holdCount == 0) {
                    holdInt = newInt;
                    holdCount = 1;

                } else if (newInt == holdInt && holdCount < MAX_HOLD) {
                    // -> hold longer
                    holdCount++;

                } else {
                    writeHold = true;
                    newHoldInt = newInt;
                    newHoldCount = 1; // start a new run with this value
                }
            }

            // flush the current run
            if (writeHold) {
                if (holdCount == 1) {
                    // single value
                    os.writeInt(holdInt);
                    bytesWritten += 4;

                } else {
                    // #hold + value
                    os.writeInt(Integer.MAX_VALUE - holdCount);
                    os.writeInt(holdInt);
                    bytesWritten += 8;
                }

                holdCount = newHoldCount;
                holdInt = newHoldInt;
                writeHold = false;
            }

            // write escaped value
            if (writeEscape) {
                // #escape + value
                os.writeInt(Integer.MAX_VALUE);
                os.writeInt(newInt);
                bytesWritten += 8;
                writeEscape = false;
            }
        }

        // last run
        if (holdCount == 1) {
            // single value
            os.writeInt(holdInt);
            bytesWritten += 4;

        } else if (holdCount > 1) {
            // #hold + value
            os.writeInt(Integer.MAX_VALUE - holdCount);
            os.writeInt(holdInt);
            bytesWritten += 8;
        }

        return bytesWritten;
    }

    static int readFrame(DataInputStream dis, int[] outFrame) throws IOException {

        int holdCount = 0;
        int integer = 0;
        int bytesRead = 0;

        // Exactly outFrame.length entries are decoded, so the caller must pass the length the
        // frame was written with. The returned byte count lets it track the stream position.
        for (int n = 0; n < outFrame.length; ++n) {
            if (holdCount > 0) {
                // repeat the held value
                outFrame[n] = integer;
                holdCount--;

            } else {
                integer = dis.readInt();
                bytesRead += 4;

                if (integer == Integer.MAX_VALUE) {
                    // escape
                    integer = dis.readInt();
                    outFrame[n] = integer;
                    bytesRead += 4;

                } else if (integer >= Integer.MAX_VALUE - MAX_HOLD) {
                    // A marker of MAX - 4096 gives a count of 4096, and the run is spread over the
                    // following entries.
                    holdCount = Integer.MAX_VALUE - integer;
                    integer = dis.readInt();
                    bytesRead += 4;

                    outFrame[n] = integer;

                    // the first value of the run is written here
                    holdCount -= 1;

                } else {
                    // single value
                    outFrame[n] = integer;
                }
            }
        }

        return bytesRead;
    }
}
