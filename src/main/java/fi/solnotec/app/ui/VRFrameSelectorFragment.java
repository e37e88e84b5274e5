/*
 * Shows VR viewer frames as swipeable pages, one page per VRFrameItem held in mVRFrames, and
 * reports the chosen frame to the host activity. onAttach creates the item list and registers this
 * fragment as its listener. onCreateView then loads fonts and animations, wires the buttons and
 * pager, and calls initializeSelectorList. That method adds two built-in items, asks
 * VRFrameJSONContentManager for a remote list and renders at once. Remote results are merged into
 * mVRFrames, and every onVRFrameItemListUpdated callback rebuilds all pages through
 * updateSelectorList. A page change moves the list's selection and animates the title and arrows;
 * the test and select buttons pass the current selection to VRFrameSelectorListener.
 */
package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.solnotec.app.R;
import fi.solnotec.app.json.VRFrameItem;
import fi.solnotec.app.json.VRFrameItemList;
import fi.solnotec.app.json.VRFrameJSONContent;
import fi.solnotec.app.json.VRFrameJSONContentManager;
import fi.solnotec.app.json.VRFrameJSONUpdateListenerBase;
import fi.solnotec.log.Logger;

import java.util.Vector;

/**
 * onAttach must run before onCreateView, because it sets mContext and mVRFrames, which every view
 * callback and initializeSelectorList use.
 */
