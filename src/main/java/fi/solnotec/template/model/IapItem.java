package fi.solnotec.template.model;

/**
 * Represents a single in-app purchase item.
 */
public interface IapItem {

    /*-----------------------------------------------------------------
     * Listeners
     *----------------------------------------------------------------*/

    /**
     * Add a new listener for changes to this SKU.
     * @param listener Listener for receiving callback notifications.
     * @return TRUE if listener was added, FALSE otherwise.
     */
    public boolean addIapItemListener(IapItemChangeListener listener);

    /**
     * Remove a listener previously added.
     * @param listener Listener for receiving callback notifications.
     * @return TRUE if listener was removed, FALSE otherwise.
     */
    public boolean removeIapItemListener(IapItemChangeListener listener);

    /*-----------------------------------------------------------------
     * Properties
     *----------------------------------------------------------------*/

    /**
     * Get SKU.
     * @return Stock Keeping Unit or NULL if not available
     */
    public String getIapItemSku();

    /**
     * Get item type.
     * @return Type or NULL if not available
     */
    public String getIapItemType();

    /**
     * Get item price.
     * @return Price or NULL if not available
     */
    public String getIapItemPrice();

    /**
     * Get item title.
     * @return Title or NULL if not available
     */
    public String getIapItemTitle();

    /**
     * Get item description.
     * @return Description or NULL if not available
     */
    public String getIapItemDescription();

    /**
     * Get purchase status.
     * @return True if item has been purchased
     */
    public boolean getIapItemPurchaseStatus();

    /**
     * Get optional tag
     * @return Custom data object
     */
    public Object getTag();

    /**
     * Set SKU.
     * @param sku Stock Keeping Unit
     */
    public void setIapItemSku(String sku);

    /**
     * Set type.
     * @param type Type
     */
    public void setIapItemType(String type);

    /**
     * Set price.
     * @param price Price
     */
    public void setIapItemPrice(String price);

    /**
     * Set title.
     * @param title Title
     */
    public void setIapItemTitle(String title);

    /**
     * Set description.
     * @param description Description
     */
    public void setIapItemDescription(String description);

    /**
     * Set purchase status.
     * @param isPurchased Has item been purchased
     */
    public void setIapItemPurchaseStatus(boolean isPurchased);

    /**
     * Set tag reference.
     * @param tag Custom data object
     */
    public void setTag(Object tag);

    /**
     * Callback for IAP item changes.
     */
    public interface IapItemChangeListener {

        /**
         * Callback when item has been changed.
         * @param item Reference to item
         */
        public void onIapItemChanged(IapItem item);
    }
}
