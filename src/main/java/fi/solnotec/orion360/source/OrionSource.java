/*
 * Abstract base for a native-backed media source that feeds a GL texture. The constructor
 * registers the texture target with the native object. Subclasses fill the protected size and
 * texture fields, drive onDrawFrame from the render thread and report events to the listener.
 * Playback controls do nothing here, so sources that don't play video can ignore them.
 */
package fi.solnotec.orion360.source;

import android.net.Uri;

import fi.solnotec.orion360.OrionObjectBase;

public abstract class OrionSource extends OrionObjectBase {

    private static final String TAG = "OrionSource";

    /**
     * Set once in the constructor. Subclasses call it directly to report their events.
     */
    protected OrionSourceListener mUpdateListener;

    /**
     * Passed as the texture target by the video source, whose frames arrive through a
     * SurfaceTexture.
     */
    protected static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    protected Uri mSourceURI;
    /**
     * Stays -1 until setMaxTextureSize is called. The size fields below also start at -1, meaning
     * the value is not yet known.
     */
    protected int mMaxTextureSize = -1;
    /**
     * The larger of width and height. Subclasses compare it against mMaxTextureSize before
     * updating the texture.
     */
    protected int mRequiredTextureSize = -1;
    protected int mSourceWidth = -1;
    protected int mSourceHeight = -1;
    /**
     * Set when width or height changes. The render thread clears it once the new size has been
     * pushed to the native side.
     */
    protected boolean mSourceSizeChanged = false;
    /**
     * 0 means no texture exists yet. Subclasses create the texture lazily and reset this to 0 when
     * they release it.
     */
    protected int mGLTextureHandle = 0;
    /**
     * Id of the GL context the texture was made for. A different id passed to onDrawFrame causes
     * the texture to be rebuilt.
     */
    protected int mEGLID = 0;

    public abstract void onDrawFrame(int eglid);

    public abstract void releaseTexture();

    public abstract void releaseSource();

    public abstract void setVideoPositionUpdateFrequency(int positionUpdateFrequencyMsec);

    protected native int nativeCreateTexture(int OrionObjectID, int EGLID);
    protected native void nativeSetSTMatrix(int OrionObjectID, float[] stMatrix);
    protected native void nativeSetTextureSize(int OrionObjectID, int width, int height);
    protected native void nativeSetTextureTarget(int OrionObjectID, int target);
    protected native void nativeSetTextureOrientationDeg(int OrionObjectID, int orientationDegress);
    protected native void nativeSetSourceURI(int OrionObjectID, String sourceURI);
    protected native void nativeSetSourceDuration(int OrionObjectID, int durationMsec);
    protected native void nativeSetSourcePosition(int OrionObjectID, int positionMsec);

    /**
     * The native object exists once super returns, so its id can be used to set the target right
     * away.
     */
    public OrionSource(int OrionObjectType, int textureTarget, OrionSourceListener updateListener) {
        super(OrionObjectType);
        mUpdateListener = updateListener;
        nativeSetTextureTarget(getOrionObjectID(), textureTarget);
    }

    public String getSourceURI() {
        return mSourceURI.toString();
    }

    public int getTextureWidth() {
        return mSourceWidth;
    }

    public int getTextureHeight() {
        return mSourceHeight;
    }

    public int getGLTextureHandle() {
        return mGLTextureHandle;
    }

    /**
     * Fills a 16-element matrix read in the column-major order that
     * SurfaceTexture.getTransformMatrix also uses. It keeps s and maps t to 1 - t, so (0.25, 0.2)
     * becomes (0.25, 0.8). The array must hold at least 16 floats.
     */
    protected void setVerticalFlip(float[] stMatrix) {
        stMatrix[0] =  1.0f; stMatrix[1] =  0.0f; stMatrix[2] =  0.0f; stMatrix[3] =  0.0f;
        stMatrix[4] =  0.0f; stMatrix[5] = -1.0f; stMatrix[6] =  0.0f; stMatrix[7] =  0.0f;
        stMatrix[8] =  0.0f; stMatrix[9] =  0.0f; stMatrix[10] = 1.0f; stMatrix[11] = 0.0f;
        stMatrix[12] = 0.0f; stMatrix[13] = 1.0f; stMatrix[14] = 0.0f; stMatrix[15] = 1.0f;
    }

    public void setMaxTextureSize(int maxTextureSize) {
        mMaxTextureSize = maxTextureSize;
    }
    /**
     * These playback hooks do nothing by default. OrionVideoSource overrides play, pause, stop,
     * seekTo and setLooping, so on other sources these calls are silently ignored.
     */
    public void play() {}
    public void pause() {}
    public void stop() {}
    public void seekTo(int seekPositionMsec) {}
    public void setLooping(boolean looping) {}
    public void setBufferProcessed(byte[] dataBuffer) {}
}
