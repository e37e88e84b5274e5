/*
 * Builds a vertical scrolling list of rows from the application's shared gallery, one inflated row
 * per item, each showing a thumbnail, a content-type icon, a resolution and a title. onAttach
 * keeps the host as listener and context, and onCreateView inflates the layout, calls initItems to
 * register a gallery observer and fill the rows, then restores the scroll offset kept in the
 * application singleton. A row click stores the current scroll offset in that singleton before
 * notifying the host, so a later onCreateView can return to the same place. For a video with no
 * known resolution, a background thread probes the content with MediaMetadataRetriever and posts
 * the result back to that row's text view.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.solnotec.app.ui.ImageContentView;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.PhotoItem;
import fi.solnotec.template.model.VideoItem;
import fi.solnotec.util.Size;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VerticalGalleryScrollerFragment extends Fragment {
	public static final String TAG = VerticalGalleryScrollerFragment.class.getSimpleName();

	public static final String TAG_FRAGMENT = TAG;
	
	/**
	 * Video rows whose content URI ends with this extension get no resolution probe in
	 * createItemView.
	 */
	public static final String LIVE_STREAM_EXT = ".m3u8";

	/**
	 * This interface must be implemented by the parent activity to receive callbacks when for
	 * example user selects a gallery item.
	 * 
	 */
	protected GalleryListener mListener;
	
	/**
	 * Context associated with activity.
	 */
	protected Context					mContext;
	/**
	 * Set by a plain cast in onAttach, so the host must be a MainActivity.
	 */
	protected MainActivity				mActivity;

	protected View mRootView = null;
	protected VerticalOverScrollView mScroller;
	/**
	 * Comes from the application singleton in initItems; onDetach removes the observer from it
	 * only when it is non-null.
	 */
	protected Gallery mGallery;
	
	/**
	 * updateItemViews appends one row per gallery item here; the rows are never removed in this
	 * class.
	 */
	public LinearLayout mScrollerContent;
	
	public VerticalGalleryScrollerFragment() {
		Logger.logF();
		
		// Required empty public constructor
	}

	/**
	 * The arguments bundle is empty and nothing in this class reads it.
	 */
	public static VerticalGalleryScrollerFragment newInstance() {
		Logger.logF();
		
		VerticalGalleryScrollerFragment fragment = new VerticalGalleryScrollerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();
		
		try {
			// If the host does not implement the interface, mListener stays null and row clicks do
			// nothing, because the click handler checks for null.
			mListener = (GalleryListener) activity;
		} catch (ClassCastException e) {
			Logger.logW(TAG, activity.toString() +
					" does not implement interface " + GalleryListener.class.getSimpleName());
		}
		
		mContext  = activity;
		mActivity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logF();
		
        mRootView = inflater.inflate(R.layout.fragment_gallery_vertical_scroller, container, false);

        mScrollerContent = (LinearLayout) mRootView.findViewById(R.id.gallery_vertical_scroller_content);
		mScroller        = (VerticalOverScrollView) mRootView.findViewById(R.id.gallery_vertical_scroller);
        
        // Rows are added before the scroll restore is posted, so the offset applies to filled
        // content.
        initItems();
        
        // Posting puts the scroll change after the current UI pass, when the scroller has its rows
        // laid out; the offset is the one saved by the last row click.
        mScroller.post(new Runnable() {
	        @Override
	        public void run() {
	        	mScroller.setScrollY(
	        			MyApplication.getInstance().getScrollerPostion());
	        }
		});

        return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDetach() {
		Logger.logF();
		
		// Guards the case where the fragment detaches before onCreateView ever set mGallery.
		if(mGallery != null)
			mGallery.removeListener(mGalleryContentListener);
		mListener = null;
		
		super.onDetach();
	}

    /**
     * Initialize gallery items.
     * 
     */
    protected void initItems() {
        Logger.logF();

        // Get the gallery object
        mGallery = MyApplication.getInstance().getGallery();
        // Registered here and removed in onDetach, so each attach and detach cycle adds and
        // removes it once.
        mGallery.addListener(mGalleryContentListener);
        
        // Add all the gallery items
        updateItemViews();
    }
    
    /**
     * Creates a view for each gallery item and adds it to the vertical scroller.
     */
    protected void updateItemViews() {
        Logger.logF();
        
        // Set the new thumbnail in slider for each gallery item
        for (final GalleryItem item : mGallery.getAll()) {
        	// createItemView returns null when the fragment has no activity; such an item is
        	// logged and skipped, so the row count can be smaller than the gallery size.
        	View view = createItemView(item);
        	if (view != null) {
        		// The row carries its item as tag, while the click handler uses the captured item
        		// directly.
        		view.setTag(item);
                
                // Define the function to be called on item click
                view.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {

                		if (mListener != null) {
                			
                			// The offset is saved before the host is told, so a recreated fragment
                			// can restore it in onCreateView.
                			MyApplication.getInstance().setScrollerPosition(mScroller.getScrollY());
                			mListener.onGalleryItemSelected(item);
                		}
                	}
				});

                mScrollerContent.addView(view);
        	} else {
        		Log.w(TAG, "Failed to add gallery item: view = null");
        	}
        }

    }

	/**
	 * Creates (inflate) a vertical gallery scroller item view and fill the view
	 * with image thumbnail, etc.
	 */
    protected View createItemView(GalleryItem item) {
        Logger.logF();
        
        View view = null;
        ImageContentView imageContentView = null;
    	
		Activity activity = getActivity();
	    if (activity == null) {
	        Log.w(TAG, "Cannot create item view: activity = null");
        } else {
    	    LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated with the parent only to get its layout params; attachToRoot is false
            // because updateItemViews adds the row itself.
            view = inflater.inflate(R.layout.gallery_vertical_scroller_item, mScrollerContent, false);
            
            // Image
            imageContentView = (ImageContentView) view.findViewById(R.id.gallery_vertical_scroller_item_thumbnail_image);
            Uri thumbImageUri = item.getGalleryItemDefaultThumbnailImageUri();
            // Falls back to the default cover drawable when the item has no thumbnail URI.
            if (thumbImageUri != null)
            	imageContentView.setImageContentURI(thumbImageUri.toString());
            else
            	imageContentView.setImagePlaceholderResource(R.drawable.default_cover);
            imageContentView.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
    	    
            // Resolution
            ImageView ct = (ImageView) view.findViewById(R.id.gallery_vertical_scroller_content_type);
            TextView  cr = (TextView) view.findViewById(R.id.gallery_vertical_scroller_content_resolution);
            
            if (item instanceof VideoItem) {
            	ct.setImageResource(R.drawable.gallery_item_content_type_video);
            	// A resolution known to the item is used first, and only when it is null is the
            	// content itself probed.
            	Size resolutionInPixels = item.getGalleryItemDefaultResolutionPixels();

            	if (resolutionInPixels != null) {
            		int width  = resolutionInPixels.getWidth();
            		int height = resolutionInPixels.getHeight();

            		// For example, width 1920 and height 1080 give "1920x1080".
            		cr.setText(width + "x" + height);
            	} else {
            		Uri uri = item.getGalleryItemDefaultContentUri();

            		// Null URIs and live-stream playlists are not probed, and the resolution text
            		// keeps its inflated value.
            		if(uri != null && !uri.toString().endsWith(LIVE_STREAM_EXT)) {

            			String uriString = uri.toString();
            			// The probe may wait on the network, so it runs off the UI thread
            			// and the text is set back on it.
            			new Thread(new Runnable() {
            				@Override
            				public void run() {
            					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            					try {
            						// The data source is picked by scheme: http or https URLs with
            						// an empty header map, content URIs through the context, and
            						// any other string as a path.
            						if (uriString.startsWith("http")) {
            							Map<String, String> headers = new HashMap<String, String>();
            							mmr.setDataSource(uriString, headers);
            						} else if (uriString.startsWith("content://")) {
            							// Content URIs are resolved through the context
            							mmr.setDataSource(mContext, uri);
            						} else {
            							mmr.setDataSource(uriString);
            						}
            						// extractMetadata returns null when a key is absent, and the
            						// text is only set when both values are present.
            						String width  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            						String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            				
            						if (width != null && height != null) {
            							// The result is posted to the row's own TextView so
            							// setText runs on the UI thread.
            							cr.post(new Runnable() {
            								@Override
            								public void run() {
            									cr.setText(width + "x" + height);
            								}
            							});
            						}
            					} catch(RuntimeException e) {
            						// Any RuntimeException from setting the source or reading
            						// metadata is logged, and the row keeps its old text.
            						Logger.logE(TAG, "Could not set MediaMetadataRetriever data source: " + e.getMessage() + ", URI = " + uriString);
            					} finally {
            						try {
            							// Release is in finally so the retriever is freed after
            							// both success and failure.
            							mmr.release();
            						} catch (Exception e) {
            							Logger.logE(TAG, "Could not release MediaMetadataRetriever: " + e.getMessage());
            						}
            					}
            				}
            			}).start();
            		}
            	}
            } else if (item instanceof PhotoItem) {
            	ct.setImageResource(R.drawable.gallery_item_content_type_photo);
            	// Photo rows show the photo icon with an empty resolution text.
            	cr.setText(null);
            	// TODO: Add actual resolution here (if available)
            } else {
            	// Resource id 0 clears the icon for item types other than video and photo.
            	ct.setImageResource(0);
            	cr.setText(null);
            }

            // Title
            TextView tv = (TextView) view.findViewById(R.id.gallery_vertical_scroller_title_text);
    	    String title = item.getGalleryItemTitle();

    	    if (title != null) {
    	    	tv.setText(title);
    	    } else {
    	    	// Items without a title show the default title string.
    	    	tv.setText(getActivity().getString(R.string.gallery_title_default_string));
    	    }
        }
        return view;
    }
    
    /**
     * Gallery observer that is notified when gallery content has updated.
     * 
     */
	private Gallery.GalleryListener mGalleryContentListener = new Gallery.GalleryListener() {
        // Of the four gallery callbacks, only removal does anything, and that is a log line, so
        // gallery changes do not alter the rows already built.
        @Override
        public void onGalleryItemAdded(Gallery gallery, GalleryItem item) { }
        @Override
        public void onGalleryItemRemoved(Gallery gallery, GalleryItem item) {
			Logger.logE(TAG, "onGalleryItemRemoved(): NOT implemented");
        }
        @Override
        public void onGalleryItemSelected(Gallery gallery, GalleryItem item)  { }
        @Override
        public void onGalleryItemUnselected(Gallery gallery, GalleryItem item) { }
	};
	
	/**
	 * Converts seconds to "minutes:seconds" with zero-padded seconds and no hours field, e.g. 125
	 * gives "2:05" and 3725 gives "62:05".
	 */
	public String secondsToString(int pTime) {
		
	    // Multiplying by 1000L makes the product a long, so large second counts do not overflow
	    // int before being converted back to seconds.
	    long milliseconds = pTime*1000L;
        return String.format("%d:%02d", 
        	    TimeUnit.MILLISECONDS.toSeconds(milliseconds )/60,
        	    TimeUnit.MILLISECONDS.toSeconds(milliseconds ) % 60);
	}
}
