/*
 * Shows the shared gallery as a horizontal ViewPager with one inflated page per gallery item, plus
 * left and right arrow buttons that step through the pages. onAttach takes the hosting activity as
 * listener and context. onCreateView wires the arrows and page-change handling, then initItems
 * subscribes to gallery content changes, builds every page through updateItemViews and
 * createItemView, and moves to the selected item. Each page change updates arrow animations, image
 * load priorities and the gallery selection, then notifies the listener. When the spot_app boolean
 * resource is true, pages get separate VR and normal play buttons; their clicks check availability
 * dates and either select the item or open a countdown dialog that detaches the title bar fragment
 * until it is dismissed.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.solnotec.app.ui.ImageContentView;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.PhotoItem;
import fi.solnotec.template.model.VideoItem;
import fi.solnotec.template.settingmodel.ContentViewItem;
import fi.solnotec.template.settingmodel.SettingItem;
import fi.solnotec.template.settingmodel.TopBarViewItem;
import fi.solnotec.util.Size;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Pager fragment whose state (current page index, page views, availability dialog and countdown)
 * lives in fields shared by the pager callbacks, the gallery content listener and the dialog
 * callbacks.
 */
public class GalleryPagerFragment extends Fragment {
    static final public String TAG = GalleryPagerFragment.class.getSimpleName();
    /**
     * Same string as TAG, so the fragment tag and the log tag match.
     */
    static final public String TAG_FRAGMENT = TAG;

    /**
     * Video URIs ending with this extension count as live streams, and createItemView does not
     * probe them for a resolution.
     */
    static public final String LIVE_STREAM_EXT = ".m3u8";

    /**
     * Hosting activity cast in onAttach; stays null if the activity does not implement
     * GalleryListener, so every use checks for null first.
     */
    protected GalleryListener mListener;

    protected View mRootView = null;
    protected ViewPager mPager;
    /**
     * Created once by updateItemViews; later rebuilds swap its page list through setPages instead
     * of creating a new adapter.
     */
    protected GalleryPagerAdapter mPagerAdapter;
    protected Context mContext;

    protected View mLeftButton;
    protected Animation mAnimLeftButtonIn;
    protected Animation mAnimLeftButtonOut;
    protected View mRightButton;
    protected Animation mAnimRightButtonIn;
    protected Animation mAnimRightButtonOut;
    /**
     * Page index last reported by onPageSelected. It is read before being overwritten so the arrow
     * animations know which edge was just left, and createItemView reads it to set the load
     * priority of new pages.
     */
    protected int mCurrentPageIndex = 0;

    protected Gallery mGallery;
    /**
     * Running count of created item views, used as the viewId of the next view. updateItemViews
     * resets it to zero, and each appended item increments it, even when its view could not be
     * built.
     */
    protected int mViewCount = 0;

    /**
     * Factory that attaches an empty argument Bundle; all data comes from the application's shared
     * Gallery instead of arguments.
     */
    public static GalleryPagerFragment newInstance() {
        Logger.logF();
        GalleryPagerFragment fragment = new GalleryPagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryPagerFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        // Get listener
        try {
            // A failed cast only logs a warning, so the fragment still shows pages but reports no
            // focus or selection.
            mListener = (GalleryListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement "
                    + "interface " + GalleryListener.class.getSimpleName());
        }

        // Get context
        mContext = activity;
    }

