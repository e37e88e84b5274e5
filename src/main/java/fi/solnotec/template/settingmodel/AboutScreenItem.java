/*
 * Turns the "aboutScreen" object of a settings JSON into a holder of about text, logo URI,
 * background color and text color. create requires the text and logo keys and falls back to
 * default colors when a color key is absent. It logs and returns null when a required key is
 * missing or a color is rejected.
 */
package fi.solnotec.template.settingmodel;

import android.net.Uri;
import android.util.Log;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutScreenItem extends SettingItem implements SettingItemCreator
{
    protected static final String ABOUT_TEXT = "aboutText";

	/**
	 * Empty by default, and the full constructor keeps it so when given null text, so getAboutText
	 * does not return null for a null argument.
	 */
	protected String mAboutText = "";

	protected Uri mLogoImageUri = null;

	protected int mBackgroundColor;

	protected int mTextColor;

	public AboutScreenItem(String version)
	{
		super(version);
	}

	public AboutScreenItem(String version, String aboutText, Uri logoImageUri, int backgroundColor, int textColor)
	{
		super(version);

		if (aboutText != null)
		{
			mAboutText = aboutText;
		}
		mLogoImageUri = logoImageUri;

		mBackgroundColor = backgroundColor;

		mTextColor = textColor;
	}

	public Uri getLogoImageUri()
	{
		return mLogoImageUri;
	}

	public String getAboutText()
	{
		return mAboutText;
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
		SettingItem item = null;

		/* aboutScreen -> text and logo image */
        JSONObject aboutScreenObj = null;
        String aboutText = null;
        String textRGBAColor = null;
		try
		{
            aboutScreenObj = data.getJSONObject("aboutScreen");

            // getString throws JSONException for a missing key, so aboutText and logoImageUri are
            // required while both colors are optional.
            aboutText = aboutScreenObj.getString(ABOUT_TEXT);
			String imageUri = aboutScreenObj.getString("logoImageUri");
			Uri logoImageUri = Uri.parse(imageUri);

            String backgroundRGBAColor = aboutScreenObj.optString("backgroundRGBAColor");
            // optString gives an empty string for a missing key; the text "null" is treated the
            // same, and either case takes the default color.
            if (backgroundRGBAColor.equals("null") || backgroundRGBAColor.isEmpty()) {
                // if no background color is defined, use a hardcoded default to avoid null values
                backgroundRGBAColor = "#000000ff";
                Log.w(TAG, "Using default, JSON item data for aboutScreen missing valid backgroundRGBAColor");
            }
            int backgroundColor = parseRGBAColor(backgroundRGBAColor);

			textRGBAColor = aboutScreenObj.optString("textRGBAColor");
            if (textRGBAColor.equals("null") || textRGBAColor.isEmpty()) {
                // if no text color is defined, use a hardcoded default to avoid null values
                textRGBAColor = "#ffffffff";
                Log.w(TAG, "Using default, JSON item data for aboutScreen missing valid textRGBAColor");
            }

            int textColor = parseRGBAColor(textRGBAColor);

			item = new AboutScreenItem(versionKey, aboutText, logoImageUri, backgroundColor, textColor);
		}
		catch (JSONException e)
		{
            // The locals assigned so far show how far parsing got: a null aboutScreenObj means the
            // object itself was missing, and a set aboutText means only the logo lookup failed.
            if(aboutScreenObj == null){
                Logger.logE(TAG, "Create AboutScreenItem failed, could not access aboutScreen");
            } else if (aboutText != null) {
                Logger.logE(TAG, "Create AboutScreenItem failed, could not access logoImageUri");
            } else {
                Logger.logE(TAG, "Create AboutScreenItem failed, could not access aboutText OR logoImageUri");
            }
            e.printStackTrace();
		}
        catch (IllegalArgumentException e){
            // textRGBAColor is assigned only after the background color is parsed, so null here
            // means the background color was the rejected one.
            if(textRGBAColor == null){
                Logger.logE(TAG, "Create AboutScreenItem failed, backgroundRGBAColor: " + e.getMessage());
            } else {
                Logger.logE(TAG, "Create AboutScreenItem failed, textRGBAColor: " + e.getMessage());
            }

            e.printStackTrace();
        }
        catch (NullPointerException e){
            Logger.logE(TAG, "Create AboutScreenItem failed when parsing logoImageUri");
            e.printStackTrace();
        }

		// Null after any caught failure, so callers check for null rather than catching an
		// exception.
		return item;
	}
}
