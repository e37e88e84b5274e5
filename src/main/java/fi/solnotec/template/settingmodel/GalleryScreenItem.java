/*
 * Builds a gallery screen setting from the "galleryScreen" JSON object by parsing its nested
 * "contentView" and "topBarView" objects with those classes' static parse methods. A JSONException
 * while reaching these objects is logged and create returns null.
 */
package fi.solnotec.template.settingmodel;

import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryScreenItem extends SettingItem implements SettingItemCreator
{
	protected ContentViewItem mContentViewItem = null;

	protected TopBarViewItem mTopBarViewItem = null;

	public GalleryScreenItem(String version)
	{
		super(version);
	}

	public GalleryScreenItem(String version, ContentViewItem contentViewItem, TopBarViewItem topBarViewItem)
	{
		super(version);

		mContentViewItem = contentViewItem;
		mTopBarViewItem = topBarViewItem;
	}

	public ContentViewItem getContentViewItem()
	{
		return mContentViewItem;
	}

	public TopBarViewItem getTopBarViewItem()
	{
		return mTopBarViewItem;
	}

	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{
        JSONObject galleryScreenObj = null;
        JSONObject contentViewObj = null;
        JSONObject topBarViewObj = null;

		try
		{
            galleryScreenObj = data.getJSONObject("galleryScreen");

            contentViewObj = galleryScreenObj.getJSONObject("contentView");
			// ContentViewItem.parse returns null instead of throwing when its items or colors are
			// bad, so the gallery item can still be built with a null content view.
			ContentViewItem contentViewItem = ContentViewItem.parse(versionKey, contentViewObj);

            topBarViewObj = galleryScreenObj.getJSONObject("topBarView");
			TopBarViewItem topBarViewItem = TopBarViewItem.parse(versionKey, topBarViewObj);

			return new GalleryScreenItem(versionKey, contentViewItem, topBarViewItem);
		}
		catch (JSONException e)
		{
            // The locals are assigned in nesting order, so the first one still null identifies
            // which lookup failed.
            if(galleryScreenObj == null) {
                Logger.logE(TAG, "Create GalleryScreenItem failed, could not access galleryScreen");
            } else if (contentViewObj == null) {
                Logger.logE(TAG, "Create GalleryScreenItem failed, could not access contentView");
            } else if (topBarViewObj == null) {
                Logger.logE(TAG, "Create GalleryScreenItem failed, could not access topBarView");
            }

			e.printStackTrace();
		}
		return null;
	}
}
