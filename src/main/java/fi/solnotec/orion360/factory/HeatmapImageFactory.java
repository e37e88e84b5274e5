package fi.solnotec.orion360.factory;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * HeatmapFactory extension, used to create image heatmaps.
 * Only operates on a single mesh, to avoid repetitive loading of the same file.
 */
public class HeatmapImageFactory extends HeatmapFactory
{
    private final static String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Result heatmap value at maximum user focus. Unit: millidegrees / sec
     */
    public final static int DEFAULT_MAX_HEAT_FLOW_MILLIDEG_SEC = 80000; // 80 deg / sec
    /**
     * Angular range where the heatmap changes. This means that the maximum heat will appear only at
     * the direction where user was looking and fade slowly towards the direction indicated by
     * DEFAULT_MAX_ANGLE.
     */
    public final static float DEFAULT_MAX_ANGLE = (float) Math.toRadians(6.0); // 6 degrees

    /**
     * Listener interface for heatmap events.
     */
    public interface Listener
    {
        void onImageHeatmapProgress(String rotationTraceFilepath, int vertCount, int vertTotal);
        void onImageHeatmapReady(String rotationTraceFilepath, String heatmapFilepath);
        void onImageHeatmapError(String heatmapFilepath, int errorCode);

        /**
         * Called to notify of completed {@link HeatmapImageFactory} task
         */
        void onImageHeatmapTaskFinished();
    }

    // listener for progress, completion and error events
    private Listener mListener = null;

    protected List<String> mRotationTraceFilepaths = new LinkedList<String>();

    // either contains a chunk gathered from input stream, or NULL
    private ChunkData mCurrentChunk = null;

    /**
     * @param listener          Callback listener
     * @param meshFilepath      Mesh binary filepath
     * @param outputFilepath    Path where the output image is saved
     * @param overwriteMode     Overwritemode of file saving
     */
    public HeatmapImageFactory(Listener listener, String meshFilepath, String outputFilepath,
            OverwriteMode overwriteMode)
    {
        super(meshFilepath, outputFilepath, overwriteMode);

        this.mMaxHeatFlow = DEFAULT_MAX_HEAT_FLOW_MILLIDEG_SEC;
        this.mMaxAngle = DEFAULT_MAX_ANGLE;

        this.mListener = listener;
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        if (mListener != null) {
            Integer errorCode = (Integer) values[0];
            // AsyncTask calls this on the UI thread. values[0] selects the callback. Code 0
            // carries the trace and heatmap paths, and code 20 carries the trace path, handled
            // sample count and total. Any other code is an error and carries a path.
            if      (errorCode == Constants.SUCCESS)       // completed
                mListener.onImageHeatmapReady((String) values[1], (String) values[2]);
            else if (errorCode == Constants.FILE_PROGRESS) // progress
                mListener.onImageHeatmapProgress((String) values[1], (Integer) values[2], (Integer) values[3]);
            else                                           // error
                mListener.onImageHeatmapError((String) values[1], errorCode);
        }
    }

