package fi.solnotec.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * ImageContent is responsible for loading and caching bitmap images.
 */
public class ImageContent extends Content {
	/** Log tag */
	private static final String TAG = "ImageContent";

	/** Max thumbnail width in pixels */
	private static final int MAX_THUMB_WIDTH = 800;

	/** Max thumbnail height in pixels */
	private static final int MAX_THUMB_HEIGHT = 600;

	
	/////////////////////////////////////////////////////////////////
	// UpdateListener
	/////////////////////////////////////////////////////////////////

	public static class UpdateListenerBase implements UpdateListener {

		/**
		 * No-op adapter for UpdateListener. Subclasses override only the callbacks they need, and
		 * every boolean callback returns true.
		 */
		@Override
		public void onImageDownloadProgress(ImageContent image, int max, int progress) {
		}

		@Override
		public void onImageDownloadRedirected(ImageContent image, String redirectUrl) {
		}

		/**
		 * Returning true allows the downloaded image to be written to the disk cache.
		 */
		@Override
		public boolean onImageDownloadReady(ImageContent image) {
			return true;
		}

		/**
		 * Returning true allows the bitmap to be unrealized right after this callback.
		 */
		@Override
		public boolean onImageReady(ImageContent image) {
			return true;
		}

		/**
		 * Returning true allows the ImageContent reference to be freed after a failed retrieval.
		 */
		@Override
		public boolean onImageRetrievalError(ImageContent image) {
			return true;
		}

	}
	
	
	/**
	 * UpdateListener is a callback interface for showing progress of 
	 * content downloads.
	 *
	 */
	public interface UpdateListener {
		
    	/**
		 * Called when downloading the ImageContent Bitmap has progressed
		 * @param image Reference to the ImageContent
		 * @param max Amount of bytes that will be downloaded, or <= 0 if total size is unknown by the server
		 * @param progress Currently downloaded amount of bytes
		 */
    	void onImageDownloadProgress(ImageContent image, int max, int progress);
    	
		/**
		 * Called when downloading the ImageContent Bitmap received a HTTP 3xx
		 * redirection from the server
		 * @param image Reference to the ImageContent
		 * @param redirectUrl The URL where request was redirected
		 */
		void onImageDownloadRedirected(ImageContent image, String redirectUrl);
    	
    	/**
		 * Called when downloading the ImageContent Bitmap is finished
		 * @param image Reference to the ImageContent
		 * @return true if the content can be cached to disk and false if not
		 */
    	boolean onImageDownloadReady(ImageContent image);

    	/**
		 * Called when the ImageContent Bitmap is ready to be used
		 * @param image Reference to the ImageContent
		 * @return true if the Bitmap can be unrealized now and false if not
		 */
    	boolean onImageReady(ImageContent image);
    	
    	/**
		 * Called if image retrieval fails
		 * @param image Reference to the ImageContent
		 * @return true if ImageContent reference can be freed and false if not
		 */
    	boolean onImageRetrievalError(ImageContent image);
    	
	}
	
	
	/////////////////////////////////////////////////////////////////
	// Technical variables
	/////////////////////////////////////////////////////////////////
	
	/** Bitmap only if image is loaded, not persisted in cache */
	private Bitmap mBitmap = null;
	
	/** Width value of bitmap to be loaded in, -1 means unset */
	private int mImageWidth = -1;
	
	/** Height value of bitmap to be loaded in, -1 means unset */
	private int mImageHeight = -1;
	
	
	/////////////////////////////////////////////////////////////////
	// Construction
	/////////////////////////////////////////////////////////////////

    /**
     * Constructor
     */
	public ImageContent(ImageContentManager associatedContentManager, String uri, File uriLocalFileCacheFile) {
	    super(associatedContentManager, uri, uriLocalFileCacheFile);
	    
	    // Special case if requested resource is a file
	    if (uriLocalFileCacheFile != null && uri.compareTo(uriLocalFileCacheFile.getPath()) == 0) {
	    	mDenyDeleteCacheFile = true;
	    }
	}
	
	
	/////////////////////////////////////////////////////////////////
	// Getters
	/////////////////////////////////////////////////////////////////
	
	@Override
	public boolean isReady() {
		if (this.mBitmap != null) {
			return true;
		} else {
			return false;
		}
	}
	
    /**
	 * Return bitmap of image to be used
	 */
	public Bitmap getBitmap() {
	    return this.mBitmap;
	}

	
	/////////////////////////////////////////////////////////////////
	// Content realization
	/////////////////////////////////////////////////////////////////

