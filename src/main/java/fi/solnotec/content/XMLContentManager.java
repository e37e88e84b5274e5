/*
 * Makes XMLContent objects for URIs. They are either shared through the memory cache and backed by
 * a disk cache file, or made fresh without caching. Each one records the server index it downloads
 * from.
 */
package fi.solnotec.content;

import android.content.Context;

/**
 * Class for managing XML content
 *
 */
public class XMLContentManager extends ContentManager {

	public XMLContentManager(Context context, String cacheSubdirectory) {
		super(context, cacheSubdirectory);
	}

	@Override
	protected synchronized Content createContent(String uri, int serverIndex) {
		// Synchronized lookup-then-put, so two callers asking for the same URI get the same object
		// rather than two.
		XMLContent content = (XMLContent) this.mMemoryCache.get(uri);
		if (content == null) {
			// getFileFromURI returns null when the cache directory can't be made.
			content = new XMLContent(this, uri, this.mCache.getFileFromURI(uri));
			content.mDownloadServerIndex = serverIndex;
			this.mMemoryCache.put(uri, content);
		}
		return content;
	}

	@Override
	protected synchronized Content createContentNocache(String uri, int serverIndex) {
		// No cache file and not stored, so every call gives a new object.
		XMLContent content = new XMLContent(this, uri, null);
		content.mDownloadServerIndex = serverIndex;
		return content;
	}
}
