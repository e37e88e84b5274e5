/*
 * Builds a license setting from the "license" object in a version's JSON. Its "type" string
 * becomes a LicenseType, and its nested "availability" object is handed to AvailabilityItem.parse.
 * An instance built with only a version acts as the registered creator, and create returns a new,
 * filled instance, or null when the JSON cannot be read.
 */
package fi.solnotec.template.settingmodel;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseItem extends SettingItem implements SettingItemCreator
{
	protected static final String TAG = LicenseItem.class.getSimpleName();

	protected static final String TYPE = "type";

	/**
	 * Stays TRIAL in an instance built through the version-only constructor.
	 */
	protected LicenseType mLicenseType = LicenseType.TRIAL;
	protected AvailabilityItem mAvailabilityItem = null;

	public static enum LicenseType
	{
		TRIAL("trial"), PAID("paid");
		private String mType;

		private LicenseType(String type)
		{
			mType = type;
		}

		public String getValue()
		{
			return mType;
		}

		/**
		 * Matches the exact lower-case value, so "trial" gives TRIAL, while "Trial", an unknown
		 * word or null gives null.
		 */
		public static LicenseType fromString(String type)
		{
			for (LicenseType lt : LicenseType.values())
			{
				if (lt.getValue().equals(type))
				{
					return lt;
				}
			}

			return null;
		}
	}

	public LicenseItem(String version)
	{
		super(version);
	}

	public LicenseItem(String version, LicenseType licenseType, AvailabilityItem availabilityItem)
	{
		super(version);
		mLicenseType = licenseType;
		mAvailabilityItem = availabilityItem;
	}

	public LicenseType getLicenseType()
	{
		return mLicenseType;
	}

	public AvailabilityItem getAvailabilityItem()
	{
		return mAvailabilityItem;
	}

	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{
		AvailabilityItem availabilityItem = null;
		LicenseType licenseType;

		JSONObject licenseObj = null, availabilityObj = null;
		try
		{
			licenseObj = data.getJSONObject(LICENSE_OBJECT);
			availabilityObj = licenseObj.getJSONObject(AVAILABILITY_OBJECT);
			availabilityItem = AvailabilityItem.parse(versionKey, availabilityObj);

			String type = licenseObj.getString(TYPE);
			licenseType = LicenseType.fromString(type);
			// An unrecognised type such as "premium" is not an error; it falls back to TRIAL.
			if (licenseType == null)
			{
				licenseType = LicenseType.TRIAL;
			}
		} catch (JSONException e)
		{
			// Which lookup threw is known from which local is still null; a missing "type" key
			// leaves both objects set, so only the stack trace is printed.
			if (licenseObj == null)
			{
				Logger.logE(TAG, "Create LicenseItem failed, could not access " + LICENSE_OBJECT);
			}
			else if (availabilityObj == null)
			{
				Logger.logE(TAG, "Create LicenseItem failed, could not access " + AVAILABILITY_OBJECT);
			}
			e.printStackTrace();
			return null;
		}

		return new LicenseItem(versionKey, licenseType, availabilityItem);
	}
}
