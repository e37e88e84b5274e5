package fi.solnotec.content;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Base class for all content (such as asset or texture) that will be downloaded and/or loaded to
 * memory in background thread.
 * <p>
 * Implementation defines how the content is realized from a file or from bytes and how
 * allocated resources can be released.
 * <p>
 * Content contains also a reference to download and loading asynctasks. The connection used for
 * downloading is created with HttpURLConnection.
 */
public abstract class Content {

    private static final String TAG = "Content";

    /** 3 second retry timeout connection */
    private static final int CONNECT_RETRY_TIMEOUT_MS = 3000;

    /**
     * Request methods in HTTP to download content.
     */
    public static enum RequestMethod {
        HEAD, GET, PUT, POST, DELETE
    }

    /**
     * When true, deleteCache never removes the file. This includes removal after a failed load.
     */
    protected boolean mDenyDeleteCacheFile = false;

    /**
     * <p>If true, cache is loaded before trying to download.
     *
     * <p>If false, downloading has priority over cache loading. In case of network error, cache is loaded.
     */
    protected boolean mPriorityCached = true;

    protected ContentManager mContentManager   = null;
    private ContentDownloader mDownloader       = null;
    private ContentLoader mLoader               = null;

    /**
     * -1 means mDownloadUri is still the uri given to the constructor. Server addresses from the
     * content manager start at index 0.
     */
    protected int mDownloadServerIndex          = -1; // -1 index = original download uri (url passed as parameter when constructing content object)
    protected String mUri                       = null;
    protected String mDownloadUri               = null;
    protected File mCacheFile                   = null;
    protected int mReadTimeoutMs                = 5000;
    protected List<Object> mDownloadListeners   = new ArrayList<Object>();
    protected List<Object> mRealizedListeners   = new ArrayList<Object>();

    protected RequestMethod mRequestMethod                      = null;
    protected HashMap<String,String> mRequestHeaders            = new HashMap<String, String>();
    protected String mRequestBody                               = null;
    protected String mRequestContentType                        = null;

    public Content(ContentManager contentManager, String uri, File cacheFile) {
        mContentManager = contentManager;
        mUri            = uri;
        mDownloadUri    = uri;
        mCacheFile      = cacheFile;
    }

    public boolean isPriorityCached() {
        return mPriorityCached;
    }

    public void setPriorityCached(boolean priorityCached) {
        mPriorityCached = priorityCached;
    }

    /**
     * @return Request uri of the content.
     */
    public String getURI() {
        return mUri;
    }

    public int getDownloadServerIndex() {
        return mDownloadServerIndex;
    }

    /**
     * Sets the request uri of the content. The download uri passed in the constructor is not changed.
     */
    public void setRequestURI(String uri) {
        mUri = uri;
    }

    public void setRequestBody(String body) {
        mRequestBody = body;
    }

    public void setRequestBody(String body, String contentType) {
        mRequestBody = body;
        mRequestContentType = contentType;
    }

    public void setRequestContentType(String contentType) {
        mRequestContentType = contentType;
    }

    public void setRequestMethod(Content.RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
    }

    public void setRequestHeader(String key, String value) {
        mRequestHeaders.put(key, value);
    }

    public void setDownloadServerIndex(int index) {
        mDownloadServerIndex = index;
    }

