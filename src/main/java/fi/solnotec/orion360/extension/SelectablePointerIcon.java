package fi.solnotec.orion360.extension;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec2F;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.OrionViewport;
import fi.solnotec.orion360.controllable.DisplayClickable;
import fi.solnotec.orion360.controllable.Rotateable;
import fi.solnotec.orion360.controllable.WorldClickable;
import fi.solnotec.orion360.controller.TouchClickListener;
import fi.solnotec.orion360.fx.PieTextureFilter;
import fi.solnotec.orion360.item.OrionSprite;
import fi.solnotec.orion360.item.OrionViewportItem;
import fi.solnotec.orion360.watcher.DirectionWatcher;

import java.util.LinkedList;
import java.util.List;

/**
 * Pointer sprite that supports gaze selections. By default will add sprite
 * and watcher to the fragment. Sprite can be disabled to show only the gaze
 * selection watcher. Supports animations that show frame-by-frame
 * incrementing selection process.
 */
public class SelectablePointerIcon extends OrionFragment.ExtensionBase {

    /** Class logging tag. */
    @SuppressWarnings("unused")
    public static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /** Listener that is called in the GL thread. */
    private Listener mGlThreadListener;

    /** Listener that is called in the UI thread. */
    private Listener mUiThreadListener;

    /** Sprite object that supports gaze selection. */
    private OrionSprite mSprite = null;

    /**
     * Rotation of the pie texture effect. Can be used to set randomized
     * initial angle on initialization. Use setPolarRotation to update.
     */
    private QuatF mRotation = new QuatF();

    /**
     * Position of the pie texture effect. Can be used to set randomized
     * initial angle on initialization. Use setPolarRotation to update.
     */
    private Vec3F mWorldTranslation = new Vec3F();

    /** Initial and maximum scales for the pointer icon. */
    private float mScaleBase = 0.1f;
    private float mScaleMax = 0.16f;

    /**
     * Amplitude of the attention animation. Effective only if
     * attention animation is enabled.
     */
    private float mAttentionAmplitude = 0.0f;

    /**
     * Period of the attention animation in frames. Effective only if
     * attention animation is enabled.
     */
    private float mAttentionPeriod = 0.0f;

    /** Number of frames when the UI element has been in focus/gazed. */
    private int mSelectionCount = 0;

    /** Number of frames watched element must be in focus to trigger selection. */
    private int mSelectionTrigger = 60; // frames

    /** For tracking attention animation sine. */
    private int mAttentionCount = 0;

    /** Frame count for a full selection focus animation. */
    private int mFocusAnimationLength = mSelectionTrigger;

    /** Watcher used to register pointer is over the sprite and fx. */
    private DirectionWatcher mWatcher = null;

    /** Range percentage for watcher. Multiplied by mScaleBase in bindWatcher(). */
    private float mWatcherRangePc = 1.0f;

    /** Watcher used to register the pointer is approaching the selectable object. */
    private DirectionWatcher mDistantWatcher = null;

    /** Range percentage for distant watcher. Should be > watcher percentage. */
    private float mDistantWatcherRangePc = 2.f;

    /** Lists which viewports render the pointer. */
    private List<OrionViewport> mViewports = new LinkedList<>();

    /** Pointer to be watched. */
    private OrionViewportItem mPointer = null;

    /** Set to true to execute sprite scale update at draw. */
    private boolean mIsAnimEnabled = true;

    /** Touch click controller for the sprite. */
    private TouchClickListener mClickListener = null;

    /** Texture based Pie effect for gaze selection. */
    private PieTextureFilter mPieFX = null;

    /** Sprite for pie effect. */
    private OrionSprite mPieSprite = null;

    /** Animation initial state. */
    private Vec2F mPieOrigin = new Vec2F(0.5f, 0.5f);

    /** Initial animation angles from. */
    private float mPieAnimAngle1From = 0.0f;
    private float mPieAnimAngle1To = 0.0f;
    private float mPieAnimAngle2From = 0.0f;
    private float mPieAnimAngle2To = 360.0f;

    /** Initial pie colors. */
    private int mPieAmpColorIn = Color.argb(255, 255, 255, 255);
    private int mPieAmpColorOut = Color.argb(0, 255, 255, 255);

    /** Sprite for focus effect. */
    private OrionSprite mFocusSprite = null;

    /** This scale will be used when the item is in focus. */
    private Vec3F mFocusFxScale = new Vec3F(1.5f, 1.5f, 1.5f);

    /** When true, the focus FX scale is relative to the pointer scale. */
    private boolean mFocusFxScaleIsRelative = false;

    /** If true and sprite has a texture, the sprite is rendered. */
    private boolean mIsSpriteEnabled = true;

    /** If true and a pointer is set, construct watcher. */
    private boolean mIsWatcherEnabled = true;

    /** If true and a pointer is set, construct distant watcher. */
    private boolean mIsDistantWatcherEnabled = true;

    /** If true and sprite or sprite textures can be found, construct pie FX. */
    private boolean mIsPieFxEnabled = true;

    /** If true, the rendered sprite will pulsate back and forth. */
    private boolean mIsAttentionFxEnabled = false;

