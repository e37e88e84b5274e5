/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

/**
 * Sample source for an HLS stream. The stand-in reads no samples.
 */
public class HlsSampleSource implements SampleSource {

    private final HlsChunkSource mChunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        mChunkSource = chunkSource;
    }

    @Override
    public long getDurationUs() {
        return mChunkSource.getDurationUs();
    }
}
