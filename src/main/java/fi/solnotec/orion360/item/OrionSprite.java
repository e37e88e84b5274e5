package fi.solnotec.orion360.item;

import fi.solnotec.math.Vec2F;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.controllable.DisplayClickable;
import fi.solnotec.orion360.controllable.WorldClickable;
import fi.solnotec.orion360.fx.OrionSpriteFX;

/**
 * OrionSprite is used to display a 2D image. It can be clicked both in world and display
 * coordinates.
 */
public class OrionSprite extends OrionViewportItem
        implements WorldClickable, DisplayClickable {

    /** Tag for logging */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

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

    /**
     * The URI starts as "" and is only replaced by non-null values, so getTextureURI never returns
     * null.
     */
    private String mTextureURI = "";
    private WorldClickable.Listener mWorldClickableListener = null;
    private DisplayClickable.Listener mDisplayClickableListener = null;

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

    public OrionSprite() {
        super(0x20000003);
        // The default constructor renders in PERSPECTIVE mode.
        setRenderingMode(RenderingMode.PERSPECTIVE);
    }

    public OrionSprite(RenderingMode renderingMode) {
        super(0x20000003);
        setRenderingMode(renderingMode);
    }

    /**
     * Returns the texture URI.
     */
    public String getTextureURI() {
        return mTextureURI;
    }

    /**
     * Sets the rendering mode.
     * @param renderingMode the target rendering mode.
     */
    public void setRenderingMode(RenderingMode renderingMode) {
        // The enum ordinal is the value sent to native code, so reordering or inserting
        // RenderingMode constants changes what an existing mode means. A null mode throws
        // NullPointerException.
        nativeSetRenderingMode(getOrionObjectID(), renderingMode.ordinal());
    }

    /**
     * Sets texture align mode.
     *
     * @param align Defines texture align. See ALIGN_-values for available options.
     */
    public void setTextureAlign(int align){
        // The align value is passed on unchecked. The ALIGN_ constants form a 3 x 3 grid numbered
        // row by row as row * 3 + column; for example, ALIGN_BOTTOM_RIGHT is 2 * 3 + 2 = 8.
        nativeSetTextureAlign(getOrionObjectID(), align);
    }

    /**
     * Sets the texture alignment from the given 3D translation vector.
     *
     * @param modelTranslation defines the translation vector.
     */
    public void setTextureAlign(Vec3F modelTranslation){
        // Unlike the null-tolerant setters of the base class, a null vector throws
        // NullPointerException here.
        nativeSetTextureAlignVector(getOrionObjectID(),
                modelTranslation.x, modelTranslation.y, modelTranslation.z);
    }

    /**
     * Sets the content URI.
     *
     * @param   textureURI texture file URI.
     */
    public void setTextureURI(String textureURI) {
        // A null URI is ignored, and the previously bound texture stays bound.
        if (textureURI != null) {
            mTextureURI = textureURI;
            nativeBindTexture(getOrionObjectID(), mTextureURI);
        }
    }

    /**
     * Binds the render FX to the sprite item.
     *
     * @param   fx  the target render FX.
     */
    public void bindFX(OrionSpriteFX fx) {
        // Passing null has the same effect as releaseFX; FX id 0 stands for "no FX".
        if (fx != null) {
            nativeBindFX(getOrionObjectID(), fx.getOrionObjectID());
        }
        else {
            releaseFX();
        }
    }

    /**
     * Releases a render FX from the sprite item.
     */
    public void releaseFX() {
        nativeBindFX(getOrionObjectID(), 0);
    }

    @Override
    public synchronized void setWorldClickableListener(WorldClickable.Listener listener) {
        mWorldClickableListener = listener;
    }

    @Override
    public synchronized void setDisplayClickableListener(DisplayClickable.Listener listener) {
        mDisplayClickableListener = listener;
    }

    @Override
    public synchronized void Java_onWorldClick(
            float dx, float dy, float cx, float cy, float cz,
            float wx, float wy, float wz, float mx, float my, float mz) {
        if (mWorldClickableListener != null) {
            mWorldClickableListener.onWorldClick(
                    new Vec2F(dx, dy),
                    new Vec3F(cx, cy, cz),
                    new Vec3F(wx, wy, wz),
                    new Vec3F(mx, my, mz));
        }
    }

    @Override
    public synchronized void Java_onWorldDoubleClick(
            float dx, float dy, float cx, float cy, float cz,
            float wx, float wy, float wz, float mx, float my, float mz) {
        if (mWorldClickableListener != null) {
            mWorldClickableListener.onWorldDoubleClick(
                    new Vec2F(dx, dy),
                    new Vec3F(cx, cy, cz),
                    new Vec3F(wx, wy, wz),
                    new Vec3F(mx, my, mz));
        }
    }

    @Override
    public synchronized void Java_onWorldLongClick(
            float dx, float dy, float cx, float cy, float cz,
            float wx, float wy, float wz, float mx, float my, float mz) {
        if (mWorldClickableListener != null) {
            mWorldClickableListener.onWorldLongClick(
                    new Vec2F(dx, dy),
                    new Vec3F(cx, cy, cz),
                    new Vec3F(wx, wy, wz),
                    new Vec3F(mx, my, mz));
        }
    }

    @Override
    public synchronized void Java_onDisplayClick(float dx, float dy) {
        // With no listener set, the event is dropped.
        if (mDisplayClickableListener != null) {
            mDisplayClickableListener.onDisplayClick(new Vec2F(dx, dy));
        }
    }

    @Override
    public synchronized void Java_onDisplayDoubleClick(float dx, float dy) {
        if (mDisplayClickableListener != null) {
            mDisplayClickableListener.onDisplayDoubleClick(new Vec2F(dx, dy));
        }
    }

    @Override
    public synchronized void Java_onDisplayLongClick(float dx, float dy) {
        if (mDisplayClickableListener != null) {
            mDisplayClickableListener.onDisplayLongClick(new Vec2F(dx, dy));
        }
    }

    private native void nativeSetRenderingMode(int objectID, int mode);

    private native void nativeSetTextureAlign(int objectID, int align);

    private native void nativeSetTextureAlignVector(int objectID, float x, float y, float z);

    private native void nativeBindTexture(int objectID, String textureURI);

    private native void nativeBindFX(int objectID, int fxID);
}
