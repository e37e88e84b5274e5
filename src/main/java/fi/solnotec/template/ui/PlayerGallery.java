package fi.solnotec.template.ui;

import android.content.Context;
import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.extension.SelectablePointerIcon;
import fi.solnotec.orion360.item.OrionViewportItem;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a list of carousel items for the player.
 */
public class PlayerGallery {

    // Log tag for debugging
    protected static final String TAG = PlayerGallery.class.getSimpleName();

    // Visualization settings
    private static final float GAZE_SELECTION_WATCHER_RANGE_PC = 0.5f; // from the visible cone
    /**
     * These sizes are passed to setScale as the first and second argument. The position factor
     * only takes effect when seedElevation is not zero.
     */
    private static final float GAZE_SELECTION_POSITION_SCALEF = 0.3f;
    private static final float GAZE_SELECTION_MAX_SCALE = 0.3f;
    private static final float GAZE_SELECTION_BASE_SCALE = 0.3f;
    private static final String GAZE_SELECTION_FOCUS_ASSET = "asset://noframe_glow_blue.png";
    private static final String GAZE_SELECTION_PIE_ASSET = "asset://progress_444_5.png";
    private static final int GAZE_SELECTION_MAX = 120;
    /**
     * Scale of the focus glow relative to the icon. It is a little wider and taller than the icon
     * and flat in depth.
     */
    private static final Vec3F mFocusFxScale = new Vec3F(1.27f, 1.3f, 1.0f);
    private static final String GAZE_SELECTION_DEFAULT_ASSET = "asset://default_cover.jpg";

    // The activity context
    protected Context mContext;

    // The parent fragment
    protected PlayerFragment mParent;

    // The gallery model based on the Application's gallery
    protected Gallery mGallery;

    // The gallery UI elements
    protected LinkedHashMap<GalleryItem, SelectablePointerIcon> mViews;

    // Listens to user interactions with the gallery items
    protected GalleryListener mListener;

    // View pointer
    protected OrionViewportItem mPointer;

    // Flag indicating whether the magic port is currently shown
    protected boolean mIsVisible = false;

    // The layout state of the carousel
    private int mRowCount = 0;
    private int mColCount = 0;
    private int mCurrentRow = 0;
    private int mCurrentCol = 0;
    double mYawStep = Math.PI / 4;
    float mElevationStep = 0.46f;

    // Brand logo
    private SelectablePointerIcon mBrandLogo;

    /**
     * Create default models and views
     */
    public PlayerGallery(PlayerFragment parent) {
        Logger.logF();
        mParent = parent;

        // Magic port model and view lists
        mGallery = MyApplication.getInstance().getGallery();
        // Insertion order is kept so that carousel slot i follows the order returned by getAll().
        // Items that are equal as map keys share a single view.
        mViews = new LinkedHashMap<GalleryItem, SelectablePointerIcon>();

        // Create gallery views
        Collection<GalleryItem> galleryItems = mGallery.getAll();
        for (GalleryItem item: galleryItems) {
            // Views are only allocated here. Texture, pointer, position and listener are set later
            // in createItems().
            SelectablePointerIcon view = new SelectablePointerIcon(mParent);
            mViews.put(item, view);
        }

        // App logo
        mBrandLogo = new SelectablePointerIcon(mParent);
    }

    /* Public methods
     */

    /**
     Sets listener for gallery item interaction events.

     @param listener the listener for gallery item interaction events
     */
    public void setListener(GalleryListener listener) {
        Logger.logF();
        mListener = listener;
    }

    /**
     * Checks whether the magic port is shown or not.
     *
     * @return true if the magic port is shown
     */
    public boolean isVisible() {
        Logger.logF();
        return mIsVisible;
    }

    /**
     * Toggles the magic port; shows if hidden and hides if shown.
     */
    public void toggleVisibility() {
        Logger.logF();
        if (mIsVisible) {
            hide();
        } else {
            show();
        }
    }


