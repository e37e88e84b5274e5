/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

/**
 * A renderer decoding with MediaCodec. The stand-in decodes nothing and reports the duration of
 * its sample source.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /**
     * Thrown when a decoder cannot be initialised.
     */
    public static class DecoderInitializationException extends Exception {
    }

    /**
     * Decoder events.
     */
    public interface EventListener {

        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    private final SampleSource mSource;

    public MediaCodecTrackRenderer(SampleSource source) {
        mSource = source;
    }

    @Override
    protected long getDurationUs() {
        return mSource.getDurationUs();
    }
}
