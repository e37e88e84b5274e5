/*
 * Tracks changes to a mutable gallery item and reports them to registered listeners. Each setter
 * compares the new value with the stored field and calls notifyChange only on a difference.
 * Outside a transaction, notifyChange calls every listener at once; between beginTransaction and
 * commit, it records each ChangeId once, and commit delivers the collected list to all listeners
 * and then empties it. The item also registers itself with each of its IAP items, so a change in
 * any of them reaches listeners as GALLERY_ITEM_IAP_ITEM.
 */
package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base class for mutable gallery items. Subclasses should implement GalleryItemCreator interface for
 * creating gallery item based on the content URI. Only change listener and transaction mechanism is
 * provided here.
 *
 */
public abstract class MutableGalleryItemBase extends GalleryItemBase implements MutableGalleryItem, IapItem.IapItemChangeListener {
    protected final static String TAG = MutableGalleryItemBase.class.getSimpleName();

    /**
     * Listeners in registration order; addGalleryItemListener keeps this list free of entries that
     * are equal to one another.
     */
    private List<GalleryItemChangeListener> mGalleryItemChangeListeners;

    /**
     * While true, notifyChange only queues change IDs in mTransactionChanges instead of calling
     * listeners.
     */
    private boolean mIsTransactionOpen = false;
    /**
     * Holds each queued ChangeId at most once, in first-seen order; commit emptying it after
     * delivery lets the next transaction start clean.
     */
    private List<ChangeId> mTransactionChanges;

    public MutableGalleryItemBase() {
        Logger.logF();

        mGalleryItemChangeListeners = new ArrayList<>();
        mTransactionChanges = new ArrayList<>();
    }

    @Override
    public boolean addGalleryItemListener(GalleryItemChangeListener listener) {
        Logger.logF();
        boolean ret = false;

        // The contains check makes a repeated add return false, so a listener is called once per
        // change even if registered twice.
        if (!mGalleryItemChangeListeners.contains(listener)) {
            ret = mGalleryItemChangeListeners.add(listener);
        }

        return ret;
    }

    @Override
    public boolean removeGalleryItemListener(GalleryItemChangeListener listener) {
        Logger.logF();
        boolean ret = false;

        if (mGalleryItemChangeListeners.contains(listener)) {
            ret = mGalleryItemChangeListeners.remove(listener);
        }

        return ret;
    }

    @Override
    public boolean beginTransaction() {
        Logger.logF();
        boolean ret = false;

        // Transactions do not nest: a second beginTransaction returns false, and the first commit
        // ends the whole transaction.
        if (!mIsTransactionOpen) {
            ret = true;
            mIsTransactionOpen = true;
        }

        return ret;
    }

    @Override
    public boolean commit() {
        Logger.logF();
        boolean ret = false;

        if (mIsTransactionOpen) {
            ret = true;
            // The flag is cleared before listeners run, so a setter called from inside a listener
            // callback notifies immediately instead of being queued into the list being delivered.
            mIsTransactionOpen = false;

            // Listeners get the live mTransactionChanges list, which is cleared right after this
            // loop; a listener that keeps the reference finds it empty later. A commit with no
            // recorded changes still calls every listener with an empty list.
            for (MutableGalleryItem.GalleryItemChangeListener listener : mGalleryItemChangeListeners) {
                listener.onGalleryItemChanged(this, mTransactionChanges);
            }

            mTransactionChanges.clear();
        }

        return ret;
    }

    @Override
    public void setGalleryItemId(int itemId) {
        Logger.logF();

        if (mGalleryItemId != itemId) {
            mGalleryItemId = itemId;
            notifyChange(ChangeId.GALLERY_ITEM_ID);
        }
    }

    @Override
    public void setGalleryItemDefaultContentUri(Uri contentUri) {
        Logger.logF();

        // When the stored URI is null, any call counts as a change, including passing null again;
        // otherwise equals decides.
        if ((mGalleryItemDefaultContentUri == null) || !mGalleryItemDefaultContentUri.equals(contentUri)) {
            mGalleryItemDefaultContentUri = contentUri;
            notifyChange(ChangeId.GALLERY_ITEM_DEFAULT_CONTENT_URI);
        }
    }

    @Override
    public void setGalleryItemContentVariants(List<Map> contentVariants) {
        Logger.logF();

        // Lists count as equal when sizes match and the stored list contains every new element, so
        // order is ignored: stored [a, b] and new [b, a] cause no notification. A null argument is
        // only usable while the stored list is null, since size() is called on it otherwise.
        if ((mGalleryItemContentVariants == null)
                || (mGalleryItemContentVariants.size() != contentVariants.size())
                || (!mGalleryItemContentVariants.containsAll(contentVariants))) {
            // The caller's list object itself is stored, so later edits to it by the caller are
            // not reported.
            mGalleryItemContentVariants = contentVariants;
            notifyChange(ChangeId.GALLERY_ITEM_CONTENT_VARIANTS);
        }
    }

