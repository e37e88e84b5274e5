package fi.solnotec.orion360.item;

import android.graphics.Color;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.controllable.Int1Controllable;

/**
 * Renders a heatmap, coloring the heatmap values with configurable palettes.
 */
public class OrionHeatmap extends OrionViewportItem implements Int1Controllable {
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static final int VAR_INT1_HEATMAP_VIDEO_POSITION = 1;

    /**
     * Set by setPaletteMapping. Zero means the mapping was never set, which blocks all palette
     * setters.
     */
    private int mPaletteLevels = 0;
    /**
     * Every palette must have exactly this many entries. Gradients interpolate across the full
     * length.
     */
    private int mPaletteLength = 256;

    public OrionHeatmap() {
        super(536870917);
    }

    /**
     * Sets the heatmap scale.
     *
     * @param scale The scale value.
     */
    public void setHeatmapScale(float scale) {
        nativeSetHeatmapScale(getOrionObjectID(), scale);
    }

    /**
     * Sets the heatmap density.
     *
     * @param density The density value.
     */
    public void setHeatmapDensity(int density) {
        nativeSetHeatmapDensity(getOrionObjectID(), density);
    }

    /**
     * Determines how many levels of palette are used and which heatmap value will select each
     * palette. The number of values given is the number of palette levels.
     *
     * @param mainH the palette level mapping values
     */
    public void setPaletteMapping(float[] mainH) {
        // A null array throws NullPointerException here. The level count must be set before any
        // palette call.
        mPaletteLevels = mainH.length;
        nativeSetPaletteMapping(getOrionObjectID(), mainH);
    }

    /**
     * Set a palette respectively to the number of levels. The number palettes must match the number
     * of levels in the palette mapping. Each palette must have 256 entries.
     */
    public void setPalettes(int[]... colors) {
        // A count mismatch rejects every palette. A wrong-length palette only skips its own level,
        // and the other levels are still set.
        if (colors.length != mPaletteLevels) {
            Logger.logW(TAG, "Cannot set palettes. The number of palettes (" + colors.length + ") must be equal to the number of palette levels (" + mPaletteLevels + ")");
            return;
        }

        for (int level = 0; level < colors.length; ++level) {
            if (colors[level].length == mPaletteLength) {
                nativeSetPalette(getOrionObjectID(), level, colors[level]);
            } else {
                Logger.logW(TAG, "Palette of length " + colors[level].length + " set, but each palette level must be exactly of length " + mPaletteLength + ". Ignored.");
            }
        }
    }

    /**
     * Sets a linearly interpolated gradient between two colors for the whole palette length.
     * Colors are given as (R,G,B,A) channel arrays.
     *
     * @param level, where the palette is inserted.
     * @param from,  Linear color from. When index is 0, the color of from is given.
     * @param to,    Linear color to. At the last index, the color of to is given.
     */
    public void setPaletteFromGradient(int level, int[] from, int[] to) {

        // Requires from and to to have at least four elements (R, G, B, A), each expected in
        // 0..255.
        if (mPaletteLevels == 0) {
            Logger.logW(TAG, "Cannot set palette. Please call setPaletteMapping() first.");
            return;
        }

        if (level < 0 || level >= mPaletteLevels) {
            Logger.logW(TAG, "Cannot set palette level " + level + ". Level must be between 0 - " + mPaletteLevels);
            return;
        }

        int[] palette = new int[mPaletteLength];
        for (int i = 0; i < mPaletteLength; ++i) {
            // t runs from 0 at index 0 to exactly 1 at index 255, so the first entry equals from
            // and the last equals to.
            final float t = (float) i / (mPaletteLength - 1);
            // Packs R into bits 0-7, G into 8-15, B into 16-23 and A into 24-31. The parts are
            // added, so a channel outside 0..255 carries into the next. E.g. R=0, G=0, B=255,
            // A=255 packs to 0xFFFF0000.
            palette[i] = (Math.round((1.f - t) * from[0] + t * to[0]) << 0) + (Math.round((1.f - t) * from[1] + t * to[1]) << 8) + (Math.round((1.f - t) * from[2] + t * to[2]) << 16) + (Math.round((1.f - t) * from[3] + t * to[3]) << 24);
        }

        nativeSetPalette(getOrionObjectID(), level, palette);
    }

