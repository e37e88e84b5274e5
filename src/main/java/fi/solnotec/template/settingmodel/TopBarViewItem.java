/*
 * Parses a top bar's title, customer link URI, logo image URI, background color and text color
 * from a JSON object. The static parse does the work: PlayerScreenItem calls it with an already
 * extracted "topBarView" object, while create first looks that object up in the data it gets. Each
 * color follows the default-then-parseRGBAColor path, with its own default, and any failure yields
 * null instead of an exception.
 */
package fi.solnotec.template.settingmodel;

import android.net.Uri;
import android.util.Log;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TopBarViewItem extends SettingItem implements SettingItemCreator
{
    protected static final String TAG = TopBarViewItem.class.getSimpleName();

	protected static final String TITLE = "title";
	protected static final String CUSTOMER_LINK_URI = "customerLinkUri";

    /**
     * These stay null, and the colors 0, in the version-only creator instance.
     */
    protected String mTitle = null;
    protected Uri mCustomerLinkUri = null;
    protected Uri mLogoImageUri = null;
    protected int mBackgroundColor;
    protected int mTextColor;

    public TopBarViewItem(String version)
    {
        super(version);
    }

    public TopBarViewItem(String version, String title, Uri customerLinkUri, Uri logoImageUri, int backgroundColor, int textColor)
    {
        super(version);
        mTitle = title;
        mCustomerLinkUri = customerLinkUri;
        mLogoImageUri = logoImageUri;
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public Uri getCustomerLinkUri()
    {
        return mCustomerLinkUri;
    }

    public Uri getLogoImageUri()
    {
        return mLogoImageUri;
    }

    public int getBackgroundColor()
    {
        return mBackgroundColor;
    }

    public int getTextColor()
    {
        return mTextColor;
    }


    @Override
    public SettingItem create(String versionKey, JSONObject data)
    {
        JSONObject topBarViewObj;
        try
        {
            topBarViewObj = data.getJSONObject(TOPBAR_VIEW_OBJECT);
        }
        catch (JSONException e)
        {
            Logger.logE(TAG, "Create TopBarViewItem failed, JSON data missing " + TOPBAR_VIEW_OBJECT);
            e.printStackTrace();
            return null;
        }
        return parse(versionKey, topBarViewObj);
    }

    /**
     * Fields are read in a fixed order (link, logo, background, text, title), and the catch blocks
     * rely on it: the first still-unset local shows which step threw.
     */
    public static TopBarViewItem parse(String versionKey, JSONObject data)
    {
        TopBarViewItem topBarViewItem = null;

        Uri customerLinkUri = null;
        Uri logoImageUri = null;
        int backgroundColor;
        int textColor;
        String title;
        String textRGBAColor = null;

        try
        {
            // Both URIs are required, so a missing key throws JSONException before any color is
            // read.
            String customerLinkUriStr = data.getString(CUSTOMER_LINK_URI);
            customerLinkUri = Uri.parse(customerLinkUriStr);

            String logoImageUriStr = data.getString(LOGO_IMAGE_URI);
            logoImageUri = Uri.parse(logoImageUriStr);

            // Validate and parse RGBA
            String backgroundRGBAColor = data.optString(BACKGROUND_RGBA_COLOR);
            // optString gives "" for a missing key and "null" for a JSON null, so either falls
            // back to the default with a warning.
            if (backgroundRGBAColor.equals("null") || backgroundRGBAColor.isEmpty())
            {
                backgroundRGBAColor = BACKGROUND_RGBA_COLOR_DEFAULT_VALUE;
                Log.w(TAG, "Using default, JSON item data for " + TOPBAR_VIEW_OBJECT + " missing valid " + BACKGROUND_RGBA_COLOR);
            }
            backgroundColor = SettingItem.parseRGBAColor(backgroundRGBAColor);

            // Validate and parse RGBA
            textRGBAColor = data.optString(TEXT_RGBA_COLOR);
            // The text color uses the same fallback; a value like "#11223344" is reordered by
            // parseRGBAColor to "#44112233", alpha first.
            if (textRGBAColor.equals("null") || textRGBAColor.isEmpty())
            {
                textRGBAColor = TEXT_RGBA_COLOR_DEFAULT_VALUE;
                Log.w(TAG, "Using default, JSON item data for " + TOPBAR_VIEW_OBJECT + " missing valid " + TEXT_RGBA_COLOR);
            }
            textColor = SettingItem.parseRGBAColor(textRGBAColor);


            // optString returns an empty string for an absent title, so the title is optional and
            // never null here.
            title = data.optString(TITLE);
        }
        catch (JSONException e)
        {
            // Reading uri fields failed
            if (customerLinkUri == null)
            {
                // Both URIs are already set when a later step throws JSONException, so neither
                // message fires and only the stack trace is printed.
                Logger.logE(TAG, "Create " + TAG + " failed, JSON item data missing " + CUSTOMER_LINK_URI);
            }
            else if (logoImageUri == null)
            {
                Logger.logE(TAG, "Create " + TAG + " failed, JSON item data missing " + LOGO_IMAGE_URI);
            }
            e.printStackTrace();
            return null;
        }
        catch (IllegalArgumentException e)
        {
            // Parsing color failed
            if (textRGBAColor == null)
            {
                // textRGBAColor is assigned only after the background color parsed, so a null
                // value places the failure in the background color.
                Logger.logE(TAG, "Create " + TAG + " failed, " + BACKGROUND_RGBA_COLOR + ": " + e.getMessage());
            }
            else
            {
                Logger.logE(TAG, "Create " + TAG + " failed, " + TEXT_RGBA_COLOR + ": " + e.getMessage());
            }
            e.printStackTrace();
            return null;
        }
        catch (NullPointerException e)
        {
            // Parsing uri failed
            if (customerLinkUri == null)
            {
                // The first URI still null names the step that threw; once both are set, null is
                // returned with no named message.
                Logger.logE(TAG, "Create " + TAG + " failed when parsing " + CUSTOMER_LINK_URI);
            }
            else if (logoImageUri == null)
            {
                Logger.logE(TAG, "Create " + TAG + " failed when parsing " + LOGO_IMAGE_URI);
            }
            e.printStackTrace();
            return null;
        }

        topBarViewItem = new TopBarViewItem(versionKey, title, customerLinkUri, logoImageUri, backgroundColor, textColor);
        return topBarViewItem;
    }
}
