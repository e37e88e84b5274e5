/*
 * Builds the about screen from the fragment_about layout and styles it according to the spot_app
 * resource flag. When the flag is set, the logo, background and text colours come from the
 * AboutScreenItem held in the application settings; otherwise drawables and strings are looked up
 * by resource name. Button taps go to the hosting activity through AboutListener, which onAttach
 * picks up if the activity implements it and onDetach clears. One Handler is shared by onResume,
 * onPause and the scroller's touch listener to drive a slow auto-scroll. It starts one second
 * after resume or after the last touch, then moves one pixel every 16 ms until the fragment pauses
 * or the user touches again.
 */
package fi.solnotec.template.ui;

import static fi.solnotec.log.Logger.logE;
import static fi.solnotec.log.Logger.logF;
import static fi.solnotec.log.Logger.logW;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.solnotec.app.ui.ImageContentView;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.settingmodel.AboutScreenItem;

public class AboutFragment extends Fragment
{
    // Public

    public static final String TAG_FRAGMENT = AboutFragment.class.getSimpleName();

    // Listener

    public interface AboutListener
    {
        /**
         * Fired by the close button. Every button callback below is skipped while no listener is
         * attached.
         */
        void onAboutClosed();

        /**
         * Fired by the settings button, which exists only when settings are enabled and the
         * spot_app flag is off.
         */
        void onSettingsButtonClicked();
        /**
         * Fired by the settings close button, which is wired in both styles.
         */
        void onExitSettingsButtonClicked();
    }

    // Fragment methods

    public AboutFragment()
    {
        logF();
    }

    /**
     * The arguments bundle is attached empty. onCreateView reads nothing from it, so all content
     * comes from resources and settings.
     */
    public static AboutFragment newInstance()
    {
        logF();
        AboutFragment aboutFragment = new AboutFragment();
        // Arguments passed in via this bundle to the fragment should be set
        Bundle args = new Bundle();
        aboutFragment.setArguments(args);
        return aboutFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        logF();
        // The host activity does not have to implement AboutListener. If the cast fails, only a
        // warning is logged, mListener stays null and the buttons do nothing.
        try
        {
            // Do I have a listener?
            mListener = (AboutListener) activity;
        }
        catch(ClassCastException e)
        {
            logW(TAG, activity.toString() + " does not implement interface " + AboutListener.class.getSimpleName());
        }
        // Kept for the package name lookups and the PackageManager calls in onCreateView.
        mContext = activity;
    }