    /**
     * Sets a linearly interpolated gradient between two colors for the whole palette length.
     * <p/>
     *
     * @param level, where the palette is inserted.
     * @param from,  Linear color from. When index is 0, the color of from is given.
     * @param to,    Linear color to. At the last index, the color of to is given.
     */
    public void setPaletteFromGradient(int level, int from, int to) {

        // Takes ARGB color ints, but the output uses the same R-low, A-high packing as the array
        // overload, not Color's ARGB layout.
        if (mPaletteLevels == 0) {
            Logger.logW(TAG, "Cannot set palette. Please call setPaletteMapping() first.");
            return;
        }

        if (level < 0 || level >= mPaletteLevels) {
            Logger.logW(TAG, "Cannot set palette level " + level + ". Level must be between 0 - " + mPaletteLevels);
            return;
        }

        int[] palette = new int[mPaletteLength];
        for (int i = 0; i < mPaletteLength; ++i) {
            final float t = (float) i / (mPaletteLength - 1);
            palette[i] = (Math.round((1.f - t) * Color.red(from) + t * Color.red(to)) << 0) + (Math.round((1.f - t) * Color.green(from) + t * Color.green(to)) << 8) + (Math.round((1.f - t) * Color.blue(from) + t * Color.blue(to)) << 16) + (Math.round((1.f - t) * Color.alpha(from) + t * Color.alpha(to)) << 24);
        }

        nativeSetPalette(getOrionObjectID(), level, palette);
    }

    /**
     * Clears the heatmap.
     */
    public void clearHeatmap() {
        nativeClearHeatmap(getOrionObjectID());
    }

    /**
     * Convenience function for loading images.
     *
     * @param filepaths paths of the image files.
     */
    public void loadHeatmapImagesAndCommit(String... filepaths) {
        // Loads every file without committing, then commits once. The commit still happens when no
        // paths are given.
        for (String filepath : filepaths) {
            loadHeatmapImage(filepath, false);
        }
        nativeCommitHeatmap(getOrionObjectID());
    }

    /**
     * Convenience function for loading video.
     *
     * @param filepaths paths of the video files.
     */
    public void loadHeatmapVideosAndCommit(String... filepaths) {
        for (String filepath : filepaths) {
            loadHeatmapVideo(filepath, false);
        }
        nativeCommitHeatmap(getOrionObjectID());
    }

    /**
     * Loads and decodes an image.
     * If the filepath given is null or empty-string, the image load is not done but the
     * heatmap <code>is</code> committed if <code>commit==true</code>.
     *
     * @param filepath Path to a heatmap file.
     */
    public void loadHeatmapImage(String filepath, boolean commit) {
        // A null or empty path skips the load, but the commit still happens when requested.
        if (filepath != null && filepath.length() > 0) {
            nativeLoadHeatmapImage(getOrionObjectID(), filepath);
        }

        if (commit) {
            nativeCommitHeatmap(getOrionObjectID());
        }
    }

    /**
     * Loads and decodes video.
     * If the filepath given is null or empty-string, the video load is not done but the
     * heatmap <code>is</code> committed if <code>commit==true</code>.
     *
     * @param filepath Path to a heatmap file.
     */
    public void loadHeatmapVideo(String filepath, boolean commit) {
        // A null or empty path skips the load, but the commit still happens when requested.
        if (filepath != null && filepath.length() > 0) {
            nativeLoadHeatmapVideo(getOrionObjectID(), filepath);
        }

        if (commit) {
            nativeCommitHeatmap(getOrionObjectID());
        }
    }

    /**
     * See loadHeatmapImagesAndCommit()
     */
    private native void nativeCommitHeatmap(int orionObjectID);

    /**
     * See clearHeatmap()
     */
    private native void nativeClearHeatmap(int orionObjectID);

    /**
     * Load and decode image from file. See loadHeatmapImage.
     */
    private native void nativeLoadHeatmapImage(int orionObjectID, String filepath);

    /**
     * Load and decode video from file. See loadHeatmapVideo.
     */
    private native void nativeLoadHeatmapVideo(int orionObjectID, String filepath);

    /**
     * See setHeatmapDensity()
     */
    private native void nativeSetHeatmapDensity(int orionObjectID, int density);

    /**
     * See setHeatmapScale()
     */
    private native void nativeSetHeatmapScale(int orionObjectID, float scale);

    private native void nativeSetPaletteMapping(int orionObjectID, float[] mainH);

    private native void nativeSetPalette(int orionObjectID, int level, int[] palette);
}
