/*
 * Turns one JSON feed into a tree of gallery items: a home screen Gallery whose children are
 * category Galleries, and each category receives the VideoItems that name its categoryId. doParse
 * runs three passes in a fixed order: root values, then the categories array, then the videos
 * array. Each later pass runs only if the one before it succeeded, because videos are attached by
 * looking up categories built earlier. The parse methods store what they read in the shared
 * mCurrent fields, and the create methods build model objects from those fields, so each array
 * element is handled as reset, parse, create. Every object built is reported to the listener as
 * soon as it exists, and the returned list holds only the home screen, with everything else
 * reachable beneath it.
 */
package fi.solnotec.template.main;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import fi.solnotec.log.Logger;
import fi.solnotec.template.json.JsonParserBase;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.VideoItem;
import fi.solnotec.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the feed layout expected here: root keys mainTitle, homeScreen.backgroundImageURL,
 * categories and videos, where every nested image or video URL object must hold a small and a
 * large entry. Parsing state lives in instance fields, so calls on one instance must not overlap.
 */
public class JsonParser extends JsonParserBase {

    private static final String TAG = "JsonParser";

    /**
     * Each variant list holds two entries: the small variant first and the large one second.
     */
    private static final int INITIAL_VARIANT_CAPACITY = 2;
    /**
     * Sized for the six keys a video content map can hold: resolution, uri, duration, size, width
     * and height.
     */
    private static final int INITIAL_VIDEO_CONTENT_VARIANT_CAPACITY = 6;

    // Value keys and known values
    private static final String JSON_VERSION = "json_version";
    private static final String MAIN_TITLE = "mainTitle";
    private static final String CATEGORIES = "categories";
    private static final String CATEGORY_TITLE = "categoryTitle";
    private static final String CATEGORY_ID = "categoryId";
    private static final String THUMB_URL = "thumbURL";
    private static final String VIDEOS = "videos";
    private static final String VIDEO_URL = "videoURL";
    private static final String VIDEO_ID = "videoId";
    private static final String VIDEO_PARAMS = "videoParams";
    private static final String DURATION = "duration";
    private static final String SIZE = "size";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String TITLE = "title";

    private static final String SMALL = "small";
    private static final String LARGE = "large";
    private static final String BACKGROUND_IMAGE_URL = "backgroundImageURL";
    private static final String HOME_SCREEN = "homeScreen";

    // Temporary values for current parsing position in data
    private Integer mCurrentCategoryId = null;
    private Integer mCurrentVideoId = null;
    private String mCurrentTitle = null;

    /**
     * Each small and large URL pair from the feed is held as two parsed Uris, filled by the parse
     * methods and read by the create methods before the next reset.
     */
    private Uri mCurrentSmallBGImageUri = null;
    private Uri mCurrentLargeBGImageUri = null;
    private Uri mCurrentSmallVideoUri = null;
    private Uri mCurrentLargeVideoUri = null;
    private Uri mCurrentSmallThumbUri = null;
    private Uri mCurrentLargeThumbUri = null;
    /**
     * Filled only from videoParams; after both optional passes of a video they hold the large
     * entry's values.
     */
    private Integer mCurrentDuration = null;
    private Long mCurrentSize = null;
    private Integer mCurrentWidth = null;
    private Integer mCurrentHeight = null;

    /**
     * Root of the result tree; parseCategories adds each category to it, so it must be non-null
     * before categories are parsed, which doParse ensures.
     */
    private Gallery mHomeScreen = null;
    /**
     * Flat list of the same categories, used by findCategory to match a video's categoryId without
     * walking the home screen's children.
     */
    private List<Gallery> mCategoryList = null;


    /**
     * Starts with an empty category list; the home screen is created later by doParse.
     */
    public JsonParser() {
        Logger.logV(TAG, "JsonParser()");
        mCategoryList = new ArrayList<>();
    }


