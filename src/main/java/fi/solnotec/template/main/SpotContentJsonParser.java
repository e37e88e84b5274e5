/*
 * Converts the content JSON into GalleryItems: doParse reads the "v1" object and parses its
 * "videos" array, then its "photos" array, into one list with a VideoItem or PhotoItem per entry.
 * For each entry the mandatory fields are read into the mCurrent* fields, which then build the
 * item, and an optional "availability" object becomes a small map attached to it. The listener
 * from the base class hears of each item as it is added, and postParse hands it the whole list. A
 * missing array or a bad entry ends that array early but keeps the items parsed before it.
 */
package fi.solnotec.template.main;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import fi.solnotec.log.Logger;
import fi.solnotec.template.json.JsonParserBase;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.PhotoItem;
import fi.solnotec.template.model.VideoItem;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSONObject and transforms it into {@link GalleryItem}s.
 */
public class SpotContentJsonParser extends JsonParserBase {

    private static final String TAG = "JsonParser";

    /**
     * Scratch state for the entry being parsed: parseMandatory*Params fills these and create*Item
     * reads them right after. Because they are fields, the catch blocks can see which of them were
     * still null when reading stopped.
     */
    private Integer mCurrentOrderNumber = null;
    private String mCurrentTitle = null;
    private Uri mCurrentContentUri = null;
    private Uri mCurrentThumbUri = null;

    private static final String VIDEOS = "videos";
    private static final String PHOTOS = "photos";
    private static final String ORDER_NUMBER = "orderNumber";
    private static final String TITLE = "title";
    private static final String VIDEO_URL = "videoURL";
    private static final String PHOTO_URL = "photoURL";
    private static final String THUMB_URL = "thumbURL";

    private static final String AVAILABILITY = "availability";
    private static final String START_DATE_TIME_UTC = "startDateTimeUTC";
    private static final String END_DATE_TIME_UTC = "endDateTimeUTC";
    private static final String COUNTDOWN_MSG = "countdownMsg";
    private static final String EXPIRED_MSG = "expiredMsg";

    /**
     * Room for the four optional availability keys read in parseOptionalAvailabilityParams.
     */
    private static final int AVAILABILITY_VARIANT_CAPACITY = 4;

    public SpotContentJsonParser() {
        Logger.logV(TAG, "SpotContentJsonParser()");
    }

    /**
     * Must run before each entry; otherwise the null checks in the catch blocks would see values
     * left from the previous entry and name the wrong missing field.
     */
    private void resetCurrentParsingHelpers() {
        mCurrentOrderNumber = null;
        mCurrentTitle = null;
        mCurrentContentUri = null;
        mCurrentThumbUri = null;
    }

    /* Overrides */

    @Override
    public void postParse(ArrayList<GalleryItem> items) {
        Logger.logV(TAG, "onPostExecute()");
        Logger.logD(TAG, "Listener: " + mJsonParsedListener);

        if(mJsonParsedListener != null) {
            mJsonParsedListener.onJsonParsed(items);
        }
    }

    @Override
    public ArrayList<GalleryItem> doParse(JSONObject jsonObject) {
        Logger.logD(TAG, "doParse(): Start parsing");

        final ArrayList<GalleryItem> items = new ArrayList<>();

        // Only the "v1" version object is read; other top-level keys are ignored.
        final JSONObject supportedVersionObj = jsonObject.optJSONObject("v1");

        boolean parseResult;

        if(supportedVersionObj != null) {
            // A failure in the videos array is only logged; photos are still parsed into the same
            // list.
            parseResult = parseGalleryItemArray(supportedVersionObj, VIDEOS, items);
            if(!parseResult) {
                Logger.logE(TAG, "Error parsing videos for v1");
            }
            parseResult = parseGalleryItemArray(supportedVersionObj, PHOTOS, items);
            if(!parseResult) {
                Logger.logE(TAG, "Error parsing photos for v1");
            }
        } else {
            Logger.logE(TAG, "Supported version object not found: v1");
        }

        return items;
    }

