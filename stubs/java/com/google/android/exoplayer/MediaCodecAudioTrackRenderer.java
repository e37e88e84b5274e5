/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Audio renderer. The stand-in plays no sound.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /**
     * Audio events.
     */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {

        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
        super(source);
    }
}
