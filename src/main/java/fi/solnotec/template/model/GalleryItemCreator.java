package fi.solnotec.template.model;

import android.net.Uri;

import java.util.List;

/**
 * Interface for creating a media object.
 */
public interface GalleryItemCreator {

    /**
     * Create a media level object based on the file name or data available.
     * @param uri Uri to the media
     * @return List of GalleryItems or NULL if not supported
     */
    List<GalleryItem> create(Uri uri);

}