    /**
     * Creates heatmaps using the following input parameters.
     * Results are reported to listener.
     *
     * @param inputObjects  an array of rotation trace filepaths
     */
    @Override
    protected Void doInBackground(Object... inputObjects)
    {
        // Even on this early return, and on the one below, onPostExecute still reports the task as
        // finished, but no error callback is made.
        if (inputObjects.length == 0) {
            return null;
        }

        // input
        parseInputFilepaths(inputObjects);

        // load mesh vertexes only once before processing input files
        mVertexCoords = loadVectorArray(new File(mMeshFilepath));
        if (mVertexCoords == null) {
            Logger.logE(TAG, "Cannot create heatmap images. Could not load vertex coordinates");
            return null;
        }

        for (String filepath : mRotationTraceFilepaths) {
            if (isCancelled()) {
                break;
            }

            File inFile = new File(filepath);
            File outFile = new File(mOutputFilepath);

            // total heat to be defined for each vertex uniquely
            int[] totalHeat = new int[mVertexCoords.length / 3];

            // first, check if output heatmap already exists
            if (outFile.isFile())
            switch (mOverwriteMode)
            {
            case SKIP: { // file found, skipping
                publishProgress(Constants.SUCCESS, inFile.getAbsolutePath(), outFile.getAbsolutePath());
                continue;
            }
            case OVERWRITE:
                outFile.delete();
                break; // delete and continue
            default:
                break; // do nothing (append)
            }

            // A fresh chunk keeps unfinished samples of the previous trace from mixing into this
            // one.
            mCurrentChunk = new ChunkData();
            if (  !createImageHeatmap(inFile, totalHeat)
               || !saveImageHeatmap(inFile, outFile, totalHeat) )
            {
                // The failing step has already published its error code, so the loop simply moves
                // on to the next trace.
                continue;
            }

            // completed OK
            publishProgress(Constants.SUCCESS, inFile.getAbsolutePath(), outFile.getAbsolutePath());
        } // input files done

        // These references are released so the vertex array and the buffers can be collected after
        // the task.
        mVertexCoords = null;

        mCurrentChunk = null;
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Heatmaps are reported one by one while the task runs; this notifies the listener that
        // the whole task has finished.
        if (mListener != null) {
            mListener.onImageHeatmapTaskFinished();
        }
    }

    /**
     * Adds all rotation trace filepaths from input arguments to internal list of filepaths.
     *
     * @param inputObjects  could be an array of Strings or a list of Strings, or any combination of
     *                      these types
     */
    protected void parseInputFilepaths(Object... inputObjects)
    {
        for (Object object : inputObjects)
        {
            // Items that are not Strings, String lists or String arrays are ignored, as are
            // non-String list items. Paths are appended, so duplicates and earlier calls
            // accumulate.
            if (object instanceof String)
                mRotationTraceFilepaths.add((String) object);
            else
            if (object instanceof List<?>) // list of String objects
                for (Object subObject : ((List<?>) object))
                {
                    if (subObject instanceof String) {
                        mRotationTraceFilepaths.add((String) subObject);
                    }
                }
            else
            if (object instanceof String[])
                for (String sub : ((String[]) object))
                {
                    mRotationTraceFilepaths.add(sub);
                }
        }
    }

    /**
     * Loads rotation trace from file and saves user focus data to provided heat array.
     *
     * @param inFile    input rotation trace file
     * @param outHeat   total heat in each vertex
     *
     * @return          true if successful, false if checked exception occurred
     */
    private boolean createImageHeatmap(File inFile, int[] outHeat)
    {
        if (!inFile.isFile()) {
            publishProgress(Constants.FILE_ERROR_NOT_FOUND, inFile.getAbsolutePath());
            return false;
        }

        // begin reading input rotation trace
        DataInputStream inStream = null;

        try {
            inStream = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(inFile)));

