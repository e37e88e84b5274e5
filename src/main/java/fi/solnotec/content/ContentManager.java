package fi.solnotec.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public abstract class ContentManager {
	
	public static final String TAG = "ContentManager";
	public static final String CONTENT_TYPE_TEXT = "text/plain";
	
	/**
	 * Shared by all instances and empty until a constructor's package lookup succeeds.
	 */
	private static String mUserAgent = "";

	
	public static String getUserAgent() {
		return mUserAgent;
	}

	// Cache and context
	protected Context mContext;
	protected Cache mCache;
	protected Handler mMainHandler = new Handler(Looper.getMainLooper());	// Main thread message loop handler
	
	// Server URIs (used for downloading and cache matching)
	protected ArrayList<String> mServerUris = new ArrayList<>();
	
	// Memory content cache
	protected HashMap<String,Content> mMemoryCache = new HashMap<>();
	
	
	public ContentManager(Context context,  
						  String directoryPrefix) {
		this.mContext = context;
		this.mCache = new Cache(this.mContext, directoryPrefix);

		// Get package information only once
		if(mUserAgent.length() == 0) {
			try {
				PackageManager manager = mContext.getPackageManager();
			    PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);   
			    // For package com.example.app at version 1.2 this gives "com.example.app/1.2
			    // (Linux; Android)".
			    mUserAgent = String.format("%1$s/%2$s (Linux; Android)", info.packageName, info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
			    Log.e(TAG, "Couldn't find package information in PackageManager", e);
			}
		}
	}
	
	
	public int getServerAddressCount() {
		return this.mServerUris.size();
	}
	
	
	/**
	 * An index at or past the count gives an empty string.
	 */
	public String getServerAddress(int index) {
		String serverAddress = "";
		if(index < this.mServerUris.size()) {
			serverAddress = this.mServerUris.get(index);
		}
		return serverAddress;
	}
	

	public void addServerAddress(String serverUri) {
		this.mServerUris.add(serverUri);
	}

	
	/**
	 * Goes through createContent, so a URI missing from mMemoryCache gets a new Content from the
	 * subclass just to ask about its cache; the same holds for the next three methods.
	 */
	public synchronized boolean isCached(String uri) {
		boolean cached = false;
		Content content = createContent(uri);
		if(content != null) {
			cached = content.isCached();
		}
		return cached;
	}

	
	public synchronized File getCacheFile(String uri) {
		File cacheFile = null;
		Content content = createContent(uri);
		if(content != null) {
			cacheFile = content.getCacheFile();
		}
		return cacheFile;
	}

	
	public synchronized boolean isCacheTimestampBefore(String uri, Date expirationTime) {
		boolean beforeExpirationTime = false;
		Content content = createContent(uri);
		if(content != null) {
			beforeExpirationTime = content.isCacheTimestampBefore(expirationTime);
		}
		return beforeExpirationTime;
	}

	
	public synchronized void deleteCache(String uri) {
		Content content = createContent(uri);
		if(content != null) {
			content.deleteCache();
		}
	}
	

	public synchronized Content getContent(String uri) {		
		return this.mMemoryCache.get(uri);
	}
	
	
	protected Content findContent(String uri) {		
		Content content = getContent(uri);
		// If not found, retry with first server address
		if(content == null && this.mServerUris.size() > 0 && !uri.startsWith("http://") && !uri.startsWith("https://")) {
			content = getContent(this.mServerUris.get(0) + uri);
		}
		return content;
	}
	
	
	/**
	 * Absolute URIs, or any URI when no server is registered, are created with server index -1;
	 * prefixed ones use index 0.
	 */
	protected Content createContent(String uri) {
		Content content = getContent(uri);
		if(content == null) {
			// If not found, retry with first server address
			if(this.mServerUris.size() > 0 && !uri.startsWith("http://") && !uri.startsWith("https://")) {
				String newUri = this.mServerUris.get(0) + uri;
				content = getContent(newUri);
				if(content == null) {
					content = createContent(newUri, 0);
				}
			}
			else {
				content = createContent(uri, -1);
			}
		}
		return content;
	}

	
	/**
	 * Skips the mMemoryCache lookup and always asks the subclass for a new Content.
	 */
	protected Content createContentNocache(String uri) {
		Content content = null;
		// Relative URIs are prefixed with the first server address
		if(this.mServerUris.size() > 0 && !uri.startsWith("http://") && !uri.startsWith("https://")) {
			content = createContentNocache(this.mServerUris.get(0) + uri, 0);
		}
		else {
			content = createContentNocache(uri, -1);
		}
		return content;
	}

	
	public void clearCache() {
		this.mCache.deleteAll(".");
	}
	

	/**
	 * Stops both the download and the cache load of each content held in mMemoryCache.
	 */
	public synchronized void cancelAll() {
		Collection<Content> contents = this.mMemoryCache.values();
		for(Content content : contents) {
			content.cancelDownload();
			content.cancelLoad();
		}
	}
	

	public synchronized void requestDownload(String uri, Object receiver)
	{
		if(uri == null || uri.length() == 0) {
			Logger.logW(TAG, "Cannot request content. Undefined URI.");
		}
		else {
			Content content = createContent(uri);
			postRequestDownload(content, receiver);
		}
	}
	
	
	/**
	 * Create Content and request its realization. If the Content is already ready,
	 * the receiver is notified, otherwise the Content is loaded.
	 * <p/>
	 * The request is posted to the main thread, so it is not carried out before the
	 * caller method returns control.
	 * 
	 * @param uri
	 * @param receiver	Content receiving receiver
	 */
	protected synchronized void requestContent(String uri, Object receiver) {
		requestContent(uri, true, receiver);
	}

	
	/**
	 * Variation of requestContent() with possibility to set priority.
	 * 
	 * @param uri
	 * @param priorityCached
	 * @param receiver
	 */
	protected synchronized void requestContent(String uri, boolean priorityCached, Object receiver) {
		if(uri == null || uri.length() == 0) {
			Logger.logW(TAG, "Cannot request content. Undefined URI.");
		}
		else {
			Content content = createContent(uri);
			postRequestRealize(content, priorityCached, receiver);
		}
	}
	

	/**
	 * Explicitly always download and realize new content, instead of possible cached content.
	 * 
	 * @param uri
	 * @param receiver	Content receiving receiver
	 */
	public synchronized void requestNocache(String uri, Object receiver) {
		if(uri == null || uri.length() == 0) {
			Logger.logW(TAG, "Cannot request content. Undefined URI.");
		}
		else {
			Content content = createContentNocache(uri);
			postRequestNocache(content, receiver);
		}
	}
	
	
	/**
	 * A given content is used as is; otherwise the URI is only looked up, so nothing is created
	 * just to be released.
	 */
	public synchronized void releaseContent(String uri, Object receiver, Content content) {
		if(content == null && uri != null && uri.length() > 0) {
			content = findContent(uri);
		}
		if(content != null) {
			content.release(receiver);
		}
	}
		

	/**
	 * The receiver is added before the post, so it is registered when the main-thread step
	 * notifies it. A download already in progress gets no second start, and a cached content
	 * reports readiness without downloading.
	 */
	protected void postRequestDownload(final Content content, Object receiver) {
		if(content != null) {
			content.addDownloadListener(receiver);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
	            	synchronized(content) {
		            	if(content.mUri == null || content.mUri.length() == 0) {
		            		content.notifyOnContentRetrievalError();
		            	}
		            	else {
		            		if(!content.isDownloading()) {
		            			if(content.isCached()) {
		            				content.notifyOnContentDownloadReady();
		            			}
		            			else {
		            				content.requestDownload();
		            			}
		                	}
		            	}
	        		}
	            }
	        });
		}
	}


	/**
	 * The priority flag is set before the post because an offline download consults it when
	 * choosing between waiting and a timeout.
	 */
	protected void postRequestRealize(final Content content, boolean priorityCached, Object receiver) {
		if(content != null) {
			content.setPriorityCached(priorityCached);
			content.addRealizedListener(receiver);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
	            	synchronized(content) {
		            	if(content.mUri == null || content.mUri.length() == 0) {
		            		content.notifyOnContentRetrievalError();
		            	}
		            	else {
		            		if(content.isReady()) {
		            			content.notifyOnContentReady();
		            		}
		            		else {
		            			content.requestLoad();
		            		}
		            	}
	        		}
	            }
	        });
		}
	}
	

	/**
	 * Unlike postRequestDownload, this starts a download without checking the cache or a running
	 * download.
	 */
	protected void postRequestNocache(final Content content, Object receiver) {
		if(content != null) {
			content.addRealizedListener(receiver);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
	            	synchronized(content) {
		            	if(content.mUri == null || content.mUri.length() == 0) {
		            		content.notifyOnContentRetrievalError();
		            	}
		            	else {
		            		content.requestDownload();
		            	}
	        		}
	            }
	        });
		}
	}
	

	// serverIndex is the index of the server address prefixed to the URI, or -1 if none
    protected abstract Content createContent(String uri, int serverIndex);
    /**
     * Receives the same server index convention as createContent(String, int), but is reached
     * without a mMemoryCache lookup.
     */
    protected abstract Content createContentNocache(String uri, int serverIndex);
}
