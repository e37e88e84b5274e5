package fi.solnotec.template.main;

import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.json.ContentRetrieverBase;
import fi.solnotec.template.json.SettingRetrieverBase;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.PhotoItem;
import fi.solnotec.template.model.VideoItem;
import fi.solnotec.template.settingmodel.AuthenticationItem;
import fi.solnotec.template.settingmodel.ContentViewItem;
import fi.solnotec.template.settingmodel.GalleryScreenItem;
import fi.solnotec.template.settingmodel.IdItem;
import fi.solnotec.template.settingmodel.ResponseTypeItem;
import fi.solnotec.template.settingmodel.SettingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Loads Spot data in two steps: a settings request by PIN, optionally authenticated with a
 * password, then a content request built from those settings. Results go to a SpotContentListener.
 */
public class SpotJsonContentLoader {

    /** Tag for logging. */
    private static final String TAG = SpotJsonContentLoader.class.getSimpleName();

    private static final String JSON_EXT = ".json";
    private static final String QUESTION_MARK = "?";
    private static final String AMPERSAND = "&";

    /**
     * May stay null. Every callback checks it, so without a listener the results are dropped.
     */
    protected SpotContentListener mListener;

    public interface SpotContentListener {
        enum ErrorType { INVALID_PIN, SETTINGS_ERROR, CONTENT_ERROR }
        void onSpotContentReady();
        void onSpotContentError(ErrorType errorType);
        void onSpotContentAuthenticate();
    }

    /** Resources for getting to access resources/strings. */
    protected Resources mAppResources = MyApplication.getInstance().getResources();
    /** Content retriever for fetching content. */
    protected ContentRetriever mContentRetriever = null;
    /** Setting retriever for fetching settings. */
    protected SettingRetriever mSettingRetriever = null;

    /** Enum class so we know where in the querying process we are. */
    protected enum SpotQueryType { NONE, SETTINGS, AUTHENTICATED_SETTINGS, CONTENT, AUTHENTICATED_CONTENT }
    /**
     * Set just before each settings or content retrieval and read back in the settings callback.
     * That callback is the only place that tells the plain flow from the authenticated one.
     */
    protected SpotQueryType mLastSpotQueryType = SpotQueryType.NONE;

    /** Holds current PIN. */
    protected String mCurrentPin;
    /** Holds current password, not stored/set in MyApplication settings. */
    protected String mCurrentPassword;
    /** Holds the authentication URL, which the authenticated settings replace in the settings. */
    protected String mCurrentAuthenticateUrl;

    public void setSpotContentListener(SpotContentListener listener) {
        mListener = listener;
    }

    /**
     * Attempt to load Spot JSON content to application.
     * @param spotPin   Spot PIN.
     */
    public void loadSpotJsonContent(String spotPin) {
        // Kept because the settings callback later needs the PIN, both for the IdItem it stores
        // and for the authenticated content URL.
        mCurrentPin = spotPin;
        SettingsLoaderTask settingsLoaderTask = new SettingsLoaderTask();
        settingsLoaderTask.execute(spotPin);
    }

    /**
     * Attempt to load Spot authenticated JSON content to application.
     * @param spotPin       Spot PIN.
     * @param spotPassword  Spot password.
     */
    public void loadSpotAuthenticatedJsonContent(String spotPin, String spotPassword) {
        mCurrentPin = spotPin;
        mCurrentPassword = spotPassword;

        // Take base/authentication URL from settings
        AuthenticationItem authenticationItem = MyApplication.getInstance().getSettings().getAuthenticationItem();
        // Without an AuthenticationItem the failure is only logged and the listener is never
        // notified.
        if (authenticationItem != null) {
            String authenticateUrl = authenticationItem.getAuthenticationUrl();
            mCurrentAuthenticateUrl = authenticateUrl;
            AuthenticatedSettingsLoaderTask authenticatedSettingsLoaderTask = new AuthenticatedSettingsLoaderTask();
            authenticatedSettingsLoaderTask.execute(authenticateUrl, spotPin, spotPassword);
        } else {
            Logger.logE(TAG, "Authentication URL not found!");
        }
    }

