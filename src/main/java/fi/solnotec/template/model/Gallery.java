package fi.solnotec.template.model;

import fi.solnotec.log.Logger;
import fi.solnotec.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holder for gallery items.
 */
public class Gallery extends MutableGalleryItemBase {

    protected static final String TAG = Gallery.class.getSimpleName();

    /**
     * Allow one or many items to be selected simultaneously.
     */
    private boolean mMultiSelect = false;

    /**
     * Event callbacks
     */
    public interface GalleryListener {

        /**
         * Callback when an item has been added.
         * @param gallery Reference to gallery
         * @param item    Reference to item
         */
        void onGalleryItemAdded(Gallery gallery, GalleryItem item);

        /**
         * Callback when an item has been removed.
         * @param gallery Reference to gallery
         * @param item    Reference to item
         */
        void onGalleryItemRemoved(Gallery gallery, GalleryItem item);

        /**
         * Callback when an item has been selected.
         * @param gallery Reference to gallery
         * @param item    Reference to item
         */
        void onGalleryItemSelected(Gallery gallery, GalleryItem item);

        /**
         * Callback when an item has been unselected.
         * @param gallery Reference to gallery
         * @param item    Reference to item
         */
        void onGalleryItemUnselected(Gallery gallery, GalleryItem item);
    }

    /**
     * Registered listeners
     */
    private ArrayList<GalleryListener> mListeners;

    /**
     * Current content
     */
    private ArrayList<GalleryItem> mContent;

    /**
     * Currently selected gallery item(s).
     */
    private ArrayList<GalleryItem> mSelected;

    /**
     * Factory for GalleryItem creation.
     */
    private GalleryItemFactory mFactory;

    /**
     * The factory starts with no creators, so addLocalContent() adds nothing until creators are
     * registered through getFactory().
     */
    public Gallery() {
        Logger.logF();
        mListeners = new ArrayList<>();
        mContent = new ArrayList<>();
        mSelected = new ArrayList<>();
        mFactory = new GalleryItemFactory();
    }

    /**
     * Get the item factory
     * @return Reference to GalleryItemFactory
     */
    public GalleryItemFactory getFactory() {
        Logger.logF();
        // Returns the live factory that addLocalContent() uses, not a copy.
        return mFactory;
    }

    /*-----------------------------------------------------------------
     * Listeners
     *----------------------------------------------------------------*/