    /**
     * Returns false when the array is missing, an entry is not an object, or an entry lacks a
     * mandatory field. Items before the failing entry stay in items and have already been
     * reported. For example, photos [valid, without title, valid] add the first, stop at the
     * second, never read the third and return false.
     */
    private boolean parseGalleryItemArray(JSONObject dataObj, String arrayName, ArrayList<GalleryItem> items) {
        boolean err = false;
        // Declared outside the try so the catch can tell how far parsing got.
        JSONArray galleryItemArray = null;
        JSONObject galleryItemObj = null;

        try {
            galleryItemArray = dataObj.getJSONArray(arrayName);
            Logger.logD(TAG, "Gallery item array (" + arrayName + ") length: "+ galleryItemArray.length());

            for (int i = 0; i < galleryItemArray.length(); i++) {
                // Item json object parsing iteration - initialization
                Logger.logD(TAG, "item i=" + i);
                resetCurrentParsingHelpers();

                GalleryItem galleryItem;
                galleryItemObj = galleryItemArray.getJSONObject(i);
                // arrayName decides which item type is built; parseGalleryItem returns null on any
                // mandatory-field failure.
                galleryItem = parseGalleryItem(galleryItemObj, arrayName);

                if(galleryItem != null) {
                    items.add(galleryItem);
                    // Reported per item, before the rest of the array is parsed and before
                    // postParse sends the full list.
                    if(mJsonParsedListener != null) {
                        mJsonParsedListener.onJsonObjectParsed(galleryItem);
                    }
                } else {
                    // Error parsing gallery item object
                    err = true;
                    // Stops at the first bad entry instead of skipping it, so later entries in
                    // this array are dropped.
                    break;
                }
            }

        } catch (JSONException e) {
            // Gallery item array or a specific gallery item in it is missing
            err = true;
            // A null array means getJSONArray failed because the key is missing or not an array; a
            // null object means the lookup at index 0 failed.
            if(galleryItemArray == null) {
                Logger.logE(TAG, "Gallery item array not found for: " + arrayName);
            } else if(galleryItemObj == null) {
                Logger.logE(TAG, "Could not get gallery item object from array: " + arrayName);
            }
            e.printStackTrace();
        }

        // Return 'true' if NO error occurred, otherwise 'false'
        return !err;
    }

    /**
     * Dispatches on the array name; a name other than VIDEOS or PHOTOS yields null, which the
     * caller counts as an error.
     */
    private GalleryItem parseGalleryItem(JSONObject dataObj, String arrayName) {
        GalleryItem newItem = null;
        if(arrayName.equals(VIDEOS)) {
           newItem = parseVideo(dataObj);
        } else if(arrayName.equals(PHOTOS)) {
            newItem = parsePhoto(dataObj);
        }

        return newItem;
    }

    // TODO: Mandatory video params -> galleryItems, Optional availability video params -> Map (variant)
    private boolean parseVideos(JSONObject dataObj, ArrayList<GalleryItem> items) {
        // Video-only form of parseGalleryItemArray: it returns false at once when the array is
        // missing; otherwise it runs the same stop-at-first-bad-entry loop, adding and reporting
        // each VideoItem.
        boolean err = false;
        JSONArray videoArray = null;

        try {
            videoArray = dataObj.getJSONArray(VIDEOS);
        } catch (JSONException e) {
            // Video content not found
            Logger.logE(TAG, "Video content array not found");
            e.printStackTrace();
            return false;
        }

        Logger.logD(TAG, "Video array length: "+ videoArray.length());

        for (int i = 0; i < videoArray.length(); i++) {
            // MAIN ITEM JSON OBJECT PARSING INITIALIZATION IN LOOP
            Logger.logD(TAG, "i=" + i);
            resetCurrentParsingHelpers();

            JSONObject videoObj = null;

            try {
                videoObj = videoArray.getJSONObject(i);
            } catch (JSONException e) {
                // Could not get video item from array
                if(!err) {
                    Logger.logE(TAG, "Could not get video object from array");
                }
                e.printStackTrace();
                err = true;
                break;
            }

            if(videoObj != null) {
                // TODO ??? Move into separate function
                // GalleryItem video object (main - mandatory) parsing

                VideoItem videoItem = parseVideo(videoObj);
                if(videoItem != null) {
                    items.add(videoItem);
                    if(mJsonParsedListener != null) {
                        mJsonParsedListener.onJsonObjectParsed(videoItem);
                    }
                } else {
                    // Error parsing
                    err = true;
                    break;
                }
            }
        }

        // Return 'true' if NO error occurred, otherwise 'false'
        return !err;
    }