    /**
     * Clears every per-element field so values from the previous array element cannot leak into
     * the next one, and so the null checks in the catch blocks point at the key that actually
     * failed.
     */
    private void resetCurrentParsingHelpers() {
        mCurrentCategoryId = null;
        mCurrentVideoId = null;
        mCurrentTitle = null;
        mCurrentSmallBGImageUri = null;
        mCurrentLargeBGImageUri = null;
        mCurrentSmallVideoUri = null;
        mCurrentLargeVideoUri = null;
        mCurrentSmallThumbUri = null;
        mCurrentLargeThumbUri = null;
        mCurrentDuration = null;
        mCurrentSize = null;
        mCurrentWidth = null;
        mCurrentHeight = null;
    }


    /**
     * Hands the finished list to the listener inherited from the base class; with no listener set,
     * the result is simply dropped.
     */
    @Override
    public void postParse(ArrayList<GalleryItem> categories) {
        Logger.logV(TAG, "onPostExecute()");
        Logger.logD(TAG, "Listener: " + mJsonParsedListener);
        if (mJsonParsedListener != null) {
            mJsonParsedListener.onJsonParsed(categories);
        }
    }

    /**
     * Returns an empty list when the root values are missing, and otherwise a one-element list
     * holding the home screen, even if the categories or videos stopped partway; items parsed
     * before a failure stay in the tree and have already been reported.
     */
    @Override
    public ArrayList<GalleryItem> doParse(JSONObject data) {
        Logger.logD(TAG, "doParse(): Start parsing");
        ArrayList<GalleryItem> categories = new ArrayList<>();

        // 1) Check and parse JSON data object
        mHomeScreen = parseHomeScreen(data);
        if (mHomeScreen != null) {
            categories.add(mHomeScreen);
            if (mJsonParsedListener != null) {
                mJsonParsedListener.onJsonObjectParsed(mHomeScreen);
            }
            // 2) Check and parse category array and call parse each category (if data valid)
            boolean parseResult = parseCategories(data);
            // A failed category pass skips videos entirely, since findCategory would not have the
            // full set of categories to match against.
            if (parseResult) {
                // 3) Check and parse videos and add to categories (if data valid)
                parseVideos(data);
            }
        }
        return categories;
    }


    /**
     * Linear search in insertion order; with duplicate category ids the first one parsed wins, and
     * an unknown id yields null.
     */
    private Gallery findCategory(int categoryId) {
        Gallery category = null;
        for (Gallery item : mCategoryList) {
            if (categoryId == item.getGalleryItemId()) {
                category = item;
                break;
            }
        }
        return category;
    }


    /**
     * Reads mainTitle and both background image URLs; any missing key, or a null data object,
     * makes it return null, which stops doParse before categories.
     */
    private Gallery parseHomeScreen(JSONObject dataObj) {
        Gallery result = null;
        // Check data object and parse root values
        if (dataObj == null) {
            Logger.logE(TAG, "Error, JSON object to parse HOME SCREEN from is NULL");
        } else {
            JSONObject homeScreenObj = null;
            JSONObject backgroundImageURLObj = null;

            try {
                // The reads run in this order because the catch block finds the failed key by
                // checking which field is still null, so the first null in this sequence names it.
                // Example: with homeScreen absent, mCurrentTitle is already set but homeScreenObj
                // is null, so the HOME_SCREEN message is logged.
                mCurrentTitle = dataObj.getString(MAIN_TITLE);
                homeScreenObj = dataObj.getJSONObject(HOME_SCREEN);
                backgroundImageURLObj = homeScreenObj.getJSONObject(BACKGROUND_IMAGE_URL);
                String smallBGImageURL = backgroundImageURLObj.getString(SMALL);
                mCurrentSmallBGImageUri = Uri.parse(smallBGImageURL);
                String largeBGImageURL = backgroundImageURLObj.getString(LARGE);
                mCurrentLargeBGImageUri = Uri.parse(largeBGImageURL);
            } catch (JSONException e) {
                if (mCurrentTitle == null) {
                    Logger.logE(TAG, "Parsing stopped, JSON data object missing " + MAIN_TITLE);
                } else if (homeScreenObj == null) {
                    Logger.logE(TAG, "Parsing stopped, JSON data object missing " + HOME_SCREEN);
                } else if (backgroundImageURLObj == null) {
                    Logger.logE(TAG, "Parsing stopped, HOME SCREEN object missing " + BACKGROUND_IMAGE_URL);
                } else if (mCurrentSmallBGImageUri == null) {
                    Logger.logE(TAG, "Parsing stopped, HOME SCREEN object missing " + SMALL + " for " + BACKGROUND_IMAGE_URL);
                } else if (mCurrentLargeBGImageUri == null) {
                    Logger.logE(TAG, "Parsing stopped, HOME SCREEN object missing " + LARGE + " for " + BACKGROUND_IMAGE_URL);
                }

                // Could not read title or background images
                e.printStackTrace();
                return result;
            }
            // The small background image also becomes the home screen's default holdframe image.
            result = createHomeScreen(mCurrentTitle, mCurrentSmallBGImageUri, mCurrentLargeBGImageUri);
        }
        return result;
    }


