package fi.solnotec.content;

import android.content.Context;

import java.io.File;

public class ImageContentManager extends ContentManager {
	/** Log tag */
	private static final String TAG = ImageContentManager.class.getSimpleName();
	
	/** Toggle for image content cache files' deletion when unused */
	protected boolean mDenyDeleteImageContentCacheFiles = false;  
	
	public ImageContentManager(Context context, String cacheSubdirectory) {
		super(context, cacheSubdirectory);
	}
	
	@Override
	protected synchronized Content createContent(String uri, int serverIndex) {
		// Contents are shared per URI. serverIndex and the delete flag apply only when the
		// instance is first created. The cast assumes this cache holds only ImageContent.
		ImageContent content = (ImageContent) this.mMemoryCache.get(uri);
		if (content == null) {
			File cacheFile = this.mCache.getFileFromURI(uri);
			content = new ImageContent(this, uri, cacheFile);
			content.mDownloadServerIndex = serverIndex;
			// This can only switch deletion off. It never clears a flag the constructor set for
			// file URIs.
			if (mDenyDeleteImageContentCacheFiles) {
				content.mDenyDeleteCacheFile = mDenyDeleteImageContentCacheFiles;
			}
			this.mMemoryCache.put(uri, content);
		}
		return content;
	}
	
	@Override
	protected synchronized Content createContentNocache(String uri, int serverIndex) {
		// Not stored in the memory cache and has no cache file, so every call creates a new
		// instance. getThumbnail cannot be used on it.
		ImageContent content = new ImageContent(this, uri, null);
		content.mDownloadServerIndex = serverIndex;
		return content;
	}
	
	/** Request an ImageContent to be downloaded or loaded from the disk cache. */
	public synchronized void request(String uri, ImageContent.UpdateListener updateListener) {
		super.requestContent(uri, updateListener);
	}
	
	/** Release an ImageContent when it is no longer needed. */
	public synchronized void release(String uri, ImageContent.UpdateListener updateListener, ImageContent content) {
		super.releaseContent(uri, updateListener, content);
	}
	

	/** Get status of toggle for imagecontent cache files' deletion when unused
	 *  If true stops deletion of imagecontent cache files when they are no longer in use.
	 *  If false files are deleted when they are no longer in use. */
	public boolean getDenyDeleteImageContentCacheFilesStatus() {
	    return mDenyDeleteImageContentCacheFiles;
	}
	
	/** Set toggle for imagecontent cache files' deletion on or off.
	 *  If true stops deletion of imagecontent cache files when they are no longer in use.
	 *  If false files are deleted when they are no longer in use. */
	public void setDenyDeleteImageContentCacheFilesStatus(boolean deny_cache_delete) {
	    this.mDenyDeleteImageContentCacheFiles = deny_cache_delete;
	}
}
