/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.audio;

/**
 * Wraps android.media.AudioTrack; only its exceptions are used.
 */
public final class AudioTrack {

    /**
     * Thrown when the audio track cannot be initialised.
     */
    public static final class InitializationException extends Exception {
    }

    /**
     * Thrown when writing to the audio track fails.
     */
    public static final class WriteException extends Exception {
    }

    private AudioTrack() {
    }
}
