package fi.solnotec.template.main;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the playback-control state: one GET request whose response body is a JSON object.
 * Call it off the main thread.
 */
public class PCJSONParser {
    private static final String TAG = PCJSONParser.class.getSimpleName();

    /**
     * @return The response as a JSON object. When the request fails or the body is not a JSON
     *         object, the error is logged and an empty object is returned, so the caller's
     *         JSONException handling covers it.
     */
    public JSONObject getJSONFromUrl(String url) {
        Logger.logD(TAG, "GET " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            InputStream in = connection.getInputStream();
            try {
                return new JSONObject(new String(FileUtils.readFully(in), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.logE(TAG, "Request failed: " + url, e);
        } catch (JSONException e) {
            Logger.logE(TAG, "Response is not a JSON object: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new JSONObject();
    }
}
