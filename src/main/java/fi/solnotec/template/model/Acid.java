package fi.solnotec.template.model;

import fi.solnotec.log.Logger;

import java.util.ArrayList;

/**
 * Feature that can be made visible, available and enabled.
 */
public class Acid {

    /**
     * Tag passed to the logger for warnings from this class.
     */
    protected static final String TAG = Acid.class.getSimpleName();

    /**
     * A callback for changes that happen to a single ACID
     */
    interface AcidChangeListener {

        /**
         * Callback for changes in ACID visibility.
         * @param acid       Reference to the changed ACID
         * @param visibility TRUE for visible
         */
        void onAcidVisibilityChanged(Acid acid, boolean visibility);

        /**
         * Callback for changes in ACID availability.
         * @param acid         Reference to the changed ACID
         * @param availability TRUE if ACID is available even if not visible
         */
        void onAcidAvailabilityChanged(Acid acid, boolean availability);

        /**
         * Callback for changes in ACID enabled status.
         * @param acid    Reference to the changed ACID
         * @param enabled TRUE for enabled
         */
        void onAcidEnabledStatusChanged(Acid acid, boolean enabled);
    }

    /**
     * Unique identifier for this ACID
     */
    protected String mId = null;

    /**
     * Is the ACID visible to user
     */
    protected boolean mIsVisible = false;

    /**
     * Is the ACID available even when not visible
     */
    protected boolean mIsAvailable = false;

    /**
     * Is the ACID enabled
     */
    protected boolean mIsEnabled = false;

    /**
     * Callbacks run in registration order. A callback must not add or remove listeners on this
     * ACID, because that changes the list during the loop and throws
     * ConcurrentModificationException.
     */
    private ArrayList<AcidChangeListener> mChangeListeners = new ArrayList<>();

    /**
     * Create an uninitialized ACID.
     */
    public Acid() {
        // The ID stays null, so a single later setId() call can still assign it.
        Logger.logF();
    }

    /**
     * Create an ACID with a predefined ID.
     * @param id Unique identifier for this ACID.
     */
    public Acid(String id) {
        Logger.logF();
        // A non-null ID given here can never be replaced, since setId() only writes while the ID
        // is null.
        this.mId = id;
    }

    /**
     * Add a new listener for changes on this ACID.
     * @param listener Listener for receiving callback notifications.
     * @return TRUE if listener was added, FALSE otherwise.
     */
    public boolean addListener(AcidChangeListener listener) {
        Logger.logF();
        boolean result;

        // Add if not previously added
        if(!(mChangeListeners.contains(listener))) {
            mChangeListeners.add(listener);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Remove a listener previously added for changes on this ACID.
     * @param listener Listener for receiving callback notifications.
     * @return TRUE if listener was removed, FALSE otherwise.
     */
    public boolean removeListener(AcidChangeListener listener) {
        Logger.logF();
        boolean result;

        // Remove if previously added
        if(mChangeListeners.contains(listener)) {
            // addListener() never stores duplicates, so removing the first match removes the
            // listener completely.
            mChangeListeners.remove(listener);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Get unique identifier for this ACID.
     * @return Unique identifier
     */
    public String getId() {
        Logger.logF();
        return mId;
    }

    /**
     * Set unique identifier for this ACID.
     * @param id Unique identifier
     */
    public void setId(String id) {
        Logger.logF();

        // Can be set only once to prevent accidental changes
        if(mId == null) {
            mId = id;
        }
    }

    /*---------
     * Visibility
     *--------*/

    /**
     * Get visibility of this ACID.
     * @return TRUE if visible
     */
    public boolean isVisibile() {
        Logger.logF();
        return mIsVisible;
    }

    /**
     * Set visibility of this ACID.
     * @param isVisibile TRUE if visible
     */
    public void setVisible(boolean isVisibile) {
        Logger.logF();

        // Listeners fire only on a real transition. Setting the current value again notifies
        // nobody.
        if(mIsVisible != isVisibile) {
            mIsVisible = isVisibile;

            // Notify changes
            for(AcidChangeListener listener : mChangeListeners) {
                // The field is written before the loop, so a listener reading isVisibile() already
                // sees the new value.
                listener.onAcidVisibilityChanged(this, mIsVisible);
            }
        }
    }

    /*---------
     * Availability
     *--------*/

    /**
     * Get availability of this ACID.
     * @return TRUE if available
     */
    public boolean isAvailable() {
        Logger.logF();
        return mIsAvailable;
    }

    /**
     * Set availability of this ACID.
     * @param isAvailable TRUE if available when not visible
     */
    public void setAvailable(boolean isAvailable) {
        Logger.logF();

        // Same rule as visibility: notify only when the value actually flips.
        if(mIsAvailable != isAvailable) {
            mIsAvailable = isAvailable;

            // Notify changes
            for(AcidChangeListener listener : mChangeListeners) {
                listener.onAcidAvailabilityChanged(this, mIsAvailable);
            }
        }
    }

    /*---------
     * Enabled status
     *--------*/

    /**
     * Get enabled status of this ACID.
     * @return TRUE if enabled
     */
    public boolean isEnabled() {
        Logger.logF();
        return mIsEnabled;
    }

    /**
     * Set enabled status of this ACID.
     * @param isEnabled TRUE if enabled
     */
    public void setEnabled(boolean isEnabled) {
        Logger.logF();

        // Same rule as visibility: notify only when the value actually flips.
        if(mIsEnabled != isEnabled) {
            mIsEnabled = isEnabled;

            // Notify changes
            for(AcidChangeListener listener : mChangeListeners) {
                listener.onAcidEnabledStatusChanged(this, mIsEnabled);
            }
        }
    }
}
