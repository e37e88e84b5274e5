package fi.solnotec.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that reads itself from and writes itself to a JSON object.
 */
public interface JSONObjectSerializable {
	void parseJSON(JSONObject json) throws JSONException;

	JSONObject serializeJSON() throws JSONException;
}