    /**
     * Shows the magic port.
     */
    public void show() {
        Logger.logF();
        if(!mIsVisible) {
            mIsVisible = true;

            // Enable magic port
            Collection<SelectablePointerIcon> views = mViews.values();
            int maxItems = MyApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.video_carousel_items_per_row)
                    * MyApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.video_carousel_max_rows);
            int shown = 0;
            for (SelectablePointerIcon view : views) {
                if (shown++ >= maxItems) {
                    break;
                }
                view.setEnabled(true);
            }
            //If we use only one row, show the brand logo, too
            if(mRowCount == 1){
                // The logo shows only when the carousel has a single row. With an empty gallery
                // the row count still comes out as 1.
                mBrandLogo.setEnabled(true);
            }
        }
    }

    /**
     * Hides the magic port.
     */
    public void hide() {
        Logger.logF();
        if(mIsVisible) {
            mIsVisible = false;
            // Disable magic port
            Collection<SelectablePointerIcon> views = mViews.values();
            for (SelectablePointerIcon view : views) {
                view.setEnabled(false);
            }
            // The logo is disabled whatever the row count is.
            mBrandLogo.setEnabled(false);
        }
    }

    /**
     * Creates magic port items.
     *
     * @param pointer the pointer of the Orion viewport
     */
    public void createItems(OrionViewportItem pointer) {
        Logger.logF();
        mPointer = pointer;
        // mPointer must be stored first, because createItemViews() hands it to every view and to
        // the logo.
        createItemViews();
    }

    /**
     * Creates magic port item views. Called when the magic port items are created.
     */
    protected void createItemViews() {
        Logger.logF();

        // Create item views
        for (Map.Entry<GalleryItem, SelectablePointerIcon> entry : mViews.entrySet()) {
            // This must run before the positioning loop. updateItemView() resets each rotation to
            // zero and disables the view. It leaves mIsVisible as it is, so if called while shown,
            // show() then returns without re-enabling anything.
            updateItemView(entry.getKey(), entry.getValue());
        }
        // How many items per row do we have?
        int itemsPerRow = MyApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.video_carousel_items_per_row);
        int maxRows = MyApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.video_carousel_max_rows);
        int galleryItemsCount = mViews.size();
        int maxItems = itemsPerRow * maxRows;
        // This is the number of rows needed, rounded up and capped at maxRows. For example, 10
        // items at 4 per row give 9 / 4 + 1 = 3. Zero items give -1 / 4 + 1 = 1, because integer
        // division truncates toward zero.
        mRowCount = Math.min(maxRows, (galleryItemsCount - 1) / itemsPerRow + 1);
        // This is the fill of the last row. 10 % 4 = 2, and a remainder of 0 means the last row is
        // full.
        mColCount = galleryItemsCount % itemsPerRow;
        if (mColCount == 0){
            mColCount = itemsPerRow;
        }
        // Each row spans a full circle. For example, 4 per row gives a step of PI / 2.
        mYawStep = 2 * Math.PI / itemsPerRow;
        // This yaw offset, shared by all rows, centres the last row's items on yaw zero. With 3
        // items and 8 per row, (2 / 2) steps gives -step, 0 and +step.
        double seedOrientation = -(((galleryItemsCount-1) % itemsPerRow) / 2.0f) * mYawStep;
        double seedElevation = 0;

        // Set views at positions according to polar rotations
        List<SelectablePointerIcon> list = new ArrayList<SelectablePointerIcon>(mViews.values());
        // Apply polar rotations to the carousel items
        for (int i = 0; i < Math.min(galleryItemsCount, maxItems); ++i) {

            // Items past itemsPerRow * maxRows are never positioned and keep the zero rotation set
            // in updateItemView().
            SelectablePointerIcon view = list.get(i);
            mCurrentRow = mRowCount / 2;
            mCurrentCol = 0;

            // i / itemsPerRow is the row and raises elevation by mElevationStep radians per row. i
            // % itemsPerRow is the column.
            QuatF q = QuatF.fromEulerAnglesZXY(0.0, (float) (seedElevation + i / itemsPerRow * mElevationStep), (float) (seedOrientation + i % itemsPerRow * mYawStep));

            view.setPolarRotation(q);
            // The factor grows with a row's distance from the middle row, scaled by seedElevation.
            // While seedElevation is 0, it is always 1.
            float elevationFactor = (float) Math.max(0.0, 1 + Math.abs((i / itemsPerRow) - (mRowCount - 1) / 2.0f) * seedElevation * GAZE_SELECTION_POSITION_SCALEF);
            view.setScale(GAZE_SELECTION_MAX_SCALE * elevationFactor, GAZE_SELECTION_BASE_SCALE * elevationFactor);
        }

        // The logo sits 22 degrees up. This variant takes degrees, while the carousel uses
        // radians.
        mBrandLogo.setPolarRotation(QuatF.fromEulerAnglesZXYDeg(0.0f,22.0f,0.0f));
        mBrandLogo.setTextureURI("asset://brand_logo.png");
        mBrandLogo.setScale(0.2f,0.2f);
        mBrandLogo.setPointer(mPointer);
        // The logo starts hidden. show() enables it.
        mBrandLogo.setEnabled(false);

    }

    /**
     * Sets the content of the given view.
     * @param item the data model
     * @param view the UI element
     * @return The given UI element
     */
    protected SelectablePointerIcon updateItemView(final GalleryItem item, SelectablePointerIcon view) {

        Logger.logF();

        // Preliminaries
        view.setPolarRotation(QuatF.fromEulerAnglesZXYDeg(0.0f, 0.0f, 0.0f));
        view.setWatcherRangePercent(GAZE_SELECTION_WATCHER_RANGE_PC);

        // Texture
        boolean fallbackCover = true;
        // A null URI or an empty string falls back to the bundled default cover.
        Uri coverUri = item.getGalleryItemDefaultThumbnailImageUri();
        if(coverUri != null) {
            String galleryItemThumbnailImageUrl = coverUri.toString();
            if(galleryItemThumbnailImageUrl.length() > 0) {
                // The URI's string form is used as a local path under the file scheme.
                view.setTextureURI("file://" + galleryItemThumbnailImageUrl);
                fallbackCover = false;
            }
        }
        if (fallbackCover){
            view.setTextureURI(GAZE_SELECTION_DEFAULT_ASSET);
        }
        view.setPieFXTextureAsset(GAZE_SELECTION_PIE_ASSET);
        view.setFocusFXTextureAsset(GAZE_SELECTION_FOCUS_ASSET);
        view.setScale(GAZE_SELECTION_MAX_SCALE, GAZE_SELECTION_BASE_SCALE);
        view.setFocusFxScale(mFocusFxScale, true);
        view.setSelectionTrigger(GAZE_SELECTION_MAX);

        // Pointer
        view.setPointer(mPointer);

        // Click handling
        view.setUiThreadListener(new SelectablePointerIcon.Listener() {

            @Override
            public void onClick() {
            }

            @Override
            public void onDoubleClick() {
            }

            @Override
            public void onLongClick() {
            }

            @Override
            public void onGazeSelectionFocusGained() {
                Logger.logD(TAG, "Gaze focus gained: " + item.toString());
                if (mListener != null) {
                    mListener.onGalleryItemFocused(item);
                }
            }

            @Override
            public void onGazeSelectionFocusLost() {
                Logger.logD(TAG, "Gaze focus lost: " + item.toString());
                if (mListener != null) {
                    // Passing null tells the listener that no item has focus.
                    mListener.onGalleryItemFocused(null);
                }
            }

            @Override
            public void onGazeSelectionTrigger() {
                Logger.logD(TAG, "Gaze select: " + item.toString());
                if (mListener != null) {
                    // mListener is read when the event fires, so a listener set after
                    // createItems() still receives events.
                    mListener.onGalleryItemSelected(item);
                }
            }

            @Override
            public void onGazeApproach() {
            }

            @Override
            public void onGazeRetreat() {
            }

            @Override
            public void onSelectionCountUpdate(int count) {
            }
        });

        // Initialize view state
        view.setEnabled(false);
        // Views start disabled until show() is called.
        return view;
    }
}
