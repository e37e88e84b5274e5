/*
 * Reads the required "authenticationUrl" string from a settings JSON object into an item that
 * exposes it through a getter.
 */
package fi.solnotec.template.settingmodel;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationItem extends SettingItem implements SettingItemCreator
{
	protected static final String TAG = AuthenticationItem.class.getSimpleName();

	protected String mAuthenticationUrl;

	public AuthenticationItem(String version)
	{
		super(version);
	}

	public AuthenticationItem(String version, String authenticationUrl)
	{
		super(version);
		mAuthenticationUrl = authenticationUrl;
	}

	public String getAuthenticationUrl()
	{
		return mAuthenticationUrl;
	}

	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{
		SettingItem item = null;

		String authenticationUrl = "";

		try
		{
			// getString throws when the key is missing; the failure is then logged and create
			// returns null instead of an item.
			authenticationUrl = data.getString("authenticationUrl");
			item = new AuthenticationItem(versionKey, authenticationUrl);
		}
		catch (JSONException e)
		{
			Logger.logE(TAG, "Create AuthenticationItem failed, JSON item data missing authenticationUrl");
			e.printStackTrace();
		}

		return item;
	}
}