    /**
     * @return Http connection to be used to upload/download content; If no request method has been set,
     * POST request is generated when body has been defined, otherwise GET request is generated.
     */
	HttpURLConnection createConnection() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mDownloadUri).openConnection();
        } catch (MalformedURLException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
            return null;
        } catch (IOException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
            return null;
        }
        // Null is replaced for good, so later calls and the length checks below never see a null
        // body.
        if (mRequestBody == null) {
            mRequestBody = "";
        }
        // The chosen method is stored back into the field, so later connections reuse it even if
        // the body changes afterwards.
        if (mRequestMethod == null) {
        	if (mRequestBody.length() > 0) {
        		mRequestMethod = RequestMethod.POST;
        	}
        	else {
        		mRequestMethod = RequestMethod.GET;
        	}
        }
        try {
			connection.setRequestMethod(mRequestMethod.name());
		} catch (ProtocolException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
	        return null;
		}
        // Custom headers go on first. Content-Length and Content-Type below are set later and
        // therefore replace any values given here.
        for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        connection.setReadTimeout(mReadTimeoutMs);
        if (mRequestBody.length() > 0) {
            connection.setDoOutput(true);
            OutputStream output = null;
            try {
                // Content-Length is the encoded byte count, not the character count. With the
                // UTF-8 default charset, "é" gives 2.
                byte[] raw = mRequestBody.getBytes();
                connection.setRequestProperty("Content-Length", Integer.toString(raw.length));
                // Must come before getOutputStream(). It streams the body without buffering it all
                // and fixes the byte count the connection will accept.
                connection.setFixedLengthStreamingMode(raw.length);
                if (mRequestContentType != null) {
                    connection.setRequestProperty("Content-Type", mRequestContentType);
                }
                // Writing the body starts the request. The returned connection has already sent
                // its body, and only the response remains to be read.
                output = new BufferedOutputStream(connection.getOutputStream());
                output.write(raw);
                output.flush();
            } catch (IOException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
                connection.disconnect();
                return null;
            } catch (RuntimeException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
                return null;
			}
            finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Logger.logE(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }
        if (mRequestBody.length() > 0) {
	        Logger.logD(TAG, "HTTP "+mRequestMethod.name()+" request to "+mDownloadUri+"', Content-Length = "+mRequestBody.length()+", Content-Type = "+mRequestContentType);
        }
        else {
	        Logger.logD(TAG, "HTTP "+mRequestMethod.name()+" request to "+mDownloadUri);
        }
        return connection;
	}

	/**
     * @return True if content is currently downloading
     */
    public synchronized boolean isDownloading() {
        // A finished downloader is kept with its non-PENDING result. This returns false even
        // though mDownloader is set, and requestDownload keeps refusing until it is cleared.
        return mDownloader != null && mDownloader.result == ContentStatus.PENDING;
    }

    /**
     * @return True if content is currently loading from cache
     */
    public synchronized boolean isLoading() {
        return mLoader != null;
    }

    /**
     * @return True if content is cached
     */
    public synchronized boolean isCached() {
        return mCacheFile != null && mCacheFile.exists();
    }

    /**
     * @return True if download has already been requested by subscriber
     */
    public synchronized boolean isDownloadRequestedBy(Object subscriber) {
        return subscriber != null && mDownloadListeners.contains(subscriber);
    }

    /**
     * @return True if realized has already been requested by subscriber
     */
    public synchronized boolean isRealizeRequestedBy(Object subscriber) {
        return subscriber != null && mRealizedListeners.contains(subscriber);
    }

    /**
     * @return Cache file location
     */
    public synchronized File getCacheFile() {
        return mCacheFile;
    }

	public synchronized String getCachedFilePath() {
		return mCacheFile != null && mCacheFile.exists() ? mCacheFile.getAbsolutePath() : null;
	}

    /**
     *
     * @param date Date to compare cache timestamp
     * @return True if timestamp of cached file is before date parameter;
     * false if not cached or if timestamp in file is on or after date parameter.
     */
    public synchronized boolean isCacheTimestampBefore(Date date) {
        boolean returnValue = false;
        if (mCacheFile != null && mCacheFile.exists()) {
            // Compares the file's last-modified time. A missing or undefined cache file gives
            // false, not true.
            Date cacheTimestamp = new Date(mCacheFile.lastModified());
            returnValue = cacheTimestamp.before(date);
        }
        return returnValue;
    }

    /**
     * Returns next server address. Note that mDownloadUri is not updated, only mDownloadServerIndex.
     */
    public synchronized String getNextServerAddress() {
        // Index starts at -1, so the first call yields server 0. Once the last address is used
        // this returns null on every call, since nothing here resets the index.
        if (mDownloadServerIndex + 1 >= mContentManager.getServerAddressCount()) {
            return null; // reached end of addresses
        }
        mDownloadServerIndex++;
        String retval = mContentManager.getServerAddress(mDownloadServerIndex);
        int i = mUri.indexOf("://");
        if (i != -1) {
            // there's protocol before host name (e.g. "http://host/filename.txt")
            i = mUri.indexOf("/", i+3); // after host name
            if (i != -1) {
                retval += mUri.substring(i);
            }
        } else {
            // there's no protocol before host name
            retval += mUri;
        }
        return retval;
    }

    protected int getDownloadListenerCount() {
        return mDownloadListeners.size();
    }

    protected int getRealizedListenerCount() {
        return mRealizedListeners.size();
    }

    /**
     * Adds a download listener (does not have available resources, but wants notification when cache file is ready)
     */
    protected synchronized void addDownloadListener(Object listener) {
        if (listener != null && !mDownloadListeners.contains(listener)) {
            mDownloadListeners.add(listener);
        }
    }

    /**
     * Adds a listener (will have allocated resource, must call release after it's not needed anymore)
     */
    protected synchronized void addRealizedListener(Object listener) {
        if (listener != null && !mRealizedListeners.contains(listener)) {
            // A listener is moved, not copied, so it is never in both lists and is not notified
            // twice. It is only done in this direction, because addDownloadListener does not check
            // the realized list.
            if (mDownloadListeners.contains(listener))
                mDownloadListeners.remove(listener);
            mRealizedListeners.add(listener);
        }
    }

    /**
     * Removes a listener
     */
    protected synchronized void release(Object listener) {
        mRealizedListeners.remove(listener);
        mDownloadListeners.remove(listener);
        // Only when both lists are empty is the download cancelled and the realized resource
        // freed. Any remaining listener keeps both alive.
        if (mRealizedListeners.size() == 0 && mDownloadListeners.size() == 0) {
            if (mDownloader != null) {
                mDownloader.cancel(false); // ongoing download is cancelled
                mDownloader = null;
            }
            unrealize();
        }
    }

    /**
     * Reads bytes from cache file (file operations).
     */
    protected synchronized byte[] loadCache() throws FileNotFoundException, IOException {
        byte[] retval = null;
        if (mCacheFile == null) {
            Logger.logE(TAG, "Could not load cache file! Cache file location not defined");
        }
        else if (!mCacheFile.exists()) {
            Logger.logE(TAG, "Could not load cache file! Path = " + mCacheFile.getAbsolutePath());
        }
        else {
            // A missing or undefined cache file gives null and a log entry instead of an
            // exception. Callers must handle a null result.
            retval = FileUtils.loadFile(mCacheFile);
        }
        return retval;
    }

    /**
     * Saves bytes to cache (file operations).
     */
    protected synchronized void saveCache(byte[] data) {
        if (mCacheFile != null) {
            try {
				boolean success = FileUtils.saveFile(mCacheFile, data, true);
				if (!success) {
	                Logger.logW(TAG, "Could not save to cache file: " + mCacheFile.getAbsolutePath());
				}
			} catch (IOException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
				// isCached() only checks that the file exists. A partly written file is deleted so
				// it is not later loaded as valid content.
				mCacheFile.delete();
			}
        }
    }

    public synchronized void deleteCache() {
        // Nothing is deleted when the request uri is null or deletion is denied, even if a cache
        // file exists.
        if (mUri != null && !mDenyDeleteCacheFile) {
            if (mCacheFile != null) {
                if (mCacheFile.exists()) {
                    if (mCacheFile.delete()) {
                        Logger.logV(TAG, "Deleted cached file. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
                    }
                    else {
                        Logger.logW(TAG, "Could not delete cached file. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
                    }
                } else {
                    Logger.logV(TAG, "Delete called, but file does not exist. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
                }
            } else {
                Logger.logV(TAG, "Delete called, but cache file is unspecified. Uri = " + mUri.toString());
            }
        }
    }

    /**
     * Requests downloading or caching. Method checks if content is already available, downloading or being loaded and makes appropriate asynctask.
     * If content is cached, it's loaded from cache and process continues automatically after load is finished
     */
    protected synchronized void requestLoad() {
        // With cache priority and a cached file, the file is loaded and no download starts.
        // Without priority, a download is always tried first and the cache is only a fallback on
        // error.
        if (isPriorityCached() && !isDownloading() && isCached()) {
            requestLoadFromCache();
        }
        else {
            requestDownload();
        }
    }

    /**
     * Requests loading from file system cache to memory.
     */
    protected synchronized void requestLoadFromCache() {
        if (isDownloading() || !isCached()) {
            Logger.logW(TAG, "Failed to load cached: " + mUri);
        }
        else if (mLoader == null) {
            mLoader = new ContentLoader(this);
            try {
				mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch (RejectedExecutionException e) {
				Logger.logW(TAG, "Failed to add loader (too many threads): " + mUri);
				// Cleared so a later request can try again once the pool accepts tasks.
				mLoader = null;
			}
        }
    }

    /**
     * Requests download, if it has not already been done
     */
    protected synchronized void requestDownload() {
        // Any kept downloader blocks a new download, whatever its result. Only cancelDownload,
        // release, a successful finish or the retry timer clear it.
        if (mDownloader != null) { // could be still running or result still available
            switch (mDownloader.result) {
            case UNDEFINED_URI:
            case INVALID_URI:
            case HTTP_NOT_FOUND:
            case CONNECTION_REFUSED:
            case INVALID_RESPONSE_FORMAT:
            case INVALID_RESPONSE_CONTENT:
            case INTERNAL_ERROR:
            case UNAUTHORIZED:
                Logger.logW(TAG, "Ignoring download request. Previous request returned: " + mDownloader.result.description + ", URI = " + mUri.toString());
                break;
            case HTTP_ERROR:
                Logger.logW(TAG, "Ignoring download request. " + mDownloader.getErrorMessage());
                break;
            case CONNECTION_TIMEOUT:
            case SOCKET_TIMEOUT:
            case REMOTE_HOST_ERROR:
                Logger.logW(TAG, "Ignoring download request. Retry timeout is active. URI = " + mUri.toString());
                break;
            default:
            }
        }
        else { // no downloader object defined, start new download
            mDownloader = new ContentDownloader(this);
            try {
				mDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch (RejectedExecutionException e) {
				Logger.logW(TAG, "Failed to add downloader (too many threads): " + mUri);
				// Cleared so the next requestDownload can start a new task.
				mDownloader = null;
			}
        }
    }

    protected synchronized void cancelDownload() {
        if (mDownloader != null) { // could be still running or result still available
            mDownloader.cancel(false);
            mDownloader = null;
        }
    }

    protected synchronized void cancelLoad() {
        if (mLoader != null) { // could be still running
            mLoader.cancel(false);
            mLoader = null;
        }
    }

    /**
     * Method is triggered when download progress is updated.
     * @param processed Number of processed bytes
     * @param total Total number of bytes
     */
    protected void onContentDownloadProgress(int processed, int total) {
        notifyOnContentDownloadProgress(processed, total);
    }

    /**
     * Method is triggered when request is redirected to another URI.
     * @param newUri New URI
     */
    protected void onContentDownloadRedirected(String newUri) {
        notifyOnContentDownloadRedirected(newUri);
    }

    /**
     * Method is triggered when content loading is finished in AsyncTask.
     */
    protected synchronized void onContentLoadingFinished() {
        mLoader = null;
        if (isReady()) {
            notifyOnContentReady();
        }
        else {
            // A failed load with no download running removes the cache file. Otherwise requestLoad
            // would keep choosing the same unusable file.
            if (!isDownloading()) {
                deleteCache();
            }
            notifyOnContentRetrievalError();
        }
    }

    /**
     * Method is triggered when content downloading is finished in AsyncTask. Handles the download result:
     * notifies listeners, falls back to cached content or schedules a retry.
     */
    protected synchronized void onContentDownloadingFinished() {
        if (mDownloader != null) {
            switch (mDownloader.result) {
            // A cancelled download notifies no one.
            case CANCELLED:
                mDownloader = null;
                return;

            case PENDING:
                Logger.logW(TAG, "Content download finished, but result is still PENDING");
                // unexpected operation, so keep going and treat as successful
                // intentional fall through

            case OK:
                // Cleared first, so isDownloading() is false while listeners are notified.
                mDownloader = null;
                if (isCached()) {
                    notifyOnContentDownloadReady();
                }
                if (isReady()) {
                    notifyOnContentReady();
                }
                return;

            case CONNECTION_REFUSED:
            case CONNECTION_TIMEOUT:
            case SOCKET_TIMEOUT:
            case REMOTE_HOST_ERROR:
                String description = mDownloader.result.description;
                final ContentDownloader failed = mDownloader;
                // With cache priority the downloader stays set until the timer fires, so requests
                // made meanwhile are ignored. Without priority the result is cleared, and the
                // cache is used instead of retrying if a file exists.
                if (isPriorityCached()) {
                	; // ignoring error
                }
                else {
                    mDownloader = null; // clears result
                    if (useCachedContentForDownloadingFinishedError()) {
                        return; // cached content used
                    }
                }
                Logger.logW(TAG, description + ". Retrying in " + (float) CONNECT_RETRY_TIMEOUT_MS / 1000f + " sec");
                // Posted on the main looper and run 3000 ms later (logged as 3.0 sec). The lock on
                // Content.this matches the synchronized methods, so the reset cannot interleave
                // with them.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (Content.this) {
                            if (mDownloader == failed || (mDownloader == null && getDownloadListenerCount() + getRealizedListenerCount() > 0)) {
                                Logger.logW(TAG, "Retrying download request. URI = " + mUri.toString());
                                mDownloader = null;
                                requestDownload();
                            }
                        }
                    }
                }, CONNECT_RETRY_TIMEOUT_MS);
                return;
                
            case UNDEFINED_URI:
            case INVALID_URI:
            case HTTP_NOT_FOUND:
            case HTTP_ERROR:
            case INVALID_RESPONSE_FORMAT:
            case INVALID_RESPONSE_CONTENT:
            case INTERNAL_ERROR:
    		case UNAUTHORIZED:
                // These results leave mDownloader set, so this content is never downloaded again
                // until it is cancelled or released. The cache fallback is used only without cache
                // priority.
                if (isPriorityCached()) {
                	; // ignoring error
                }
                else if (useCachedContentForDownloadingFinishedError()) {
                    return;
                }
                notifyOnContentRetrievalError();
                return;
            }
        }
    }

    protected synchronized boolean useCachedContentForDownloadingFinishedError() {
        boolean retval = false;
        if (isCached()) {
            retval = true;
            // Download listeners are told the file is ready even though it was not refreshed.
            notifyOnContentDownloadReady(); // content is available, but not updated
            if (!isReady()) {
                requestLoadFromCache(); // load from cache, which triggers actual content available and ready
            }
            else { // download listener is also realize listener (realized or realized from file)
                notifyOnContentReady();
            }
        }
        return retval;
    }

    /**
     * Notifies download progress to all listeners. Calls notifyOnContentDownloadProgress(object, processed, total) for each object separately.
     */
    protected synchronized void notifyOnContentDownloadProgress(int processed, int total) {
        for (Object listener : mDownloadListeners) {
            notifyOnContentDownloadProgress(listener, processed, total);
        }
        for (Object listener : mRealizedListeners) {
            notifyOnContentDownloadProgress(listener, processed, total);
        }
    }

    /**
     * Notifies redirection to all listeners. Calls notifyOnContentDownloadRedirected(object, newUri) for each object separately.
     */
    protected synchronized void notifyOnContentDownloadRedirected(String newUri) {
        for (Object listener : mDownloadListeners) {
            notifyOnContentDownloadRedirected(listener, newUri);
        }
        for (Object listener : mRealizedListeners) {
            notifyOnContentDownloadRedirected(listener, newUri);
        }
    }

    /**
     * Notifies download listeners that downloaded content is available. Listeners that request removal are released.
     */
    protected synchronized void notifyOnContentDownloadReady() {
    	// Listeners are collected first and released after the loop. release() removes them from
    	// the list being iterated, which would otherwise throw ConcurrentModificationException.
    	List<Object> removedListeners = new ArrayList<Object>();
        for (Object listener : mDownloadListeners) {
            boolean removeListener = notifyOnContentDownloadReady(listener);
            if (removeListener) {
            	removedListeners.add(listener);
            }
        }
        for (Object listener : removedListeners) {
            release(listener);
        }
    }

    /**
     * Notifies realize listeners that content is ready. Calls notifyOnContentReady(object) for each object separately.
     */
    protected synchronized void notifyOnContentReady() {
    	// Same deferred release as for download listeners, for the same reason.
    	List<Object> removedListeners = new ArrayList<Object>();
        for (Object listener : mRealizedListeners) {
            boolean removeListener = notifyOnContentReady(listener);
            if (removeListener) {
            	removedListeners.add(listener);
            }
        }
        for (Object listener : removedListeners) {
            release(listener);
        }
    }

    /**
     * Generates retrieve fail message to all listeners. Calls notifyOnContentRetrievalError(object) for each object separately.
     */
    protected synchronized void notifyOnContentRetrievalError() {
    	// Both lists are walked before any release, because release() edits both.
    	List<Object> removedListeners = new ArrayList<Object>();
        for (Object listener : mDownloadListeners) {
            boolean removeListener = notifyOnContentRetrievalError(listener);
            if (removeListener) {
            	removedListeners.add(listener);
            }
        }
        for (Object listener : mRealizedListeners) {
            boolean removeListener = notifyOnContentRetrievalError(listener);
            if (removeListener) {
            	removedListeners.add(listener);
            }
        }
        for (Object listener : removedListeners) {
            release(listener);
        }
    }

    abstract public boolean isReady();

    /**
     * Called for download listener or realize listener
     */
    abstract protected void notifyOnContentDownloadProgress(Object listener, int progress, int total);
    
    /**
     * Called for download listener or realize listener
     */
    abstract protected void notifyOnContentDownloadRedirected(Object listener, String newUri);
    
    /**
     * Realizes content from a file.
     */
    abstract protected boolean realize(File file) throws IOException;

    /**
     * Realizes content from bytes.
     */
    abstract protected boolean realize(byte[] content);

    /**
     * Called when no listener needs the realized object anymore
     */
    abstract protected void unrealize();

    abstract protected boolean notifyOnContentDownloadReady(Object listener);

    abstract protected boolean notifyOnContentReady(Object listener);
    
    abstract protected boolean notifyOnContentRetrievalError(Object listener);

}
