/*
 * Plays a video into an external GL texture and relays player events. The constructor picks an
 * engine by the URI's suffix and gives it the URI and the initial target state. The engine reports
 * back through this class's listener methods, which record the actual playing state, pass position
 * and duration to the native object, and forward every event to the outer listener. Once a size is
 * known, onDrawFrame on the render thread creates the texture, wraps it in a SurfaceTexture for
 * the engine to draw into, and latches each new frame with its transform matrix. onFrameAvailable,
 * onDrawFrame and the size update all synchronize on this object.
 */
package fi.solnotec.orion360.source;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.exception.LicenseVerificationException;

import java.util.List;

public final class OrionVideoSource extends OrionSource
        implements SurfaceTexture.OnFrameAvailableListener, OrionSourceListener {

    private static final String TAG = "OrionVideoSource";

    private OrionVideoPlayer mPlayer = null;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Transform matrix filled from the SurfaceTexture on each latched frame and copied to the
     * native side.
     */
    protected float[] mSTMatrix = new float[16];

    /**
     * Set by onFrameAvailable and cleared only after a frame is latched. A frame that arrives
     * while latching is blocked therefore waits for a later draw.
     */
    private volatile boolean mFrameAvailable = false;

    /**
     * The target is what the caller asked for and starts as PLAYING. The actual state follows
     * player callbacks and starts as STOPPED.
     */
    private PlayingState mTargetPlayingState = PlayingState.PLAYING;
    private PlayingState mActualPlayingState = PlayingState.STOPPED;

    public static final int ERROR_PLAYER_START_FAIL = -10;
    public static final int ERROR_VIDEO_LARGER_THAN_TEXTURE = -11;

    /**
     * Each state carries an integer value, and fromValue maps a value back to its state.
     */
    public enum PlayingState {
        ERROR(-1),
        STOPPED(0),
        PAUSED(1),
        PLAYING(2);

        int mValue = 0;

        PlayingState(int seekState) {
            mValue = seekState;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear search over the four constants. An unmatched value such as 3 returns null.
         */
        public static PlayingState fromValue(int value) {
            for(PlayingState playingState : PlayingState.values()){
                if(playingState.mValue == value){
                    return playingState;
                }
            }
            return null;
        }
    }

    public OrionVideoSource(Context context, String videoURI,
                            OrionSourceListener updateListener) {
        // 268435457 is the native object type of a video source
        super(268435457, GL_TEXTURE_EXTERNAL_OES, updateListener);

        // Runs after super has already created the native object. On failure it throws with the
        // verification reports attached.
        if (!isLicenseValid()) {
            List<String> reports = OrionContext.getLicenseVerificationReports();
            throw new LicenseVerificationException("Cannot create video sources without a valid license", reports.toArray(new String[reports.size()]));
        }


        // The suffix test is case-sensitive: "clip.m3u8" goes to OrionExoPlayer, while "clip.M3U8"
        // or a URL with a query after the suffix goes to OrionMediaPlayer.
        if (videoURI.endsWith("m3u8")) {
            Logger.logD(TAG, ".m3u8 extension -> HLS playlist detected");
            Logger.logD(TAG, "Playing with Google ExoPlayer");
            mPlayer = new OrionExoPlayer(context, this);
        } else {
            Logger.logD(TAG, "Playing with Android MediaPlayer");
            mPlayer = new OrionMediaPlayer(context, this);
        }
        mSourceURI = Uri.parse(videoURI);
        mPlayer.setVideoURI(mSourceURI);

        nativeSetSourceURI(getOrionObjectID(), videoURI);
        // Sends the initial PLAYING target before any surface exists. onDrawFrame sends it again
        // after attaching the surface.
        mPlayer.setTargetPlayingState(mTargetPlayingState);
    }

    public PlayingState getTargetPlayingState() {
        return mTargetPlayingState;
    }

    public PlayingState getActualPlayingState() {
        return mActualPlayingState;
    }

    /**
     * Stops the engine before detaching and freeing the SurfaceTexture. Resetting the handle to 0
     * makes the next onDrawFrame with a known size rebuild the texture and surface.
     */
    public void releaseTexture() {
        mPlayer.stopNOW();
        mGLTextureHandle = 0;
        if (mSurfaceTexture != null) {
            mPlayer.setSurface(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Frees the GL side before releasing the engine itself.
     */
    public void releaseSource() {
        releaseTexture();
        mPlayer.releaseNOW();
    }

    @Override
    synchronized public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mFrameAvailable = true;
    }


    @Override
    synchronized public void onDrawFrame(int eglid) {
        // Size changes from onVideoSizeChanged are pushed to the native side here, on the render
        // thread, before the texture is touched.
        if (mSourceSizeChanged) {
            mSourceSizeChanged = false;
            nativeSetTextureSize(getOrionObjectID(), mSourceWidth, mSourceHeight);
        }

        // No texture is created until the engine has reported a positive width and height.
        if (mSourceWidth > 0 && mSourceHeight > 0) {
            // A handle of 0 means no texture exists yet or it was released. A changed eglid means
            // a different GL context. Either case rebuilds the texture for the current context.
            if (mGLTextureHandle == 0 || mEGLID != eglid) {
                mEGLID = eglid;
                if (mSurfaceTexture != null) { // release the old surface texture before creating a new one
                    mSurfaceTexture.release();
                    mSurfaceTexture = null;
                }
                mGLTextureHandle = nativeCreateTexture(getOrionObjectID(), mEGLID);
                mSurfaceTexture = new SurfaceTexture(mGLTextureHandle);
                mSurfaceTexture.setOnFrameAvailableListener(this);

                // Each rebuild gives the engine a new Surface and sends it the current target
                // state again.
                mPlayer.setSurface(new Surface(mSurfaceTexture));
                mPlayer.setTargetPlayingState(mTargetPlayingState);
            }
        }

        // Latches only when a frame is pending and the required size fits. For a 3840x1920 video
        // the required size is 3840: with a maximum of 4096 frames are latched. With 2048, or
        // before setMaxTextureSize sets a positive value, they are not, and the flag stays set.
        if (mGLTextureHandle > 0 &&
            mFrameAvailable && mSurfaceTexture != null &&
            mMaxTextureSize > 0 && mRequiredTextureSize <= mMaxTextureSize) {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mSTMatrix);
            nativeSetSTMatrix(getOrionObjectID(), mSTMatrix);
            mFrameAvailable = false;
        }
    }

    @Override
    public void onSourceURIChanged(OrionSource source) {
        Logger.logD(TAG, "Source Uri changed, URI = " + getSourceURI());
        mUpdateListener.onSourceURIChanged(this);
    }

    @Override
    public void onInvalidURI(OrionSource source) {
        Logger.logE(TAG, "Invalid Source URI, URI = " + getSourceURI());
        mUpdateListener.onInvalidURI(this);
    }

    /**
     * Preparation moves the actual state to PAUSED; only onVideoStarted moves it to PLAYING.
     */
    @Override
    public void onVideoPrepared(OrionVideoSource videoSource) {
        mActualPlayingState = PlayingState.PAUSED;
        mUpdateListener.onVideoPrepared(this);
    }

    @Override
    public void onVideoSeekStarted(OrionVideoSource videoSource, int seekPositionMsec) {
        mUpdateListener.onVideoSeekStarted(this, seekPositionMsec);
    }

    @Override
    public void onVideoSeekCompleted(OrionVideoSource videoSource, int seekPositionMsec) {
        mUpdateListener.onVideoSeekCompleted(this, seekPositionMsec);
    }

    @Override
    public void onVideoPositionChanged(OrionVideoSource videoSource, int positionMsec) {
        mUpdateListener.onVideoPositionChanged(this, positionMsec);
        nativeSetSourcePosition(getOrionObjectID(), positionMsec);
    }

    @Override
    public void onVideoDurationUpdate(OrionVideoSource videoSource, int durationMsec) {
        mUpdateListener.onVideoDurationUpdate(this, durationMsec);
        nativeSetSourceDuration(getOrionObjectID(), durationMsec);
    }

    @Override
    public void onVideoStarted(OrionVideoSource videoSource) {
        mActualPlayingState = PlayingState.PLAYING;
        mUpdateListener.onVideoStarted(this);
    }

    @Override
    public void onVideoCompleted(OrionVideoSource videoSource) {
        // Completion leaves the actual state PAUSED rather than STOPPED.
        mActualPlayingState = PlayingState.PAUSED;
        mUpdateListener.onVideoCompleted(this);
    }

    @Override
    public void onVideoPaused(OrionVideoSource videoSource) {
        mActualPlayingState = PlayingState.PAUSED;
        mUpdateListener.onVideoPaused(this);
    }

    @Override
    public void onVideoStopped(OrionVideoSource videoSource) {
        mActualPlayingState = PlayingState.STOPPED;
        mUpdateListener.onVideoStopped(this);
    }

    @Override
    public void onVideoSizeChanged(OrionVideoSource source, int textureWidth, int textureHeight) {
        // The lock covers only the size fields shared with onDrawFrame. The listener and
        // OrionContext calls run outside it.
        synchronized (this) {
            // Repeated reports of the same size return early, so the listener and updateSources
            // are called only on a real change.
            if (mSourceWidth != textureWidth || mSourceHeight != textureHeight) {
                if (mSourceWidth > 0 && mSourceHeight > 0) {
                    Logger.logD(TAG, "Video texture size changed: " + mSourceWidth + "x" + mSourceHeight + " -> " + textureWidth + "x" + textureHeight);
                } else {
                    Logger.logD(TAG, "Video texture size changed: unknown -> " + textureWidth + "x" + textureHeight);
                }
                mSourceWidth = textureWidth;
                mSourceHeight = textureHeight;
                // For example, 1920x1080 gives a required size of 1920, which onDrawFrame checks
                // against mMaxTextureSize.
                mRequiredTextureSize = Math.max(mSourceWidth, mSourceHeight);
                mSourceSizeChanged = true;
            } else {
                return;
            }
        }

        mUpdateListener.onVideoSizeChanged(this, textureWidth, textureHeight);
        OrionContext.updateSources();
    }

    @Override
    public void onVideoBufferingStart(OrionVideoSource videoSource) {
        Logger.logD(TAG, "Pausing playback temporarily for buffering, thread = " + Thread.currentThread().getName());
        mUpdateListener.onVideoBufferingStart(this);
    }

    @Override
    public void onVideoBufferingEnd(OrionVideoSource videoSource) {
        Logger.logD(TAG, "Resuming playback, thread = " + Thread.currentThread().getName());
        mUpdateListener.onVideoBufferingEnd(this);
    }

    @Override
    public void onVideoBufferingUpdate(OrionVideoSource videoSource, int position, int percent) {
        Logger.logD(TAG, "Buffering update: " + position + " -> " + percent + " %, thread = " + Thread.currentThread().getName());
        mUpdateListener.onVideoBufferingUpdate(this, position, percent);
    }

    @Override
    public void onVideoRenderingStart(OrionVideoSource videoSource) {
        Logger.logD(TAG, "First video frame ready for playback, thread = " + Thread.currentThread().getName());
        mUpdateListener.onVideoRenderingStart(this);
    }

    @Override
    public void onVideoInfo(OrionVideoSource videoSource, int what, String description) {
        Logger.logI(TAG, "onInfo(), what = " + what + ", message = " + description + ", thread = " + Thread.currentThread().getName());
        mUpdateListener.onVideoInfo(this, what, description);
    }

    @Override
    public void onVideoError(OrionVideoSource videoSource, int what, int extra) {
        Logger.logE(TAG, "Error occurred: what = " + what + ", extra = " + extra + ", thread = " + Thread.currentThread().getName());
        // The actual state becomes ERROR, and the engine is released after the listener has been
        // told.
        mActualPlayingState = PlayingState.ERROR;
        mUpdateListener.onVideoError(this, what, extra);
        mPlayer.release();
    }

    @Override
    public int onCameraPreviewFrame(OrionCameraSource cameraSource, int refreshFPS, int numChannels, int numBytesPerChannel, byte[] dataBuffer) {
        // Camera frames are passed straight through with the original camera source, not this
        // object.
        return mUpdateListener.onCameraPreviewFrame(cameraSource, refreshFPS, numChannels, numBytesPerChannel, dataBuffer);
    }

    @Override
    public void play() {
        // play, pause and stop change only the target state. The actual state changes when the
        // engine reports back.
        mTargetPlayingState = PlayingState.PLAYING;
        mPlayer.setTargetPlayingState(mTargetPlayingState);
    }

    @Override
    public void pause() {
        mTargetPlayingState = PlayingState.PAUSED;
        mPlayer.setTargetPlayingState(mTargetPlayingState);
    }

    @Override
    public void stop() {
        mTargetPlayingState = PlayingState.STOPPED;
        mPlayer.setTargetPlayingState(mTargetPlayingState);
    }

    @Override
    public void seekTo(int seekPositionMsec) {
        // Seeking and looping go straight to the engine and leave the target state as it is.
        mPlayer.seekTo(seekPositionMsec);
    }

    @Override
    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    @Override
    public void setVideoPositionUpdateFrequency(int positionUpdateFrequencyMsec) {
        mPlayer.setVideoPositionUpdateFequency(positionUpdateFrequencyMsec);
    }
}