    /**
     * Returns true for an empty or fully parsed array, and false if the array is missing or any
     * element fails. On failure the loop stops at that element, but the categories before it are
     * already added to the home screen and to the lookup list.
     */
    private boolean parseCategories(JSONObject dataObj) {
        boolean parseResult = true;
        // Check and parse category content array
        JSONArray categoryArray;
        try {
            // A missing or non-array categories value ends up here, and the false return makes
            // doParse skip videos.
            categoryArray = dataObj.getJSONArray(CATEGORIES);
        } catch (JSONException e) {
            Logger.logE(TAG, "Category content array not found");
            // Could not read content list
            e.printStackTrace();
            return false;
        }

        Logger.logD(TAG, "Category array parsed, length: " + categoryArray.length());

        // Parse category array and call parse category for each JSON object in array
        for (int i = 0; i < categoryArray.length(); i++) {
            Logger.logD(TAG, "i=" + i);
            // The reset must come before parseCategory because the create call below reads every
            // field that parseCategory sets.
            resetCurrentParsingHelpers();
            boolean errorNotPrinted = false;
            JSONObject categoryObj;
            try {
                categoryObj = categoryArray.getJSONObject(i);
            } catch (JSONException e) {
                if (!errorNotPrinted) {
                    Logger.logE(TAG, "Could not get category object from array");
                }
                e.printStackTrace();
                parseResult = false;
                break;
            }
            if (categoryObj != null) {
                // parseCategory reports success only when all eight values were read, so
                // createCategoryItem never sees a field left unset by a failed element.
                parseResult = parseCategory(categoryObj);
                if (!parseResult) {
                    // Unsuccessfully parsing category, ensure parsing stopped here
                    break;
                } else {
                    Gallery categoryItem = createCategoryItem(mCurrentCategoryId, mCurrentTitle, mCurrentSmallThumbUri, mCurrentLargeThumbUri, mCurrentSmallBGImageUri, mCurrentLargeBGImageUri);
                    // The category is added both as a child of the home screen and to the lookup
                    // list used when videos are attached.
                    mHomeScreen.add(categoryItem);
                    mCategoryList.add(categoryItem);
                    if (mJsonParsedListener != null) {
                        mJsonParsedListener.onJsonObjectParsed(categoryItem);
                    }
                }
            }
        }
        return parseResult;
    }


