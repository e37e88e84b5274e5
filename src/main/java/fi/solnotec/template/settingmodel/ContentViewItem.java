/*
 * Parses a "contentView" JSON object into a list of non-empty item strings plus a text color and a
 * title background color. create unwraps "contentView" from the version data and hands it to the
 * static parse, which GalleryScreenItem also calls directly on its own nested object. Colors
 * default when absent; a missing items array or a rejected color makes parse log and return null.
 */
package fi.solnotec.template.settingmodel;

import android.util.Log;

import fi.solnotec.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentViewItem extends SettingItem implements SettingItemCreator
{
	protected static final String TAG = ContentViewItem.class.getSimpleName();
	protected static final String ITEMS = "items";
	protected static final String TITLE_BACKGROUND_RGBA_COLOR = "titleBackgroundRGBAColor";
	
	/**
	 * Stays null for items built with the version-only constructor.
	 */
	protected ArrayList<String> mItems = null;

	protected int mTextColor;

	protected int mTitleBackgroundColor;

	public ContentViewItem(String version)
	{
		super(version);
	}

	public ContentViewItem(String version,  ArrayList<String> items, int textColor, int titleBackgroundColor)
	{
		super(version);
		mItems = items;
		mTextColor = textColor;
        mTitleBackgroundColor = titleBackgroundColor;
	}

    /** Returns a list of Strings of content view items - can be text or some representative of an object */
	public ArrayList<String> getItems()
	{
		return mItems;
	}

	public int getTextColor()
	{
		return mTextColor;
	}

	public int getTitleBackgroundColor()
	{
		return mTitleBackgroundColor;
	}


	@Override
	public SettingItem create(String versionKey, JSONObject data)
	{
        JSONObject contentViewObj = null;
        try{
            contentViewObj = data.getJSONObject("contentView");
        }
        catch(JSONException e){
            Logger.logE(TAG, "Create ContentViewItem failed, JSON data missing contentView");
            e.printStackTrace();

            return null;
        }

        return parse(versionKey, contentViewObj);
	}

    public static ContentViewItem parse(String versionKey, JSONObject data){

        // Stays null unless every step succeeds, so parse returns null rather than throwing on bad
        // input.
        ContentViewItem item = null;
        JSONArray itemsArray = null;
        ArrayList<String> contentItems = new ArrayList<String>();
        String titleBackgroundRGBAColor = null;

        int textColor;
        int titleBackgroundColor;

        try
        {
            // The items array is required: getJSONArray throws JSONException when it is missing or
            // not an array.
            itemsArray = data.getJSONArray(ITEMS);

            String textRGBAColor = data.optString("textRGBAColor");
            // optString yields an empty string for a missing key and the text "null" is handled
            // the same way; both take the default instead of failing the parse.
            if (textRGBAColor.equals("null") || textRGBAColor.isEmpty()) {
                // if no text color is defined, use a hardcoded default to avoid null values
                textRGBAColor = "#ffffffff";
                Log.w(TAG, "Using default, JSON item data for contentView missing valid textRGBAColor");
            }
            textColor = parseRGBAColor(textRGBAColor);

            titleBackgroundRGBAColor = data.optString(TITLE_BACKGROUND_RGBA_COLOR);
            if (titleBackgroundRGBAColor.equals("null") || titleBackgroundRGBAColor.isEmpty()) {
                // if no title background color is defined, use a hardcoded default to avoid null values
                titleBackgroundRGBAColor = "#000000ff";
                Log.w(TAG, "Using default, JSON item data for contentView missing valid titleBackgroundRGBAColor");
            }
            titleBackgroundColor = parseRGBAColor(titleBackgroundRGBAColor);

            Logger.logD(TAG, "Content item array parsed, length: " + itemsArray.length());
            // collect the non-empty items
            for (int i = 0; i < itemsArray.length(); i++)
            {
                String contentItem = itemsArray.getString(i);

                Logger.logD(TAG, "i=" + i + ", " + contentItem);

                // Empty strings are dropped, so the list can be shorter than the array: ["a", "",
                // "b"] gives ["a", "b"].
                if (contentItem != null && !contentItem.isEmpty()){
                    contentItems.add(contentItem);
                }
            }

            item = new ContentViewItem(versionKey, contentItems, textColor, titleBackgroundColor);
        }
        catch (JSONException e)
        {
            // A null itemsArray means the array lookup failed; otherwise an element read inside
            // the loop threw.
            if(itemsArray == null){
                Logger.logE(TAG, "Create ContentViewItem failed, JSON item data missing items");
            } else {
                Logger.logE(TAG, "Create ContentViewItem failed when parsing items");
            }

            e.printStackTrace();
        }
        catch (IllegalArgumentException e){
            // titleBackgroundRGBAColor is set only after the text color parses, so null here means
            // the text color was the rejected one.
            if(titleBackgroundRGBAColor == null){
                Logger.logE(TAG, "Create ContentViewItem failed, textRGBAColor: " + e.getMessage());
            } else {
                Logger.logE(TAG, "Create ContentViewItem failed, titleBackgroundRGBAColor: " + e.getMessage());
            }

            e.printStackTrace();
        }

        return item;
    }
}