    @Override
    public void setGalleryItemTitle(String title) {
        Logger.logF();

        if ((mGalleryItemTitle == null) || !mGalleryItemTitle.equals(title)) {
            mGalleryItemTitle = title;
            notifyChange(ChangeId.GALLERY_ITEM_TITLE);
        }
    }

    @Override
    public void setGalleryItemDescription(String description) {
        Logger.logF();

        if ((mGalleryItemDescription == null) || !mGalleryItemDescription.equals(description)) {
            mGalleryItemDescription = description;
            notifyChange(ChangeId.GALLERY_ITEM_DESCRIPTION);
        }
    }

    @Override
    public void setGalleryItemAuthor(String author) {
        Logger.logF();

        if ((mGalleryItemAuthor == null) || !mGalleryItemAuthor.equals(author)) {
            mGalleryItemAuthor = author;
            notifyChange(ChangeId.GALLERY_ITEM_AUTHOR);
        }
    }

    @Override
    public void setGalleryItemCopyright(String copyright) {
        Logger.logF();

        if ((mGalleryItemCopyright == null) || !mGalleryItemCopyright.equals(copyright)) {
            mGalleryItemCopyright = copyright;
            notifyChange(ChangeId.GALLERY_ITEM_COPYRIGHT);
        }
    }

    @Override
    public void setGalleryItemCreationDate(Date creationDate) {
        Logger.logF();

        if ((mGalleryItemCreationDate == null) || !mGalleryItemCreationDate.equals(creationDate)) {
            mGalleryItemCreationDate = creationDate;
            notifyChange(ChangeId.GALLERY_ITEM_CREATION_DATE);
        }
    }

    @Override
    public void setGalleryItemDefaultLengthMs(int lengthMs) {
        Logger.logF();

        if (mGalleryItemDefaultLengthMs != lengthMs) {
            mGalleryItemDefaultLengthMs = lengthMs;
            notifyChange(ChangeId.GALLERY_ITEM_DEFAULT_LENGTH_MS);
        }
    }

    @Override
    public void setGalleryItemDefaultResolutionPixels(Size resolutionPixels) {
        Logger.logF();

        if ((mGalleryItemDefaultResolutionPixels == null) || !mGalleryItemDefaultResolutionPixels.equals(resolutionPixels)) {
            mGalleryItemDefaultResolutionPixels = resolutionPixels;
            notifyChange(ChangeId.GALLERY_ITEM_DEFAULT_RESOLUTION_PIXELS);
        }
    }

    @Override
    public void setGalleryItemDefaultSizeBytes(long sizeBytes) {
        Logger.logF();

        if (mGalleryItemDefaultSizeBytes != sizeBytes) {
            mGalleryItemDefaultSizeBytes = sizeBytes;
            notifyChange(ChangeId.GALLERY_ITEM_DEFAULT_SIZE_BYTES);
        }
    }

    @Override
    public void setGalleryItemDefaultThumbnailImageUri(Uri thumbDefaultUri) {
        Logger.logF();

        if ((mGalleryItemDefaultThumbnailImageUri == null) || !mGalleryItemDefaultThumbnailImageUri.equals(thumbDefaultUri)) {
            mGalleryItemDefaultThumbnailImageUri = thumbDefaultUri;
            notifyChange(ChangeId.GALLERY_ITEM_DEFAULT_THUMBNAIL_IMAGE_URI);
        }
    }

    @Override
    public void setGalleryItemThumbnailImageVariants(List<Map> thumbnailVariants) {
        Logger.logF();

        if ((mGalleryItemThumbnailImageVariants == null)
                || (mGalleryItemThumbnailImageVariants.size() != thumbnailVariants.size())
                || (!mGalleryItemThumbnailImageVariants.containsAll(thumbnailVariants))) {
            mGalleryItemThumbnailImageVariants = thumbnailVariants;
            notifyChange(ChangeId.GALLERY_ITEM_THUMBNAIL_IMAGE_VARIANTS);
        }
    }

    @Override
    public void setGalleryItemDefaultHoldframeImageUri(Uri holdframeDefaultUri) {
        Logger.logF();

        if ((mGalleryItemDefaultHoldframeImageUri == null) || !mGalleryItemDefaultHoldframeImageUri.equals(holdframeDefaultUri)) {
            mGalleryItemDefaultHoldframeImageUri = holdframeDefaultUri;
            notifyChange(ChangeId.GALLERY_ITEM_DEFAULT_HOLDFRAME_IMAGE_URI);
        }
    }

