/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer;

/**
 * A media player driving TrackRenderers. Listener calls arrive on the Looper of the thread that
 * created the player (the main Looper when that thread has none).
 */
public interface ExoPlayer {

    /**
     * Creates players.
     */
    final class Factory {

        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    /**
     * A component that messages can be sent to, such as a TrackRenderer.
     */
    interface ExoPlayerComponent {

        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    /**
     * Player events.
     */
    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /** Not prepared, or stopped. */
    int STATE_IDLE = 1;
    /** Preparing the renderers. */
    int STATE_PREPARING = 2;
    /** Prepared, but waiting for media after a seek. */
    int STATE_BUFFERING = 3;
    /** Prepared and able to play. */
    int STATE_READY = 4;
    /** Played to the end. */
    int STATE_ENDED = 5;

    /** A duration or position that is not known. */
    long UNKNOWN_TIME = -1;

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
