package fi.solnotec.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fi.solnotec.app.SolnotecBaseApplication;
import fi.solnotec.app.R;
import fi.solnotec.content.ImageContent;
import fi.solnotec.content.ImageContentManager;
import fi.solnotec.log.Logger;

/**
 * Wraps the inflated image_content_view layout. The image is requested from the
 * ImageContentManager by URI, and setImageContentPriority decides whether it is shown, hidden or
 * released.
 */
public class ImageContentView extends FrameLayout implements ImageContent.UpdateListener {
  private static final String TAG = "ImageContentView";
  
  protected Context mContext = null;
  
  private String mUri = "";
  
  private RelativeLayout mLayout = null;
  private ImageContent mImageContent = null;
  
  /**
   * -1 means no priority has been set yet. setImageContentURI only re-applies a priority other
   * than -1.
   */
  private int mPriority = -1;
  
  private boolean mImageVisible = false;
  private boolean mImageRequested = false;
  private boolean mImageMarkedForRelease = false;
  
  private Integer mLayoutWidthRequest = null;
  private Integer mLayoutHeightRequest = null;
  private int mLayoutHeight = 0;
  private int mLayoutWidth = 0;
  
  /**
   * This view is shown and hidden together with the image. It defaults to this view, and
   * setVisibilityView ignores null.
   */
  private View mVisibilityView = this;
  
  private ImageView mImageView = null;
  private View mProgressBarLayout = null;
  
  /**
   * Shared by all instances. It counts outstanding requests and is only written to the log.
   */
  private static volatile int requestedImages = 0;

  private UpdateListener mImageContentUpdateListener = null;
  
  private boolean mCrossfade = true;
  private int mCrossfadeLength = 200;
  
  public static final int PRIORITY_DELETE = 0;
  public static final int PRIORITY_RELEASE = 1;
  public static final int PRIORITY_DOWNLOAD = 2;
  public static final int PRIORITY_PRELOAD = 3;
  public static final int PRIORITY_NEAR_ACTIVE = 4;
  public static final int PRIORITY_ACTIVE = 5;
  
  public ImageContentView(Context context) {
    super(context);
    Logger.logF();
    init(context);
  }
  