	@Override
	protected synchronized boolean realize(byte[] byteArray) {
		boolean isReady = false;
		if (byteArray != null) {
    		// Any bitmap handed out earlier by getBitmap() is recycled here. Callers must not keep
    		// drawing it after a new realize.
    		if (mBitmap != null) {
    			Logger.logW(TAG, "Realizing an already realized bitmap. Recycling the old one");
    			mBitmap.recycle();
    		}
			
    		// Check bitmap size without loading it into memory
    		BitmapFactory.Options opts = new BitmapFactory.Options();
    		// This first pass only fills outWidth and outHeight and returns no bitmap. The
    		// estimate assumes 4 bytes per pixel, e.g. 800 x 600 = 480000 px, about 1.9 MB.
    		opts.inJustDecodeBounds = true;
    		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, opts);
    		int pxCount = opts.outWidth * opts.outHeight;
    		Logger.logV(TAG, "Realizing Bitmap, size = " + opts.outWidth + " x " 
    				+ opts.outHeight + ", pixel count = " + pxCount + ", est. memory size = " + StringUtil.getHumanReadableByteCount(pxCount*4, false));
    		
    		// Load bitmap into memory
    		opts.inJustDecodeBounds = false;
    		// inJustDecodeBounds was reset above. Otherwise this decode would also return null.
    		mBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, opts);

