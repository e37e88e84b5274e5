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
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * The horizontal gallery scroller shows gallery content as items, which can scrolled horizontally. After
 * gallery item is selected this listener gets notified via {@link GalleryListener#onGalleryItemSelected(
 * GalleryItem)} method.
 * </p>
 */
public class HorizontalGalleryScrollerFragment extends Fragment {
    // Constants
    public static final String TAG = HorizontalGalleryScrollerFragment.class.getSimpleName();
    /**
     * The fragment tag and the log tag are the same string, the simple class name.
     */
    public static final String TAG_FRAGMENT = TAG;

    // Static
    public static final String LIVE_STREAM_EXT = ".m3u8";

    // Data
    protected Gallery mGallery;

    // View
    protected View mRootView;
    public LinearLayout mScrollerContent;
    protected HorizontalOverScrollView mScroller;

    protected MainActivity mActivity;
    protected Context mContext;
    protected GalleryListener mListener;

    /**
     * Constructor.
     */
    public HorizontalGalleryScrollerFragment() {
        // Required empty public constructor
        mRootView = null;
        Logger.logF();
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * 
     * @return A new instance of fragment HorizontalGalleryScrollerFragment.
     */
    public static HorizontalGalleryScrollerFragment newInstance() {
        Logger.logF();
        HorizontalGalleryScrollerFragment fragment = new HorizontalGalleryScrollerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        try {
            // A failed cast is only logged. mListener then stays null and item clicks do nothing.
            mListener = (GalleryListener)activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement interface "
                    + GalleryListener.class.getSimpleName());
        }

        mContext = activity;
        // This cast is not guarded, so attaching to any activity other than MainActivity throws
        // ClassCastException here.
        mActivity = (MainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called when creating fragment's view
        Logger.logF();

        // Initialize view for this fragment
        mRootView = inflater.inflate(R.layout.fragment_gallery_horizontal_scroller, container, false);

        // Initialize scroller view
        mScrollerContent = (LinearLayout)mRootView.findViewById(R.id.gallery_scroller_content);
        mScroller = (HorizontalOverScrollView)mRootView.findViewById(R.id.gallery_scroller);

        // Initialize gallery items
        initItems();

        // Restore scroll position once the scroller has been laid out
        mScroller.post(new Runnable() {
            @Override
            public void run() {
                mScroller.setScrollX(MyApplication.getInstance().getScrollerPostion());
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
        if (mGallery != null) {
            mGallery.removeListener(mGalleryContentListener);
        }
        mListener = null;
        super.onDetach();
    }

    /**
     * Called once when creating horizontal gallery scroller. Used to initialize fetched gallery items.
     */
    protected void initItems() {
        Logger.logF();
        // Initialize gallery
        mGallery = MyApplication.getInstance().getGallery();
        // The listener is added on every initItems call and removed in onDetach.
        mGallery.addListener(mGalleryContentListener);
        // Update horizontal gallery item views
        updateItemViews();
    }

    /**
     * Called to update horizontal gallery scroller item views when fetching new gallery items or when
     * removing items.
     */
    protected void updateItemViews() {
        Logger.logF();
        // Create views for gallery items
        for (final GalleryItem item : mGallery.getAll()) {
            View view = createItemView(item);
            if (view == null) {
                Log.w(TAG, "Failed to add gallery item: view = null");
                continue;
            }
            // Initialize listener
            view.setTag(item); // Matches used item
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Save scroller position
                        MyApplication.getInstance().setScrollerPosition(mScroller.getScrollX());
                        // Inform listener that we have selected item
                        mListener.onGalleryItemSelected(item);
                    }
                }
            });
            // Add item to the central layout of the scroller
            mScrollerContent.addView(view);
        }
    }

