/*
 * Turns the "msg" string in a version's JSON into a MessageItem. The version-only instance acts as
 * the registered creator, and create returns a new item holding the text, or null when the key is
 * missing.
 */
package fi.solnotec.template.settingmodel;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem extends SettingItem implements SettingItemCreator
{
	protected static final String TAG = MessageItem.class.getSimpleName();

	protected String mMsg;

	public MessageItem(String version)
	{
		super(version);
	}

	public MessageItem(String version, String msg)
	{
		super(version);
		mMsg = msg;
	}

	public String getMessage()
	{
		return mMsg;
	}

	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{
		String msg;
		try
		{
			msg = data.getString(MESSAGE_ITEM);
		} catch (JSONException e)
		{
			Logger.logE(TAG, "Create MessageItem failed, JSON item data missing " + MESSAGE_ITEM);
			e.printStackTrace();
			return null;
		}
		return new MessageItem(versionKey, msg);
	}
}
