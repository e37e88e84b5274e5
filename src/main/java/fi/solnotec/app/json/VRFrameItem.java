/*
 * Turns one product entry of the frame list JSON into public fields. The constructor that takes a
 * version stores the list's API version and calls parseJSON, which reads the productInfo,
 * externalLinks, imageUris and configuration/barrel sections into strings, Uri values, a nullable
 * rating and distortion floats. Parsing happens only when the stored version matches one resource
 * string; otherwise every field keeps its initial value. The product id is not read here, because
 * VRFrameItemList assigns it from the entry's JSON key after construction.
 */
package fi.solnotec.app.json;

import android.content.Context;
import android.net.Uri;

import fi.solnotec.app.R;
import fi.solnotec.content.JSONObjectSerializable;
import fi.solnotec.content.JSONUtil;
import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class defining Virtual Reality frame item.
 */
public class VRFrameItem implements JSONObjectSerializable {
	protected final static String TAG = VRFrameItem.class.getSimpleName();

	/**
	 * Read only inside productInfo, where it fills the version field; it is not the API version
	 * held in mJSONVersion.
	 */
	protected final static String JSON_TAG_VERSION = "version";
	protected final static String JSON_TAG_PRODUCT_ID = "productId";
	protected final static String JSON_TAG_PRODUCT_INFO = "productInfo";
	protected final static String JSON_TAG_EXTERNAL_LINKS = "externalLinks";
	protected final static String JSON_TAG_IMAGE_URIS = "imageUris";
	protected final static String JSON_TAG_CONFIGURATION = "configuration";
	
	protected final static String JSON_TAG_PRODUCT_CODE = "productCode";
	protected final static String JSON_TAG_MANUFACTURER = "manufacturer";
	protected final static String JSON_TAG_MODEL = "model";
	protected final static String JSON_TAG_TYPE = "type";
	protected final static String JSON_TAG_MATERIAL = "material";	
	protected final static String JSON_TAG_LONG_NAME = "longName";
	protected final static String JSON_TAG_AKA = "aka";
	protected final static String JSON_TAG_RATING = "rating";
	
	/**
	 * Keys inside externalLinks; each value goes through parseUri, so an absent or unparseable
	 * entry leaves the matching Uri null.
	 */
	protected final static String JSON_TAG_LINK_MANUFACTURER = "linkManufacturer";
	protected final static String JSON_TAG_LINK_PRODUCT = "linkProduct";
	protected final static String JSON_TAG_LINK_REVIEW = "linkReview";
	protected final static String JSON_TAG_LINK_SOLNOTEC = "linkSolnotec";
	protected final static String JSON_TAG_LINK_BUY = "linkBuy";
	
	protected final static String JSON_TAG_IMAGE_HIGHRES = "imageHighRes";
	protected final static String JSON_TAG_IMAGE_MEDIUMRES = "imageMediumRes";
	protected final static String JSON_TAG_IMAGE_LOWRES = "imageLowRes";
	
	/**
	 * barrel is nested under configuration and the keys below live inside it; the two offset keys
	 * fill barrelLensCenterOffsetX and barrelLensCenterOffsetY.
	 */
	protected final static String JSON_TAG_BARREL = "barrel";
	protected final static String JSON_TAG_DIST_OFFSET_X = "distortionOffsetX";
	protected final static String JSON_TAG_DIST_OFFSET_Y = "distortionOffsetY";
	protected final static String JSON_TAG_DIST_FACTOR_A = "distortionFactorA";
	protected final static String JSON_TAG_DIST_FACTOR_B = "distortionFactorB";
	protected final static String JSON_TAG_DIST_FACTOR_C = "distortionFactorC";
	protected final static String JSON_TAG_DIST_FACTOR_D = "distortionFactorD";
	
	protected Context mContext = null;
	/**
	 * API version handed in by the list; parseJSON compares it with a resource string, and the
	 * single-argument constructor leaves it null.
	 */
	protected String mJSONVersion = null;
	/**
	 * Not set by parseJSON; VRFrameItemList copies the key of the product entry into it.
	 */
	public String productId = null;
	public String productCode = null;
	public String manufacturer = null;
	public String model = null;
	public String type = null;
	public String material = null;
	public String version = null;
	public String longName = null;
	public String aka = null;
	public Float rating = null;
	public Uri linkManufacturer = null;
	public Uri linkProduct = null;
	public Uri linkReview = null;
	public Uri linkSolnotec = null;
	public Uri linkBuy = null;
	public Uri imageHighRes = null;
	public Uri imageMediumRes = null;
	public Uri imageLowRes = null;
	/**
	 * These stay 0 unless a configuration.barrel object is present; then each is overwritten from
	 * parseFloat, with 1.0 passed as A's default and 0.0 for the rest.
	 */
	public float barrelDistortionCoeffA = 0.0F;
	public float barrelDistortionCoeffB = 0.0F;
	public float barrelDistortionCoeffC = 0.0F;
	public float barrelDistortionCoeffD = 0.0F;
	public float barrelLensCenterOffsetX = 0;
	public float barrelLensCenterOffsetY = 0;

	public VRFrameItem(Context context) {
		Logger.logF();
		mContext = context;
	}
	
