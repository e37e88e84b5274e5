/*
 * Writes and reads a heatmap video file made of a fixed header (a 20-byte identifier plus eight
 * big-endian ints), then a run of frames, each an 'I' or 'P' identifier byte, a 4-byte size and an
 * encoded payload, then an "IDX" tag followed by one 20-byte FrameData record per frame. Writer
 * expects open(), writeHeader(), repeated writeFrame(), close(), openRandomAccessFile(),
 * writeIndex() and close(); writeIndex patches the header's zero placeholders and appends the
 * index. Reader.scan() validates the header through a buffered stream, then loads the index
 * through a RandomAccessFile that it keeps open for seekToPosition(). seekToPosition() decodes the
 * nearest I-frame and then P-frames into mFrame, and copyFrame() or addFrame() hand that frame
 * out. Both inner classes share the outer fields (clip limits, frame timing, index list, cursor
 * and mFrame), so a Reader and a Writer made from the same instance see each other's state.
 */
package fi.solnotec.orion360.factory;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.ByteArrayUtils;
import fi.solnotec.orion360.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeatmapVideo
{
    public static final byte[] FILE_IDENTIFIER = "ORION HEATMAP VIDEO ".getBytes();
    public static final byte[] INDEX_IDENTIFIER = "IDX".getBytes();
    /**
     * Works out to 20 + 8 * 4 = 52 bytes, the offset of the first frame and the lowest offset the
     * reader accepts for the index or any frame.
     */
    public static final int HEADER_SIZE = FILE_IDENTIFIER.length + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4; // File identifier + 8 integers
    /**
     * Equals FILE_IDENTIFIER.length, since the identifier string is 20 ASCII characters.
     */
    public static final int FILE_IDENTIFIER_SIZE = 20;

    /**
     * The anonymous subclass's enclosing class is this class, so the tag resolves to
     * "HeatmapVideo".
     */
    protected static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Number of ints in one frame. It stays -1 until readHeader() sets it, and writeHeader()
     * stores it unchanged, so a writer's caller must set it first.
     */
    public int heatArrayLength = -1;

    // Video clip relative to video. Specified in milliseconds
    public int posBegin = -1;
    public int posEnd = -1;

    /**
     * The defaults pair 50 fps with 20 ms per frame. readHeader() recomputes frameRate from
     * frameOffsetMs, so the offset is the value the timing code actually uses.
     */
    public int frameRate = 50;
    public int frameOffsetMs = 20;

    /**
     * Both counters are incremented by writeFrame(), written into the header by writeIndex(), and
     * read back by readHeader().
     */
    public int pFrameCount = 0;
    public int iFrameCount = 0;

    /**
     * Byte offset of the "IDX" tag. It equals the header size plus all frame bytes.
     */
    public int indexOffset = 0;
    /**
     * One entry per frame in frame order, so a list position is the frame number that
     * seekToPosition() computes.
     */
    public List<FrameData> index = new ArrayList<>();

    /**
     * Shared cursor: the frame number and video position in ms of the frame now held in mFrame. -1
     * means nothing has been decoded or written yet.
     */
    private int currentPos = -1;
    private int currentFrame = -1;
    /**
     * In the reader it holds the last decoded frame. In the writer it holds the last written
     * frame, which is the reference the next P-frame is encoded against.
     */
    private int[] mFrame = null;
    /**
     * A single reusable payload buffer. readFrame() rejects any frame whose stated size exceeds
     * its 50000 bytes.
     */
    private byte[] inputBytes = new byte[50000]; // read buffer

    /**
     * Limits how many P-frames a seek may have to replay after its I-frame, because the writer
     * forces an I-frame once this many P-frames come in a row.
     */
    public int maxPFrameCount = 200; // Force I-frame after certain amount of P-frames

    public HeatmapVideo()
    {
    }

    /**
     * The offset uses integer division, so 30 fps gives 33 ms. A rate of 0 throws
     * ArithmeticException.
     */
    public HeatmapVideo(int rateFramesPerSecond)
    {
        frameRate = rateFramesPerSecond;
        frameOffsetMs = 1000/frameRate;
    }

    /**
     * Sets the clip to the smallest begin and largest end over all traces. For example, traces
     * 1000–5000 and 3000–9000 give 1000–9000. An empty list leaves both at -1 and logs a warning.
     */
    public void updateLimitsFromVideoTraces(List<VideoTrace> videoTraces)
    {
        posBegin = -1;
        posEnd = -1;

        for (VideoTrace videoTrace : videoTraces)
        {
            // Widen the clip to cover every trace
            if (posBegin == -1 || videoTrace.videoPositionBegin < posBegin)
                posBegin = videoTrace.videoPositionBegin;
            if (posEnd == -1 || videoTrace.videoPositionEnd > posEnd)
                posEnd = videoTrace.videoPositionEnd;
        }

        if (posBegin == -1 || posEnd == -1)
        {
            Logger.logW(TAG, "Invalid heatmap video clip, begin = " + posBegin + ", end = " + posEnd);
        }
    }

    /**
     * Same widening as above, taken over other videos' clip limits. An empty list leaves both at
     * -1 without a warning.
     */
    public void updateLimitsFromHeatmapVideos(List<HeatmapVideo> videos)
    {
        posBegin = -1;
        posEnd = -1;

        for (HeatmapVideo heatmapVideo : videos)
        {
            // Widen the clip to cover every video
            if (posBegin == -1 || heatmapVideo.posBegin < posBegin)
                posBegin = heatmapVideo.posBegin;
            if (posEnd == -1 || heatmapVideo.posEnd > posEnd)
                posEnd = heatmapVideo.posEnd;
        }
    }

    public Writer createWriter(File outFile)
    {
        return new Writer(outFile);
    }

    public Reader createReader(File heatmapVideoFile)
    {
        return new Reader(heatmapVideoFile);
    }

    /**
     * One index record: five big-endian ints, 20 bytes in all. type holds the character code 'I'
     * or 'P', fileOffset points at the frame's identifier byte, and iFrame is the frame number
     * decoding must start from.
     */
    private static class FrameData
    {
        int type = -1;
        int size = -1;
        int fileOffset = -1;
        int videoOffset = -1;
        int iFrame = -1;

        /**
         * Each int is written in the file pointer's current position order, and the 20 returned
         * bytes let writeIndex() total the index size.
         */
        private int write(RandomAccessFile raf) throws IOException
        {
            raf.writeInt(type);
            raf.writeInt(size);
            raf.writeInt(fileOffset);
            raf.writeInt(videoOffset);
            raf.writeInt(iFrame);

            return 5 * 4;
        }

        /**
         * Reads the ints in the same order write() uses. An EOFException in the middle of a record
         * propagates before the caller adds the record, so readIndex() drops a partial trailing
         * entry.
         */
        private int read(RandomAccessFile raf) throws IOException
        {
            type = raf.readInt();
            size = raf.readInt();
            fileOffset = raf.readInt();
            videoOffset = raf.readInt();
            iFrame = raf.readInt();

            return 5 * 4;
        }
    }

    public class Reader
    {
        private File mFile = null;
        private DataInputStream mDis = null;
        private RandomAccessFile mRaf = null;

        private Reader(File heatmapVideoFile)
        {
            mFile = heatmapVideoFile;
        }

        public HeatmapVideo getParent()
        {
            return HeatmapVideo.this;
        }

        public File getFile()
        {
            return mFile;
        }

        /**
         * Clears any earlier index and array length, then returns 0 on success or a Constants
         * error code. Header problems stop before the index is read. On success the random-access
         * file stays open for seeking; on any failure it is closed.
         */
        public int scan()
        {
            // Reset variables
            index.clear();
            heatArrayLength = -1;

            int errorCode;

            try
            {
                // The header is read sequentially through a buffered stream, which the finally
                // block always closes whatever the outcome.
                openStream();
                errorCode = readHeader();
            }
            catch(FileNotFoundException e)
            {
                errorCode = Constants.FILE_ERROR_NOT_FOUND;
            }
            catch (IOException e)
            {
                Logger.logE(TAG, Log.getStackTraceString(e));
                errorCode = Constants.FILE_ERROR_INVALID_DATA;
            }
            finally
            {
                closeStream(); // May already be closed
            }

            if (errorCode == 0)
            {
                try
                {
                    // A separate RandomAccessFile is needed because the index and the frames are
                    // reached by seeking to absolute offsets.
                    openRandomAccessFile();
                    errorCode = readIndex();
                    if (errorCode != 0)
                        closeRandomAccessFile();
                }
                catch (FileNotFoundException e)
                {
                    errorCode = Constants.FILE_ERROR_NOT_FOUND;
                    closeRandomAccessFile(); // May already be closed
                }
                catch (IOException e)
                {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                    errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    closeRandomAccessFile(); // May already be closed
                }
            }

            return errorCode;
        }

        public void openStream() throws FileNotFoundException
        {
            closeStream(); // Close existing if open
            mDis = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)));
        }

        public void openRandomAccessFile() throws FileNotFoundException
        {
            closeRandomAccessFile(); // Close existing if open
            mRaf = new RandomAccessFile(mFile, "r");
        }

        public void close()
        {
            closeStream();
            closeRandomAccessFile();
        }

        private void closeStream()
        {
            if (mDis != null)
            {
                try
                {
                    mDis.close();
                }
                catch (IOException e)
                {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
                mDis = null;
            }
        }

        private void closeRandomAccessFile()
        {
            if (mRaf != null)
            {
                try
                {
                    mRaf.close();
                }
                catch (IOException e)
                {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
                mRaf = null;
            }
        }

        /**
         * Decodes the frame covering pos and returns its frame number, or -1 on any failure. For
         * example, with posBegin 1000 and 20 ms frames, pos 1450 gives targetFrame (450 / 20) =
         * 22. If index[22].iFrame is 20, the reader seeks to frame 20, decodes that I-frame, then
         * applies P-frames 21 and 22.
         */
        public int seekToPosition(int pos) throws IOException
        {
            int iFrame = -1;

            // The end position is exclusive. Any pos outside the clip resets the cursor, so the
            // next seek starts from an I-frame.
            if (pos >= posBegin && pos < posEnd)
            {
                currentPos = pos;
                int targetFrame = (pos - posBegin) / frameOffsetMs;
                // If the target is the frame already in mFrame, nothing is read again.
                if (targetFrame == currentFrame)
                {
                    // Same frame as previously
                    iFrame = currentFrame;
                }
                else
                {
                    int error = 0;
                    if (mRaf != null)
                    {
                        // Guards against a target beyond the index and against an iFrame value
                        // that points outside the list.
                        iFrame = targetFrame < index.size() ? index.get(targetFrame).iFrame : -1;
                        if (iFrame < 0 || iFrame >= index.size())
                        {
                            Logger.logW(TAG, "HeatmapVideo: Invalid index entry for frame " + targetFrame + ", index size = " + index.size());
                            error = Constants.FILE_ERROR_INVALID_DATA;
                        }
                        else
                        {
                            FrameData iFrameData = index.get(iFrame);
                            // A reseek is skipped only when the decoded frame lies between the
                            // needed I-frame and the target. For example, with currentFrame 21,
                            // iFrame 20 and target 22, decoding continues from 21 with a single
                            // P-frame.
                            if (currentFrame == -1 || iFrame > currentFrame || targetFrame < currentFrame)
                            {
                                // Seek nearest I-frame
                                mRaf.seek(iFrameData.fileOffset);
                                currentFrame = iFrame;
                                currentPos = iFrameData.videoOffset;

                                error = readFrame();
                            }
                        }

                        // Read pFrames until we reach target frame or error occurs
                        while (error == 0 && currentFrame < targetFrame)
                        {
                            // Each readFrame() call reads from the file pointer left by the
                            // previous one, so consecutive frames decode without seeking, each
                            // P-frame updating mFrame in place.
                            currentFrame++;
                            currentPos += frameOffsetMs;

                            error = readFrame();
                        }

                        // I/O error
                        if (error != 0)
                        {
                            // Resetting the cursor after an error makes the next call take the
                            // full I-frame path instead of building on a partly decoded frame.
                            currentPos = -1;
                            currentFrame = -1;
                        }

                        iFrame = currentFrame;
                    }
                    else
                    {
                        Logger.logW(TAG, "HeatmapVideo: File not open, filename = " + mFile.getName());
                        currentPos = -1;
                        currentFrame = -1;
                    }
                }
            }
            else
            {
                currentPos = -1;
                currentFrame = -1;
            }

            return iFrame;
        }

        /**
         * Copies the frame from the last successful seek. outArray must hold at least
         * heatArrayLength ints, and mFrame must be allocated, which readHeader() does.
         */
        public void copyFrame(int[] outArray)
        {
            System.arraycopy(mFrame, 0, outArray, 0, heatArrayLength);
        }

        /**
         * Adds the current frame element by element into outArray, so the same array can
         * accumulate frames from several calls.
         */
        public void addFrame(int[] outArray)
        {
            for (int n=0; n<heatArrayLength; n++)
                outArray[n] += mFrame[n];
        }

        /**
         * Reads the nine header fields in file order. The loop stops at the first invalid field,
         * leaves later fields as they were, and returns 0 only when all nine pass. A short read of
         * the identifier counts as an unexpected end of file.
         */
        private int readHeader() throws IOException
        {
            int errorCode = 0;

            for (int n=0; n<9 && errorCode == 0; n++)
            {
                if (n == 0)
                {
                    byte[] readBuf = new byte[FILE_IDENTIFIER.length];
                    if (mDis.read(readBuf, 0, readBuf.length) == readBuf.length)
                    {
                        if (!Arrays.equals(readBuf, FILE_IDENTIFIER))
                        {
                            Logger.logW(TAG, "HeatmapVideo: Unexpected file identifier: " + ByteArrayUtils.toHexString(readBuf) + ", expected: " + ByteArrayUtils.toHexString(FILE_IDENTIFIER));
                            errorCode = Constants.FILE_ERROR_INVALID_DATA;
                        }
                    }
                    else
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected EOF while reading header");
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                }
                else if (n == 1)
                {
                    heatArrayLength = mDis.readInt();
                    // Accepts lengths from 1 through 10242 inclusive.
                    if (heatArrayLength <= 0 || heatArrayLength > 10242)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected heatmap array length " + heatArrayLength + ", expected > 0 and < 10242");
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                    else
                    {
                        // Sized from the header, so every later copyFrame(), addFrame() and decode
                        // works on exactly heatArrayLength ints.
                        mFrame = new int[heatArrayLength]; // Allocate array
                    }
                }
                else if (n == 2) // Video clip relative to video. Always greater or equal to 0. Specified in millisecond
                {
                    posBegin = mDis.readInt();
                    if (posBegin < 0)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected clip begin position " + posBegin + ", expected > 0");
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                }
                else if (n == 3) // Video clip relative to video. Always greater or equal to 0. Specified in millisecond
                {
                    posEnd = mDis.readInt();
                    if (posEnd < posBegin)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected clip end position " + posEnd + ", expected > " + posBegin);
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                }
                else if (n == 4)
                {
                    frameRate = mDis.readInt();
                    if (frameRate < 1 || frameRate > 1000)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected framerate " + frameRate + ", expected 1 - 1000");
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                }
                else if (n == 5)
                {
                    frameOffsetMs = mDis.readInt();
                    if (frameOffsetMs < 1 || frameOffsetMs > 1000)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected frame offset "  + frameOffsetMs + ", expected 1 - 1000");
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                    else
                    {
                        // frameRate is rederived from the offset, overriding the stored value. For
                        // example, an offset of 33 ms gives 1000 / 33 = 30 fps.
                        frameRate = 1000 / frameOffsetMs;
                    }
                }
                else if (n == 6)
                {
                    iFrameCount = mDis.readInt();
                    if (iFrameCount < 1)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected I-frame count " + iFrameCount + ", expected > 0");
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                }
                else if (n == 7)
                {
                    pFrameCount = mDis.readInt();
                    if (pFrameCount < 0)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected P-frame count " + pFrameCount + ", expected >= 0");
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                }
                else if (n == 8)
                {
                    // Only the lower bound is checked here; readIndex() then relies on this offset
                    // to locate the "IDX" tag.
                    indexOffset = mDis.readInt();
                    if (indexOffset < HEADER_SIZE)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected index offset " + indexOffset + ". Expected >= " + HEADER_SIZE + " and < " + mFile.length());
                        errorCode = Constants.FILE_ERROR_INVALID_DATA;
                    }
                }
            }

            if (errorCode == 0)
            {
                Logger.logI(TAG, "HeatmapVideo header: clip = " + posBegin + " - " + posEnd + ", frame rate = " + frameRate + ", frame offset = " + frameOffsetMs + " ms, I-frames = " + iFrameCount + ", P-frames = " + pFrameCount + ", index offset = " + indexOffset + ", filename = " + mFile.getName());
            }

            return errorCode;
        }

        /**
         * Reads one frame at the current file pointer: the identifier byte, a 4-byte size, then
         * the payload, which is decoded into mFrame. It returns 0 only when the decoder consumed
         * exactly the stated size, -1 when the file is not open, and FILE_ERROR_INVALID_DATA
         * otherwise. Afterwards the pointer sits on the next frame.
         */
        private int readFrame() throws EOFException, IOException
        {
            int errorCode = Constants.FILE_ERROR_INVALID_DATA;

            if (mRaf == null)
            {
                Logger.logW(TAG, "HeatmapVideo: File not open");
                errorCode = -1;
            }
            else
            {
                // readByte() is signed; 'P' and 'I' are 80 and 73, matching the warning text.
                int frameID = mRaf.readByte();
                if (frameID != 'P' && frameID != 'I')
                    Logger.logW(TAG, "HeatmapVideo: Unexpected frame identifier '" + frameID + "'. Expected '80 or 73");
                else
                {
                    int frameSize = mRaf.readInt();

                    if (frameSize < 0 || frameSize > inputBytes.length)
                    {
                        Logger.logW(TAG, "HeatmapVideo: Unexpected frame size " + frameSize + " bytes, expected 0 - " + inputBytes.length);
                    }
                    else
                    {
                        // Parsing from an in-memory stream capped at frameSize keeps the decoder
                        // inside this frame's bytes.
                        mRaf.read(inputBytes, 0, frameSize);
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(inputBytes, 0, frameSize));

                        int bytesRead = 0;
                        if (frameID == 'I')
                            bytesRead =  HeatmapVideoIFrame.readFrame(dis, mFrame);
                        else if (frameID == 'P')
                            bytesRead = HeatmapVideoPFrame.readFrame(dis, mFrame);

                        if (bytesRead != frameSize)
                            Logger.logW(TAG, "HeatmapVideo: Unexpected frame size " + bytesRead + " bytes. Reported size was " + frameSize + " bytes");
                        else
                            errorCode = 0;
                    }
                }
            }

            return errorCode;
        }

        /**
         * Seeks to indexOffset, checks the "IDX" tag, then reads FrameData records until end of
         * file. Offset problems are only logged, so a readable index still returns 0. It returns
         * -1 if the file is not open and FILE_ERROR_INVALID_DATA for a wrong tag.
         */
        private int readIndex() throws IOException
        {
            int errorCode = -1;

            if (mRaf == null)
                Logger.logW(TAG, "HeatmapVideo: File not open");
            else
            {
                mRaf.seek(indexOffset);
                byte[] indexId = new byte[INDEX_IDENTIFIER.length];
                mRaf.read(indexId);

                if (Arrays.equals(indexId, INDEX_IDENTIFIER))
                {
                    // Clear existing data
                    index.clear();

                    int lastOffset = -1;
                    try
                    {
                        // Read entries until end of file
                        while (true)
                        {
                            FrameData frameData = new FrameData();
                            frameData.read(mRaf);
                            index.add(frameData);
                        }
                    }
                    catch (EOFException e)
                    {
                        // Validate index offsets
                        for (int n=0; n<index.size(); n++)
                        {
                            FrameData frameData = index.get(n);
                            // Each frame offset should lie between the header end and the index
                            // start, and rise strictly from one entry to the next.
                            if (frameData.fileOffset < HeatmapVideo.HEADER_SIZE || frameData.fileOffset >= indexOffset || (lastOffset != -1 && frameData.fileOffset <= lastOffset))
                                Logger.logW(TAG, "HeatmapVideo: Invalid index, n = " + n + ", file offset = " + frameData.fileOffset + ". Last offset was " + lastOffset);
                            lastOffset = frameData.fileOffset;
                        }

                        errorCode = 0;
                    }
                }
                else
                {
                    Logger.logW(TAG, "HeatmapVideo: Unexpected index identifier: " + ByteArrayUtils.toHexString(indexId) + ", expected: " + ByteArrayUtils.toHexString(INDEX_IDENTIFIER));
                    errorCode = Constants.FILE_ERROR_INVALID_DATA;
                }
            }

            return errorCode;
        }
    }

    /**
     * Encodes frames into a new file. It relies on the outer fields for timing and on mFrame as
     * the P-frame reference, and keeps its own running byte count so each frame's offset is known
     * without querying the file.
     */
    public class Writer
    {
        /**
         * Running count of bytes the stream has been given. It becomes each frame's fileOffset
         * and, in writeIndex(), the index offset.
         */
        private int mBytesWritten = 0;
        private int mConsecutivePFrameCount = 0;
        private int mLastIFrame = -1;
        private File mFile = null;
        private RandomAccessFile mRaf = null;
        private DataOutputStream mDos = null;

        /**
         * Replacing the outer index list means a Reader on the same instance loses any index it
         * had loaded.
         */
        private Writer(File heatmapVideoFile)
        {
            mFile = heatmapVideoFile;
            index = new ArrayList<>();
        }

        public HeatmapVideo getParent()
        {
            return HeatmapVideo.this;
        }

        public File getFile()
        {
            return mFile;
        }

        /**
         * Opens without appending, so an existing file is truncated. It returns
         * FILE_ERROR_NOT_FOUND if the file cannot be opened.
         */
        public int open()
        {
            int errorCode = 0;

            try
            {
                openStream(false);
            }
            catch (FileNotFoundException e)
            {
                errorCode = Constants.FILE_ERROR_NOT_FOUND;
            }

            return errorCode;
        }

        public void close()
        {
            closeStream();
            closeRandomAccessFile();
        }

        public void openStream(boolean append) throws FileNotFoundException
        {
            closeStream(); // Close existing if open
            mDos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mFile, append)));
        }

        private void closeStream()
        {
            if (mDos != null)
            {
                try
                {
                    mDos.close();
                }
                catch (IOException e)
                {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
                mDos = null;
            }
        }

        public void openRandomAccessFile() throws FileNotFoundException
        {
            closeRandomAccessFile(); // Close existing if open
            mRaf = new RandomAccessFile(mFile, "rw");
        }

        private void closeRandomAccessFile()
        {
            if (mRaf != null)
            {
                try
                {
                    mRaf.close();
                }
                catch (IOException e)
                {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
                mRaf = null;
            }
        }

        public void delete()
        {
            mFile.delete();
        }

        /**
         * Must be the first write after open() so that frame offsets start at HEADER_SIZE (52).
         * The last three ints are zero placeholders.
         */
        public int writeHeader() throws IOException
        {
            int bytesWritten = 0;

            mDos.write(FILE_IDENTIFIER);
            bytesWritten += FILE_IDENTIFIER.length;
            mDos.writeInt(heatArrayLength); // 4 byte
            bytesWritten += 4;
            mDos.writeInt(posBegin); // 4 byte
            bytesWritten += 4;
            mDos.writeInt(posEnd); // 4 byte
            bytesWritten += 4;
            mDos.writeInt(frameRate); // 4 byte
            bytesWritten += 4;
            mDos.writeInt(frameOffsetMs); // 4 byte
            bytesWritten += 4;
            // I-frame count, P-frame count and index offset are filled in by writeIndex()
            mDos.writeInt(0); // 4 byte
            bytesWritten += 4;
            mDos.writeInt(0); // 4 byte
            bytesWritten += 4;
            mDos.writeInt(0); // 4 byte
            bytesWritten += 4;

            mBytesWritten += bytesWritten;
            return bytesWritten;
        }

        /**
         * Picks the encoding for the frame. The first frame is always an I-frame, and so is any
         * frame once maxPFrameCount P-frames have come in a row. Otherwise the smaller encoding
         * wins and ties go to P; for example, iSize 4000 against pSize 900 gives a P-frame. The
         * array reference itself becomes mFrame, so the caller must not change newFrame before the
         * next write.
         */
        public int writeFrame(int[] newFrame) throws IOException
        {
            int expectedFrameSize = -1;
            boolean iframe = false;

            if (mFrame == null)
            {
                iframe = true;
                expectedFrameSize = HeatmapVideoIFrame.getSize(newFrame);
            }
            else if (mConsecutivePFrameCount >= maxPFrameCount)
            {
                iframe = true;
                expectedFrameSize = HeatmapVideoIFrame.getSize(newFrame);
            }
            else
            {
                int iSize = HeatmapVideoIFrame.getSize(newFrame);
                int pSize = HeatmapVideoPFrame.getSize(newFrame, mFrame);
                if (iSize < pSize)
                {
                    iframe = true;
                    expectedFrameSize = iSize;
                }
                else
                {
                     iframe = false;
                     expectedFrameSize = pSize;
                }
            }

            FrameData frameData = new FrameData();

            // Frame 0 is placed at posBegin and each later frame frameOffsetMs after it, matching
            // how seekToPosition() maps a position to a frame.
            if (currentFrame == -1)
            {
                currentFrame = 0;
                currentPos = posBegin;
            }
            else
            {
                currentFrame++;
                currentPos += frameOffsetMs;
            }

            // Records the offset of the identifier byte, because the reader's readFrame() expects
            // to start there.
            frameData.fileOffset = mBytesWritten;
            frameData.videoOffset = currentPos;

            if (iframe)
            {
                frameData.type = 'I';
                mDos.writeByte('I'); // Frame identifier
                mBytesWritten++;
            }
            else
            {
                frameData.type = 'P';
                mDos.writeByte('P'); // Frame identifier
                mBytesWritten++;
            }

            // The size written is the predicted one. A mismatch with the bytes the encoder
            // actually wrote is only logged, and the reader then rejects that frame.
            mDos.writeInt(expectedFrameSize);
            mBytesWritten += 4;

		    // Write frame and update iframe/pframe counts
            int writtenFrameSize = -1;
            if (iframe)
            {
                mConsecutivePFrameCount = 0;
                // An I-frame names itself as the frame decoding starts from.
                frameData.iFrame = mLastIFrame = currentFrame;
                writtenFrameSize = HeatmapVideoIFrame.writeFrame(mDos, newFrame);
                iFrameCount++;
            }
            else
            {
                mConsecutivePFrameCount++;
                // A P-frame names the latest I-frame, where the reader restarts decoding.
                frameData.iFrame = mLastIFrame;
                writtenFrameSize = HeatmapVideoPFrame.writeFrame(mDos, newFrame, mFrame);
                pFrameCount++;
            }

            if (expectedFrameSize != writtenFrameSize)
                Logger.logW(TAG, "Created " + (iframe ? "iFrame" : "pFrame") + " writing " + writtenFrameSize + " bytes, but expected " + expectedFrameSize + " bytes");

            // Update index array but don't save it yet. Separate method for that
            frameData.size = writtenFrameSize;
            // Advancing by the bytes actually written keeps later offsets in line with the file
            // even when the prediction was off.
            mBytesWritten += writtenFrameSize;
            index.add(frameData);

            // Set mFrame for comparison
            mFrame = newFrame;

            return writtenFrameSize;
        }

        /**
         * Needs openRandomAccessFile() to have been called and the buffered stream closed, so
         * every frame byte is on disk. For example, a 52-byte header plus frames totalling 300
         * bytes gives indexOffset 352, and three frames add 3 + 3 * 20 = 63 index bytes.
         */
        int writeIndex() throws IOException
        {
            // Write I-frame and P-frame counts
            mRaf.seek(FILE_IDENTIFIER.length + 20); // FILE_IDENTIFIER, heatArrayLength, posBegin, posEnd, frameRate, frameOffsetMs
            // Offset 20 + 20 = 40 is the first zero placeholder from writeHeader(); the three ints
            // written here fill all three placeholders in order.
            mRaf.writeInt(iFrameCount);
            mRaf.writeInt(pFrameCount);

            // Write index offset
            indexOffset = mBytesWritten;
            mRaf.writeInt(indexOffset);

            if (mRaf.length() != mBytesWritten)
                Logger.logW(TAG, "HeatmapVideo: File size is " + mFile.length() + " bytes, but expected " + mBytesWritten + " bytes");

            int bytesWritten = 0;

            // Write index identifier and each FrameData
            mRaf.seek(mFile.length()); // Move to end of file
            // The seek above goes to the real file length, so the index follows whatever is
            // actually on disk, even when that differs from mBytesWritten.
            mRaf.write(INDEX_IDENTIFIER);
            bytesWritten += INDEX_IDENTIFIER.length;
            for (FrameData frameData : index)
                bytesWritten += frameData.write(mRaf);

            // This keeps mBytesWritten equal to the final file size.
            mBytesWritten += bytesWritten;

            return bytesWritten;
        }
    } // class Writer
}
