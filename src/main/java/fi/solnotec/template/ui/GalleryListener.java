/*
 * Callback for gallery items being selected or given focus.
 */
package fi.solnotec.template.ui;

import fi.solnotec.template.model.GalleryItem;

public interface GalleryListener
{
    public void onGalleryItemSelected(GalleryItem selected);
    public void onGalleryItemFocused(GalleryItem focused);
}
