package fi.solnotec.orion360.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image source implementation that loads textures from image files or 
 * Android assets.
 */
public final class OrionImageSource extends OrionSource {
   private static final String TAG = "OrionImageSource";

   /**
    * Android needs special transformation matrix for texture to display it right.
    * Assume here OpenGL coordinate system. Use texture coordinates X from left 
    * to right and Y from bottom to top.
    */
   protected float[] mSTMatrix = new float[16];
   
   /** 
    * Constructor to create an OrionImageSource object.
    * 
    * @param context Android App Context.
    * @param imageURI URI of image source. Supported URI schemes are 'file://' and 'asset://'.
    * @param listener Register your OrionSourceListener to get OrionSource state and error notifications.
    */
   public OrionImageSource(Context context, String imageURI, OrionSourceListener listener) {
      super(268435458, GLES20.GL_TEXTURE_2D, listener);
      
      mSourceURI = Uri.parse(imageURI);
      // Overwritten by setTextureSize once a bitmap has been decoded.
      mRequiredTextureSize = -1; // not used in java side with bitmaps
      
      // The flip matrix is sent to native once here; the bitmap data itself is uploaded unflipped.
      setVerticalFlip(mSTMatrix);
      nativeSetSTMatrix(getOrionObjectID(), mSTMatrix);
      nativeSetSourceURI(getOrionObjectID(), imageURI);
   }
   
   @Override
   public void releaseTexture() {
      mGLTextureHandle = 0;
   }
   
   @Override
   public void releaseSource() {
      releaseTexture();
   }
   
   @Override
   public synchronized void onDrawFrame(int aEglContextID) {
      // A GL texture belongs to one context, so the image is reloaded whenever the context changes
      // or the handle was zeroed.
      if (mGLTextureHandle != 0 && mEGLID == aEglContextID)
         return;
      
      // (re)initialize
      mEGLID = aEglContextID;
      mGLTextureHandle = nativeCreateTexture(getOrionObjectID(), mEGLID);
      // With no URI the handle stays non-zero, so no reload is tried on later frames.
      if (mSourceURI != null) {
         boolean lSuccess = false;
         // load texture for a new GL context
         String lScheme = mSourceURI.getScheme();
         if (lScheme != null && lScheme.equals("file")) {
            lSuccess = loadTextureFromImageFile(mSourceURI);
         } else if (lScheme != null && lScheme.equals("asset")) {
            lSuccess = loadTextureFromImageAsset(mSourceURI);
         } else {
            // fallback to loadTextureFromImageFile
            Logger.logW(TAG, "Initializing texture " + mGLTextureHandle + ": " + "Unknown scheme '" + mSourceURI.getScheme() + "'");
            lSuccess = loadTextureFromImageFile(mSourceURI);
         }
         // A zero handle makes the next onDrawFrame retry the load.
         if (!lSuccess) {
            mGLTextureHandle = 0;
         }
      } else {
         Logger.logW(TAG, "Could not init texture " + mGLTextureHandle + ": " + "Source URI not set");
      }
   }
   
