package fi.solnotec.orion360.item;

import android.graphics.Color;

/**
 * OrionText represents a text string that can be replaced each time a new string value is needed.
 * It can be displayed on top of a scene or placed somewhere inside the scene.
 */
public class OrionText extends OrionViewportItem {

    /** Defines standard styles for use with font family in OrionText.Style. */
    public static final String FONT_FAMILY_SANS_SERIF = "sans-serif";
    /** Defines possible font styles to be used with the selected FONT_FAMILY */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_BOLD_ITALIC = 3;

    /** Defines supported align mode values for texture. */
    public static final int ALIGN_TOP_LEFT = 0;
    /* Align top. */
    public static final int ALIGN_TOP = 1;
    /* Align top right. */
    public static final int ALIGN_TOP_RIGHT = 2;
    /* Align left. */
    public static final int ALIGN_LEFT = 3;
    /* Align center. */
    public static final int ALIGN_CENTER = 4;
    /* Align right. */
    public static final int ALIGN_RIGHT = 5;
    /* Align bottom left. */
    public static final int ALIGN_BOTTOM_LEFT = 6;
    /* Align bottom. */
    public static final int ALIGN_BOTTOM = 7;
    /* Align bottom right. */
    public static final int ALIGN_BOTTOM_RIGHT = 8;

    /** Class to store character style to set for text.
     *
     */
    public static class Style {
        private String mTypefaceAssetFilename;
        private String mTypefaceFilePath;
        private String mTypefaceFontFamily;
        private int mTypefaceFontFamilyStyle;
        private String mTypefaceFontFamilyLang;
        private String mTypefaceFontFamilyFallbackVariant;
        private int mPixelWidth;
        private int mPixelHeight;
        private float mPointWidth;
        private float mPointHeight;
        private float[] mTextColor;
        private int mTextAlign;

        public Style() {
            // Setting defaults for variables (also without setter methods)
            mTypefaceAssetFilename = "";
            mTypefaceFilePath = "";
            mTypefaceFontFamily = "";
            mTypefaceFontFamilyStyle = STYLE_NORMAL;
            mTypefaceFontFamilyLang = "";
            mTypefaceFontFamilyFallbackVariant = "";
            mPixelWidth = 0;
            mPixelHeight = 0;
            mPointWidth = 0.0f;
            mPointHeight = 0.0f;
            // All four components start at 0.0f, alpha included, until setTextColor is called.
            mTextColor = new float[4];
            mTextAlign = ALIGN_CENTER;
        }

        public Style setTypefaceFromAsset(String assetFilename) {
            mTypefaceAssetFilename = assetFilename;
            return this;
        }

        public Style setTypefaceFromFile(String filepath) {
            mTypefaceFilePath = filepath;
            return this;
        }

        public Style setFontFamily(String familyName) {
            mTypefaceFontFamily = familyName;
            return this;
        }

        public Style setFontFamilyStyle(int style) {
            // Any value other than STYLE_BOLD, STYLE_ITALIC or STYLE_BOLD_ITALIC falls back to
            // STYLE_NORMAL. STYLE_BOLD_ITALIC equals STYLE_BOLD | STYLE_ITALIC (1 | 2 = 3).
            if (style == STYLE_BOLD) {
                mTypefaceFontFamilyStyle = STYLE_BOLD;
            }
            else if (style == STYLE_ITALIC) {
                mTypefaceFontFamilyStyle = STYLE_ITALIC;
            }
            else if (style == STYLE_BOLD_ITALIC) {
                mTypefaceFontFamilyStyle = STYLE_BOLD_ITALIC;
            }
            else {
                mTypefaceFontFamilyStyle = STYLE_NORMAL;
            }
            return this;
        }

        public Style setFontFamilyLang(String lang) {
            mTypefaceFontFamilyLang = lang;
            return this;
        }

        public Style setFontFamilyFallbackVariant(String variant) {
            mTypefaceFontFamilyFallbackVariant = variant;
            return this;
        }

        public Style setPixelSize(int width, int height) {
            // Setting a pixel size clears the point size, so at most one of the two pairs is
            // non-zero.
            mPixelWidth = width;
            mPixelHeight = height;
            mPointWidth = 0.0f;
            mPointHeight = 0.0f;
            return this;
        }

        public Style setPointSize(int width, int height) {
            // Integer point sizes are widened to float, so fractional point sizes cannot be set
            // through this method.
            mPointWidth = width;
            mPointHeight = height;
            mPixelWidth = 0;
            mPixelHeight = 0;
            return this;
        }

        public Style setTextColor(int color) {
            // Each 0..255 ARGB channel is scaled to 0.0..1.0 and stored in the order r, g, b, a.
            // For example, a channel of 0x80 becomes 128 / 255 ≈ 0.502.
            mTextColor[0] = Color.red(color) / 255.0f;
            mTextColor[1] = Color.green(color) / 255.0f;
            mTextColor[2] = Color.blue(color) / 255.0f;
            mTextColor[3] = Color.alpha(color) / 255.0f;
            return this;
        }