    /** If true and sprite or sprite textures can be found, construct focus FX object. */
    private boolean mIsFocusFxEnabled = true;

    /** True while the pointer is over the element. */
    private boolean mIsFocused = false;

    /** Used to track sprite rendering. */
    private boolean mIsSpriteActive = false;

    /** Used to track watcher rendering. */
    private boolean mIsWatcherActive = false;

    /** Used to track distant watcher rendering. */
    private boolean mIsDistantWatcherActive = false;

    /** Used to track pie FX rendering. */
    private boolean mIsPieActive = false;

    /** Used to track focus FX rendering. */
    private boolean mIsFocusActive = false;

    /** Listens changes in viewport pointer direction. */
    private DirectionWatcher.Listener mDirectionListener = new DirectionWatcher.Listener() {
        @Override
        public void onDirectionWatchStatus(
                DirectionWatcher watcher,
                Rotateable watched,
                DirectionWatcher.Status status,
                Vec3F currentDirection,
                float angleDeg) {

            // IN and OUT change the selection count and then redraw. ENTER and EXIT only toggle
            // focus. Any other status redraws only to keep the attention pulse moving.
            if (status == DirectionWatcher.Status.IN) {
                onGazeSelectionIn();
                if (mIsAnimEnabled) {
                    updateAnimation();
                }
            } else if (status == DirectionWatcher.Status.OUT) {
                onGazeSelectionOut();
                if (mIsAnimEnabled) {
                    updateAnimation();
                }
            } else if (status == DirectionWatcher.Status.ENTER) {
                onGazeSelectionFocusGained();
            } else if (status == DirectionWatcher.Status.EXIT) {
                onGazeSelectionFocusLost();
            } else {
                if (mIsAttentionFxEnabled && mIsAnimEnabled) {
                    updateAnimation();
                }
            }
        }
    };

