package fi.solnotec.template.json;

import android.os.AsyncTask;

import fi.solnotec.log.Logger;
import fi.solnotec.template.settingmodel.SettingItem;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Settings counterpart of JsonParserBase. It parses on an AsyncTask worker thread and delivers the
 * result on the UI thread.
 */
abstract public class SettingJsonParserBase {

    private static final String TAG = SettingJsonParserBase.class.getSimpleName();

    public final static String LANGUAGE = "language";

    protected OnSettingJsonParsedListener mSettingJsonParsedListener = null;
    /**
     * Shared by all tasks, not copied per task. doParse() reads the params of the latest
     * parseSettings() call, even if that call came after its own task started.
     */
    protected Map<String, String> mParams = null;

    public SettingJsonParserBase() {
        Logger.logF();
    }

    // --------------------------------------------------------------------------------------------
    //	Public methods
    // --------------------------------------------------------------------------------------------

    public void setSettingJsonParsedListener(OnSettingJsonParsedListener listener) {
        mSettingJsonParsedListener = listener;
    }

    public void parseSettings(JSONObject settings) {
        Logger.logF();

        // With null settings nothing runs, so neither postParse() nor the listener is ever called.
        if (settings != null) {
            // Reset so that params left by an earlier two-argument call are not applied to this
            // parse.
            mParams = null;
            // A new task per call, because an AsyncTask instance cannot be executed twice.
            JsonParsingTask task = new JsonParsingTask();
            // Must be called from the UI thread, as AsyncTask requires.
            task.execute(settings);
        } else {
            Logger.logE(TAG, "parseSettings() - settings is null");
        }
    }

    public void parseSettings(JSONObject settings, Map<String, String> params) {
        Logger.logF();

        if (settings != null) {
            mParams = params;
            JsonParsingTask task = new JsonParsingTask();
            task.execute(settings);
        } else {
            Logger.logE(TAG, "parseSettings() - settings is null");
        }
    }

    // --------------------------------------------------------------------------------------------
    //	Interfaces for communicating with different PARSEing tasks
    // --------------------------------------------------------------------------------------------

    public interface OnSettingJsonParsedListener {
        public void onSettingJsonParsed(ArrayList<SettingItem> itemList);
    }

    // --------------------------------------------------------------------------------------------
    //	Abstract methods
    // --------------------------------------------------------------------------------------------

    /**
     * Do maximum amount of HEAVY parsing work here. This method is called by the parsing
     * thread to ensure that the parsing has been done when "postParse()" method is called by Android.
     */
    abstract public ArrayList<SettingItem> doParse(JSONObject jsonObject);

    /**
     * Do UI related work here. This method is called in UI thread after parsing has been done.
     */
    abstract public void postParse(ArrayList<SettingItem> itemList);

    // --------------------------------------------------------------------------------------------
    //	Private class for parsing the received JSON message in different thread
    // --------------------------------------------------------------------------------------------

    private class JsonParsingTask extends AsyncTask<JSONObject, Void, ArrayList<SettingItem>> {
        @Override
        protected ArrayList<SettingItem> doInBackground(JSONObject... params) {
            Logger.logF();

            // execute() is always given one object, so only params[0] is used.
            JSONObject jsonMessage = params[0];

            // Call doParse for HEAVY background parsing work...
            return doParse(jsonMessage);
        }

        /**
         * Called on the UI thread with exactly what doParse() returned, which may be null.
         */
        @Override
        protected void onPostExecute(ArrayList<SettingItem> itemList) {
            // Call postParse to post the tasks that needs to be done in UI thread...
            postParse(itemList);
        }
    }
}