        public Style setTextAlign(int align) {
            mTextAlign = align;
            return this;
        }
    }

    /**
     * Defines supported modes defining how to render sprite in 3D world.
     */
    public enum RenderingMode {
        /**
         * Camera not used in rendering, this means that image size doesn't scale and aspect ratio
         * is always anchored to 3D world.
         */
        CAMERA_DISABLED,

        /** Camera used in rendering to keep perspective. */
        PERSPECTIVE,

        /** Camera used in rendering to keep orthogonal forward axis. */
        ORTHOGRAPHIC
    }

    /**
     * No text is set; the native object keeps its initial text.
     */
    public OrionText() {
        super(0x20000004);
    }

    /**
     * Creates a OrionText element with given text string
     *
     * @param text  text content.
     */
    public OrionText(String text) {
        super(0x20000004);
        setText(text);
    }

    /**
     * Creates a OrionText element with given text string and character style.
     *
     * @param text  text content.
     * @param style character style.
     */
    public OrionText(String text, Style style) {
        super(0x20000004);
        // The text is set before the style is applied.
        setText(text);
        setTextStyle(style);
    }

    /**
     * Set the text content.
     *
     * @param text  text content.
     */
    public void setText(String text) {
        nativeSetText(getOrionObjectID(), text);
    }

    /**
     * Set the text style, i.e. the font and its size.
     *
     * @param style character style.
     */
    public void setTextStyle(Style style) {
        // All typeface and size calls below carry no object id; only the color, align and commit
        // calls name this item. The global lock therefore covers every OrionText instance, not
        // just this one.
        synchronized (Style.class) {
            // Creating and committing a text style must not interleave between items, so
            // the whole sequence is done under a shared lock.
            nativeCreateTextStyle();
            // All three typeface sources are sent on every call and in this order, including ones
            // left at their "" defaults.
            nativeSetTypefaceFromAsset(style.mTypefaceAssetFilename);
            nativeSetTypefaceFromFile(style.mTypefaceFilePath);
            nativeSetTypefaceFromFontFamily(
                    style.mTypefaceFontFamily, style.mTypefaceFontFamilyStyle,
                    style.mTypefaceFontFamilyLang, style.mTypefaceFontFamilyFallbackVariant);
            // A pixel size takes precedence over a point size. When all four values are zero, no
            // size call is made at all. For example, setPointSize(12, 12) followed by
            // setPixelSize(0, 0) leaves every size at zero, so no size is sent.
            if ((style.mPixelWidth != 0) || (style.mPixelHeight != 0)) {
                nativeSetPixelSize(style.mPixelWidth, style.mPixelHeight);
            }
            else if ((style.mPointWidth != 0.0f) || (style.mPointHeight != 0.0f)) {
                nativeSetPointSize(style.mPointWidth, style.mPointHeight);
            }
            // The style color and alignment are always sent, so any earlier setTextColor or
            // setTextAlign on this item is overwritten by the style's values. These default to 0.0
            // in every channel and ALIGN_CENTER.
            nativeSetTextColor(
                    getOrionObjectID(),
                    style.mTextColor[0],
                    style.mTextColor[1],
                    style.mTextColor[2],
                    style.mTextColor[3]);
            nativeSetTextAlign(getOrionObjectID(), style.mTextAlign);
            nativeCommitTextStyle(getOrionObjectID());
        }
    }

    /**
     * Set text color.
     *
     * @param color Color value in ARGB format.
     */
    public void setTextColor(int color) {
        // This color goes straight to the native item and is not kept in any Style. A later
        // setTextStyle replaces it.
        float r = Color.red(color) / 255.0f;
        float g = Color.green(color) / 255.0f;
        float b = Color.blue(color) / 255.0f;
        float a = Color.alpha(color) / 255.0f;
        nativeSetTextColor(getOrionObjectID(), r, g, b, a);
    }

    /**
     * Set text alignment.
     *
     * @param align Defines text align. See ALIGN_-values for available options.
     */
    public void setTextAlign(int align) {
        nativeSetTextAlign(getOrionObjectID(), align);
    }

    /**
     * Sets the rendering mode.
     * @param renderingMode the target rendering mode.
     */
    public void setRenderingMode(RenderingMode renderingMode) {
        // As in OrionSprite, the ordinal is the native value, so the order of the constants
        // matters.
        nativeSetRenderingMode(getOrionObjectID(), renderingMode.ordinal());
    }


    private native void nativeSetRenderingMode(int objectID, int mode);

    private native void nativeCreateTextStyle();

    private native void nativeSetTypefaceFromAsset(String assetFilename);
    private native void nativeSetTypefaceFromFile(String filePath);
    private native void nativeSetTypefaceFromFontFamily(
            String familyName,
            int style,
            String lang,
            String fallbackVariant);

    private native void nativeSetPixelSize(int width, int height);
    private native void nativeSetPointSize(float width, float height);

    private native void nativeSetTextColor(int objectID, float r, float g, float b, float a);

    private native void nativeSetTextAlign(int objectID, int align);

    private native void nativeCommitTextStyle(int objectID);

    private native void nativeSetText(int objectID, String text);
}