    /**
     * Called to create an item view for the passed gallery item by using the activity.
     */
    protected View createItemView(GalleryItem item) {
        Logger.logF();

        // Do not create item view if activity is no longer running
        Activity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "Cannot create item view: activity = null");
            return null;
        }

        // Inflate view for gallery item
        LayoutInflater inflater = activity.getLayoutInflater();
        // Passing the parent with attachToRoot false gives the view LinearLayout params without
        // adding it. updateItemViews adds it.
        View view = inflater.inflate(R.layout.gallery_horizontal_scroller_item, mScrollerContent, false);

        // Initialize thumbnail image content view
        ImageContentView imageView = (ImageContentView)view
                .findViewById(R.id.gallery_horizontal_scroller_item_thumbnail_image);
        Uri imageUri = item.getGalleryItemDefaultThumbnailImageUri();
        if (imageUri != null) {
            // Set thumbnail image content uri
            imageView.setImageContentURI(imageUri.toString());
        } else {
            // No thumbnail available: use placeholder image
            imageView.setImagePlaceholderResource(R.drawable.default_cover);
        }
        imageView.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE); // Thumbnail loading priority

        // Find content information views
        ImageView typeImage = (ImageView)view.findViewById(R.id.gallery_horizontal_scroller_content_type);
        TextView resText = (TextView)view.findViewById(R.id.gallery_horizontal_scroller_content_resolution);

        // Load video information
        if (item instanceof VideoItem) {
            // Set image type to video
            typeImage.setImageResource(R.drawable.gallery_item_content_type_video);

            Size s = item.getGalleryItemDefaultResolutionPixels();
            if (s != null) {
                // Set resolution to views
                int nWidth = s.getWidth();
                int nHeight = s.getHeight();
                resText.setText(nWidth + "x" + nHeight);
            } else {
                // Try to check resolution part 1
                Uri uri = item.getGalleryItemDefaultContentUri();
                if (uri != null) {
                    // Skip live streams
                    if (!uri.toString().endsWith(LIVE_STREAM_EXT)) {
                        // Try to check resolution part 2
                        // The probe may wait on the network, so it runs off the UI thread
                        // and the text is set back on it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                String uriS = uri.toString();
                                try {
                                    // The "http" prefix also matches https URIs. No extra request headers
                                    // are sent.
                                    if (uriS.startsWith("http")) {
                                        mmr.setDataSource(uriS, new HashMap<String, String>());
                                    } else if (uriS.startsWith("content://")) {
                                        mmr.setDataSource(mContext, uri);
                                    } else {
                                        mmr.setDataSource(uriS);
                                    }

                                    // extractMetadata returns null for a missing key, in which case the
                                    // resolution text is not set.
                                    String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                    String height = mmr
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                                    // Set resolution to views
                                    if (width != null && height != null) {
                                        resText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                resText.setText(width + "x" + height);
                                            }
                                        });
                                    }
                                } catch (RuntimeException e) {
                                    // On failure, resText keeps its inflated text.
                                    Logger.logE(TAG, "Could not set MediaMetadataRetriever data source: "
                                            + e.getMessage() + ", URI = " + uriS);
                                } finally {
                                    try {
                                        mmr.release();
                                    } catch (Exception e) {
                                        Logger.logE(TAG, "Could not release MediaMetadataRetriever: " + e.getMessage());
                                    }
                                }
                            }
                        }).start();
                    }
                }
            }
        } else if (item instanceof PhotoItem) {
            // Set image type to photo
            typeImage.setImageResource(R.drawable.gallery_item_content_type_photo);
            resText.setText(null);
        } else {
            // Disable information icons when gallery item has not enough content specific information
            typeImage.setImageResource(0);
            resText.setText(null);
        }

        // Set title text of gallery item
        TextView titleText = (TextView)view.findViewById(R.id.gallery_horizontal_scroller_title_text);
        String titleStr = item.getGalleryItemTitle();
        // A null title falls back to the default string. getActivity() was checked non-null at the
        // start of this method.
        if (titleStr != null) {
            titleText.setText(titleStr);
        } else {
            titleText.setText(getActivity().getString(R.string.gallery_title_default_string));
        }

        return view;
    }

    /**
     * Returns video length string for the passed duration in seconds.
     */
    public String secondsToString(int pTime) {
        // Example: 125 seconds gives 125000 ms and then "2:05". Seconds are zero-padded.
        long milliSeconds = pTime * 1000L;
        return String.format(
                "%d:%02d",
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) / 60,
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60);
    }

    private Gallery.GalleryListener mGalleryContentListener = new Gallery.GalleryListener() {
        @Override
        public void onGalleryItemAdded(Gallery gallery, GalleryItem item) {
            // Not used
        }

        @Override
        public void onGalleryItemRemoved(Gallery gallery, GalleryItem item) {
            // Removals are only logged. Existing item views stay in the scroller.
            Logger.logE(TAG, "onGalleryItemRemoved(): NOT implemented");
        }

        @Override
        public void onGalleryItemSelected(Gallery gallery, GalleryItem item) {
        }

        @Override
        public void onGalleryItemUnselected(Gallery gallery, GalleryItem item) {
        }
    };

}