    /** Settings retrieved listener for ready signal. */
    protected SettingRetrieverBase.OnSettingReadyListener mSettingReadyListener = new SettingRetrieverBase.OnSettingReadyListener() {
        @Override
        public void onSettingsProgress(int progress, int total) {
            // progress and total not in use
            Logger.logD(TAG, "onSettingProgress(): progress/total: " + progress + "/" + total);
        }

        @Override
        public void onSettingsReady(ArrayList<SettingItem> settingItems, int remainingSettingCount) {
            Logger.logD(TAG, "onSettingReady(): items=" + settingItems.size() + ", remainingSettingCount=" + remainingSettingCount);

            ResponseTypeItem responseTypeItem = settingsResponseTypeItem();
            if (responseTypeItem != null) {
                if (responseTypeItem.getResponseType() == ResponseTypeItem.ResponseType.SPOT) {
                    String url = null;
                    // One listener serves both flows, so the branch depends on the query type set
                    // by getSpotSettings or getSpotAuthenticatedSettings. With any other value,
                    // url stays null.
                    if (mLastSpotQueryType == SpotQueryType.SETTINGS) {
                        // Add PIN json element to settings so it is stored e.g. for spot setting retrieve
                        addCurrentPinToSettings();
                        // The plain flow uses the first ".json" entry of the first gallery
                        // screen's content view, or null if there is none.
                        url = getFirstJsonItemFromContentView();
                        mLastSpotQueryType = SpotQueryType.CONTENT;
                    } else if (mLastSpotQueryType == SpotQueryType.AUTHENTICATED_SETTINGS) {
                        // The authenticated flow calls the same authentication URL for the
                        // content. PIN and password are appended as query parameters.
                        url = getSpotAuthenticatedContentUrl(mCurrentAuthenticateUrl, mCurrentPin, mCurrentPassword);
                        // getSpotAuthenticatedContentUrl has already set this value.
                        mLastSpotQueryType = SpotQueryType.AUTHENTICATED_CONTENT;
                    }

                    // An AsyncTask instance can be executed only once, so each content request
                    // gets a new task.
                    if (url != null) {
                        ContentViewItemsLoaderTask contentViewItemsLoaderTask = new ContentViewItemsLoaderTask();
                        contentViewItemsLoaderTask.execute(url);
                    } else {
                        Logger.logE(TAG, "Content URL not found from settings.");
                        if (mListener != null) {
                            mListener.onSpotContentError(SpotContentListener.ErrorType.SETTINGS_ERROR);
                        }
                    }
                } else if (responseTypeItem.getResponseType() == ResponseTypeItem.ResponseType.AUTHENTICATE) {
                    if (mListener != null) {
                        mListener.onSpotContentAuthenticate();
                    }
                }
            } else {
                // No response-type -> we assume settings file not valid
                Logger.logE(TAG, "Settings is missing RESPONSE TYPE!");
                if (mListener != null) {
                    mListener.onSpotContentError(SpotContentListener.ErrorType.SETTINGS_ERROR);
                }
            }
        }

        @Override
        public void onSettingsRetrievalError(int remainingSettingCount) {
            // Every settings retrieval failure is reported as INVALID_PIN, whatever its cause.
            Logger.logW(TAG, "onSettingsRetrievalError() - INVALID PIN: remainingSettingCount: " + remainingSettingCount);
            if (mListener != null) {
                mListener.onSpotContentError(SpotContentListener.ErrorType.INVALID_PIN);
            }
        }
    };

