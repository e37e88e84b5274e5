package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.util.Size;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface for any content items in the gallery.
 */
public interface GalleryItem {

    /**
     * Properties supported in gallery structure.
     */
    public static final String KEY_URI            = "uri";
    /**
     * Keys are plain strings, so a lookup with a different spelling or case finds nothing. Use
     * these constants rather than literals.
     */
    public static final String KEY_RESOLUTION     = "resolution";
    public static final String KEY_WIDTH          = "width";
    public static final String KEY_HEIGHT         = "height";
    public static final String KEY_DURATION       = "duration";
    public static final String KEY_SIZE           = "size";

    /**
     * Values for KEY_RESOLUTION
     */
    public static final String RESOLUTION_SMALL = "small";
    /**
     * Values are compared as strings. Reuse these constants so producers and readers agree
     * exactly.
     */
    public static final String RESOLUTION_LARGE = "large";

    /**
     * Availability time range when this item is accessible by user.
     */
    public static final String KEY_AVAILABILITY_START  = "startDateTimeUTC";
    /**
     * End pairs with start to bound the range. Both key names say their values are in UTC.
     */
    public static final String KEY_AVAILABILITY_END    = "endDateTimeUTC";

    /**
     * Messages for availability time range
     */
    public static final String KEY_AVAILABILITY_EXPIRED_MSG     = "expiredMsg";
    /**
     * Message keys for the two sides of the time range.
     */
    public static final String KEY_AVAILABILITY_COUNTDOWN_MSG   = "countdownMsg";

    /**
     * Get unique identifier for this item.
     * @return Unique identifier for differentiating between items.
     */
    int getGalleryItemId();

    /**
     * Get default / fallback content source.
     * @return Reference to default GalleryItem content
     */
    Uri getGalleryItemDefaultContentUri();

    /**
     * Get all content variant sources.
     * @return List of URIs (Uri) with options (Map) or NULL if not available
     */
    List<Map> getGalleryItemContentVariants();

    /**
     * Get human readable title.
     * @return Item title or NULL if not available
     */
    String getGalleryItemTitle();

    /**
     * Get human readable description.
     * @return Item description or NULL if not available
     */
    String getGalleryItemDescription();

    /**
     * Get item author.
     * @return Author for this item or NULL if not available
     */
    String getGalleryItemAuthor();

    /**
     * Get item copyright.
     * @return Copyright owner of this item or NULL if not available
     */
    String getGalleryItemCopyright();

    /**
     * Get item creation date.
     * @return Item creation date or NULL if not available
     */
    Date getGalleryItemCreationDate();

    /**
     * Get content default playing length in milliseconds.
     * @return -1 if not available
     */
    int getGalleryItemDefaultLengthMs();

    /**
     * Get content default resolution in pixels (width, height).
     * @return NULL if not available
     */
    Size getGalleryItemDefaultResolutionPixels();

    /**
     * Get content default file size in bytes.
     * @return -1 if not available
     */
    long getGalleryItemDefaultSizeBytes();

    /**
     * Get default thumbnail image location.
     * @return Thumbnail URI or NULL if not available
     */
    Uri getGalleryItemDefaultThumbnailImageUri();

    /**
     * Get all thumbnail image variants.
     * @return List of URIs (Uri) with options (Map) or NULL if not defined
     */
    List<Map> getGalleryItemThumbnailImageVariants();

    /**
     * Get default holdframe image location.
     * @return Holdframe URI or NULL if not available
     */
    Uri getGalleryItemDefaultHoldframeImageUri();

    /**
     * Get all holdframe image variants.
     * @return List of URIs (Uri) with options (Map) or NULL if not available
     */
    List<Map> getGalleryItemHoldframeImageVariants();

    /**
     * Get availability time range.
     */
    Map getGalleryItemAvailabilityVariant();

    /**
     * Get IAP items related to this item.
     * @return List of available options or NULL if not available
     */
    List<IapItem> getGalleryItemIapItems();
}
