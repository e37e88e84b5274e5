package fi.solnotec.orion360.factory;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * HeatmapVideoFactory calculates a heatmap based on a rotation trace and a video trace
 * created when looking at a known model.
 *
 * The HeatmapVideoFactory is implemented as an AsyncTask.
 */
public class HeatmapVideoFactory extends HeatmapFactory {

    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    public static final int DEFAULT_HEATMAP_VIDEO_FRAMERATE = 30;

    /**
     * 6 degrees is about 0.1047 radians. Vertices farther than this from the view direction get no
     * heat.
     */
    public static final float DEFAULT_MAX_ANGLE = (float) Math.toRadians(6.0);
    /**
     * 40 × 4 × 1000 = 160000 per second. One frame's heat is this value times the frame offset in
     * seconds.
     */
    public static final int DEFAULT_MAX_HEAT_FLOW_MILLIDEG_SEC = (int) (40.0 * 4.0 * 1000.0);

    private Listener mListener = null; /* the observer */

    /** List of rotation trace filepaths used to create the heatmap */
    protected List<String> mRotationTraceFilepaths = new LinkedList<String>();

    /** List of video trace filepaths used to create the heatmap */
    protected List<String> mVideoTraceFilepaths = new LinkedList<String>();

    /** The current chunk for heat propagation */
    private ChunkData mCurrentChunk = new ChunkData();

    /** the current rotation trace file */
    private File mRotationTraceFile = null;

    /** the current video trace file */
    private File mVideoTraceFile = null;

    /**
     * Defines at what framerate the heatmap shall be generated.
     */
    private int mVideoFramerate = DEFAULT_HEATMAP_VIDEO_FRAMERATE;

    /**
     * Fraction of the heat that is removed per frame.
     */
    private float mCooldownFactor = 0.05f;

    /**
     * Minimum cooldown heat.
     */
    private int mCooldownMin = 1;


    /**
     * Interface to observe the heatmap creation progress.
     */
    public static interface Listener {

        /**
         * Heatmaps of an input filepath pair exists.
         *
         * @param rotationTraceFilepath the source rotation source filepath
         * @param videoTraceFilepath the source video trace filepath
         * @param heatmapVideoFilepath the output heatmap filepath
         */
        public void onHeatmapVideoReady(String rotationTraceFilepath,
                                        String videoTraceFilepath,
                                        String heatmapVideoFilepath);

        /**
         * Progress of the video export.
         *
         * @param rotationTraceFilepath the source rotation source filepath
         * @param videoTraceFilepath the source video trace filepath
         * @param position the exported video position of the requested overall duration
         * @param duration the requested overall video duration
         */
        public void onHeatmapVideoProgress(String rotationTraceFilepath,
                                           String videoTraceFilepath,
                                           int position,
                                           int duration);

        /**
         * An error occurred while processing a file.
         *
         * @param filepath filepath of the corrupted file
         * @param errorCode the error code
         */
        public void onHeatmapVideoError(String filepath, int errorCode);

        /**
         * All tasks are finished.
         */
        public void onHeatmapVideoTaskFinished();
    }

    /**
     * The main constructor of heatmap video factory.
     *
     * @param listener          the listener that gets updates
     * @param meshFilepath      filepath of the mesh file (must exist, filepath must be properly encoded)
     * @param outputFilepath    filepath to the output file (its content might be overwritten, must be properly encoded)
     * @param overwriteMode     describes how to deal with existing output files
     */
    public HeatmapVideoFactory(Listener listener,
                               String meshFilepath,
                               String outputFilepath,
                               OverwriteMode overwriteMode) {

        // Replaces the superclass defaults with this factory's own heat flow and angle.
        super(meshFilepath, outputFilepath, overwriteMode);
        mMaxHeatFlow = DEFAULT_MAX_HEAT_FLOW_MILLIDEG_SEC;
        mMaxAngle = DEFAULT_MAX_ANGLE;
        mListener = listener;
    }