public class VRFrameSelectorFragment extends Fragment
	implements VRFrameItemList.VRFrameItemListListener
{
	/* Constants */
	protected static final String TAG = VRFrameSelectorFragment.class.getSimpleName();

	/**
	 * Same string as TAG, the simple class name, exposed so the host can use it as a fragment tag.
	 */
	public static final String TAG_FRAGMENT = TAG;


	/* Members, listeners, modules, ... */
	protected SelectorPagerAdapter mPagerAdapter;


	/* Sub-classes, interfaces, ... */
	public interface VRFrameSelectorListener
	{
		/**
		 * Receives whatever mVRFrames.getSelected() returns at the moment the test button is
		 * clicked.
		 */
		public void onVRFrameTestRequested(VRFrameItem item);

		/**
		 * Receives whatever mVRFrames.getSelected() returns at the moment the select button is
		 * clicked.
		 */
		public void onVRFrameSelected(VRFrameItem item);

		/**
		 * Like every callback here, this runs only while mListener is non-null, that is, after a
		 * successful cast in onAttach and before onDetach.
		 */
		public void onCloseButtonClicked();
		
		public void onLinkButtonClicked();
	}


	/**
	 * Pager adapter over views that are already built; each page view is also the key object the
	 * pager tracks, so no separate model objects exist.
	 */
	private class SelectorPagerAdapter extends PagerAdapter
	{
		private Context mContext;

		/**
		 * Replaced as a whole by setPages on every rebuild rather than edited in place.
		 */
		private Vector<View> mPages;
		

		public SelectorPagerAdapter(Context context, Vector<View> pages)
		{
			Logger.logF();

			mContext = context;
			mPages = pages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Logger.logF();

			// Pages are inflated in advance by updateSelectorList, so this only attaches the
			// stored view; a page view must not already have a parent when the pager asks for it.
			View page = mPages.get(position);

			container.addView(page);

			return page;
		}

		@Override
		public int getCount()
		{
			return mPages.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// After setPages swaps in freshly inflated views, the old page objects are no longer
			// in mPages and get POSITION_NONE, so notifyDataSetChanged makes the pager destroy
			// them and instantiate the new ones.
			int index = mPages.indexOf(object);

			return (index >= 0) ? index : POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			Logger.logF();

			// The page view is its own key, so the object from instantiateItem is compared
			// directly with the view.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			Logger.logF();

			container.removeView((View) object);
		}

		/**
		 * The caller must follow this with notifyDataSetChanged, as updateSelectorList does, or
		 * the pager keeps showing the old views.
		 */
		public void setPages(Vector<View> pages)
		{
			Logger.logF();

			mPages = pages;
		}

		public View getPage(int index)
		{
			Logger.logF();

			// Bounds-checked: with 2 pages, index 2 or -1 returns null instead of throwing.
			return (((index >= 0) && (index < getCount())) ?
				mPages.get(index) : null);
		}
	}


	/* Members, view */
	protected Context mContext;

	protected View mRootView;

	protected View mLinkButton;
	
	protected View mCloseButton;
	
	protected View mLeftButton;

	protected View mRightButton;

	protected Button mTestButton;
	
	protected Button mSelectButton;

	protected TextView mTitle;

	protected ViewPager mSelectorPager;


	/* VR frames */
	protected VRFrameItemList mVRFrames;

	protected VRFrameJSONContentManager mJsonCM;


	/* State */
	protected int mCurrentPageIndex = 0;


	/* Animations */
	protected Animation mAnimButtonIn;

	protected Animation mAnimButtonOut;

	protected Animation mAnimTitleIn;

	protected Animation mAnimTitleOut;


	/* Styles and formatting */
	protected Typeface mTypeTitle;

	protected Typeface mTypeSpecsLabel;

	protected Typeface mTypeSpecsValue;


	/* Interface */
	protected VRFrameSelectorListener mListener;


	public VRFrameSelectorFragment()
	{
		Logger.logF();
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment VRFrameSelectorFragment.
	 */
	public static VRFrameSelectorFragment newInstance()
	{
		Logger.logF();

		VRFrameSelectorFragment fragment = new VRFrameSelectorFragment();
		Bundle args = new Bundle();
		// The arguments bundle is empty; nothing reads it back.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		Logger.logF();

		try {
			// If the cast fails, mListener stays null and every click handler below becomes a
			// no-op.
			mListener = (VRFrameSelectorListener) activity;
		} catch (ClassCastException e) {
			Logger.logW(TAG, "" + activity.toString() + " does not implement interface VRFrameSelectorListener!");
		}

		mContext = activity;

		// A new list is created on each attach; the listener registered here is removed again in
		// onDetach.
		mVRFrames = new VRFrameItemList(mContext);
		mVRFrames.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.logF();

		/* Load fonts */
		String fontTitle = 
			getActivity().getResources().getString(R.string.vr_frame_selector_title_font);

		// A resource string beginning with "fonts" is treated as an asset path, e.g.
		// "fonts/x.ttf"; anything else is treated as a family name, e.g. "sans-serif".
		if (fontTitle.startsWith("fonts"))
			mTypeTitle = Typeface.createFromAsset(getActivity().getAssets(), fontTitle);
		else
			mTypeTitle = Typeface.create(fontTitle, Typeface.NORMAL);

		String fontSpecsLabel = 
			getActivity().getResources().getString(R.string.vr_frame_selector_specs_label_font);

		// The spec labels use BOLD only in the family-name case; an asset font is taken as it is.
		if (fontSpecsLabel.startsWith("fonts"))
			mTypeSpecsLabel = Typeface.createFromAsset(getActivity().getAssets(), fontSpecsLabel);
		else
			mTypeSpecsLabel = Typeface.create(fontSpecsLabel, Typeface.BOLD);
		
		String fontSpecsValue = 
			getActivity().getResources().getString(R.string.vr_frame_selector_specs_value_font);

		if (fontSpecsValue.startsWith("fonts"))
			mTypeSpecsValue = Typeface.createFromAsset(getActivity().getAssets(), fontSpecsValue);
		else
			mTypeSpecsValue = Typeface.create(fontSpecsValue, Typeface.NORMAL);

		/* Inflate the layout for this fragment */
		mRootView = inflater.inflate(R.layout.fragment_vr_frame_selector, container, false);
		
		/* Link button */
		mLinkButton = mRootView.findViewById(R.id.link_button);
		mLinkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logF();

				if (mListener != null)
					mListener.onLinkButtonClicked();
			}
		});

		/* Close button */
		mCloseButton = mRootView.findViewById(R.id.close_button);
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logF();

				if (mListener != null)
					mListener.onCloseButtonClicked();
			}
		});

		/* Left paging arrow */
		mLeftButton = mRootView.findViewById(R.id.left_button);
		mLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logF();

				// On the first page prevIndex is -1, so the click does nothing.
				int prevIndex = mSelectorPager.getCurrentItem() - 1;

				if (prevIndex >= 0)
					mSelectorPager.setCurrentItem(prevIndex);
			}
		});

		/* Right paging arrow */
		mRightButton = mRootView.findViewById(R.id.right_button);
		mRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logF();

				int nextIndex = mSelectorPager.getCurrentItem() + 1;

				// Bounded by the adapter's count, so a click on the last page does nothing.
				if (nextIndex < mPagerAdapter.getCount())
					mSelectorPager.setCurrentItem(nextIndex);
			}
		});

		mAnimButtonIn = 
			AnimationUtils.loadAnimation(mContext, R.anim.vr_frame_selector_button_in);

		mAnimButtonOut = 
			AnimationUtils.loadAnimation(mContext, R.anim.vr_frame_selector_button_out);


		/* Test button */
		mTestButton = (Button) mRootView.findViewById(R.id.button_test);
		mTestButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logF();

				if (mListener != null)
					mListener.onVRFrameTestRequested(mVRFrames.getSelected());
			}
		});

		/* Select button */
		mSelectButton = (Button) mRootView.findViewById(R.id.button_select);
		mSelectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logF();

				if (mListener != null)
					mListener.onVRFrameSelected(mVRFrames.getSelected());
			}
		});

		/* Title */
		mTitle = (TextView) mRootView.findViewById(R.id.title);
		mTitle.setTypeface(mTypeTitle);

		mAnimTitleIn = 
			AnimationUtils.loadAnimation(mContext, R.anim.vr_frame_selector_title_text_in);

		mAnimTitleOut = 
			AnimationUtils.loadAnimation(mContext, R.anim.vr_frame_selector_title_text_out);

		// The title text changes only after the fade-out ends: updateTitle then reads the new
		// selection and the fade-in starts, so the old name never flashes in.
		mAnimTitleOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				updateTitle();
				mTitle.startAnimation(mAnimTitleIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});

		mSelectorPager = (ViewPager) mRootView.findViewById(R.id.selector_pager);
		mSelectorPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				Logger.logF();

				// The tag is the VRFrameItem attached in updateSelectorList. The selection is set
				// before the title animation starts, so updateTitle later reads the new item.
				mVRFrames.setSelected((VRFrameItem) 
					mPagerAdapter.getPage(position).getTag());

				mTitle.startAnimation(mAnimTitleOut);

				// Both arrows are made visible, undoing any INVISIBLE set by updateArrows, before
				// the out and in animations decide how they look.
				mLeftButton.setVisibility(View.VISIBLE);
				mRightButton.setVisibility(View.VISIBLE);

				// mCurrentPageIndex still holds the previous position here. With 3 pages, moving
				// 0→1 animates the left arrow in, 1→2 animates the right arrow out, and 2→1
				// animates the right arrow back in.
				if (position == 0)
					mLeftButton.startAnimation(mAnimButtonOut);
				else if (mCurrentPageIndex == 0)
					mLeftButton.startAnimation(mAnimButtonIn);

				if (position == (mPagerAdapter.getCount() - 1))
					mRightButton.startAnimation(mAnimButtonOut);
				else if (mCurrentPageIndex == (mPagerAdapter.getCount() - 1))
					mRightButton.startAnimation(mAnimButtonIn);

				// Kept for the next call so the edge tests above can tell whether a page edge was
				// just left.
				mCurrentPageIndex = position;
			}
		});

		// Must come after every view and the pager are looked up, because updateSelectorList sets
		// the adapter and updateTitle and updateArrows touch mTitle, mSelectorPager and the
		// arrows.
		initializeSelectorList();

		return mRootView;
	}

	@Override
	public void onDetach()
	{
		Logger.logF();

		// Unregisters from the item list so list updates no longer reach this fragment after
		// detach.
		mVRFrames.removeListener(this);
		mListener = null;

		super.onDetach();
	}


	@Override
	public void onVRFrameItemListUpdated()
	{
		Logger.logF();

		// Any change to mVRFrames rebuilds every page from scratch.
		updateSelectorList();
	}


	/**
	 * Seeds two built-in items and selects the first one. It then starts the remote request and
	 * renders immediately, so the built-ins appear without waiting for the network.
	 */
	protected void initializeSelectorList()
	{
		Logger.logF();

		/* Built-in VR frame: Google Cardboard */
		VRFrameItem item = new VRFrameItem(mContext);

		item.productId = "google_cardboard_original";
		
		item.manufacturer = "Google";
		item.model = "Cardboard";
		item.type = "passive";
		item.material = "cardboard";
		item.version = "original";

		item.longName = "Google Cardboard (original)";

		item.linkManufacturer = Uri.parse("http://www.google.com");

		item.linkProduct = Uri.parse("http://www.google.com/get/cardboard");

		// Requires the host activity to be a SolnotecBaseActivity; any other host throws
		// ClassCastException here.
		item.imageHighRes = ((SolnotecBaseActivity) getActivity()).getUriForDrawable(
			R.drawable.google_cardboard);

		// Both built-in items use the same distortion values: A is 1, B, C and D are 0, and both
		// lens-centre offsets are 0.
		item.barrelDistortionCoeffA = 1f;
		item.barrelDistortionCoeffB = 0f;
		item.barrelDistortionCoeffC = 0f;
		item.barrelDistortionCoeffD = 0f;
		item.barrelLensCenterOffsetX = 0f;
		item.barrelLensCenterOffsetY = 0f;

		mVRFrames.addVRFrameItem(item);
		// Only the first item is selected, so the first title shows its long name.
		mVRFrames.setSelected(item);

		/* Built-in VR frame: Durovis Dive */
		item = new VRFrameItem(mContext);

		item.productId = "durovis_dive_original";

		item.manufacturer = "Durovis";
		item.model = "Dive (original)";

		item.type = "passive";
		item.material = "plastic";
		item.version = "1.0";

		item.longName = "Durovis Dive (original)";

		item.linkManufacturer = Uri.parse("http://www.durovis.com");

		// Only this item has a buy link and it has no product link, so its page shows a "Buy" row
		// and its Model row is plain text.
		item.linkBuy = Uri.parse("http://www.amazon.com" +
			"/Shoogee-GmbH-Co-KG-DIVE-V1" +
			"/dp/B00IAU8ORS/ref=sr_1_1?ie=UTF8&qid=1426699592&sr=8-1&keywords=durovis+dive");

		item.imageHighRes = ((SolnotecBaseActivity) getActivity()).getUriForDrawable(
			R.drawable.durovis_dive);

		item.barrelDistortionCoeffA = 1f;
		item.barrelDistortionCoeffB = 0f;
		item.barrelDistortionCoeffC = 0f;
		item.barrelDistortionCoeffD = 0f;
		item.barrelLensCenterOffsetX = 0f;
		item.barrelLensCenterOffsetY = 0f;

		mVRFrames.addVRFrameItem(item);

		// A new content manager is built each time the view is created; its local path prefix
		// comes from resources.
		mJsonCM = new VRFrameJSONContentManager(mContext,
			getResources().getString(R.string.vr_frame_selector_local_path_prefix));

		// The server address is the base URI resource followed by the list path resource, joined
		// as plain strings.
		mJsonCM.addServerAddress(getResources().getString(
			R.string.vr_frame_selector_server_uri_base) +
			getResources().getString(
			R.string.vr_frame_selector_json_vrframes_list));

		// The response is handled by mVRFrameItemListListener, which merges it into mVRFrames.
		mJsonCM.requestVRFrameItemList(mVRFrameItemListListener);

		updateSelectorList();
	}

	protected void updateSelectorList()
	{
		Logger.logF();

		// Pages are rebuilt in list order. Items for which createSelectorItem returns null are
		// skipped with a warning, so page indices can differ from list indices.
		Vector<View> pages = new Vector<View>();

		View view;

		for (VRFrameItem item: mVRFrames.getVRFrameItems())
		{
			view = createSelectorItem(item);

			if (view != null)
			{
				view.setTag(item);
				pages.add(view);
			}
			else
			{
				Logger.logW(TAG, "Failed to add item to selector list: item = null");
			}
		}

		// The adapter is created once; later calls swap its pages and notify it.
		if (mPagerAdapter == null)
		{
			mPagerAdapter = new SelectorPagerAdapter(mContext, pages);
		}
		else
		{
			mPagerAdapter.setPages(pages);
			mPagerAdapter.notifyDataSetChanged();
		}

		if (mSelectorPager != null)
		{
			// The adapter is attached only on the first call; after that it updates itself through
			// notifyDataSetChanged.
			if (mSelectorPager.getAdapter() == null)
				mSelectorPager.setAdapter(mPagerAdapter);
		}

		updateTitle();

		updateArrows();
	}


	protected void updateTitle()
	{
		Logger.logF();

		VRFrameItem currentItem = mVRFrames.getSelected();

		if (currentItem != null)
			mTitle.setText(currentItem.longName);
	}

	protected void updateArrows()
	{
		Logger.logF();

		// Example with 3 pages: index 0 hides the left arrow, index 2 hides the right one. With a
		// single page both are hidden, and with 0 pages the right test is 0 >= -1, so the right
		// arrow is hidden.
		int currentPageIndex = mSelectorPager.getCurrentItem();

		mLeftButton.setVisibility( (currentPageIndex > 0) ? 
			View.VISIBLE : View.INVISIBLE );

		mRightButton.setVisibility( (currentPageIndex >= (mPagerAdapter.getCount() - 1)) ? 
			View.INVISIBLE : View.VISIBLE );
	}


	/**
	 * Builds one page for an item. It returns null when the fragment has no activity or the item
	 * has no image URI, and updateSelectorList then skips that item.
	 */
	private View createSelectorItem(VRFrameItem item)
	{
		View result = null;

		Logger.logF();

		Activity activity = getActivity();

		if (activity == null)
		{
			Logger.logW(TAG, "Cannot create selector item: activity = null");
		}
		else
		{
			LayoutInflater inflater = activity.getLayoutInflater();

			View selectorItemRootView = inflater.inflate(
				R.layout.item_vr_frame_selector, mSelectorPager, false);

			if (item.imageHighRes != null)
			{
				// An android.resource URI is shown with the plain ImageView; any other scheme goes
				// to the ImageContentView, which receives the URI as a string with active
				// priority.
				if (item.imageHighRes.getScheme().equalsIgnoreCase("android.resource"))
				{
					Logger.logD(TAG, "Using LOCAL image uri: " + item.imageHighRes.toString());

					ImageView itemImage = 
						(ImageView) selectorItemRootView.findViewById(R.id.vr_frame_model_local_image);

					itemImage.setImageURI(item.imageHighRes);
					itemImage.setVisibility(View.VISIBLE);
					// The image's click handlers only log the tag set here; selection happens
					// through paging.
					itemImage.setTag(item);
					itemImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Logger.logD(TAG, "VR Frame selector item clicked, view: " + v);

							ImageView theImage = 
								(ImageView) v.findViewById(R.id.vr_frame_model_local_image);

							Logger.logD(TAG, "Item was: " + theImage.getTag());
						}
					});
				}
				else
				{
					Logger.logD(TAG, "Using REMOTE image uri: " + item.imageHighRes.toString());

					ImageContentView itemImage = 
						(ImageContentView) selectorItemRootView.findViewById(R.id.vr_frame_model_remote_image);

					itemImage.setImageContentURI(item.imageHighRes.toString());
					itemImage.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
					itemImage.setVisibility(View.VISIBLE);
					itemImage.setTag(item);
					itemImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Logger.logD(TAG, "VR Frame selector item clicked, view: " + v);

							ImageContentView theImage = 
								(ImageContentView) v.findViewById(R.id.vr_frame_model_remote_image);

							Logger.logD(TAG, "Item was: " + theImage.getTag());
						}
					});
				}

				LinearLayout specsList = 
					(LinearLayout) selectorItemRootView.findViewById(R.id.specs_list);
				
				// Rows are added in this fixed order; addSpecsItem drops any row whose value is
				// null or empty.
				addSpecsItem(inflater, specsList, "Manufacturer", item.manufacturer, item.linkManufacturer);
				addSpecsItem(inflater, specsList, "Model", item.model, item.linkProduct);
				addSpecsItem(inflater, specsList, "Product code", item.productCode, null);
				addSpecsItem(inflater, specsList, "Version", item.version, null);
				addSpecsItem(inflater, specsList, "Also known as", item.aka, null);
				addSpecsItem(inflater, specsList, "Type", item.type, null);
				addSpecsItem(inflater, specsList, "Material", item.material, null);
				// The rating is optional, so null gives no Rating row.
				addSpecsItem(inflater, specsList, "Rating", 
					(item.rating != null) ? Float.toString(item.rating.floatValue()) : null, null);

				// Link-only rows show the word "Link" only when the URI exists; otherwise their
				// value is null and the row is dropped.
				addSpecsItem(inflater, specsList, "Review", 
					(item.linkReview != null) ? "Link" : null, item.linkReview);

				addSpecsItem(inflater, specsList, "Solnotec", 
					(item.linkSolnotec != null) ? "Link" : null, item.linkSolnotec);

				addSpecsItem(inflater, specsList, "Buy", 
					(item.linkBuy != null) ? "Link" : null, item.linkBuy);

				result = selectorItemRootView;
			}
			else
			{
				Logger.logE(TAG, "VR Frame item does not have image URI!");
			}
		}

		return result;
	}

	/**
	 * Inflates one label/value row and labels it "key:". It adds the row to container and returns
	 * it only if the value text is non-empty; otherwise it returns null and adds nothing.
	 */
	private View addSpecsItem(LayoutInflater inflater, LinearLayout container, String key, String value, Uri uri)
	{
		Logger.logF();

		View specsItemRootView = inflater.inflate(
			R.layout.item_vr_frame_specs, container, false);

		TextView textView;
		String text;

		textView = (TextView) specsItemRootView.findViewById(R.id.specs_label);
		textView.setTypeface(mTypeSpecsLabel);
		textView.setText("" + key + ":");

		textView = (TextView) specsItemRootView.findViewById(R.id.specs_value);
		textView.setTypeface(mTypeSpecsValue);
		
		text = null;

		if (value != null)
		{
			text = value;
		}
		
		// A value plus a URI becomes an HTML anchor, e.g. value "1.0" becomes an anchor with text
		// 1.0 pointing at the URI. LinkMovementMethod makes that link clickable; a URI without a
		// value produces no row.
		if ((uri != null) && (text != null))
		{
			text = "<a href=\"" + uri.toString() + "\">" + text + "</a>";

			textView.setText(Html.fromHtml(text));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			textView.setText(text);
		}

		/* Returns null if the value is empty (or null) */
		if (textView.length() != 0)
		{
			// The emptiness test uses the text the view ended up with, so an empty string is
			// dropped just like null.
			container.addView(specsItemRootView);
		}
		else
		{
			specsItemRootView = null;
		}

		return specsItemRootView;
	}


	/**
	 * Initialized when the fragment object is constructed, before onAttach. By the time a response
	 * arrives, mVRFrames is expected to exist.
	 */
	private VRFrameJSONUpdateListenerBase mVRFrameItemListListener =
		new VRFrameJSONUpdateListenerBase()
	{
		@Override
		protected boolean onJSONVRFrameItemListResponse(VRFrameJSONContent content,	VRFrameItemList itemList)
		{
			Logger.logF();
			
			// Remote items are merged into the same list the pager renders; the page rebuild
			// happens through onVRFrameItemListUpdated.
			mVRFrames.merge(itemList);
			
			return true;
		}
	};


}
