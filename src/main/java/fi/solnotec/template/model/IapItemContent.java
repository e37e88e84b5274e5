package fi.solnotec.template.model;

/**
 * Represents a single in-app purchase item for unlocking content.
 */
public interface IapItemContent extends IapItem {

    /**
     * Get gallery item related to SKU.
     * @return Gallery item or NULL if not available
     */
    GalleryItem getIapItemGalleryItem();

    /**
     * Set gallery item related to SKU.
     * @param galleryItem Gallery item
     */
    void setIapItemGalleryItem(GalleryItem galleryItem);
}