   private boolean loadTextureFromImageFile(Uri aUri) {
      File lImageFile = new File(aUri.getPath());
      boolean lSuccess = false;
      
      // When decoding bitmaps, don't scale bitmap to screen - options.inScaled = false
      // This way we don't lose image resolution. 
      BitmapFactory.Options lOptions = new BitmapFactory.Options();
      lOptions.inScaled = false;

      // Get image size before loading it in memory
      lOptions.inJustDecodeBounds = true;
      Bitmap lBitmap = BitmapFactory.decodeFile(lImageFile.getPath(), lOptions);
      // The sample size doubles until both sides fit. For example, 8192x4096 with a limit of 4096
      // gives a sample size of 2 and a 4096x2048 bitmap.
      lOptions.inSampleSize = 1; // no scale
      // if texture is too large to the GPU - scale it down
      while (lOptions.outWidth / lOptions.inSampleSize > mMaxTextureSize ||
            lOptions.outHeight / lOptions.inSampleSize > mMaxTextureSize) {
         lOptions.inSampleSize *= 2;
      }
      // decode the bitmap in to memory
      lOptions.inJustDecodeBounds = false;
      lBitmap = BitmapFactory.decodeFile(lImageFile.getPath(), lOptions);
      if (lBitmap == null) {
         Logger.logE(TAG, "Cannot load texture. Could not decode bitmap from file. Uri = " + aUri.toString());
      } else {
         lSuccess = true;
         // After a full decode, outWidth and outHeight are the subsampled bitmap's size, so the
         // texture size matches what is uploaded.
         setTextureSize(lOptions.outWidth, lOptions.outHeight);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureHandle);
         GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, lBitmap, 0);
         // The pixels have been copied to GL by texImage2D, so the bitmap memory can be freed at
         // once.
         lBitmap.recycle();
      }
      return lSuccess;
   }
   
   private boolean loadTextureFromImageAsset(Uri aUri) {
      boolean lSuccess = false;
      Context lContext = OrionContext.getContext();
      InputStream lInputStream = null;
      
      // When decoding bitmaps, don't scale bitmap to screen - options.inScaled = false
      // This way we don't lose image resolution. 
      BitmapFactory.Options lOptions = new BitmapFactory.Options();
      lOptions.inScaled = false;
      
      String lAssetPath = aUri.getPath() == null ||
            aUri.getPath().length() == 0 ? aUri.getAuthority() : aUri.getPath();
      // remove leading '/' characters
      while (lAssetPath.startsWith("/")) {
         lAssetPath = lAssetPath.substring(1);
      }
      try {
         // Get image size before loading it in memory
         lOptions.inJustDecodeBounds = true;
         lInputStream = new BufferedInputStream(lContext.getAssets().open(lAssetPath));
         BitmapFactory.decodeStream(lInputStream, null, lOptions);
      } catch (IOException ioe) {
         Logger.logE(TAG, Log.getStackTraceString(ioe));
         return lSuccess;
      } finally {
         try {if (lInputStream != null) lInputStream.close(); } catch (IOException ioe) {Logger.logE(TAG, Log.getStackTraceString(ioe));};
         lInputStream = null;
      }
      
      try {
         lOptions.inSampleSize = 1; // no scale
         // if texture is too large to the GPU - scale it down
         while (lOptions.outWidth / lOptions.inSampleSize > mMaxTextureSize ||
               lOptions.outHeight / lOptions.inSampleSize > mMaxTextureSize) {
            lOptions.inSampleSize *= 2;
         }
         
         // decode the bitmap in to memory
         lOptions.inJustDecodeBounds = false;
         // The stream is opened again because the bounds pass has already read through the first
         // one.
         lInputStream = new BufferedInputStream(lContext.getAssets().open(lAssetPath));
         Bitmap lBitmap = BitmapFactory.decodeStream(lInputStream, null, lOptions);
         if (lBitmap == null) {
            Logger.logE(TAG, "Cannot load texture. Could not decode bitmap from asset. Uri = " + aUri.toString());
         } else {
            // set texture size
            lSuccess = true;
            setTextureSize(lOptions.outWidth, lOptions.outHeight);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureHandle);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, lBitmap, 0);
            lBitmap.recycle();
         }
        
      } catch (IOException ioe) {
         Logger.logE(TAG, Log.getStackTraceString(ioe));
      } finally {
         try {if (lInputStream != null) lInputStream.close(); } catch (IOException ioe) {Logger.logE(TAG, Log.getStackTraceString(ioe));};
      }
      
      return lSuccess;
   }
   
   /**
    * Set texture and source surface dimensions with given values. 
    * 
    * @param aWidth New texture and source surface width
    * @param aHeight New texture and source surface height
    */
   private void setTextureSize(int aWidth, int aHeight) {
      if (aWidth != mSourceWidth || aHeight != mSourceHeight) {
         mSourceWidth = aWidth;
         mSourceHeight = aHeight;
         mRequiredTextureSize = mSourceWidth > mSourceHeight ? mSourceWidth : mSourceHeight;
         nativeSetTextureSize(getOrionObjectID(), mSourceWidth, mSourceHeight);
      }
   }
   
   /**
    * Implements the interface OrionSourceListener but is not needed for this image source.
    */
   @Override
   public void setVideoPositionUpdateFrequency(int aUpdateFrequencyMs) {
   }
}
