/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The player behind ExoPlayer.Factory. It decodes nothing: it keeps the state, the duration its
 * renderers report and a playback clock that runs while the player is READY and playWhenReady is
 * set. Its work and the listener calls run on the Handler of the creating thread's Looper.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private final Handler mHandler;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    private TrackRenderer[] mRenderers;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mDurationMs = UNKNOWN_TIME;

    // The position was mPositionMs at elapsed realtime mPositionTimeMs; it advances from there
    // while the clock runs.
    private long mPositionMs;
    private long mPositionTimeMs;

    /**
     * Posted by prepare and seekTo; see finishLoading.
     */
    private final Runnable mReadyTask = new Runnable() {
        @Override
        public void run() {
            finishLoading();
        }
    };

    /**
     * Runs when the clock reaches a known duration.
     */
    private final Runnable mEndTask = new Runnable() {
        @Override
        public void run() {
            setState(STATE_ENDED);
        }
    };

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        mHandler.removeCallbacks(mReadyTask);
        mRenderers = renderers;
        mDurationMs = UNKNOWN_TIME;
        setState(STATE_PREPARING);
        mHandler.post(mReadyTask);
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        mPlayWhenReady = playWhenReady;
        scheduleEnd();
        notifyStateChanged();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    /**
     * A prepared player buffers at the new position and is READY again afterwards.
     */
    @Override
    public synchronized void seekTo(long positionMs) {
        mPositionMs = mDurationMs == UNKNOWN_TIME ? Math.max(0, positionMs)
                : Math.min(Math.max(0, positionMs), mDurationMs);
        mPositionTimeMs = SystemClock.elapsedRealtime();
        if (mState == STATE_READY || mState == STATE_BUFFERING || mState == STATE_ENDED) {
            setState(STATE_BUFFERING);
            mHandler.post(mReadyTask);
        }
    }

    @Override
    public synchronized void stop() {
        mHandler.removeCallbacks(mReadyTask);
        mDurationMs = UNKNOWN_TIME;
        setState(STATE_IDLE);
    }

    /**
     * Drops all pending work and listener calls; the player is not used afterwards.
     */
    @Override
    public synchronized void release() {
        mHandler.removeCallbacksAndMessages(null);
        mRenderers = null;
        mState = STATE_IDLE;
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(target, messageType, message);
            }
        });
    }

    /**
     * Delivers on the calling thread, so the target has handled the message when this returns.
     */
    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        deliver(target, messageType, message);
    }

    @Override
    public synchronized long getDuration() {
        return mDurationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (mState != STATE_READY || !mPlayWhenReady) {
            return mPositionMs;
        }
        long positionMs = mPositionMs + SystemClock.elapsedRealtime() - mPositionTimeMs;
        return mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs);
    }

    /**
     * Nothing is loaded, so all of a known duration counts as buffered.
     */
    @Override
    public synchronized int getBufferedPercentage() {
        return mDurationMs == UNKNOWN_TIME ? 0 : 100;
    }

    /**
     * Ends preparation or a seek: after a prepare the duration is read from the renderers (unknown
     * if any of them does not know it), then the player is READY.
     */
    private synchronized void finishLoading() {
        if (mState == STATE_PREPARING) {
            long durationUs = 0;
            for (TrackRenderer renderer : mRenderers) {
                long rendererDurationUs = renderer.getDurationUs();
                if (rendererDurationUs == TrackRenderer.UNKNOWN_TIME_US) {
                    durationUs = TrackRenderer.UNKNOWN_TIME_US;
                    break;
                }
                durationUs = Math.max(durationUs, rendererDurationUs);
            }
            mDurationMs = durationUs == TrackRenderer.UNKNOWN_TIME_US ? UNKNOWN_TIME : durationUs / 1000;
        }
        if (mState == STATE_PREPARING || mState == STATE_BUFFERING) {
            setState(STATE_READY);
        }
    }

    /**
     * A failing target is reported as a player error and stops the player.
     */
    private void deliver(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            reportError(e);
        }
    }

    private void reportError(final ExoPlaybackException error) {
        stop();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private synchronized void setState(int state) {
        if (mState == state) {
            return;
        }
        holdPosition();
        mState = state;
        scheduleEnd();
        notifyStateChanged();
    }

    /**
     * Takes the current position as the new clock base.
     */
    private void holdPosition() {
        mPositionMs = getCurrentPosition();
        mPositionTimeMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndTask);
        if (mState == STATE_READY && mPlayWhenReady && mDurationMs != UNKNOWN_TIME) {
            mHandler.postDelayed(mEndTask, mDurationMs - mPositionMs);
        }
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
