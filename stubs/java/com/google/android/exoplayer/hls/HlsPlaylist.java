/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

/**
 * An HLS playlist: a master playlist listing variant playlists, or a media playlist listing
 * segments.
 */
public final class HlsPlaylist {

    /**
     * One media segment as listed: its URL and #EXTINF duration.
     */
    public static final class Segment {

        public final String url;
        public final double durationSecs;

        public Segment(String url, double durationSecs) {
            this.url = url;
            this.durationSecs = durationSecs;
        }
    }

    public final String baseUri;
    /** Variant playlist URLs of a master playlist as listed; empty for a media playlist. */
    public final List<String> variantUrls;
    /** Segments of a media playlist; empty for a master playlist. */
    public final List<Segment> segments;
    /** #EXT-X-TARGETDURATION of a media playlist, or -1. */
    public final int targetDurationSecs;
    /** True for a media playlist without #EXT-X-ENDLIST, which may still grow. */
    public final boolean live;

    public HlsPlaylist(String baseUri, List<String> variantUrls, List<Segment> segments, int targetDurationSecs,
            boolean live) {
        this.baseUri = baseUri;
        this.variantUrls = variantUrls;
        this.segments = segments;
        this.targetDurationSecs = targetDurationSecs;
        this.live = live;
    }

    public boolean isMaster() {
        return !variantUrls.isEmpty();
    }
}
