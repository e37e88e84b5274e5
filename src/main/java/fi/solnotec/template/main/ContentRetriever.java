/*
 * Fetches the gallery JSON and turns it into GalleryItem lists for an OnContentReadyListener. The
 * URL comes from the remote_json_url string resource or from the constructor argument. When the
 * base class reports a downloaded document, handleJsonReady picks a parser by the spot_app flag,
 * registers this object as its listener and starts parsing. The parser's callbacks then come back
 * here and are forwarded to the content listener with the current pending count.
 */
package fi.solnotec.template.main;

import android.content.res.Resources;

import fi.solnotec.content.JsonContent;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.json.ContentRetrieverBase;
import fi.solnotec.template.json.JsonParserBase;
import fi.solnotec.template.model.GalleryItem;

import java.util.ArrayList;

public class ContentRetriever extends ContentRetrieverBase implements JsonParserBase.OnJsonParsedListener {

    private static final String TAG = "ContentRetriever";

    public ContentRetriever() {
        Logger.logV(TAG, "ContentRetriever()");
        try {
            // If the resource is missing, the URL stays null and retrieveContent later only logs
            // an error.
            mJsonURL = MyApplication.getInstance().getResources().getString(R.string.remote_json_url);
        } catch (Resources.NotFoundException e) {
            Logger.logE(TAG, "remote_json_url NOT found");
        }
    }

    /**
     * A null argument has the same effect as a missing resource.
     */
    public ContentRetriever(String jsonUrl) {
        Logger.logV(TAG, "ContentRetriever() - jsonUrl: " + jsonUrl);
        mJsonURL = jsonUrl;
    }

    // -------------------------------------------------------------------------------------------
    //	Overwritten methods
    // -------------------------------------------------------------------------------------------

    @Override
    protected boolean handleJsonReady(JsonContent context) {
        Logger.logF();

        JsonParserBase parser;

        // A new parser is created for each downloaded document, SpotContentJsonParser when the
        // spot_app flag is set and JsonParser otherwise.
        if (MyApplication.getInstance().getResources().getBoolean(R.bool.spot_app)){
            parser = new SpotContentJsonParser();
        } else {
            parser = new JsonParser();
        }
        parser.setJsonParsedListener(this);
        // Parsing is asynchronous, so this method returns true before any item has been parsed.
        parser.parseContent(context.getJsonObject());

        return true;
    }

    // -------------------------------------------------------------------------------------------
    //	Implementation of JsonParserBase.OnJsonParsedListener
    // -------------------------------------------------------------------------------------------

    @Override
    public void onJsonParsed(ArrayList<GalleryItem> itemList) {
        Logger.logV(TAG, "onJsonParsed()");
        Logger.logD(TAG, "Items count: " + itemList.size());

    	if (mContentReadyListener != null) {
            // The count sent is the one at the time parsing ends, which already excludes this
            // response and may include requests made since.
            mContentReadyListener.onContentReady(itemList, mRemainingContentCount);
    	}
    }

    @Override
    public void onJsonObjectParsed(GalleryItem gItem) {
        Logger.logV(TAG, "onGalleryItemParsed()");

        if (mContentReadyListener != null) {
            // Single items are forwarded as the parser reports them, separately from the full
            // list.
            mContentReadyListener.onContentItemReady(gItem);
        }
    }
}
