/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.upstream;

/**
 * The default BandwidthMeter. The stand-in makes no estimate.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter {
}
