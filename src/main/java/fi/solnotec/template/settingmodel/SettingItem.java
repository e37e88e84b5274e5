package fi.solnotec.template.settingmodel;

import android.graphics.Color;

import fi.solnotec.log.Logger;
import fi.solnotec.template.main.SntpBasedTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Abstract SettingItem for creating setting specific setting items.
 */
public abstract class SettingItem
{
	protected static final String TAG = SettingItem.class.getSimpleName();

	/**
	 * Maps a JSON key to the creator for it. The registered instances are placeholders used only
	 * for their create() method.
	 */
	private static Map<String, SettingItemCreator> mCreators = new HashMap<String, SettingItemCreator>();
	private static boolean mCreatorsInitialized = false;

	// supported version as string
	public static final String SUPPORTED_VERSION_KEY = "v1";

	protected static final String AUTHENTICATION_URL = "authenticationUrl";

	protected static final String DOWNLOAD_ITEM = "allowDownload";

	protected static final String MESSAGE_ITEM = "msg";

	protected static final String RESPONSE_TYPE = "responseType";

	protected static final String LICENSE_OBJECT = "license";
	protected static final String AVAILABILITY_OBJECT = "availability";
    protected static final String LOGO_IMAGE_URI = "logoImageUri";
    protected static final String SPLASH_SCREEN_OBJECT = "splashScreen";
    protected static final String ABOUT_SCREEN_OBJECT = "aboutScreen";
    protected static final String GALLERY_SCREEN_OBJECT = "galleryScreen";
    protected static final String PLAYER_SCREEN_OBJECT = "playerScreen";
    protected static final String TOPBAR_VIEW_OBJECT = "topBarView";
    protected static final String CONTENT_VIEW_OBJECT = "contentView";
    protected static final String BACKGROUND_RGBA_COLOR = "backgroundRGBAColor"; // RRGGBBAA order!
    protected static final String TEXT_RGBA_COLOR = "textRGBAColor"; // RRGGBBAA order!

    protected static final String BACKGROUND_RGBA_COLOR_DEFAULT_VALUE = "#000000ff";
    protected static final String TEXT_RGBA_COLOR_DEFAULT_VALUE = "#ffffffff";

    protected static final String START_DATE_TIME_UTC = "startDateTimeUTC";
    protected static final String END_DATE_TIME_UTC = "endDateTimeUTC";

    // setting item version Ex. v1
	protected String mVersion;

	// gets item version
	public String getVersion()
	{
		return mVersion;
	}

	public SettingItem(String version)
	{
		mVersion = version;
	}

	// Version given to the items that are registered only as creators;
	// the real version is passed to create().
	private static final String CREATOR_VERSION = "vCreator";

	public static void initialize()
	{
		// Registration runs once per process. Keys not listed here, such as a top-level
		// "topBarView", are logged and skipped by parseSettingKey.
		if (!mCreatorsInitialized)
		{
			mCreators.put(AUTHENTICATION_URL, new AuthenticationItem(CREATOR_VERSION));
			mCreators.put(DOWNLOAD_ITEM, new DownloadItem(CREATOR_VERSION));
			mCreators.put(MESSAGE_ITEM, new MessageItem(CREATOR_VERSION));
			mCreators.put(RESPONSE_TYPE, new ResponseTypeItem(CREATOR_VERSION));
			mCreators.put(LICENSE_OBJECT, new LicenseItem(CREATOR_VERSION));
			mCreators.put(SPLASH_SCREEN_OBJECT, new SplashScreenItem(CREATOR_VERSION));

			mCreators.put(ABOUT_SCREEN_OBJECT, new AboutScreenItem(CREATOR_VERSION));

			mCreators.put(GALLERY_SCREEN_OBJECT, new GalleryScreenItem(CREATOR_VERSION));
			mCreators.put(PLAYER_SCREEN_OBJECT, new PlayerScreenItem(CREATOR_VERSION));

			mCreatorsInitialized = true;
		}
	}

