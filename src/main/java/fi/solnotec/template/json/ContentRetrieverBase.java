/*
 * Base for downloading one JSON document through JsonContentManager and reporting the outcome to
 * an OnContentReadyListener. A subclass sets mJsonURL, and retrieveContent then counts a pending
 * request and asks the manager for the document without cache, registering this object for its
 * callbacks. On success the counter drops and the content goes to the subclass's handleJsonReady.
 * On failure the counter drops and the listener gets the remaining count. Download progress is
 * forwarded unchanged, and close releases the registration for the URL held at that moment.
 */
package fi.solnotec.template.json;

import fi.solnotec.content.JsonContent;
import fi.solnotec.content.JsonContentManager;
import fi.solnotec.log.Logger;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.GalleryItem;

import java.util.ArrayList;

abstract public class ContentRetrieverBase implements JsonContent.UpdateListener {

    private static final String TAG = "ContentRetrieverBase";

    /**
     * Left null here; a subclass has to set it, otherwise retrieveContent only logs an error and
     * close releases nothing.
     */
    protected String mJsonURL = null;
    /**
     * Counts requests still waiting for an answer: each request adds one and each success or error
     * callback takes one away. With two requests outstanding, the first answer leaves 1, and that
     * is the count the listener receives.
     */
    protected int mRemainingContentCount = 0;
    protected OnContentReadyListener mContentReadyListener = null;

    private JsonContentManager mContentManager = null;

    public ContentRetrieverBase() {
        Logger.logV(TAG, "ContentRetrieverBase()");
        // Each retriever owns its own manager, built from the application context.
        mContentManager = new JsonContentManager(MyApplication.getInstance().getApplicationContext(), "");
    }

    // --------------------------------------------------------------------------------------------
    //	Public methods
    // --------------------------------------------------------------------------------------------

    public void close() {
        Logger.logV(TAG, "close()");

        if (mJsonURL != null) {
            // The release uses whatever URL is held at the time of the call, not necessarily the
            // one the request was made with.
            mContentManager.release(mJsonURL, this, null);
        }
    }

    public void setContentReadyListener(OnContentReadyListener listener) {
        mContentReadyListener = listener;
    }

    public void retrieveContent() {
        if (mJsonURL != null) {
            retrieveContent(mJsonURL);
        } else {
            // Without a URL nothing is requested and the counter stays unchanged.
            Logger.logE(TAG, "retrieveContent(): JSON URL is NULL!");
        }
    }

    // -------------------------------------------------------------------------------------------
    //	Implementation of JsonContent.UpdateListener
    // -------------------------------------------------------------------------------------------

    @Override
    public void onJsonDownloadRedirected(JsonContent content, String newURI) {
        Logger.logV(TAG, "onJsonDownloadRedirected");
    }

    @Override
    public boolean onJsonDownloadReady(JsonContent content) {
        return false;
    }

    @Override
    public boolean onJsonReady(JsonContent content) {
        Logger.logV(TAG, "onJsonReady");
        // Decremented before handleJsonReady runs, so the count reported from parsing already
        // excludes this response.
        mRemainingContentCount--;

        return handleJsonReady(content);
    }

    @Override
    public boolean onJsonRetrievalError(JsonContent content) {
        Logger.logV(TAG, "onJsonRetrievalError");
        mRemainingContentCount--;

        if (mContentReadyListener != null) {
            // The listener learns of the failure only through the remaining count; no detail about
            // the content or cause is passed on.
            mContentReadyListener.onContentRetrievalError(mRemainingContentCount);
        }

        return true;
    }

    @Override
    public void onJsonDownloadProgress(JsonContent content, int downloadedBytes, int total) {
        if (mContentReadyListener != null) {
            // Downloaded bytes are passed as the listener's progress argument, and the total is
            // passed unchanged.
            mContentReadyListener.onContentProgress(downloadedBytes, total);
        }
    }

    // --------------------------------------------------------------------------------------------
    //	Private methods
    // --------------------------------------------------------------------------------------------

    private void retrieveContent(String jsonURL) {
        Logger.logV(TAG, "retrieveContent()");

        // The counter rises before the request is made, so it is already counted even if the
        // manager answers at once.
        mRemainingContentCount++;

        String url = jsonURL;

        mContentManager.requestNocache(url, this);
    }

    // --------------------------------------------------------------------------------------------
    //	Interfaces for communicating with Content retriever
    // --------------------------------------------------------------------------------------------

    public interface OnContentReadyListener {
        public void onContentReady(ArrayList<GalleryItem> content, int remainingCount);

        public void onContentItemReady(GalleryItem content);

        public void onContentProgress(int progress, int total);

        public void onContentRetrievalError(int remainingCount);
    }

    // --------------------------------------------------------------------------------------------
    //	Abstract methods
    // --------------------------------------------------------------------------------------------

    // When the JSON data has been successfully retrieved, this method is called for parsing
    // the received JSON content.
    abstract protected boolean handleJsonReady(JsonContent content);
}
