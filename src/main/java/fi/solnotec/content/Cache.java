package fi.solnotec.content;

import android.content.Context;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.io.File;
import java.security.MessageDigest;

/**
 * Disk cache of one content manager: a directory under the application's cache directory, one
 * file per URI.
 */
public class Cache {
	private static final String TAG = "Cache";

	private File mDirectory;

	public Cache(Context context, String directoryPrefix) {
		// No prefix (no spot logged in): the cache directory itself.
		mDirectory = directoryPrefix == null ? context.getCacheDir() : new File(context.getCacheDir(), directoryPrefix);
	}

	/**
	 * The cache file of a URI: a digest of the URI, keeping its extension so that the file type
	 * can still be told from the name. Null when the cache directory can't be made. A local file
	 * path is its own cache file (ImageContent then never deletes it).
	 */
	public File getFileFromURI(String uri) {
		if (uri.startsWith(File.separator)) {
			return new File(uri);
		}
		if (!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
			Logger.logE(TAG, "Could not create cache directory " + mDirectory.getAbsolutePath());
			return null;
		}
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
			String path = android.net.Uri.parse(uri).getPath();
			return new File(mDirectory, name + FileUtils.getExtension(path, true));
		} catch (Exception e) {
			Logger.logE(TAG, "Could not name cache file for " + uri, e);
			return null;
		}
	}

	/** Deletes everything under the given path, relative to the cache directory. */
	public void deleteAll(String relativePath) {
		delete(new File(mDirectory, relativePath));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
