/*
 * Drives an ExoPlayer instance toward a requested playback configuration using two ControlStatus
 * records: a target record written by the public control calls, and a current record holding what
 * the player has actually reached. Control calls only edit the target, then run updateState either
 * directly or posted to the main looper. updateState compares the two records and performs one
 * step per pass (release, create, reset, surface change, data source, prepare, stop, seek, start
 * or pause) until a pass changes nothing. ExoPlayer and renderer callbacks write back into the
 * current record and post another update so the loop carries on. Two main-looper Runnables poll
 * position and buffered percentage for the listener, and nested locks take the current record
 * before the target record.
 */
package fi.solnotec.orion360.source;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import fi.solnotec.log.Logger;

import java.io.IOException;

public class OrionExoPlayer
        extends OrionVideoPlayer
        implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener {

    /**
     * States follow the MediaPlayer-style lifecycle and are used by both records. The target
     * record is only ever set to END, STOPPED, PAUSED or STARTED, while the current record moves
     * through all of them.
     */
    public enum PlayerState {
        END,
        ERROR,
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED
    }

    /**
     * One video renderer and one audio renderer, matching the two renderers handed to prepare.
     */
    private static final int RENDERER_COUNT = 2;

    /**
     * Passed as the extra code to onVideoError when building the data source throws
     * SecurityException or IllegalStateException respectively.
     */
    private static final int ERROR_EXTRA_SECURITY_EXCEPTION_WHEN_SET_DATA_SOURCE = 511;
    private static final int ERROR_EXTRA_ILLEGAL_STATE = 767;

    /**
     * The allocator works in 256 KiB segments, and sample sources are capped at 64 of them, i.e.
     * 256 * 1024 * 64 = 16,777,216 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;
    private static final int BUFFER_SEGMENTS = 64;

    /**
     * A URI whose path ends with this suffix takes the HLS playlist path. String.endsWith is
     * case-sensitive, so a path ending in ".M3U8" goes through the extractor path instead.
     */
    private static final String HLS_FILENAME_EXT = ".m3u8";
    /**
     * Sent as the user agent by every DefaultUriDataSource created here.
     */
    private static final String USER_AGENT = "Example Co. Orion360 VR Video Player v2.0 (Android)";

    private static final String TAG = OrionExoPlayer.class.getSimpleName();

    /**
     * One instance serves as the target and one as the current record, and code guards each by
     * synchronizing on the instance itself. Fields are written directly by the outer class rather
     * than through accessors.
     */
    private static class ControlStatus {

        public OrionExoPlayer.PlayerState playerState;
        public Uri uri;
        /**
         * Last position reported by the position poller, kept so unchanged positions are not
         * reported again.
         */
        public int position;
        /**
         * A value of -1 means no seek. In the target record this is the requested position in
         * milliseconds; in the current record it is the seek being executed.
         */
        public int seekPosition;
        /**
         * True from the moment processSeek calls seekTo until ExoPlayer next reports STATE_READY,
         * so a second seek is not issued meanwhile.
         */
        public boolean seekActive;
        /**
         * When playback ends without looping, Required is set and Done cleared. processStartPlayer
         * then refuses to restart from PREPARED or PLAYBACK_COMPLETED until a seek finishes and
         * sets Done.
         */
        public boolean completionSeekRequired;
        public boolean completionSeekDone;
        public Surface surface;

        private boolean buffering;
        private int bufferingPercentage;

        /**
         * Set by the STATE_PREPARING callback and cleared at the next STATE_READY. That READY is
         * the only place the current state becomes PREPARED.
         */
        private boolean preparing;

        /**
         * Only the current record's looping flag is read; setLooping writes it there directly.
         */
        private boolean looping;

        public ControlStatus() {
            playerState = PlayerState.END;
            uri = null;
            position = -1;
            seekPosition = -1;
            seekActive = false;
            completionSeekRequired = false;
            completionSeekDone = false;

            surface = null;

            buffering = false;
            bufferingPercentage = 0;

            preparing = false;

            looping = true;

        }
    }

    /**
     * Null until processCreatePlayer runs from END, and nulled again by doRelease.
     */
    private ExoPlayer mExoPlayer;

    /**
     * Rebuilt for each data source and handed together to prepare. For HLS they stay null until
     * the playlist has loaded.
     */
    private TrackRenderer mVideoRenderer;
    private TrackRenderer mAudioRenderer;

    private ControlStatus mCurrentStatus;
    private ControlStatus mTargetStatus;

    /**
     * Both handlers are created on the main looper in processCreatePlayer and nulled in doRelease.
     * The update tasks check for null before reposting, which is what ends their polling.
     */
    private Handler mPositionHandler;
    private VideoPositionUpdateTask mPositionUpdater;
    private Handler mBufferHandler;
    private VideoBufferUpdateTask mBufferUpdater;

    OrionExoPlayer(Context context, OrionSourceListener updateListener) {

        super(context, updateListener);

        Logger.logF();

        mCurrentStatus = new ControlStatus();
        mTargetStatus = new ControlStatus();

        mPositionUpdater = new VideoPositionUpdateTask();
        mBufferUpdater = new VideoBufferUpdateTask();

        // Both records start at END, so this first pass sees a release requested and finds nothing
        // to release. The player is created only once a target state other than END is set.
        updateState();
    }

    // --- EXTERNAL CONTROL FUNCTIONS ---

    @Override
    public void setVideoURI(Uri uri) {

        // uri must be non-null, since toString is called on it before anything is stored.
        Logger.logD(TAG, "setVideoURI() : " + uri.toString());

        synchronized (mTargetStatus) {
            mTargetStatus.uri = uri;
        }
        // Posting instead of running updateState inline returns immediately, and the state machine
        // then runs on the main looper like the ExoPlayer callbacks.
        postUpdateState();
    }

    /**
     * Also records a start position. It is applied by a seek once the player reaches PREPARED or
     * later, and the seek takes priority over starting.
     */
    @Override
    public synchronized void setVideoURI(Uri uri, int seekPosition) {

        Logger.logD(TAG, "setVideoURI() : " + uri.toString() + " : " + seekPosition);

        synchronized (mTargetStatus) {
            mTargetStatus.uri = uri;
            mTargetStatus.seekPosition = seekPosition;
        }
        postUpdateState();
    }

    @Override
    void setSurface(Surface surface) {

        Logger.logF();

        // A surface that was targeted but never applied is released here when replaced. A surface
        // already in the current record is released later by processResetSurface, after the
        // renderer has been detached from it.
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
        Logger.logF();

        synchronized (mTargetStatus) {
            // Negative values act as "no seek", because updateState only seeks when the target
            // position is zero or more.
            mTargetStatus.seekPosition = msec;
        }
        postUpdateState();
    }

    @Override
    public void stopNOW() {
        Logger.logF();

        synchronized (mTargetStatus) {
            mTargetStatus.playerState = PlayerState.STOPPED;
        }
        // Runs the update loop synchronously on the caller's thread instead of posting it, so the
        // stop has happened when this returns.
        updateState();
    }

    @Override
    public void setLooping(boolean isLooping) {

        Logger.logF();

        synchronized (mCurrentStatus) {
            // No update pass is triggered; the flag is read at the next completion or start.
            // Enabling looping clears a pending completion-seek requirement, so a start from
            // PLAYBACK_COMPLETED is no longer held back.
            mCurrentStatus.looping = isLooping;
            if (mCurrentStatus.looping) {
                mCurrentStatus.completionSeekRequired = false;
            }
        }
    }

    @Override
    public void release() {
        Logger.logF();

        synchronized (mTargetStatus) {
            // With END as the target, the loop steps the player down one state per pass. For
            // example, STARTED goes to STOPPED, then reset to IDLE, then released to END.
            mTargetStatus.playerState = PlayerState.END;
        }
        postUpdateState();
    }

    @Override
    public void releaseNOW() {
        Logger.logF();

        // Same as release() but run synchronously, so the player is released when this returns.
        synchronized (mTargetStatus) {
            mTargetStatus.playerState = PlayerState.END;
        }
        updateState();
    }

    // --- Query control state ---

    private boolean isInPlaybackState() {
        // True once a player exists and preparation has finished. This includes INITIALIZED,
        // PREPARED, STARTED, PAUSED, STOPPED and PLAYBACK_COMPLETED.
        synchronized (mCurrentStatus) {
            return (mExoPlayer != null &&
                    mCurrentStatus.playerState != PlayerState.END &&
                    mCurrentStatus.playerState != PlayerState.ERROR &&
                    mCurrentStatus.playerState != PlayerState.IDLE &&
                    mCurrentStatus.playerState != PlayerState.PREPARING);
        }
    }

    public boolean isPlaying() {
        Logger.logF();

        synchronized (mCurrentStatus) {
            // Based on ExoPlayer's playWhenReady flag, so this is also true while the player is
            // buffering with a start requested.
            return (isInPlaybackState() && mExoPlayer.getPlayWhenReady());
        }
    }

    public int getCurrentPosition() {
        synchronized (mCurrentStatus) {
            if (isInPlaybackState()) {
                // Reports 0 while the duration is unknown and -1 outside playback states;
                // otherwise the ExoPlayer position in milliseconds, cast to int.
                return (mExoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) mExoPlayer.getCurrentPosition());
            } else {
                return -1;
            }
        }
    }

    public int getAudioSessionId() {
        Logger.logF();

        synchronized (mCurrentStatus) {
            return (mExoPlayer != null ? -1 : 0);
        }
    }

    public int getDuration() {
        Logger.logF();

        synchronized (mCurrentStatus) {
            if (isInPlaybackState()) {
                // Same rules as getCurrentPosition: -1 outside playback states, 0 while ExoPlayer
                // reports UNKNOWN_TIME, otherwise milliseconds cast to int.
                return (mExoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) mExoPlayer.getDuration());
            } else {
                return -1;
            }
        }
    }

    public int getBufferPercentage() {
        Logger.logF();

        synchronized (mCurrentStatus) {
            // Returns 0 when no player exists.
            return (mExoPlayer != null ? mExoPlayer.getBufferedPercentage() : 0);
        }
    }

    /**
     * These capability queries return true regardless of state or stream type.
     */
    public boolean canPause() {
        Logger.logF();

        return true;
    }

    public boolean canSeekBackward() {
        Logger.logF();

        return true;
    }

    public boolean canSeekForward() {
        Logger.logF();

        return true;
    }

    @Override
    protected void setTargetPlayingState(OrionVideoSource.PlayingState targetPlayingState) {
        Logger.logF();

        synchronized (mCurrentStatus) {
            synchronized (mTargetStatus) {
                // STOPPED, PAUSED and PLAYING map to the matching player states; any other value
                // leaves the target unchanged, but an update pass is still posted.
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
        Logger.logF();

        // Each call creates a new main-looper Handler and queues one pass. Several calls in a row
        // queue several passes, and later ones find nothing left to do.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateState();
            }
        });
    }

    /**
     * Synchronized on the instance so passes from different threads never interleave. Each
     * iteration first records which steps apply while holding both locks, then performs at most
     * one of them. It repeats while that step reports unfinished or the current state changed.
     */
    private synchronized void updateState() {
        Logger.logF();

        boolean finished = false;

        while (!finished) {

            // A pass counts as done unless the chosen step returns false or the state check at the
            // bottom sees a change.
            finished = true;

            boolean processRelease = false;
            boolean processCreatePlayer = false;
            boolean processResetPlayer = false;
            boolean processSetDataSource = false;
            boolean processResetSurface = false;
            boolean processSetSurface = false;
            boolean processPrepare = false;
            boolean processSeek = false;
            boolean processStartPlayer = false;
            boolean processStopPlayer = false;
            boolean processPausePlayer = false;

            boolean waitPrepare = false;
            boolean waitURI = false;

            PlayerState oldState;

            synchronized (mCurrentStatus) {

                oldState = mCurrentStatus.playerState;

                synchronized (mTargetStatus) {

                    // A requested END wins over every other step in the chain below.
                    if (mTargetStatus.playerState == PlayerState.END) {
                        processRelease = true;
                    }

                    // The create step is flagged whenever the current state is END or no player
                    // object exists.
                    if (mCurrentStatus.playerState == PlayerState.END || mExoPlayer == null) {
                        processCreatePlayer = true;
                    }

                    // A surface is already applied and the target has dropped it or switched to
                    // another one.
                    if (mCurrentStatus.surface != null &&
                            (mTargetStatus.surface == null ||
                                    mCurrentStatus.surface != mTargetStatus.surface)) {
                        processResetSurface = true;
                    }

                    // In IDLE, a matching URI goes to the data-source step. A different URI goes
                    // to the reset step, which in IDLE clears the current URI so that the next
                    // pass sets the new source.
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
                        } else {
                            // With no target URI, a stale current URI is cleared through the reset
                            // step; otherwise the loop waits for a URI.
                            if (mCurrentStatus.uri != null) {
                                processResetPlayer = true;
                            } else {
                                waitURI = true;
                            }
                        }
                    }
                    else {
                        // Past IDLE, a changed or cleared target URI resets the player back to
                        // IDLE. A matching URI leaves the data source alone.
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

                    // While ExoPlayer is preparing, every step except release is put off until the
                    // STATE_READY callback posts a new pass.
                    if (mCurrentStatus.playerState == PlayerState.PREPARING) {
                        waitPrepare = true;
                    }

                    // A seek runs only when none is in flight and the player is PREPARED, STARTED,
                    // PAUSED or PLAYBACK_COMPLETED.
                    if (mTargetStatus.seekPosition >= 0 && !mCurrentStatus.seekActive) {
                        if (mCurrentStatus.playerState == PlayerState.PREPARED ||
                                mCurrentStatus.playerState == PlayerState.STARTED ||
                                mCurrentStatus.playerState == PlayerState.PAUSED ||
                                mCurrentStatus.playerState == PlayerState.PLAYBACK_COMPLETED) {
                            processSeek = true;
                        }
                    }

                    if (mTargetStatus.playerState == PlayerState.STARTED) {

                        // STOPPED and INITIALIZED players must be prepared again before they can
                        // start. States not listed here wait for a callback.
                        if (mCurrentStatus.playerState == PlayerState.STOPPED ||
                                mCurrentStatus.playerState == PlayerState.INITIALIZED) {
                            processPrepare = true;
                        } else {
                            if (mCurrentStatus.playerState == PlayerState.PREPARED ||
                                    mCurrentStatus.playerState == PlayerState.PAUSED ||
                                    mCurrentStatus.playerState == PlayerState.PLAYBACK_COMPLETED) {
                                processStartPlayer = true;
                            } else {
                                // not ready
                            }
                        }

                    } else if (mTargetStatus.playerState == PlayerState.PAUSED) {

                        if (mCurrentStatus.playerState == PlayerState.STOPPED ||
                                mCurrentStatus.playerState == PlayerState.INITIALIZED) {
                            processPrepare = true;
                        } else {
                            // From PREPARED the player is first moved to STARTED, and the next
                            // pass sees STARTED and pauses it. So PREPARED reaches PAUSED in two
                            // passes.
                            if (mCurrentStatus.playerState == PlayerState.PREPARED) {
                                processStartPlayer = true;
                            } else if (mCurrentStatus.playerState == PlayerState.STARTED ||
                                    mCurrentStatus.playerState == PlayerState.PLAYBACK_COMPLETED) {
                                processPausePlayer = true;
                            } else {
                                // not ready
                            }
                        }
                    } else if (mTargetStatus.playerState == PlayerState.STOPPED) {
                        // Flagged in any state; processStopPlayer itself ignores states that are
                        // not PREPARED or later.
                        processStopPlayer = true;
                    }
                }
            }

            // The order sets priority: release, wait for prepare, create, reset, surface removal,
            // wait for a URI, data source, surface set, prepare, stop, seek, start, pause. Seek
            // comes before start, so a pending position is applied before playback begins.
            if (processRelease) {
                finished = processRelease();
            } else if (waitPrepare) {
                finished = true;
            } else if (processCreatePlayer) {
                finished = processCreatePlayer();
            } else if (processResetPlayer) {
                finished = processResetPlayer();
            } else if (processResetSurface) {
                finished = processResetSurface();
            } else if (waitURI) {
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

            // A state change always forces another pass, even if the step reported finished,
            // because the new state may enable the next step.
            synchronized (mCurrentStatus) {
                if (mCurrentStatus.playerState != oldState) {
                    finished = false;
                }
            }
        }
    }

    /**
     * Steps down one level per call. Playing states stop and return false, ERROR, INITIALIZED and
     * STOPPED reset to IDLE, and IDLE or PREPARING release to END. END does nothing and reports
     * finished, which ends the loop.
     */
    private boolean processRelease() {

        Logger.logF();

        boolean stop = false;
        boolean reset = false;
        boolean release = false;
        boolean finished = true;

        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case IDLE:
                case PREPARING:
                    release = true;
                    break;
                case ERROR:
                case INITIALIZED:
                case STOPPED:
                    reset = true;
                    break;
                case PREPARED:
                case STARTED:
                case PAUSED:
                case PLAYBACK_COMPLETED:
                    stop = true;
                    break;
                default:
                    break;
            }
        }

        if (stop) {
            doStop();
            finished = false;
        } else if (reset) {
            doReset();
        } else if (release) {
            doRelease();
        }

        return finished;
    }

    private boolean processCreatePlayer() {

        Logger.logF();

        synchronized (mCurrentStatus) {
            // Acts only from END; any other state returns false and leaves the state as it is.
            if (mCurrentStatus.playerState == PlayerState.END) {

                mExoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
                mExoPlayer.addListener(this);

                mPositionHandler = new Handler(Looper.getMainLooper());
                // The position poller first runs after 500 ms and then reposts itself every 200
                // ms. The buffer handler is only created here; its polling starts on buffering
                // callbacks.
                mPositionHandler.postDelayed(mPositionUpdater, 500);
                mBufferHandler = new Handler(Looper.getMainLooper());

                // Update playing state
                mCurrentStatus.playerState = PlayerState.IDLE;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns false in every case, so the loop re-evaluates. For example, a new URI while STARTED
     * goes to STOPPED, then reset to IDLE, then the current URI is cleared, then the new source is
     * set.
     */
    private boolean processResetPlayer() {

        Logger.logF();

        boolean stop = false;
        boolean reset = false;

        synchronized (mCurrentStatus) {

            switch (mCurrentStatus.playerState) {
                case IDLE:
                case END:
                    // IDLE or END has no source loaded in the player, so clearing the recorded URI
                    // is enough to let the next pass set the new one.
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
                default:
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
     * Returns true without doing anything if the current URI already matches the target. Otherwise
     * it builds the source and moves to INITIALIZED. Listener calls are made after the lock is
     * left.
     */
    private boolean processSetDataSource() {

        Logger.logF();

        boolean result = false;

        String notifyInvalidUri = null;
        int notifyError = 0;
        int errorextra = 0;
        boolean notifySourceChanged = false;

        synchronized (mCurrentStatus) {

            synchronized (mTargetStatus) {
                // A target cleared since the pass started leaves nothing to load; returning false
                // makes the loop re-evaluate.
                if (mTargetStatus.uri == null) {
                    mCurrentStatus.uri = null;
                    return false;
                } else {
                    // The URIs are compared by identity first, then by equals, which also handles
                    // a null current URI.
                    if (mCurrentStatus.uri == mTargetStatus.uri || (mCurrentStatus.uri != null && mCurrentStatus.uri.equals(mTargetStatus.uri))) {
                        return true;
                    } else {
                        // ok proceed
                    }
                }
            }

            try {
                // Every scheme branch below ends in the same doSetDataSource call. The
                // android_asset and assets cases only add an error log first.
                String scheme = mTargetStatus.uri.getScheme();

                if (scheme == null) {
                    doSetDataSource(mTargetStatus.uri);
                } else if (scheme.equalsIgnoreCase(
                        ContentResolver.SCHEME_CONTENT)) {
                    doSetDataSource(mTargetStatus.uri);
                } else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
                    doSetDataSource(mTargetStatus.uri);
                } else if (scheme.equalsIgnoreCase(
                        ContentResolver.SCHEME_FILE)) {

                    String authority = mTargetStatus.uri.getAuthority();
                    String path = mTargetStatus.uri.getPath();

                    if (authority.equalsIgnoreCase("android_asset")) {
                        Logger.logE(TAG, "file://android_asset not supported by ExoPlayer impl");
                        doSetDataSource(mTargetStatus.uri);
                    } else if (authority.equals("") && path.startsWith("/android_asset/")) {
                        Logger.logE(TAG, "file:///android_asset not supported by ExoPlayer impl");
                        doSetDataSource(mTargetStatus.uri);
                    } else {
                        doSetDataSource(mTargetStatus.uri);
                    }
                } else if (scheme.equalsIgnoreCase("assets")) {
                    // ExoPLayer: unsupported
                    Logger.logE(TAG, "assets:// not supported by ExoPlayer impl");
                    doSetDataSource(mTargetStatus.uri);
                } else {
                    doSetDataSource(mTargetStatus.uri);
                }

                // For HLS the renderers are still being built asynchronously at this point, yet
                // the state already becomes INITIALIZED.
                notifySourceChanged = true;
                mCurrentStatus.uri = mTargetStatus.uri;
                mCurrentStatus.playerState = PlayerState.INITIALIZED;

            } catch (java.lang.NullPointerException e) {
                notifyInvalidUri = mTargetStatus.uri.toString();
                Logger.logE(TAG, "Illegal URI: " + notifyInvalidUri);

            } catch (IllegalArgumentException e) {
                notifyInvalidUri = mTargetStatus.uri.toString();
                Logger.logE(TAG, "Illegal URI: " + notifyInvalidUri);

            } catch (SecurityException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
                notifyError = 1;
                errorextra = ERROR_EXTRA_SECURITY_EXCEPTION_WHEN_SET_DATA_SOURCE;
                mCurrentStatus.playerState = PlayerState.ERROR;

            } catch (IllegalStateException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
                notifyError = 1;
                errorextra = ERROR_EXTRA_ILLEGAL_STATE;
                mCurrentStatus.playerState = PlayerState.ERROR;
            }
        }

        if (notifySourceChanged) {
            // Every listener call in this class passes null as its first argument.
            mUpdateListener.onSourceURIChanged(null);
        }

        if (notifyInvalidUri != null) {
            mUpdateListener.onInvalidURI(null);
            result = true;
        } else if (notifyError != 0) {
            mUpdateListener.onVideoError(null, notifyError, errorextra);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Non-HLS URIs get one ExtractorSampleSource shared by both renderers, built synchronously.
     * HLS URIs clear the renderers and load the playlist asynchronously on the main looper; its
     * callback builds the renderers and prepares the player directly.
     */
    private void doSetDataSource(final Uri uri) {

        Logger.logF();

        DataSource dataSource;
        SampleSource sampleSource;

        if (uri.getPath().endsWith(HLS_FILENAME_EXT)) {

            Logger.logD(TAG, "HLS stream recognized (.m3u8)");
            mVideoRenderer = null;
            mAudioRenderer = null;

            // This fetcher uses its own DefaultUriDataSource without a bandwidth meter, only for
            // the single playlist load.
            ManifestFetcher<HlsPlaylist> hlsPlaylistFetcher =
                    new ManifestFetcher<HlsPlaylist>(uri.toString(),
                            new DefaultUriDataSource(mContext, USER_AGENT),
                            new HlsPlaylistParser());

            Log.d(TAG, "Loading HLS playlist...");

            hlsPlaylistFetcher.singleLoad(Looper.getMainLooper(),
                    new ManifestFetcher.ManifestCallback<HlsPlaylist>() {

                        @Override
                        public void onSingleManifest(final HlsPlaylist hlsPlaylist) {

                            Log.d(TAG, "HLS playlist loaded, processing...");

                            // Segments are 256 KiB, and the HLS sample source buffer is capped at
                            // 64 segments.
                            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
                            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                            DataSource dataSource = new DefaultUriDataSource(mContext, bandwidthMeter, USER_AGENT);

                            HlsChunkSource hlsChunkSource = new HlsChunkSource(dataSource,
                                    uri.toString(), hlsPlaylist, bandwidthMeter, null,
                                    3, null);
                            HlsSampleSource hlsSampleSource = new HlsSampleSource(hlsChunkSource, loadControl,
                                    BUFFER_SEGMENT_SIZE * BUFFER_SEGMENTS);

                            mVideoRenderer = new MediaCodecVideoTrackRenderer(hlsSampleSource,
                                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                                    new Handler(Looper.getMainLooper()), OrionExoPlayer.this, 50);
                            mAudioRenderer = new MediaCodecAudioTrackRenderer(hlsSampleSource,
                                    null, true, new Handler(Looper.getMainLooper()), OrionExoPlayer.this);

                            // If an update pass already tried to prepare before the playlist
                            // arrived, processPrepare found null renderers and left the state at
                            // PREPARING, which makes later passes wait. This call prepares the
                            // player, and the STATE_READY callback then posts the next pass.
                            processPrepare();

                        }

                        @Override
                        public void onSingleManifestError(IOException e) {
                            Log.e(TAG, "Failed to load HLS playlist!", e);

                            synchronized (mCurrentStatus) {
                                // Marking ERROR with an END target makes the posted pass tear the
                                // player down: reset to IDLE, then release to END.
                                mCurrentStatus.playerState = PlayerState.ERROR;
                                synchronized (mTargetStatus) {
                                    mTargetStatus.playerState = PlayerState.END;
                                }
                            }

                            mUpdateListener.onVideoError(null, 0, 0);
                            postUpdateState();
                        }
                    });

        } else {

            dataSource = new DefaultUriDataSource(mContext, USER_AGENT);
            sampleSource = new ExtractorSampleSource(
                    uri, dataSource, new DefaultAllocator(BUFFER_SEGMENT_SIZE), BUFFER_SEGMENT_SIZE * BUFFER_SEGMENTS, null);

            mVideoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, new Handler(Looper.getMainLooper()), this, 50);
            mAudioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                    null, true, new Handler(Looper.getMainLooper()), this);

        }

    }

    /**
     * Returns false in every case, so the loop then applies any new target surface.
     */
    private boolean processResetSurface() {

        Logger.logF();

        final boolean[] stop = {false};
        synchronized (mCurrentStatus) {

            switch (mCurrentStatus.playerState) {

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
                        // Detaching is blocking so the renderer has stopped using the surface
                        // before the surface may be released below.
                        mExoPlayer.blockingSendMessage(mVideoRenderer,
                                MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
                        synchronized (mTargetStatus) {
                            // A surface that is still the target is kept unreleased, since the
                            // caller still owns it.
                            if (mTargetStatus.surface != mCurrentStatus.surface) {
                                mCurrentStatus.surface.release();
                            }
                        }
                        mCurrentStatus.surface = null;
                    }
                    break;
                default:
                    break;
            }
        }
        if (stop[0]) {
            doStop();
        }
        return false;
    }

    private boolean processSetSurface() {

        Logger.logF();

        synchronized (mCurrentStatus) {
            synchronized (mTargetStatus) {
                // Adopts the target surface only if it differs and a player exists; otherwise
                // reports finished.
                if (mCurrentStatus.surface != mTargetStatus.surface && mExoPlayer != null) {
                    mCurrentStatus.surface = mTargetStatus.surface;
                } else {
                    return true;
                }
            }

            if (mCurrentStatus.surface != null) {
                // sendMessage is asynchronous. processPrepare sends the surface again after
                // prepare in case the renderers were replaced.
                mExoPlayer.sendMessage(mVideoRenderer,
                        MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mCurrentStatus.surface);
            } else {
                return true;
            }
        }

        return false;
    }

    private boolean processPrepare() {

        Logger.logF();

        boolean result = false;

        synchronized (mCurrentStatus) {

            // PREPARING is set even when a renderer is missing. This makes updateState wait until
            // the HLS callback calls here again.
            mCurrentStatus.playerState = PlayerState.PREPARING;

            if (mVideoRenderer == null) {
                Logger.logW(TAG, "Cannot prepare ExoPlayer, video renderer == NULL!");
            } else if (mAudioRenderer == null) {
                Logger.logW(TAG, "Cannot prepare ExoPlayer, audio renderer == NULL!");
            } else {
                try {
                    mExoPlayer.prepare(mVideoRenderer, mAudioRenderer);
                    // The renderers may be new, so the attached surface is sent to them again.
                    if (mCurrentStatus.surface != null) {
                        mExoPlayer.sendMessage(mVideoRenderer,
                                MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mCurrentStatus.surface);
                    }
                    // A fixed 1920 x 960 size is reported at prepare time; the decoder's real size
                    // follows through onVideoSizeChanged.
                    mUpdateListener.onVideoSizeChanged(null, 1920, 960);
                } catch (IllegalStateException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                    // On failure the target becomes END and the state stays PREPARING, so the next
                    // pass releases the player.
                    synchronized (mTargetStatus) {
                        mTargetStatus.playerState = PlayerState.END;
                    }
                    return result;
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Copies the target position into the current record and marks the seek active, then returns
     * true. The target position is cleared only at STATE_READY, and only if it still matches, so a
     * request made during the seek is kept.
     */
    private boolean processSeek() {

        Logger.logF();

        boolean finished = false;

        synchronized (mCurrentStatus) {

            switch (mCurrentStatus.playerState) {

                case PREPARED:
                case STARTED:
                case PAUSED:
                case PLAYBACK_COMPLETED:
                    synchronized (mTargetStatus) {

                        mCurrentStatus.seekPosition = mTargetStatus.seekPosition;
                    }
                    mCurrentStatus.seekActive = true;

                    // seek position for ExoPlayer is in milliseconds, too (long)
                    long seekPosition = 0;
                    // The position is clamped to the range 0 to duration. For example, 90000 ms on
                    // a 60000 ms clip seeks to 60000. With an unknown duration it seeks to 0.
                    if (mExoPlayer.getDuration() != ExoPlayer.UNKNOWN_TIME) {
                        seekPosition = Math.min(Math.max(0, mCurrentStatus.seekPosition), getDuration());
                    }
                    mExoPlayer.seekTo(seekPosition);
                    finished = true;
                    break;
                case END:
                case ERROR:
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case STOPPED:
                    break;
                default:
                    finished = true;
                    break;
            }
        }

        return finished;
    }

    private boolean processStartPlayer() {

        Logger.logF();

        boolean result = true;

        final boolean[] notifyStarted = {false};
        boolean notifyRenderingStart = false;
        synchronized (mCurrentStatus) {

            // The cases fall through on purpose. PREPARED adds the rendering-start notice,
            // PREPARED and PLAYBACK_COMPLETED pass the completion gate, and all three end in
            // STARTED.
            switch (mCurrentStatus.playerState) {
                case END:
                case ERROR:
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case STOPPED:
                    return false;
                case PREPARED:
                    // Below API level 17 the listener also gets a rendering-start notice when
                    // starting from PREPARED.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        notifyRenderingStart = true;
                    }
                case PLAYBACK_COMPLETED:
                    // The gate opens with looping on, no completion seek pending, or one already
                    // done. For example, a non-looping clip that ended stays PLAYBACK_COMPLETED,
                    // with the result still true, until a seek completes.
                    if (mCurrentStatus.looping ||
                            (!mCurrentStatus.completionSeekRequired || mCurrentStatus.completionSeekDone)) {
                        // ok, go on
                    } else {
                        // not ready
                        break;
                    }
                case PAUSED:
                    mCurrentStatus.playerState = PlayerState.STARTED;
                    notifyStarted[0] = true;
                    break;
                default:
                    break;
            }
        }

        if (notifyStarted[0]) {
            // The state is switched under the lock first; the player and listener are told
            // afterwards, outside it.
            mExoPlayer.setPlayWhenReady(true);
            mUpdateListener.onVideoStarted(null);
        }
        if(notifyRenderingStart){
            mUpdateListener.onVideoRenderingStart(null);
        }

        return result;
    }

    private boolean processStopPlayer() {

        Logger.logF();

        boolean stop = false;
        boolean result = true;

        // Only PREPARED or later states are stopped. The method reports finished in every case,
        // and doStop's state change still forces another pass.
        synchronized (mCurrentStatus) {
            switch (mCurrentStatus.playerState) {
                case PREPARED:
                case STARTED:
                case PAUSED:
                case PLAYBACK_COMPLETED:
                    stop = true;
                    break;
                case END:
                case ERROR:
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case STOPPED:
                default:
                    break;
            }
        }

        if (stop) {
            doStop();
        }

        return result;
    }

    private boolean processPausePlayer() {

        Logger.logF();

        boolean notifyPaused = false;
        synchronized (mCurrentStatus) {

            // Returns false for PREPARED and the other non-playing states. STARTED and
            // PLAYBACK_COMPLETED become PAUSED, and playWhenReady is cleared outside the lock.
            switch (mCurrentStatus.playerState) {
                case STARTED:
                case PLAYBACK_COMPLETED:
                    mCurrentStatus.playerState = PlayerState.PAUSED;
                    notifyPaused = true;
                    break;
                case PREPARED:
                case END:
                case ERROR:
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case STOPPED:
                    return false;
                default:
                    break;
            }
        }
        if (notifyPaused) {
            mExoPlayer.setPlayWhenReady(false);
            mUpdateListener.onVideoPaused(null);
        }

        return true;
    }

    private void doStop() {

        Logger.logF();

        synchronized (mCurrentStatus) {
            // STOPPED makes a later start or pause prepare again, since a stopped ExoPlayer must
            // be prepared again before it plays.
            mCurrentStatus.playerState = PlayerState.STOPPED;

            if (mExoPlayer != null) {
                mExoPlayer.stop();
            } else {
                Logger.logW(TAG, "Could not stop ExoPlayer in state " + mCurrentStatus.playerState.name() + ": " +
                        "ExoPlayer object was null. This could be due to failure to track state changes properly.");
            }
        }

        mUpdateListener.onVideoStopped(null);
    }

    private void doReset() {

        Logger.logF();

        // The current URI is kept, and the player returns to IDLE at position 0. Without a player
        // the state goes to END, so the next pass creates one.
        synchronized (mCurrentStatus) {
            if (mExoPlayer != null) {
                mCurrentStatus.playerState = PlayerState.IDLE;
                mExoPlayer.stop();
                mExoPlayer.seekTo(0);
            } else {
                mCurrentStatus.playerState = PlayerState.END;
                Logger.logW(TAG, "Could not reset ExoPlayer in state " + mCurrentStatus.playerState.name() + ": " +
                        "ExoPlayer object was null. This could be due to failure to track state changes properly.");
            }
        }
    }

    private void doRelease() {

        Logger.logF();

        synchronized (mCurrentStatus) {
            mCurrentStatus.playerState = PlayerState.END;

            if (mExoPlayer != null) {
                mExoPlayer.release();
            } else {
                Logger.logW(TAG, "Could not release ExoPlayer in state " + mCurrentStatus.playerState.name() + ": " +
                        "ExoPlayer object was null. This could be due to failure to track state changes properly.");
            }

            // Nulling the player and handlers also ends both polling tasks, which check the
            // handler before reposting.
            mExoPlayer = null;
            mVideoRenderer = null;
            mAudioRenderer = null;

            if (mPositionHandler != null) {
                mPositionHandler.removeCallbacks(mPositionUpdater);
            }
            mPositionHandler = null;
            if (mBufferHandler != null) {
                mBufferHandler.removeCallbacks(mBufferUpdater);
            }
            mBufferHandler = null;
        }
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        Logger.logD(TAG, "onPlayerStateChanged() : " + playWhenReady + " : " + playbackState);

        // ExoPlayer states are mapped onto the current record. STATE_IDLE is ignored, and unknown
        // codes are only logged.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_PREPARING: {
                synchronized (mCurrentStatus) {
                    // The preparing flag marks that the next STATE_READY completes preparation
                    // rather than a buffering stall.
                    mCurrentStatus.preparing = true;
                    mCurrentStatus.buffering = true;
                }
                mUpdateListener.onVideoBufferingStart(null);
                if (mBufferHandler != null) {
                    // Buffer polling starts after 500 ms and continues every 200 ms until READY
                    // removes it.
                    mBufferHandler.postDelayed(mBufferUpdater, 500);
                }
            }
            break;
            case ExoPlayer.STATE_READY: {

                synchronized (mCurrentStatus) {

                    // Only the first READY after preparing moves the state to PREPARED. It reports
                    // duration and readiness, then posts a pass so a pending seek or start can
                    // run.
                    if (mCurrentStatus.preparing) {
                        mCurrentStatus.preparing = false;
                        mCurrentStatus.playerState = PlayerState.PREPARED;
                        long durationMs = mExoPlayer.getDuration();
                        mUpdateListener.onVideoDurationUpdate(null, (int)durationMs);
                        mUpdateListener.onVideoPrepared(null);
                        postUpdateState();
                    }

                    if (mCurrentStatus.buffering) {
                        mCurrentStatus.buffering = false;
                        mUpdateListener.onVideoBufferingEnd(null);
                        if (mBufferHandler != null) {
                            mBufferHandler.removeCallbacks(mBufferUpdater);
                        }
                    }

                    // A READY while a seek is active ends that seek. The target position is
                    // cleared only if it is unchanged, so a newer request survives and runs in the
                    // posted pass. Setting completionSeekDone also releases the start gate after a
                    // non-looping completion.
                    if (mCurrentStatus.seekActive) {
                        synchronized (mTargetStatus) {
                            if (mTargetStatus.seekPosition == mCurrentStatus.seekPosition) {
                                mTargetStatus.seekPosition = -1;
                            }
                        }

                        mCurrentStatus.seekActive = false;
                        mCurrentStatus.completionSeekDone = true;
                        mCurrentStatus.seekPosition = -1;
                        long positionMs = mExoPlayer.getCurrentPosition();
                        mUpdateListener.onVideoSeekCompleted(null, (int) positionMs);
                        postUpdateState();
                    }
                }
            }
            break;
            case ExoPlayer.STATE_BUFFERING: {
                synchronized (mCurrentStatus) {
                    mCurrentStatus.buffering = true;
                }
                mUpdateListener.onVideoBufferingStart(null);
                if (mBufferHandler != null) {
                    mBufferHandler.postDelayed(mBufferUpdater, 500);
                }
            }
            break;
            case ExoPlayer.STATE_ENDED: {
                synchronized(mCurrentStatus) {
                    mCurrentStatus.playerState = PlayerState.PLAYBACK_COMPLETED;

                    // Without looping a restart must wait for a seek. With looping, the seek to 0
                    // is queued: the posted pass seeks, READY completes it, and the next pass
                    // finds PLAYBACK_COMPLETED with a STARTED target and starts again.
                    if (!mCurrentStatus.looping) {
                        mCurrentStatus.completionSeekRequired = true;
                        mCurrentStatus.completionSeekDone = false;
                    } else {
                        // With looping, playback returns to the start before restarting.
                        synchronized (mTargetStatus) {
                            mTargetStatus.seekPosition = 0;
                        }
                    }
                }
                mUpdateListener.onVideoCompleted(null);

                postUpdateState();
            }
            break;
            default:
                Logger.logE(TAG, "Unhandled ExoPlayer state change:" + playbackState);
                break;
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        Logger.logF();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {

        // The error sets ERROR and an END target, so the posted pass resets the player to IDLE and
        // then releases it to END.
        Logger.logE(TAG, "onPlayerError() : " + e.toString(), e.getCause());

        synchronized (mCurrentStatus) {
            mCurrentStatus.playerState = PlayerState.ERROR;
            synchronized (mTargetStatus) {
                mTargetStatus.playerState = PlayerState.END;
            }
        }

        mUpdateListener.onVideoError(null, 0, 0);
        postUpdateState();
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException err) {

        Logger.logF();

        // Decoder setup failures take the same teardown path as player errors.
        synchronized (mCurrentStatus) {
            mCurrentStatus.playerState = PlayerState.ERROR;
            synchronized (mTargetStatus) {
                mTargetStatus.playerState = PlayerState.END;
            }
        }

        mUpdateListener.onVideoError(null, 0, 0);
        postUpdateState();
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

        Logger.logF();

        // Crypto errors take the same teardown path as player errors.
        synchronized (mCurrentStatus) {
            mCurrentStatus.playerState = PlayerState.ERROR;
            synchronized (mTargetStatus) {
                mTargetStatus.playerState = PlayerState.END;
            }
        }

        mUpdateListener.onVideoError(null, 0, 0);
        postUpdateState();
    }

    @Override
    public void onDecoderInitialized(String decoder, long elapsedRealtimeMs, long initializationDurationMs) {
        Logger.logF();
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        // Dropped frames are only logged and do not change state.
        Logger.logW(TAG, "Frames dropped: " + count + ", time (ms): " + elapsed);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        Logger.logF();
        // The listener gets a rendering-start notice each time the renderer reports drawing to a
        // surface.
        mUpdateListener.onVideoRenderingStart(null);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        Logger.logI(TAG, "ExoPlayer reports video size: " + width + " x " + height +
                " ratio " + pixelWidthHeightRatio);

        // Forwards the decoder's real size, following the fixed size reported at prepare time.
        mUpdateListener.onVideoSizeChanged(null, width, height);
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        // Audio track failures are only logged; the player state is not changed.
        Logger.logF();
        Logger.logE(TAG, "Audio track initialization failed!", e.getCause());
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        Logger.logF();
        Logger.logE(TAG, "Audio track write failed!", e.getCause());
    }

    /**
     * Started by the PREPARING and BUFFERING callbacks. It reports the buffered percentage only
     * when it changes, with both old and new values; for example, 40 then 55 reports (40, 55). A
     * value of -1 is skipped.
     */
    private class VideoBufferUpdateTask implements Runnable {

        @Override
        public void run() {

            int previousBufferPercentage;
            int currentBufferPercentage;

            synchronized (mCurrentStatus) {
                // Stops polling once release has nulled the handler or player.
                if (mBufferHandler == null || mExoPlayer == null) {
                    return;
                }

                previousBufferPercentage = mCurrentStatus.bufferingPercentage;
                currentBufferPercentage = mExoPlayer.getBufferedPercentage();
                mCurrentStatus.bufferingPercentage = currentBufferPercentage;
            }

            if (currentBufferPercentage == -1 ||
                    currentBufferPercentage == previousBufferPercentage) {
            } else {
                Logger.logD(TAG, "Video buffer changed: " + previousBufferPercentage + " -> " + currentBufferPercentage);
                mUpdateListener.onVideoBufferingUpdate(null,
                        previousBufferPercentage, currentBufferPercentage);
            }

            synchronized (mCurrentStatus) {
                if (mBufferHandler != null) {
                    // Reposts itself every 200 ms until READY removes the callback or release
                    // clears the handler.
                    mBufferHandler.postDelayed(mBufferUpdater, 200);
                }
            }
        }
    }

    /**
     * Polls every 200 ms from player creation until release and reports only changed positions. -1
     * outside playback states is suppressed, and after completion it reports the duration, so the
     * final position equals the clip length.
     */
    private class VideoPositionUpdateTask implements Runnable {

        @Override
        public void run() {

            int previousPosition;
            int currentPosition;
            synchronized (mCurrentStatus) {

                if (mPositionHandler == null) {
                    return;
                }

                previousPosition = mCurrentStatus.position;
                // getCurrentPosition and getDuration take mCurrentStatus again, which Java
                // monitors allow for the thread already holding it.
                currentPosition = getCurrentPosition();
                if (mCurrentStatus.playerState == PlayerState.PLAYBACK_COMPLETED) {
                    currentPosition = getDuration();
                }
                mCurrentStatus.position = currentPosition;
            }

            if (currentPosition == -1 ||
                    currentPosition == previousPosition) {
            } else {
                mUpdateListener.onVideoPositionChanged(null,
                        currentPosition);
            }

            synchronized (mCurrentStatus) {
                if (mPositionHandler != null) {
                    mPositionHandler.postDelayed(mPositionUpdater, 200);
                }
            }
        }
    }

    @Override
    public void setVideoPositionUpdateFequency(int frequencyMs) {
    }

}