    /**
     * Requires thumbURL and backgroundImageURL objects, an integer categoryId, a categoryTitle,
     * and small and large entries in both URL objects; result stays false unless the last read
     * succeeds.
     */
    private boolean parseCategory(JSONObject categoryObj) {
        if (categoryObj == null) {
            Logger.logE(TAG, "Error, CATEGORY object to be parsed is NULL");
        } else {
            boolean result = false;
            JSONObject thumbURLObj = null;
            JSONObject backgroundImageURLObj = null;

            try {
                thumbURLObj = categoryObj.getJSONObject(THUMB_URL);
                backgroundImageURLObj = categoryObj.getJSONObject(BACKGROUND_IMAGE_URL);
                mCurrentCategoryId = categoryObj.getInt(CATEGORY_ID);
                mCurrentTitle = categoryObj.getString(CATEGORY_TITLE);
                String smallThumbUri = thumbURLObj.getString(SMALL);
                mCurrentSmallThumbUri = Uri.parse(smallThumbUri);
                String largeThumbUri = thumbURLObj.getString(LARGE);
                mCurrentLargeThumbUri = Uri.parse(largeThumbUri);
                String smallBGImageURL = backgroundImageURLObj.getString(SMALL);
                mCurrentSmallBGImageUri = Uri.parse(smallBGImageURL);
                String largeBGImageURL = backgroundImageURLObj.getString(LARGE);
                mCurrentLargeBGImageUri = Uri.parse(largeBGImageURL);
                result = true;
            } catch (JSONException e) {
                // As in parseHomeScreen, the first null in read order names the missing key; for
                // example, a category with both URL objects but no categoryId leaves
                // mCurrentCategoryId null and logs CATEGORY_ID.
                if (thumbURLObj == null) {
                    Logger.logE(TAG, "Parsing stopped, CATEGORY object, missing " + THUMB_URL);
                } else if (backgroundImageURLObj == null) {
                    Logger.logE(TAG, "Parsing stopped, CATEGORY object, missing " + BACKGROUND_IMAGE_URL);
                } else if (mCurrentCategoryId == null) {
                    Logger.logE(TAG, "Parsing stopped, CATEGORY object, missing " + CATEGORY_ID);
                } else if (mCurrentTitle == null) {
                    Logger.logE(TAG, "Parsing stopped, CATEGORY object, missing " + CATEGORY_TITLE);
                } else if (mCurrentSmallThumbUri == null) {
                    Logger.logE(TAG, "Parsing stopped, CATEGORY object, missing " + SMALL + " for " + THUMB_URL);
                } else if (mCurrentLargeThumbUri == null) {
                    Logger.logE(TAG, "Parsing stopped, CATEGORY object, missing " + LARGE + " for " + THUMB_URL);
                } else if (mCurrentSmallBGImageUri == null) {
                    Logger.logE(TAG, "Parsing stopped, CATEGORY object, missing " + SMALL + " for " + BACKGROUND_IMAGE_URL);
                } else if (mCurrentLargeBGImageUri == null) {
                    Logger.logE(TAG, "Parsing stopped, CATEGORY object, missing " + LARGE + " for " + BACKGROUND_IMAGE_URL);
                }

                e.printStackTrace();
            }
            return result;
        }
        return false;
    }


    /**
     * Uses the same stop-at-first-failure loop as parseCategories; doParse ignores the returned
     * flag, so a bad video only drops it and the videos after it.
     */
    private boolean parseVideos(JSONObject dataObj) {
        boolean parseResult = true;
        JSONArray videoArray;
        // Check and parse video content array
        try {
            // A missing or non-array videos value leaves every category without videos, but the
            // home screen and categories are still returned.
            videoArray = dataObj.getJSONArray(VIDEOS);
        } catch (JSONException e) {
            // Could not read content list
            Logger.logE(TAG, "Video content array not found");
            e.printStackTrace();
            return false;
        }

        Logger.logD(TAG, "Video array parsed, length: " + videoArray.length());

        // Parse video array and call parse video for each JSON object in array
        for (int i = 0; i < videoArray.length(); i++) {
            Logger.logD(TAG, "i=" + i);
            resetCurrentParsingHelpers();
            boolean errorNotPrinted = false;
            JSONObject videoObj;
            try {
                videoObj = videoArray.getJSONObject(i);
            } catch (JSONException e) {
                if (!errorNotPrinted) {
                    Logger.logE(TAG, "Could not get video object from array");
                }
                e.printStackTrace();
                parseResult = false;
                break;
            }
            if (videoObj != null) {
                // parseVideo leaves the video's categoryId in mCurrentCategoryId, which is why the
                // lookup below reads the shared field after this call.
                VideoItem videoItem = parseVideo(videoObj);
                if (videoItem == null) {
                    parseResult = false;
                    break;
                }
                // findCategory takes an int, so the Integer is unboxed here; parseVideo returns
                // non-null only after categoryId was read, so the field is set at this point.
                Gallery category = findCategory(mCurrentCategoryId);
                if (category != null) {
                    category.add(videoItem);
                } else {
                    // A video with an unknown category is attached nowhere in the tree but is
                    // still reported to the listener below.
                    Logger.logE(TAG, "No category [" + mCurrentCategoryId + "] found for video [" + videoItem.getGalleryItemId() + ", " + videoItem.getGalleryItemTitle() + "]");
                }
                if (mJsonParsedListener != null) {
                    mJsonParsedListener.onJsonObjectParsed(videoItem);
                }
            }
        }
        return parseResult;
    }