    /**
     * Order matters: the arrows and their animations are set up before the page-change listener
     * that animates them, and initItems runs after that listener is registered, so any page change
     * it triggers is already handled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        // Inflate layout
        mRootView = inflater.inflate(R.layout.fragment_gallery_pager, container, false);

        // Left arrow
        mLeftButton = (View) mRootView.findViewById(R.id.gallery_pager_left_arrow);
        // Tapping the left arrow moves one page back; previousItem ignores the tap on the first
        // page.
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                previousItem();
            }
        });
        // Animations are loaded once and reused by onPageSelected each time an arrow leaves or
        // enters.
        mAnimLeftButtonIn = AnimationUtils.loadAnimation(mContext, R.anim.slides_left_arrow_in);
        mAnimLeftButtonOut = AnimationUtils.loadAnimation(mContext, R.anim.slides_left_arrow_out);

        // Right arrow
        mRightButton = (View) mRootView.findViewById(R.id.gallery_pager_right_arrow);
        // Tapping the right arrow moves one page forward; nextItem ignores the tap on the last
        // page.
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                nextItem();
            }
        });
        mAnimRightButtonIn = AnimationUtils.loadAnimation(mContext, R.anim.slides_right_arrow_in);
        mAnimRightButtonOut = AnimationUtils.loadAnimation(mContext, R.anim.slides_right_arrow_out);

        // If this is spot_app, modify gallery pager buttons.
        if (getResources().getBoolean(R.bool.spot_app)) {

            // Modify top shadow to match top bar background
            TopBarViewItem topBar =
                    MyApplication.getInstance().getSettings().getGalleryScreenTopBarViewItem();
            // Only when top bar settings exist is the top shadow tinted with the top bar color and
            // the bottom shadow hidden; otherwise both keep the layout defaults.
            if (topBar != null) {
                ImageView shadowTop =
                        (ImageView) mRootView.findViewById(R.id.gallery_pager_shadow_top);
                shadowTop.setColorFilter(topBar.getBackgroundColor());

                // Hide bottom shadow
                ImageView shadowBottom =
                        (ImageView) mRootView.findViewById(R.id.gallery_pager_shadow_bottom);
                shadowBottom.setVisibility(View.GONE);
            }

            // Spot specific arrow icon dimensions and padding
            int pxPadding = mContext.getResources().
                    getDimensionPixelSize(R.dimen.spot_gallery_pager_arrow_icon_padding);
            // One dimension is used for both width and height, so the arrow icons are square.
            int pxWidhtHeight = mContext.getResources().
                    getDimensionPixelSize(R.dimen.spot_gallery_pager_arrow_width_height);

            // Left arrow icon
            ImageView leftArrow = (ImageView) mLeftButton;
            // The arrows are cast to ImageView here, so in spot_app builds the layout's arrow
            // views must be ImageViews or this cast throws.
            leftArrow.setImageResource(R.drawable.spot_gallery_view_browse_left_icon);
            ViewGroup.LayoutParams leftParams = leftArrow.getLayoutParams();
            // Layout params can be null before the view is attached; in that case only the image
            // and padding change.
            if (leftParams != null) {
                leftParams.height = pxWidhtHeight;
                leftParams.width = pxWidhtHeight;
                leftArrow.setLayoutParams(leftParams);
            }
            leftArrow.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);

            // Right arrow icon
            ImageView rightArrow = (ImageView) mRightButton;
            rightArrow.setImageResource(R.drawable.spot_gallery_view_browse_right_icon);
            ViewGroup.LayoutParams rightParams = rightArrow.getLayoutParams();
            if (rightParams != null) {
                rightParams.height = pxWidhtHeight;
                rightParams.width = pxWidhtHeight;
                rightArrow.setLayoutParams(rightParams);
            }
            rightArrow.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);
        }

        // Initialize pager
        mPager = (ViewPager) mRootView.findViewById(R.id.gallery_pager);
        // Only page selection matters here; the scroll callbacks are left empty.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.logF();

                // Update arrows
                mLeftButton.setVisibility(View.VISIBLE);
                // Both arrows are made visible first because updateArrows may have set the edge
                // arrow to INVISIBLE; the animations below then decide which arrow slides out or
                // in.
                mRightButton.setVisibility(View.VISIBLE);
                // Example with 5 pages: going from 0 to 1 slides the left arrow in, going from 3
                // to 4 slides the right arrow out, and going from 2 to 3 starts no animation.
                if (position == 0) {
                    mLeftButton.startAnimation(mAnimLeftButtonOut);
                } else if (mCurrentPageIndex == 0) {
                    mLeftButton.startAnimation(mAnimLeftButtonIn);
                }
                if (position == (mPagerAdapter.getCount() - 1)) {
                    mRightButton.startAnimation(mAnimRightButtonOut);
                } else if (mCurrentPageIndex == (mPagerAdapter.getCount() - 1)) {
                    mRightButton.startAnimation(mAnimRightButtonIn);
                }

                // Update current index
                mCurrentPageIndex = position;

                // Set priorities for image view asynch loads
                for (int n = 0; n < mPagerAdapter.getCount(); n++) {
                    // Pages are ranked by distance from the new position: at position 2, page 2 is
                    // active, pages 1 and 3 are near-active and all others get PRIORITY_DELETE.
                    ImageContentView icv = (ImageContentView) mPagerAdapter.
                            getPage(n).findViewById(R.id.gallery_item_thumbnail_image);
                    if (n == position) {
                        icv.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
                    } else if (Math.abs(position - n) == 1) {
                        icv.setImageContentPriority(ImageContentView.PRIORITY_NEAR_ACTIVE);
                    } else {
                        icv.setImageContentPriority(ImageContentView.PRIORITY_DELETE);
                    }
                }

                // Notify listener
                if (mListener != null) {
                    // The selected page's tag is its GalleryItem. The gallery is fetched again and
                    // told to select that item before the listener hears about the focus.
                    GalleryItem item = (GalleryItem) mPagerAdapter.getPage(position).getTag();
                    mGallery = MyApplication.getInstance().getGallery();
                    mGallery.select(item);
                    mListener.onGalleryItemFocused(item);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Set adapter
        initItems();

        // Notify listener
        if (mListener != null && mGallery.count() > 0) {
            // Reports the initially shown item directly, whether or not the pager fired
            // onPageSelected during setup; the count check keeps an empty gallery from reaching
            // getPage, which would return null.
            GalleryItem item = (GalleryItem) mPagerAdapter.getPage(mPager.getCurrentItem()).getTag();
            mListener.onGalleryItemFocused(item);
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();

        // A dialog dismissed while the fragment was not resumed left the title bar restore
        // pending; it runs now. Committing a FragmentTransaction after state is saved throws
        // IllegalStateException, which is why the dismiss listener defers it.
        if (mAvailabilityCountDownFinished) {
            mAvailabilityCountDownFinished = false;
            availabilityDialogDismissed();
        }
    }

    @Override
    public void onDetach() {
        Logger.logF();

        // Remove listener from model
        if (mGallery != null) {
            // Unsubscribes from the shared gallery so added items no longer reach this fragment,
            // because updateItemViewsContentAdded needs getActivity().
            mGallery.removeListener(mGalleryContentListener);
        }

        // Clear listener and call super
        mListener = null;
        super.onDetach();
    }

    public void nextItem() {
        Logger.logF();
        // Moves one page forward and does nothing on the last page or with an empty adapter.
        int next = mPager.getCurrentItem() + 1;
        if (next < mPagerAdapter.getCount()) {
            mPager.setCurrentItem(next);
        }
    }

    public void previousItem() {
        Logger.logF();
        // Moves one page back and does nothing on the first page.
        int previous = mPager.getCurrentItem() - 1;
        if (previous >= 0) {
            mPager.setCurrentItem(previous);
        }
    }

    protected void initItems() {
        Logger.logF();
        // The gallery is the application-wide instance, so selection and content changes are
        // shared with the other screens that read it.
        mGallery = MyApplication.getInstance().getGallery();

        // Listen for content changes
        mGallery.addListener(mGalleryContentListener);

        // Update
        updateItemViews();

        // Focus to correct selected item
        if (mGallery.selectedCount() == 0) {
            // With no selection the pager starts at the first page.
            mPager.setCurrentItem(0);
        } else {
            // Only the first selected item is used; getIndex matches it against page tags by
            // identity.
            GalleryItem selected = (GalleryItem) mGallery.getSelected().get(0);
            int index = mPagerAdapter.getIndex(selected);
            if (index >= 0) {
                mPager.setCurrentItem(index);
            } else {
                // Happens when the selected item's view failed to build or the item is not in the
                // adapter; the pager falls back to the first page.
                Logger.logW(TAG, "GalleryItem is selected but was not found from Pager!");
                mPager.setCurrentItem(0);
            }
        }
    }

    protected void updateItemViews() {
        Logger.logF();

        // Collect views for all GalleryItems
        Vector<View> views = new Vector<View>();
        // The whole page list is rebuilt, so the view ids restart at zero.
        mViewCount = 0;
        for (GalleryItem item : mGallery.getAll()) {
            View v = createItemView(item, mViewCount++);
            // A null view (no activity yet) is skipped, so from that item on, page indexes no
            // longer match gallery indexes.
            if (v != null) {
                // The GalleryItem is stored as the view tag; onPageSelected, the click listener
                // and getIndex all read it back from there.
                v.setTag(item);
                // Add click listener except for spot
                if (!getResources().getBoolean(R.bool.spot_app)) {
                    // In spot_app builds the page has no whole-view click; playback starts only
                    // from the play buttons created in createItemView.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onGalleryItemSelected((GalleryItem) v.getTag());
                            }
                        }
                    });
                }
                views.add(v);
            } else {
                Log.w(TAG, "Failed to add gallery item: view = null");
            }
        }

        // Update pager adapter
        if (mPagerAdapter == null) {
            // First build creates the adapter; later builds replace its page list and notify the
            // pager.
            mPagerAdapter = new GalleryPagerAdapter(views);
        } else {
            mPagerAdapter.setPages(views);
            mPagerAdapter.notifyDataSetChanged();
        }

        // Set adapter to pager (initialize)
        if (mPager != null && mPager.getAdapter() == null) {
            mPager.setAdapter(mPagerAdapter);
        }

        // Update pager arrows
        updateArrows();
    }

    /**
     * Appends one page for a gallery item added after the initial build; the new view is inflated
     * on the calling thread, and only the adapter changes are posted to the UI thread.
     */
    protected void updateItemViewsContentAdded(GalleryItem item) {

        if (mPagerAdapter != null) {
            // The new view's id is the next running count, so with 3 pages and current page 0 it
            // gets id 3 and starts with PRIORITY_DELETE.
            View v = createItemView(item, mViewCount++);

            if (v != null) {
                v.setTag(item);
                // Add click listener except for spot
                if (!getResources().getBoolean(R.bool.spot_app)) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onGalleryItemSelected((GalleryItem) v.getTag());
                            }
                        }
                    });
                }

                // Update the adapter in the UI thread, because the content notification
                // may not arrive in the UI thread.
                final View newView = v;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPagerAdapter.addPage(newView);
                        mPagerAdapter.notifyDataSetChanged();
                        // The arrows are updated because the old last page may now have a next
                        // page.
                        updateArrows();
                    }
                });
            } else {
                Logger.logW(TAG,
                        "Failed to add gallery item: view = null");
            }
        } else {
            // No adapter exists before onCreateView, so additions reported before then are
            // dropped; initItems later builds every page from the full gallery.
            Logger.logW(TAG, "Skipping adding gallery item: pager adapter = null");
        }
    }

    /**
     * Builds one page for an item: thumbnail, load priority, content type icon, resolution text
     * and title, plus spot_app play buttons and colors. Returns null when the fragment has no
     * activity.
     */
    protected View createItemView(final GalleryItem item, int viewId) {
        Logger.logF();
        View v = null;
        // Get activity
        Activity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "Cannot create item view: activity = null");
        } else {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The pager is passed only for layout params; attachToRoot is false because the
            // adapter adds the page itself in instantiateItem.
            v = inflater.inflate(R.layout.gallery_pager_item, mPager, false);

            // Set thumbnail image
            ImageContentView icv = (ImageContentView) v.findViewById(R.id.gallery_item_thumbnail_image);
            Uri thumbImageUri = item.getGalleryItemDefaultThumbnailImageUri();
            // Without a thumbnail URI the default cover is shown as placeholder.
            if (thumbImageUri != null) {
                icv.setImageContentURI(thumbImageUri.toString());
            } else {
                icv.setImagePlaceholderResource(R.drawable.default_cover);
            }
            // Same distance rule as onPageSelected: with current page 3, view 3 is active, views 2
            // and 4 are near-active, and the rest get PRIORITY_DELETE.
            if (viewId == mCurrentPageIndex) {
                icv.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
            } else if (Math.abs(mCurrentPageIndex - viewId) == 1) {
                icv.setImageContentPriority(ImageContentView.PRIORITY_NEAR_ACTIVE);
            } else {
                icv.setImageContentPriority(ImageContentView.PRIORITY_DELETE);
            }

            ImageView ct = (ImageView) v.findViewById(R.id.gallery_item_content_type);
            TextView cr = (TextView) v.findViewById(R.id.gallery_item_content_resolution);
            if (item instanceof VideoItem) {
                // Set image resource
                ct.setImageResource(R.drawable.gallery_item_content_type_video);
                // Set resolution View
                Size resolutionInPixels = item.getGalleryItemDefaultResolutionPixels();
                // A resolution from the settings is shown as width x height text, for example
                // 1280x720.
                if (resolutionInPixels != null) {
                    int width = resolutionInPixels.getWidth();
                    int height = resolutionInPixels.getHeight();
                    cr.setText(width + "x" + height);
                } else {

                    // Get content resolution using MediaMetadataRetriever for the cases
                    // where it was not provided in the settings. For spot_app skip this
                    // step.
                    if (!getResources().getBoolean(R.bool.spot_app)) {
                        Uri uri = item.getGalleryItemDefaultContentUri();
                        // Only a non-null content URI that is not a live stream playlist is
                        // probed.
                        if (uri != null && !uri.toString().endsWith(LIVE_STREAM_EXT)) {
                            String uriString = uri.toString();
                            // The probe may wait on the network, so it runs off the UI thread
                            // and the text is set back on it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The retriever is created inside the thread, and the finally
                                    // block always releases it, even when a data source call
                                    // throws.
                                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                    // Try to set data source. If uriString points to an invalid URI,
                                    // this will throw an exception.
                                    try {
                                        // setDataSource(String) assumes that the data source is a file,
                                        // setDataSource(String, Map) is used for http sources, and
                                        // setDataSource(Context, Uri) for content URIs.
                                        if (uriString.startsWith("http")) {
                                            Map<String, String> headers = new HashMap<>();
                                            mmr.setDataSource(uriString, headers);
                                        } else if (uriString.startsWith("content://")) {
                                            mmr.setDataSource(mContext, uri);
                                        } else {
                                            mmr.setDataSource(uriString);
                                        }
                                        String width = mmr.extractMetadata(
                                                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                        String height = mmr.extractMetadata(
                                                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                        // Metadata keys may be missing, for example for audio-only
                                        // files; the text is then left as it was in the layout.
                                        if (width != null && height != null) {
                                            // View.post runs the update on the view's own thread,
                                            // since this code is on the background thread.
                                            cr.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    cr.setText(width + "x" + height);
                                                }
                                            });
                                        }
                                    } catch (RuntimeException e) {
                                        // Invalid or unreachable sources only log an error; the
                                        // resolution text stays as it was in the layout.
                                        Logger.logE(TAG, "Could not set MediaMetadataRetriever"
                                                + " data source: " + e.getMessage()  + ", URI = "
                                                + uriString);
                                    } finally {
                                        try {
                                            mmr.release();
                                        } catch (Exception releaseException) {
                                            Logger.logW(TAG, "Could not release MediaMetadataRetriever: "
                                                    + releaseException.getMessage());
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                }
            } else if (item instanceof PhotoItem){
                // Set image resource
                ct.setImageResource(R.drawable.gallery_item_content_type_photo);
                // Set resolution View
                cr.setText(null);
            } else {
                // Other item types get no type icon (resource 0 clears it) and no resolution text.
                ct.setImageResource(0);
                cr.setText(null);
            }

            // Set title

            // Custom title textview
            TextView tv = (TextView) v.findViewById(R.id.gallery_item_title_text);
            String itemTitle = item.getGalleryItemTitle();
            if (itemTitle != null) {
                tv.setText(itemTitle);
            } else {
                // A null title falls back to the default string resource; an empty title is shown
                // as empty.
                tv.setText(getActivity().getString(R.string.gallery_title_default_string));
            }

            // If this is spot_app, modify gallery pager item with spot-specific properties.
            if (getResources().getBoolean(R.bool.spot_app)) {

                // Remove playVR overlay button and use separate play VR and normal play
                // buttons, handled by the selectPlayButtonClickAction method.
                ImageView pb = (ImageView) v.findViewById(R.id.gallery_item_play_overlay);
                // In spot_app the single play overlay is hidden in favor of the two separate
                // buttons below.
                pb.setVisibility(View.GONE);

                // Show container for play VR and normal play buttons if content uri is not empty.
                LinearLayout pvnbc = (LinearLayout) v.findViewById(R.id.gallery_item_play_vr_normal_buttons);
                Uri defaultUri = item.getGalleryItemDefaultContentUri();
                // The button container becomes visible only when there is a non-empty content URI;
                // otherwise it keeps the visibility set in the layout.
                if (defaultUri != null && !defaultUri.toString().isEmpty()) {
                    pvnbc.setVisibility(View.VISIBLE);
                }

                // PlayVR button container
                LinearLayout pvb = (LinearLayout) pvnbc.findViewById(R.id.gallery_item_play_vr_button);
                ImageView pvbi = (ImageView) pvb.findViewById(R.id.gallery_item_play_vr_button_image);
                TextView pvbt = (TextView) pvb.findViewById(R.id.gallery_item_play_vr_button_text);
                // The VR button passes true, so selectPlayButtonClickAction stores VR play mode
                // before selecting.
                pvb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPlayButtonClickAction(item, true);
                    }
                });

                // Play normal button container
                LinearLayout pnb = (LinearLayout) pvnbc.findViewById(R.id.gallery_item_play_normal_button);
                ImageView pnbi = (ImageView) pnb.findViewById(R.id.gallery_item_play_normal_button_image);
                TextView pnbt = (TextView) pnb.findViewById(R.id.gallery_item_play_normal_button_text);
                // The normal play button passes false for the same call.
                pnb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPlayButtonClickAction(item, false);
                    }
                });

                // Get contentViewItem
                ContentViewItem contentViewItem =
                        MyApplication.getInstance().getSettings().getGalleryScreenContentViewItem();

                // Without content view settings the page keeps the layout's colors and icons.
                if (contentViewItem != null) {

                    // Apply content view text color
                    int textColor = contentViewItem.getTextColor();
                    tv.setTextColor(textColor);
                    // Passing the current typeface with NORMAL keeps the font family and drops any
                    // bold or italic from the layout.
                    tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);

                    // Hide content type icon and apply text color to resolution text
                    ct.setVisibility(View.GONE); // "image/video content type icon"
                    cr.setTextColor(textColor);  // "1280x720 resolution in pixels"

                    // Apply content view title background color
                    final int titlePanelBgColor = contentViewItem.getTitleBackgroundColor();
                    LinearLayout tp = (LinearLayout) v.findViewById(R.id.gallery_item_title_panel);
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        // The background is rebuilt on each layout change because the gradient
                        // needs the panel's current bounds, which are known only after layout.
                        tp.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                ShapeDrawable sd = new ShapeDrawable();
                                LinearGradient lg =
                                        new LinearGradient(left, top, right, top, titlePanelBgColor, 0x00000000, Shader.TileMode.CLAMP);
                                sd.getPaint().setShader(lg);
                                v.setBackground(sd);
                            }
                        });
                    } else {
                        // Pages with a null or empty title have no title panel.
                        tp.setVisibility(View.GONE);
                    }

                    // Apply contentViewItem title background color to selectPlayButtons
                    Drawable pvbd = pvb.getBackground();
                    // SRC_ATOP paints the color only over the drawable's opaque pixels, so the
                    // button shape stays and only its color changes.
                    pvbd.setColorFilter(titlePanelBgColor, PorterDuff.Mode.SRC_ATOP);
                    Drawable pnbd = pnb.getBackground();
                    pnbd.setColorFilter(titlePanelBgColor, PorterDuff.Mode.SRC_ATOP);

                    // Apply contentViewItem textColor to selectPlayButton icon and title text
                    pvbi.setColorFilter(textColor);
                    pvbt.setTextColor(textColor);
                    pnbi.setColorFilter(textColor);
                    pnbt.setTextColor(textColor);
                }
            }
        }
        return v;
    }

    /**
     * Decides between playback and a not-available dialog from the item's availability variant. An
     * item without that map is always available.
     */
    protected void selectPlayButtonClickAction(GalleryItem item, boolean vrMode) {

        // Default availability settings.
        boolean itemAvailable = true;
        long futureItemAfterMillis = 0;
        // Messages come straight from the map, so a missing key gives null text in the dialog.
        String notAvailableText = "";

        // Override default availability based on settings
        Map<String, Object> availabilityMap = item.getGalleryItemAvailabilityVariant();
        if (availabilityMap != null) {
            String startDateUTC = (String) availabilityMap.get("startDateTimeUTC");
            String endDateUTC = (String) availabilityMap.get("endDateTimeUTC");
            // The expiry check comes first: an item past its end date shows the expired message
            // even if its start date also lies in the future.
            if (endDateUTC != null && SettingItem.isExpiredUtcDate(endDateUTC)) {
                itemAvailable = false;
                notAvailableText = (String) availabilityMap.get("expiredMsg");
            } else if (startDateUTC != null && SettingItem.isFutureUtcDate(startDateUTC)) {
                itemAvailable = false;
                // Only the future-start case sets a countdown; the expired case leaves it at 0, so
                // the dialog hides the countdown.
                futureItemAfterMillis = SettingItem.getCountdownMs(startDateUTC);
                notAvailableText = (String) availabilityMap.get("countdownMsg");
            }
        }

        // Item is available
        if (itemAvailable) {
            // Trigger the onGalleryItemSelected and set the play mode flag,
            // but ONLY IF the item is available.
            MyApplication.getInstance().setPlayVrMode(vrMode);
            if (mListener != null) {
                mListener.onGalleryItemSelected(item);
            }
        } else {
            // Item is not available, show a dialog with the custom message from the
            // availability settings.
            showNotAvailableDialog(futureItemAfterMillis, notAvailableText);
        }
    }

    /**
     * Countdown view helper bound to the current dialog's layout; replaced each time a dialog
     * opens.
     */
    protected WaitingRoomFragment.AvailabilityCountDown mAvailabilityCountDown;
    /**
     * At most one availability dialog exists at a time; null when none is showing.
     */
    protected Dialog mAvailabilityDialog;
    /**
     * Countdown tick interval in milliseconds: the display updates once per second.
     */
    private static final long COUNTDOWN_INTERVAL = 1000;
    /**
     * Set when the dialog is dismissed while the fragment is not resumed; onResume clears it and
     * restores the title bar.
     */
    private boolean mAvailabilityCountDownFinished = false;

    protected void showNotAvailableDialog(long futureItemAfterMillis, String  text) {

        // Don't allow more than one dialog open at the same time. Make sure that
        // any old dialog and its countdown are dismissed/cancelled too.
        if (mAvailabilityDialog != null) {
            // Closing an old dialog and cancelling its countdown first keeps a stale countdown
            // from writing into the shared mAvailabilityCountDown field.
            mAvailabilityDialog.dismiss();
            mAvailabilityDialog = null;
            if (mAvailabilityCountDown != null) {
                mAvailabilityCountDown.cancelCountDown();
            }
        }

        mAvailabilityDialog = new Dialog(mContext, R.style.AvailabilityDialog);
        mAvailabilityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Apply fragment waiting room layout and remove background
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // Reuses the waiting room layout with no parent; its background is cleared so the dialog
        // style decides the backdrop.
        View view = inflater.inflate(R.layout.fragment_waitingroom, null);
        view.setBackgroundResource(0);
        // The dialog content is the waiting room view without its background.
        mAvailabilityDialog.setContentView(view);

        // Add countdown and message
        RelativeLayout countDownContainer =
                (RelativeLayout) view.findViewById(R.id.waiting_room_countdown_container);
        TextView message =
                (TextView) view.findViewById(R.id.waiting_room_message);
        message.setText(text);
        // The message and countdown text are always white in this dialog, regardless of content
        // view settings.
        int textColor = mContext.getResources().getColor(fi.solnotec.app.R.color.pure_white);
        message.setTextColor(textColor);

        // Hide logo image
        ImageContentView logoImage =
                (ImageContentView) view.findViewById(R.id.waiting_room_logo_image);
        // The waiting room logo is hidden; the dialog shows only the message and countdown.
        logoImage.setVisibility(View.GONE);

        // Initialize and show countdown
        mAvailabilityCountDown =
                new WaitingRoomFragment.AvailabilityCountDown(countDownContainer);
        // Override countdown container bottom margin
        int bottomMargin =
                getResources().getDimensionPixelSize(
                        R.dimen.availability_dialog_countdown_container_margin_bottom);
        // Only the bottom margin is set, from a dimension resource, to place the countdown inside
        // the dialog.
        mAvailabilityCountDown.setMargins(0, 0, 0, bottomMargin);

        // Create availability count down
        if (futureItemAfterMillis > 0) {
            WaitingRoomFragment.AvailabilityCountDown.CountDownListener countDownListener =
                    new WaitingRoomFragment.AvailabilityCountDown.CountDownListener() {
                        @Override
                        public void onCountDownTick(long millisUntilFinished) {
                            // Ticks update the display only while this dialog is showing and the
                            // fragment is added, so late ticks after a dismiss or detach do
                            // nothing.
                            if (mAvailabilityDialog != null &&
                                    mAvailabilityDialog.isShowing() &&
                                    isAdded()) {
                                mAvailabilityCountDown.setCountDownMs(millisUntilFinished);
                            }
                        }

                        @Override
                        public void onCountDownFinish() {
                            // When the countdown reaches zero the dialog closes itself, which goes
                            // through the dismiss listener below.
                            if (mAvailabilityDialog != null) {
                                mAvailabilityDialog.dismiss();
                                mAvailabilityDialog = null;
                            }
                        }
                    };
            mAvailabilityCountDown.setTextColor(textColor);
            mAvailabilityCountDown.startCountDown(countDownListener,
                    futureItemAfterMillis, COUNTDOWN_INTERVAL);
            mAvailabilityCountDown.showCountDown();
        } else {
            // Hide count down
            mAvailabilityCountDown.hideCountDown();
        }

        // Hide title panel while the dialog is showing and restore it on dismiss
        mAvailabilityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Restores the title bar right away when resumed; otherwise the flag defers it to
                // onResume, where a fragment transaction is permitted.
                if (isResumed()) {
                    availabilityDialogDismissed();
                } else {
                    mAvailabilityCountDownFinished = true;
                }
            }
        });
        // The title bar is hidden before show(), so it is already gone when the dialog appears.
        availabilityDialogShowing();

        // Close icon
        ImageView closeIcon =
                (ImageView) view.findViewById(R.id.waiting_room_close_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon dismisses the dialog and stops its countdown.
                if (mAvailabilityDialog != null) {
                    mAvailabilityDialog.dismiss();
                    mAvailabilityDialog = null;
                    mAvailabilityCountDown.cancelCountDown();
                }
            }
        });

        // Being cancelable, the back key also closes the dialog through the same dismiss listener.
        mAvailabilityDialog.setCancelable(true);
        mAvailabilityDialog.show();
    }

    /**
     * Detaches the title bar fragment, found by its tag, and hides the top shadow for as long as
     * the availability dialog is shown. The transaction is committed even when there is nothing to
     * detach.
     */
    protected void availabilityDialogShowing() {
        // Hide the fragment title bar
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        TitleBarFragment titleBarFragment = (TitleBarFragment)
                getFragmentManager().findFragmentByTag(TitleBarFragment.TAG_FRAGMENT);
        if (titleBarFragment != null && titleBarFragment.isAdded()) {
            ft.detach(titleBarFragment);
        }
        ft.commit();

        // Hide gallery pager top shadow
        ImageView shadowTop =
                (ImageView) mRootView.findViewById(R.id.gallery_pager_shadow_top);
        shadowTop.setVisibility(View.GONE);
    }

    /**
     * Reverses availabilityDialogShowing: reattaches a detached title bar fragment and shows the
     * top shadow again.
     */
    protected void availabilityDialogDismissed() {
        // Restore the fragment title bar
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        TitleBarFragment titleBarFragment = (TitleBarFragment)
                getFragmentManager().findFragmentByTag(TitleBarFragment.TAG_FRAGMENT);
        if (titleBarFragment != null && !titleBarFragment.isAdded()) {
            ft.attach(titleBarFragment);
        }
        ft.commit();

        // Show gallery pager top shadow
        ImageView shadowTop =
                (ImageView) mRootView.findViewById(R.id.gallery_pager_shadow_top);
        shadowTop.setVisibility(View.VISIBLE);
    }

    protected void updateArrows() {
        Logger.logF();
        // Edge arrows are hidden, not removed, so the layout does not shift. With 1 page both are
        // INVISIBLE; with 0 pages position is 0 and count - 1 is -1, so both are hidden too.
        int position = mPager.getCurrentItem();
        mLeftButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        mRightButton.setVisibility(position < (mPagerAdapter.getCount() - 1) ?
                View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Receives content changes from the shared gallery while the fragment is attached; initItems
     * adds it and onDetach removes it.
     */
    private Gallery.GalleryListener mGalleryContentListener = new Gallery.GalleryListener() {

        public void onGalleryItemSelected(Gallery gallery, GalleryItem item) {
            // Currently a no operation
        }

        public void onGalleryItemUnselected(Gallery gallery, GalleryItem item) {
            // Currently a no operation
        }

        public void onGalleryItemRemoved(Gallery gallery, GalleryItem item) {
            Logger.logE(TAG, "onGalleryItemRemoved(): NOT implemented");
        }

        // Each added item is appended as a new last page.
        public void onGalleryItemAdded(Gallery gallery, GalleryItem item) {
            updateItemViewsContentAdded(item);
        }
    };

    /**
     * Adapter over page views that are fully built in advance: instantiateItem only attaches a
     * view, and the view itself serves as the page key.
     */
    protected class GalleryPagerAdapter extends PagerAdapter {
        /**
         * Indexes match pager positions. The adapter keeps the given Vector itself, so addPage
         * also grows the list the caller passed in.
         */
        private Vector<View> mPages;

        public GalleryPagerAdapter(Vector<View> pages) {
            Logger.logF();
            mPages = pages;
        }

        public Object instantiateItem(ViewGroup container, int position) {

            Logger.logD(TAG, "instantiateItem(): " + position);
            View page = mPages.get(position);
            // The prebuilt page is attached to the pager and returned as its own key, which
            // isViewFromObject compares against.
            container.addView(page);
            return page;
        }

        public int getCount() {
            return mPages.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.logD(TAG, "destroyItem(): " + position);
            // Detaching does not drop the view from mPages, so the same view is attached again
            // when the pager returns to that position.
            container.removeView((View) object);
        }

        public void setPages(Vector<View> pages) {
            Logger.logF();
            mPages = pages;
        }

        /**
         * Appends at the end; the caller must call notifyDataSetChanged on the UI thread
         * afterwards, as updateItemViewsContentAdded does.
         */
        public void addPage(View page) {
            Logger.logF();
            mPages.add(page);
        }

        public View getPage(int id) {
            Logger.logF();
            // Out-of-range ids, such as -1 or any id on an empty adapter, return null instead of
            // throwing.
            if (id >= 0 && id < getCount()) {
                return mPages.get(id);
            }
            return null;
        }

        /**
         * Returns correct index for the given tag Object.
         * Returns -1 if Object was not found.
         * @param tag Object for which to return index.
         * @return Index or -1 if not found.
         */
        public int getIndex(Object tag) {
            Logger.logF();
            for (int i = 0; i < mPages.size(); i++) {
                // Compares with ==, so only the same GalleryItem instance matches, not an equal
                // copy.
                if (mPages.get(i).getTag() == tag) {
                    return i;
                }
            }
            // Item was not found
            return -1;
        }
    }
}
