/*
 * Base for downloading a settings JSON document through JsonContentManager and reporting the
 * outcome to an OnSettingReadyListener. The URL comes from a subclass or from setSettingJsonUrl.
 * retrieveSettings then counts a pending request and asks the manager for the document without
 * cache, with this object as the callback target. A successful download lowers the count and hands
 * the content to handleJsonReady in the subclass. An error lowers it and reports the remaining
 * count, and progress is forwarded. close undoes the registration for whatever URL is current.
 */
package fi.solnotec.template.json;

import fi.solnotec.content.JsonContent;
import fi.solnotec.content.JsonContentManager;
import fi.solnotec.log.Logger;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.settingmodel.SettingItem;

import java.util.ArrayList;

abstract public class SettingRetrieverBase implements JsonContent.UpdateListener {
    private static final String TAG = SettingRetrieverBase.class.getSimpleName();

    /**
     * Stays null until a subclass or setSettingJsonUrl sets it; while null, retrieveSettings and
     * close do nothing but log.
     */
    protected String mJsonURL = null;
    /**
     * Raised by one per request and lowered by one per success or error callback. After three
     * requests and one error, the error listener receives 2.
     */
    protected int mRemainingSettingCount = 0;
    protected OnSettingReadyListener mSettingReadyListener = null;

    private JsonContentManager mContentManager = null;

    public SettingRetrieverBase() {
        Logger.logF();
        // Each retriever creates its own manager from the application context.
        mContentManager = new JsonContentManager(MyApplication.getInstance().getApplicationContext(), "");
    }

    // --------------------------------------------------------------------------------------------
    //	Public methods
    // --------------------------------------------------------------------------------------------

    public void close() {
        Logger.logF();

        if (mJsonURL != null) {
            // Only the URL held now is released, so replacing it with setSettingJsonUrl before
            // close releases the new URL instead of the requested one.
            mContentManager.release(mJsonURL, this, null);
        }
    }

    /**
     * Setting a new URL does not cancel or release a request already made with the old one.
     */
    public void setSettingJsonUrl(String jsonUrl) { mJsonURL = jsonUrl; }

    public void setSettingReadyListener(OnSettingReadyListener listener) {
        mSettingReadyListener = listener;
    }

    public void retrieveSettings() {
        if (mJsonURL != null) {
            retrieveSettings(mJsonURL);
        } else {
            // Nothing is requested and the pending count is left as it was.
            Logger.logE(TAG, "retrieveSettings(): JSON URL is NULL!");
        }
    }

    // -------------------------------------------------------------------------------------------
    //	Implementation of JsonContent.UpdateListener
    // -------------------------------------------------------------------------------------------

    @Override
    public void onJsonDownloadRedirected(JsonContent json, String newURI) {
        Logger.logF();
    }

    @Override
    public boolean onJsonDownloadReady(JsonContent json) {
        return false;
    }

    @Override
    public boolean onJsonReady(JsonContent json) {
        Logger.logV(TAG, "onJsonReady");
        // Lowered before handleJsonReady, so any count reported during parsing excludes this
        // response.
        mRemainingSettingCount--;

        return handleJsonReady(json);
    }

    @Override
    public boolean onJsonRetrievalError(JsonContent json) {
        Logger.logF();
        mRemainingSettingCount--;

        if (mSettingReadyListener != null) {
            // Only the remaining count reaches the listener; the failed content is not passed on.
            mSettingReadyListener.onSettingsRetrievalError(mRemainingSettingCount);
        }

        return true;
    }

    @Override
    public void onJsonDownloadProgress(JsonContent json, int downloadedBytes, int total) {
        if (mSettingReadyListener != null) {
            // Byte counts are forwarded as they arrive, with no scaling.
            mSettingReadyListener.onSettingsProgress(downloadedBytes, total);
        }
    }

    // --------------------------------------------------------------------------------------------
    //	Private methods
    // --------------------------------------------------------------------------------------------

    private void retrieveSettings(String jsonURL) {
        Logger.logF();

        // Counted before requestNocache so that an immediate callback finds the request already
        // included.
        mRemainingSettingCount++;

        String url = jsonURL;

        mContentManager.requestNocache(url, this);
    }

    // --------------------------------------------------------------------------------------------
    //	Interfaces for communicating with Setting retriever
    // --------------------------------------------------------------------------------------------

    public interface OnSettingReadyListener {
        public void onSettingsReady(ArrayList<SettingItem> setting, int remainingCount);

        public void onSettingsProgress(int progress, int total);

        public void onSettingsRetrievalError(int remainingCount);
    }

    // --------------------------------------------------------------------------------------------
    //	Abstract methods
    // --------------------------------------------------------------------------------------------

    // When the JSON data has been successfully retrieved, this method is called for parsing
    // the received JSON content.
    abstract protected boolean handleJsonReady(JsonContent json);
}
