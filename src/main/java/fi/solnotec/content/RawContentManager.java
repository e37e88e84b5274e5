/*
 * Creates RawContent objects for the ContentManager base class and narrows its request and release
 * calls to the RawContent listener type. The cached path shares one instance per URI through the
 * memory cache, while the no-cache path builds a new, unshared instance on every call.
 */
package fi.solnotec.content;

import android.content.Context;

import java.io.File;

public class RawContentManager extends ContentManager {
	/** Log tag */
	private static final String TAG = RawContentManager.class.getSimpleName();

	public RawContentManager(Context context, String cacheSubdirectory) {
		super(context, cacheSubdirectory);
	}
	
	@Override
	protected synchronized Content createContent(String uri, int serverIndex) {
		RawContent content = (RawContent) this.mMemoryCache.get(uri);
		// On a hit the existing instance is returned unchanged, and serverIndex is not applied to
		// it.
		if (content == null) {
			File cacheFile = this.mCache.getFileFromURI(uri);
			content = new RawContent(this, uri, cacheFile);
			content.mDownloadServerIndex = serverIndex;
			this.mMemoryCache.put(uri, content);
		}
		return content;
	}
	
	@Override
	protected synchronized Content createContentNocache(String uri, int serverIndex) {
		// Gets no cache file and is never stored in the memory cache.
		RawContent content = new RawContent(this, uri, null);
		content.mDownloadServerIndex = serverIndex;
		return content;
	}

	
	/** Request a RawContent to be downloaded or loaded from the disk cache. */
	public synchronized void request(String uri, RawContent.UpdateListener updateListener) {
		super.requestContent(uri, updateListener);
	}
	
	/** Release a RawContent when it is no longer needed. */
	public synchronized void release(String uri, RawContent.UpdateListener updateListener, RawContent content) {
		super.releaseContent(uri, updateListener, content);
	}
	
	
}
