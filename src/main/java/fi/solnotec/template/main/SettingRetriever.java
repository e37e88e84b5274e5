/*
 * Fetches settings JSON from a URL, by default the spot_base_url string resource, and passes it
 * through SettingJsonParser. When the base class reports content ready, handleJsonReady creates a
 * parser with this object as its listener. onSettingJsonParsed then forwards the items and
 * mRemainingSettingCount to mSettingReadyListener.
 */
package fi.solnotec.template.main;

import android.content.res.Resources;

import fi.solnotec.content.JsonContent;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.json.SettingJsonParserBase;
import fi.solnotec.template.json.SettingRetrieverBase;
import fi.solnotec.template.settingmodel.SettingItem;

import java.util.ArrayList;

public class SettingRetriever extends SettingRetrieverBase implements
        SettingJsonParserBase.OnSettingJsonParsedListener {

    private static final String TAG = SettingRetriever.class.getSimpleName();

    public SettingRetriever() {
        super();
        Logger.logF();
        try {
            mJsonURL = MyApplication.getInstance().getResources().getString(R.string.spot_base_url);
        } catch (Resources.NotFoundException e) {
            Logger.logE(TAG, "remote_json_url NOT found");
        }
    }

    public SettingRetriever(String jsonURL) {
        super();
        Logger.logF();
        mJsonURL = jsonURL;
    }

    @Override
    protected boolean handleJsonReady(JsonContent content) {
        Logger.logF();

        SettingJsonParser parser = new SettingJsonParser();
        parser.setSettingJsonParsedListener(this);
        parser.parseSettings(content.getJsonObject());

        // Returns true whatever the parse result; the outcome reaches the caller only through the
        // listener.
        return true;
    }

    @Override
    public void onSettingJsonParsed(ArrayList<SettingItem> settings) {
        Logger.logD(TAG, "onSettingJsonParsed - Items count: " + settings.size());
        if (mSettingReadyListener != null)
            mSettingReadyListener.onSettingsReady(settings, mRemainingSettingCount);
    }
}