    /**
     * Returns null when the object is null or a mandatory field fails; the availability object is
     * optional and never makes this fail.
     */
    private VideoItem parseVideo(JSONObject videoObj) {
        VideoItem videoItem = null;
        boolean mandatoryObjectSuccess;

        if(videoObj != null) {
            mandatoryObjectSuccess = parseMandatoryVideoParams(videoObj);

            if(mandatoryObjectSuccess) {
                // Reads the mCurrent* fields just filled by parseMandatoryVideoParams, so no other
                // entry may be parsed between the two calls.
                videoItem = createVideoItem(mCurrentOrderNumber, mCurrentTitle, mCurrentContentUri, mCurrentThumbUri);

                // Optional availability object parsing
                Map<String, Object> availabilityVariant = parseOptionalAvailabilityParams(videoObj);
                // Only a non-empty map is attached; otherwise setGalleryItemAvailabilityVariant is
                // not called.
                if(availabilityVariant != null) {
                    videoItem.setGalleryItemAvailabilityVariant(availabilityVariant);
                }
            }
        } else {
            Logger.logE(TAG, "Error, VIDEO object to be parsed is NULL");
        }

        return videoItem;
    }

    private boolean parseMandatoryVideoParams(JSONObject videoObj) {
        // Starts true so that a null object returns false without entering the try.
        boolean err = true;
        String videoURL = null;
        String thumbURL = null;

        if(videoObj != null) {
            try {

                // TODO ??? Separate by parsing only common params
                // Mandatory video object
                videoURL = videoObj.getString(VIDEO_URL);
                // The fields are read in a fixed order and the catch relies on it. An entry with
                // both URLs but no orderNumber throws at getInt while the order number is still
                // null from the reset, so the log names orderNumber.
                mCurrentContentUri = Uri.parse(videoURL);
                thumbURL = videoObj.getString(THUMB_URL);
                mCurrentThumbUri = Uri.parse(thumbURL);
                // getInt also throws when the value cannot be taken as a number, which is then
                // logged as missing.
                mCurrentOrderNumber = videoObj.getInt(ORDER_NUMBER);
                mCurrentTitle = videoObj.getString(TITLE);

                // No exception, => no error
                err = false;

            } catch (JSONException e) {
                // Mandatory param missing
                err = true;
                // Checked in read order, so the first still-null value is the field whose read
                // threw.
                if(videoURL == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing videoURL");
                } else if(thumbURL == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing thumbURL");
                } else if(mCurrentOrderNumber == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing orderNumber");
                } else if(mCurrentTitle == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, missing title");
                }
                e.printStackTrace();
            } catch(NullPointerException e) {
                // ! PARSED VALUE IS NULL !
                err = true;
                // Names the first URI still unset as the one whose value could not be parsed.
                if(mCurrentContentUri == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, parsing videoURL value (" + videoURL + ") failed");
                } else if(mCurrentThumbUri == null) {
                    Logger.logE(TAG, "Parsing stopped, VIDEO object, parsing thumbURL value (" + thumbURL + ") failed");
                }
                e.printStackTrace();
            }
        } else {
            Logger.logE(TAG, "Error, VIDEO object to be parsed is NULL");
        }

        return !err;
    }

