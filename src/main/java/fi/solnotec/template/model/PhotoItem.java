package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * create is called on a template instance and returns new instances. It does not change the
 * receiver.
 */
public class PhotoItem extends MutableGalleryItemBase implements GalleryItemCreator {

    protected final static String TAG = PhotoItem.class.getSimpleName();

    public PhotoItem() {
        Logger.logF();
    }

    public PhotoItem(Uri photoUri) {
        Logger.logF();

        // The field is assigned directly, so no change notification is sent. A new instance has no
        // listeners anyway.
        mGalleryItemDefaultContentUri = photoUri;
    }

    /**
     * Create a new gallery item instance based on the indicated URI.
     *
     * @param contentUri Content URI.
     * @return List containing gallery item instances (actually just one in here)
     * build for the contentUri, or empty list if content URI is a thumbnail file.
     * Null is not returned.
     */
    @Override
    public List<GalleryItem> create(Uri contentUri) {
        Logger.logF();

        // If the URI contains thumbFilnameFlag, do not create this PhotoItem (we don't want thumbnails to appear in the list)
        List<GalleryItem> items = new ArrayList<>();

        String thumbFilnameFlag = MyApplication.getInstance().getString(R.string.gallery_thumbnail_identification_string);
        // The marker may appear anywhere in the URI string, not only before the extension. A match
        // returns an empty list, never null.
        if (contentUri.toString().contains(thumbFilnameFlag)) {

            Logger.logW(TAG, "Not creating gallery item: thumb file " + contentUri.toString());

        } else {

            PhotoItem item = new PhotoItem(contentUri);
            items.add(item);
        }

        return items;
    }
}