    /**
     * Returns null for a null object, a missing mandatory value, or a videoParams object lacking a
     * complete small or large entry. Otherwise it returns a VideoItem whose default content and
     * default thumbnail are the small variants.
     */
    private VideoItem parseVideo(JSONObject videoObj) {
        VideoItem result;
        if (videoObj == null) {
            Logger.logE(TAG, "Error, VIDEO object to be parsed is NULL");
            result = null;
        } else {
            // Check and parse mandatory video parameters
            boolean parseResult = parseMandatoryVideoParams(videoObj);
            if (!parseResult) {
                result = null;
            } else {
                // Check and parse optional video parameters
                JSONObject videoParamsObj = videoObj.optJSONObject(VIDEO_PARAMS);

                // Create item from mandatory video parameters
                result = createVideoItem(mCurrentVideoId, mCurrentTitle, mCurrentSmallVideoUri, mCurrentSmallThumbUri);

                // Setup small and large content variants
                Map<String, Object> smallContentMap = new ArrayMap<>(INITIAL_VIDEO_CONTENT_VARIANT_CAPACITY);
                // Each content map starts with the same resolution and uri keys that
                // createVariantMap writes, so content and image variants share one shape;
                // videoParams only adds keys to these maps.
                smallContentMap.put("resolution", SMALL);
                smallContentMap.put("uri", mCurrentSmallVideoUri);
                Map<String, Object> largeContentMap = new ArrayMap<>(INITIAL_VIDEO_CONTENT_VARIANT_CAPACITY);
                largeContentMap.put("resolution", LARGE);
                largeContentMap.put("uri", mCurrentLargeVideoUri);

                // optJSONObject gives null when videoParams is absent or is not an object; in that
                // case both content maps keep only resolution and uri, and no defaults are set on
                // the item.
                if (videoParamsObj != null) {
                    // Optional video parameters initialized, try to parse parameters within
                    if (!parseOptionalVideoParams(videoParamsObj, smallContentMap, SMALL)) {
                        // Once videoParams is present, both the small and the large entry are
                        // required; a missing small entry fails the whole video.
                        return null;
                    }

                    // Add default values to result
                    Size resolutionInPixels = new Size(mCurrentWidth, mCurrentHeight);
                    // These defaults must be set between the two passes, because the large pass
                    // overwrites mCurrentWidth, mCurrentHeight, mCurrentDuration and mCurrentSize.
                    // Example: a small entry of 640x360, duration 30000 and size 1048576 with a
                    // large entry of 1280x720 sets defaults of 640x360, 30000 and 1048576, while
                    // only the large map gets 1280 and 720.
                    result.setGalleryItemDefaultResolutionPixels(resolutionInPixels);
                    result.setGalleryItemDefaultLengthMs(mCurrentDuration);
                    result.setGalleryItemDefaultSizeBytes(mCurrentSize);

                    // Continue optional video parameter parsing
                    if (!parseOptionalVideoParams(videoParamsObj, largeContentMap, LARGE)) {
                        // A failing large entry discards the item even though the small map and
                        // defaults were already filled, since null is returned.
                        return null;
                    }
                }

                // Parsed mandatory and optional values, add content variants to result
                List<Map> smallAndLargeVideoVariants = new ArrayList<>(INITIAL_VARIANT_CAPACITY);
                // Small and large variants
                smallAndLargeVideoVariants.add(smallContentMap);
                // Small always precedes large, so index 0 is the small variant in every list built
                // here.
                smallAndLargeVideoVariants.add(largeContentMap);
                // And update result values with variant list
                result.setGalleryItemContentVariants(smallAndLargeVideoVariants);

                // Add thumbnails
                Map<String, Object> smallThumbMap = createVariantMap(SMALL, mCurrentSmallThumbUri);
                // Thumbnail variants use the URLs read in parseMandatoryVideoParams, while the
                // item's default thumbnail was already set to the small one by createVideoItem.
                Map<String, Object> largeThumbMap = createVariantMap(LARGE, mCurrentLargeThumbUri);
                // Setup thumbnail variant list with small and large variants
                List<Map> smallAndLargeThumbMaps = new ArrayList<>(INITIAL_VARIANT_CAPACITY);
                smallAndLargeThumbMaps.add(smallThumbMap);
                smallAndLargeThumbMaps.add(largeThumbMap);
                // And update result values with variant list
                result.setGalleryItemThumbnailImageVariants(smallAndLargeThumbMaps);
            }
        }
        return result;
    }