    // Inflates the about screen and styles it for either the spot app or the template app.

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        logF();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_about, container, false);

        // Scroller

        mScroller = (ScrollView) mRootView.findViewById(R.id.about_scroller);
        // Each touch cancels any pending scroll step and schedules a fresh start after
        // DELAY_USER_IDLE_MS. Auto-scroll therefore pauses while the user drags and resumes one
        // second after the last touch event.
        mScroller.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                logF();
                mAutoScrollHandler.removeCallbacks(mAutoScrollRunnable);
                mAutoScrollHandler.postDelayed(mAutoScrollRunnable, DELAY_USER_IDLE_MS);
                // Returning false leaves the event to the ScrollView, so manual scrolling still
                // works.
                return false;
            }
        });

        // Logo

        boolean isSpotApp = getResources().getBoolean(R.bool.spot_app);

        // May be null. Every spot_app branch below checks it and falls back to the layout's
        // defaults or to empty text.
        AboutScreenItem aboutScreenItem = MyApplication.getInstance().getSettings().getAboutScreenItem();

        ImageView logo = (ImageView) mRootView.findViewById(R.id.about_logo_image);
        // In spot_app mode the plain logo is always hidden. The image-content logo, loaded from
        // the item's logo URI with active priority, appears only when an AboutScreenItem exists.
        if(isSpotApp)
        {
            logo.setVisibility(View.GONE);
            if(aboutScreenItem != null)
            {
                ImageContentView logoSpot = (ImageContentView) mRootView.findViewById(R.id.about_logo_image_spot);
                logoSpot.setImageAdjustViewBounds(true);
                logoSpot.setImageContentURI(aboutScreenItem.getLogoImageUri().toString());
                logoSpot.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
                logoSpot.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // The drawable name is read from a string resource and resolved at runtime.
            // getIdentifier returns 0 when no drawable has that name, and the logo then keeps
            // whatever visibility the layout gives it.
            int logoResId = getResources().getIdentifier(getResources().getString(R.string.about_logo_resource_name), "drawable", mContext.getPackageName());
            if(logoResId != 0)
            {
                logo.setImageResource(logoResId);
                logo.setVisibility(View.VISIBLE);
            }
        }


        // Background

        ImageView background = (ImageView) mRootView.findViewById(R.id.about_background_image);
        // The spot_app style paints a flat colour from the item and hides the view without one.
        // The other style uses a drawable resolved by name, as the logo does.
        if(isSpotApp)
        {
            if(aboutScreenItem != null)
            {
                background.setBackgroundColor(aboutScreenItem.getBackgroundColor());
                background.setVisibility(View.VISIBLE);
            }
            else
            {
                background.setVisibility(View.GONE);
            }
        }
        else
        {
            int bgResId = getResources().getIdentifier(getResources().getString(R.string.about_background_resource_name), "drawable", mContext.getPackageName());
            if(bgResId != 0)
            {
                background.setBackgroundResource(bgResId);
                background.setVisibility(View.VISIBLE);
            }
        }

        // 3rd Party

        TextView thirdParty = (TextView) mRootView.findViewById(R.id.about_thirdparty_text);
        String thirdPartyText;
        if(isSpotApp)
        {
            if(aboutScreenItem != null)
            {
                thirdParty.setTextColor(aboutScreenItem.getTextColor());
                thirdParty.setLinkTextColor(aboutScreenItem.getTextColor());
                thirdParty.setShadowLayer(0, 0, 0, aboutScreenItem.getTextColor());
            }
            thirdPartyText = getResources().getString(R.string.spot_about_3rdparty);
        }
        else
        {
            thirdPartyText = getResources().getString(R.string.about_3rdparty);
        }
        // The string is parsed as HTML, and LinkMovementMethod makes any anchors in it tappable.
        thirdParty.setText(Html.fromHtml(thirdPartyText));
        thirdParty.setMovementMethod(LinkMovementMethod.getInstance());

        // Copyright

        TextView copyright = (TextView) mRootView.findViewById(R.id.about_copyright_text);
        String copyrightText = "";
        if(isSpotApp)
        {
            if(aboutScreenItem != null)
            {
                copyright.setTextColor(aboutScreenItem.getTextColor());
                copyright.setLinkTextColor(aboutScreenItem.getTextColor());
                copyright.setShadowLayer(0, 0, 0, aboutScreenItem.getTextColor());
                String aboutText = aboutScreenItem.getAboutText();
                // The literal text "null" is treated as no about text at all.
                if(aboutText.equals("null"))
                {
                    copyrightText = "";
                }
                else
                {
                    // The about text is wrapped in a paragraph tag before being parsed as HTML.
                    copyrightText = "<p>" + aboutText + "</p>";
                }
            }
        }
        else
        {
            copyrightText = getResources().getString(R.string.about_copyright);
        }
        copyright.setText(Html.fromHtml(copyrightText));
        copyright.setMovementMethod(LinkMovementMethod.getInstance());

        // Build & Version

        TextView version = (TextView) mRootView.findViewById(R.id.about_version_text);
        if(isSpotApp)
        {
            if(aboutScreenItem != null)
            {
                version.setTextColor(aboutScreenItem.getTextColor());
                version.setLinkTextColor(aboutScreenItem.getTextColor());
                version.setShadowLayer(0, 0, 0, aboutScreenItem.getTextColor());
            }
        }

        // These defaults are what appears if the package lookup fails; versionCode then shows as
        // -1.
        String buildName = "";
        String versionName = "";
        int versionCode = -1;

        try
        {
            // The build label is the release or debug string, chosen by the release-signing check
            // in MyApplication.
            if(MyApplication.getInstance().isReleaseSigned())
                buildName = getResources().getString(R.string.about_release);
            else
                buildName = getResources().getString(R.string.about_debug);

            // Both values come from this app's own PackageInfo, fetched with no flags.
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            logE(TAG, "Error in extracting version info", e);
        }
        // The about_version format receives build name, version name and version code in that
        // order, for example the release label, "1.2" and 12.
        version.setText(Html.fromHtml(String.format(getResources().getString(R.string.about_version), buildName, versionName, versionCode)));


        // Close

        ImageView closeButton = (ImageView) mRootView.findViewById(R.id.about_close_button);
        // The spot_app style swaps in its own close icon with even padding on all sides. It tints
        // the icon with the item's text colour when an item exists.
        if(isSpotApp)
        {
            closeButton.setImageResource(R.drawable.spot_about_close_icon);
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.spot_player_title_panel_close_icon_padding);
            closeButton.setPadding(padding, padding, padding, padding);
            if(aboutScreenItem != null)
            {
                closeButton.setColorFilter(aboutScreenItem.getTextColor());
            }
        }
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                    mListener.onAboutClosed();
            }
        });

        // Settings

        ImageView settingsButton = (ImageView) mRootView.findViewById(R.id.about_settings_button);
        // The settings button is shown only when enable_settings is true and the spot_app flag is
        // off; otherwise it is removed from the layout.
        if(getResources().getBoolean(R.bool.enable_settings) && !isSpotApp)
        {
            settingsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mListener != null)
                        mListener.onSettingsButtonClicked();
                }
            });
        }
        else
        {
            settingsButton.setVisibility(View.GONE);
        }

        // Settings close

        ImageView exitSettingsButton = (ImageView) mRootView.findViewById(R.id.about_settings_close_button);
        // Wired without conditions. Whether this button can be seen depends only on the layout.
        exitSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                    mListener.onExitSettingsButtonClicked();
            }
        });

        return(mRootView);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        logF();
        // The first auto-scroll step runs one second after the fragment becomes visible.
        mAutoScrollHandler.postDelayed(mAutoScrollRunnable, DELAY_USER_IDLE_MS);
    }

    @Override
    public void onPause()
    {
        logF();
        // Removing the callbacks here is what stops the self-reposting runnable while the fragment
        // is not in the foreground.
        mAutoScrollHandler.removeCallbacks(mAutoScrollRunnable);
        super.onPause();
    }

    @Override
    public void onDetach()
    {
        logF();
        // Cleared so that no button callback reaches an activity the fragment has left.
        mListener = null;
        super.onDetach();
    }

    // Private

    private static final String TAG = AboutFragment.class.getSimpleName();

    /**
     * Time without touches before auto-scroll starts, in milliseconds.
     */
    private static final int DELAY_USER_IDLE_MS = 1000;
    /**
     * Interval between one-pixel steps. 1000 / 16 gives about 62 steps, so roughly 62 pixels per
     * second.
     */
    private static final int DELAY_AUTO_SCROLL_MS = 16;

    private Context mContext;
    private AboutListener mListener;
    private View mRootView;
    private ScrollView mScroller;
    /**
     * Created with the fragment and tied to the Looper of the constructing thread. The runnable
     * touches views, so that thread must be the UI thread.
     */
    private Handler mAutoScrollHandler = new Handler();
    private Runnable mAutoScrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run scrolls one pixel and re-posts itself. The chain only ends through
            // removeCallbacks in onPause or the touch listener.
            mScroller.smoothScrollBy(0, 1);
            mAutoScrollHandler.postDelayed(this, DELAY_AUTO_SCROLL_MS);
        }
    };
}
