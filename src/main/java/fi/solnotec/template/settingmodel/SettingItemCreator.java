package fi.solnotec.template.settingmodel;

import org.json.JSONObject;

// Interface for creating setting items from given JSON source.
public interface SettingItemCreator
{
	/**
	 * Receives the whole version object, not only the value under the creator's own key.
	 */
	public SettingItem create(String versionKey, JSONObject data);
}
