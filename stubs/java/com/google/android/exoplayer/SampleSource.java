/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer;

/**
 * Source of media samples for the renderers. The stand-in reads no samples.
 */
public interface SampleSource {

    /**
     * The duration in microseconds, or TrackRenderer.UNKNOWN_TIME_US.
     */
    long getDurationUs();
}
