package fi.solnotec.content;

import org.json.JSONObject;

/**
 * Reads optional JSON values with defaults.
 */
public class JSONUtil {

	/** The string under the key, or def when the key is missing. */
	public static String parseString(JSONObject json, String key, String def) {
		return json.has(key) ? json.optString(key, def) : def;
	}

	/** The number under the key, or def when the key is missing or not a number. */
	public static float parseFloat(JSONObject json, String key, float def) {
		return (float) json.optDouble(key, def);
	}
}
