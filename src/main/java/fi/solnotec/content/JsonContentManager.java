package fi.solnotec.content;

import android.content.Context;

import java.io.File;

/**
 * Class for managing JSON content
 *
 */
public class JsonContentManager extends ContentManager {
	/** Log tag */
	private static final String TAG = JsonContentManager.class.getSimpleName();
	
	public JsonContentManager(Context context, String cacheSubdirectory) {
		super(context, cacheSubdirectory);
	}
	
	@Override
	protected synchronized Content createContent(String uri, int serverIndex) {
		// One shared instance per URI. serverIndex applies only when it is first created. The cast
		// assumes this cache holds only JsonContent.
		JsonContent content = (JsonContent) this.mMemoryCache.get(uri);
		if (content == null) {
			File cacheFile = this.mCache.getFileFromURI(uri);
			content = new JsonContent(this, uri, cacheFile);
			content.mDownloadServerIndex = serverIndex;
			this.mMemoryCache.put(uri, content);
		}
		return content;
	}
	
	@Override
	protected synchronized Content createContentNocache(String uri, int serverIndex) {
		// Not stored in the memory cache and has no cache file, so each call creates a new
		// instance.
		JsonContent content = new JsonContent(this, uri, null);
		content.mDownloadServerIndex = serverIndex;
		return content;
	}
	
	/** Request a JsonContent to be downloaded or loaded from the disk cache. */
	public synchronized void request(String uri, JsonContent.UpdateListener updateListener) {
		super.requestContent(uri, updateListener);
	}

	/** Request a JsonContent to be downloaded or loaded from the disk cache. */
	public synchronized void request(String uri, boolean priorityCached, JsonContent.UpdateListener updateListener) {
		// priorityCached is passed through unchanged to ContentManager.
		super.requestContent(uri, priorityCached, updateListener);
	}
	
	/** Release a JsonContent when it is no longer needed. */
	public synchronized void release(String uri, JsonContent.UpdateListener updateListener, JsonContent content) {
		super.releaseContent(uri, updateListener, content);
	}
}
