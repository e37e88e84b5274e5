/*
 * Keeps the playback requests for one piece of content: a play/pause/stop state, a pending seek
 * position and a looping flag. Each change is stamped with a priority from OrionContext and
 * announced through OrionContext.notifyContentPlaybackStateChanged. The class also acts as an
 * OrionSourceListener and relays source events to its registered OrionContentListeners. Subclasses
 * define which source URIs belong to the content through getSourceURIs and hasSourceURI. Every
 * relayed callback first checks hasSourceURI against the reporting source, so events from
 * unrelated sources are dropped. A completed seek clears the pending seek position.
 */
package fi.solnotec.orion360;

import fi.solnotec.orion360.controllable.Int1Controllable;
import fi.solnotec.orion360.controller.OrionVariableControllerBase;
import fi.solnotec.orion360.source.OrionCameraSource;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.orion360.source.OrionSourceListener;
import fi.solnotec.orion360.source.OrionVideoSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The Int1Controllable type argument ties this content into the variable-controller base; the
 * playback fields below live only on the Java side and are read back through the getters.
 */
public abstract class OrionContentBase extends OrionVariableControllerBase<Int1Controllable> implements OrionSourceListener {


    /**
     * Requested playback state, not the state the player reports; the actual state arrives through
     * the onVideoStarted, onVideoPaused and onVideoStopped callbacks.
     */
    public static enum VideoPlaybackState {
        PLAY,
        PAUSE,
        STOP
    }


    /**
     * Listeners are called in registration order. No duplicate check is made, so a listener added
     * twice is called twice. The list must not be changed from inside a callback, because the
     * callbacks iterate it with for-each.
     */
    private List<OrionContentListener> mContentListeners = new ArrayList<OrionContentListener>();

    /**
     * Starts as PLAY, so a new content requests playback until pause() or stop() is called.
     */
    private VideoPlaybackState mVideoPlaybackState = VideoPlaybackState.PLAY;  /*< Play state of the videomaterial */
    /**
     * Volatile because onVideoSeekCompleted may reset it from the thread that reports source
     * events, while getSeekPosition is read elsewhere.
     */
    private volatile int mSeekPosition = -1;    /** < Play seek position of the videomaterial (in milliseconds). -1 means there is no seek needed */

    private boolean mLooping = true;        /**< Flag whether the video should loop */


    /** Priorities for the playback variables. To allow differentiation between remote triggered VS local */
    private int mPlaybackStatePriority = 0;
    /**
     * Each priority starts at 0 until its setter runs, and each of the three values is updated on
     * its own, so a seek does not change the playback-state priority.
     */
    private int mSeekPriority = 0;
    private int mLoopingPriority = 0;


    /**
     * Creates a new base instance of OrionContent and sets its
     * Orion object type ID.
     * @param orionObjectTypeID     Initial Orion object type ID of the content
     */
    OrionContentBase(int orionObjectTypeID) {
        // The type ID is passed straight to the base class; OrionContent and OrionContentGroup
        // each pass their own ID here.
        super(orionObjectTypeID);
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public VideoPlaybackState getVideoPlaybackState() {
        return mVideoPlaybackState;
    }


    public int getSeekPosition() {
        return mSeekPosition;
    }

    public boolean isLooping() {
        return mLooping;
    }


    /**
     * Package-private, so only code in this package can compare these priorities; each one is the
     * value OrionContext returned when that variable was last set.
     */
    int getPlaybackStatePriority() {
        return mPlaybackStatePriority;
    }

    int getSeekPriority() {
        return mSeekPriority;
    }

    int getLoopingPriority() {
        return mLoopingPriority;
    }




    /**
     * Play, pause and stop always take a fresh priority and notify, even when the state is
     * unchanged, so repeating a request still counts as the newest one.
     */
    public void play() {
        mVideoPlaybackState = VideoPlaybackState.PLAY;
        mPlaybackStatePriority = OrionContext.createContentStatePriority();

        OrionContext.notifyContentPlaybackStateChanged();
    }

    public void pause() {
        mVideoPlaybackState = VideoPlaybackState.PAUSE;
        mPlaybackStatePriority = OrionContext.createContentStatePriority();

        OrionContext.notifyContentPlaybackStateChanged();
    }

    public void stop() {
        mVideoPlaybackState = VideoPlaybackState.STOP;
        mPlaybackStatePriority = OrionContext.createContentStatePriority();

        OrionContext.notifyContentPlaybackStateChanged();
    }

    /**
     * Any negative position becomes -1, the "no seek pending" marker; for example seekTo(-500)
     * stores -1 but still takes a new priority and notifies.
     */
    public void seekTo(int positionMs) {
        mSeekPosition = positionMs < 0 ? -1 : positionMs;
        mSeekPriority = OrionContext.createContentStatePriority();

        OrionContext.notifyContentPlaybackStateChanged();
    }

    /**
     * Unlike play/pause/stop, setting the same looping value again is ignored; the priority stays
     * as it was and no notification is sent.
     */
    public void setLooping(boolean looping) {
        if (mLooping != looping) {
            mLooping = looping;
            mLoopingPriority = OrionContext.createContentStatePriority();

            OrionContext.notifyContentPlaybackStateChanged();
        }
    }




    /**
     * Null is ignored, so a null listener can never be called during fan-out.
     */
    public void registerUpdateListener(OrionContentListener listener) {
        if (listener != null)
            mContentListeners.add(listener);
    }

    /**
     * Removes only the first occurrence, so a listener registered twice stays registered once.
     */
    public void unregisterUpdateListener(OrionContentListener listener) {
        if (listener != null)
            mContentListeners.remove(listener);
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OrionContent implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieves a list containing the source URIs used by this content. If
     * the content does not have any sources, the list will be empty.
     * @return  List with source URIs, or empty list if no sources were given.
     */
    public abstract List<String> getSourceURIs();


    /**
     * Checks whether this content has the specified source URI.
     * @param   uri     Checked source URI.
     * @return  True, if the content has the specified source URI. False, otherwise.
     */
    public abstract boolean hasSourceURI(String uri);




    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OrionSourceListener implementation observing the default source
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onInvalidURI(OrionSource source) {
        // For a single content this means an exact URI match; for a group it means any bound
        // content has the URI, so a group relays events for each of its parts.
        if (hasSourceURI(source.getSourceURI()))
            for (OrionContentListener listener : mContentListeners)
                listener.onInvalidURI(this, source.getSourceURI());
    }

    @Override
    public void onSourceURIChanged(OrionSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onSourceURIChanged(this, source.getSourceURI());
        }
    }

    @Override
    public void onVideoPrepared(OrionVideoSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoPrepared(this, source.getSourceURI());
        }
    }