    /** Content retrieved listener for ready signal. */
    protected ContentRetrieverBase.OnContentReadyListener mContentReadyListener = new ContentRetrieverBase.OnContentReadyListener() {
        @Override
        public void onContentProgress(int progress, int total) {
            // progress and total not in use
            Logger.logD(TAG, "onContentProgress(): progress/total: " + progress + "/" + total);
        }

        @Override
        public void onContentItemReady(GalleryItem galleryItem) {
            // Not used with SPOT JSON parsing
        }

        @Override
        public void onContentReady(ArrayList<GalleryItem> galleryItems, int remainingContentCount) {
            Logger.logD(TAG, "onContentReady(): items=" + galleryItems.size() + ", remainingContentCount=" + remainingContentCount);
            // An empty list skips sorting and adding, but the listener still gets
            // onSpotContentReady.
            if (!galleryItems.isEmpty()) {
                // Sort by gallery item id, before filtering item types
                Collections.sort(galleryItems, new Comparator<GalleryItem>() {
                    @Override
                    public int compare(GalleryItem o1, GalleryItem o2) {
                        return Integer.compare(o1.getGalleryItemId(), o2.getGalleryItemId());
                    }
                });

                // Update application level so it can be used in other components
                for (GalleryItem galleryItem : galleryItems) {
                    // Only add video and photo items
                    if ((galleryItem instanceof VideoItem) || ((galleryItem instanceof PhotoItem))) {
                        // Appends to the application-wide gallery. Nothing here clears it, so a
                        // repeated load adds to the existing entries.
                        MyApplication.getInstance().getGallery().add(galleryItem);
                    }
                }
            }

            if (mListener != null) {
                mListener.onSpotContentReady();
            }
        }

        @Override
        public void onContentRetrievalError(int remainingContentCount) {
            Logger.logE(TAG, "onContentRetrievalError() - Failed to get content. remainingContentCount: " + remainingContentCount);

            if (mListener != null) {
                mListener.onSpotContentError(SpotContentListener.ErrorType.CONTENT_ERROR);
            }
        }
    };