  public ImageContentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Logger.logF();
    init(context);
  }
  
  public ImageContentView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Logger.logF();
    init(context);
  }
  
  private void init(Context context) {
    Logger.logF();
    
    mContext = context;
    
    // Initialize the view
    final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with this view as parent so its layout params are generated here, but it is
    // attached explicitly with addView below.
    mLayout = (RelativeLayout) inflater.inflate(R.layout.image_content_view, this, false);
    
    mImageView = (ImageView) mLayout.findViewById(R.id.image_content_view_image);
    
    addView(mLayout);
  }
  
  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Logger.logF();
    // Edit mode is the layout editor preview, where no image is requested, so there is nothing to
    // release.
    if (!isInEditMode()) {
      releaseImage();
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    Logger.logF();
  }

  public int getLayoutWidth() {
    return mLayoutWidth;
  }
  
  public int getLayoutHeight() {
    return mLayoutHeight;
  }
  
  /**
   * Sets the image URI. Empty or null URIs are ignored in rendering.
   */
  public void setImageContentURI(String imageURI) {
    if (imageURI == null || imageURI.length() <= 0) {
      // Release current image
      releaseImage();
      // The old image is released at once, while mUri still names it.
      releaseRequestedImage();
    } else {
      // The loaded image is released only when switching away from a different non-empty URI.
      // Setting the same URI again keeps it.
      if (!imageURI.equals(mUri) && mUri != null && mUri.length() > 0) {
        // Release current image
        releaseImage();
        // The old image is released at once, so the priority applied below requests the new URI
        // instead of showing the old content again.
        releaseRequestedImage();
      }
      // The new URI is taken before the priority is applied, so the new image is the one requested.
      mUri = imageURI;
      
      if (mPriority != -1) {
        setImageContentPriority(mPriority);
      }
    }
    mUri = imageURI;
  }
  
  /**
   * The recorded requests later size the view in onImageReady. The current layout params are
   * changed in place, so they must already exist.
   */
  public void setLayoutRequest(int width, int height) {
    mLayoutWidth = width;
    mLayoutWidthRequest = width;
    mLayoutHeight = height;
    mLayoutHeightRequest = height;
    ViewGroup.LayoutParams params = getLayoutParams();
    params.width = mLayoutWidth;
    params.height = mLayoutHeight;
    setLayoutParams(params);
  }
  
  public void setLayoutRequestWidth(int width) {
    mLayoutWidth = width;
    mLayoutWidthRequest = width;
    ViewGroup.LayoutParams params = getLayoutParams();
    params.width = mLayoutWidth;
    setLayoutParams(params);
  }
  
  public void setLayoutRequestHeight(int height) {
    mLayoutHeight = height;
    mLayoutHeightRequest = height;
    ViewGroup.LayoutParams params = getLayoutParams();
    params.height = mLayoutHeight;
    setLayoutParams(params);
  }
  
  /**
   * Changes only the layout params and records no request, so onImageReady sizing is unaffected.
   */
  public void setLayoutParams(int width, int height) {
    ViewGroup.LayoutParams params = getLayoutParams();
    params.width = width;
    params.height = height;
    setLayoutParams(params);
  }
  
  /**
   * Sets the listener used to track events on this ImageContentView.
   */
  public void setImageContentUpdateListener(UpdateListener listener) {
    mImageContentUpdateListener = listener;
  }
  
  public int getImageContentPriority() {
    return mPriority;
  }
  
  /**
   * Sets the priority of an image. Increase the priority to load and display
   * the image and decrease to hide and release the image. Larger number means
   * better priority.
   * @param priority Priority to set
   */
  public void setImageContentPriority(int priority) {
    // DELETE and RELEASE both release. DOWNLOAD hides but keeps the request and content. PRELOAD
    // and above show. Values below DELETE are only stored.
    mPriority = priority;
    if (mPriority == PRIORITY_DELETE) {
      // Hide and release the image
      releaseImage();
    } else if (mPriority == PRIORITY_RELEASE) {
      // Stop showing the image and release it
      releaseImage();
    } else if (mPriority == PRIORITY_DOWNLOAD) {
      // Stop showing the image but do not release resources
      hideImage();
    } else if (mPriority >= PRIORITY_PRELOAD) {
      // Show and download image
      showImage();
    }
  }
  
  public void setVisibilityView(View view) {
    if (view != null) {
      mVisibilityView = view;
    }
  }

  @Override
  public void onImageDownloadProgress(ImageContent imageContent, int bytesRead, int totalBytes) {
    // Show progress bar
    if (bytesRead == 0 && mVisibilityView != null) {
      if (mProgressBarLayout == null) {
        // Inflate progressbar component
        final View progressbarLayoutStub = mLayout.findViewById(R.id.image_content_view_progressbar_layout_stub);
        if (progressbarLayoutStub != null) {
          progressbarLayoutStub.setVisibility(VISIBLE);
          mProgressBarLayout = mLayout.findViewById(R.id.image_content_view_progressbar_layout);
        }
      } else {
        mProgressBarLayout.setVisibility(VISIBLE);
      }
    }
    if (mImageContentUpdateListener != null) {
      // Notify the listener
      mImageContentUpdateListener.onImageDownloadProgress(this, imageContent, bytesRead, totalBytes);
    }
  }
  
  @Override
  public void onImageDownloadRedirected(ImageContent imageContent, String newUri) {
  }
  
  @Override
  public boolean onImageDownloadReady(ImageContent imageContent) {
    // Does nothing
    return false;
  }
  
  @Override
  public boolean onImageReady(ImageContent imageContent) {
    Logger.logF();
    
    // Only the first ready callback after a release is handled. mImageContent is nulled when the
    // image is released, so a later callback is treated as new content.
    if (mImageContent == null) {
      Logger.logD(TAG, "Image ready, URI = " + imageContent.getURI());
      mImageContent = imageContent;
      
      if (mProgressBarLayout != null) {
        // Stop progressbar
        mProgressBarLayout.setVisibility(View.GONE);
      }
      
      // Resolve the view size
      final float actualAspectRatio = (float)imageContent.getBitmap().getWidth() / (float)imageContent.getBitmap().getHeight();
      boolean sizeSet = false;
      int w, h;
      // With no size requests the full bitmap size is computed, but sizeSet stays false and the
      // layout params are left alone.
      if (mLayoutWidthRequest != null && mLayoutHeightRequest != null) {
        // Use size hints
        w = mLayoutWidthRequest;
        h = mLayoutHeightRequest;
        sizeSet = true;
      } else if (mLayoutWidthRequest != null) {
        // Height is set by adjusting aspect ratio
        w = mLayoutWidthRequest;
        h = (int)((float)mLayoutWidthRequest / actualAspectRatio);
        sizeSet = true;
      } else if (mLayoutHeightRequest != null) {
        // Width is set by adjusting aspect ratio
        w = (int)((float)mLayoutHeightRequest * actualAspectRatio);
        h = mLayoutHeightRequest;
        sizeSet = true;
      } else {
        // Use fullsize
        w = imageContent.getBitmap().getWidth();
        h = imageContent.getBitmap().getHeight();
      }
      
      // Adjust layout size
      if (sizeSet && (mLayoutWidth != w || mLayoutHeight != h)) {
        mLayoutWidth = w;
        mLayoutHeight = h;
        setLayoutParams(mLayoutWidth, mLayoutHeight);
      }
      
      if (mImageContentUpdateListener != null) {
        // Notify the listener
        mImageContentUpdateListener.onImageReady(this, imageContent);
      }
    }
    
    // Content that arrives while priority is below PRELOAD stays loaded but hidden until the
    // priority is raised.
    if (mPriority >= PRIORITY_PRELOAD) {
      showImage();
    }
    
    // Image ready handling is finished
    return false;
  }
  
  @Override
  public boolean onImageRetrievalError(ImageContent imageContent) {
    Logger.logD(TAG, "Image retrieval error, URI = " + imageContent.getURI().toString());
    // Clearing the flag lets a later showImage request the URI again. It also turns a pending
    // release into a no-op.
    mImageRequested = false;
    
    if (mProgressBarLayout != null) {
      // Stop progressbar
      mProgressBarLayout.setVisibility(View.GONE);
    }
    
    if (mImageContentUpdateListener != null) {
      // Notify the listener
      mImageContentUpdateListener.onImageRetrievalError(this, imageContent);
    }
    
    // Image retrieval error is handled
    return true;
  }
  
  protected void showImage() {
    // Clearing the mark cancels a release posted earlier that has not run yet, so an image shown
    // again is not released.
    mImageMarkedForRelease = false;
    if (!mImageVisible) {
      // The first call only sends the request. onImageReady calls showImage again once the content
      // is set, which takes the second branch.
      if (!mImageRequested && mUri != null && mUri.length() > 0) {
        // Request image content
        mImageRequested = true;
        requestedImages++;
        Logger.logV(TAG, "Requesting image, requested images = " + requestedImages + ", uri = " + mUri);
        final ImageContentManager imageCM = SolnotecBaseApplication.getImageContentManager();
        imageCM.request(mUri, this);
      } else if (mImageContent != null) {
        // Show bitmap
        mImageVisible = true;
        final Drawable oldDrawable = mImageView.getDrawable();
        // Fades from the current drawable, such as a placeholder, over mCrossfadeLength ms. When
        // there is no drawable the bitmap is set directly.
        if (mCrossfade && oldDrawable != null) {
          // Add crossfade animation
          BitmapDrawable bmDrawable = new BitmapDrawable(mContext.getResources(), getBitmap(mImageContent));
          Drawable[] drawables = new Drawable[] { oldDrawable, bmDrawable };
          TransitionDrawable transDrawable = new TransitionDrawable(drawables);
          transDrawable.setCrossFadeEnabled(true);
          mImageView.setImageDrawable(transDrawable);
          transDrawable.startTransition(mCrossfadeLength);
        } else {
          mImageView.setImageBitmap(getBitmap(mImageContent));
        }
        mImageView.setVisibility(ImageView.VISIBLE);
        mVisibilityView.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * Subclasses may override this to display a different bitmap for the same content.
   */
  protected Bitmap getBitmap(ImageContent imageContent) {
    return imageContent.getBitmap();
  }
  
  private void hideImage() {
    Logger.logF();
    if (mImageVisible) {
      // Hide bitmap
      mImageVisible = false;
      // The drawable is cleared, so the next showImage finds no old drawable and sets the bitmap
      // without a crossfade.
      mImageView.setImageDrawable(null);
      mImageView.setVisibility(ImageView.INVISIBLE);
      mVisibilityView.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Hides the image and marks it for release. On the main thread the image is
   * then released from the ImageContentManager, unless it was requested to be
   * shown again in the meantime.
   */
  private void releaseImage() {
    Logger.logF();
    hideImage();
    mImageMarkedForRelease = true;
    // Release is deferred to the main looper. A showImage that runs first clears
    // mImageMarkedForRelease and keeps the image. The runnable uses mUri as it is when it runs.
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (mImageMarkedForRelease) {
          releaseRequestedImage();
        }
      }
    });
  }

  /**
   * Releases the requested image of mUri from the ImageContentManager, if one is requested.
   */
  private void releaseRequestedImage() {
    if (mImageRequested) {
      mImageRequested = false;
      requestedImages--;
      Logger.logV(TAG, "Releasing image, requested images = " + requestedImages + ", uri = " + mUri);
      final ImageContentManager imageCM = SolnotecBaseApplication.getImageContentManager();
      imageCM.release(mUri, ImageContentView.this, mImageContent);
      // Nulling the content makes the next onImageReady run the full ready handling again.
      mImageContent = null;
    }
  }

  public void setImagePlaceholderResource(int resource) {
    mImageView.setImageResource(resource);
  }
  
  public void setImageScaleType(ImageView.ScaleType scaleType) {
    mImageView.setScaleType(scaleType);
  }
  
  public void setImageAdjustViewBounds(boolean adjustBounds) {
    mImageView.setAdjustViewBounds(adjustBounds);
  }
  
  public void setCrossfade(boolean crossfade) {
    mCrossfade = crossfade;
  }
  
  public interface UpdateListener {
    /**
     * This method is called when the image is ready to be used.
     */
    public void onImageReady(ImageContentView view, ImageContent imageContent);
    
    /**
     * This method is called when image download progress is updated.
     */
    public void onImageDownloadProgress(ImageContentView view, ImageContent imageContent, int bytesRead, int totalBytes);
    
    /**
     * This method is called when downloading image is redirected.
     */
    public void onImageDownloadRedirected(ImageContentView view, ImageContent imageContent, String newUri);
    
    /**
     * This method is called when there was error while retrieving the image content to be displayed.
     */
    public void onImageRetrievalError(ImageContentView view, ImageContent imageContent);
  }
  
}
