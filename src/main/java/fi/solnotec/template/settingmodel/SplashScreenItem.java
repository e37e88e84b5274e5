/*
 * Builds the splash screen setting, a background color and a logo image URI, from the
 * "splashScreen" object in a version's JSON. The color string is defaulted when absent and
 * converted by SettingItem.parseRGBAColor, and the logo string goes through Uri.parse. create
 * returns a new item, or null on any JSON, color or URI failure.
 */
package fi.solnotec.template.settingmodel;

import android.net.Uri;
import android.util.Log;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenItem extends SettingItem implements SettingItemCreator
{
    protected static final String BACKGROUND_IMAGE_URI = "backgroundImageUri";

    /**
     * Stays 0 in the version-only creator instance.
     */
    protected int mBackgroundColor = 0;
    protected Uri mLogoImageUri = null;

    public SplashScreenItem(String version)
    {
        super(version);
    }

    public SplashScreenItem(String version, int backgroundColor, Uri logoImageUri)
    {
        super(version);
        mBackgroundColor = backgroundColor;
        mLogoImageUri = logoImageUri;
    }

    public Uri getLogoImageUri()
    {
        return mLogoImageUri;
    }

    public int getBackgroundColor()
    {
        return mBackgroundColor;
    }

    @Override
    public SettingItem create(String versionKey, JSONObject data)
    {
        //Parse colors and uri first
        int backgroundColor;
        Uri logoImageUri;
        SplashScreenItem splashScreenItem = null;

        JSONObject splashScreenObj = null;
        String imageUri = null;
        try
        {
            splashScreenObj = data.getJSONObject(SPLASH_SCREEN_OBJECT);

            // Validate and parse RGBA
            String backgroundRGBAColor = splashScreenObj.optString(BACKGROUND_RGBA_COLOR);
            // optString gives an empty string for a missing key and the text "null" for a JSON
            // null, so both take the default; "#000000ff" is then reordered by parseRGBAColor to
            // "#ff000000".
            if (backgroundRGBAColor.equals("null") || backgroundRGBAColor.isEmpty())
            {
                backgroundRGBAColor = BACKGROUND_RGBA_COLOR_DEFAULT_VALUE;
                Log.w(TAG, "Using default, JSON item data for " + SPLASH_SCREEN_OBJECT + " missing valid " + BACKGROUND_RGBA_COLOR);
            }
            backgroundColor = SettingItem.parseRGBAColor(backgroundRGBAColor);

            // Unlike the color, the logo URI is required: a missing key throws JSONException and
            // fails the whole item.
            imageUri = splashScreenObj.getString(LOGO_IMAGE_URI);
            logoImageUri = Uri.parse(imageUri);
        } catch (JSONException e)
        {
            // A null splash object means the first lookup threw; otherwise a null imageUri points
            // at the logo key.
            if (splashScreenObj == null)
            {
                Logger.logE(TAG, "Create SplashScreenItem failed, could not access " + SPLASH_SCREEN_OBJECT);
            }
            else if (imageUri == null)
            {
                Logger.logE(TAG, "Create SplashScreenItem failed, could not access " + LOGO_IMAGE_URI);
            }
            e.printStackTrace();
            return null;
        }catch (IllegalArgumentException e)
        {
            // Color.parseColor throws this for a string it cannot read, such as "#gggggg".
            Logger.logE(TAG, "Create SplashScreenItem failed: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        catch (NullPointerException e)
        {
            // Parsing got a null value
            Logger.logE(TAG, "Create SplashScreenItem failed when parsing " + LOGO_IMAGE_URI);
            e.printStackTrace();
            return null;
        }

        splashScreenItem = new SplashScreenItem(versionKey, backgroundColor, logoImageUri);
        return splashScreenItem;
    }
}
