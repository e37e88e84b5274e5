package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.util.Size;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base class can be used to streamline implementations.
 */
public abstract class GalleryItemBase implements GalleryItem {

    /**
     * Tag passed to the logger by this base class.
     */
    protected static final String TAG = GalleryItemBase.class.getSimpleName();

    /**
     * Content ID
     */
    protected int mGalleryItemId = -1;

    /**
     * URI for the default content
     */
    protected Uri mGalleryItemDefaultContentUri = null;

    /**
     * URIs (Uri) for all the content variants with options (Map)
     */
    protected List<Map> mGalleryItemContentVariants = null;

    /**
     * Content title
     */
    protected String mGalleryItemTitle = null;

    /**
     * Content description
     */
    protected String mGalleryItemDescription = null;

    /**
     * Content author
     */
    protected String mGalleryItemAuthor = null;

    /**
     * Content copyright
     */
    protected String mGalleryItemCopyright = null;

    /**
     * Content creation date
     */
    protected Date mGalleryItemCreationDate = null;

    /**
     * Default playing length in milliseconds
     */
    protected int mGalleryItemDefaultLengthMs = -1;

    /**
     * Default resolution in pixels
     */
    protected Size mGalleryItemDefaultResolutionPixels = null;

    /**
     * Default file size in bytes
     */
    protected long mGalleryItemDefaultSizeBytes = -1;

    /**
     * Default thumbnail image
     */
    protected Uri mGalleryItemDefaultThumbnailImageUri = null;

    /**
     * All thumbnail image variants
     */
    protected List<Map> mGalleryItemThumbnailImageVariants = null;

    /**
     * Default holdframe image
     */
    protected Uri mGalleryItemDefaultHoldframeImageUri = null;

    /**
     * All holdframe image variants
     */
    protected List<Map> mGalleryItemHoldframeImageVariants = null;

    /**
     * Availability time range for accessing this item
     */
    protected Map mGalleryItemAvailabilityVariant = null;

    /**
     * Available IAP items related to the gallery item
     */
    protected List<IapItem> mGalleryItemIapItems = null;

    /**
     * Initialize with empty content
     */
    public GalleryItemBase() {
        Logger.logF();
        // Only the content variants start as an empty list. The thumbnail and holdframe variant
        // lists, the availability map and the IAP items start as null. Callers must null-check
        // those but not this one, unless a subclass assigns null.
        mGalleryItemContentVariants = new ArrayList<>();
    }

    /**
     * Get unique identifier for this item.
     * @return Unique identifier for differentiating between items.
     */
    @Override
    public int getGalleryItemId() {
        Logger.logF();
        // Stays -1 until a subclass assigns an ID, so unassigned items are indistinguishable by
        // ID.
        return mGalleryItemId;
    }

    /**
     * Get default / fallback content source.
     * @return Reference to default GalleryItem content
     */
    @Override
    public Uri getGalleryItemDefaultContentUri() {
        Logger.logF();
        // Null until a subclass assigns it.
        return mGalleryItemDefaultContentUri;
    }

    /**
     * Get all content variant sources.
     * @return List of URIs (Uri) with options (Map)
     */
    @Override
    public List<Map> getGalleryItemContentVariants() {
        Logger.logF();
        // Returns the live list. Adding to it changes this item's variants directly.
        return mGalleryItemContentVariants;
    }

    /**
     * Get human readable title.
     * @return Item title or NULL if not available
     */
    @Override
    public String getGalleryItemTitle() {
        Logger.logF();
        return mGalleryItemTitle;
    }

    /**
     * Get human readable description.
     * @return Item description or NULL if not available
     */
    @Override
    public String getGalleryItemDescription() {
        Logger.logF();
        return mGalleryItemDescription;
    }

    /**
     * Get item author.
     * @return Author for this item or NULL if not available
     */
    @Override
    public String getGalleryItemAuthor() {
        Logger.logF();
        return mGalleryItemAuthor;
    }

    /**
     * Get item copyright.
     * @return Copyright owner of this item or NULL if not available
     */
    @Override
    public String getGalleryItemCopyright() {
        Logger.logF();
        return mGalleryItemCopyright;
    }

    /**
     * Get item creation date.
     * @return Item creation date or NULL if not available
     */
    @Override
    public Date getGalleryItemCreationDate() {
        Logger.logF();
        return mGalleryItemCreationDate;
    }

    /**
     * Get content default playing length in milliseconds.
     * @return -1 if not available
     */
    @Override
    public int getGalleryItemDefaultLengthMs() {
        Logger.logF();
        // -1 means unknown. Check for it before doing arithmetic with the length.
        return mGalleryItemDefaultLengthMs;
    }

    /**
     * Get content default resolution in pixels (width, height).
     * @return NULL if not available
     */
    @Override
    public Size getGalleryItemDefaultResolutionPixels() {
        Logger.logF();
        // Null until a subclass sets it. Check before reading width or height.
        return mGalleryItemDefaultResolutionPixels;
    }

    /**
     * Get content default file size in bytes.
     * @return -1 if not available
     */
    @Override
    public long getGalleryItemDefaultSizeBytes() {
        Logger.logF();
        // A long, so file sizes above 2 GB fit. -1 means unknown.
        return mGalleryItemDefaultSizeBytes;
    }

    /**
     * Get default thumbnail image location.
     * @return Thumbnail URI or NULL if not available
     */
    @Override
    public Uri getGalleryItemDefaultThumbnailImageUri() {
        Logger.logF();
        return mGalleryItemDefaultThumbnailImageUri;
    }

    /**
     * Get all thumbnail image variants.
     * @return List of URIs (Uri) with options (Map) or NULL if not defined
     */
    @Override
    public List<Map> getGalleryItemThumbnailImageVariants() {
        Logger.logF();
        // Null by default, unlike the content variants.
        return mGalleryItemThumbnailImageVariants;
    }

    /**
     * Get default holdframe image location.
     * @return Holdframe URI or NULL if not available
     */
    @Override
    public Uri getGalleryItemDefaultHoldframeImageUri() {
        Logger.logF();
        return mGalleryItemDefaultHoldframeImageUri;
    }

    /**
     * Get all holdframe image variants.
     * @return List of URIs (Uri) with options (Map) or NULL if not available
     */
    @Override
    public List<Map> getGalleryItemHoldframeImageVariants() {
        Logger.logF();
        // Null by default, unlike the content variants.
        return mGalleryItemHoldframeImageVariants;
    }

    /**
     * Get availability time range.
     */
    @Override
    public Map getGalleryItemAvailabilityVariant() {
        Logger.logF();
        // Raw Map, null by default. Entries are not type-checked.
        return mGalleryItemAvailabilityVariant;
    }

    /**
     * Get IAP items related to this item.
     * @return List of available options or NULL if not available
     */
    @Override
    public List<IapItem> getGalleryItemIapItems() {
        Logger.logF();
        // Null by default. An empty list and null both mean no IAP items, so callers should handle
        // both.
        return mGalleryItemIapItems;
    }

}
