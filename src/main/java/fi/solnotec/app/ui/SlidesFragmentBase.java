/*
 * Shows a list of slides in a ViewPager, with left and right arrow buttons and a close button that
 * appears on the last page. onAttach must run first, since it stores the activity as both the
 * context and the SlidesListener. onCreateView then finds the views, loads the animations, and
 * finally calls initializeSlides. initializeSlides builds the Slide list, and updateSlideViews
 * turns each slide into a page view for SlidesPagerAdapter. Page selection animates the arrows and
 * the close button, then reports the new index to the listener; the close button reports
 * onSlidesClose.
 */
package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Fragment showing passive slides with description text.
 */
public class SlidesFragmentBase extends Fragment {
  protected static final String TAG = SlidesFragmentBase.class.getSimpleName();
  public static final String TAG_FRAGMENT = SlidesFragmentBase.TAG;

  protected View mRootView = null;
  protected ViewPager mSlidesPager;
  protected View mLeftButton, mRightButton;
  protected Button mCloseButton;
  protected Animation mAnimLeftButtonIn, mAnimLeftButtonOut;
  protected Animation mAnimRightButtonIn, mAnimRightButtonOut;
  protected Animation mAnimCloseButtonIn, mAnimCloseButtonOut;
  /**
   * Holds the index selected before the latest page change, so onPageSelected can tell whether the
   * pager is leaving the first or last page.
   */
  protected int mCurrentPageIndex = 0;

  protected SlidesPagerAdapter mPagerAdapter;

  protected Context mContext;
  protected SlidesListener mListener;

  /**
   * Each slide becomes one page unless createSlideView returns null, so the page count can be
   * lower than getSlideCount.
   */
  protected ArrayList<Slide> mSlides = new ArrayList<Slide>();

  public interface SlidesListener {
    public void onSlideChange(int index);
    public void onSlidesClose();
  }

  public SlidesFragmentBase() {
    Logger.logF();
  }

