package fi.solnotec.orion360.factory;

import android.os.AsyncTask;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Factory class to create heatmaps.
 */
public abstract class HeatmapFactory extends AsyncTask<Object, Object, Void>
{
    /**
     * The tag is taken from the enclosing class of an anonymous class, so it stays
     * "HeatmapFactory" without a hard-coded string and follows a class rename.
     */
    private final static String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Defines what to do if the output file already exists.
     */
    public enum OverwriteMode
    {
        SKIP,       /**< Keep existing output file. */
        OVERWRITE,  /**< Delete existing output file. */
        APPEND      /**< Append to existing output file */
    }

    protected OverwriteMode mOverwriteMode = OverwriteMode.OVERWRITE;

    protected String mMeshFilepath = null;
    protected String mOutputFilepath = null;

    /** Result heatmap value at maximum user focus. Unit: millidegrees / sec */
    protected int mMaxHeatFlow;
    /** Angular range where the heatmap changes */
    protected float mMaxAngle;

    /**
     * Interpolated time window length [ms]. When enough samples are collected during this window,
     * they will be aggregated and moved to the output heatmap.
     */
    public final static int CHUNK_TIME_WINDOW_MS = 100;
    /**
     * Maximum time allowed for processing heatmap data chunks in each image. After the timeout is
     * reached, progress reports will be sent to caller and time-consuming operations can be resumed.
     */
    public final static long PROGRESS_TIMEOUT_MS = 40;

    protected float[] mVertexCoords = null;

    /**
     * @param meshFilepath      Mesh binary filepath
     * @param outputFilepath    Path where the output is saved
     * @param overwriteMode     Overwritemode of file saving
     */
    public HeatmapFactory(String meshFilepath, String outputFilepath, OverwriteMode overwriteMode)
    {
        mMeshFilepath = meshFilepath;
        mOutputFilepath = outputFilepath;
        mOverwriteMode = overwriteMode;
    }

    /**
     * Sets the result heatmap value at maximum user focus.
     *
     * @param milliDegPerSec    heat flow in millidegrees / sec
     */
    public void setMaxHeatFlow(int milliDegPerSec)
    {
        mMaxHeatFlow = milliDegPerSec;
    }

    /**
     * Sets the angular range where the heatmap changes.
     *
     * @param angleDeg  angle in degrees
     */
    public void setHeatSize(float angleDeg)
    {
        // The angle is stored in radians, so 6 degrees becomes about 0.105.
        mMaxAngle = (float) Math.toRadians(angleDeg);
    }

    /**
     * Holds data about a single vertex of a sample that was affected by user focus.
     */
    protected static class VertexData
    {
        /** Index of the affected vertex in the mesh vertex array */
        public int index;

        /**
         * Value between 0 and 1, the function of this value is determined based on MAX_ANGLE parameter.
         */
        public float distFactor;

        /** This weight determines how much this sample affects this vertex. */
        public float sampleWeight;
    }

    /**
     * Memory optimization, dynamically growing data buffer to hold data of affected vertexes for a
     * single sample. Is expected to grow once only and then stay pre-allocated until this object is
     * garbage collected.
     */
    protected static class SampleData
    {
        ArrayList<VertexData> affectedVertexes = new ArrayList<VertexData>(16);
        int affectedVertexCount = 0;
        float distFactorTotal = 0;

        public void clear()
        {
            // Only the count is reset, and the VertexData objects stay allocated for reuse.
            // distFactorTotal is recomputed by updateVertexWeights.
            affectedVertexCount = 0;
        }

        /**
         * Adds this vertex to the list of affected vertexes.
         *
         * @param vertIndex     vertex index in the mesh array
         * @param distFactor    weight of the vertex before sample weight normalization, determined
         *                      based on MAX_ANGLE parameter
         */
        public void addVertex(int vertIndex, float distFactor)
        {
            VertexData _vertexData;

            // Entries below the count are reused and their old fields overwritten. A new
            // VertexData is allocated only when every existing entry is already in use.
            if (affectedVertexCount < affectedVertexes.size()) {
                _vertexData = affectedVertexes.get(affectedVertexCount);
            }
            else {
                // This reserves room in steps of 16, so the backing array grows in batches instead
                // of once per vertex.
                affectedVertexes.ensureCapacity(affectedVertexCount + 16);
                affectedVertexes.add(_vertexData = new VertexData());
            }

            _vertexData.index = vertIndex;
            _vertexData.distFactor = distFactor;
            ++affectedVertexCount;
        }

