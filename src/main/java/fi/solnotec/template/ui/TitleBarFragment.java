/*
 * Builds the app's title bar from a layout and passes logo, title, info and back clicks to the
 * hosting activity through TitleBarListener. The listener is taken from the activity in onAttach
 * and cleared in onDetach, and every click handler checks it for null, so clicks while it is unset
 * are only logged. When the spot_app resource flag is set, the default logo and title are hidden
 * and a back button is shown. If settings also supply a top bar item, a second logo and title pair
 * is filled from it, wired to the same click listeners and coloured from it.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.solnotec.app.ui.ImageContentView;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.settingmodel.TopBarViewItem;

/**
 * Title bar fragment creates title bar view with logo button, info button
 * and back button visible according to the screen and app.
 */
public class TitleBarFragment extends Fragment {
	
	protected static final String TAG = TitleBarFragment.class.getSimpleName();
	
	/** Tag used as a reference between Activity and Fragment. */
	public static final String TAG_FRAGMENT = TAG;
		
	/** Callback listener interface for other components. */
	public interface TitleBarListener {
		
		/**
		 * Each method is called from a view click listener, only while an attached activity
		 * implements this interface.
		 */
		public void onTitleBarLogoButtonClicked();
		public void onTitleBarTitleTextClicked();
		public void onTitleBarInfoButtonClicked();
		public void onTitleBarBackButtonClicked();
	}
	
	/** Callback listener for other components. */
	protected TitleBarListener mListener;

	/** Root view. */
	protected View mRootView;
	/**
	 * These views are looked up in onCreateView and stay null until it runs.
	 */
	private ImageView mLogoButton;
	private TextView mTitleText;
	private ImageView mInfoButton;
	
	
	// ------------------------------
	// --- Constructor and cycles ---
	// ------------------------------
	
	public TitleBarFragment() {
		Logger.logF();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();

		// If the cast fails, mListener stays null, so every click below is logged and then
		// ignored.
		try {
			// Make sure parent has implemented interface methods.
			mListener = (TitleBarListener)activity;
		} catch (ClassCastException e) {
			Logger.logW(TAG, activity.toString() + " does not implement interface " + TitleBarListener.class.getSimpleName()); 
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logF();
		mRootView = inflater.inflate(R.layout.fragment_title_bar, container, false);

		// This will transmit to parent.
		// -----------------------------
		mLogoButton = (ImageView)mRootView.findViewById(R.id.title_bar_logo_button);
		// Kept in a local variable so the spot logo button set up later reuses it, sending clicks
		// on either logo to the same callback.
		View.OnClickListener logoButtonOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.logF();
				if (mListener != null) {
					
					mListener.onTitleBarLogoButtonClicked();
				}
			}
		};
		mLogoButton.setOnClickListener(logoButtonOnClickListener);
		
		// This will transmit to parent.
		// -----------------------------
		mTitleText = (TextView)mRootView.findViewById(R.id.gallery_view_title);
		// Kept in a local variable for the same reason: the spot title text reuses it.
		View.OnClickListener titleTextOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.logF();
				if (mListener != null) {
					
					mListener.onTitleBarTitleTextClicked();
				}
			}
		};
		mTitleText.setOnClickListener(titleTextOnClickListener);

		// This will transmit to parent.
		// -----------------------------
		mInfoButton = (ImageView)mRootView.findViewById(R.id.title_bar_info_button);
		mInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.logF();
				if (mListener != null) {
					
					mListener.onTitleBarInfoButtonClicked();
				}
			}
		});
		
		// SPOT APP: Show/hide title bar items and set initial view.
		if (getResources().getBoolean(R.bool.spot_app)) {

			// In spot app mode both default views are set to GONE, so they also take no space, and
			// the back button shown below takes their place.
			mLogoButton.setVisibility(View.GONE);
			mTitleText.setVisibility(View.GONE);
			
			// Dimension resources are converted to whole pixels, and the same padding is applied
			// to all four sides.
			int pxBackPadding = getResources().getDimensionPixelSize(R.dimen.spot_title_bar_back_button_padding);
			ImageView spotBackButton = (ImageView)mRootView.findViewById(R.id.title_bar_back_button);
			spotBackButton.setPadding(pxBackPadding, pxBackPadding, pxBackPadding, pxBackPadding);

			spotBackButton.setVisibility(View.VISIBLE);
			spotBackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logF();
					if (mListener != null) {

						mListener.onTitleBarBackButtonClicked();
					}
				}
			});
			
			int pxInfoPadding = getResources().getDimensionPixelSize(R.dimen.spot_title_bar_info_button_padding);
			mInfoButton.setImageResource(R.drawable.spot_info_icon);
			mInfoButton.setPadding(pxInfoPadding, pxInfoPadding, pxInfoPadding, pxInfoPadding);
				
			// When the settings give no top bar item, only the back and info buttons remain. They
			// keep their default tint and the bar keeps its layout background.
			TopBarViewItem topBarViewItem = MyApplication.getInstance().getSettings().getGalleryScreenTopBarViewItem();
			if (topBarViewItem != null) {

				LinearLayout spotLogoAndTitle = (LinearLayout)mRootView.findViewById(R.id.title_bar_spot_logo_and_title_container);
				spotLogoAndTitle.setVisibility(View.VISIBLE);
				ImageContentView logoButtonSpot = (ImageContentView)spotLogoAndTitle.findViewById(R.id.title_bar_spot_logo_button);
				logoButtonSpot.setOnClickListener(logoButtonOnClickListener);
				logoButtonSpot.setImageAdjustViewBounds(true);
				logoButtonSpot.setVisibility(View.VISIBLE);
				// The logo is loaded from the item's image URI, passed as a string, with active
				// priority.
				logoButtonSpot.setImageContentURI(topBarViewItem.getLogoImageUri().toString());
				logoButtonSpot.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
				
				TextView titleTextSpot = (TextView)spotLogoAndTitle.findViewById(R.id.title_bar_spot_title);
				titleTextSpot.setOnClickListener(titleTextOnClickListener);
				titleTextSpot.setTextColor(topBarViewItem.getTextColor());
				titleTextSpot.setText(topBarViewItem.getTitle());
				titleTextSpot.setVisibility(View.VISIBLE);
				
				// The title's text colour also tints the info and back icons, so all three
				// contrast with the item's background colour set on the root view.
				mInfoButton.setColorFilter(topBarViewItem.getTextColor());
				spotBackButton.setColorFilter(topBarViewItem.getTextColor());
				mRootView.setBackgroundColor(topBarViewItem.getBackgroundColor());
			}
		}
		
		return mRootView;
	}
	
	@Override
	public void onDetach() {
		Logger.logF();
		// Remove callback listeners set with OnAttach
		mListener = null;
		super.onDetach();
	}	
}