  public static SlidesFragmentBase newInstance() {
    Logger.logF();
    SlidesFragmentBase fragment = new SlidesFragmentBase();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Logger.logF();

    // When the activity does not implement SlidesListener, the warning is logged and mListener is
    // left unset; every use of mListener checks for null.
    try {
      mListener = (SlidesListener)activity;
    } catch (ClassCastException e) {
      Logger.logW(TAG, activity.toString() + " does not implement interface SlidesListener!");
    }

    mContext = activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Logger.logF();

    mRootView = inflater.inflate(R.layout.fragment_slides, null);

    mSlidesPager = (ViewPager) mRootView.findViewById(R.id.slides_pager);
    // This listener uses the buttons and animations assigned below, all of which are set before
    // initializeSlides attaches the adapter.
    mSlidesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        Logger.logF();

        // Both arrows are made visible first so their in or out animations can be seen.
        mLeftButton.setVisibility(View.VISIBLE);
        mRightButton.setVisibility(View.VISIBLE);

        // With three pages, moving from 0 to 1 plays the left-in animation, and moving from 1 to 0
        // plays left-out; a move from 1 to 2 never touches the left arrow.
        if (position == 0) {
          mLeftButton.startAnimation(mAnimLeftButtonOut);
        } else if (mCurrentPageIndex == 0) {
          mLeftButton.startAnimation(mAnimLeftButtonIn);
        }

        // With three pages, selecting 2 hides the right arrow and brings in the close button, and
        // leaving 2 for 1 reverses both.
        if (position == mPagerAdapter.getCount() - 1) {
          mRightButton.startAnimation(mAnimRightButtonOut);
          mCloseButton.setVisibility(View.VISIBLE);
          mCloseButton.startAnimation(mAnimCloseButtonIn);
        } else if (mCurrentPageIndex == mPagerAdapter.getCount() - 1) {
          mRightButton.startAnimation(mAnimRightButtonIn);
          // The close button is made visible before its out animation so the animation has
          // something to play on.
          mCloseButton.setVisibility(View.VISIBLE);
          mCloseButton.startAnimation(mAnimCloseButtonOut);
        }
        
        // The index is saved only after the comparisons above, because they need the previous
        // page.
        mCurrentPageIndex = position;
        if (mListener != null) {
          mListener.onSlideChange(position);
        }
      }
    });

    mLeftButton = mRootView.findViewById(R.id.slide_left_arrow);
    mLeftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.logF();
        previousSlide();
      }
    });
    mAnimLeftButtonIn = AnimationUtils.loadAnimation(mContext, R.anim.slides_left_arrow_in);
    mAnimLeftButtonOut = AnimationUtils.loadAnimation(mContext, R.anim.slides_left_arrow_out);

    mRightButton = mRootView.findViewById(R.id.slide_right_arrow);
    mRightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.logF();
        nextSlide();
      }
    });
    mAnimRightButtonIn = AnimationUtils.loadAnimation(mContext, R.anim.slides_right_arrow_in);
    mAnimRightButtonOut = AnimationUtils.loadAnimation(mContext, R.anim.slides_right_arrow_out);

    mCloseButton = (Button) mRootView.findViewById(R.id.slide_button_close);
    // Hidden until updateCloseButton or a page change shows it.
    mCloseButton.setVisibility(View.GONE);
    mCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.logF();
        onCloseButton();
      }
    });
    mAnimCloseButtonIn = AnimationUtils.loadAnimation(mContext, R.anim.slides_close_button_in);
    mAnimCloseButtonOut = AnimationUtils.loadAnimation(mContext, R.anim.slides_close_button_out);

    // This runs last because updateSlideViews calls updateArrows and updateCloseButton, which use
    // the pager, the buttons and the adapter.
    initializeSlides();
    return mRootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.logF();
  }

  @Override
  public void onDetach() {
    Logger.logF();
    // Clearing the listener means no slide change or close events reach a detached activity.
    mListener = null;
    super.onDetach();
  }

  public int getSlideCount() {
    Logger.logF();
    return mSlides.size();
  }

  public int getIndex() {
    Logger.logF();
    return mSlidesPager.getCurrentItem();
  }

  public void nextSlide() {
    Logger.logF();
    // On the last page the index equals the count, so nothing happens; previousSlide likewise does
    // nothing on page 0.
    int index = mSlidesPager.getCurrentItem() + 1;
    if (index < mPagerAdapter.getCount()) {
      mSlidesPager.setCurrentItem(index);
    }
  }

  public void previousSlide() {
    Logger.logF();
    int index = mSlidesPager.getCurrentItem() - 1;
    if (index >= 0) {
      mSlidesPager.setCurrentItem(index);
    }
  }

  /**
   * This method is called at onCreateView. Add the contents of the slide show
   * here.
   */
  protected void initializeSlides() {
    Logger.logF();

    // Clearing first keeps repeated calls from adding the slides twice.
    mSlides.clear();
    mSlides.add(new Slide("first", R.drawable.splash_logo_solnotec));
    mSlides.add(new Slide("second", R.drawable.splash_logo_solnotec));
    mSlides.add(new Slide("third", R.drawable.splash_logo_solnotec));
    
    // Update views after initializing slides
    updateSlideViews();
  }

  /**
   * Updates the views from the slides.
   */
  protected void updateSlideViews() {
    Logger.logF();

    Vector<View> pages = new Vector<View>();

    // Page order follows mSlides; a slide whose view is null is skipped with a warning.
    for (Slide slide : mSlides) {
      // Inflate slide views
      View slideItem = createSlideView(slide);
      if (slideItem != null) {
        // Add slide item containing view as tag for easier access
        slideItem.setTag(slide);
        pages.add(slideItem);
      } else {
        Logger.logW(TAG, "Failed to add slide: view = null");
      }
    }

    // The adapter is created only once; later calls swap in the new pages, and getItemPosition
    // lets the pager drop views that are no longer present.
    if (mPagerAdapter == null) {
      // Create adapter
      mPagerAdapter = new SlidesPagerAdapter(mContext, pages);
    } else {
      // Update adapter
      mPagerAdapter.setPages(pages);
      mPagerAdapter.notifyDataSetChanged();
    }

    // The adapter is only set when the pager has none, so an update does not reset the current
    // item.
    if (mSlidesPager != null) {
      // Set adapter to view
      if (mSlidesPager.getAdapter() == null) {
        mSlidesPager.setAdapter(mPagerAdapter);
      }
    }

    // Update prev/next arrow visibility
    updateArrows();
    // Update close button visibility
    updateCloseButton();
  }

  /**
   * Creates the view for a new slide.
   * @param slide Slide to create the view for
   * @return view with slides contents
   */
  protected View createSlideView(Slide slide) {
    Logger.logF();
    
    View v;
    
    Activity activity = getActivity();
    // getActivity returns null when the fragment is not attached; the null view makes
    // updateSlideViews skip this slide.
    if (activity == null) {
      // No activity to inflate/create view with
      Logger.logW(TAG, "Cannot create slide view: activity = null");
      v = null;
    } else {
      // Inflate view
      LayoutInflater inflater = activity.getLayoutInflater();
      // The pager is passed only to supply layout parameters; instantiateItem adds the view later.
      v = inflater.inflate(R.layout.item_slide, mSlidesPager, false);

      // Update slide item contents
      ImageView iv = (ImageView) v.findViewById(R.id.slide_image);
      iv.setImageResource(slide.imageResId);

      TextView tv = (TextView) v.findViewById(R.id.slide_title);
      tv.setText(slide.name);
    }
    
    return v;
  }

  protected void updateArrows() {
    Logger.logF();
    // With three pages, index 0 gives a hidden left arrow and a visible right arrow, while index 2
    // hides the right arrow; with no pages, 0 < -1 is false, so both arrows are hidden.
    int i = mSlidesPager.getCurrentItem();
    mLeftButton.setVisibility((i > 0 ? View.VISIBLE : View.INVISIBLE));
    mRightButton.setVisibility((i < mPagerAdapter.getCount() - 1 ? View.VISIBLE: View.INVISIBLE));
  }

  protected void updateCloseButton() {
    Logger.logF();
    int i = mSlidesPager.getCurrentItem();
    // With no pages, 0 == -1 is false, so the close button becomes INVISIBLE.
    mCloseButton.setVisibility((i == mPagerAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE));
  }

  protected void onCloseButton() {
    Logger.logF();
    if (mListener != null) {
      mListener.onSlidesClose();
    }
  }

  /**
   * Simple Slide container.
   */
  protected class Slide {
    public String name;
    public int imageResId;

    public Slide(String name, int imageResId) {
      Logger.logF();
      this.name = name;
      this.imageResId = imageResId;
    }
  }

  /**
   * PagerAdapter for managing slide views in a SlidesFragmentBase ViewPager.
   */
  protected class SlidesPagerAdapter extends PagerAdapter {
    private Context mContext;
    private Vector<View> mPages;

    public SlidesPagerAdapter(Context context, Vector<View> views) {
      Logger.logF();
      this.mContext = context;
      this.mPages = views;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
      Logger.logF();
      // The page view itself serves as the page key, which is why isViewFromObject compares the
      // view with the object directly.
      View pageView = mPages.get(position);
      collection.addView(pageView);
      return pageView;
    }

    @Override
    public int getCount() {
      Logger.logF();
      return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      Logger.logF();
      return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      Logger.logF();
      container.removeView((View)object);
    }
    
    @Override
    public int getItemPosition(Object object) {
      // After setPages, a view still in the list reports its new index, while a missing view
      // returns POSITION_NONE so the pager destroys it.
      int index = mPages.indexOf(object);
      return index >= 0 ? index : POSITION_NONE;
    }

    public void setPages(Vector<View> pages) {
      Logger.logF();
      mPages = pages;
    }
    
    public View getPage(int index) {
      Logger.logF();
      // Out-of-range indexes, including any index when there are no pages, return null instead of
      // throwing.
      return (index >= 0 && index < getCount() ? mPages.get(index) : null);
    }
  }

}