	/**
	 * Parse failures are caught and logged, so construction always completes; fields assigned
	 * before the exception keep their parsed values and later ones stay at their initial values.
	 */
	public VRFrameItem(Context context, String version, JSONObject root) {
		Logger.logF();
		mContext = context;
		mJSONVersion = version;
		try {
			parseJSON(root);
		} catch (Exception e) {
			Logger.logE(TAG, "Failed to parse JSON object", e);
		}
	}
	
	@Override
	public void parseJSON(JSONObject root) throws JSONException {
		Logger.logF();
		if (root != null) {
			// Only a case-insensitive match with this single resource string enables parsing; any
			// other version leaves the item unfilled even if the list accepted that version.
			String ver = mContext.getResources().getString(R.string.vr_frame_selector_api_version_1_0_0);
			if (mJSONVersion.equalsIgnoreCase(ver)) {
				// optJSONObject returns null when the key is missing or is not an object, so a
				// missing section is skipped and the sections after it are still parsed.
				JSONObject pinfo = root.optJSONObject(JSON_TAG_PRODUCT_INFO);
				if (pinfo != null) {					
					productCode = JSONUtil.parseString(pinfo, JSON_TAG_PRODUCT_CODE, null);
					manufacturer = JSONUtil.parseString(pinfo, JSON_TAG_MANUFACTURER, null);
					model = JSONUtil.parseString(pinfo, JSON_TAG_MODEL, null);
					type = JSONUtil.parseString(pinfo, JSON_TAG_TYPE, null);
					material = JSONUtil.parseString(pinfo, JSON_TAG_MATERIAL, null);
					version = JSONUtil.parseString(pinfo, JSON_TAG_VERSION, null);
					longName = JSONUtil.parseString(pinfo, JSON_TAG_LONG_NAME, null);
					aka = JSONUtil.parseString(pinfo, JSON_TAG_AKA, null);
					// A negative result, such as the -1.0 passed as the third argument, is turned
					// into null below, so a rating of 4.5 stays 4.5 while -2 becomes null.
					rating = JSONUtil.parseFloat(pinfo, JSON_TAG_RATING, -1.0F);
					if (rating < 0.0F) {
						rating = null;
					}
				}
				JSONObject links = root.optJSONObject(JSON_TAG_EXTERNAL_LINKS);
				if (links != null) {
					linkManufacturer = parseUri(JSONUtil.parseString(links, JSON_TAG_LINK_MANUFACTURER, null));
					linkProduct = parseUri(JSONUtil.parseString(links, JSON_TAG_LINK_PRODUCT, null));
					linkReview = parseUri(JSONUtil.parseString(links, JSON_TAG_LINK_REVIEW, null));
					linkSolnotec = parseUri(JSONUtil.parseString(links, JSON_TAG_LINK_SOLNOTEC, null));
					linkBuy = parseUri(JSONUtil.parseString(links, JSON_TAG_LINK_BUY, null));
				}
				JSONObject images = root.optJSONObject(JSON_TAG_IMAGE_URIS);
				if (images != null) {
					imageHighRes = parseUri(JSONUtil.parseString(images, JSON_TAG_IMAGE_HIGHRES, null));
					imageMediumRes = parseUri(JSONUtil.parseString(images, JSON_TAG_IMAGE_MEDIUMRES, null));
					imageLowRes = parseUri(JSONUtil.parseString(images, JSON_TAG_IMAGE_LOWRES, null));
				}
				// If configuration or its barrel object is missing, the coefficients and offsets
				// keep their initial values of 0.
				JSONObject config = root.optJSONObject(JSON_TAG_CONFIGURATION);
				if (config != null) {
					JSONObject conf = config.optJSONObject(JSON_TAG_BARREL);
					if (conf != null) {
						barrelDistortionCoeffA = JSONUtil.parseFloat(conf, JSON_TAG_DIST_FACTOR_A, 1.0F);
						barrelDistortionCoeffB = JSONUtil.parseFloat(conf, JSON_TAG_DIST_FACTOR_B, 0.0F);
						barrelDistortionCoeffC = JSONUtil.parseFloat(conf, JSON_TAG_DIST_FACTOR_C, 0.0F);
						barrelDistortionCoeffD = JSONUtil.parseFloat(conf, JSON_TAG_DIST_FACTOR_D, 0.0F);
						barrelLensCenterOffsetX  = JSONUtil.parseFloat(conf, JSON_TAG_DIST_OFFSET_X, 0.0F);
						barrelLensCenterOffsetY = JSONUtil.parseFloat(conf, JSON_TAG_DIST_OFFSET_Y, 0.0F);
					}
				}
			}
		}
	}

	@Override
	public JSONObject serializeJSON() throws JSONException {
		JSONObject json = new JSONObject();
		return json;
	}
	
	/**
	 * Returns null for null input without calling Uri.parse; any exception from parsing is logged
	 * as a warning and also yields null.
	 */
	private Uri parseUri(String uri) {
		Logger.logF();
		Uri result = null;
		if (uri != null) {
			try {
				result = Uri.parse(uri);
			} catch (Exception e) {
				Logger.logW(TAG, "Failed to parse URI: " + uri);
			}
		}
		return result;
	}
	
	/**
	 * Returns true for every item, so the list's isValid checks accept each item it constructs.
	 */
	public boolean isValid() {
		Logger.logF();
		return true;
	}
}
