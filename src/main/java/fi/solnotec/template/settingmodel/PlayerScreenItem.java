/*
 * Reads the "playerScreen" object in a version's JSON and passes its "topBarView" object to
 * TopBarViewItem.parse, keeping the result for the player screen. The version-only instance is the
 * registered creator, and create returns a new item, or null if either object is missing.
 */
package fi.solnotec.template.settingmodel;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerScreenItem extends SettingItem implements SettingItemCreator
{

	protected TopBarViewItem mTopBarViewItem = null;

	public PlayerScreenItem(String version)
	{
		super(version);
	}

	public PlayerScreenItem(String version, TopBarViewItem topBarViewItem)
	{
		super(version);
		mTopBarViewItem = topBarViewItem;
	}

	public TopBarViewItem getTopBarViewItem()
	{
		return mTopBarViewItem;
	}

	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{
		TopBarViewItem topBarViewItem = null;

		JSONObject playerScreenObj = null;
		JSONObject topBarViewObj = null;
		try
		{
			playerScreenObj = data.getJSONObject(PLAYER_SCREEN_OBJECT);
			topBarViewObj = playerScreenObj.getJSONObject(TOPBAR_VIEW_OBJECT);
			topBarViewItem = TopBarViewItem.parse(versionKey, topBarViewObj);
		} catch (JSONException e)
		{
			// Which lookup threw is known from which local is still null.
			if (playerScreenObj == null)
			{
				Logger.logE(TAG, "Create PlayerScreenItem failed, could not access " + PLAYER_SCREEN_OBJECT);
			}
			else if (topBarViewObj == null)
			{
				Logger.logE(TAG, "Create PlayerScreenItem failed, could not access " + TOPBAR_VIEW_OBJECT);
			}
			e.printStackTrace();
			return null;
		}
		// A null returned by TopBarViewItem.parse does not stop creation; the item then holds a
		// null top bar.
		return new PlayerScreenItem(versionKey, topBarViewItem);
	}
}
