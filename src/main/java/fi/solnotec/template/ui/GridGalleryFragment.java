package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * Grid gallery fragment.
 * </p>
 */
public class GridGalleryFragment extends Fragment {
    // Constants
    public static final String TAG = GridGalleryFragment.class.getSimpleName();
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
    public GridLayout mGridContent;
    protected GridView mGrid;
    public GridAdapter mGridAdapter;
    /**
     * Recomputed for every item in updateItemViews. Height always copies width, so thumbnails are
     * square.
     */
    int mThumbWidth;
    int mThumbHeight;

    protected MainActivity mActivity;
    protected Context mContext;
    /**
     * While this is null, getImageContentView returns null for every position, and so does the
     * adapter's getItem.
     */
    protected ArrayList<ImageContentView> mImageViews;
    protected ScrollView mGridScroller;
    protected GalleryListener mListener;
    /**
     * Window size in pixels, set only in onAttach. It stays 0 until then, and later size changes
     * are not picked up by this instance.
     */
    protected int mWindowWidth;
    protected int mWindowHeight;

    /**
     * Constructor.
     */
    public GridGalleryFragment() {
        // Required empty public constructor
        mRootView = null;
        mImageViews = null;
        mWindowWidth = 0;
        mWindowHeight = 0;
        Logger.logF();
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * 
     * @return A new instance of fragment GridGalleryFragment.
     */
    public static GridGalleryFragment newInstance() {
        Logger.logF();
        GridGalleryFragment fragment = new GridGalleryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        // Get window size
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWindowWidth = size.x;
        mWindowHeight = size.y;

        // A failed cast is only logged. mListener then stays null and clicks on item views do
        // nothing.
        try {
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
        mRootView = inflater.inflate(R.layout.fragment_gallery_grid, container, false);

        // Initialize gallery
        mGallery = MyApplication.getInstance().getGallery();

        // Initialize grid adapter for the gallery grid view
        mGridAdapter = new GridAdapter(mContext, mGallery);

        // Initialize grid view
        final GridView gridView = (GridView)mRootView.findViewById(R.id.gallery_gridview);
        gridView.setAdapter(mGridAdapter);
        // A tap selects the item through the gallery listener.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) mListener.onGalleryItemSelected(mGallery.get(position));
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
        // mGallery is still null if onCreateView and initItems never ran.
        if (mGallery != null) {
            mGallery.removeListener(mGalleryContentListener);
        }
        // Cleared so that item clicks after detach do not reach the old activity.
        mListener = null;
        super.onDetach();
    }

    /**
     * Called to initially fetch available gallery content.
     */
    protected void initItems() {
        Logger.logF();

        // Initialize gallery
        mGallery = MyApplication.getInstance().getGallery();
        mGallery.addListener(mGalleryContentListener);

        updateItemViews();
    }

    /**
     * Called to update gallery grid item views when fetching new gallery items or when removing gallery
     * items.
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

            // Initialize
            view.setTag(item); // Matches used item
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Save scroller position
                        MyApplication.getInstance().setScrollerPosition(mGridScroller.getScrollY());
                        // Inform listener that we have selected item
                        mListener.onGalleryItemSelected(item);
                    }
                }
            });

            // The fallback applies when the column count is -1 or the API level is below 16: 5
            // columns, with spacing from resources. Otherwise margin stays 0 and the full width is
            // split evenly.
            int nCols = mGridContent.getColumnCount();
            float margin = 0;
            if ((nCols == -1) || (Build.VERSION.SDK_INT < 16)) {
                nCols = 5; // Default value
                // Reached only after createItemView returned a view, which needs a non-null
                // activity.
                margin = getActivity().getResources().getDimension(R.dimen.gallery_grid_thumbnail_spacing);
            }
            // Example: width 1080, 5 columns, spacing 8 gives (1080 - 4*8) / 5 = 209.6, which the
            // cast truncates to 209.
            mThumbWidth = (int)((mWindowWidth - ((nCols - 1) * margin)) / nCols);
            mThumbHeight = mThumbWidth;

            // The explicit size overrides the size from the inflated layout.
            mGridContent.addView(view, mThumbWidth, mThumbHeight);
        }
    }

    /**
     * Called to create an item view for the passed gallery item.
     */
    protected View createItemView(GalleryItem item) {
        Logger.logF();

        // Do not create item view if activity is no longer running
        Activity activity = getActivity();
        // Null when the fragment is not attached. The caller then skips this item.
        if (activity == null) {
            Log.w(TAG, "Cannot create item view: activity = null");
            return null;
        }

        // Inflate view for gallery item
        LayoutInflater inflater = activity.getLayoutInflater();
        // Passing the parent with attachToRoot false gives the view layout params for mGridContent
        // without adding it. updateItemViews adds it.
        View view = inflater.inflate(R.layout.gallery_horizontal_scroller_item, mGridContent, false);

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

        ImageView typeImage = (ImageView)view.findViewById(R.id.gallery_horizontal_scroller_content_type);
        TextView resText = (TextView)view.findViewById(R.id.gallery_horizontal_scroller_content_resolution);

        if (item instanceof VideoItem) {
            typeImage.setImageResource(R.drawable.gallery_item_content_type_video);

            // A resolution known to the item is preferred. The file is probed only when there is
            // none.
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
                    // Try to check resolution part 2: skip live streams
                    if (!uri.toString().endsWith(LIVE_STREAM_EXT)) {
                        // Try to check resolution part 3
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

        return view;
    }

    /**
     * Returns image content view.
     */
    public ImageContentView getImageContentView(int position) {
        ImageContentView imgView = null;
        if (mImageViews != null) {
            // Throws IndexOutOfBoundsException for a position outside the list.
            imgView = mImageViews.get(position);
        }
        return imgView;
    }

    /**
     * Registered in initItems and removed in onDetach.
     */
    private Gallery.GalleryListener mGalleryContentListener = new Gallery.GalleryListener() {
        @Override
        public void onGalleryItemAdded(Gallery gallery, GalleryItem item) {
            // Not used
        }

        @Override
        public void onGalleryItemRemoved(Gallery gallery, GalleryItem item) {
            // Removals are only logged. Existing item views stay in place.
            Logger.logE(TAG, "onGalleryItemRemoved(): NOT implemented");
        }

        @Override
        public void onGalleryItemSelected(Gallery gallery, GalleryItem item) {
        }

        @Override
        public void onGalleryItemUnselected(Gallery gallery, GalleryItem item) {
        }
    };

    /**
     * Our own grid adapter class.
     */
    public class GridAdapter extends BaseAdapter {
        private Context context;
        private Gallery gallery;

        public GridAdapter(Context context, Gallery gallery) {
            this.context = context;
            this.gallery = gallery;
        }

        /** Returns the view for the grid item at the given position */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // No view to recycle: inflate a new one
            if (convertView == null) {
                v = new View(context);
                // A recycled convertView keeps its old thumbnail until it is reset below.
                // Inflating with a null root drops the layout's root layout params.
                v = vi.inflate(R.layout.gallery_grid_item, null);
            }

            // Initialize thumb view for this position
            GalleryItem item = mGallery.get(position);
            ImageContentView thumbView = (ImageContentView)v
                    .findViewById(R.id.gallery_grid_item_thumbnail_image);

            // Either branch overwrites the thumbnail, so recycled views never show a previous
            // item's image.
            Uri thumbUri = item.getGalleryItemDefaultThumbnailImageUri();
            if (thumbUri != null) {
                thumbView.setImageContentURI(thumbUri.toString());
            } else {
                thumbView.setImagePlaceholderResource(R.drawable.default_cover);
            }
            thumbView.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE); // Thumbnail loading priority

            return v;
        }

        @Override
        public int getCount() {
            return mGallery.count();
        }

        @Override
        public Object getItem(int position) {
            // Returns the ImageContentView from mImageViews, not the GalleryItem.
            return getImageContentView(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

}
