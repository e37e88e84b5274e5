/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer;

/**
 * Renders one track. The player reads the duration from its renderers when it prepares them.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    public static final long UNKNOWN_TIME_US = -1;

    /**
     * The duration in microseconds, or UNKNOWN_TIME_US.
     */
    protected abstract long getDurationUs();

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
