/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

/**
 * Video renderer. The stand-in draws nothing.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /**
     * Message type whose object is the Surface to render to, or null to detach it.
     */
    public static final int MSG_SET_SURFACE = 1;

    /**
     * Video events.
     */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {

        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source);
    }
}
