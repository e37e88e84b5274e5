package fi.solnotec.template.model;

import fi.solnotec.log.Logger;

import java.util.ArrayList;

/**
 * Base implementation of a single in-app purchase item.
 */
public abstract class IapItemBase implements IapItem {

    /**
     * Tag passed to the logger by this base class.
     */
    protected static final String TAG = IapItemBase.class.getSimpleName();

    /**
     * SKU
     */
    protected String mIapItemSku = null;

    /**
     * Type
     */
    protected String mIapItemType = null;

    /**
     * Price
     */
    protected String mIapItemPrice = null;

    /**
     * Title
     */
    protected String mIapItemTitle = null;

    /**
     * Description
     */
    protected String mIapItemDescription = null;

    /**
     * Has item been purchased
     */
    protected boolean mIapItemPurchaseStatus = false;

    /**
     * Custom data object
     */
    protected Object mIapItemTag = null;

    /**
     * Change listeners
     */
    private ArrayList<IapItemChangeListener> mIapItemChangeListeners;

    /**
     * The listener list is created here and never replaced, so it is never null.
     */
    public IapItemBase() {
        Logger.logF();
        mIapItemChangeListeners = new ArrayList<>();
    }

    /*-----------------------------------------------------------------
     * Listeners
     *----------------------------------------------------------------*/

    /**
     * Add a new listener for changes to this SKU.
     * @param listener Listener for receiving callback notifications.
     * @return TRUE if listener was added, FALSE otherwise.
     */
    @Override
    public boolean addIapItemListener(IapItemChangeListener listener) {
        Logger.logF();
        boolean result;

        // Add if not previously added
        if(!(mIapItemChangeListeners.contains(listener))) {
            mIapItemChangeListeners.add(listener);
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
    @Override
    public boolean removeIapItemListener(IapItemChangeListener listener) {
        Logger.logF();
        boolean result;

        // Remove if previously added
        if(mIapItemChangeListeners.contains(listener)) {
            mIapItemChangeListeners.remove(listener);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /*-----------------------------------------------------------------
     * Properties
     *----------------------------------------------------------------*/

    /**
     * Get SKU.
     * @return Stock Keeping Unit
     */
    @Override
    public String getIapItemSku() {
        Logger.logF();
        // Null until a setter assigns a value.
        return mIapItemSku;
    }

    /**
     * Get item type
     * @return Type or NULL if not available
     */
    @Override
    public String getIapItemType() {
        Logger.logF();
        return mIapItemType;
    }

    /**
     * Get item price.
     * @return Price or NULL if not available
     */
    @Override
    public String getIapItemPrice() {
        Logger.logF();
        return mIapItemPrice;
    }

    /**
     * Get item title.
     * @return Title or NULL if not available
     */
    @Override
    public String getIapItemTitle() {
        Logger.logF();
        return mIapItemTitle;
    }

    /**
     * Get item description.
     * @return Description or NULL if not available
     */
    @Override
    public String getIapItemDescription() {
        Logger.logF();
        return mIapItemDescription;
    }

    /**
     * Get purchase status.
     * @return True if item has been purchased
     */
    @Override
    public boolean getIapItemPurchaseStatus() {
        Logger.logF();
        return mIapItemPurchaseStatus;
    }

    /**
     * Get tag reference.
     * @return Custom data object
     */
    @Override
    public Object getTag() {
        Logger.logF();
        return mIapItemTag;
    }

    /**
     * Set SKU.
     * @param sku Stock Keeping Unit
     */
    @Override
    public void setIapItemSku(String sku) {
        Logger.logF();

        // Modify only if needed
        if((mIapItemSku == null) ? (sku != null) : (!(mIapItemSku.equals(sku)))) {
            mIapItemSku = sku;
            notifyChange();
        }
    }

    /**
     * Set type.
     * @param type Type
     */
    @Override
    public void setIapItemType(String type) {
        Logger.logF();

        // Modify only if needed
        if((mIapItemType == null) || (!(mIapItemType.equals(type)))) {
            mIapItemType = type;
            notifyChange();
        }
    }

    /**
     * Set price.
     * @param price Price
     */
    @Override
    public void setIapItemPrice(String price) {
        Logger.logF();

        // Modify only if needed
        if((mIapItemPrice == null) || (!(mIapItemPrice.equals(price)))) {
            mIapItemPrice = price;
            notifyChange();
        }
    }

    /**
     * Set title.
     * @param title Title
     */
    @Override
    public void setIapItemTitle(String title) {
        Logger.logF();

        // Modify only if needed
        if((mIapItemTitle == null) || (!(mIapItemTitle.equals(title)))) {
            mIapItemTitle = title;
            notifyChange();
        }
    }

    /**
     * Set description.
     * @param description Description
     */
    @Override
    public void setIapItemDescription(String description) {
        Logger.logF();

        // Modify only if needed
        if((mIapItemDescription == null) || (!(mIapItemDescription.equals(description)))) {
            mIapItemDescription = description;
            notifyChange();
        }
    }

    /**
     * Set purchase status.
     * @param isPurchased Has item been purchased
     */
    @Override
    public void setIapItemPurchaseStatus(boolean isPurchased) {
        Logger.logF();

        // Modify only if needed
        if(mIapItemPurchaseStatus != isPurchased) {
            // Notifies only on a real flip of the purchase flag.
            mIapItemPurchaseStatus = isPurchased;
            notifyChange();
        }
    }

    /**
     * Set tag reference.
     * @param tag Custom data object
     */
    @Override
    public void setTag(Object tag) {
        Logger.logF();

        // Modify only if needed
        if((mIapItemTag == null) || (mIapItemTag != tag)) {
            mIapItemTag = tag;
            notifyChange();
        }
    }

    /*-----------------------------------------------------------------
     * Utils
     *----------------------------------------------------------------*/

    protected void notifyChange() {
        // Every setter funnels through here. Subclasses can call it after changing their own
        // fields so listeners hear about it.
        Logger.logF();
        for(IapItemChangeListener listener : mIapItemChangeListeners) {
            // Listeners run in registration order and must not add or remove listeners here. Doing
            // so changes the list mid-loop and throws ConcurrentModificationException.
            listener.onIapItemChanged(this);
        }
    }
}
