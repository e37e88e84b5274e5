/*
 * Wraps one flag from the settings JSON that tells whether downloading is allowed.
 */
package fi.solnotec.template.settingmodel;

import org.json.JSONObject;

public class DownloadItem extends SettingItem implements SettingItemCreator
{
	protected boolean mAllowDownload = false;

	public DownloadItem(String version)
	{
		super(version);
	}

	public DownloadItem(String version, boolean allowDownload)
	{
		super(version);
		mAllowDownload = allowDownload;
	}

	public boolean isDownloadAllowed()
	{
		return mAllowDownload;
	}

	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{
		// A missing key gives false, so create neither fails nor returns null.
		boolean allowDownload = data.optBoolean("allowDownload");
		return new DownloadItem(versionKey, allowDownload);
	}
}