    @Override
    public void setGalleryItemHoldframeImageVariants(final List<Map> holdframeImageVariants) {
        Logger.logF();

        if ((mGalleryItemHoldframeImageVariants == null)
                || (mGalleryItemHoldframeImageVariants.size() != holdframeImageVariants.size())
                || (!mGalleryItemHoldframeImageVariants.containsAll(holdframeImageVariants))) {
            mGalleryItemHoldframeImageVariants = holdframeImageVariants;
            notifyChange(ChangeId.GALLERY_ITEM_HOLDFRAME_IMAGE_VARIANTS);
        }
    }

    @Override
    public void setGalleryItemAvailabilityVariant(final Map variant) {
        Logger.logF();
        // The size comparison is a shortcut; Map.equals alone already decides whether the variant
        // differs.
        if ((mGalleryItemAvailabilityVariant == null)
                || (mGalleryItemAvailabilityVariant.size() != variant.size())
                || (!mGalleryItemAvailabilityVariant.equals(variant))) {
            mGalleryItemAvailabilityVariant = variant;
            notifyChange(ChangeId.GALLERY_ITEM_AVAILABILITY_VARIANT);
        }
    }

    @Override
    public void setGalleryItemIapItems(List<IapItem> iapItems)
    {
        Logger.logF();

        if ((mGalleryItemIapItems == null)
                || (mGalleryItemIapItems.size() != iapItems.size())
                || (!mGalleryItemIapItems.containsAll(iapItems))) {

            // Must run before the field is replaced, so the listener is removed from the old IAP
            // items; otherwise they would keep calling onIapItemChanged on this item.
            unsubscribeFromIapItemChanges();

            mGalleryItemIapItems = iapItems;

            // Registers with the new items, so their later changes arrive through
            // onIapItemChanged.
            subscribeToIapItemChanges();

            // Reports replacement of the whole IAP list, distinct from GALLERY_ITEM_IAP_ITEM,
            // which onIapItemChanged reports for a change inside one item.
            notifyChange(ChangeId.GALLERY_ITEM_IAP_ITEM_SET);
        }
    }

    /**
     * Callback for IAP changes.
     */
    @Override
    public void onIapItemChanged(final IapItem item) {
        Logger.logF();

        // The changed IapItem is not passed on; listeners only learn that some IAP item of this
        // gallery item changed.
        notifyChange(ChangeId.GALLERY_ITEM_IAP_ITEM);
    }

    /**
     * Notify change to all listeners. If transaction is open, the notification is only recorded.
     * @param changes IDs of changed mutable items.
     */
    protected void notifyChange(MutableGalleryItem.ChangeId... changes) {
        Logger.logF();
        // Wraps the varargs array as a fixed-size list that is handed to listeners directly
        // outside a transaction.
        List<ChangeId> changeList = Arrays.asList(changes);

        if (mIsTransactionOpen) {
            // Add only IDs not already present
            for (ChangeId c : changeList) {
                // Deduplicates within a transaction: setting the title twice before commit yields
                // a single GALLERY_ITEM_TITLE entry.
                if (!mTransactionChanges.contains(c)) {
                    mTransactionChanges.add(c);
                }
            }
        } else {
            // Outside a transaction each notifyChange call produces one callback per listener,
            // carrying just the IDs of that call.
            for (MutableGalleryItem.GalleryItemChangeListener listener : mGalleryItemChangeListeners) {
                listener.onGalleryItemChanged(this, changeList);
            }
        }
    }

    /**
     * Subscribe to changes in item's child IAP item changes.
     *
     * Note: should be called only when IAP item list visible to gallery item is changed (in setGalleryItemIapItems).
     */
    protected void subscribeToIapItemChanges()
    {
        Logger.logF();

        // The null check makes this a no-op before any IAP list has been set.
        if (mGalleryItemIapItems != null) {
            for (IapItem item : mGalleryItemIapItems) {
                item.addIapItemListener(this);
            }
        }
    }

    /**
     * Unsubscribe from changes in item's child IAP item changes.
     *
     * Note: should be called only when IAP item list visible to gallery item is changed (in setGalleryItemIapItems).
     */
    protected void unsubscribeFromIapItemChanges()
    {
        Logger.logF();

        // Uses the list still stored in the field, which is why setGalleryItemIapItems calls this
        // before assigning the new list.
        if (mGalleryItemIapItems != null) {
            for (IapItem item : mGalleryItemIapItems) {
                item.removeIapItemListener(this);
            }
        }
    }
}