    /**
     * Returns null when "availability" is absent or none of its four values is non-empty.
     * optString gives "" for a missing key, so empty and missing values are treated alike and left
     * out. For example, {"countdownMsg":"soon","expiredMsg":""} yields a one-entry map keyed by
     * countdownMsg.
     */
    private Map<String, Object> parseOptionalAvailabilityParams(JSONObject dataObj) {
         JSONObject availabilityObj = null;

         Map<String, Object> availabilityVariant = null;

        availabilityObj = dataObj.optJSONObject(AVAILABILITY);
        if(availabilityObj != null) {
            // optString never returns null here, so the isEmpty checks below need no null guard.
            String startDateTimeUTC = availabilityObj.optString(START_DATE_TIME_UTC);
            String endDateTimeUTC = availabilityObj.optString(END_DATE_TIME_UTC);
            String countdownMsg = availabilityObj.optString(COUNTDOWN_MSG);
            String expiredMsg = availabilityObj.optString(EXPIRED_MSG);

            availabilityVariant = new ArrayMap<>(AVAILABILITY_VARIANT_CAPACITY);
            if(!startDateTimeUTC.isEmpty()) {
                availabilityVariant.put(START_DATE_TIME_UTC, startDateTimeUTC);
            }
            if(!endDateTimeUTC.isEmpty()) {
                availabilityVariant.put(END_DATE_TIME_UTC, endDateTimeUTC);
            }
            if(!countdownMsg.isEmpty()) {
                availabilityVariant.put(COUNTDOWN_MSG, countdownMsg);
            }
            if(!expiredMsg.isEmpty()) {
                availabilityVariant.put(EXPIRED_MSG, expiredMsg);
            }

            // An all-empty object gives null, so callers attach no map at all.
            if(availabilityVariant.isEmpty()) {
                availabilityVariant = null;
            }

        } else {
            // A missing availability object is normal here: it is logged at info level and the
            // item is still built.
            Logger.logI(TAG, "Error, Optional availability VIDEO PARAMS object is NULL");
        }

        return availabilityVariant;
    }

    /**
     * The orderNumber becomes the item id; the two URIs are set as the default content and
     * thumbnail.
     */
    private VideoItem createVideoItem(Integer orderNumber, String title, Uri contentUri, Uri thumbUri) {
        VideoItem newGalleryItem = new VideoItem();

        newGalleryItem.setGalleryItemId(orderNumber);
        newGalleryItem.setGalleryItemTitle(title);
        newGalleryItem.setGalleryItemDefaultContentUri(contentUri);
        newGalleryItem.setGalleryItemDefaultThumbnailImageUri(thumbUri);

        return newGalleryItem;
    }

    /**
     * Photo-only twin of parseVideos, reading the PHOTOS array and building PhotoItems.
     */
    private boolean parsePhotos(JSONObject dataObj, ArrayList<GalleryItem> items) {
        boolean err = false;
        JSONArray photoArray = null;

        try {
            photoArray = dataObj.getJSONArray(PHOTOS);
        } catch (JSONException e) {
            // Photo content not found
            Logger.logE(TAG, "Photo content array not found");
            e.printStackTrace();
            return false;
        }

        Logger.logD(TAG, "Photo array length: "+ photoArray.length());

        for (int i = 0; i < photoArray.length(); i++) {
            // MAIN ITEM JSON OBJECT PARSING INITIALIZATION IN LOOP
            Logger.logD(TAG, "i=" + i);
            resetCurrentParsingHelpers();

            JSONObject photoObj = null;

            try {
                photoObj = photoArray.getJSONObject(i);
            } catch (JSONException e) {
                // Could not get photo item from array
                if(!err) {
                    Logger.logE(TAG, "Could not get photo object from array");
                }
                e.printStackTrace();
                err = true;
                break;
            }

            if(photoObj != null) {
                // TODO ??? Move into separate function
                // GalleryItem photo object (main - mandatory) parsing

                PhotoItem photoItem = parsePhoto(photoObj);
                if(photoItem != null) {
                    items.add(photoItem);
                    if(mJsonParsedListener != null) {
                        mJsonParsedListener.onJsonObjectParsed(photoItem);
                    }
                } else {
                    // Error parsing
                    err = true;
                    break;
                }
            }
        }

        // Return 'true' if NO error occurred, otherwise 'false'
        return !err;
    }

