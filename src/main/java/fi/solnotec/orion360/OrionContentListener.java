/*
 * Declares the callbacks that OrionContentBase uses to relay source events to observers. Each call
 * carries the content and the source URI that matched hasSourceURI, so a group listener can tell
 * which part reported the event. The video callbacks follow the OrionSourceListener events one for
 * one. onCameraPreviewFrame is the one callback with a result: each false return is counted and
 * the count is passed back to the camera source.
 */
package fi.solnotec.orion360;

public interface OrionContentListener {


    //* Play state callbacks */

    public void onInvalidURI(OrionContentBase content, String sourceURI);

    public void onSourceURIChanged(OrionContentBase content, String sourceURI);

    public void onVideoPrepared(OrionContentBase content, String sourceURI);

    public void onVideoSeekStarted(OrionContentBase content, String sourceURI, int positionMs);

    /**
     * By the time this runs, the content's pending seek position has already been reset to -1.
     */
    public void onVideoSeekCompleted(OrionContentBase content, String sourceURI, int positionMs);

    public void onVideoPositionChanged(OrionContentBase content, String sourceURI, int positionMs);

    public void onVideoDurationUpdate(OrionContentBase content, String sourceURI, int durationMs);

    public void onVideoStarted(OrionContentBase content, String sourceURI);

    public void onVideoCompleted(OrionContentBase content, String sourceURI);

    public void onVideoPaused(OrionContentBase content, String sourceURI);

    public void onVideoStopped(OrionContentBase content, String sourceURI);

    public void onVideoSizeChanged(OrionContentBase content, String sourceURI, int width, int height);

    public void onVideoBufferingStart(OrionContentBase content, String sourceURI);

    public void onVideoBufferingEnd(OrionContentBase content, String sourceURI);

    public void onVideoBufferingUpdate(OrionContentBase content, String sourceURI, int fromPercent, int toPercent);

    public void onVideoRenderingStart(OrionContentBase content, String sourceURI);

    /**
     * The what and extra codes are passed through unchanged from the video source.
     */
    public void onVideoError(OrionContentBase content, String sourceURI, int what, int extra);

    public void onVideoInfo(OrionContentBase content, String sourceURI, int what, String message);


    //* Content update callbacks */

    public boolean onCameraPreviewFrame(OrionContentBase content, String sourceURI, int fps, int width, int height, byte[] data);

}