        /**
         * Updates weight parameters for affected vertexes in a single sample.
         * Normalizes vertex weights.
         * This method must be called every time after adding vertex data to the list.
         */
        public void updateVertexWeights()
        {
            // With no affected vertexes the total stays 0, and the second loop performs no
            // division.
            distFactorTotal = 0; // reset
            for (int i = 0; i < affectedVertexCount; i++) { // calculate total weight
                distFactorTotal += affectedVertexes.get(i).distFactor;
            }

            for (int i = 0; i < affectedVertexCount; i++) {
                VertexData vertexData = affectedVertexes.get(i);
                // Weights of one sample sum to 1. For example, distFactors 0.6 and 0.2 give
                // weights 0.75 and 0.25.
                vertexData.sampleWeight = vertexData.distFactor / distFactorTotal;
            }
        }
    }

    /**
     * Memory optimization, dynamically growing data buffer to hold samples.
     * Used to hold sample data within a single interpolation time window.
     * Is expected to grow once only and then stay pre-allocated until this object is
     * garbage collected.
     *
     * @see #CHUNK_TIME_WINDOW_MS
     */
    protected static class ChunkData
    {
        public ArrayList<SampleData> samples = new ArrayList<SampleData>();
        public int sampleCount = 0;

        /**
         * Integer.MAX_VALUE marks a chunk whose first timestamp is not yet known, and clear
         * restores this marker.
         */
        public int firstSampleTs = Integer.MAX_VALUE;

        public void clear()
        {
            sampleCount = 0;
            firstSampleTs = Integer.MAX_VALUE;
        }

        public SampleData getNextSample()
        {
            SampleData _sample;

            // A previously allocated sample beyond the current count is reused before a new one is
            // created.
            if (sampleCount < samples.size()) {
                _sample = samples.get(sampleCount);
            }
            else {
                samples.add(_sample = new SampleData());
            }

            ++sampleCount;
            // Clearing drops the vertexes left from this sample's earlier use in a previous chunk.
            _sample.clear();

            return _sample;
        }
    }

    /**
     * Loads an array of vertex coordinates from a file in OpenGL -ready format.
     * Each vertex coordinate consists of three subsequent values of type float.
     * Output array contains all items from the input file.
     *
     * @param meshFile  file to load
     *
     * @return          vertex coordinates, or null if loading failed
     */
    protected static float[] loadVectorArray(File meshFile)
    {
        float[] vertexCoords = null;

        DataInputStream inStream = null;
        try {
            inStream = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(meshFile)));

            // Each vertex is three 4-byte floats, or 12 bytes. A 1200-byte file gives 100 vertexes
            // and a 300-float array. Trailing bytes short of 12 are dropped by the integer
            // division.
            int vertexCount = (int) (meshFile.length() / 12);
            vertexCoords = new float[vertexCount * 3];

            // assume the array is ok
            for (int vert = 0; vert < vertexCount; vert++) {
                // DataInputStream reads big-endian floats, so the mesh file must be written in
                // that byte order.
                vertexCoords[vert * 3 + 0] = inStream.readFloat();
                vertexCoords[vert * 3 + 1] = inStream.readFloat();
                vertexCoords[vert * 3 + 2] = inStream.readFloat();
            }
        } catch (FileNotFoundException e) {
            Logger.logE(TAG, e.getMessage());
            vertexCoords = null;
        } catch (IOException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
            // On any read failure null is returned, never a partially filled array. An empty file
            // yields a zero-length array, not null.
            vertexCoords = null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    // A close failure is only logged, and coordinates already read are still
                    // returned.
                    Logger.logE(TAG, Log.getStackTraceString(e));
                    inStream = null;
                }
            }
        }

        return vertexCoords;
    }
}
