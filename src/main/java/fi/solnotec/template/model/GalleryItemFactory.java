package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages different media level creators registered by filename extension.
 */
public class GalleryItemFactory {

    protected static final String TAG = GalleryItemFactory.class.getSimpleName();

    /**
     * Keys are lowercase extensions with the leading dot, such as ".m4a". Each key has one
     * creator, but one creator may serve several keys.
     */
    protected HashMap<String, GalleryItemCreator> mCreators;

    public GalleryItemFactory() {
        Logger.logF();
        mCreators = new HashMap<>();
    }

    /**
     * Register a media level creator for a filename extension.
     * The extensions supported are simply for any creator, each factory creates its own types.
     * @param creator Creator that can create an item from the filename extension
     * @param fileExt Filename extension, for example: ".m4a", must contain at least 1 character after the dot
     */
    public void registerCreator(GalleryItemCreator creator, String fileExt) {
        Logger.logF();

        if(creator == null) {
            Logger.logW(TAG, "Cannot register creator: null");
            return;
        }

        // The shortest accepted value is a dot plus one character. "." alone, "m4a" and null are
        // all rejected.
        if((fileExt == null) || (fileExt.length() < 2) || (!(fileExt.startsWith(".")))) {
            Logger.logW(TAG, "Cannot register creator: invalid filename extension " + fileExt);
            return;
        }

        // Avoid multiple creators for same fileExt
        String filenameExtensionLowercase = fileExt.toLowerCase();
        if(mCreators.containsKey(filenameExtensionLowercase)) {
            Logger.logW(TAG, "Cannot register creator: " + filenameExtensionLowercase + " already handled");
            return;
        }

        // This filenameExt was previously not used, so add it
        mCreators.put(filenameExtensionLowercase, creator);
    }

    /**
     * Unregister a media level creator if previously registered.
     * @param creator Creator that was registered with available extension
     */
    public void unregisterCreator(GalleryItemCreator creator) {
        Logger.logF();

        if(creator == null) {
            Logger.logW(TAG, "Cannot unregister creator: null");
            return;
        }

        if(!(mCreators.containsValue(creator))) {
            Logger.logW(TAG, "Cannot unregister creator: not registered");
            return;
        }

        // Loop through each pair of the map to find references and remove them
        Iterator<Map.Entry<String, GalleryItemCreator>> iterator = mCreators.entrySet().iterator();
        while(iterator.hasNext()) {
            // Removes every extension mapped to this creator, not just one.
            if(iterator.next().getValue() == creator) {
                iterator.remove();
            }
        }
    }

    /**
     * Create media level objects based on the filename.
     * @param uri Path to the media
     * @return List of GalleryItems, empty if not supported, or NULL if no path was given
     */
    public List<GalleryItem> create(String uri) {
        Logger.logF();

        if(uri == null) {
            Logger.logW(TAG, "Cannot create item: no file path");
            return null;
        }

        // Get filename extension and create an item if supported
        String extension = FileUtils.getExtension(uri, true); // includes dot
        // A file named "clip.M4A" gives ".M4A", which is looked up as ".m4a".
        if(extension.length() == 0) {
            Logger.logW(TAG, "Cannot create item: empty filename extension");
            return new ArrayList<>();
        } else {
            extension = extension.toLowerCase();
        }

        if(mCreators.containsKey(extension)) {
            GalleryItemCreator creator = mCreators.get(extension);
            if(creator != null) {
                try {
                    // The creator may return null for unsupported content, and that null is passed
                    // through to the caller.
                    return creator.create(Uri.parse(uri));
                } catch(NullPointerException e) {
                    Logger.logE(TAG, "Cannot create URI from file path: " + uri, e);
                    return new ArrayList<>();
                }
            } else {
                Logger.logE(TAG, "Cannot create item: creator for " + extension + " is NULL");
            }
        } else {
            Logger.logW(TAG, "Cannot create item: no registered creator for " + extension);
        }

        // An empty list means unsupported, while null is reserved for a null path.
        return new ArrayList<>();
    }
}
