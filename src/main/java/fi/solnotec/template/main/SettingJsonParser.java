/*
 * Turns a settings JSON object into SettingItem lists. doParse walks the top-level keys and
 * handles only "v1": it parses that object with SettingItem.parseSettingKey, stores the result in
 * the application's settings under that key and returns the list. postParse hands a list to the
 * listener held by the base class.
 */
package fi.solnotec.template.main;

import fi.solnotec.log.Logger;
import fi.solnotec.template.json.SettingJsonParserBase;
import fi.solnotec.template.settingmodel.SettingItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SettingJsonParser extends SettingJsonParserBase {

    private static final String TAG = SettingJsonParser.class.getSimpleName();

    public SettingJsonParser() {
        super();
        Logger.logF();
    }

    @Override
    public void postParse(ArrayList<SettingItem> settingArray) {
        Logger.logF();
        Logger.logD(TAG, "Listener: " + mSettingJsonParsedListener);

        if (mSettingJsonParsedListener != null) {
            mSettingJsonParsedListener.onSettingJsonParsed(settingArray);
        }
    }

    @Override
    public ArrayList<SettingItem> doParse(JSONObject jsonObject) {
        Logger.logD(TAG, "doParse(): Start parsing");
        // Stays null when there is no "v1" key or its value is not an object.
        ArrayList<SettingItem> settingArray = null;

        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Logger.logD(TAG, "- key: " + key);

            if (key.equals("v1") == true) {
                JSONObject v1Obj = jsonObject.optJSONObject(key);
                if (v1Obj != null) {
                    settingArray = SettingItem.parseSettingKey(key, v1Obj);
                    MyApplication.getInstance().getSettings().addSettings(key, settingArray);
                } else {
                    // Reached when "v1" exists but optJSONObject returns null, i.e. its value is
                    // not a JSON object.
                    Logger.logW(TAG, "UI setting key " + key + " not found.");
                }
            }
        }
        return settingArray;
    }
}
