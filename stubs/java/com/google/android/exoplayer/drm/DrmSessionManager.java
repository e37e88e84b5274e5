/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.drm;

/**
 * Manages DRM sessions for protected content.
 */
public interface DrmSessionManager {
}