    /**
     * Add a new listener for gallery changes.
     * @param listener Listener for receiving callback notifications.
     * @return TRUE if listener was added, FALSE otherwise.
     */
    public boolean addListener(GalleryListener listener) {
        Logger.logF();
        boolean result;

        // Add if not previously added
        if(!(mListeners.contains(listener))) {
            mListeners.add(listener);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Remove a listener previously added.
     * @param listener Listener for receiving callback notifications.
     * @return TRUE if listener was removed, FALSE otherwise.
     */
    public boolean removeListener(GalleryListener listener) {
        Logger.logF();
        boolean result;

        // Remove if previously added
        if(mListeners.contains(listener)) {
            mListeners.remove(listener);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /*-----------------------------------------------------------------
     * Content management
     *----------------------------------------------------------------*/

    /**
     * Is the item valid for use in this gallery.
     * Does not check for duplicate items.
     * @param item Reference to GalleryItem
     * @return TRUE if valid
     */
    public boolean isValid(GalleryItem item) {
        Logger.logF();
        // Accepts every item. add() consults this, so overriding it filters what add() accepts.
        // addLocalContent() does not consult it.
        return true;
    }

    /**
     * Does the gallery contain the gallery item.
     * @param item Reference to GalleryItem to search for
     * @return TRUE if gallery contains the item, FALSE otherwise
     */
    public boolean contains(GalleryItem item) {
        Logger.logF();
        return mContent.contains(item);
    }

    /**
     * Add a new gallery item.
     * @param item Reference to GalleryItem to add
     */
    public void add(GalleryItem item) {
        Logger.logF();

        // Checks run in this order: null, then validity, then duplicate. Listeners hear only about
        // items that were actually appended.
        if(item == null) {
            Logger.logW(TAG, "Cannot add item: null");
            return;
        }

        if(!(isValid(item))) {
            Logger.logW(TAG, "Cannot add item: invalid " + item.toString());
            return;
        }

        // Duplicates are detected with equals(), not identity.
        if(mContent.contains(item)) {
            Logger.logW(TAG, "Cannot add item: already exists " + item.toString());
            return;
        }

        mContent.add(item);

        for(GalleryListener listener : mListeners) {
            listener.onGalleryItemAdded(this, item);
        }
    }

    /**
     * Remove an existing gallery item.
     * @param item Reference to GalleryItem to remove
     */
    public void remove(GalleryItem item) {
        Logger.logF();

        if(item == null) {
            Logger.logW(TAG, "Cannot remove item: null");
            return;
        }

        if(!(mContent.contains(item))) {
            Logger.logW(TAG, "Cannot remove item: does not exist " + item.toString());
            return;
        }

        // Removes only the first equal element. add() prevents duplicates, so that is the only
        // one.
        mContent.remove(item);
        mSelected.remove(item);

        for(GalleryListener listener : mListeners) {
            listener.onGalleryItemRemoved(this, item);
        }
    }

    /**
     * Get amount of gallery items.
     * @return Amount of current GalleryItems
     */
    public int count() {
        Logger.logF();
        return mContent.size();
    }

    /**
     * Get gallery item at index.
     * @param i Index in gallery starting from 0
     * @return Reference to GalleryItem
     */
    public GalleryItem get(int i) {
        Logger.logF();
        // Throws IndexOutOfBoundsException unless 0 <= i < count().
        return mContent.get(i);
    }

    /**
     * Get gallery item by id
     * @param id Id of item
     * @return Reference to GalleryItem or NULL if not found
     */
    public GalleryItem getById(int id) {
        Logger.logF();

        GalleryItem result = null;

        // Search for the item
        for(GalleryItem g : mContent) {
            // Returns the first match in content order. Items whose ID was never set share -1, so
            // getById(-1) returns the earliest of them.
            if(g.getGalleryItemId() == id) {
                result = g;
                break;
            }
        }

        return result;
    }

    /**
     * Get all gallery items.
     * @return Reference to list
     */
    public ArrayList<GalleryItem> getAll() {
        Logger.logF();
        // This is the live list. Changes made through it skip the checks in add() and remove() and
        // notify no listener.
        return mContent;
    }

    /*-----------------------------------------------------------------
     * Selection
     *----------------------------------------------------------------*/

    /**
     * Select a gallery item.
     * @param item Reference to GalleryItem
     */
    public void select(GalleryItem item) {
        Logger.logF();

        if(item == null) {
            Logger.logW(TAG, "Cannot select item: null");
            return;
        }

        if(!(mContent.contains(item))) {
            Logger.logW(TAG, "Cannot select item: does not exist " + item.toString());
            return;
        }

        // This check runs before the clear. Selecting the only selected item again therefore
        // changes nothing and fires no callback.
        if(mSelected.contains(item)) {
            Logger.logW(TAG, "Cannot select item: already selected " + item.toString());
            return;
        }

        // Clear previous selection if multiselect is disabled
        if(!(mMultiSelect)) {
            // Items dropped here get no onGalleryItemUnselected callback. Listeners see only the
            // selection of the new item.
            mSelected.clear();
        }

        // Add new selection
        mSelected.add(item);

        for(GalleryListener listener : mListeners) {
            listener.onGalleryItemSelected(this, item);
        }
    }

    /**
     * Unselect a gallery item.
     * @param item Reference to GalleryItem
     */
    public void unselect(GalleryItem item) {
        Logger.logF();

        if(item == null) {
            Logger.logW(TAG, "Cannot unselect item: null");
            return;
        }

        if(!(mContent.contains(item))) {
            Logger.logW(TAG, "Cannot unselect item: does not exist " + item.toString());
            return;
        }

        if(!(mSelected.contains(item))) {
            Logger.logW(TAG, "Cannot unselect item: not selected " + item.toString());
            return;
        }

        // Remove item from selection
        mSelected.remove(item);

        for(GalleryListener listener : mListeners) {
            listener.onGalleryItemUnselected(this, item);
        }
    }

    /**
     * Clear selection.
     */
    public void clearSelection() {
        Logger.logF();

        // Copy selected items to another list as the selection is cleared before notifying
        ArrayList<GalleryItem> selected = new ArrayList<>();
        // Iterating a copy also keeps the loop safe if a listener calls select() or unselect()
        // during its callback.
        for(GalleryItem item : mSelected) {
            selected.add(item);
        }
        mSelected.clear();

        // Notify selection changes
        for(GalleryItem item : selected) {
            // Notification goes item by item in former selection order, and each item is sent to
            // every listener.
            for(GalleryListener listener : mListeners) {
                listener.onGalleryItemUnselected(this, item);
            }
        }
    }

    /**
     * Get amount of selected items.
     * @return Number of currently selected items.
     */
    public int selectedCount() {
        Logger.logF();
        return mSelected.size();
    }

    /**
     * Get selected gallery items.
     * @return Reference to list of selected GalleryItems
     */
    public ArrayList<GalleryItem> getSelected() {
        Logger.logF();
        // This is the live list, so callers see later selection changes and can alter the
        // selection without any callbacks firing.
        return mSelected;
    }

    /*-----------------------------------------------------------------
     * Populators
     *----------------------------------------------------------------*/

    /**
     * Add all supported content from a local file system folder.
     * @param path  Path to a folder with media files
     * @param exts  File extensions to search for
     */
    public void addLocalContent(String path, String... exts) {
        Logger.logF();
        Logger.logD(TAG, "Searching content from path: " + path);

        // exts are matched case-sensitively with endsWith(). With no exts every file is skipped.
        // An empty string matches every file.
        File d = new File(path);
        // Does the path exist?
        if(!d.exists()) {
            Logger.logW(TAG, "Path " + path + " does not exist!");
            return;
        }

        // listFiles() returns null when the path is not a directory or cannot be read. An empty
        // folder gives an empty array instead.
        File[] list = d.listFiles();
        // Are there any files?
        if(list == null) {
            Logger.logD(TAG, "No files were found from path: " + path);
            return;
        }
        Logger.logD(TAG, "Files found: " + list.length);
        Logger.logD(TAG, "Including files with extensions: " + StringUtil.join(", ", Arrays.asList(exts)));

        int added = 0; // amount of files added

        // For each file specified in folder
        for(int i = 0; i < list.length; i++) {

            File f = list[i];
            String file = f.getName();
            Logger.logD(TAG, "File: " + file);

            boolean filterMatch = false; // file extension matched filter
            boolean fileAdded = false;   // was a valid file added

            // Check if file allowed by extension
            for(String ext : exts) {
                // Check for all extensions
                if(file.endsWith(ext)) {
                    filterMatch = true;

                    // Join path and filename
                    String uri = path + File.separator + file;

                    // Add file to gallery
                    List<GalleryItem> items = mFactory.create(uri);
                    // For the String overload shown, the factory returns null only for a null
                    // path. An unsupported extension returns an empty list and adds nothing.
                    if(items != null) {
                        for(GalleryItem item : items) {
                            // Add new gallery item
                            mContent.add(item);
                            fileAdded = true;
                            Logger.logV(TAG, "Added file: " + file);

                            // Notify content changes
                            for(GalleryListener listener : mListeners) {
                                listener.onGalleryItemAdded(this, item);
                            }
                        }
                    } else {
                        Logger.logV(TAG, "Did not add file: " + file);
                    }

                    // The first matching extension decides, so one file is handed to the factory
                    // at most once.
                    break;
                }
            }

            // Statistics info
            if(!(filterMatch)) {
                Logger.logV(TAG, "Skipping file based on filename extension: " + file);
            } else {
                if(fileAdded) {
                    // Counts files, not items. A file that yields three items adds 1 here.
                    added++;
                }
            }
        }

        Logger.logV(TAG, "Added " + added + " files.");
    }

    public void dump() {
        Logger.logF();
        Logger.logD(TAG, "*** Dumping gallery structure: ***");
        // An untitled top-level gallery is printed as "root".
        String title = (getGalleryItemTitle() != null) ? getGalleryItemTitle() : "root";
        Logger.logD(TAG, title);
        dump(this, 1);
    }

    /**
     * Each nesting level adds one leading space. An item at level 3 is prefixed by three spaces.
     */
    private void dump(Gallery gallery, int level) {
        for(GalleryItem item : gallery.getAll()) {
            StringBuilder b = new StringBuilder();
            for(int i=0; i<level; i++) {
                b.append(" ");
            }
            b.append((item instanceof Gallery) ? "(Gallery) " : "(GalleryItem) ");
            b.append(item.getGalleryItemTitle());
            Logger.logD(TAG, b.toString());
            if(item instanceof Gallery) {
                dump((Gallery) item, level + 1);
            }
        }
    }
}
