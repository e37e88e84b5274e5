/*
 * Maps the "responseType" string in a version's JSON to a ResponseType, falling back to
 * AUTHENTICATE. The version-only instance is the registered creator, and create returns a new
 * item, or null only when the key is missing.
 */
package fi.solnotec.template.settingmodel;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseTypeItem extends SettingItem implements SettingItemCreator
{

	protected static final String TAG = ResponseTypeItem.class.getSimpleName();

	protected ResponseType mResponseType = ResponseType.AUTHENTICATE;

	public static enum ResponseType
	{
		AUTHENTICATE("authenticate"), SPOT("spot");
		private String mType;

		private ResponseType(String type)
		{
			mType = type;
		}

		public String getValue()
		{
			return mType;
		}

		/**
		 * Compares exact values, so "spot" gives SPOT, while "Spot", an unknown word or null gives
		 * null.
		 */
		public static ResponseType fromString(String type)
		{
			for (ResponseType lt : ResponseType.values())
			{
				if (lt.getValue().equals(type))
				{
					return lt;
				}
			}

			return null;
		}
	}

	public ResponseTypeItem(String version)
	{
		super(version);
	}

	public ResponseTypeItem(String version, ResponseType responseType)
	{
		super(version);
		mResponseType = responseType;
	}

	public ResponseType getResponseType()
	{
		return mResponseType;
	}

	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{
		ResponseType responseType;
		try
		{
			String type = data.getString(RESPONSE_TYPE);
			responseType = ResponseType.fromString(type);
			// An unknown value such as "push" becomes AUTHENTICATE rather than failing the item,
			// so only a missing key makes create return null.
			if (responseType == null)
			{
				responseType = ResponseType.AUTHENTICATE;
			}
		} catch (JSONException e)
		{
			Logger.logE(TAG, "Create ResponseTypeItem failed, JSON item data missing " + RESPONSE_TYPE);
			e.printStackTrace();
			return null;
		}
		return new ResponseTypeItem(versionKey, responseType);
	}
}
