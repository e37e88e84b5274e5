/*
 * Callback set that sources use to report events: URI changes, video size, preparation, seeking,
 * position, duration, play-state changes, buffering, info, errors and camera preview frames.
 * OrionVideoSource implements it to receive its player's events. It relays each one to its own
 * listener, replacing the source argument with itself.
 */
package fi.solnotec.orion360.source;

public interface OrionSourceListener {
    void onSourceURIChanged(OrionSource source);
    void onVideoSizeChanged(OrionVideoSource videoSource, int textureWidth, int textureHeight);
    void onVideoPrepared(OrionVideoSource videoSource);
    void onVideoSeekStarted(OrionVideoSource videoSource, int seekPositionMsec);
    void onVideoSeekCompleted(OrionVideoSource videoSource, int seekPositionMsec);
    void onVideoPositionChanged(OrionVideoSource videoSource, int positionMsec);
    void onVideoDurationUpdate(OrionVideoSource videoSource, int durationMsec);
    void onVideoStopped(OrionVideoSource videoSource);
    void onVideoStarted(OrionVideoSource videoSource);
    void onVideoCompleted(OrionVideoSource videoSource);
    void onVideoPaused(OrionVideoSource videoSource);
    void onVideoBufferingStart(OrionVideoSource videoSource);
    void onVideoBufferingEnd(OrionVideoSource videoSource);
    void onVideoBufferingUpdate(OrionVideoSource videoSource, int positionMsec, int percent);
    void onVideoRenderingStart(OrionVideoSource videoSource);
    void onVideoInfo(OrionVideoSource videoSource, int what, String description);
    void onVideoError(OrionVideoSource videoSource, int errorCode, int errorExtra);
    void onInvalidURI(OrionSource source);
    /**
     * The only callback that returns a value. The video source passes the result back unchanged.
     */
    int onCameraPreviewFrame(OrionCameraSource cameraSource, int refreshFPS, int numChannels, int numBytesPerChannel, byte[] dataBuffer);
}
