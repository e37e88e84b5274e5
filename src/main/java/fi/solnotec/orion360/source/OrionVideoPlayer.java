/*
 * Base for the playback engines that OrionVideoSource chooses between. It keeps the context and
 * the listener that engines report to; the video source passes itself as that listener. The video
 * source sets the surface once its texture exists, and forwards its target playing state, seeks,
 * looping and update-rate settings.
 */
package fi.solnotec.orion360.source;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import fi.solnotec.log.Logger;

public abstract class OrionVideoPlayer {

    private static final String TAG = OrionVideoPlayer.class.getSimpleName();

    protected Context mContext;
    protected OrionSourceListener mUpdateListener;

    /**
     * Package-private, so only classes in this package can hand the player a surface.
     * OrionVideoSource passes null before releasing its SurfaceTexture.
     */
    abstract void setSurface(Surface surface);

    public abstract void setVideoURI(Uri videoURI);

    public abstract void setVideoURI(Uri videoURI, int defaultBufferSec);

    public abstract void seekTo(int posMsec);

    public abstract void setLooping(boolean looping);

    public abstract void setVideoPositionUpdateFequency(int positionUpdateFrequencyMsec);

    protected abstract void setTargetPlayingState(OrionVideoSource.PlayingState targetPlayingState);

    /**
     * The video source calls stopNOW and releaseNOW during teardown, and release from its error
     * handler.
     */
    public abstract void stopNOW();

    public abstract void release();

    public abstract void releaseNOW();

    public OrionVideoPlayer(Context context, OrionSourceListener sourceUpdateListener) {
        Logger.logF();
        mContext = context;
        mUpdateListener = sourceUpdateListener;
    }
}