    		if (mBitmap == null) {
				Logger.logE(TAG, "Could not decode bitmap! URI = " + mUri.toString());
    		}
    		// If decoding fails, mBitmap stays null even though an earlier bitmap existed and was
    		// already recycled.
    		if (mBitmap != null) {
        		isReady = true;
    		}
		}
		return isReady;
	}

	
	@Override
	protected synchronized boolean realize(File file) throws IOException {
		boolean isReady = false;
		if (file != null) {
			// Unlike realize(byte[]), an existing bitmap is kept and reported as ready, not
			// replaced.
			if (mBitmap != null) {
    			Logger.logW(TAG, "Tried to realize an already realized bitmap!");
    			isReady = true;
			} else {
				InputStream is = null;
				// Query image size if it is not yet known
				if (mImageWidth < 0 || mImageHeight < 0) {
		    		try {
		    			is = new BufferedInputStream(new FileInputStream(file));

		    			// Check bitmap size
		    			BitmapFactory.Options opts = new BitmapFactory.Options();
		    			opts.inJustDecodeBounds = true;
		    			BitmapFactory.decodeStream(is, null, opts);
		        		mImageWidth = opts.outWidth;
		        		mImageHeight = opts.outHeight;
						
		    		} finally {
		    			if (is != null) {
							try {
			    				is.close();
			    			} catch (IOException e) {
			    				Logger.logE(TAG, Log.getStackTraceString(e));
			    			}
		    			}
		    		}
				}
	    		
	    		// Load bitmap
	    		int pxCount = mImageWidth * mImageHeight;
	    		// The "@" split expects the default Object.toString() format "Class@hash".
	    		Logger.logV(TAG, "ImageContent (" + toString().split("@", 2)[1] + "): Realizing Bitmap, size = " + mImageWidth + " x " 
	    				+ mImageHeight + ", pixel count = " + pxCount + ", est. memory size = " + StringUtil.getHumanReadableByteCount(pxCount*4, false));
	    		// A second stream is opened because the bounds pass above has already consumed the
	    		// first one.
	    		try {
	    			is = new BufferedInputStream(new FileInputStream(file));
					    		
	    			// Decode with default options
	    			BitmapFactory.Options opts = new BitmapFactory.Options();
	    			mBitmap = BitmapFactory.decodeStream(is, null, opts);
	    			   			
	    		} finally {
	    			if (is != null) {
	    				try {
		    				is.close();
		    			} catch (IOException e) {
		    				Logger.logE(TAG, Log.getStackTraceString(e));
		    			}
	    			}
	    		}
	    				
	    		if (mBitmap == null) {
	    			Logger.logE(TAG, "Could not decode bitmap! URI = " + mUri.toString());
	    		}
	    		// Reports true only if the decode produced a bitmap.
	    		isReady = isReady();
			}
		}
		return isReady;
	}

	
	/**
	 * Get File object describing the thumbnail disk cache path for this
	 * content object instance.
	 */
	protected File getThumbFile(int width, int height, int cropHorizontal, int cropVertical) {
		// Requires a content created with a cache file; createContentNocache passes null. Example:
		// "img.jpg" at 200 x 150 gives "img_200x150.png" in the same directory, and with crops 10
		// and 5 "img_200x150_10x5.png". Only the last extension is removed.
		String cacheFilename = mCacheFile.getName();
		int endPos = cacheFilename.lastIndexOf('.');
		if (endPos != -1) {
			cacheFilename = cacheFilename.substring(0, endPos);
		}
		cacheFilename = cacheFilename + "_";
		cacheFilename = cacheFilename + Integer.toString(width) + "x" + Integer.toString(height);
		if (cropHorizontal > 0 || cropVertical > 0) {
			cacheFilename = cacheFilename + "_" + Integer.toString(cropHorizontal) + "x" + Integer.toString(cropVertical);
		}
		cacheFilename = cacheFilename + ".png";
		File thumbCacheFile = new File(mCacheFile.getParentFile().getAbsolutePath() + File.separator + cacheFilename);
		return thumbCacheFile;
	}

	
	
	/**
	 * Get thumbnail of this image with given parameters. Currently only
	 * cropping with equal pixel ammounts from each side is supported.
	 * @param thumbWidth
	 * @param thumbHeight
	 * @param cropHorizontal
	 * @param cropVertical
	 * @param cornerRadius
	 * @return Thumbnailed bitmap
	 */
	public synchronized Bitmap getThumbnail(int thumbWidth, int thumbHeight, int cropHorizontal, int cropVertical, int cornerRadius) {
		// Returns null if the bitmap is not realized, a dimension is zero, or a dimension exceeds
		// 800 x 600. The cache file name depends on width, height and crops; the corner radius is
		// not part of the cache key.
		Bitmap bmp = null;

		if (mBitmap == null) {
			Logger.logE(TAG, "Could not create thumbnail, bitmap not ready! URI = " + mUri.toString());
			
		} else if (thumbWidth == 0 || thumbHeight == 0) {
			Logger.logE(TAG, "Could not create thumbnail, dimensions zero! URI = " + mUri.toString());
		
		} else if (thumbWidth > MAX_THUMB_WIDTH || thumbHeight > MAX_THUMB_HEIGHT) {
			Logger.logE(TAG, "Could not create thumbnail, oversize dimensions (" 
					+ thumbWidth + "x" + thumbHeight + " > " + MAX_THUMB_WIDTH 
					+ "x" + MAX_THUMB_HEIGHT + ")! URI = " + mUri.toString());
		
		} else {
			
			// Try to load file from thumbnail cache
			File thumbCacheFile = getThumbFile(thumbWidth, thumbHeight, cropHorizontal, cropVertical);
			if (thumbCacheFile.isFile()) {
				InputStream thumbIs = null;
				try {
					thumbIs = new FileInputStream(thumbCacheFile);
					bmp = BitmapFactory.decodeStream(thumbIs);
				} catch (FileNotFoundException e) {
    				Logger.logE(TAG, Log.getStackTraceString(e));
    			} finally {
    				if (thumbIs != null) {
    					try {
    						thumbIs.close();
    					} catch (IOException e) {
    						Logger.logE(TAG, Log.getStackTraceString(e));
    					}
    				}
    			}
			} else {
				
				// Extract thumbnail with specified dimensions
				bmp = ThumbnailUtils.extractThumbnail(mBitmap, thumbWidth, thumbHeight);
				
				// Crop thumbnail along sides if needed
				if (cropHorizontal > 0 || cropVertical > 0) {
					// The result is smaller than requested by twice each crop, e.g. 200 x 150 with
					// crops 10 and 5 gives 180 x 140. Each crop must be under half the size, or
					// createBitmap throws IllegalArgumentException.
					Bitmap croppedBmp = Bitmap.createBitmap(bmp, cropHorizontal, cropVertical, bmp.getWidth() - cropHorizontal*2, bmp.getHeight() - cropVertical*2);
					// The crop is always a strict subset, so it is a new bitmap and the uncropped
					// thumbnail can be recycled.
					bmp.recycle();
					bmp = croppedBmp;
				}
	
				// The thumbnail is written to the cache only when extraction produced a bitmap.
				// What is cached is the cropped, not yet rounded, image.
				if (bmp != null) {
					// Write thumbnail to thumbnail cache file
					OutputStream os = null;
					try {
			        	os = new BufferedOutputStream(new FileOutputStream(thumbCacheFile));
			        	// PNG is lossless, so the quality value 100 is ignored.
			        	bmp.compress(Bitmap.CompressFormat.PNG, 100, os);	// TODO What is the best png compression?
			        	Logger.logD(TAG, "Wrote " + thumbCacheFile.length() + " into " + Bitmap.CompressFormat.PNG.toString().toLowerCase(Locale.US) 
			    				+ " file: " + thumbCacheFile.getAbsolutePath());
			        									
			        } catch (FileNotFoundException e) {
			        	Logger.logE(TAG, Log.getStackTraceString(e));
			    	} finally {
			    		if (os != null) {
			    			try {
			    				os.close();
			    			} catch (IOException e) {
			    				Logger.logE(TAG, Log.getStackTraceString(e));
			    			}
			    		}
			    	}
					
	
				} else {
					Logger.logE(TAG, "Could not create thumbnail, extraction failed! size = " + thumbWidth + "x" + thumbHeight + ", URI = " + mUri.toString());
				}
			}

			// Rounding is applied after the cache step. It is redone on every call, for cached and
			// freshly made thumbnails alike.
			if (cornerRadius > 0 && bmp != null) {
				final Paint paint = new Paint();
				final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				final RectF rectF = new RectF(rect);
		
				Bitmap roundedBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(roundedBmp);
		
				paint.setAntiAlias(true);
				// The canvas starts fully transparent, so SRC_IN below keeps image pixels only
				// inside the rounded rectangle. The corners stay transparent.
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
		
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bmp, rect, rect, paint);

				// Only the rounded copy is returned; the intermediate bitmap is recycled.
				bmp.recycle();
				bmp = roundedBmp;
			}
			
		}
		
		return bmp;
	}
	
	
	@Override
	protected synchronized void unrealize() {
        // The reflective read of Bitmap's private mBuffer serves only a log line. Any exception,
        // such as the field not existing, is logged and ignored.
        if (mBitmap != null) {
            mBitmap.recycle();
            try {
				Field f = Bitmap.class.getDeclaredField("mBuffer"); //NoSuchFieldException
				f.setAccessible(true);
				if (f.get(mBitmap) != null) {	//IllegalAccessException
					Logger.logW(TAG, "ImageContent (" + toString().split("@", 2)[1] + "): " + "BITMAP NOT NULL AFTER RECYCLE");
				} else {
					Logger.logV(TAG, "ImageContent (" + toString().split("@", 2)[1] + "): " + "Bitmap released");
				}

            } catch (Exception e) {
            	Logger.logE(TAG, Log.getStackTraceString(e));
            }
        	// Cleared after recycling so isReady() turns false and getBitmap() never returns the
        	// recycled bitmap.
        	mBitmap = null;
		}
	}		
		
	/////////////////////////////////////////////////////////////////
	// Callbacks to UpdateListener
	/////////////////////////////////////////////////////////////////
	
	@Override
	protected synchronized void notifyOnContentDownloadProgress(Object updateListener, int max, int progress) {
    	// Listeners of other types are silently ignored.
    	if (updateListener instanceof UpdateListener) {
    		((UpdateListener)updateListener).onImageDownloadProgress(this, max, progress);
    	}
	}
	
	@Override
	protected synchronized void notifyOnContentDownloadRedirected(Object updateListener, String redirectUrl) {
    	if (updateListener instanceof UpdateListener) {
    		((UpdateListener)updateListener).onImageDownloadRedirected(this, redirectUrl);
    	}
	}
	
	@Override
	protected synchronized boolean notifyOnContentDownloadReady(Object updateListener) {
    	if (updateListener instanceof UpdateListener) {
    		return ((UpdateListener)updateListener).onImageDownloadReady(this);
    	}
    	// Always allow content caching when no listeners
    	return true;
	}
	
	@Override
	protected synchronized boolean notifyOnContentReady(Object updateListener) {
    	if (updateListener instanceof UpdateListener) {
    		return ((UpdateListener)updateListener).onImageReady(this);
    	}
    	// Always allow immediate bitmap release when no listeners
    	return true;
	}
							    
	@Override
	protected synchronized boolean notifyOnContentRetrievalError(Object updateListener) {
    	if (updateListener instanceof UpdateListener) {
    		return ((UpdateListener)updateListener).onImageRetrievalError(this);
    	}
    	// With no matching listener, the reference may be freed after an error.
    	return true;
	}
	
}