	/**
	 * Returns items for recognised keys in the iteration order of keyData.keys(). Unknown keys and
	 * items whose creator returns null are logged and left out, so the list may be empty but is
	 * never null.
	 */
	public static ArrayList<SettingItem> parseSettingKey(String versionKey, JSONObject keyData)
	{
		initialize();

		ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();
		Logger.logD(TAG, "Parsing version key: " + versionKey);

		// get keys available in JSON data and get creator for
		// given key and ask creator to create item
		Iterator<String> keys = keyData.keys();
		while (keys.hasNext())
		{
			String itemKey = keys.next();
			SettingItemCreator creator = mCreators.get(itemKey);
			if (creator != null)
			{
				Logger.logD(TAG, "Creating setting item for key: " + itemKey);
				// The creator gets the whole version object, not the value under itemKey, and
				// reads its own key from it.
				SettingItem settingItem = creator.create(versionKey, keyData);
				if (settingItem != null)
				{
					settingItems.add(settingItem);
				}
				else
				{
					Logger.logE(TAG, "Failed to create setting item for key: " + itemKey);
				}
			}
			else
			{
				Logger.logE(TAG, "No creator for setting item key: " + itemKey);
			}
		}
		return settingItems;

	}

	// Convert utc time format date from string to date (now time is expected to
	// be in same utc time zone)
	public static Date stringUtcDateToLocalDate(String utcDate)
	{
		// The pattern has no zone or milliseconds; the formatter's zone is forced to UTC so the
		// text reads as UTC whatever the device zone is. Returns null if the text cannot be
		// parsed.
		Date date = null;

		// Simple format expects utc time without time zone
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		//Set time to utc timezone
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			date = dateFormat.parse(utcDate);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return date;
	}

	// Parse date and check if expired
	// (SntpBasedTime is now used but now date is expected to be in same utc time zone)
	public static boolean isExpiredUtcDate(String utcDate)
	{
		// An unparsable date counts as not expired, and a date equal to now is not expired either,
		// since after() is strict.
		boolean isExpired = false;

		Date date = stringUtcDateToLocalDate(utcDate);
		if (date != null)
		{
			Date now = SntpBasedTime.getTime();
			isExpired = now.after(date);
		}
		return isExpired;
	}

	public static boolean isFutureUtcDate(String utcDate)
	{
		// Unparsable dates are not treated as future.
		boolean isInFuture = false;

		Date date = stringUtcDateToLocalDate(utcDate);
		if (date != null)
		{
			Date now = SntpBasedTime.getTime();
			isInFuture = now.before(date);
		}
		return isInFuture;
	}

    /**
     * Milliseconds from now until utcDate, or 0 when the date is past, equal to now or unparsable.
     * Example: a date 90 s ahead gives 90000.
     */
    public static long getCountdownMs(String utcDate)
    {
        long countdownMs = 0;
        Date date = stringUtcDateToLocalDate(utcDate);
        if (date != null)
        {
            Date now = SntpBasedTime.getTime();
            if (now.before(date))
            {
                countdownMs = date.getTime() - now.getTime();
            }
        }
        return countdownMs;
    }

    /**
     * Converts "#RRGGBBAA" from the settings JSON into the packed ARGB int Android uses. Example:
     * "#000000ff" is rewritten to "#ff000000", opaque black. Color.parseColor throws
     * IllegalArgumentException for unknown color text, which callers catch.
     */
    public static int parseRGBAColor(String rgbaColor)
    {
        String argbColor = null;

        //json fields are in RRGGBBAA format.
        if (rgbaColor.length() > 1 && rgbaColor.charAt(0) == '#')
        {
            if (rgbaColor.length() == 7)
            {
                // #RRGGBB format contains no AA, so just use FF (full alpha)
                argbColor = rgbaColor;
            }
            else if (rgbaColor.length() == 9)
            {
                // Android handles alpha as ARGB, so change RRGGBBAA ==>> AARRGGBB
                argbColor = "#" + rgbaColor.substring(7) + rgbaColor.substring(1, 7);
            }
        }
        else
        {
            //Invalid / missing format - brute try
            argbColor = rgbaColor;
        }

        int parsedColor = Color.parseColor(argbColor);
        return parsedColor;
    }
}
