package fi.solnotec.orion360.source;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.math.Matrix44f;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.exception.LicenseVerificationException;

import java.io.IOException;
import java.util.List;

/**
 * Class to implement and control a camera source. A source that displays 
 * video from a camera e.g. from either back or front facing cameras.
 * 
 */
public final class OrionCameraSource extends OrionSource
   implements SurfaceTexture.OnFrameAvailableListener, 
   OrionSourceListener,
   Camera.PreviewCallback {
   private static final String TAG = "OrionCameraSource";
   /**
    * Preview fps values use the camera's scale of frames per 1000 seconds, so 30000 means 30 fps.
    */
   private static final int TARGET_PREVIEW_FPS = 30000;
   
   private Camera mCamera = null;
   private int mCameraId = -1;
   private int mCameraImageOrientation = 0;
   private Matrix44f mCameraImageOrientationMatrix = Matrix44f.IDENTITY;
   private SurfaceTexture mSurfaceTexture = null;
   
   /**
    * Two preview buffers cycle between the camera and the listener, so the camera can fill one
    * while the listener still holds the other.
    */
   protected byte[] mPreviewFrame = null;
   protected byte[] mPreviewFrame2 = null;
   /**
    * Number of listener references still held on the matching buffer; it is re-queued to the
    * camera only when this drops to zero.
    */
   protected int mPreviewFrameRefCount = 0;
   protected int mPreviewFrame2RefCount = 0;
   
   private int[] mPreviewFpsRange = null;
   private boolean mPreviewCallbackActive = false;
   
   /**
    * Android SurfaceTexture gives us a transformation matrix for fixing up the image 
    * right way in our own GLES texture.
    */
   protected Matrix44f mSTMatrix = new Matrix44f();
   /** Flag when we know SurfaceTexture has a new frame */
   private volatile boolean mFrameAvailable = false;
   
   /** 
    * Constructor to create an OrionCameraSource object.
    * 
    * @param context Android App Context.
    * @param cameraURI URI of camera. URI is "camera://" + <camera_name>, e.g. "camera://back".
    * @param listener Register your OrionSourceListener to get OrionSource state and error notifications.
    */
   public OrionCameraSource(Context context, String cameraURI, OrionSourceListener listener) {
      // camera source type id, GL_TEXTURE_EXTERNAL_OES, listener
      super(268435457, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, listener);
      // The license is checked before any camera is opened, so a failed check leaves no camera
      // held.
      if (!isLicenseValid()) {
         List<String> lReports = OrionContext.getLicenseVerificationReports();
         throw new LicenseVerificationException("Cannot create camera source without a valid license", 
               lReports.toArray(new String[lReports.size()]));
      }
      
      // search to find the right camera
      int lFacingDirection = Camera.CameraInfo.CAMERA_FACING_BACK;
      // Matching is by suffix only, so any URI ending in "back" or "front" selects that side;
      // anything else falls back to the back camera.
      if (cameraURI.endsWith("back")) {
         Logger.logD(TAG, "BACK camera");
         lFacingDirection = Camera.CameraInfo.CAMERA_FACING_BACK;
      } else if (cameraURI.endsWith("front")) {
         Logger.logD(TAG, "FRONT camera");
         lFacingDirection = Camera.CameraInfo.CAMERA_FACING_FRONT;
      } else {
         Logger.logW(TAG, "UNKNOWN camera, defaulting to BACK");
      }

      final int lCameraCount = Camera.getNumberOfCameras();
      final Camera.CameraInfo lCameraInfo = new Camera.CameraInfo();
      for (int i = 0; i < lCameraCount; i++) {
         Camera.getCameraInfo(i, lCameraInfo);
         Logger.logD(TAG, "Camera id: " + i + 
                          ", facing: " + (lCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "back" : "front") + 
                          ", image orientation: " + lCameraInfo.orientation);
         
         // The first camera facing the wanted way wins; later matches are only logged. Its
         // mounting orientation is passed to native so the image can be rotated.
         if (mCameraId == -1 && lCameraInfo.facing == lFacingDirection) {
            mCameraId = i;
            mCameraImageOrientation = lCameraInfo.orientation;
            nativeSetTextureOrientationDeg(getOrionObjectID(), mCameraImageOrientation);
            Logger.logD(TAG, "Selected camera id: " + mCameraId + 
                  ", facing: " + (lCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "back" : "front") +
                  ", camera image orientation: " + mCameraImageOrientation);
         }
      }
      // Without a camera facing the wanted way, the first camera is used.
      if (mCameraId == -1 && lCameraCount > 0) {
         Camera.getCameraInfo(0, lCameraInfo);
         mCameraId = 0;
         mCameraImageOrientation = lCameraInfo.orientation;
         nativeSetTextureOrientationDeg(getOrionObjectID(), mCameraImageOrientation);
      }
      mCamera = Camera.open(mCameraId);
      Camera.Parameters lCameraParams;
      Camera.Size lPreviewSize;
      try {
         lCameraParams = mCamera.getParameters();
         lPreviewSize = lCameraParams.getPreviewSize();
         Logger.logD(TAG, "default preview size width: " + lPreviewSize.width + ", height: " + lPreviewSize.height);
         // The preferred video size is only logged; it is not applied to the parameters.
         lPreviewSize = lCameraParams.getPreferredPreviewSizeForVideo();
         Logger.logD(TAG, "preferred preview size for video width: " + lPreviewSize.width + ", height: " + lPreviewSize.height);
      
         // get default/current previewFpsRage
         mPreviewFpsRange = new int[2];
         lCameraParams.getPreviewFpsRange(mPreviewFpsRange);
         Logger.logD(TAG, "current previewFpsRange min: " + mPreviewFpsRange[0] + " max: " + mPreviewFpsRange[1]);
         // This only edits the parameter object; it takes effect with the setParameters call below,
         // together with the focus mode.
         setPreviewFpsRange(lCameraParams, TARGET_PREVIEW_FPS);
      
         String lFocusMode = lCameraParams.getFocusMode();
         Logger.logD(TAG, "Camera focusMode: " + lFocusMode);
         if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(lFocusMode) &&
             lCameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            lCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            lFocusMode = lCameraParams.getFocusMode();
            Logger.logD(TAG, "Camera NEW focusMode: " + lFocusMode);
         }
      
         int lMinExposureCompensation = lCameraParams.getMinExposureCompensation();
         Logger.logD(TAG, "Camera current ExposureCompensation: " + lCameraParams.getExposureCompensation() +
                          ", MIN ExposureCompensation: " + lMinExposureCompensation);
         // All parameter changes are applied in this one call, so every edit to lCameraParams must
         // come before it.
         mCamera.setParameters(lCameraParams);
      } catch (RuntimeException lException) {
         mCamera.release();
         mCamera = null;
         throw lException;
      }
      
      // get preview size e.g. 640x480
      lPreviewSize = lCameraParams.getPreviewSize();
      // The preview size is never set here, so this is the camera's current size after the
      // parameters were applied.
      Logger.logD(TAG, "SELECTED preview size width: " + lPreviewSize.width + ", height: " + lPreviewSize.height);
      
      // allocate memory for preview frames
      final int lFormat = lCameraParams.getPreviewFormat();
      // Buffer size follows the preview format: for NV21 at 640x480, 640 * 480 * 12 / 8 = 460800
      // bytes.
      int lbitsPerPixel = ImageFormat.getBitsPerPixel(lFormat); // this is 12 for NV21
      int lFrameSize = (int)Math.ceil((float)(lPreviewSize.width * lPreviewSize.height * lbitsPerPixel) / (float)8);
      Logger.logD(TAG, "preview format: " + lFormat + 
            ", bitsPerPixel: " + lbitsPerPixel + 
            ", frameSize: " + lFrameSize + 
            " bytes");
      // Both buffers must hold a whole frame; the camera drops a callback buffer that is too small
      // and stops using it.
      mPreviewFrame = new byte[lFrameSize];
      mPreviewFrame2 = new byte[lFrameSize];
      
      // This only flags the size change; the native side gets it on the next onDrawFrame, on the
      // rendering thread.
      setTextureSize(lPreviewSize.width, lPreviewSize.height);
      
      mSourceURI = Uri.parse(cameraURI);
      nativeSetSourceURI(getOrionObjectID(), cameraURI);
   }
   
   /**
    * Picks a supported range whose max equals the target. An exact [target, target] range wins;
    * otherwise the one with the highest min below the target is used. For example, from
    * [15000,30000], [24000,30000] and [30000,60000] it picks [24000,30000]. Ranges whose max
    * differs from the target are never picked, and if none fits the parameters are left unchanged.
    */
   private void setPreviewFpsRange(final Camera.Parameters aCameraParams, int aTargetFps) {
      if (mPreviewFpsRange[0] == aTargetFps && mPreviewFpsRange[1] == aTargetFps)
         return; // already there

      int[] lClosestFpsRange = null;
      int[] lSafeFpsRange = null;
      List<int[]> lSupportedPreviewFpsRanges = aCameraParams.getSupportedPreviewFpsRange();
      Logger.logD(TAG, "trying to find better fps range from supportedPreviewFpsRanges:");
      for (int[] lFpsRange : lSupportedPreviewFpsRanges) {
         Logger.logD(TAG, "- fpsRange min: " + lFpsRange[0] + " max: " + lFpsRange[1] + " [count: " + lFpsRange.length);
         if (lFpsRange[1] == aTargetFps) {
            if (lFpsRange[0] < aTargetFps) {
               // find range with largest min value that still reaches target fps
               if (lClosestFpsRange == null || lClosestFpsRange[0] < lFpsRange[0]) {
                  lClosestFpsRange = lFpsRange;
               }
            } else if (lFpsRange[0] == aTargetFps) {
               // use this range
               lSafeFpsRange = lFpsRange;
            }
         }
      }
      
      if (lSafeFpsRange == null && lClosestFpsRange != null) {
         lSafeFpsRange = lClosestFpsRange;
      }
      
      if (lSafeFpsRange != null) {
         // set lSafeFpsRange to params as best target fps range
         aCameraParams.setPreviewFpsRange(lSafeFpsRange[0], lSafeFpsRange[1]);
         // get the real current one
         aCameraParams.getPreviewFpsRange(mPreviewFpsRange);
         // mPreviewFpsRange[1] is later passed to the listener as the maximum frame rate, so it
         // must reflect what the camera reports.
         Logger.logD(TAG, "selected previewFpsRange min: " + mPreviewFpsRange[0] + " max: " + mPreviewFpsRange[1]);
      }
   }
   
   @Override
   public void releaseTexture() {
      // Preview is stopped before the texture is detached from the camera. A zero handle makes
      // onDrawFrame create a new texture and restart the preview.
      mCamera.stopPreview();
      mGLTextureHandle = 0;
      if (mSurfaceTexture != null) {
         try {
            mCamera.setPreviewTexture(null);
         } catch (IOException lException) {
            Logger.logE(TAG, "Remove the SurfaceTexture from the camera preview execption: " + lException.getMessage());
         }
         mSurfaceTexture.release();
         mSurfaceTexture = null;
      }
   }
   
   @Override
   public void releaseSource() {
      // The texture is released first because releaseTexture still uses mCamera.
      releaseTexture();
      mCamera.release();
      mCamera = null;
      // Clearing this stops onPreviewFrame and setBufferProcessed from handing buffers back to the
      // camera.
      mPreviewCallbackActive = false;
   }
   
   @Override
   public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
      // May run on any thread; synchronized with onDrawFrame, and the frame is only latched there
      // on the GL thread.
      mFrameAvailable = true;
   }
   
   @Override
   public synchronized void onDrawFrame(int aEglContextID) {
      // Size changes made outside the GL thread are handed to native here.
      if (mSourceSizeChanged) {
         // Set new source size to native side
         mSourceSizeChanged = false;
         nativeSetTextureSize(getOrionObjectID(), mSourceWidth, mSourceHeight);
      }
      // A new GL texture is needed after releaseTexture zeroed the handle, or when the EGL context
      // changed. The old SurfaceTexture is bound to the old texture name, so it is released and
      // rebuilt.
      if (mSourceWidth > 0 && mSourceHeight > 0 &&
          (mGLTextureHandle == 0 || mEGLID != aEglContextID)) {
         // (re)initialize camera texture
         mEGLID = aEglContextID;
         if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
         }
         mGLTextureHandle = nativeCreateTexture(getOrionObjectID(), mEGLID);
         mSurfaceTexture = new SurfaceTexture(mGLTextureHandle);
         mSurfaceTexture.setOnFrameAvailableListener(this);
         try {
            Logger.logD(TAG, "onDrawFrame - set and start camera preview");
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
         } catch (IOException ioe) {
               Logger.logE(TAG, Log.getStackTraceString(ioe));
         }
      }
      
      // Frames are latched only when the longer side fits the GPU limit; for example, 1920x1080
      // needs a max texture size of at least 1920. Until then the flag stays set and the pending
      // frame is consumed later.
      if (mGLTextureHandle > 0 && mFrameAvailable && 
          mSurfaceTexture != null &&
          mMaxTextureSize > 0 && mRequiredTextureSize <= mMaxTextureSize) {
         mSurfaceTexture.updateTexImage();
         mSurfaceTexture.getTransformMatrix(mSTMatrix.array);
         nativeSetSTMatrix(getOrionObjectID(), mSTMatrix.array);
         // Cleared only after the matrix is sent, so a frame that arrives during the update sets
         // it again.
         mFrameAvailable = false;
      }
   }
   
   @Override
   public void play() {
      Logger.logD(TAG, "Camera source - play() called");
      // Buffers are queued and counts reset only when the callback is inactive, so repeated play()
      // calls never queue the same buffer twice.
      if (!mPreviewCallbackActive) {
         mPreviewFrameRefCount = 0;
         mPreviewFrame2RefCount = 0;
         mCamera.addCallbackBuffer(mPreviewFrame);
         mCamera.addCallbackBuffer(mPreviewFrame2);
         mCamera.setPreviewCallbackWithBuffer(this);
         mPreviewCallbackActive = true;
      }
      // Preview is always restarted, even when the callback was already active.
      mCamera.startPreview();
   }
   
   @Override
   public void pause() {
      Logger.logD(TAG, "Camera source - pause() called");
      // Once inactive, buffers returned later are not re-queued; the next play() queues both again
      // with fresh counts.
      mPreviewCallbackActive = false;
      mCamera.setPreviewCallbackWithBuffer(null);
      mCamera.stopPreview();
   }
   
   @Override
   public void stop() {
      Logger.logD(TAG, "Camera source - stop() called");
      mPreviewCallbackActive = false;
      mCamera.setPreviewCallbackWithBuffer(null);
      mCamera.stopPreview();
   }
   
   @Override
   public void onPreviewFrame(byte[] data, Camera camera) {
      // send camera's preview frame to listener.
      final int lRefCount = mUpdateListener.onCameraPreviewFrame(this, mPreviewFpsRange[1], mSourceWidth, mSourceHeight, data);
      if (mCamera != null && mPreviewCallbackActive) {
         // Zero or a negative count means nobody holds the buffer, so it goes straight back to the
         // camera. Otherwise the count is stored and setBufferProcessed must be called that many
         // times before re-queueing.
         if (lRefCount <= 0) {
            // no references, we can add buffer right away
            mCamera.addCallbackBuffer(data);
         } else {
            // there are references, setBufferProcessed() returns data to
            // a correct slot to be added back to the camera buffer

            if (data == mPreviewFrame) {
               mPreviewFrameRefCount = lRefCount;
            } else if (data == mPreviewFrame2) {
               mPreviewFrame2RefCount = lRefCount;
            }
         }
      }
   }
   
    /**
    * Set texture and source surface dimensions with given values. 
    * 
    * @param aWidth New texture and source surface width
    * @param aHeight New texture and source surface height
    */
   private void setTextureSize(int aWidth, int aHeight) {
      // Only records the size and flags it; nativeSetTextureSize is called from onDrawFrame. The
      // longer side is the texture size the GPU must support.
      if (aWidth != mSourceWidth || aHeight != mSourceHeight) {
         mSourceWidth = aWidth;
         mSourceHeight = aHeight;
         mRequiredTextureSize = mSourceWidth > mSourceHeight ? mSourceWidth : mSourceHeight;
         mSourceSizeChanged = true;
      }
   }
   
   /**
    * Callback method that is called when invalid Source URI is given.
    * Forwards invalid URI notification to listener.
    *
    * @param aSource Source object which has invalid URI (not used).
    */
   @Override
   public void onInvalidURI(OrionSource aSource) {
      Logger.logE(TAG, "Invalid Source URI, URI = " + getSourceURI());
      mUpdateListener.onInvalidURI(this);
   }
   
   /**
    * Callback method that is called when a new source URI has been set to OrionSource
    * object.
    * Forwards Source URI notification to listener.
    *
    * @param aSource Source object which has new URI (not used).
    */
   @Override
   public void onSourceURIChanged(OrionSource aSource) {
      Logger.logD(TAG, "Source Uri changed, URI = " + getSourceURI());
      mUpdateListener.onSourceURIChanged(this);
   }
   
   /**
    * Callback method that is called when the video source element has been created.
    * Implements the interface OrionSourceListener but needed for video sources only.
    *
    * @param aVideoSource A video source object that has been created.
    */
   @Override
   public void onVideoPrepared(OrionVideoSource aVideoSource) {
   }
   
   /**
    * Callback method that is called when a video source element has started.
    * Implements the interface OrionSourceListener but needed for video sources only.
    *
    * @param aVideoSource A video source object that has been started.
    */
   @Override
   public void onVideoStarted(OrionVideoSource aVideoSource) {
   }

   /**
    * Callback method that is called when a video source element has been
    * paused.
    * Implements the interface OrionSourceListener but needed for video sources only.
    *
    * @param aVideoSource Video source that was paused
    */
   @Override
   public void onVideoPaused(OrionVideoSource aVideoSource) {
      
   }

   /**
    * Callback method that is called when a video source element has been
    * stopped.
    * Implements the interface OrionSourceListener but needed for video sources only.
    *
    * @param aVideoSource Video source that was stopped
    */
   @Override
   public void onVideoStopped(OrionVideoSource aVideoSource) {
      
   }

   /**
    * Callback method that is called when a video source element has been
    * completed, usually because the playback has reached the end.
    * Implements the interface OrionSourceListener but needed for video sources only.
    *
    * @param aVideoSource Video source that was completed
    */
   @Override
   public void onVideoCompleted(OrionVideoSource aVideoSource) {
      
   }
      
   /**
    * Callback method to inform video playback rendering start.
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has started video playback rendering
    */
   @Override
   public void onVideoRenderingStart(OrionVideoSource aVideoSource) {

   }
      
   /**
    * Callback method to inform video play seek start.
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has started seeking
    * @param aSeekTo Position in milliseconds where seeking starts.
    */
   @Override
   public void onVideoSeekStarted(OrionVideoSource aVideoSource, int aSeekTo) {
   }

   /**
    * Callback method to inform video play seek finish.
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has finished seeking
    * @param aSeekTo Position in milliseconds where seeking finished.
    */
   @Override
   public void onVideoSeekCompleted(OrionVideoSource aVideoSource, int aSeekTo) {
      
   }
   
   /**
    * Callback method to inform video buffering start. 
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has started buffering video data
    */
   @Override
   public void onVideoBufferingStart(OrionVideoSource aVideoSource) {
      
   }

   /**
    * Callback method to inform video buffering end. 
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has ended buffering video data.
    */
   @Override
   public void onVideoBufferingEnd(OrionVideoSource aVideoSource) {
      
   }
   
   /**
    * Callback method to update currently buffered images state.
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has buffered video data.
    * @param aCurrentReadPosInPercent Current played position in buffered data in percents [0,100].
    * @param aBufferedReadPosInPercent Buffered position in buffered data in percents [0,100].
    */
   @Override
   public void onVideoBufferingUpdate(OrionVideoSource aVideoSource,
         int aCurrentReadPosInPercent, int aBufferedReadPosInPercent) {
      
   }
   
   /**
    * Callback method to inform video error. 
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has caused error.
    * @param aErrorCode Error code
    * @param aExtraArg Additional data e.g. underlying system error code
    */
   @Override
   public void onVideoError(OrionVideoSource aVideoSource,
         int aErrorCode, int aExtraArg) {
      
   }
   
   /**
    * Callback method to inform an informational state from video engine. 
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has caused the informational event
    * @param aInfoCode informational message code
    * @param aAdditionalInfo Additional information. 
    */
   @Override
   public void onVideoInfo(OrionVideoSource aVideoSource,
         int aInfoCode, String aAdditionalInfo) {
      
   }
    
   /**
    * Callback method for a new playback position of video.
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has provided a new video
    * playback position.
    * @param aCurrentPosition Current playback position of the video in milliseconds.
    */
   @Override
   public void onVideoPositionChanged(OrionVideoSource aVideoSource, int aCurrentPosition) {
   }
   
   
   /**
    * Callback method for available video duration data.
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that has provided video duration data.
    * @param aDuration Video duration in milliseconds.
    */
   @Override
   public void onVideoDurationUpdate(OrionVideoSource aVideoSource, int aDuration) {
   }
   
   /**
    * Callback method for new video width and height.
    * Not used by the camera source.
    *
    * @param aVideoSource Video source object that calls this method.
    * @param aWidth New video width in pixels
    * @param aHeight New video height in pixels.
    */
   @Override
   public void onVideoSizeChanged(OrionVideoSource aVideoSource, int aWidth, int aHeight) {
   }
   
   /**
    * Implements the interface OrionSourceListener but is not needed for this video source.
    */
   @Override
   public void setVideoPositionUpdateFrequency(int aUpdateFrequencyMs) {
      // this information is meaningless for the camera video source
   }
   
   /**
    * Callback method that notifies the listener when a camera video source
    * has prepared a new camera preview frame.
    *
    * @param aCameraSource Camera source that has prepared a new camera preview frame
    * @param aMaxFrameRate The maximum rate at which preview frames can arrive, in frames per 1000 seconds
    * @param aWidth Width of the camera preview frame
    * @param aHeight Height of the camera preview frame
    * @param aData Camera preview frame image data
    * @return Returns the references to camera preview frame image data
    */
   @Override
   public int onCameraPreviewFrame(OrionCameraSource aCameraSource, 
         int aMaxFrameRate, int aWidth, int aHeight, byte[] aData) {
      // This object keeps no reference to the frame, so it reports zero.
      return 0;
   }
   
   /**
    * Returns Camera preview data to pool of buffers.
    * Camera preview callback data buffers are only added back to the pool if
    * addCallbackBuffer() is called. If addCallbackBuffer() is never called,
    * onPreviewFrame(byte[], Camera) would no longer be called. 
    * Forwards the data to Camera.addCallbackBuffer() once all references to it are released.
    *
    * @param aData Camera preview image data
    */
   @Override
   public void setBufferProcessed(byte[] aData) {
      // a same buffer may be returned multiple times if it has more than
      // one reference, so we have to take care of the reference counting
      if (mCamera != null && aData != null && mPreviewCallbackActive) {
         // Each call drops one reference. The count is clamped at zero so extra returns cannot go
         // negative, and the buffer is re-queued when it reaches zero. For example, with a count
         // of 2 the first call leaves 1 and the second re-queues. Arrays that are neither preview
         // buffer are ignored.
         boolean lAddBackToQueue = false;
         if (aData == mPreviewFrame) {
            mPreviewFrameRefCount--;
            if (mPreviewFrameRefCount <= 0) {
               mPreviewFrameRefCount = 0;
               lAddBackToQueue = true;
            }
         } else if (aData == mPreviewFrame2) {
            mPreviewFrame2RefCount--;
            if (mPreviewFrame2RefCount <= 0) {
               mPreviewFrame2RefCount = 0;
               lAddBackToQueue = true;
            }
         }
         
         if (lAddBackToQueue) {
            mCamera.addCallbackBuffer(aData);
         }
      }
   }
   
}