    @Override
    protected Void doInBackground(Object... inputObjects) {
        // With no arguments nothing is exported, but onPostExecute still reports the task as
        // finished.
        if (inputObjects.length != 0) {
            parseInputFilepaths(inputObjects);

            // mesh is the same for all files
            mVertexCoords = loadVectorArray(new File(mMeshFilepath));
            if (mVertexCoords != null) {
                // --- start export loop ---
                // for each rotation trace
                // -> if video is not already there
                // ---> create export
                for (int n=0; n<mRotationTraceFilepaths.size(); n++) {
                    // Rotation and video traces are paired by index, so rotation traces without a
                    // partner are never processed.
                    if (n >= mVideoTraceFilepaths.size() || isCancelled()) {
                        break;
                    }

                    // check rotation trace file size
                    String rotationTraceFilepath = mRotationTraceFilepaths.get(n);
                    mRotationTraceFile = new File(rotationTraceFilepath);

                    // A rotation trace whose length is not a multiple of 20 bytes is reported with
                    // -37, and its pair is skipped. An empty file passes this check.
                    if (mRotationTraceFile.length() % 20L != 0) {
                        publishProgress(Constants.FILE_ERROR_INVALID_DATA, mRotationTraceFile.getAbsolutePath());
                        continue;
                    }

                    // check output file
                    File outFile = new File(mOutputFilepath);
                    if (outFile.isFile()) {
                        // SKIP reports the existing output as ready with code 0, and OVERWRITE
                        // deletes it first. Any other mode leaves the file for the writer to open.
                        switch (mOverwriteMode) {
                            case SKIP:
                                publishProgress(Constants.SUCCESS, mRotationTraceFile.getAbsolutePath(),
                                        new File(mVideoTraceFilepaths.get(n)).getAbsolutePath(),
                                        outFile.getAbsolutePath());
                                continue;
                            case OVERWRITE:
                                outFile.delete();
                                break;
                        }
                    }

                    // check video trace file
                    String videoTraceFilepath = mVideoTraceFilepaths.get(n);
                    mVideoTraceFile = new File(videoTraceFilepath);

                    List<VideoTrace> videoTraces = null;
                    try {
                        // FileNotFoundException must be caught before IOException because it is a
                        // subclass. In either case videoTraces stays null and the pair is skipped
                        // once the error is reported.
                        videoTraces = VideoTrace.create(mVideoTraceFile);

                    } catch (FileNotFoundException e) {
                        publishProgress(Constants.FILE_ERROR_NOT_FOUND, mVideoTraceFile.getAbsolutePath());

                    } catch (IOException e) {
                        publishProgress(Constants.FILE_ERROR_IO, mVideoTraceFile.getAbsolutePath());
                    }

                    // Cancellation is checked after each parse, so a cancel takes effect before
                    // the next, possibly long, step.
                    if (isCancelled()) {
                        break;
                    }

                    if (videoTraces != null) {
                        for (VideoTrace trace : videoTraces) {
                            // A trace with a nonzero result is reported, but it is still used for
                            // the heatmap.
                            if (trace.result != 0) {
                                publishProgress(trace.result, mVideoTraceFile.getAbsolutePath());
                            }
                        }

                        // parse rotation trace
                        RotationTrace rotationTrace = null;
                        try {
                            rotationTrace = RotationTrace.create(mRotationTraceFile);

                        } catch (FileNotFoundException e) {
                            publishProgress(Constants.FILE_ERROR_NOT_FOUND, mRotationTraceFile.getAbsolutePath());

                        } catch (IOException e) {
                            publishProgress(Constants.FILE_ERROR_IO, mRotationTraceFile.getAbsolutePath());
                        }

                        if (isCancelled()) {
                            break;
                        }

                        if (rotationTrace != null) {
                            boolean success = createHeatmapVideo(rotationTrace, videoTraces, outFile);

                            if (success) {
                                publishProgress(Constants.SUCCESS, mRotationTraceFile.getAbsolutePath(),
                                        mVideoTraceFile.getAbsolutePath(),
                                        outFile.getAbsolutePath());
                            }
                        }
                    }
                }
                // --- end export loop ---

                mVertexCoords = null;
                // Each createHeatmapVideo call allocates its own chunk, so this null is not read
                // again during the run.
                mCurrentChunk = null;

            } else {
                Logger.logE(TAG, "Cannot create heatmap images. Could not load vertex coordinates");
            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void dummy) {
        if (mListener != null) {
            // As an AsyncTask callback, this runs on the UI thread and only when the task was not
            // cancelled. A cancelled task therefore never calls onHeatmapVideoTaskFinished.
            mListener.onHeatmapVideoTaskFinished();
        }
    }


    /**
     * Validates the generic inputObjects of this factory.
     *
     * @param inputObjects filepaths of rotation traces and video traces
     */
    private void parseInputFilepaths(Object... inputObjects) {
        // Accepts either alternating strings (rotation, video, rotation, ...) or two Lists or two
        // String arrays of rotation and video paths. With an odd number of strings, the last
        // rotation path stays unpaired. If the first argument is of any other type, nothing is
        // added, so nothing is exported.
        if (inputObjects.length != 0) {
            // (rotation trace, video trace, rotation trace, ...)
            if (inputObjects[0] instanceof String) {
                int inputType = 0;

                for (Object inputString : inputObjects) {
                    if (inputType == 0) {
                        mRotationTraceFilepaths.add((String) inputString);
                    } else {
                        mVideoTraceFilepaths.add((String) inputString);
                    }

                    if (inputType == 1) {
                        inputType = 0;
                    } else {
                        inputType++;
                    }
                }

            } else if (inputObjects[0] instanceof List) {
                // [(rotation traces), (video traces)]
                for (Object inputString : (List<Object>) inputObjects[0]) {
                    mRotationTraceFilepaths.add((String) inputString);
                }
                // The List and array forms need a second argument, otherwise indexing [1] throws.
                for (Object inputString : (List<Object>) inputObjects[1]) {
                    mVideoTraceFilepaths.add((String) inputString);
                }

            } else if (inputObjects[0] instanceof String[]) {
                // [(rotation traces), (video traces)]
                for (String inputString : (String[]) inputObjects[0]) {
                    mRotationTraceFilepaths.add((String) inputString);
                }
                for (String inputString : (String[]) inputObjects[1]) {
                    mVideoTraceFilepaths.add((String) inputString);
                }
            }
        }
    }


    /**
     * Creates the heatmap video for one rotation trace and its video traces.
     *
     * @param rotationTrace the loaded rotation trace
     * @param videoTraces the loaded list of video traces
     * @param outFile the heatmap output file
     *
     * @return true if the heatmap frames were successfuly generated and stored at the {@link #mOutputFilepath}
     */
    private boolean createHeatmapVideo(final RotationTrace rotationTrace,
                                       final List<VideoTrace> videoTraces,
                                       final File outFile) {

        HeatmapVideo heatmapVideo = new HeatmapVideo(mVideoFramerate);
        // The frame loop reads posBegin, posEnd and frameOffsetMs from heatmapVideo after this
        // call.
        heatmapVideo.updateLimitsFromVideoTraces(videoTraces);

        final HeatmapVideo.Writer writer = heatmapVideo.createWriter(outFile);
        int result = writer.open();

        if (result == 0) {
            mCurrentChunk = new ChunkData();

            // Each vertex takes three coordinates, so 300 floats give 100 heat entries.
            heatmapVideo.heatArrayLength = mVertexCoords.length / 3;
            int[] currentFrame = new int[heatmapVideo.heatArrayLength];
            int[] previousFrame = new int[heatmapVideo.heatArrayLength];
            int[] videoInterval = new int[2];
            // A value of -1 means no clip has been seen yet in this export.
            int lastVideoIntervalEnd = -1;

            // ---------- video frame loop ----------
            long lastProgressTs = -1;

            // write header to disk
            try {
                writer.writeHeader();

            } catch (IOException e) {

                publishProgress(Constants.FILE_ERROR_IO, outFile.getAbsolutePath());
                return false;
            }

            for (int videoFramePosition = heatmapVideo.posBegin;
                 videoFramePosition < heatmapVideo.posEnd;
                 videoFramePosition += heatmapVideo.frameOffsetMs) {

                // --- swap frame buffers ---
                int[] temp = previousFrame;
                // After the swap, currentFrame still holds the frame from two steps back. The
                // cooldown loop below must overwrite every entry, because heat is only added on
                // top of it.
                previousFrame = currentFrame;
                currentFrame = temp;

                // --- cool down the current frame
                // this will also catch the vertexes that haven't got any heat yet
                for (int n=0; n<mVertexCoords.length / 3; ++n) {
                    int sumHeat = previousFrame[n];
                    // The cooldown is truncated to an int and is never below mCooldownMin, and
                    // heat is clamped at zero. For example, 100 loses 5. A value of 10 loses 1,
                    // since 0.5 truncates to 0 and is raised to the minimum. A value of 0 stays 0,
                    // so heat never goes negative.
                    float coolHeat = (int) (sumHeat * mCooldownFactor);
                    if (coolHeat < mCooldownMin) {
                        coolHeat = mCooldownMin;
                    }
                    if (coolHeat > sumHeat) {
                        sumHeat = 0;

                    } else {
                        sumHeat -= coolHeat;
                    }
                    currentFrame[n] = sumHeat;
                }

                // --- find overlapping video traces
                for (final VideoTrace videoTrace : videoTraces) {
                    if (videoTrace.contains(videoFramePosition)) {
                        boolean foundVideoClip = videoTrace.findVideoClip(videoFramePosition,
                                videoFramePosition + heatmapVideo.frameOffsetMs,
                                videoInterval);

                        if (!foundVideoClip) {
                            Logger.logW(TAG, "Could not find clip " + videoFramePosition + " - " + (videoFramePosition + heatmapVideo.frameOffsetMs));

                        } else {
                            // --- ensure that this clip is not getting behind the last one

                            if (lastVideoIntervalEnd != -1 && videoInterval[0] < lastVideoIntervalEnd) {
                                videoInterval[0] = lastVideoIntervalEnd;
                            }

                            lastVideoIntervalEnd = videoInterval[1];

                            // --- find rotations related to this video clip
                            int[] relatedRotations = new int[2];
                            // relatedRotations receives a start and an end index, and the loop
                            // below treats the end as exclusive.
                            boolean foundRotations = rotationTrace.findInterval(videoInterval[0], videoInterval[1], relatedRotations);

                            if (foundRotations) {
                                // --- add a sample per rotation
                                final Vec3F sampleDirection = new Vec3F();
                                final float cutoffAngleCos = (float) Math.cos(mMaxAngle);
                                for (int n=relatedRotations[0]; n<relatedRotations[1]; ++n) {
                                    QuatF sampleRotation = rotationTrace.rotations[n];
                                    // The sample direction is the front axis rotated by the
                                    // recorded orientation.
                                    sampleDirection.setRotate(sampleRotation, Vec3F.AXIS_FRONT);
                                    SampleData currentSample = mCurrentChunk.getNextSample();

                                    for (int vertCoord=0; vertCoord<mVertexCoords.length; vertCoord+=3) {

                                        float dot = mVertexCoords[vertCoord] * sampleDirection.x +
                                                mVertexCoords[vertCoord+1] * sampleDirection.y +
                                                mVertexCoords[vertCoord+2] * sampleDirection.z;

                                        // The dot product is used as the cosine of the angle to
                                        // the view direction, so mesh vertices are taken as unit
                                        // vectors. With the 6 degree default, only dots of about
                                        // 0.9945 or more pass.
                                        if (dot < cutoffAngleCos) {
                                            continue;
                                        }

                                        // Clamping to 1 keeps a rounding excess from making acos
                                        // return NaN.
                                        float distAngle = (float) Math.acos(Math.min(dot, 1));
                                        // The weight falls linearly from 1 at the view direction
                                        // to 0 at mMaxAngle. A vertex 3 degrees off with the 6
                                        // degree default gets 0.5, which the ease-in below raises
                                        // to about 0.63.
                                        float distanceFactor = Math.max(1 - (distAngle / mMaxAngle), 0); // [0, 1]

                                        // ease in: f(x) = x^(2/3)
                                        final float squared = (float) Math.pow(distanceFactor, 2.f/3.f);

                                        // This drops vertices at the very rim of the cone. An
                                        // eased weight of 0.001 corresponds to a linear factor of
                                        // about 0.00003.
                                        if (squared < 0.001f) {
                                            continue;
                                        }

                                        currentSample.addVertex(vertCoord / 3, squared);
                                    }

                                    currentSample.updateVertexWeights();
                                }
                            }
                        }
                    }
                }

                // --- iterate all samples and add their heat to currentFrame
                final float timeWindowInSeconds = heatmapVideo.frameOffsetMs / 1000.0f; // [millis] / 1000 = [seconds]
                final float overallHeat = timeWindowInSeconds * mMaxHeatFlow;
                final float sampleHeat = overallHeat / mCurrentChunk.sampleCount;
                for (SampleData sample : mCurrentChunk.samples.subList(0, mCurrentChunk.sampleCount)) {
                    for (VertexData vertex : sample.affectedVertexes.subList(0, sample.affectedVertexCount)) {
                        int sumHeat = previousFrame[vertex.index];
                        float coolHeat = (int) (sumHeat * mCooldownFactor);
                        if (coolHeat < mCooldownMin) {
                            coolHeat = mCooldownMin;
                        }
                        if (coolHeat > sumHeat) {
                            sumHeat = 0;

                        } else {
                            sumHeat -= coolHeat;
                        }

                        // The frame's heat is split over its samples from every rotation and every
                        // overlapping video trace, and each addition is truncated to an int.
                        currentFrame[vertex.index] += (int) (vertex.sampleWeight * sampleHeat);
                    }
                }
                mCurrentChunk.clear();

                // A cancel leaves a partly written file and returns false, so no ready message is
                // sent for it.
                if (isCancelled()) {
                    writer.close();
                    return false;
                }

                // --- write frame
                try {
                    writer.writeFrame(currentFrame);

                } catch (IOException e) {
                    publishProgress(Constants.FILE_ERROR_IO, outFile.getAbsolutePath());
                    writer.close();
                    return false;
                }

                // --- publish progress
                long now = System.currentTimeMillis();
                // Progress is sent at most once every 40 ms, and the first frame only starts the
                // timer.
                if (lastProgressTs != -1) {
                    if (now - lastProgressTs >= 40) {
                        publishProgress(Constants.FILE_PROGRESS,
                                mRotationTraceFile.getAbsolutePath(),
                                mVideoTraceFile.getAbsolutePath(),
                                videoFramePosition - heatmapVideo.posBegin,
                                heatmapVideo.posEnd - heatmapVideo.posBegin);

                        lastProgressTs = now;
                    }

                } else {
                    lastProgressTs = now;
                }
            }

            // frames are stored, now write the index
            writer.close();
            try {
                writer.openRandomAccessFile();

                // write index to disk
                writer.writeIndex();

            } catch (FileNotFoundException e) {

                publishProgress(Constants.FILE_ERROR_NOT_FOUND, outFile.getAbsolutePath());
                return false;

            } catch (IOException e) {
                publishProgress(Constants.FILE_ERROR_IO, outFile.getAbsolutePath());
                return false;

            } finally {
                writer.close();
            }

        } else {
            publishProgress(Constants.FILE_ERROR_NOT_FOUND, outFile.getAbsolutePath());
            return false;
        }

        return true;
    }


    @Override
    protected void onProgressUpdate(Object... values) {
        if (mListener != null) {
            int result = (int) values[0];

            // Code 0 means ready, with rotation, video and output paths. Code 20 means progress,
            // with two paths, a position and a duration. Any other code is an error with the path
            // in values[1], so error codes passed in must be neither 0 nor 20.
            if (result == Constants.SUCCESS) {
                // inform caller
                mListener.onHeatmapVideoReady((String) values[1],
                        (String) values[2],
                        (String) values[3]);

            } else if (result == Constants.FILE_PROGRESS) {
                mListener.onHeatmapVideoProgress((String) values[1],
                        (String) values[2],
                        (int) values[3],
                        (int) values[4]);

            } else {
                // pass error message to caller
                mListener.onHeatmapVideoError((String) values[1], result);
            }
        }
    }
}
