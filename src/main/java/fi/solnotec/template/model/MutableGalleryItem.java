package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.util.Size;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface for mutable gallery item.
 *
 */
public interface MutableGalleryItem extends GalleryItem {

    /**
     * Identificators associated with mutable gallery item fields.
     */
    enum ChangeId {
        /**
         * GALLERY_ITEM_UNKNOWN is never passed to notifyChange in the setters below.
         */
        GALLERY_ITEM_UNKNOWN,
        GALLERY_ITEM_ID,
        GALLERY_ITEM_DEFAULT_CONTENT_URI,
        GALLERY_ITEM_CONTENT_VARIANTS,
        GALLERY_ITEM_TITLE,
        GALLERY_ITEM_DESCRIPTION,
        GALLERY_ITEM_AUTHOR,
        GALLERY_ITEM_COPYRIGHT,
        GALLERY_ITEM_CREATION_DATE,
        GALLERY_ITEM_DEFAULT_LENGTH_MS,
        GALLERY_ITEM_DEFAULT_RESOLUTION_PIXELS,
        GALLERY_ITEM_DEFAULT_SIZE_BYTES,
        GALLERY_ITEM_DEFAULT_THUMBNAIL_IMAGE_URI,
        GALLERY_ITEM_THUMBNAIL_IMAGE_VARIANTS,
        GALLERY_ITEM_DEFAULT_HOLDFRAME_IMAGE_URI,
        GALLERY_ITEM_HOLDFRAME_IMAGE_VARIANTS,
        GALLERY_ITEM_AVAILABILITY_VARIANT,
        /**
         * Reported when the whole IAP item list is replaced. GALLERY_ITEM_IAP_ITEM is reported
         * when one child item reports its own change.
         */
        GALLERY_ITEM_IAP_ITEM_SET,
        GALLERY_ITEM_IAP_ITEM
    }

    /**
     * Interface for item change observers.
     */
    interface GalleryItemChangeListener {
        /**
         * Inside a transaction each ID appears once, in the order it was first recorded. The list
         * passed from a commit is cleared right after all listeners return, so copy it if you keep
         * it.
         */
        void onGalleryItemChanged(final GalleryItem item, final List<ChangeId> changes);
    }

    /**
     * Add item change listener.
     *
     * @param listener Listener to be added.
     *
     * @return True if operation succeeded; false otherwise (e.g. listener was already added).
     */
    boolean addGalleryItemListener(final MutableGalleryItem.GalleryItemChangeListener listener);

    /**
     * Remove item change listener.
     *
     * @param listener Listener to be removed.
     *
     * @return True if operation succeeded; false otherwise (e.g. listener was not present).
     */
    boolean removeGalleryItemListener(final MutableGalleryItem.GalleryItemChangeListener listener);

    /**
     * Begin change transaction. Calls to setter methods are no longer reported immediately but only once
     * when the transaction is ended (i.e. commit is called).
     *
     * @return True if operation succeeded; false otherwise (e.g. transaction already in progress).
     */
    boolean beginTransaction();

    /**
     * Commit changes in transaction.
     *
     * @return True if operation succeeded; false otherwise (e.g. transaction not open).
     */
    boolean commit();

    // Setters should check the passed parameters against current values and notify
    // listeners only if the value has actually changed.

    void setGalleryItemId(final int itemId);

    void setGalleryItemDefaultContentUri(final Uri contentUri);

    /**
     * Variant lists are compared by size and containsAll, so a reordered list with the same
     * content does not count as a change.
     */
    void setGalleryItemContentVariants(final List<Map> contentVariants);

    void setGalleryItemTitle(final String title);

    void setGalleryItemDescription(final String description);

    void setGalleryItemAuthor(final String author);

    void setGalleryItemCopyright(final String copyright);

    void setGalleryItemCreationDate(final Date creationDate);

    void setGalleryItemDefaultLengthMs(final int lengthMs);

    void setGalleryItemDefaultResolutionPixels(final Size resolutionPixels);

    void setGalleryItemDefaultSizeBytes(final long sizeBytes);

    void setGalleryItemDefaultThumbnailImageUri(final Uri thumbSmallUri);

    void setGalleryItemThumbnailImageVariants(final List<Map> thumbnailVariants);

    void setGalleryItemDefaultHoldframeImageUri(final Uri holdframeDefaultUri);

    void setGalleryItemHoldframeImageVariants(final List<Map> holdframeImageVariants);

    /**
     * A map with the same entries as the current one does not count as a change.
     */
    void setGalleryItemAvailabilityVariant(Map availabilityVariant);

    /**
     * Replacing the list also moves the change subscription from the old IAP items to the new
     * ones.
     */
    void setGalleryItemIapItems(List<IapItem> iapItems);
}
