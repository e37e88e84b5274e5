package fi.solnotec.template.json;

import android.os.AsyncTask;

import fi.solnotec.log.Logger;
import fi.solnotec.template.model.GalleryItem;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parses a JSONObject on an AsyncTask worker thread, then hands the result back on the UI thread.
 */
abstract public class JsonParserBase {
    private static final String TAG = "JsonParserBase";

    public final static String LANGUAGE = "language";

    protected OnJsonParsedListener mJsonParsedListener = null;
    /**
     * Every task reads this shared field rather than its own copy. doParse() sees whatever the
     * most recent parseContent() call stored.
     */
    protected Map<String, String> mParams = null;

    public JsonParserBase() {
        Logger.logV(TAG, "JsonParserBase()");
    }

    // --------------------------------------------------------------------------------------------
    //	Public methods
    // --------------------------------------------------------------------------------------------

    public void setJsonParsedListener(OnJsonParsedListener listener) {
        mJsonParsedListener = listener;
    }

    public void parseContent(JSONObject json) {
        Logger.logV(TAG, "parseContent()");

        // For a null object no task is started. postParse() is then never called and the listener
        // never hears back.
        if (json != null) {
            // Cleared so that params from an earlier call are not reused by this parse.
            mParams = null;
            // A fresh task is needed for every call because an AsyncTask instance can be executed
            // only once.
            JsonParsingTask task = new JsonParsingTask();
            // AsyncTask.execute() must be called from the UI thread.
            task.execute(json);
        } else {
            Logger.logE(TAG, "parseContent() - content is null");
        }
    }

    public void parseContent(JSONObject json, Map<String, String> params) {
        Logger.logV(TAG, "parseContent()");

        if (json != null) {
            mParams = params;
            JsonParsingTask task = new JsonParsingTask();
            task.execute(json);
        } else {
            Logger.logE(TAG, "parseContent() - content is null");
        }
    }

    // --------------------------------------------------------------------------------------------
    //	Interfaces for communicating with different PARSEing tasks
    // --------------------------------------------------------------------------------------------

    public interface OnJsonParsedListener {
        public void onJsonParsed(ArrayList<GalleryItem> itemList);
        public void onJsonObjectParsed(GalleryItem gItem);
    }

    // --------------------------------------------------------------------------------------------
    //	Abstract methods
    // --------------------------------------------------------------------------------------------

    /**
     * Do maximum amount of HEAVY parsing work here. This method is called by the parsing
     * thread to ensure that the parsing has been done when "postParse()" method is called by Android.
     */
    abstract public ArrayList<GalleryItem> doParse(JSONObject jsonObject);

    /**
     * Do UI related work here. This method is called in UI thread after parsing has been done.
     */
    abstract public void postParse(ArrayList<GalleryItem> itemList);

    // --------------------------------------------------------------------------------------------
    //	Private class for parsing the received JSON message in different thread
    // --------------------------------------------------------------------------------------------

    private class JsonParsingTask extends AsyncTask<JSONObject, Void, ArrayList<GalleryItem>> {
        @Override
        protected ArrayList<GalleryItem> doInBackground(JSONObject... params) {
            Logger.logV(TAG, "doInBackground()");

            // Only the first argument is parsed. parseContent() always passes exactly one.
            JSONObject jsonMessage = params[0];

            // Call doParse for HEAVY background parsing work...
            return doParse(jsonMessage);
        }

        /**
         * Runs on the UI thread and passes doParse()'s result unchanged to postParse(), null
         * included.
         */
        @Override
        protected void onPostExecute(ArrayList<GalleryItem> itemList) {
            // Call postParse to post the tasks that needs to be done in UI thread...
            postParse(itemList);
        }
    }
}
