/*
 * Describes when content is available. parse reads start and end UTC timestamps, countdown and
 * expired messages, two images, a link and four colors from an "availability" JSON object. The
 * query methods pass the stored timestamps to inherited date helpers. create only unwraps the
 * "availability" object and delegates to parse, which can also be called on its own. Missing
 * strings become empty and missing colors take the defaults below.
 */
package fi.solnotec.template.settingmodel;

import android.net.Uri;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AvailabilityItem extends SettingItem implements SettingItemCreator
{

	protected static final String TAG = AvailabilityItem.class.getSimpleName();
    protected static final String COUNTDOWN_MSG = "countdownMsg";
    protected static final String SHOW_COUNTDOWN = "showCountdown";
    protected static final String COUNTDOWN_IMAGE_URI = "countdownImageUri";
    protected static final String EXPIRED_IMAGE_URI = "expiredImageUri";
    protected static final String COUNTDOWN_BG_RGBA = "countdownBgRGBA";
    protected static final String COUNTDOWN_TEXT_RGBA = "countdownTextRGBA";
    protected static final String EXPIRED_BG_RGBA = "expiredBgRGBA";
    protected static final String EXPIRED_TEXT_RGBA = "expiredTextRGBA";
    protected static final String EXPIRED_MSG = "expiredMsg";
    protected static final String EXPIRED_LINK_URL = "expiredLinkUrl";

    /** Availability default colors in ARGB int format, used if undefined in json (white background, black text) */
    public static final int AVAILABILITY_BG_RGBA_COLOR_DEFAULT_INT_VALUE = -1;
    /**
     * As ARGB ints, -1 is 0xFFFFFFFF and -16777216 is 0xFF000000, so both defaults are fully
     * opaque.
     */
    public static final int AVAILABILITY_TEXT_RGBA_COLOR_DEFAULT_INT_VALUE = -16777216;

    /** Boolean representing whether availability colors come from JSON or are default ones */
    protected static boolean mColorDefined = true;


    // String values
    protected String mStartDateTimeUTC;
	protected String mEndDateTimeUTC;
	protected String mCountdownMsg;
	protected String mExpiredMsg;
	protected String mExpiredLinkUrl = "";

    // boolean and Uri values
    protected boolean mShowCountdown = false;
    protected Uri mCountdownImageUri = null;
    protected Uri mExpiredImageUri = null;
    /**
     * Copied from the shared static flag when parse runs, so each item keeps its own result after
     * later parses reset the flag.
     */
    protected boolean mHasCountdownAndExpiredColorDefs = true;

    // int values - countdown text & bg colors, expired text & bg colors
	protected int mCountdownBackgroundColor;
	protected int mCountdownTextColor;
	protected int mExpiredBackgroundColor;
	protected int mExpiredTextColor;

	public AvailabilityItem(String version)
	{
		super(version);
	}

	public AvailabilityItem(String version, String startDateTimeUTC, String endDateTimeUTC,
			String countdownMsg, String expiredMsg, String expiredLinkUrl,
			Uri countdownImageUri, Uri expiredImageUri, boolean showCountdown,
			boolean hasCountdownAndExpiredColorDefs, int countdownBg, int countdownText,
			int expiredBg, int expiredText)
	{
		super(version);
		mStartDateTimeUTC = startDateTimeUTC;
		mEndDateTimeUTC = endDateTimeUTC;
		mCountdownMsg = countdownMsg;
		mExpiredMsg = expiredMsg;
		mExpiredLinkUrl = expiredLinkUrl;
        mCountdownImageUri = countdownImageUri;
        mExpiredImageUri = expiredImageUri;
		mShowCountdown = showCountdown;
		mHasCountdownAndExpiredColorDefs = hasCountdownAndExpiredColorDefs;
		mCountdownBackgroundColor = countdownBg;
		mCountdownTextColor = countdownText;
		mExpiredBackgroundColor = expiredBg;
		mExpiredTextColor = expiredText;
	}

	public String getStartDateTimeUTC()
	{
		return mStartDateTimeUTC;
	}

	public String getEndDateTimeUTC()
	{
		return mEndDateTimeUTC;
	}

	public String getCountdownMsg()
	{
		return mCountdownMsg;
	}

	public String getExpiredMsg()
	{
		return mExpiredMsg;
	}

    public String getExpiredLinkUrl()
    {
        return mExpiredLinkUrl;
    }

    public Uri getCountdownImageUri()
    {
        return mCountdownImageUri;
    }

    public Uri getExpiredImageUri()
    {
        return mExpiredImageUri;
    }

	public boolean isShowCountdown()
	{
		return mShowCountdown;
	}

    public boolean isCountdownAndExpiredColorDefined(){
        return mHasCountdownAndExpiredColorDefs;
    }

	public int getCountdownBgColor()
	{
		return mCountdownBackgroundColor;
	}

	public int getCountdownTextColor()
	{
		return mCountdownTextColor;
	}

	public int getExpiredBgColor()
	{
		return mExpiredBackgroundColor;
	}

	public int getExpiredTextColor()
	{
		return mExpiredTextColor;
	}

	/**
	 * An empty, null or "null" end time counts as not expired, so the helper is only called with a
	 * real timestamp.
	 */
	public boolean isExpired()
	{
		boolean isExpired = false;
		if(mEndDateTimeUTC != null && !mEndDateTimeUTC.isEmpty()  && !mEndDateTimeUTC.equalsIgnoreCase("null"))
		{
			isExpired = isExpiredUtcDate(mEndDateTimeUTC);
		}
		return isExpired;
	}

	/**
	 * Same guard as isExpired: with no usable start time this returns false.
	 */
	public boolean isInFuture()
	{
		boolean isInFuture = false;
		if(mStartDateTimeUTC != null && !mStartDateTimeUTC.isEmpty()  && !mStartDateTimeUTC.equalsIgnoreCase("null"))
		{
			isInFuture = isFutureUtcDate(mStartDateTimeUTC);
		}
		return isInFuture;
	}

	/**
	 * Returns 0 when there is no usable start time; otherwise the overloaded inherited helper
	 * computes the value from the start timestamp.
	 */
	public long getCountdownMs()
	{
		long countdownMs = 0L;

		if(mStartDateTimeUTC != null &&
                !mStartDateTimeUTC.isEmpty() &&
                !mStartDateTimeUTC.equalsIgnoreCase("null"))
		{
			countdownMs = getCountdownMs(mStartDateTimeUTC);
		}

		return countdownMs;
	}

	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{

        JSONObject availabilityObj = null;
        try
        {
            // getJSONObject throws when the key is missing or is not an object; this is the only
            // case where create returns null.
            availabilityObj = data.getJSONObject("availability");
        }
        catch (JSONException e)
        {
            Logger.logE(TAG, "Create AvailabilityItem failed, JSON data missing availability");
            e.printStackTrace();

            return null;
        }

        return parse(versionKey, availabilityObj);
	}

    public static AvailabilityItem parse(String versionKey, JSONObject data){

        // optString returns an empty string for any missing key, so none of these locals is null;
        // an empty endDateTimeUTC then makes isExpired return false.
        String startDateTimeUTC = data.optString("startDateTimeUTC");
        String endDateTimeUTC = data.optString("endDateTimeUTC");
        String countdownMsg = data.optString(COUNTDOWN_MSG);
        String expiredMsg = data.optString(EXPIRED_MSG);
        String expiredLinkUrl = data.optString(EXPIRED_LINK_URL);
        String countdownImageUriStr = data.optString(COUNTDOWN_IMAGE_URI);
        String expiredImageUriStr = data.optString(EXPIRED_IMAGE_URI);

        // A missing image key gives a Uri parsed from the empty string rather than null.
        Uri countdownImageUri = Uri.parse(countdownImageUriStr);
        Uri expiredImageUri = Uri.parse(expiredImageUriStr);

        // A missing key gives false.
        boolean showCountdown = data.optBoolean(SHOW_COUNTDOWN);

        // mColorDefined is static and so shared by every parse call. This reset must come before
        // the four color calls, which can only clear it, and the flag is read right after them, so
        // two parse calls must not overlap.
        mColorDefined = true;
        int countdownBgColor = parseAvailabilityRGBAColor(data, COUNTDOWN_BG_RGBA, AVAILABILITY_BG_RGBA_COLOR_DEFAULT_INT_VALUE);
        int countdownTextColor = parseAvailabilityRGBAColor(data, COUNTDOWN_TEXT_RGBA, AVAILABILITY_TEXT_RGBA_COLOR_DEFAULT_INT_VALUE);
        int expiredBgColor = parseAvailabilityRGBAColor(data, EXPIRED_BG_RGBA, AVAILABILITY_BG_RGBA_COLOR_DEFAULT_INT_VALUE);
        int expiredTextColor = parseAvailabilityRGBAColor(data, EXPIRED_TEXT_RGBA, AVAILABILITY_TEXT_RGBA_COLOR_DEFAULT_INT_VALUE);
        // Stays true only when none of the four calls above found its color missing.
        boolean hasCountdownAndExpiredColorDefs = mColorDefined;

        AvailabilityItem avItem =
                new AvailabilityItem(versionKey, startDateTimeUTC, endDateTimeUTC, countdownMsg,
                        expiredMsg, expiredLinkUrl, countdownImageUri, expiredImageUri, showCountdown,
                        hasCountdownAndExpiredColorDefs, countdownBgColor, countdownTextColor, expiredBgColor, expiredTextColor);

        return avItem;
    }

    /**
     * Returns the parsed color, or defaultColor when the value is missing or rejected. Only a
     * missing or "null" value clears mColorDefined. A present value that the parser rejects with
     * IllegalArgumentException is logged and replaced by the default but leaves the flag true.
     * Example: an absent countdownBgRGBA gives -1 and clears the flag.
     */
    protected static int parseAvailabilityRGBAColor(JSONObject data, String colorItemName, int defaultColor){
        int color = defaultColor;
        String rgbaColor = data.optString(colorItemName);
        if(rgbaColor.equals("null") || rgbaColor.isEmpty()){
            mColorDefined = false;
            Logger.logW(TAG, "Using default color, JSON item data for availability missing valid " + colorItemName);
        } else{
            try {
                color = parseRGBAColor(rgbaColor);
            }
            // if color parsing failed, store default color, but log error
            catch (IllegalArgumentException e){
                Logger.logE(TAG, "Using default color, failed to parse color: " + rgbaColor);
                e.printStackTrace();
            }
        }

        return color;
    }
}