    /**
     * Same contract as parseVideo: null on a null object or a failed mandatory field, with
     * availability optional.
     */
    private PhotoItem parsePhoto(JSONObject photoObj) {
        PhotoItem photoItem = null;
        boolean mandatoryObjectSuccess;

        if(photoObj != null) {
            mandatoryObjectSuccess = parseMandatoryPhotoParams(photoObj);
            if(mandatoryObjectSuccess) {
                // Must follow parseMandatoryPhotoParams directly, as it reads the fields that call
                // filled.
                photoItem = createPhotoItem(mCurrentOrderNumber, mCurrentTitle, mCurrentContentUri, mCurrentThumbUri);

                // Optional availability object parsing
                Map<String, Object> availabilityVariant = parseOptionalAvailabilityParams(photoObj);
                if(availabilityVariant != null) {
                    photoItem.setGalleryItemAvailabilityVariant(availabilityVariant);
                }
            }
        } else {
            Logger.logE(TAG, "Error, PHOTO object to be parsed is NULL");
        }

        return photoItem;
    }

    private boolean parseMandatoryPhotoParams(JSONObject photoObj) {
        boolean err = true;
        String photoURL = null;
        String thumbURL = null;

        if(photoObj != null) {
            try {

                // TODO ??? Separate by parsing only common params
                // Mandatory photo object
                photoURL = photoObj.getString(PHOTO_URL);
                // Same read order as the video case, with photoURL in place of videoURL; the catch
                // uses it to name the missing field.
                mCurrentContentUri = Uri.parse(photoURL);
                thumbURL = photoObj.getString(THUMB_URL);
                mCurrentThumbUri = Uri.parse(thumbURL);
                mCurrentOrderNumber = photoObj.getInt(ORDER_NUMBER);
                mCurrentTitle = photoObj.getString(TITLE);

                // No exception, => no error
                err = false;

            } catch (JSONException e) {
                // Mandatory param missing
                err = true;
                // As in the video case, the first still-null value in read order names the missing
                // field.
                if(photoURL == null) {
                    Logger.logE(TAG, "Parsing stopped, PHOTO object, missing photoURL");
                } else if(thumbURL == null) {
                    Logger.logE(TAG, "Parsing stopped, PHOTO object, missing thumbURL");
                } else if(mCurrentOrderNumber == null) {
                    Logger.logE(TAG, "Parsing stopped, PHOTO object, missing orderNumber");
                } else if(mCurrentTitle == null) {
                    Logger.logE(TAG, "Parsing stopped, PHOTO object, missing title");
                }
                e.printStackTrace();
            } catch(NullPointerException e) {
                // ! PARSED VALUE IS NULL !
                err = true;
                if(mCurrentContentUri == null) {
                    Logger.logE(TAG, "Parsing stopped, PHOTO object, parsing photoURL value (" + photoURL + ") failed");
                } else if(mCurrentThumbUri == null) {
                    Logger.logE(TAG, "Parsing stopped, PHOTO object, parsing thumbURL value (" + thumbURL + ") failed");
                }
                e.printStackTrace();
            }
        } else {
            Logger.logE(TAG, "Error, PHOTO object to be parsed is NULL");
        }

        return !err;
    }

    /**
     * Photo counterpart of createVideoItem, with the same field mapping.
     */
    private PhotoItem createPhotoItem(Integer orderNumber, String title, Uri contentUri, Uri thumbUri) {
        PhotoItem newGalleryItem = new PhotoItem();

        newGalleryItem.setGalleryItemId(orderNumber);
        newGalleryItem.setGalleryItemTitle(title);
        newGalleryItem.setGalleryItemDefaultContentUri(contentUri);
        newGalleryItem.setGalleryItemDefaultThumbnailImageUri(thumbUri);

        return newGalleryItem;
    }
}
