package fi.solnotec.content;

import fi.solnotec.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class RawContent extends Content {
	/** Log tag */
	private static final String TAG = "RawContent";
	
	
	/////////////////////////////////////////////////////////////////
	// UpdateListener
	/////////////////////////////////////////////////////////////////

	/**
	 * UpdateListener is a callback interface for showing progress of 
	 * content downloads.
	 *
	 */
	public interface UpdateListener {
		
	    /**
		 * Called when downloading the RawContent has progressed
		 * @param rawContent Reference to the RawContent
		 * @param max Amount of bytes that will be downloaded, or <= 0 if total size is unknown by the server
		 * @param progress Currently downloaded amount of bytes
		 */
		void onRawDownloadProgress(RawContent rawContent, int max, int progress);
	
		/**
		 * Called when downloading the RawContent received a HTTP 3xx
		 * redirection from the server
		 * @param rawContent Reference to the RawContent
		 * @param redirectUrl The URL where request was redirected
		 */
		void onRawDownloadRedirected(RawContent rawContent, String redirectUrl);
	
		/**
		 * Called when downloading the RawContent is finished
		 * @param rawContent Reference to the RawContent
		 * @return true if the content can be cached to disk and false if not
		 */
		boolean onRawContentDownloadReady(RawContent rawContent);
	
		/**
		 * Called when the RawContent is ready to be used
		 * @param rawContent Reference to the RawContent
		 * @return true if the content can be unrealized now and false if not
		 */
		boolean onRawContentReady(RawContent rawContent);
	
		/**
		 * Called if rawContent retrieval fails
		 * @param rawContent Reference to the RawContent
		 * @return true if RawContent reference can be freed and false if not
		 */
		boolean onRawContentRetrievalError(RawContent rawContent);
		
	}
	
	
	/////////////////////////////////////////////////////////////////
	// Technical variables
	/////////////////////////////////////////////////////////////////
	
	/** Content bytes only if content is loaded */
	private byte[] mBytes = null;
	
	
	/////////////////////////////////////////////////////////////////
	// Construction
	/////////////////////////////////////////////////////////////////

    /**
     * Constructor
     */
	public RawContent(RawContentManager associatedContentManager, String uri, File uriLocalFileCacheFile) {
	    super(associatedContentManager, uri, uriLocalFileCacheFile);
	}
	
	
	/////////////////////////////////////////////////////////////////
	// Getters
	/////////////////////////////////////////////////////////////////
	
	@Override
	public boolean isReady() {
		if (this.mBytes != null) {
			return true;
		} else {
			return false;
		}
	}
	
    /**
	 * Return byte array of content
	 */
	public byte[] getBytes() {
	    return this.mBytes;
	}

	
	/////////////////////////////////////////////////////////////////
	// Content realization
	/////////////////////////////////////////////////////////////////

	@Override
	protected boolean realize(byte[] byteArray) {
		// A null input keeps earlier bytes, so the result can be true from a previous realize.
		if (byteArray != null) {
			// The array is kept by reference, and getBytes() returns that same array. Changes made
			// by the caller show through.
			this.mBytes = byteArray;
		}
		return (mBytes != null);
	}

	@Override
	protected boolean realize(File file) throws IOException {
		// The whole file is loaded into memory.
		return realize(FileUtils.loadFile(file));
	}

	@Override
	protected void unrealize() {
    	// Dropping the reference is the only release step here.
    	this.mBytes = null;
	}
		
		
	/////////////////////////////////////////////////////////////////
	// Callbacks to UpdateListener
	/////////////////////////////////////////////////////////////////
	
	@Override
	protected synchronized void notifyOnContentDownloadProgress(Object updateListener, int max, int progress) {
		if (updateListener instanceof UpdateListener) {
			((UpdateListener)updateListener).onRawDownloadProgress(this, max, progress);
		}
	}
	
	@Override
	protected synchronized void notifyOnContentDownloadRedirected(Object updateListener, String redirectUrl) {
		if (updateListener instanceof UpdateListener) {
			((UpdateListener)updateListener).onRawDownloadRedirected(this, redirectUrl);
	    }
	}
	
	@Override
	protected synchronized boolean notifyOnContentDownloadReady(Object updateListener) {
		if (updateListener instanceof UpdateListener) {
			return ((UpdateListener)updateListener).onRawContentDownloadReady(this);
		}
		// Disable content caching when no listeners
		return false;
	}
	
	@Override
	protected synchronized boolean notifyOnContentReady(Object updateListener) {
		if (updateListener instanceof UpdateListener) {
			return ((UpdateListener)updateListener).onRawContentReady(this);
		}
		// Disable immediate unrealizing when no listeners
		return false;
	}
							    
	@Override
	protected synchronized boolean notifyOnContentRetrievalError(Object updateListener) {
		if (updateListener instanceof UpdateListener) {
			return ((UpdateListener)updateListener).onRawContentRetrievalError(this);
		}
		// Disable releasing when no listeners
		return false;
	}
	
}