    /**
     * Every value read here is mandatory: videoURL and thumbURL objects, integer categoryId and
     * videoId, title, and small and large entries in both URL objects. Any missing one returns
     * false, and parseVideos then stops.
     */
    private boolean parseMandatoryVideoParams(JSONObject videoObj) {
        boolean result = false;
        if (videoObj == null) {
            Logger.logE(TAG, "Error, VIDEO object to be parsed is NULL");
        } else {
            JSONObject videoURLObj = null;
            JSONObject thumbURLObj = null;

            try {
                videoURLObj = videoObj.getJSONObject(VIDEO_URL);
                thumbURLObj = videoObj.getJSONObject(THUMB_URL);
                mCurrentCategoryId = videoObj.getInt(CATEGORY_ID);
                mCurrentVideoId = videoObj.getInt(VIDEO_ID);
                mCurrentTitle = videoObj.getString(TITLE);
                String smallVideoURL = videoURLObj.getString(SMALL);
                mCurrentSmallVideoUri = Uri.parse(smallVideoURL);
                String largeVideoURL = videoURLObj.getString(LARGE);
                mCurrentLargeVideoUri = Uri.parse(largeVideoURL);
                String smallThumbUri = thumbURLObj.getString(SMALL);
                mCurrentSmallThumbUri = Uri.parse(smallThumbUri);
                String largeThumbUri = thumbURLObj.getString(LARGE);
                mCurrentLargeThumbUri = Uri.parse(largeThumbUri);

                result = true;
            } catch (JSONException e) {
                // The first still-null field in read order names the missing key; for example, if
                // videoId is absent, mCurrentCategoryId is set but mCurrentVideoId is null, so
                // VIDEO_ID is logged.
                if (videoURLObj == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + VIDEO_URL);
                } else if (thumbURLObj == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + THUMB_URL);
                } else if (mCurrentCategoryId == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + CATEGORY_ID);
                } else if (mCurrentVideoId == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + VIDEO_ID);
                } else if (mCurrentTitle == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + TITLE);
                } else if (mCurrentSmallVideoUri == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + SMALL + " for " + VIDEO_URL);
                } else if (mCurrentLargeVideoUri == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + LARGE + " for " + VIDEO_URL);
                } else if (mCurrentSmallThumbUri == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + SMALL + " for " + THUMB_URL);
                } else if (mCurrentLargeThumbUri == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + LARGE + " for " + THUMB_URL);
                }

                // Could not read single video parameter
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Reads duration, size, width and height from the videoParams entry named by videoVersionObjId
     * (small or large) and copies them into contentVariants; returns false on any null argument or
     * missing value.
     */
    private boolean parseOptionalVideoParams(JSONObject videoParamsObj, Map<String, Object> contentVariants, String videoVersionObjId) {
        boolean result = false;
        if (videoParamsObj == null || contentVariants == null || videoVersionObjId == null) {
            Logger.logE(TAG, "Error, VIDEO PARAMS object (" + videoParamsObj + ") to be parsed OR content variants map (" + contentVariants + ") OR version ID (" + videoVersionObjId + ") is NULL");
        } else {
            JSONObject videoVersionParams = null;
            try {
                videoVersionParams = videoParamsObj.getJSONObject(videoVersionObjId);
                mCurrentDuration = videoVersionParams.getInt(DURATION);
                // Size is read as a long, so byte counts beyond the int range still parse.
                mCurrentSize = videoVersionParams.getLong(SIZE);
                mCurrentWidth = videoVersionParams.getInt(WIDTH);
                mCurrentHeight = videoVersionParams.getInt(HEIGHT);
                // All four puts come after all four reads, so a failed read leaves the map without
                // any of these keys.
                contentVariants.put(DURATION, mCurrentDuration);
                contentVariants.put(SIZE, mCurrentSize);
                contentVariants.put(WIDTH, mCurrentWidth);
                contentVariants.put(HEIGHT, mCurrentHeight);
                result = true;
            } catch (JSONException e) {
                if (videoVersionParams == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing " + videoVersionObjId + " for " + VIDEO_PARAMS);
                } else if (mCurrentDuration == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, PARAMS object missing " + DURATION);
                } else if (mCurrentSize == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, PARAMS object missing " + SIZE);
                } else if (mCurrentWidth == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, PARAMS object missing " + WIDTH);
                } else if (mCurrentHeight == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, PARAMS object missing " + HEIGHT);
                }

                // Could not read single video parameter
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Builds a Gallery with no id; the small background image is both the first holdframe variant
     * and the default holdframe image.
     */
    private Gallery createHomeScreen(String title, Uri smallBGImageUri, Uri largeBGImageUri) {
        // Setup gallery object
        Gallery item = new Gallery();

        item.setGalleryItemTitle(title);
        Map<String, Object> smallBGImageMap = createVariantMap(SMALL, smallBGImageUri);
        Map<String, Object> largeBGImageMap = createVariantMap(LARGE, largeBGImageUri);
        List<Map> allBGImageVariants = new ArrayList<>(INITIAL_VARIANT_CAPACITY);
        allBGImageVariants.add(smallBGImageMap);
        allBGImageVariants.add(largeBGImageMap);

        item.setGalleryItemHoldframeImageVariants(allBGImageVariants);
        item.setGalleryItemDefaultHoldframeImageUri(smallBGImageUri);

        return item;
    }


    // Categories are children of home screen and parent of videos
    private Gallery createCategoryItem(Integer id, String title, Uri smallThumbUri, Uri largeThumbUri, Uri smallBGImageUri, Uri largeBGImageUri) {
        // Setup gallery object
        Gallery item = new Gallery();

        // Add category values
        item.setGalleryItemId(id);
        // Thumbnails and holdframe images are built the same way, small then large, with the small
        // Uri also set as the default for each.
        item.setGalleryItemTitle(title);
        Map<String, Object> smallThumbMap = createVariantMap(SMALL, smallThumbUri);
        Map<String, Object> largeThumbMap = createVariantMap(LARGE, largeThumbUri);
        List<Map> allImageVariants = new ArrayList<>(INITIAL_VARIANT_CAPACITY);
        allImageVariants.add(smallThumbMap);
        allImageVariants.add(largeThumbMap);
        item.setGalleryItemThumbnailImageVariants(allImageVariants);
        item.setGalleryItemDefaultThumbnailImageUri(smallThumbUri);

        Map<String, Object> smallBGImageMap = createVariantMap(SMALL, smallBGImageUri);
        Map<String, Object> largeBGImageMap = createVariantMap(LARGE, largeBGImageUri);
        List<Map> allBGImageVariants = new ArrayList<>(INITIAL_VARIANT_CAPACITY);
        allBGImageVariants.add(smallBGImageMap);
        allBGImageVariants.add(largeBGImageMap);
        item.setGalleryItemHoldframeImageVariants(allBGImageVariants);
        item.setGalleryItemDefaultHoldframeImageUri(smallBGImageUri);

        return item;
    }


    /**
     * Sets only the id, title, default content Uri and default thumbnail; parseVideo then adds the
     * variant lists and, when videoParams is present, the default resolution, length and size.
     */
    private VideoItem createVideoItem(Integer id, String title, Uri videoUri, Uri thumbUri) {
        VideoItem item = new VideoItem();
        item.setGalleryItemId(id);
        item.setGalleryItemTitle(title);
        item.setGalleryItemDefaultContentUri(videoUri);
        item.setGalleryItemDefaultThumbnailImageUri(thumbUri);

        return item;
    }


    /**
     * Builds the two-key variant shape used throughout: "resolution" holds SMALL or LARGE, and
     * "uri" holds the parsed Uri.
     */
    private Map<String, Object> createVariantMap(String resolution, Uri uri) {
        Map<String, Object> variantMap = new ArrayMap<>(2);
        variantMap.put("resolution", resolution);
        variantMap.put("uri", uri);
        return variantMap;
    }

}