    /** Loads selected spot settings. At moment it is only v1 so we are not using that section. */
    private class SettingsLoaderTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Expected params:
            // param 0  - spot pin
            if (params.length == 1) {
                String spotPin = params[0];
                if (spotPin != null) {
                    getSpotSettings(spotPin);
                } else {
                    Logger.logE(TAG, "SettingsLoaderTask called with null param.");
                }
            } else {
                Logger.logE(TAG, "SettingsLoaderTask NOT called with one (1) param: " + params.length);
            }
            return null;
        }
    }

    /** Loads selected spot settings using authentication. At moment it is only v1 so we are not using that section. */
    private class AuthenticatedSettingsLoaderTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Expected params:
            // param 0  - authentication url
            // param 1  - spot pin
            // param 2  - spot password
            if (params.length == 3) {
                String authenticateUrl = params[0];
                String spotPin = params[1];
                String spotPassword = params[2];
                if ((authenticateUrl != null) && (spotPin != null) && (spotPassword != null)) {
                    getSpotAuthenticatedSettings(authenticateUrl, spotPin, spotPassword);
                } else {
                    Logger.logE(TAG, "AuthenticatedSettingsLoaderTask called with null param.");
                }
            } else {
                Logger.logE(TAG, "AuthenticatedSettingsLoaderTask NOT called with three (3) params: " + params.length);
            }
            return null;
        }
    }

    /** Loads selected spot content items to application. */
    private class ContentViewItemsLoaderTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Expected params:
            // param 0  - content view json
            String jsonContent = params[0];
            if (jsonContent != null) {
                mContentRetriever = new ContentRetriever(jsonContent);
                mContentRetriever.setContentReadyListener(mContentReadyListener);
                mContentRetriever.retrieveContent();
            } else {
                Logger.logE(TAG, "Content view JSON content missing.");
            }
            return null;
        }
    }

    /**
     * Get Spot settings JSON.
     * @param spotPin   spot PIN
     */
    protected void getSpotSettings(String spotPin) {
        // Create default setting retriever
        if (mSettingRetriever == null) {
            mSettingRetriever = new SettingRetriever();
        }

        String settingJsonUrl = createSpotSettingJsonUrl(spotPin);
        mSettingRetriever.setSettingJsonUrl(settingJsonUrl);
        mSettingRetriever.setSettingReadyListener(mSettingReadyListener);
        // Must be set before retrieveSettings(), because the ready callback reads it.
        mLastSpotQueryType = SpotQueryType.SETTINGS;
        mSettingRetriever.retrieveSettings();
    }

    /**
     * Create Spot settings json file URL based on pin.
     * @param spotPin   spot PIN
     * @return          URL to SPOT setting json file
     */
    private String createSpotSettingJsonUrl(String spotPin) {
        // The PIN is percent-encoded, e.g. "12 34" becomes "12%2034", placed between the filename
        // start and end strings.
        String settingUrl = mAppResources.getString(R.string.spot_base_url) + mAppResources.getString(R.string.spot_settings_json_filename_start) +
                            Uri.encode(spotPin) + mAppResources.getString(R.string.spot_settings_json_filename_end);

        return settingUrl;
    }

    /**
     * Get Spot content JSON from setting v1.
     * @param spotPin   spot PIN
     */
    protected void getSpotContent(String spotPin) {
        // Takes the first content view entry as the content location, whatever its extension.
        String contentJsonUrl = getFirstContentViewItem();

        mContentRetriever = new ContentRetriever(contentJsonUrl);
        mContentRetriever.setContentReadyListener(mContentReadyListener);
        mLastSpotQueryType = SpotQueryType.CONTENT;
        mContentRetriever.retrieveContent();
    }

    /**
     * Get authenticated Spot settings JSON.
     * @param authenticateUrl   authenticate URL
     * @param spotPin           Spot PIN
     * @param spotPassword      Spot password
     */
    protected void getSpotAuthenticatedSettings(String authenticateUrl, String spotPin, String spotPassword) {
        // Create default setting retriever
        if (mSettingRetriever == null) {
            mSettingRetriever = new SettingRetriever();
        }

        // The call value selects settings or content; both requests go to the same authenticate
        // URL.
        String spotCall = mAppResources.getString(R.string.spot_authenticate_call_value_settings);
        String settingJsonUrl = createSpotAuthenticateCallUrl(authenticateUrl, spotCall, spotPin, spotPassword);

        mSettingRetriever.setSettingJsonUrl(settingJsonUrl);
        mSettingRetriever.setSettingReadyListener(mSettingReadyListener);
        mLastSpotQueryType = SpotQueryType.AUTHENTICATED_SETTINGS;
        mSettingRetriever.retrieveSettings();
    }

    /**
     * Get authenticated Spot content JSON from setting v1.
     * @param authenticateUrl   authenticate URL
     * @param spotPin           Spot PIN
     * @param spotPassword      Spot password
     */
    protected void getSpotAuthenticatedContent(String authenticateUrl, String spotPin, String spotPassword) {
        String spotCall = mAppResources.getString(R.string.spot_authenticate_call_value_content);
        String contentJsonUrl = createSpotAuthenticateCallUrl(authenticateUrl, spotCall, spotPin, spotPassword);

        mContentRetriever = new ContentRetriever(contentJsonUrl);
        mContentRetriever.setContentReadyListener(mContentReadyListener);
        mLastSpotQueryType = SpotQueryType.AUTHENTICATED_CONTENT;
        mContentRetriever.retrieveContent();
    }

    /**
     * Get URL for authenticated Spot content JSON from setting v1.
     * @param authenticateUrl   authenticate URL
     * @param spotPin           Spot PIN
     * @param spotPassword      Spot password
     */
    protected String getSpotAuthenticatedContentUrl(String authenticateUrl, String spotPin, String spotPassword) {
        String spotCall = mAppResources.getString(R.string.spot_authenticate_call_value_content);
        String contentJsonUrl = createSpotAuthenticateCallUrl(authenticateUrl, spotCall, spotPin, spotPassword);
        // Besides returning the URL, this changes the query type, even though no request is made
        // here.
        mLastSpotQueryType = SpotQueryType.AUTHENTICATED_CONTENT;
        return contentJsonUrl;
    }

    /**
     * Add current PIN to settings.
     */
    private void addCurrentPinToSettings() {
        // The IdItem is appended to the v1 list and the list is stored again. Nothing here checks
        // for an IdItem that is already present.
        ArrayList<SettingItem> settingItems = MyApplication.getInstance().getSettings().getSettings("v1");
        IdItem newIdItem = new IdItem("v1", mCurrentPin);
        settingItems.add(newIdItem);
        MyApplication.getInstance().getSettings().addSettings("v1", settingItems);
    }

    /**
     * Create URL which goes and fetches data from the web.
     * @param authenticateUrl   Base/Authentication URL
     * @param spotCall          Specifies what type of call is made: settings or content
     * @param spotPin           PIN
     * @param spotPassword      Password
     * @return URL to be used to fetch data.
     */
    private String createSpotAuthenticateCallUrl(String authenticateUrl, String spotCall, String spotPin, String spotPassword) {
        // Example: URL "A", call "C", PIN "1 2", password "p&q" give "A?" + call key + "C&" + PIN
        // key + "1%202&" + password key + "p%26q". PIN and password are encoded; the call value
        // and keys are used as they are.
        String authenticateCallUrl = authenticateUrl + QUESTION_MARK +
                                     mAppResources.getString(R.string.spot_authenticate_call) + spotCall + AMPERSAND +
                                     mAppResources.getString(R.string.spot_authenticate_pin) + Uri.encode(spotPin) + AMPERSAND +
                                     mAppResources.getString(R.string.spot_authenticate_password) + Uri.encode(spotPassword);
        return authenticateCallUrl;
    }

    /**
     * Find out what response type we are dealing with.
     * @return Response type item, if found from settings.
     */
    private ResponseTypeItem settingsResponseTypeItem() {
        // Returns the first ResponseTypeItem found. It is null when there are no v1 settings or no
        // such item, and the caller treats that as a settings error.
        ResponseTypeItem responseTypeItem = null;
        ArrayList<SettingItem> settingItems = MyApplication.getInstance().getSettings().getSettings("v1");
        if (settingItems != null) {
            for (SettingItem settingItem : settingItems) {
                if (settingItem instanceof ResponseTypeItem) {
                    responseTypeItem = (ResponseTypeItem) settingItem;
                    break;
                }
            }
        }
        return responseTypeItem;
    }

    /**
     * Get first content item in case data was given via setting JSON.
     * @return  JSON file name for content JSON file with multiple items.
     */
    private String getFirstContentViewItem() {
        String contentItem = null;
        // Looked up by the simple class name. The instanceof check guards the cast.
        SettingItem settingItem = MyApplication.getInstance().getSettings().getSettingItem("v1", GalleryScreenItem.class.getSimpleName());
        if ((settingItem != null) && (settingItem instanceof GalleryScreenItem)) {
            GalleryScreenItem contentViewSettingItem = (GalleryScreenItem) settingItem;
            ContentViewItem contentViewItem = contentViewSettingItem.getContentViewItem();
            ArrayList<String> contentItems = contentViewItem.getItems();
            // An empty item list gives null.
            if (!contentItems.isEmpty()) {
                contentItem = contentItems.get(0);
            }
        }
        return contentItem;
    }

    /**
     * Get content JSON from the first gallery screen item of the settings.
     * @return          Content JSON item name, if given in settings file. Otherwise null.
     */
    private String getFirstJsonItemFromContentView() {
        String jsonItem = null;
        ArrayList<SettingItem> settingItems = MyApplication.getInstance().getSettings().getSettings("v1");
        if (settingItems != null) {
            for (SettingItem settingItem : settingItems) {
                if (settingItem instanceof GalleryScreenItem) {
                    GalleryScreenItem contentViewSettingItem = (GalleryScreenItem) settingItem;
                    ContentViewItem contentViewItem = contentViewSettingItem.getContentViewItem();
                    ArrayList<String> contentItems = contentViewItem.getItems();
                    for (String item : contentItems) {
                        // Case-sensitive suffix match, so an entry ending in ".JSON" is skipped.
                        if (item.endsWith(JSON_EXT)) {
                            jsonItem = item;
                            break;
                        }
                    }
                    // Only the first gallery screen item is examined
                    break;
                }
            }
        }
        return jsonItem;
    }

}
