/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an M3U8 playlist. Tags other than the ones read here are skipped.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final String TAG_PLAYLIST_HEADER = "#EXTM3U";
    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String TAG_MEDIA_DURATION = "#EXTINF:";
    private static final String TAG_TARGET_DURATION = "#EXT-X-TARGETDURATION:";
    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().equals(TAG_PLAYLIST_HEADER)) {
            throw new IOException("Not an M3U8 playlist: " + connectionUrl);
        }

        List<String> variantUrls = new ArrayList<String>();
        List<HlsPlaylist.Segment> segments = new ArrayList<HlsPlaylist.Segment>();
        int targetDurationSecs = -1;
        boolean ended = false;
        // A URI line belongs to the #EXT-X-STREAM-INF or #EXTINF tag just before it.
        boolean variantPending = false;
        double segmentDurationSecs = -1;

        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Attributes of #EXT-X-STREAM-INF such as BANDWIDTH are discarded, so a variant is
                // only its URI line, unlike ExoPlayer's parser, which keeps each variant's
                // bandwidth.
                if (line.startsWith(TAG_STREAM_INF)) {
                    variantPending = true;
                } else if (line.startsWith(TAG_MEDIA_DURATION)) {
                    String value = line.substring(TAG_MEDIA_DURATION.length());
                    int comma = value.indexOf(',');
                    segmentDurationSecs = Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
                } else if (line.startsWith(TAG_TARGET_DURATION)) {
                    targetDurationSecs = Integer.parseInt(line.substring(TAG_TARGET_DURATION.length()));
                } else if (line.equals(TAG_ENDLIST)) {
                    ended = true;
                } else if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (variantPending) {
                    variantUrls.add(line);
                    variantPending = false;
                } else if (segmentDurationSecs >= 0) {
                    segments.add(new HlsPlaylist.Segment(line, segmentDurationSecs));
                    segmentDurationSecs = -1;
                } else {
                    throw new IOException("URI without #EXT-X-STREAM-INF or #EXTINF: " + line);
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Malformed playlist " + connectionUrl + ": " + line, e);
        }

        boolean master = !variantUrls.isEmpty();
        return new HlsPlaylist(connectionUrl, variantUrls, segments, targetDurationSecs, !master && !ended);
    }
}
