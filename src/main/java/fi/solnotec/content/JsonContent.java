package fi.solnotec.content;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonContent extends Content {
	/** Log tag */
	private static final String TAG = "JsonContent";
	
	
	/////////////////////////////////////////////////////////////////
	// UpdateListener
	/////////////////////////////////////////////////////////////////

	/**
	 * UpdateListener is a callback interface for showing progress of 
	 * JSON downloads.
	 *
	 */
	public interface UpdateListener {
		
    	/**
		 * Called when downloading the JsonContent has progressed
		 * @param jsonContent Reference to the JsonContent
		 * @param max Amount of bytes that will be downloaded, or <= 0 if total size is unknown by the server
		 * @param progress Currently downloaded amount of bytes
		 */
    	void onJsonDownloadProgress(JsonContent jsonContent, int max, int progress);
    	
		/**
		 * Called when downloading the JsonContent received a HTTP 3xx
		 * redirection from the server
		 * @param jsonContent Reference to the JsonContent
		 * @param redirectUrl The URL where request was redirected
		 */
		void onJsonDownloadRedirected(JsonContent jsonContent, String redirectUrl);
    	
    	/**
		 * Called when downloading the JsonContent is finished
		 * @param jsonContent Reference to the JsonContent
		 * @return true if the content can be cached to disk and false if not
		 */
    	boolean onJsonDownloadReady(JsonContent jsonContent);

    	/**
		 * Called when the JsonContent is ready to be used
		 * @param jsonContent Reference to the JsonContent
		 * @return true if the JSON data can be unrealized now and false if not
		 */
    	boolean onJsonReady(JsonContent jsonContent);
    	
    	/**
		 * Called if JSON retrieval fails
		 * @param jsonContent Reference to the JsonContent
		 * @return true if JsonContent reference can be freed and false if not
		 */
    	boolean onJsonRetrievalError(JsonContent jsonContent);
    	
	}
	
		
	/** Content representation in json object form */
	protected JSONObject mJson = null;
	
	/** Content representation in json array form */
	protected JSONArray mJsonArray = null;
	
	
	/**
	 * Construct a new JsonContent with given URI
	 */
	public JsonContent(JsonContentManager associatedContentManager, String uri, File uriLocalFileCacheFile) {
		// Every JSON request asks the server for application/json.
		super(associatedContentManager, uri, uriLocalFileCacheFile);
		
		// Explicitly request application/json MIME type for content.
		mRequestContentType = "application/json";
	}

	@Override
	public boolean isReady() {
		if (this.mJson == null && this.mJsonArray == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Return json object if content included it.
	 */
	public JSONObject getJsonObject() {
	    return this.mJson;
	}

	/**
	 * Return array if json only includes an array.
	 */
	public JSONArray getJsonArray() {
	    return this.mJsonArray;
	}
	
	
	@Override
	protected synchronized boolean realize(byte[] jsonByteArray) {
	    boolean isReady = false;
		if (jsonByteArray != null) {

	        // Process content into a JSON object
	    	try {
				// new String(byte[]) decodes with the platform default charset.
				String jsonString = new String(jsonByteArray);
				// Skip a leading byte-order mark and surrounding whitespace
				if (jsonString.startsWith("\uFEFF")) {
					jsonString = jsonString.substring(1);
				}
				jsonString = jsonString.trim();
	    		// If file starts with {, create JSONObject
				if (jsonString.startsWith("{")) {
					this.mJson = new JSONObject(jsonString);
				// If file starts with [, create JSONArray
				} else if (jsonString.startsWith("[")) {
					this.mJsonArray = new JSONArray(jsonString);
				}
	        } catch (JSONException e) {
	        	Logger.logE(TAG, Log.getStackTraceString(e));
	        }
	        
	        // Fields from an earlier realize are not cleared here. The result can be true even
	        // when this parse failed.
	        if (this.mJson != null || this.mJsonArray != null) {
				isReady = true;
			}
		}
		return isReady;
	}
	
	@Override
	protected synchronized boolean realize(File file) throws IOException {
		// The whole file is loaded into memory and parsed like downloaded bytes.
		return realize(FileUtils.loadFile(file));
	}
	
	@Override
	protected void unrealize() {
		this.mJson = null;
	    this.mJsonArray = null;
		// Only a request; the runtime may ignore it.
		System.gc();
	}
	
	@Override
	protected synchronized void notifyOnContentDownloadProgress(Object updateListener, int max, int progress) {
		if (updateListener instanceof UpdateListener) {
			((UpdateListener)updateListener).onJsonDownloadProgress(this, max, progress);
	    }
	}
	
	@Override
	protected synchronized void notifyOnContentDownloadRedirected(Object updateListener, String redirectUrl) {
		if (updateListener instanceof UpdateListener) {
			((UpdateListener)updateListener).onJsonDownloadRedirected(this, redirectUrl);
	    }
	}

	@Override
	protected synchronized boolean notifyOnContentDownloadReady(Object updateListener) {
	    if (updateListener instanceof UpdateListener) {
	    	return ((UpdateListener)updateListener).onJsonDownloadReady(this);
		}
	    // Always allow content caching when no listeners
	    return true;
	}
								    
	@Override
	protected synchronized boolean notifyOnContentReady(Object updateListener) {
	    if (updateListener instanceof UpdateListener) {
	    	return ((UpdateListener)updateListener).onJsonReady(this);
		}
	    // Always allow immediate JSON object release when no listeners
	    return true;
	}
								    
	@Override
	protected synchronized boolean notifyOnContentRetrievalError(Object updateListener) {
	    if (updateListener instanceof UpdateListener) {
	    	return ((UpdateListener)updateListener).onJsonRetrievalError(this);
		}
		return true;
	}

}