    @Override
    public void onVideoSeekStarted(OrionVideoSource source, int positionMs) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoSeekStarted(this, source.getSourceURI(), positionMs);
        }
    }

    @Override
    public void onVideoSeekCompleted(OrionVideoSource source, int positionMs) {
        if (hasSourceURI(source.getSourceURI())) {
            // The pending seek is cleared before listeners run, so a listener calling
            // getSeekPosition during onVideoSeekCompleted already sees -1.
            mSeekPosition = -1;
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoSeekCompleted(this, source.getSourceURI(), positionMs);
        }
    }

    @Override
    public void onVideoPositionChanged(OrionVideoSource source, int positionMs) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoPositionChanged(this, source.getSourceURI(), positionMs);
        }
    }

    @Override
    public void onVideoDurationUpdate(OrionVideoSource source, int durationMs) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoDurationUpdate(this, source.getSourceURI(), durationMs);
        }
    }

    @Override
    public void onVideoStarted(OrionVideoSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoStarted(this, source.getSourceURI());
        }
    }


    @Override
    public void onVideoCompleted(OrionVideoSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoCompleted(this, source.getSourceURI());
        }
    }

    @Override
    public void onVideoPaused(OrionVideoSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoPaused(this, source.getSourceURI());
        }
    }

    @Override
    public void onVideoStopped(OrionVideoSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoStopped(this, source.getSourceURI());
        }
    }

    @Override
    public void onVideoSizeChanged(OrionVideoSource source, int width, int height) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoSizeChanged(this, source.getSourceURI(), width, height);
        }
    }

    @Override
    public void onVideoBufferingStart(OrionVideoSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoBufferingStart(this, source.getSourceURI());
        }
    }

    @Override
    public void onVideoBufferingEnd(OrionVideoSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoBufferingEnd(this, source.getSourceURI());
        }
    }

    @Override
    public void onVideoBufferingUpdate(OrionVideoSource source, int fromPercent, int toPercent) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoBufferingUpdate(this, source.getSourceURI(), fromPercent, toPercent);
        }
    }

    @Override
    public void onVideoRenderingStart(OrionVideoSource source) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoRenderingStart(this, source.getSourceURI());
        }
    }

    @Override
    public void onVideoError(OrionVideoSource source, int what, int extra) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoError(this, source.getSourceURI(), what, extra);
        }
    }

    @Override
    public void onVideoInfo(OrionVideoSource source, int what, String message) {
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners)
                listener.onVideoInfo(this, source.getSourceURI(), what, message);
        }
    }

    /**
     * The return value is the number of matching listeners that returned false from
     * onCameraPreviewFrame; it is 0 when the source URI does not belong to this content or no
     * listener is registered.
     */
    @Override
    public int onCameraPreviewFrame(OrionCameraSource source, int maxFps, int width, int height, byte[] data) {
        // Counts only listeners that returned false; for example, with three listeners returning
        // true, false and false, the result is 2.
        int importFrameRefCount = 0;
        if (hasSourceURI(source.getSourceURI())) {
            for (OrionContentListener listener : mContentListeners) {
                boolean importedFrame = listener.onCameraPreviewFrame(this, source.getSourceURI(), maxFps, width, height, data);
                // A listener returning true adds nothing, so the count reflects only the listeners
                // that returned false.
                if (!importedFrame) {
                    importFrameRefCount++;
                }
            }
        }
        // The same byte array is passed to every listener in turn, so any change one listener
        // makes to it is seen by the next.
        return importFrameRefCount;
    }

}
