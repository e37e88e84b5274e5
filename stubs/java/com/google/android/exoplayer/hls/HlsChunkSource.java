/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

/**
 * Chooses the HLS chunks to load. The stand-in loads none; it knows the duration of a complete
 * media playlist.
 */
public class HlsChunkSource {

    private final HlsPlaylist mPlaylist;

    public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode,
            AudioCapabilities audioCapabilities) {
        mPlaylist = playlist;
    }

    /**
     * The sum of the segment durations, in microseconds, of a media playlist that has ended;
     * otherwise TrackRenderer.UNKNOWN_TIME_US.
     */
    public long getDurationUs() {
        if (mPlaylist.isMaster() || mPlaylist.live) {
            return TrackRenderer.UNKNOWN_TIME_US;
        }
        double durationSecs = 0;
        for (HlsPlaylist.Segment segment : mPlaylist.segments) {
            durationSecs += segment.durationSecs;
        }
        return (long) (durationSecs * 1000000);
    }
}
