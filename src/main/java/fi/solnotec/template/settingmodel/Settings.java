/*
 * Holds parsed setting items grouped by version key, such as the lists made by
 * SettingItem.parseSettingKey, and offers typed lookups into the SUPPORTED_VERSION_KEY group. Each
 * typed getter finds the first item whose runtime class simple name matches, checks and casts it,
 * and returns null when the version list or a matching item is absent. The gallery and player
 * screen getters reach one level deeper and return the view item held by that screen item.
 */
package fi.solnotec.template.settingmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// class holding application settings
public class Settings
{
	/**
	 * Keyed by version string, with the lists exactly as passed to addSettings.
	 */
	protected Map<String, ArrayList<SettingItem>> mSettings = new HashMap<String, ArrayList<SettingItem>>();

	public void addSettings(String key, ArrayList<SettingItem> items)
	{
		// Replaces any list already stored under the same key rather than merging the two.
		mSettings.put(key, items);
	}

	public ArrayList<SettingItem> getSettings(String key)
	{
		return mSettings.get(key);
	}

	/**
	 * Matching is by simple class name, so a subclass of the wanted class does not match and only
	 * the first item of that class is returned; a null name throws NullPointerException.
	 */
	public SettingItem getSettingItem(String key, String itemClassSimpleName)
	{
		ArrayList<SettingItem> settingItems = mSettings.get(key);
		if (settingItems != null)
		{
			Iterator<SettingItem> iterator = settingItems.iterator();
			while (iterator.hasNext())
			{
				SettingItem settingItem = iterator.next();
				if (itemClassSimpleName.equals(settingItem.getClass().getSimpleName()))
				{
					return settingItem;
				}
			}
		}
		return null;
	}

	// gets the id from settings
	public String getId()
	{
		String id = null;
		// Only the SUPPORTED_VERSION_KEY group is searched by every typed getter, so items stored
		// under another version are never returned by them.
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, IdItem.class.getSimpleName());
		// The instanceof check also guards against a different class that shares the same simple
		// name.
		if (settingItem != null && settingItem instanceof IdItem)
		{
			IdItem idItem = (IdItem) settingItem;
			id = idItem.getId();
		}
		return id;
	}

	// gets the authentication item from settings
	public AuthenticationItem getAuthenticationItem()
	{
		AuthenticationItem authenticationItem = null;
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, AuthenticationItem.class.getSimpleName());
		if (settingItem != null && settingItem instanceof AuthenticationItem)
		{
			authenticationItem = (AuthenticationItem) settingItem;
		}
		return authenticationItem;
	}

	// gets the license item from settings
	public LicenseItem getLicenseItem()
	{
		LicenseItem licenseItem = null;
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, LicenseItem.class.getSimpleName());
		if (settingItem != null && settingItem instanceof LicenseItem)
		{
			licenseItem = (LicenseItem) settingItem;
		}
		return licenseItem;
	}

	public SplashScreenItem getSplashScreenItem()
	{
		SplashScreenItem splashScreenItem = null;
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, SplashScreenItem.class.getSimpleName());
		if (settingItem != null && settingItem instanceof SplashScreenItem)
		{
			splashScreenItem = (SplashScreenItem) settingItem;
		}
		return splashScreenItem;
	}

	public AboutScreenItem getAboutScreenItem()
	{
		AboutScreenItem aboutScreenItem = null;
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, AboutScreenItem.class.getSimpleName());
		if (settingItem != null && settingItem instanceof AboutScreenItem)
		{
			aboutScreenItem = (AboutScreenItem) settingItem;
		}
		return aboutScreenItem;
	}

	public TopBarViewItem getGalleryScreenTopBarViewItem()
	{
		TopBarViewItem topBarViewItem = null;
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, GalleryScreenItem.class.getSimpleName());
		if (settingItem != null && settingItem instanceof GalleryScreenItem)
		{
			GalleryScreenItem galleryScreenItem = (GalleryScreenItem) settingItem;
			topBarViewItem = galleryScreenItem.getTopBarViewItem();
		}
		return topBarViewItem;
	}

	public ContentViewItem getGalleryScreenContentViewItem()
	{
		ContentViewItem contentViewItem = null;
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, GalleryScreenItem.class.getSimpleName());
		if (settingItem != null && settingItem instanceof GalleryScreenItem)
		{
			GalleryScreenItem galleryScreenItem = (GalleryScreenItem) settingItem;
			contentViewItem = galleryScreenItem.getContentViewItem();
		}
		return contentViewItem;
	}

	public TopBarViewItem getPlayerScreenTopBarViewItem()
	{
		TopBarViewItem topBarViewItem = null;
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, PlayerScreenItem.class.getSimpleName());
		if (settingItem != null && settingItem instanceof PlayerScreenItem)
		{
			PlayerScreenItem playerScreenItem = (PlayerScreenItem) settingItem;
			// A PlayerScreenItem built while TopBarViewItem.parse returned null holds a null top
			// bar, so callers get null here in that case too.
			topBarViewItem = playerScreenItem.getTopBarViewItem();
		}
		return topBarViewItem;
	}

	// gets the download item from settings
	public DownloadItem getDownloadItem()
	{
		DownloadItem downloadItem = null;
		SettingItem settingItem = getSettingItem(SettingItem.SUPPORTED_VERSION_KEY, DownloadItem.class.getSimpleName());
		if (settingItem != null && settingItem instanceof DownloadItem)
		{
			downloadItem = (DownloadItem) settingItem;
		}
		return downloadItem;
	}
}