            createImageHeatmap(inFile, inStream, outHeat);
        } catch (FileNotFoundException e) {
            publishProgress(Constants.FILE_ERROR_NOT_FOUND, inFile.getAbsolutePath());
            return false;
        } catch (IOException e) {
            publishProgress(Constants.FILE_ERROR_IO, inFile.getAbsolutePath());
            return false;
        }
        finally { // cleanup
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                    inStream = null;
                }
            }
        }

        return true;
    }

    /**
     * Same parameters and effect as {@link #createImageHeatmap(File, int[])}, this just separates
     * input stream handling to easily prevent resource leaks.
     */
    private void createImageHeatmap(File inFile, DataInputStream inStream, int[] outHeat) throws IOException
    {
        // sanity check in format
        if (inFile.length() % (4 + 4*4) != 0) { // 4-byte timestamp, 4 components * (4-byte float)
            Logger.logW(TAG, "Invalid file size: " + inFile.length());
        }

        // total progress estimate
        int progressTotal = (int) (inFile.length() / (4 + 4*4) /* 4-byte ts, 4 components * (4-byte float) */);
        if (progressTotal > 0) {
            int progressCount = 0;
            int sampleCountHandled = 0;

            // we process all the samples one by one from the beginning
            mCurrentChunk.clear();

            // Each call returns after about PROGRESS_TIMEOUT_MS, which lets progress be published
            // and cancellation be checked between batches.
            while (progressCount < progressTotal && !isCancelled()) { // keep on moving
                // read input stream and calculate heat
                sampleCountHandled = processRotationTrace(inStream, outHeat); // may read more than one sample at time!
                if (sampleCountHandled <= 0) { // there was trouble with stream input
                    publishProgress(Constants.FILE_ERROR_IO, inFile.getAbsolutePath());
                    Logger.logW(TAG, "Error " + sampleCountHandled + " during reading rotation trace file, path = " + inFile.getAbsolutePath());
                    return;
                }
                progressCount += sampleCountHandled; // new progress count

                // report progress so far
                publishProgress(Constants.FILE_PROGRESS, inFile.getAbsolutePath(), progressCount, progressTotal);
            }
        } // rotation trace contains >0 samples
        else if (progressTotal == 0) { // rotation trace does not contain any samples
            Logger.logW(TAG, "Rotation trace file contains no analyzable data, file = " + inFile.getAbsolutePath());
        }
    }

    /**
     * Calculates heatmap for samples in stream until end of stream is reached or time limit
     * {@link #PROGRESS_TIMEOUT_MS} is exceeded. Samples are analyzed in sets of
     * {@link #CHUNK_TIME_WINDOW_MS} time interval. Each such analyzed set will result in incrementing
     * the total heat for moved vertexes.
     *
     * @param inStream  stream containing rotation history with timestamp
     * @param heat      array receiving total heat per vertex
     *
     * @return          the number of samples handled
     *
     * @throws IOException if stream input fails. Will not be thrown on {@link EOFException}.
     */
    private int processRotationTrace(DataInputStream inStream, int[] heat) throws IOException
    {
        final long startTime = System.currentTimeMillis();

        int sampleCount = 0; // includes invalid samples
        QuatF sampleRotation = new QuatF();
        Vec3F sampleLookDir = new Vec3F();

        // we could also pre-calculate the dot product of cutoff angle, but lets use extra CPU to look up angle ArcCos results
        final float maxAngleDotProduct = (float) Math.cos(mMaxAngle); //< used to quickly decide if vertex should be handled

        try { // EOF exception is responsible for exiting this loop in success case
            // The loop is a do-while, so at least one sample is read per call even if the time
            // budget is already spent. The clock is checked only after each whole sample.
            do
            {
                // mCurrentChunk persists across calls, so one time window may span several calls
                // and their progress reports.
                SampleData currentSample = mCurrentChunk.getNextSample();

                // read one full sample to memory: timestamp + rotation as quaternion
                int sampleTimestamp = inStream.readInt();

                // The first timestamp read after a clear becomes the start of the window.
                if (mCurrentChunk.firstSampleTs == Integer.MAX_VALUE) { // was not found in buffer yet
                    mCurrentChunk.firstSampleTs = sampleTimestamp; //< start timestamp
                }

                sampleRotation.w = inStream.readFloat();
                sampleRotation.x = inStream.readFloat();
                sampleRotation.y = inStream.readFloat();
                sampleRotation.z = inStream.readFloat();

                // calculate sample direction
                sampleLookDir.setRotate(sampleRotation, Vec3F.AXIS_FRONT);

                for (int vert = 0; vert < mVertexCoords.length; vert += 3) {
                    // we want the dot product always to be >0, so make sure mesh has clockwise triangle order
                    float productDot = mVertexCoords[vert+0] * sampleLookDir.x
                                     + mVertexCoords[vert+1] * sampleLookDir.y
                                     + mVertexCoords[vert+2] * sampleLookDir.z;

                    // cos(mMaxAngle) is about 0.9945 for 6 degrees. Comparing the dot product to
                    // it treats the dot product as the angle's cosine, which holds only when the
                    // vertex positions are unit length.
                    if (productDot < maxAngleDotProduct) { // look dir is too far
                        continue;
                    }

                    // Likeliness is based on direction angle of the vertex to the sample look dir.
                    // ArcCos can return values between [0..pi].
                    //
                    // Accuracy note: due to imprecision of floating calculations, we need to limit dot
                    // product max value to 1. Otherwise we might end up with NaN.
                    float angleFromLookDir = (float) Math.acos(Math.min(productDot, 1.0f)); // in rad

                    // The factor falls linearly from 1 at the look direction to 0 at mMaxAngle. At
                    // 3 of 6 degrees it is 0.5, and after the 1.5 power it is about 0.354.
                    float distFactor = Math.max(1.0f - angleFromLookDir / mMaxAngle,
                                                0.0f); // always positive

                    // rate of heatmap changes quickly when approaching the focus point
                    distFactor = (float) Math.pow(distFactor, 1.5);

                    // A factor below 0.001 means the base was under 0.01, so the vertex lies
                    // beyond 99% of mMaxAngle.
                    if (distFactor < 0.001f) { // did not matter
                        continue;
                    }

                    // found a good vertex
                    currentSample.addVertex(vert / 3, distFactor);
                } // all vertexes

                currentSample.updateVertexWeights(); // normalize vertex weights

                ++sampleCount;

                // analyze chunk once input time interval has elapsed
                if (sampleTimestamp - mCurrentChunk.firstSampleTs >= CHUNK_TIME_WINDOW_MS)
                {
                    // Heat is spread evenly over the samples of the window. A 100 ms window gives
                    // 0.1 s * 80000 = 8000 per chunk. With 10 samples that is 800 per sample, and
                    // a vertex of weight 0.25 gets 200. The compound assignment below truncates
                    // the float result to int.
                    final float timeWindowSecs = (float)(sampleTimestamp - mCurrentChunk.firstSampleTs) / 1000f;
                    final float chunkTotalHeat = timeWindowSecs * (float) mMaxHeatFlow;
                    final float sampleTotalHeat = chunkTotalHeat / (float) mCurrentChunk.sampleCount;

                    // now we possess heatmap per vertex for all samples in the chunk, so we can now add all this to the global heatmap
                    for (SampleData sample : mCurrentChunk.samples.subList(0, mCurrentChunk.sampleCount)) {
                        for (VertexData vdata : sample.affectedVertexes.subList(0, sample.affectedVertexCount)) {
                            heat[vdata.index] += vdata.sampleWeight * sampleTotalHeat;
                        }
                    }

                    mCurrentChunk.clear();
                } // heatmap chunk added
            } while (System.currentTimeMillis() - startTime < PROGRESS_TIMEOUT_MS); // while time left and sample available
        } catch (EOFException e) {} // either way, have nothing against EOF exception since just want to avoid available() call

        return sampleCount;
    }

    /**
     * Saves heat array in explicit big-endian format.
     * Assumes that heat array is completely calculated. Since the heatmap is normally written in a
     * few milliseconds, it is not currently done in small chunks.
     */
    private boolean saveImageHeatmap(File inFile, File outFile, int[] heat)
    {
        // next, we must write the heat data to the output file explicitly in big endian format.
        DataOutputStream outStream = null;
        try {
            outStream = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(outFile)));

            // Each int is written big-endian as 4 bytes, so 100 vertexes give a 400-byte file in
            // mesh vertex order.
            for (int heatSample : heat) {
                outStream.writeInt(heatSample);
            }
        } catch (FileNotFoundException e) {
            publishProgress(Constants.FILE_ERROR_NOT_FOUND, inFile.getAbsolutePath());
            return false;
        } catch (IOException e) {
            publishProgress(Constants.FILE_ERROR_IO, inFile.getAbsolutePath());
            return false;
        } finally { // cleanup
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    // A close failure is only logged, and the method still reports success.
                    Logger.logE(TAG, Log.getStackTraceString(e));
                    outStream = null;
                }
            }
        }

        return true;
    }
}