    /** Listens changes in viewport pointer direction. */
    private DirectionWatcher.Listener mDistantDirectionListener = new DirectionWatcher.Listener() {
        @Override
        public void onDirectionWatchStatus(
                DirectionWatcher watcher,
                Rotateable watched,
                DirectionWatcher.Status status,
                Vec3F currentDirection,
                float angleDeg) {

            // IN and OUT are ignored here. Only the crossing of the wider range matters.
            if (status == DirectionWatcher.Status.IN) {

            } else if (status == DirectionWatcher.Status.OUT) {

            } else if (status == DirectionWatcher.Status.ENTER) {
                // Swap watcher flags.
                mDistantWatcher.clearWatcherFlags(1);
                mDistantWatcher.setWatcherFlags(3);
                if (mGlThreadListener != null) {
                    mGlThreadListener.onGazeApproach();
                }
                if (mUiThreadListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is checked again on the main thread because it may have
                            // been replaced or cleared between posting and running.
                            if (mUiThreadListener != null) {
                                mUiThreadListener.onGazeApproach();
                            }
                        }
                    });
                }
            } else if (status == DirectionWatcher.Status.EXIT) {
                // Swap watcher flags.
                mDistantWatcher.setWatcherFlags(1);
                mDistantWatcher.clearWatcherFlags(3);
                if (mGlThreadListener != null) {
                    mGlThreadListener.onGazeRetreat();
                }
                if (mUiThreadListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mUiThreadListener != null) {
                                mUiThreadListener.onGazeRetreat();
                            }
                        }
                    });
                }
            }
        }
    };

    /** World click listener. */
    private WorldClickable.Listener mWorldClickListener = new WorldClickable.Listener() {
        @Override
        public void onWorldClick(Vec2F displayCoords, Vec3F cameraCoords, Vec3F worldCoords, Vec3F modelCoords) {
            if (mGlThreadListener != null) {
                mGlThreadListener.onClick();
            }
            if (mUiThreadListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiThreadListener != null) {
                            mUiThreadListener.onClick();
                        }
                    }
                });
            }
        }

        @Override
        public void onWorldDoubleClick(Vec2F displayCoords, Vec3F cameraCoords, Vec3F worldCoords, Vec3F modelCoords) {
            if (mGlThreadListener != null) {
                mGlThreadListener.onDoubleClick();
            }
            if (mUiThreadListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiThreadListener != null) {
                            mUiThreadListener.onDoubleClick();
                        }
                    }
                });
            }
        }

        @Override
        public void onWorldLongClick(Vec2F displayCoords, Vec3F cameraCoords, Vec3F worldCoords, Vec3F modelCoords) {
            if (mGlThreadListener != null) {
                mGlThreadListener.onLongClick();
            }
            if (mUiThreadListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiThreadListener != null) {
                            mUiThreadListener.onLongClick();
                        }
                    }
                });
            }
        }
    };

    /** Display click listener. */
    private DisplayClickable.Listener mDisplayClickListener = new DisplayClickable.Listener() {
        @Override
        public void onDisplayClick(Vec2F displayCoords) {
            if (mGlThreadListener != null) {
                mGlThreadListener.onClick();
            }
            if (mUiThreadListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiThreadListener != null) {
                            mUiThreadListener.onClick();
                        }
                    }
                });
            }
        }

        @Override
        public void onDisplayDoubleClick(Vec2F displayCoords) {
            if (mGlThreadListener != null) {
                mGlThreadListener.onDoubleClick();
            }
            if (mUiThreadListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiThreadListener != null) {
                            mUiThreadListener.onDoubleClick();
                        }
                    }
                });
            }
        }

        @Override
        public void onDisplayLongClick(Vec2F displayCoords) {
            if (mGlThreadListener != null) {
                mGlThreadListener.onLongClick();
            }
            if (mUiThreadListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiThreadListener != null) {
                            mUiThreadListener.onLongClick();
                        }
                    }
                });
            }
        }
    };

    /** Listens direction watch events. */
    public interface Listener {

        void onGazeSelectionFocusGained();

        void onGazeSelectionFocusLost();

        void onSelectionCountUpdate(int selectionCount);

        void onGazeSelectionTrigger();

        void onClick();

        void onDoubleClick();

        void onLongClick();

        void onGazeApproach();

        void onGazeRetreat();
    }

    /**
     * The rendering objects are created in initialize(), which onCreate runs. Setters that touch
     * sprites or watchers rely on that having happened.
     */
    public SelectablePointerIcon(OrionFragment parent) {
        super(parent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    /**
     * Each object gets a floating reference so that it stays alive until destroy clears it.
     */
    public void initialize() {
        Logger.logF();

        // Create objects.
        mSprite = new OrionSprite(OrionSprite.RenderingMode.PERSPECTIVE);
        mWatcher = new DirectionWatcher();
        mDistantWatcher = new DirectionWatcher();
        mPieFX = new PieTextureFilter();
        mPieSprite = new OrionSprite(OrionSprite.RenderingMode.PERSPECTIVE);
        mFocusSprite = new OrionSprite(OrionSprite.RenderingMode.PERSPECTIVE);

        // Mark objects floating for external management.
        mSprite.setFloatingReference(true);
        mWatcher.setFloatingReference(true);
        mDistantWatcher.setFloatingReference(true);
        mPieFX.setFloatingReference(true);
        mPieSprite.setFloatingReference(true);
        mFocusSprite.setFloatingReference(true);

        // Controls
        mClickListener = new TouchClickListener();

        // Listeners
        mSprite.setWorldClickableListener(mWorldClickListener);

        updateOrionObjects(); // Must be called after mSprite creation.
    }

    @Override
    public void onBindViewport(OrionViewport vp) {
        Logger.logF();
        super.onBindViewport(vp);
        // The viewport is added to the list first so that later bind calls reach it as well. Only
        // items that are already active are bound here.
        mViewports.add(vp);
        if (mIsSpriteActive) {
            vp.bindViewportItem(mSprite);
        }
        if (mIsPieActive) {
            vp.bindViewportItem(mPieSprite);
        }
        if (mIsFocusActive) {
            vp.bindViewportItem(mFocusSprite);
        }
        vp.bindController(mClickListener);
    }

    @Override
    public void onReleaseViewport(OrionViewport vp) {
        Logger.logF();
        super.onReleaseViewport(vp);
        if (mIsSpriteActive) {
            vp.removeViewportItem(mSprite);
        }
        if (mIsPieActive) {
            vp.removeViewportItem(mPieSprite);
        }
        if (mIsFocusActive) {
            vp.removeViewportItem(mFocusSprite);
        }
        vp.releaseController(mClickListener);
        // The viewport is removed from the list last, after its items and controller are released.
        mViewports.remove(vp);
    }

    /** Called when application UI is closed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }

    /** Call to free object resources. */
    public void destroy() {
        Logger.logF();

        // Mark objects not floating anymore to allow external management to free
        // object from the memory.
        mSprite.setFloatingReference(false);
        mWatcher.setFloatingReference(false);
        mDistantWatcher.setFloatingReference(false);
        mPieFX.setFloatingReference(false);
        mPieSprite.setFloatingReference(false);
        mFocusSprite.setFloatingReference(false);

        // Reset object state. Object will be actually deleted when the
        // references are removed from memory.
        setEnabled(false); // this will also release the bound objects
    }

    /** Reset the element to initial state without selections. */
    public void resetSelection() {
        synchronized (this) {
            mSelectionCount = 0;
        }
        // updateAnimation itself checks whether animation is enabled.
        updateAnimation();
    }

    /** Returns the polar rotation of the pie texture effect. */
    public QuatF getRotation() {
        return mRotation;
    }

    /** Returns the polar translation of the pie texture effect. */
    public Vec3F getWorldTranslation() {
        return mWorldTranslation;
    }

    /** Set polar rotation for the pie texture effect. */
    public void setPolarRotation(QuatF polarRotation) {

        // Create local copies to prevent callers updating object on the fly.
        mRotation = new QuatF(polarRotation);
        // The effect sits at unit distance along the rotated forward axis. An identity rotation
        // gives (0, 0, -1). Both watchers aim along this same vector.
        mWorldTranslation = new Vec3F(0f, 0f, -1f).rotate(mRotation);

        // Directional effects must synchronize translation, rotation and directional components.
        mSprite.setWorldTranslation(mWorldTranslation);
        mSprite.setRotation(mRotation);
        mPieSprite.setWorldTranslation(mWorldTranslation);
        mPieSprite.setRotation(mRotation);
        mFocusSprite.setWorldTranslation(mWorldTranslation);
        mFocusSprite.setRotation(mRotation);
        mWatcher.setWatchDirection(mWorldTranslation);
        mDistantWatcher.setWatchDirection(mWorldTranslation);
    }

    /** Set rotation for the pie texture effect. */
    public void setRotation(QuatF rotation) {
        // Unlike setPolarRotation, this does not change the watch directions.
        mRotation = new QuatF(rotation);
        mSprite.setRotation(mRotation);
        mPieSprite.setRotation(mRotation);
        mFocusSprite.setRotation(mRotation);
    }

    /** Set world translation for the pie texture effect. */
    public void setWorldTranslation(Vec3F translation) {
        // Watch directions are left unchanged here. Use setPolarRotation to keep the watchers
        // aimed at the sprite.
        mWorldTranslation = new Vec3F(translation);
        mSprite.setWorldTranslation(mWorldTranslation);
        mPieSprite.setWorldTranslation(mWorldTranslation);
        mFocusSprite.setWorldTranslation(mWorldTranslation);
    }

    /** Set the texture URI of the sprite. */
    public void setTextureURI(String textureURI) {
        mSprite.setTextureURI(textureURI);
        updateOrionObjects();
    }

    /** Set which render mode is used. */
    public void setRenderingMode(OrionSprite.RenderingMode mode) {
        mSprite.setRenderingMode(mode);
        mPieSprite.setRenderingMode(mode);
        mFocusSprite.setRenderingMode(mode);

        // Note: control bindings must be modified if rendering mode changed
        // after bindings have been made.
        if (mode == OrionSprite.RenderingMode.CAMERA_DISABLED) {
            // Exactly one click path is active at a time. Display clicks are used when the camera
            // is disabled, and world clicks otherwise.
            mSprite.setDisplayClickableListener(mDisplayClickListener);
            mSprite.setWorldClickableListener(null);
        } else {
            mSprite.setWorldClickableListener(mWorldClickListener);
            mSprite.setDisplayClickableListener(null);
        }
    }

    /**
     * Set the scale of sprite and pie texture. Default
     * values: base = 0.1f, max = 0.16f.
     */
    public void setScale(float scaleBase, float scaleMax) {
        synchronized (this) {
            mScaleBase = scaleBase;
            mScaleMax = scaleMax;
        }
        if (mIsAnimEnabled) {
            updateAnimation();
        }
    }

    /** Sets focus FX scale. */
    public void setFocusFxScale(Vec3F scale, boolean isRelative) {
        // The caller's vector is stored as given, without a copy. It is applied on the next
        // updateAnimation.
        mFocusFxScale = scale;
        mFocusFxScaleIsRelative = isRelative;
    }

    /**
     * Set range percentage for watcher. Multiplied by mScaleBase in bindWatcher().
     * Default value is 1.0f. Effective only if watchers are enabled.
     */
    public void setWatcherRangePercent(float percent) {
        mWatcherRangePc = percent;
    }

    /**
     * Set range percentage for distant watcher. Multiplied by mScaleBase in bindDistantWatcher().
     * Default value is 2.0f. Effective only if watchers are enabled.
     */
    public void setDistantWatcherRangePercent(float percent) {
        mDistantWatcherRangePc = percent;
    }

    /** Enable or disable the scale and FX animation updates. */
    public void setAnimationEnabled(boolean state) {
        mIsAnimEnabled = state;
    }

    /**
     * Set amount of selection frames.
     */
    public void setSelectionTrigger(int frameCount) {
        synchronized (this) {
            mSelectionTrigger = frameCount;
            if (mSelectionCount >= mSelectionTrigger && mSelectionCount > 0) {
                // A count at or above the new trigger is pulled to one below it, so the next IN fires.
                // For example, count 50 with a new trigger of 40 becomes 39, and the next IN
                // reaches 40.
                mSelectionCount = mSelectionTrigger - 1;
            }
        }
        if (mIsAnimEnabled) {
            updateAnimation();
        }
    }

    /**
     * Set frame count used in focus FX animation. Typically equals selection
     * trigger but can be smaller or even zero if focus FX is not used.
     */
    public void setFocusAnimationLength(int frameCount) {
        synchronized (this) {
            mFocusAnimationLength = frameCount;
            // The focus animation can never be longer than the trigger. It can still be shorter,
            // which makes getFocusAnimationProgress exceed 1.0.
            if (mFocusAnimationLength > mSelectionTrigger) {
                mFocusAnimationLength = mSelectionTrigger;
            }
        }
        if (mIsAnimEnabled) {
            updateAnimation();
        }
    }

    /** Set the texture of the pie FX sprite. */
    public void setPieFXTextureAsset(String assetFilename) {
        mPieSprite.setTextureURI(assetFilename);
        updateOrionObjects();
    }

    /** Set the texture of the focus FX sprite. */
    public void setFocusFXTextureAsset(String assetFilename) {
        mFocusSprite.setTextureURI(assetFilename);
        updateOrionObjects();
    }

    /**
     * Set sprite, watcher and distant watcher for this pointer.
     *
     * @param spriteAndWatcherEnabled Set true to enable all. False does the opposite.
     */
    public void setEnabled(boolean spriteAndWatcherEnabled) {
        setSpriteEnabled(spriteAndWatcherEnabled);
        setWatcherEnabled(spriteAndWatcherEnabled);
        setDistantWatcherEnabled(spriteAndWatcherEnabled);
    }

    /** Set sprite and watcher enabled. */
    public void setEnabled(boolean spriteEnabled, boolean watcherEnabled) {
        setSpriteEnabled(spriteEnabled);
        setWatcherEnabled(watcherEnabled);
        setDistantWatcherEnabled(watcherEnabled);
    }

    /** Set sprite and watcher enabled state. */
    public void setEnabled(boolean spriteEnabled, boolean watcherEnabled, boolean distantWatcherEnabled) {
        setSpriteEnabled(spriteEnabled);
        setWatcherEnabled(watcherEnabled);
        setDistantWatcherEnabled(distantWatcherEnabled);
    }

    /**
     * Set true to render this sprite. Releases rendering objects if param is false,
     * binds objects when state is true.
     */
    public void setSpriteEnabled(boolean enabled) {
        mIsSpriteEnabled = enabled;
        updateOrionObjects();
    }

    /** Returns true if icon visual effect is enabled. */
    public boolean isSpriteEnabled() {
        return mIsSpriteEnabled;
    }

    /** Returns true if watcher is enabled. */
    public boolean isWatcherEnabled() {
        return mIsWatcherEnabled;
    }

    /** Returns true if distant watcher is enabled. */
    public boolean isDistantWatcherEnabled() {
        return mIsDistantWatcherEnabled;
    }

    /**
     * Set true to enable the watcher. Releases the watcher if param is false,
     * binds it when state is true.
     */
    public void setWatcherEnabled(boolean enabled) {
        // A repeated value is ignored. Disabling the watcher drops any partial selection.
        if (mIsWatcherEnabled != enabled) {
            mIsWatcherEnabled = enabled;
            // If watcher is deactivated, object can not be kept selected
            if (!enabled) {
                mSelectionCount = 0;
            }
            updateOrionObjects();
        }
    }

    /**
     * Set true to enable the distant watcher. Releases the watcher if param is false,
     * binds it when state is true.
     */
    public void setDistantWatcherEnabled(boolean enabled) {
        // A repeated value is ignored, so no rebinding happens.
        if (mIsDistantWatcherEnabled != enabled) {
            mIsDistantWatcherEnabled = enabled;
            updateOrionObjects();
        }
    }

    /**
     * Enables/disables sprite pulsating. Pulsating will modify object
     * selection process.
     */
    public void setAttentionFXEnabled(boolean enabled) {
        synchronized (this) {
            if (mIsAttentionFxEnabled == enabled) {
                return;
            }
            mIsAttentionFxEnabled = enabled;
            if (enabled) {
                // Flag 0 is held on for as long as pulsing is enabled, because onGazeSelectionOut
                // skips clearing it in that case.
                mWatcher.setWatcherFlags(0);
            } else {
                mWatcher.clearWatcherFlags(0);
            }
        }
        if (mIsAnimEnabled) {
            updateAnimation();
        }
    }

    /**
     * Sets amplitude and period of attention FX pulses.
     */
    public void setAttentionFXParams(float amplitude, float period) {
        synchronized (this) {
            if (mAttentionAmplitude != amplitude) {
                mAttentionAmplitude = amplitude;
            }

            if (mAttentionPeriod != period) {
                mAttentionPeriod = period;
            }
        }
        if (mIsAnimEnabled) {
            updateAnimation();
        }
    }

    /** Set UI thread listener for this element. */
    public void setUiThreadListener(Listener listener) {
        mUiThreadListener = listener;
    }

    /** Set GL thread listener for this element. */
    public void setGlThreadListener(Listener listener) {
        mGlThreadListener = listener;
    }

    /** Set up the pointer to be watched. */
    public void setPointer(OrionViewportItem item) {
        // Both watchers are moved from the old pointer to the new one before objects are
        // re-evaluated. A null pointer leaves the watchers released.
        if (mPointer != item) {
            if (mPointer != null) {
                if (mWatcher != null) {
                    mWatcher.releaseWatchedObject(mPointer);
                }
                if (mDistantWatcher != null) {
                    mDistantWatcher.releaseWatchedObject(mPointer);
                }
            }
            mPointer = item;
            mWatcher.bindWatchedObject(mPointer);
            mDistantWatcher.bindWatchedObject(mPointer);
            updateOrionObjects();
        }
    }

    /** Update sprite, watcher and pie FX objects. */
    private void updateOrionObjects() {

        // If the fragment, activity or context is not ready, everything is released. A later call
        // rebinds once the conditions hold.
        boolean envReady = mIsFragmentCreated
                && mFragment != null
                && mFragment.getActivity() != null
                && OrionContext.isReady();

        // Update sprite.
        if (envReady && mIsSpriteEnabled && mSprite.getTextureURI().length() > 0) {
            bindSprite();
        } else {
            releaseSprite();
        }

        // Update watcher.
        if (envReady && mIsWatcherEnabled && mPointer != null) {
            bindWatcher();
        } else {
            releaseWatcher();
        }

        // Update distant watcher.
        if (envReady && mIsDistantWatcherEnabled && mPointer != null) {
            bindDistantWatcher();
        } else {
            releaseDistantWatcher();
        }

        // Update pie FX.
        if (envReady && mIsSpriteEnabled && mIsWatcherEnabled && mIsPieFxEnabled &&
                mPieSprite.getTextureURI().length() > 0) {
            bindPieFX();
        } else {
            releasePieFX();
        }

        // Update focus FX.
        if (envReady && mIsSpriteEnabled && mIsWatcherEnabled && mIsFocusFxEnabled && mIsFocused &&
                mFocusSprite.getTextureURI().length() > 0) {
            bindFocusFX();
        } else {
            releaseFocusFX();
        }
    }

    /** Binds sprite to draw. */
    private void bindSprite() {
        if (mIsSpriteActive) {
            return;
        }

        // Set rotation to override default before any element is rendered.

        mSprite.setWorldTranslation(mWorldTranslation);
        mSprite.setRotation(mRotation);
        mSprite.setTextureAlign(4);

        // The scale is set before the sprite first reaches a viewport, so it never draws at a
        // stale size.
        if (mIsAnimEnabled) {
            updateAnimation();
        }

        // Make sure sprite gets rendered in all viewports that are bound to this object.
        for (OrionViewport vp : mViewports) {
            // The sprite is bound to every viewport seen so far. Viewports bound later get it in
            // onBindViewport.
            vp.bindViewportItem(mSprite);
        }
        mClickListener.bindControllable(mSprite);
        mIsSpriteActive = true;
    }

    /** Activates watcher. */
    private void bindWatcher() {
        if (mIsWatcherActive) {
            return;
        }

        mWatcher.setWatchDirection(mWorldTranslation);

        // Set active range to percent of selection scale.
        float range = (float) Math.atan(mScaleBase * mWatcherRangePc);
        // The range is an angle whose tangent is the scaled base size. With base 0.1 and percent
        // 1.0, atan(0.1) is about 0.0997 rad (5.7°). A new scale or percent only takes effect on
        // the next activation, because an active watcher returns early above.
        mWatcher.setWatchDirectionRangeRad(range);
        // Each activation starts from this fixed flag set, whatever state earlier focus swaps left
        // behind.
        mWatcher.resetWatcherFlags(2, 0, 1, 3);
        mWatcher.bindWatchedObject(mPointer);
        mWatcher.setListener(mDirectionListener);

        // Activated through the fragment.
        mFragment.bindWatcher(mWatcher);
        mIsWatcherActive = true;
    }

    /** Activates distant watcher. */
    private void bindDistantWatcher() {
        if (mIsDistantWatcherActive) {
            return;
        }

        mDistantWatcher.setWatchDirection(mWorldTranslation);

        // Set active range to percent of selection scale.
        float range = (float) Math.atan(mScaleBase * mDistantWatcherRangePc);
        // With base 0.1 and the default 2.0, atan(0.2) is about 0.197 rad (11.3°), a wider cone
        // than the selection watcher.
        mDistantWatcher.setWatchDirectionRangeRad(range);
        // As with the main watcher, every activation starts from the same flag set.
        mDistantWatcher.resetWatcherFlags(1, 3);
        mDistantWatcher.bindWatchedObject(mPointer);
        mDistantWatcher.setListener(mDistantDirectionListener);

        // Activated through the fragment.
        mFragment.bindWatcher(mDistantWatcher);
        mIsDistantWatcherActive = true;
    }

    /**  Sets up pie FX and prepares object for drawing. */
    private void bindPieFX() {
        if (mIsPieActive) {
            return;
        }

        // Sets settings for PieTextureFx. Must be set before it is bound to sprite.
        mPieFX.setPieOrigin(mPieOrigin);
        mPieFX.setAnimAngle1(mPieAnimAngle1From, mPieAnimAngle1To);
        mPieFX.setAnimAngle2(mPieAnimAngle2From, mPieAnimAngle2To);
        mPieFX.setAmpColorIn(mPieAmpColorIn);
        mPieFX.setAmpColorOut(mPieAmpColorOut);

        // Set rotation to override default before any element is rendered.

        mPieSprite.setWorldTranslation(mWorldTranslation);
        mPieSprite.setRotation(mRotation);
        mPieSprite.setTextureAlign(4);

        // The animation progress and scale are applied before the FX is attached and drawn.
        if (mIsAnimEnabled) {
            updateAnimation();
        }
        mPieSprite.bindFX(mPieFX);

        for (OrionViewport vp : mViewports) {
            vp.bindViewportItem(mPieSprite);
        }
        mIsPieActive = true;
    }

    /** Sets up focus FX. */
    private void bindFocusFX() {
        if (mIsFocusActive) {
            return;
        }

        mFocusSprite.setWorldTranslation(mWorldTranslation);
        mFocusSprite.setRotation(mRotation);
        mFocusSprite.setTextureAlign(4);

        if (mIsAnimEnabled) {
            updateAnimation();
        }
        for (OrionViewport vp : mViewports) {
            vp.bindViewportItem(mFocusSprite);
        }
        mIsFocusActive = true;
    }

    /** Removes sprite from viewports and releases its controls. */
    private void releaseSprite() {
        if (mIsSpriteActive) {
            for (OrionViewport vp : mViewports) {
                vp.removeViewportItem(mSprite);
            }
            // The controls are released together with the viewports, so clicks stop once the
            // sprite is hidden.
            mClickListener.releaseControllable(mSprite);
            mIsSpriteActive = false;
        }
    }

    /** Releases the watcher from the fragment. */
    private void releaseWatcher() {
        if (mIsWatcherActive) {

            // Deactivated through the fragment.
            mFragment.releaseWatcher(mWatcher);
            mIsWatcherActive = false;
        }
    }

    /** Releases the distant watcher from the fragment. */
    private void releaseDistantWatcher() {
        if (mIsDistantWatcherActive) {

            // Deactivated through the fragment.
            mFragment.releaseWatcher(mDistantWatcher);
            mIsDistantWatcherActive = false;
        }
    }

    /** Release pie texture FX. */
    private void releasePieFX() {
        if (mIsPieActive) {
            for (OrionViewport vp : mViewports) {
                vp.removeViewportItem(mPieSprite);
            }
            mPieSprite.releaseFX();
            mIsPieActive = false;
        }
    }

    /** Release focus FX object. */
    private void releaseFocusFX() {
        if (mIsFocusActive) {
            for (OrionViewport vp : mViewports) {
                vp.removeViewportItem(mFocusSprite);
            }
            mIsFocusActive = false;
        }
    }

    /**
     * Handles triggering and enables watchOut-mode when element
     * receives focus.
     */
    private void onGazeSelectionIn() {
        boolean enableWatchOut = false;
        boolean trigger = false;
        synchronized (this) {
            // Only the first IN of a dwell (count still 0 before the increment) turns on flag 0.
            // The matching clear happens in onGazeSelectionOut once the count has drained back to
            // 0.
            if (mSelectionCount == 0) {
                enableWatchOut = true;
            }

            // Iterate selection count to max, reset and trigger when it's over.
            if (mSelectionCount < mSelectionTrigger) {
                // IN and OUT move the count one step each, so focus decays instead of resetting.
                // For example, 40 IN events followed by 10 OUT events leave 30, and 30 more IN
                // events reach a trigger of 60.
                mSelectionCount++;
                // The GL listener runs while the lock on this object is held. The UI listener gets
                // a copy of the count taken now, not the live field.
                if (mGlThreadListener != null) {
                    mGlThreadListener.onSelectionCountUpdate(mSelectionCount);
                }
                if (mUiThreadListener != null) {
                    final int selectionCount = mSelectionCount;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mUiThreadListener != null) {
                                mUiThreadListener.onSelectionCountUpdate(selectionCount);
                            }
                        }
                    });
                }
                // Count is set back to 0 before the listeners fire, so the updateAnimation that
                // follows an IN event on the trigger frame draws progress 0, not 1. A trigger of
                // zero or less never fires because the increment above is never reached.
                if (mSelectionTrigger > 0 && mSelectionCount == mSelectionTrigger) {
                    mSelectionCount = 0;
                    trigger = true;
                }
            }
        }

        // Activate watchOut-flags to catch the moment we exit from the selectable item.
        if (enableWatchOut) {
            mWatcher.setWatcherFlags(0);
        }

        // Trigger event.
        if (trigger) {
            if (mGlThreadListener != null) {
                mGlThreadListener.onGazeSelectionTrigger();
            }
            if (mUiThreadListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUiThreadListener != null) {
                            mUiThreadListener.onGazeSelectionTrigger();
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles watchOut destruction.
     */
    private void onGazeSelectionOut() {
        boolean disableWatchOut = false;
        synchronized (this) {
            // The count never drops below 0. OUT at zero only requests the flag clear.
            if (mSelectionCount > 0) {
                mSelectionCount--;
                if (mSelectionCount == 0) {
                    disableWatchOut = true;
                }
            } else {
                disableWatchOut = true;
            }
        }
        if (disableWatchOut) {
            // While attention FX is on, flag 0 stays set even when the count reaches 0.
            // setAttentionFXEnabled(false) is the place that clears it.
            if (!mIsAttentionFxEnabled){
                mWatcher.clearWatcherFlags(0);
            }
        }
    }

    /**
     * Called when the element receives focus, i.e., when mouse pointer
     * is over the element.
     * <p></p>
     * Note that method modifies ENTER and EXIT flags so should only be
     * called from onDirectionWatchStatus event.
     */
    private void onGazeSelectionFocusGained() {
        // The flag must be set before updateOrionObjects so that the focus sprite is bound in this
        // same call.
        mIsFocused = true;
        updateOrionObjects();
        mWatcher.clearWatcherFlags(1);
        mWatcher.setWatcherFlags(3);
        if (mGlThreadListener != null) {
            mGlThreadListener.onGazeSelectionFocusGained();
        }
        if (mUiThreadListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mUiThreadListener != null) {
                        mUiThreadListener.onGazeSelectionFocusGained();
                    }
                }
            });
        }
    }

    /**
     * Called when the element loses focus, i.e., when the mouse pointer
     * is not over the element anymore.
     * <p></p>
     * Note that method modifies ENTER and EXIT flags so should only be
     * called from onDirectionWatchStatus event.
     */
    private void onGazeSelectionFocusLost() {
        // The flag is cleared first so that updateOrionObjects removes the focus sprite.
        mIsFocused = false;
        updateOrionObjects();
        mWatcher.setWatcherFlags(1);
        mWatcher.clearWatcherFlags(3);
        if (mGlThreadListener != null) {
            mGlThreadListener.onGazeSelectionFocusLost();
        }
        if (mUiThreadListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mUiThreadListener != null) {
                        mUiThreadListener.onGazeSelectionFocusLost();
                    }
                }
            });
        }
    }

    /**
     * Update scale of visual effects and their animation offsets.
     */
    private void updateAnimation() {
        // Runs from the watcher callbacks and from setters on other threads. The count is read
        // through synchronized getters.
        if (mIsAnimEnabled) {

            // Resolve scale using base size, max size and animation progress.
            float focusFXProgress = getFocusAnimationProgress();
            float newScale = mScaleBase + (mScaleMax - mScaleBase) * focusFXProgress;
            // The attention pulse is relative to the current scale. With amplitude 0.2, a scale of
            // 0.13 and pulse progress 1.0, the result is 0.13 + 0.2 * 0.13 = 0.156.
            newScale += mAttentionAmplitude * newScale * getAttentionAnimationProgress();
            // The cap also limits a short focus animation. With length 30, trigger 60 and count
            // 45, progress is 1.5 and the scale is 0.1 + 0.06 * 1.5 = 0.19, which is cut back to
            // 0.16.
            newScale = Math.min(mScaleMax, newScale);

            Vec3F newScaleVec = new Vec3F(newScale, newScale, newScale);

            // Update scales.
            mSprite.setScale(newScaleVec);
            mPieSprite.setScale(newScaleVec);

            // Update FX animation offsets.
            float pieFXProgress = getPieAnimationProgress();
            mPieFX.setAnimationProgress(pieFXProgress);

            if (mFocusFxScaleIsRelative) {
                // In relative mode the focus sprite follows the pointer scale. For example, 1.5 ×
                // 0.13 gives 0.195 on each axis.
                mFocusSprite.setScale(mFocusFxScale.multiply(newScale));
            } else {
                mFocusSprite.setScale(mFocusFxScale);
            }
        }
    }

    /**
     * Returns gaze selection focus animation progress. Value is not less
     * than 0.0, and may be larger than 1.0 when the focus animation length is
     * shorter than the selection trigger.
     *
     * @return Dwell progress of this sprite. Value is not capped, i.e., can be larger than 1.0.
     */
    private synchronized float getFocusAnimationProgress() {
        float progress = 0.0f;
        if (mFocusAnimationLength > 0) {
            // A length of zero or less gives 0. For example, count 45 with length 60 gives 0.75.
            progress = mSelectionCount / (float) mFocusAnimationLength;
        }
        return progress;
    }

    /**
     * Returns dwell icon animation offset. Offset value is in the range [0.0f, 1.0f]
     * and value of 1.0f means it has reached maximum dwell time animation offset.
     *
     * @return Dwell animation progress of this sprite, in range [0.0f, 1.0f].
     */
    private synchronized float getPieAnimationProgress() {
        float progress = 0.0f;
        if (mSelectionTrigger > 0) {
            // For example, count 30 with trigger 60 gives 0.5. A trigger of zero or less leaves
            // the pie at 0.
            progress = mSelectionCount / (float) mSelectionTrigger;
        }
        return progress;
    }

    /**
     * Returns the progress of current pulse of the attention icon.
     */
    private synchronized float getAttentionAnimationProgress() {
        float progress = 0.0f;
        if (mIsAttentionFxEnabled && mSelectionCount <= 0 && mAttentionPeriod > 0) {
            mAttentionCount++;
            // The phase counter advances on every call, so the pulse speed follows how often
            // updateAnimation runs, including runs triggered by setters. With period 60, count 15
            // gives sin(π/2) = 1 and progress 1.0, count 45 gives 0.0, and count 60 gives 0.5.
            // Pulsing only happens while no selection is counting (mSelectionCount <= 0).
            progress = (float) Math.sin(2.0 * Math.PI * mAttentionCount / mAttentionPeriod);
            progress = (progress + 1f) / 2f;
        }
        return progress;
    }
}
