/*
 * Drives one Android MediaPlayer by comparing two ControlStatus records: a target record and a
 * current record. Public setters, and some error paths, write the target record. The current
 * record tracks the state the player is in. Each request stores its wish in the target, then runs
 * updateState directly or posts it to the main looper. updateState picks the single most urgent
 * step, runs it and repeats until a step reports finished and the state no longer changes.
 * MediaPlayer callbacks advance the current state and post another pass, while a repeating
 * main-looper task reports playback position. Where both records are locked, mCurrentStatus is
 * always taken before mTargetStatus.
 */
package fi.solnotec.orion360.source;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import fi.solnotec.log.Logger;

import java.io.IOException;

/**
 * Wrapper around Android's MediaPlayer.
 */
public class OrionMediaPlayer extends OrionVideoPlayer implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener,
    MediaPlayer.OnTimedTextListener {
    private static final String TAG = OrionMediaPlayer.class.getSimpleName();

    // Error codes reported when setting the data source fails
    private static final int MEDIAPLAYER_MEDIA_ERROR_IO = -1004;
    /**
     * Passed as the extra code, with a generic error code of 1, when setDataSource throws
     * SecurityException.
     */
    private static final int ERROR_EXTRA_SECURITY_EXCEPTION_WHEN_SET_DATA_SOURCE = 511;
    /**
     * Passed as the extra code, with a generic error code of 1, when setDataSource throws
     * IllegalStateException.
     */
    private static final int ERROR_EXTRA_ILLEGAL_STATE = 767;

    /**
     * Null until processCreatePlayer runs, and set back to null by doRelease, so the readers below
     * check it before calling into the player.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * The state the player is believed to be in, changed only by the process and do steps and by
     * MediaPlayer callbacks. It also serves as the lock for those fields and for mMediaPlayer.
     */
    private ControlStatus mCurrentStatus = new ControlStatus();
    /**
     * The state the caller wants. Its playerState starts at END, which keeps updateState on the
     * release branch until a playing state is requested.
     */
    private ControlStatus mTargetStatus = new ControlStatus();

    // Polling for current playback position and update event
    private VideoPositionUpdateTask mPositionUpdater = new VideoPositionUpdateTask();
    /**
     * Created together with each new MediaPlayer. doRelease nulls it, which stops the position
     * task from rescheduling itself.
     */
    private Handler mPositionHandler;
    /**
     * Delay in milliseconds between position polls, applied each time the position task
     * reschedules itself.
     */
    private int mUpdateFrequency = 200;

    /**
     * Mirrors the MediaPlayer state diagram. The target record only uses END, STOPPED, PAUSED and
     * STARTED; every value can appear in the current record.
     */
    public enum PlayerState {
        END, ERROR, IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED
    }

    OrionMediaPlayer(Context context, OrionSourceListener listener) {
        super(context, listener);
        Logger.logF();

        // Both records start at END, so this first pass only reaches processRelease, which finds
        // nothing to do. A MediaPlayer is created once the target state moves off END.
        updateState();
    }

    @Override
    public void setVideoURI(Uri uri) {
        // Only records the wish. A uri that differs from the loaded one makes a later pass reset
        // the player to IDLE and load the new source.
        synchronized (mTargetStatus) {
            mTargetStatus.uri = uri;
        }

        postUpdateState();
    }

    @Override
    public synchronized void setVideoURI(Uri uri, int seekPosition) {
        // The seek position is kept in the target and issued once the player reaches PREPARED or a
        // later playback state.
        synchronized (mTargetStatus) {
            mTargetStatus.uri = uri;
            mTargetStatus.seekPosition = seekPosition;
        }

        postUpdateState();
    }

    @Override
    void setSurface(Surface surface) {
        // A surface that was targeted but never attached is released here. The attached one is
        // left to processResetSurface, which first detaches it from the player.
        synchronized (mCurrentStatus) {
            synchronized (mTargetStatus) {
                if (mTargetStatus.surface != null) {
                    if (mTargetStatus.surface != mCurrentStatus.surface) {
                        mTargetStatus.surface.release();
                    }
                }

                mTargetStatus.surface = surface;
            }
        }

        postUpdateState();
    }

    @Override
    public void seekTo(int msec) {
        synchronized (mTargetStatus) {
            // Requesting the same position again while it is pending posts nothing. For example,
            // seekTo(5000) twice before the seek completes leads to one seekTo call on the player.
            if (mTargetStatus.seekPosition != msec) {
                mTargetStatus.seekPosition = msec;

                postUpdateState();
            }
        }
    }

    @Override
    public void stopNOW() {
        synchronized (mTargetStatus) {
            // Unlike setTargetPlayingState, this runs the update pass on the calling thread;
            // updateState is synchronized, so it cannot overlap a posted pass.
            mTargetStatus.playerState = PlayerState.STOPPED;
        }

        updateState();
    }

    @Override
    public void setLooping(boolean isLooping) {
        // Writes the current record directly and runs no pass. Turning looping on also drops any
        // pending completion seek, so processStartPlayer no longer holds back start().
        synchronized (mCurrentStatus) {
            mCurrentStatus.looping = isLooping;
            if (mCurrentStatus.looping) {
                // This is for completion seek
                mCurrentStatus.completionSeekRequired = false;
            }
        }
    }

    @Override
    public void release() {
        synchronized (mTargetStatus) {
            // Ends in a posted pass that walks the player down to END. releaseNOW does the same
            // immediately on the calling thread.
            mTargetStatus.playerState = PlayerState.END;
        }

        postUpdateState();
    }

    @Override
    public void releaseNOW() {
        synchronized (mTargetStatus) {
            mTargetStatus.playerState = PlayerState.END;
        }

        updateState();
    }

    /**
     * True only with a player present and a state of INITIALIZED, PREPARED, STARTED, PAUSED,
     * STOPPED or PLAYBACK_COMPLETED.
     */
    private boolean isInPlaybackState() {
        synchronized (mCurrentStatus) {
            return (mMediaPlayer != null &&
                    mCurrentStatus.playerState != PlayerState.END &&
                    mCurrentStatus.playerState != PlayerState.ERROR &&
                    mCurrentStatus.playerState != PlayerState.IDLE &&
                    mCurrentStatus.playerState != PlayerState.PREPARING);
        }
    }

    public boolean isPlaying() {
        synchronized (mCurrentStatus) {
            return isInPlaybackState() && mMediaPlayer.isPlaying();
        }
    }

    public int getCurrentPosition() {
        synchronized (mCurrentStatus) {
            // -1 stands for unknown position whenever the player is absent or not in a playback
            // state.
            int position = -1;
            if (isInPlaybackState()) {
                position = mMediaPlayer.getCurrentPosition();
            }
            return position;
        }
    }

    public int getAudioSessionId() {
        synchronized (mCurrentStatus) {
            // 0 is returned when no player exists.
            int audioSessionId = 0;
            if (mMediaPlayer != null) {
                audioSessionId = mMediaPlayer.getAudioSessionId();
            }
            return audioSessionId;
        }
    }

    public int getDuration() {
        synchronized (mCurrentStatus) {
            // -1 when there is no player or it has not reached a playback state.
            int duration = -1;
            if (isInPlaybackState()) {
                duration = mMediaPlayer.getDuration();
            }
            return duration;
        }
    }

    public int getBufferPercentage() {
        synchronized (mCurrentStatus) {
            // Last value from onBufferingUpdate, 0 before the first report.
            return mCurrentStatus.bufferingPercentage;
        }
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    @Override
    protected void setTargetPlayingState(OrionVideoSource.PlayingState targetPlayingState) {
        synchronized (mCurrentStatus) {
            synchronized (mTargetStatus) {
                // Maps the source-level playing state onto a target PlayerState; any other value
                // leaves the target unchanged but still posts a pass.
                switch (targetPlayingState) {
                    case STOPPED:
                        mTargetStatus.playerState = PlayerState.STOPPED;
                        break;
                    case PAUSED:
                        mTargetStatus.playerState = PlayerState.PAUSED;
                        break;
                    case PLAYING:
                        mTargetStatus.playerState = PlayerState.STARTED;
                        break;
                    default:
                        break;
                }
            }
        }

        postUpdateState();
    }

    private void postUpdateState() {
        // Each call posts its own runnable, so several requests in a row lead to several passes on
        // the main thread. A pass that finds the records matching ends after one loop.
        Handler updateHandler = new Handler(Looper.getMainLooper());
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                updateState();
            }
        });
    }

    /**
     * Each loop iteration first reads both records under lock and sets flags. It then runs exactly
     * one step, the first flagged one in the chain below, outside the locks. It loops while that
     * step returns false or the player state changed, so one call can walk several states. For
     * example, a target of STARTED from INITIALIZED runs prepareAsync, then stops at waitPrepare
     * until onPrepared posts the next pass.
     */
    private synchronized void updateState() {
        boolean finished = false;
        while (!finished) {
            finished = true;

            boolean processRelease = false;
            boolean processCreatePlayer = false;
            boolean processResetSurface = false;
            boolean processSetSurface = false;
            boolean processResetPlayer = false;
            boolean processSetDataSource = false;
            boolean processPrepare = false;
            boolean processSeek = false;
            boolean processStartPlayer = false;
            boolean processStopPlayer = false;
            boolean processPausePlayer = false;
            boolean waitPrepare = false;
            boolean waitURI = false;

            PlayerState oldState;

            synchronized (mCurrentStatus) {
                // Saved so the end of the loop can tell whether the chosen step moved the player
                // to another state.
                oldState = mCurrentStatus.playerState;

                synchronized (mTargetStatus) {
                    // A target of END wins over every other flag, because processRelease is first
                    // in the chain.
                    if (mTargetStatus.playerState == PlayerState.END) {
                        processRelease = true;
                    }

                    // A missing player or END state means a new player must be built before
                    // anything else, unless release is pending.
                    if (mCurrentStatus.playerState == PlayerState.END || mMediaPlayer == null) {
                        processCreatePlayer = true;
                    }

                    if (mCurrentStatus.surface != null) {
                        if (mTargetStatus.surface == null ||
                                mCurrentStatus.surface != mTargetStatus.surface) {
                            processResetSurface = true;
                        }
                    }

                    // In IDLE no source is loaded. A target uri is loaded unless a different one
                    // is still recorded, in which case the record is cleared first through
                    // processResetPlayer. With no target uri, a recorded uri is cleared; with
                    // neither, the pass waits.
                    if (mCurrentStatus.playerState == PlayerState.IDLE) {
                        if (mTargetStatus.uri != null) {
                            if (mCurrentStatus.uri != null) {
                                if (mCurrentStatus.uri.equals(mTargetStatus.uri)) {
                                    processSetDataSource = true;
                                } else {
                                    processResetPlayer = true;
                                }
                            } else {
                                processSetDataSource = true;
                            }
                        } else if (mCurrentStatus.uri != null) {
                            processResetPlayer = true;
                        } else {
                            waitURI = true;
                        }
                    } else {
                        // Player not in IDLE state
                        if (mTargetStatus.uri != null) {
                            if (mCurrentStatus.uri != null) {
                                if (!mCurrentStatus.uri.equals(mTargetStatus.uri)) {
                                    processResetPlayer = true;
                                }
                            } else {
                                processResetPlayer = true;
                            }
                        } else {
                            processResetPlayer = true;
                        }
                    }

                    // A surface change is done as a reset of the old surface first.
                    // processSetSurface then attaches the new surface only when none is attached.
                    if (mTargetStatus.surface != null) {
                        if (mCurrentStatus.surface != null) {
                            if (mCurrentStatus.surface != mTargetStatus.surface) {
                                processResetSurface = true;
                            }
                        } else {
                            processSetSurface = true;
                        }
                    } else {
                        if (mCurrentStatus.surface != null) {
                            processResetSurface = true;
                        }
                    }

                    // prepareAsync is in flight; only release may act until onPrepared or onError
                    // changes the state.
                    if (mCurrentStatus.playerState == PlayerState.PREPARING) {
                        waitPrepare = true;
                    }

                    // A seekPosition of -1 means no seek is wanted. Only one seek is issued at a
                    // time, and only in states where MediaPlayer accepts seekTo.
                    if (mTargetStatus.seekPosition >= 0 &&
                            !mCurrentStatus.seekActive) {
                        if (mCurrentStatus.playerState == PlayerState.PREPARED ||
                                mCurrentStatus.playerState == PlayerState.STARTED ||
                                mCurrentStatus.playerState == PlayerState.PAUSED ||
                                mCurrentStatus.playerState == PlayerState.PLAYBACK_COMPLETED) {
                            processSeek = true;
                        }
                    }

                    if (mTargetStatus.playerState == PlayerState.STARTED) {
                        // STOPPED and INITIALIZED players must be prepared again before start;
                        // prepared, paused or completed players can start directly.
                        if (mCurrentStatus.playerState == PlayerState.STOPPED ||
                                mCurrentStatus.playerState == PlayerState.INITIALIZED) {
                            processPrepare = true;
                        } else if (mCurrentStatus.playerState == PlayerState.PREPARED ||
                                mCurrentStatus.playerState == PlayerState.PAUSED ||
                                mCurrentStatus.playerState == PlayerState.PLAYBACK_COMPLETED) {
                            processStartPlayer = true;
                        }
                    } else if (mTargetStatus.playerState == PlayerState.PAUSED) {
                        if (mCurrentStatus.playerState == PlayerState.STOPPED ||
                                mCurrentStatus.playerState == PlayerState.INITIALIZED) {
                            processPrepare = true;
                        } else if (mCurrentStatus.playerState == PlayerState.PREPARED) {
                            processStartPlayer = true;
                        } else if (mCurrentStatus.playerState == PlayerState.STARTED ||
                                mCurrentStatus.playerState == PlayerState.PLAYBACK_COMPLETED) {
                            processPausePlayer = true;
                        }
                    } else if (mTargetStatus.playerState == PlayerState.STOPPED) {
                        // Always flagged for a STOPPED target; processStopPlayer only calls stop
                        // in PREPARED through PLAYBACK_COMPLETED.
                        processStopPlayer = true;
                    }
                }
            }

            // Process state change requests
            // =============================
            // boolean finished= true --> the status matched the target status,
            // no need to call any further state updates.
            // boolean finished= false --> update until the status matches
            // the target status

            if (processRelease) {
                // Only the first flagged step in this chain runs per iteration. Release outranks
                // everything, and a pending prepare blocks every other step.
                finished = processRelease();
            } else if (waitPrepare) {
                // Need to wait for completion of async preparation
                // No need to do anything
                finished = true;
            } else if (processCreatePlayer) {
                finished = processCreatePlayer();
            } else if (processResetPlayer) {
                finished = processResetPlayer();
            } else if (processResetSurface) {
                finished = processResetSurface();
            } else if (waitURI) {
                // No need to do anything
                finished = true;
            } else if (processSetDataSource) {
                finished = processSetDataSource();
            } else if (processSetSurface) {
                finished = processSetSurface();
            } else if (processPrepare) {
                finished = processPrepare();
            } else if (processStopPlayer) {
                finished = processStopPlayer();
            } else if (processSeek) {
                finished = processSeek();
            } else if (processStartPlayer) {
                finished = processStartPlayer();
            } else if (processPausePlayer) {
                finished = processPausePlayer();
            }

            synchronized (mCurrentStatus) {
                // A step that returned true but still moved the player to another state gets
                // another loop. This lets a follow-up step, such as a pause after a start, run in
                // the same call.
                if (mCurrentStatus.playerState != oldState) {
                    // State changed
                    // --> need to keep on processing states
                    finished = false;
                }
            }
        }
    }

    /**
     * Walks the player toward END one stage per call: playing states are stopped, loaded or failed
     * ones reset, IDLE or PREPARING ones released. From STARTED, pass one stops it and returns
     * false. Pass two resets it to IDLE, pass three releases it to END, and pass four finds END
     * with no state change.
     */
    private boolean processRelease() {
        Logger.logD(TAG, "In processRelease()");

        boolean stop = false, reset = false, release = false;
        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case END:
                    break;
                case ERROR:
                case INITIALIZED:
                case STOPPED:
                    reset = true;
                    break;
                case IDLE:
                case PREPARING:
                    release = true;
                    break;
                case PREPARED:
                case STARTED:
                case PAUSED:
                case PLAYBACK_COMPLETED:
                    stop = true;
                    break;
            }
        }

        // Call release only when player has been stopped & reset
        if (stop) {
            doStop();
            // Returning false forces another pass so the stopped player is reset and then
            // released.
            return false;
        } else if (reset) {
            doReset();
        } else if (release) {
            doRelease();
        }

        return true;
    }

    /**
     * Acts only in END: it builds the player, registers this object for every callback and starts
     * the position poll 500 ms later. It then moves to IDLE. In any other state it returns false
     * and changes nothing.
     */
    private boolean processCreatePlayer() {
        Logger.logD(TAG, "In processCreatePlayer()");
        boolean returnValue = false;
        synchronized (mCurrentStatus) {
            if (mCurrentStatus.playerState == PlayerState.END) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnInfoListener(this);
                mMediaPlayer.setOnSeekCompleteListener(this);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setOnTimedTextListener(this);
                // The new player starts without a surface; a later pass attaches the target
                // surface through processSetSurface.
                mMediaPlayer.setSurface(null);

                // Post Runnable to notify video position at regular intervals
                mPositionHandler = new Handler(Looper.getMainLooper());
                mPositionHandler.postDelayed(mPositionUpdater, 500);

                mCurrentStatus.playerState = PlayerState.IDLE;
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Moves the player back toward IDLE so a new source can be set. Playing states stop first, and
     * states with a source are reset. In END or IDLE only the recorded uri is dropped. It always
     * returns false so the next pass re-evaluates; from STARTED with a new uri the passes go stop,
     * reset, then set data source.
     */
    private boolean processResetPlayer() {
        Logger.logD(TAG, "In processResetPlayer()");

        boolean stop = false, reset = false;
        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case END:
                case IDLE:
                    if (mCurrentStatus.uri != null) {
                        mCurrentStatus.uri = null;
                    }
                    break;
                case ERROR:
                case INITIALIZED:
                case PREPARING:
                case PREPARED:
                case STOPPED:
                    reset = true;
                    break;
                case STARTED:
                case PAUSED:
                case PLAYBACK_COMPLETED:
                    stop = true;
                    break;
            }
        }

        if (stop) {
            doStop();
        } else if (reset) {
            doReset();
        }

        return false;
    }

    /**
     * Loads the target uri into an IDLE player, choosing the setDataSource form by scheme. On
     * success it records the uri, moves to INITIALIZED and reports the change to the listener. Bad
     * URIs are reported with the state unchanged and true returned. Other failures move to ERROR,
     * report a video error and return false.
     */
    private boolean processSetDataSource() {
        Logger.logD(TAG, "In processSetDataSource()");
        boolean returnValue = true;
        boolean notifySourceChanged = false;
        String notifyInvalidUri = null;
        int notifyError = 0;
        int errorextra = 0;

        synchronized (mCurrentStatus) {
            synchronized (mTargetStatus) {
                if (mTargetStatus.uri != null) {
                    // Matching by reference or by equals counts as already loaded, and the player
                    // is left untouched.
                    if (mCurrentStatus.uri == mTargetStatus.uri ||
                            (mCurrentStatus.uri != null &&
                                    mCurrentStatus.uri.equals(mTargetStatus.uri))) {
                        return true;
                    }
                } else {
                    // No target uri: the recorded one is cleared and false returned so the next
                    // pass re-evaluates.
                    mCurrentStatus.uri = null;
                    return false;
                }
            }

            try {
                String scheme = mTargetStatus.uri.getScheme();
                if (scheme == null) {
                    // No scheme, maybe file
                    mMediaPlayer.setDataSource(mContext, mTargetStatus.uri);
                } else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
                    mMediaPlayer.setDataSource(mContext, mTargetStatus.uri);
                } else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
                    mMediaPlayer.setDataSource(mContext, mTargetStatus.uri);
                } else if (scheme.equalsIgnoreCase("file")) {
                    // Assets referenced with a file URI are opened through the AssetManager
                    String pathPrefix = "android_asset";
                    String pathPrefix2 = "/android_asset/";
                    String authority = mTargetStatus.uri.getAuthority();
                    String path = mTargetStatus.uri.getPath();
                    String fname;
                    if (authority.equalsIgnoreCase(pathPrefix)) {
                        fname = mTargetStatus.uri.getPath().replaceFirst("/", "");
                        // An asset descriptor refers to a region inside the application package,
                        // so the offset and length must be passed along with the descriptor. It is
                        // closed once the player has taken it.
                        AssetFileDescriptor afd = mContext.getAssets().openFd(fname);
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getLength());
                        afd.close();
                    } else if (authority.equals("") && path.startsWith(pathPrefix2)) {
                        // With an empty authority the asset prefix is stripped from the path:
                        // /android_asset/videos/a.mp4 becomes videos/a.mp4.
                        fname = mTargetStatus.uri.getPath().replaceFirst(pathPrefix2, "");
                        AssetFileDescriptor afd = mContext.getAssets().openFd(fname);
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getLength());
                        afd.close();
                    } else {
                        mMediaPlayer.setDataSource(mContext, mTargetStatus.uri);
                    }
                } else if (scheme.equalsIgnoreCase("assets")) {
                    String fname = mTargetStatus.uri.getAuthority() + mTargetStatus.uri.getPath();
                    AssetFileDescriptor afd = mContext.getAssets().openFd(fname);
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    afd.close();
                } else {
                    // Other...
                    mMediaPlayer.setDataSource(mContext, mTargetStatus.uri);
                }

                notifySourceChanged = true;
                mCurrentStatus.uri = mTargetStatus.uri;
                mCurrentStatus.playerState = PlayerState.INITIALIZED;
            } catch (NullPointerException e) {
                // A NullPointerException or IllegalArgumentException is reported only as an
                // invalid URI. The player stays IDLE and the method still returns true.
                notifyInvalidUri = String.valueOf(mTargetStatus.uri);
                Logger.logE(TAG, "Illegal URI: " + notifyInvalidUri);
            } catch (IllegalArgumentException e) {
                notifyInvalidUri = String.valueOf(mTargetStatus.uri);
                Logger.logE(TAG, "Illegal URI: " + notifyInvalidUri);
            } catch (SecurityException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
                // The state becomes ERROR, and returning false makes the next pass run
                // processResetPlayer, which resets the player to IDLE.
                notifyError = 1; // media_error_unknown
                errorextra = ERROR_EXTRA_SECURITY_EXCEPTION_WHEN_SET_DATA_SOURCE;
                mCurrentStatus.playerState = PlayerState.ERROR;
            } catch (IllegalStateException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
                notifyError = 1; // media_error_unknown
                errorextra = ERROR_EXTRA_ILLEGAL_STATE;
                mCurrentStatus.playerState = PlayerState.ERROR;
            } catch (IOException ex) {
                Logger.logE(TAG, "IO Exception: " + mTargetStatus.uri, ex);
                // Besides ERROR, the target is set to END so the following passes reset and
                // release the player.
                notifyError = MEDIAPLAYER_MEDIA_ERROR_IO;
                errorextra = -10;
                mCurrentStatus.playerState = PlayerState.ERROR;
                synchronized (mTargetStatus) {
                    mTargetStatus.playerState = PlayerState.END;
                }
            }
        }

        // Listener calls are made after the locks are released.
        if (notifySourceChanged) {
            mUpdateListener.onSourceURIChanged(null);
        }
        if (notifyInvalidUri != null) {
            mUpdateListener.onInvalidURI(null);
        } else if (notifyError != 0) {
            mUpdateListener.onVideoError(null, notifyError, errorextra);
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Detaches the current surface from the player. It releases that surface only when the target
     * no longer refers to it, then clears the record. It returns false so a later pass can attach
     * the target surface. In END there is no player, so nothing is done.
     */
    private boolean processResetSurface() {
        Logger.logD(TAG, "In processResetSurface()");

        boolean stop = false;
        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case END:
                    break;
                case ERROR:
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case PREPARED:
                case STARTED:
                case PAUSED:
                case STOPPED:
                case PLAYBACK_COMPLETED:
                    if (mCurrentStatus.surface != null) {
                        mMediaPlayer.setSurface(null);

                        synchronized (mTargetStatus) {
                            if (mTargetStatus.surface != mCurrentStatus.surface) {
                                mCurrentStatus.surface.release();
                            }
                        }

                        mCurrentStatus.surface = null;
                    }
                    break;
            }
        }

        if (stop) {
            doStop();
        }

        return false;
    }

    /**
     * Copies the target surface into the current record and hands it to the player. It returns
     * false after attaching so the pass repeats and can go on to the next step.
     */
    private boolean processSetSurface() {
        Logger.logD(TAG, "In processSetSurface()");

        synchronized (mCurrentStatus) {
            synchronized (mTargetStatus) {
                if (mCurrentStatus.surface == mTargetStatus.surface || mMediaPlayer == null) {
                    // There's nothing to do.
                    return true;
                }
                mCurrentStatus.surface = mTargetStatus.surface;
            }

            if (mCurrentStatus.surface != null) {
                mMediaPlayer.setSurface(mCurrentStatus.surface);

                return false;
            } else {
                return true;
            }
        }
    }

    private boolean processPrepare() {
        Logger.logD(TAG, "In processPrepare()");

        synchronized (mCurrentStatus) {
            // The state stays PREPARING until onPrepared or onError. The state change forces one
            // more loop, which stops at waitPrepare.
            mCurrentStatus.playerState = PlayerState.PREPARING;
            // A freshly prepared player starts from the beginning, so no completion seek is needed
            mCurrentStatus.completionSeekRequired = false;
            try {
                mMediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
                // If prepareAsync is refused, the target becomes END and the next pass releases
                // the player straight from PREPARING.
                synchronized (mTargetStatus) {
                    mTargetStatus.playerState = PlayerState.END;
                }

                return false;
            }

            return true;
        }
    }

    /**
     * Issues one seek and marks it active so updateState issues no other seek until onSeekComplete
     * clears the flag. The states that return false are never flagged for a seek by updateState.
     */
    private boolean processSeek() {
        Logger.logD(TAG, "In processSeek()");

        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case END:
                case ERROR:
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case STOPPED:
                    return false;
                case PREPARED:
                case STARTED:
                case PAUSED:
                case PLAYBACK_COMPLETED:
                    synchronized (mTargetStatus) {
                        mCurrentStatus.seekPosition = mTargetStatus.seekPosition;
                    }

                    mCurrentStatus.seekActive = true;

                    mMediaPlayer.seekTo(mCurrentStatus.seekPosition);
                    break;
            }

            return true;
        }
    }

    /**
     * The switch relies on fall-through: PREPARED runs into the completion-seek check, which runs
     * into the PAUSED case that starts playback. Every case from PREPARED on returns true, even
     * when start is held back.
     */
    private boolean processStartPlayer() {
        Logger.logD(TAG, "In processStartPlayer()");

        boolean notifyStarted = false;
        boolean notifyRenderingStart = false;
        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case END:
                case ERROR:
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case STOPPED:
                    return false;
                case PREPARED:
                    // API levels below 17 never deliver MEDIA_INFO_VIDEO_RENDERING_START, so
                    // rendering start is reported here when playback first starts.
                    if (Build.VERSION.SDK_INT < 17) {
                        notifyRenderingStart = true;
                    }
                case PLAYBACK_COMPLETED:
                    /*
                     * If a completion seek is pending and the player is
                     * not in looping mode, the player will not start
                     * until the pending seek is done.
                     */
                    if (mCurrentStatus.looping ||
                            !mCurrentStatus.completionSeekRequired ||
                            mCurrentStatus.completionSeekDone) {
                        // No pending seek
                    } else {
                        // Do nothing
                        break;
                    }
                case PAUSED:
                    // In looping mode a STARTED target restarts playback from PLAYBACK_COMPLETED
                    // here, and MediaPlayer then plays from the beginning.
                    mCurrentStatus.playerState = PlayerState.STARTED;
                    mMediaPlayer.start();
                    notifyStarted = true;
                    break;
            }
        }

        if (notifyStarted) {
            mUpdateListener.onVideoStarted(null);
        }
        if (notifyRenderingStart) {
            mUpdateListener.onVideoRenderingStart(null);
        }

        return true;
    }

    /**
     * Always returns true. In states with no prepared source there is nothing to stop, so no call
     * is made.
     */
    private boolean processStopPlayer() {
        Logger.logD(TAG, "In processStopPlayer()");

        boolean stop = false;
        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case PREPARED:
                case STARTED:
                case PAUSED:
                case PLAYBACK_COMPLETED:
                    stop = true;
                    break;
            }
        }

        if (stop) {
            doStop();
        }

        return true;
    }

    /**
     * PREPARED returns false here, but updateState starts a PREPARED player before it ever asks
     * for a pause.
     */
    private boolean processPausePlayer() {
        Logger.logD(TAG, "In processPausePlayer()");

        boolean notifyPaused = false;
        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case END:
                case ERROR:
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case PREPARED:
                case STOPPED:
                    return false;
                case STARTED:
                case PLAYBACK_COMPLETED:
                    mCurrentStatus.playerState = PlayerState.PAUSED;
                    mMediaPlayer.pause();
                    notifyPaused = true;
                    break;
            }
        }

        if (notifyPaused) {
            mUpdateListener.onVideoPaused(null);
        }

        return true;
    }

    private void doStop() {
        synchronized (mCurrentStatus) {
            // The state and the listener call change even when no player exists.
            mCurrentStatus.playerState = PlayerState.STOPPED;

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            } else {
                Logger.logW(TAG, "Could not stop MediaPlayer in state " +
                        mCurrentStatus.playerState.name() +
                        ": MediaPlayer object was null. This could be due to failure " +
                        "to track state changes properly.");
            }
        }

        mUpdateListener.onVideoStopped(null);
    }

    private void doReset() {
        synchronized (mCurrentStatus) {
            if (mMediaPlayer != null) {
                // Without a player the state falls back to END, so the next pass builds a new
                // player instead.
                mCurrentStatus.playerState = PlayerState.IDLE;
                mMediaPlayer.reset();
            } else {
                mCurrentStatus.playerState = PlayerState.END;
                Logger.logW(TAG, "Could not reset MediaPlayer in state " +
                        mCurrentStatus.playerState.name() +
                        ": MediaPlayer object was null. This could be due to failure " +
                        "to track state changes properly.");
            }
        }
    }

    private void doRelease() {
        synchronized (mCurrentStatus) {
            // Nulling the handler makes the position task stop rescheduling itself on its next
            // run.
            mCurrentStatus.playerState = PlayerState.END;

            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            } else {
                Logger.logW(TAG, "Could not release MediaPlayer in state " +
                        mCurrentStatus.playerState.name() +
                        ": MediaPlayer object was null. This could be due to failure " +
                        "to track state changes properly.");
            }
            mMediaPlayer = null;
            mPositionHandler = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reports the duration and readiness, then posts a pass that applies any pending seek,
        // start or pause.
        int durationMs;
        synchronized (mCurrentStatus) {
            mCurrentStatus.playerState = PlayerState.PREPARED;
            durationMs = mMediaPlayer.getDuration();

            // Looping is handled here, not by the player itself
            mMediaPlayer.setLooping(false);
        }
        mUpdateListener.onVideoDurationUpdate(null, durationMs);
        mUpdateListener.onVideoPrepared(null);

        postUpdateState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (mCurrentStatus) {
            mCurrentStatus.playerState = PlayerState.PLAYBACK_COMPLETED;
            // Without looping, a fresh seek must complete before playback may start again; with
            // looping, the next pass restarts right away.
            if (!mCurrentStatus.looping) {
                mCurrentStatus.completionSeekRequired = true;
                mCurrentStatus.completionSeekDone = false;
            }
        }
        mUpdateListener.onVideoCompleted(null);

        postUpdateState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logE(TAG, "Error: " + what + "," + extra);

        synchronized (mCurrentStatus) {
            // Setting the target to END makes the posted pass reset the failed player and release
            // it.
            mCurrentStatus.playerState = PlayerState.ERROR;

            synchronized (mTargetStatus) {
                mTargetStatus.playerState = PlayerState.END;
            }
        }

        mUpdateListener.onVideoError(null, what, extra);

        postUpdateState();

        return false; // Tell OnCompletionListener to be called.
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        // Read before locking, from the player that reported the seek.
        int positionMs = mp.getCurrentPosition();
        int durationMs = mp.getDuration();

        synchronized (mCurrentStatus) {
            synchronized (mTargetStatus) {
                // The target is cleared only if no newer position was requested meanwhile. For
                // example, with 5000 in flight and seekTo(8000) arriving, 8000 stays in the target
                // and is issued on the next pass.
                if (mTargetStatus.seekPosition == mCurrentStatus.seekPosition) {
                    mTargetStatus.seekPosition = -1;
                }
            }
            mCurrentStatus.seekActive = false;
            mCurrentStatus.seekPosition = -1;
            // A seek counts as done when the duration is unknown or the new position lies before
            // the end. A seek that lands on the end keeps start held back.
            if (durationMs == -1) {
                mCurrentStatus.completionSeekDone = true;
            } else if (positionMs < durationMs) {
                mCurrentStatus.completionSeekDone = true;
            }
        }

        mUpdateListener.onVideoSeekCompleted(null, positionMs);

        postUpdateState();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        String whatInfo = "";
        // Buffering and rendering events go to their own listener calls. The listed informational
        // codes are forwarded with a text description, and any other code is ignored.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                whatInfo = ": Unspecified media player info";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mUpdateListener.onVideoBufferingStart(null);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mUpdateListener.onVideoBufferingEnd(null);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                mUpdateListener.onVideoRenderingStart(null);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                whatInfo = ": Video track lagging. Video too complex for the decoder";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                whatInfo = ": The media has bad interleaving. Video may be playing with lot of disk seeks.";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                whatInfo = ": The media is not seekable (e.g. live streams)";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                whatInfo = ": A new set of metadata is available";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                whatInfo = ": The subtitle track was not supported by the media framework";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                whatInfo = ": Reading the subtitle track takes too long";
                break;
        }

        if (whatInfo.length() > 0) {
            mUpdateListener.onVideoInfo(null, what, whatInfo);
        }

        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        int percentPrev;
        synchronized (mCurrentStatus) {
            percentPrev = mCurrentStatus.bufferingPercentage;
            mCurrentStatus.bufferingPercentage = percent;
        }
        // Only real changes are reported, with both the previous and the new percentage.
        if (percentPrev != percent) {
            mUpdateListener.onVideoBufferingUpdate(null, percentPrev, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.logI(TAG, "MediaPlayer reports video size: " + width + " x " + height);

        mUpdateListener.onVideoSizeChanged(null, width, height);
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        // Timed text is not handled
    }


    @Override
    public void setVideoPositionUpdateFequency(int frequencyMs) {
        // Zero or negative values are ignored. A new value applies from the poll's next
        // reschedule.
        if (frequencyMs > 0) {
            mUpdateFrequency = frequencyMs;
        }
    }

    /**
     * The same structure serves both records. seekPosition -1 means no seek, and only the current
     * record's looping and bufferingPercentage are read.
     */
    private static class ControlStatus {
        public PlayerState playerState = PlayerState.END;
        public Uri uri = null;
        public int seekPosition = -1;
        public boolean seekActive = false;
        // Flag to check whether seek is required at completion
        public boolean completionSeekRequired = false;
        public boolean completionSeekDone = false;
        public Surface surface = null;

        /**
         * Looping is on by default, so a completed playback restarts unless setLooping(false) is
         * called.
         */
        private boolean looping = true;
        private int bufferingPercentage = 0;
    }

    /**
     * Main-looper task that reports the position whenever it changes and then reschedules itself
     * every mUpdateFrequency ms. It runs until doRelease nulls the handler.
     */
    private class VideoPositionUpdateTask implements Runnable {
        /**
         * Kept across runs so the same position is not reported twice; a single instance is reused
         * for each new player.
         */
        private int mPositionLastMs = -1;

        @Override
        public void run() {
            int positionMs;

            synchronized (mCurrentStatus) {
                if (mPositionHandler == null) {
                    return;
                }

                positionMs = getCurrentPosition();
                // After completion the duration is reported as the position, so listeners see
                // playback at its end.
                if (mCurrentStatus.playerState == PlayerState.PLAYBACK_COMPLETED) {
                    positionMs = getDuration();
                }
            }

            // -1 means the player is absent or not in a playback state, and nothing is reported.
            if (positionMs != -1 && positionMs != mPositionLastMs) {
                mPositionLastMs = positionMs;

                mUpdateListener.onVideoPositionChanged(null, positionMs);
            }

            synchronized (mCurrentStatus) {
                // Checked again under the lock because doRelease may have run while the listener
                // was being called.
                if (mPositionHandler != null) {
                    mPositionHandler.postDelayed(mPositionUpdater,
                            mUpdateFrequency);
                }
            }
        }
    }
}
