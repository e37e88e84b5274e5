package fi.solnotec.template.main;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import fi.solnotec.app.SolnotecBaseApplication;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.json.ContentRetrieverBase;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.PhotoItem;
import fi.solnotec.template.model.VideoItem;
import fi.solnotec.template.settingmodel.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Application main class.
 *
 */
public class MyApplication extends SolnotecBaseApplication {

    protected static final String TAG = MyApplication.class.getSimpleName();

    private static MyApplication mSingleton;

    /**
     * Prefix that marks a video URI as served from the expansion file in createThumbnailFromVideo.
     */
    private static final String mContent = "content://";

    // Expansion package versions. The main file version is read from app strings in onCreate().
    private int EXPANSION_FILE_VERSION;
    /**
     * Private and never assigned in this class, so it keeps the int default 0, and that 0 is
     * passed as the patch version wherever expansion files are looked up.
     */
    private int EXPANSION_PATCH_FILE_VERSION;

    // Gallery that holds all currently accessible content items.
    private Gallery mGallery;

    // Holds application settings.
    private Settings mSettings;

    // Path to where local user photo content is.
    private String mUserPhotoContentPath;

    // Path to where local user video content is.
    private String mUserVideoContentPath;

    private ContentRetriever mContentRetriever;

    // Stored position of the gallery list scroller. Default value is 0 (the first row).
    private int mScrollerPosition = 0;

    // Stored live playback delay in milliseconds. Default value is 0.
    private long mLivePlaybackDelay = 0;

    // Spot id given via scheme. By default null.
    private String mSchemeSpotId = null;

    // Path prefix used to store private downloads into.
    private String mCurrentPrivateDonwloadPathPrefix = null;

    // True if playing in VR mode.
    private boolean mPlayVrMode = false;


    /**
     * Listener for content retrieved from remote JSON. Video items are added to Gallery one by one.
     */
    protected ContentRetrieverBase.OnContentReadyListener mContentReadyListener = new ContentRetrieverBase.OnContentReadyListener() {
        @Override
        public void onContentReady(ArrayList<GalleryItem> items, int remainingContentCount) {
            // Batch delivery is only logged; items reach the gallery one by one through
            // onContentItemReady.
            Logger.logE(TAG, "onContentReady(): items=" + items.size() + ", remainingContentCount=" + remainingContentCount);
        }

        @Override
        public void onContentItemReady(GalleryItem item) {
            if (item != null) {
                // Null items and every non-video item are dropped.
                if (item instanceof VideoItem) {

                    // We just add to Gallery all kind of video items we find.

                    mGallery.add(item);
                }
            }
        }

        @Override
        public void onContentRetrievalError(int remainingContentCount) {
            Logger.logE(TAG, "onContentRetrievalError() - Failed to get content. remainingContentCount: " + remainingContentCount);
        }

        @Override
        public void onContentProgress(final int progress, final int total_count) {
            // Only log the download progress.
            Logger.logD(TAG, "onContentProgress(): progress/total: " + progress + "/" + total_count);
        }
    };

    public static MyApplication getInstance() {
        Logger.logF();
        return mSingleton;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        Logger.logF();

        // The singleton is set after super.onCreate, and getInstance returns null until this line
        // has run.
        mSingleton = this;

        // Create necessary on-disk directories for content.

        mUserVideoContentPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath();
        mUserPhotoContentPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();

        File videoContentPath = new File(mUserVideoContentPath);
        if (!videoContentPath.exists()) {
            videoContentPath.mkdirs();
        }

        File photoContentPath = new File(mUserPhotoContentPath);
        if (!photoContentPath.exists()) {
            photoContentPath.mkdirs();
        }

        //
        // Initialize objects.
        //

        // Create empty Gallery instance.
        resetGallery();

        // Get expansion package version from app strings.
        String extensionPackageVsersion = getResources().getString(R.string.expansion_package_version);
        // Integer.parseInt throws NumberFormatException unless the resource is a plain decimal
        // integer, and that exception would abort onCreate.
        int expansion_file_version = Integer.parseInt(extensionPackageVsersion);
        Logger.logE(TAG, "OBB versio: " + expansion_file_version);
        // This must be set before ContentLoaderTask starts below, because
        // addExpansionPackageContent and createThumbnailFromVideo read it from the background
        // thread.
        EXPANSION_FILE_VERSION = expansion_file_version;

        mSettings = new Settings();

        // Initialize SNTP-based time.
        SntpBasedTime.initialize();

        // Load gallery content in the background unless this is the spot app.
        if (!getResources().getBoolean(R.bool.spot_app)) {
            // The loader runs on an AsyncTask background thread, so every add* method it calls
            // adds to mGallery from that thread. When spot_app is true, nothing is loaded here.
            new ContentLoaderTask().execute(new Void[0]);
        }
    }

    @Override
    public void onNetworkConnectionSuccess() {
        super.onNetworkConnectionSuccess();

        // Try to get NTP server time.
        SntpBasedTime.initialize();
    }

    @Override
    public void onNetworkConnectionFailure() {
        super.onNetworkConnectionFailure();
    }

    public Gallery getGallery() {
        Logger.logF();
        return mGallery;
    }

    public void resetGallery() {
        Logger.logF();
        // Replaces the whole gallery. The listener reads mGallery at callback time, so later items
        // go into the new instance.
        mGallery = new Gallery();
        // The only video type is MP4.
        mGallery.getFactory().registerCreator(new VideoItem(), ".mp4");
    }

    public Settings getSettings() {
        Logger.logF();
        return mSettings;
    }

    public void setCurrentPrivateDonwloadPathPrefix(String currentPrivateDonwloadPathPrefix) {
        mCurrentPrivateDonwloadPathPrefix = currentPrivateDonwloadPathPrefix;
    }

    public String getCurrentPrivateDonwloadPathPrefix() {
        return mCurrentPrivateDonwloadPathPrefix;
    }

    public void setPlayVrMode(boolean playVrMode) {
        mPlayVrMode = playVrMode;
    }

    public boolean isPlayVrMode() {
        return mPlayVrMode;
    }

    /*
     * @return A String array containing the filenames (full path) of the expansion files
     *         for the configured versions.
     */
    public String[] getExpansionPackageUris() {
        Logger.logF();

        // An empty array means no expansion file was found for these versions.
        String[] expansionPackageUri = getAPKExpansionFiles(EXPANSION_FILE_VERSION, EXPANSION_PATCH_FILE_VERSION);

        boolean bPakettia = (expansionPackageUri.length > 0);
        Logger.logE(TAG, "Pakettia on: " + bPakettia);
        return expansionPackageUri;
    }

    /**
     * Checks if given thumbnail for given video exists. If not, then create it. If that fails, no error is shown.
     *
     * @param videoUri        Video item uri
     * @param defaultThumbUri To be assigned default thumbnail uri
     * @return Null if couldn't create a thumb. Otherwise, thumbnail's uri.
     */
    public String createThumbnailForVideoIfNotExist(String videoUri, String defaultThumbUri) {

        File defaultThumbFile = new File(defaultThumbUri);
        if (!defaultThumbFile.exists()) {

            // Need to create it.

            Logger.logD(TAG, "Thumb not found, creating it for " + videoUri);

            Bitmap customThumb = createThumbnailFromVideo(videoUri);
            exportJPG(customThumb, defaultThumbUri);

            // exportJPG writes nothing for a null bitmap and reports no errors. This existence and
            // size check is therefore the only way a failed creation is detected.
            boolean bVideoThumbExists = defaultThumbFile.exists();
            if (!bVideoThumbExists || defaultThumbFile.length() == 0) {
                Logger.logE(TAG, "Failed to create thumb for " + videoUri);

                // Remove thumbnail in case it was created, because the size is zero.
                defaultThumbFile.delete();

                defaultThumbUri = null;
            }

        } else {
            Logger.logD(TAG, "Thumb found for " + videoUri);

            // An existing but empty file is deleted, and null is returned from this branch.
            if (defaultThumbFile.length() == 0) {

                // Thumbnail does exist, but the size is 0. This appears to mean
                // a broken file, so delete that file.

                Logger.logD(TAG, "Thumb appears broken, deleting it");

                defaultThumbFile.delete();

                defaultThumbUri = null;
            }
        }
        return defaultThumbUri;
    }

    /**
     * Create thumbnail of a video file.
     *
     * @param videoUri Video item uri
     * @return Created thumbnail, or null if it could not be created.
     */
    public Bitmap createThumbnailFromVideo(String videoUri) {
        Logger.logD(TAG, "createBitmapFromVideo(): " + videoUri);

        Bitmap customThumb = null;

        // URIs with this prefix point into the expansion file. The zip is fetched only to check
        // that the file can be opened; the frame itself is still read through the content URI.
        if (videoUri.startsWith(mContent)) {
            ZipResourceFile zip = null;
            try {
                // Get APK expansion file.
                zip = APKExpansionSupport.getAPKExpansionZipFile(this, EXPANSION_FILE_VERSION, EXPANSION_PATCH_FILE_VERSION);
            } catch (IOException e) {
                Logger.logE(TAG, "Failed to get APK Expansion", e);
            }

            if (zip != null) {
                Logger.logD(TAG, "Creating thumbnail from video in expansion file");
                customThumb = scaleBitmap(retrieveBitmap(videoUri));
            } else {
                Logger.logE(TAG, "Failed to create thumbnail for video: " + videoUri);
            }
        } else {
            customThumb = scaleBitmap(retrieveBitmap(videoUri));
        }

        return customThumb;
    }

    /**
     * Checks if given thumbnail for given video exists. If not, then create it.
     * If that fails, no error is shown.
     *
     * @param videoAssetUri   Video asset item uri
     * @param defaultThumbUri To be assigned default thumbnail uri
     * @return Null if couldn't create a thumb. Otherwise, thumbnail's uri.
     */
    public String createCustomThumbnailForVideo(String videoAssetUri, String defaultThumbUri) {

        File defaultThumbFile = new File(defaultThumbUri);
        if (!defaultThumbFile.exists()) {

            // Need to create it.

            Logger.logD(TAG, "Thumb not found, creating it for " + videoAssetUri);

            Bitmap customThumb = createThumbnailFromAssetFile(videoAssetUri);
            exportJPG(customThumb, defaultThumbUri);

            boolean bVideoThumbExists = defaultThumbFile.exists();
            if (!bVideoThumbExists || defaultThumbFile.length() == 0) {
                Logger.logE(TAG, "Failed to create thumb for " + videoAssetUri);

                // Remove thumbnail in case it was created, because the size is zero.
                defaultThumbFile.delete();

                defaultThumbUri = null;
            }

        } else {
            Logger.logD(TAG, "Thumb found for " + videoAssetUri);

            if (defaultThumbFile.length() == 0) {

                // Thumbnail does exist, but the size is 0. This appears to mean
                // a broken file, so delete that file.

                Logger.logD(TAG, "Thumb appears broken, deleting it");

                defaultThumbFile.delete();

                defaultThumbUri = null;
            }
        }

        return defaultThumbUri;
    }

    /**
     * Create thumbnail of a video asset file.
     *
     * @param assetUri Video asset item uri
     * @return Created thumbnail
     */
    public Bitmap createThumbnailFromAssetFile(String assetUri) {
        // Null when no frame could be read from the URI.
        Bitmap customThumb = scaleBitmap(retrieveBitmap(assetUri));
        return customThumb;
    }

    public Bitmap scaleBitmap(Bitmap bitmap) {
        Bitmap output = null;

        // A null input, such as a failed frame grab, gives a null result.
        if (bitmap == null) {
            return output;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Output height is fixed at 720 and width follows the aspect ratio. For example, 1920x1080
        // scales by 0.667 to 1280x720, and 640x360 scales up by 2.0 to 1280x720.
        float thumbHeight = 720.0f;

        // Scale to thumbnail height, keeping the aspect ratio.
        if (height != (int) thumbHeight) {
            float scaleFactor = thumbHeight / (float) height;
            int outWidth = Math.round(scaleFactor * width);
            int outHeight = Math.round(scaleFactor * height);
            output = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
        } else {
            // When the height is already 720, the same Bitmap instance is returned without a copy.
            output = bitmap;
        }

        return output;
    }

    public Bitmap retrieveBitmap(String assetUri) {
        Uri uri = Uri.parse(assetUri);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mmr.setDataSource(this, uri);

            // The argument is in microseconds, so 10000000 asks for a frame near 10 seconds into
            // the video. IllegalArgumentException is a subclass of RuntimeException, so its catch
            // must come first or the code does not compile.
            bitmap = mmr.getFrameAtTime(10000000); //unit in microsecond
        } catch (IllegalArgumentException iae) {
            Logger.logE(TAG, "Could not get bitmap");
            iae.printStackTrace();
        } catch (RuntimeException re) {
            Logger.logE(TAG, "Could not get bitmap");
            re.printStackTrace();
        } finally {
            try {
                // Releasing in finally frees the native retriever on every path. Its own
                // RuntimeException is caught so a failed release cannot replace the bitmap already
                // obtained.
                mmr.release();
            } catch (RuntimeException | IOException ex) {
                Logger.logE(TAG, "Releasing MediaMetadataRetriver failed");
            }
        }
        Logger.logD(TAG, "Bitmap: " + bitmap);

        return bitmap;
    }

    /**
     * Save bitmap to a JPEG file.
     *
     * @param bmp   Bitmap instance
     * @param fname Filename with full path
     */
    public void exportJPG(Bitmap bmp, String fname) {
        if (bmp != null) {
            OutputStream fout = null;

            try {
                // FileOutputStream creates the file or truncates an existing one before compress
                // writes to it.
                fout = new FileOutputStream(fname);

                // The bitmap is saved in JPEG format (quality 90).
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);

                fout.flush();
                fout.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds .mp4 content stored locally to disk.
     * <p/>
     * Items are added to Gallery instance visible to all application.
     */
    protected void addLocalContent() {
        mGallery.addLocalContent(mUserVideoContentPath, ".mp4");
    }

    /**
     * Creates gallery items from titles, thumbnail urls and content urls given in string resources.
     * Items are added to Gallery instance visible to all application.
     */
    protected void addUrlContent() {
        // Get Urls

        String title1 = getResources().getString(R.string.gallery_item_1_title);
        String title2 = getResources().getString(R.string.gallery_item_2_title);
        String title3 = getResources().getString(R.string.gallery_item_3_title);
        String title4 = getResources().getString(R.string.gallery_item_4_title);
        String title5 = getResources().getString(R.string.gallery_item_5_title);
        String title6 = getResources().getString(R.string.gallery_item_6_title);
        String title7 = getResources().getString(R.string.gallery_item_7_title);
        String title8 = getResources().getString(R.string.gallery_item_8_title);
        String title9 = getResources().getString(R.string.gallery_item_9_title);
        String title10 = getResources().getString(R.string.gallery_item_10_title);

        String thumbUrl1 = getResources().getString(R.string.gallery_item_1_thumb_url);
        String thumbUrl2 = getResources().getString(R.string.gallery_item_2_thumb_url);
        String thumbUrl3 = getResources().getString(R.string.gallery_item_3_thumb_url);
        String thumbUrl4 = getResources().getString(R.string.gallery_item_4_thumb_url);
        String thumbUrl5 = getResources().getString(R.string.gallery_item_5_thumb_url);
        String thumbUrl6 = getResources().getString(R.string.gallery_item_6_thumb_url);
        String thumbUrl7 = getResources().getString(R.string.gallery_item_7_thumb_url);
        String thumbUrl8 = getResources().getString(R.string.gallery_item_8_thumb_url);
        String thumbUrl9 = getResources().getString(R.string.gallery_item_9_thumb_url);
        String thumbUrl10 = getResources().getString(R.string.gallery_item_10_thumb_url);

        String videoUrl1 = getResources().getString(R.string.gallery_item_1_url);
        String videoUrl2 = getResources().getString(R.string.gallery_item_2_url);
        String videoUrl3 = getResources().getString(R.string.gallery_item_3_url);
        String videoUrl4 = getResources().getString(R.string.gallery_item_4_url);
        String videoUrl5 = getResources().getString(R.string.gallery_item_5_url);
        String videoUrl6 = getResources().getString(R.string.gallery_item_6_url);
        String videoUrl7 = getResources().getString(R.string.gallery_item_7_url);
        String videoUrl8 = getResources().getString(R.string.gallery_item_8_url);
        String videoUrl9 = getResources().getString(R.string.gallery_item_9_url);
        String videoUrl10 = getResources().getString(R.string.gallery_item_10_url);

        // Create gallery items for each entry in string resource.

        createVideoGalleryItemFromUrl(title1, thumbUrl1, videoUrl1);
        createVideoGalleryItemFromUrl(title2, thumbUrl2, videoUrl2);
        createVideoGalleryItemFromUrl(title3, thumbUrl3, videoUrl3);
        createVideoGalleryItemFromUrl(title4, thumbUrl4, videoUrl4);
        createVideoGalleryItemFromUrl(title5, thumbUrl5, videoUrl5);
        createVideoGalleryItemFromUrl(title6, thumbUrl6, videoUrl6);
        createVideoGalleryItemFromUrl(title7, thumbUrl7, videoUrl7);
        createVideoGalleryItemFromUrl(title8, thumbUrl8, videoUrl8);
        createVideoGalleryItemFromUrl(title9, thumbUrl9, videoUrl9);
        createVideoGalleryItemFromUrl(title10, thumbUrl10, videoUrl10);
    }

    private void createVideoGalleryItemFromUrl(String title, String thumbUrl, String url) {

        // Basic verification.

        if (title == null || title.isEmpty() || thumbUrl == null || thumbUrl.isEmpty() || url == null || url.isEmpty()) {
            // Skip entries that are not fully configured.
            return;
        }

        // Verified. Create content item.

        if (url.contains(".mp4")) {

            // Create video item.

            VideoItem videoItem = new VideoItem(Uri.parse(url));

            videoItem.setGalleryItemTitle(title);

            videoItem.setGalleryItemDefaultThumbnailImageUri(Uri.parse(thumbUrl));

            mGallery.add(videoItem);

        } else {

            // Create photo item.

            PhotoItem photoItem = new PhotoItem(Uri.parse(url));
            photoItem.setGalleryItemTitle(title);

            photoItem.setGalleryItemDefaultThumbnailImageUri(Uri.parse(thumbUrl));

            mGallery.add(photoItem);
        }
    }

    /**
     * Creates gallery items for content stored in the expansion package. Thumbnails are
     * extracted from the package, or created from the video if missing.
     * <p/>
     * Items are added to Gallery instance visible to all application.
     */
    protected void addExpansionPackageContent() {
        String[] obbPath = getExpansionPackageUris();

        // An empty array means no expansion file was found, and no items are added in that case.
        if (obbPath.length == 0) {
            // No OBB file found. Create the OBB directory in case it does not exist.
            File obb = getObbDir();
            obb.mkdirs();

            if (!obb.isDirectory()) {
                Logger.logE(TAG, "OBB dir does NOT exist (creation failed): " + obb.getAbsolutePath());
            }
        } else {
            // Only the first returned expansion file is read for thumbnails and items.
            File obbFile = new File(obbPath[0]);
            if (obbFile.exists()) {
                String obbFilePath = obbFile.getAbsolutePath();

                // Thumbnails from the OBB are stored alongside local user videos.
                String dir = mUserVideoContentPath + File.separator;

                // The same ten names are the ZIP entries extracted below and the local files
                // passed to createGalleryItemFromObb, so item N is paired with thumbnail N.
                String f1 = "gallery_item_1_thumb.jpg";
                String f2 = "gallery_item_2_thumb.jpg";
                String f3 = "gallery_item_3_thumb.jpg";
                String f4 = "gallery_item_4_thumb.jpg";
                String f5 = "gallery_item_5_thumb.jpg";
                String f6 = "gallery_item_6_thumb.jpg";
                String f7 = "gallery_item_7_thumb.jpg";
                String f8 = "gallery_item_8_thumb.jpg";
                String f9 = "gallery_item_9_thumb.jpg";
                String f10 = "gallery_item_10_thumb.jpg";

                List<String> videoThumbs = new ArrayList<String>();
                videoThumbs.add(f1);
                videoThumbs.add(f2);
                videoThumbs.add(f3);
                videoThumbs.add(f4);
                videoThumbs.add(f5);
                videoThumbs.add(f6);
                videoThumbs.add(f7);
                videoThumbs.add(f8);
                videoThumbs.add(f9);
                videoThumbs.add(f10);

                // Copy thumbnails from the OBB file to the local video content dir.
                getThumbnailFromObb(dir, videoThumbs, obbFilePath);

                // Get items from APK expansion file via the expansion content provider.

                String mAuthority = getPackageName() + ".ExpansionContentProvider";
                String mAuthorityProvider = "content://" + mAuthority + File.separator;

                String item1Filename = "gallery_item_1";
                String item2Filename = "gallery_item_2";
                String item3Filename = "gallery_item_3";
                String item4Filename = "gallery_item_4";
                String item5Filename = "gallery_item_5";
                String item6Filename = "gallery_item_6";
                String item7Filename = "gallery_item_7";
                String item8Filename = "gallery_item_8";
                String item9Filename = "gallery_item_9";
                String item10Filename = "gallery_item_10";

                String title1 = getResources().getString(R.string.gallery_item_1_title);
                String title2 = getResources().getString(R.string.gallery_item_2_title);
                String title3 = getResources().getString(R.string.gallery_item_3_title);
                String title4 = getResources().getString(R.string.gallery_item_4_title);
                String title5 = getResources().getString(R.string.gallery_item_5_title);
                String title6 = getResources().getString(R.string.gallery_item_6_title);
                String title7 = getResources().getString(R.string.gallery_item_7_title);
                String title8 = getResources().getString(R.string.gallery_item_8_title);
                String title9 = getResources().getString(R.string.gallery_item_9_title);
                String title10 = getResources().getString(R.string.gallery_item_10_title);

                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item1Filename, title1, f1);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item2Filename, title2, f2);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item3Filename, title3, f3);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item4Filename, title4, f4);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item5Filename, title5, f5);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item6Filename, title6, f6);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item7Filename, title7, f7);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item8Filename, title8, f8);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item9Filename, title9, f9);
                createGalleryItemFromObb(obbFilePath, mAuthorityProvider, dir, item10Filename, title10, f10);
            }
        }
    }

    /**
     * Looks up filename with .mp4, then .jpg, then .png, and adds one item for the first entry
     * found. If none exist, nothing is added. The ZIP is reopened on every call.
     */
    private void createGalleryItemFromObb(String obbFilePath, String mAuthorityProvider, String thumbnailDir, String filename, String title, String thumbnailFilename) {

        // Check if there is .mp4, .jpg, or .png file in the APK expansion file
        String[] extensionFormats = {".mp4",
                ".jpg",
                ".png"
        };

        try {
            ZipResourceFile zip = new ZipResourceFile(obbFilePath);

            // Only the first matching extension is used.
            int i = 0;
            while (i < extensionFormats.length) {

                InputStream in = zip.getInputStream(filename + extensionFormats[i]);
                if (in != null) {

                    // The stream is opened only to test that the entry exists, so it is closed
                    // right away.
                    in.close();

                    // Get the matching thumbnail, creating it if it was not extracted from the OBB file.

                    String expansionVideoUri = mAuthorityProvider + filename + extensionFormats[i];

                    String thumbUri = createThumbnailForVideoIfNotExist(expansionVideoUri, thumbnailDir + thumbnailFilename);

                    if (".mp4".equals(extensionFormats[i])) {
                        // Video file found.

                        VideoItem videoItem = new VideoItem(Uri.parse(expansionVideoUri));
                        videoItem.setGalleryItemTitle(title);
                        // If the thumbnail could not be found or created, the item is added
                        // without a default thumbnail.
                        if (thumbUri != null) {
                            videoItem.setGalleryItemDefaultThumbnailImageUri(Uri.parse(thumbUri));
                        }

                        mGallery.add(videoItem);
                        return;
                    } else {
                        // Image file found.
                        PhotoItem photoItem = new PhotoItem(Uri.parse(expansionVideoUri));
                        photoItem.setGalleryItemTitle(title);
                        if (thumbUri != null) {
                            photoItem.setGalleryItemDefaultThumbnailImageUri(Uri.parse(thumbUri));
                        }

                        mGallery.add(photoItem);
                        return;
                    }
                }
                ++i;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each listed top-level entry of the OBB ZIP into dir under the same name, overwriting
     * any existing file. Entries missing from the ZIP are skipped.
     */
    private void getThumbnailFromObb(String dir, List<String> videoThumbs, String obbFilePath) {
        try {
            // get the ZIP File from the Obb File
            ZipResourceFile zip = new ZipResourceFile(obbFilePath);

            for (String videoThumbFname : videoThumbs) {
                // Write thumbnail path
                String thumbWritePath = dir + videoThumbFname;
                // Get the inputstream from the Zip File
                InputStream in = zip.getInputStream(videoThumbFname);
                if (in != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(new File(thumbWritePath));
                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            }

        } catch (Exception e) {
            Logger.logW(TAG, "If OBB dir exists including the OBB file, creating OBB dir manually may cause EACCES (Permission denied) on some devices.");
            Logger.logE(TAG, "Video thumbnail retrieval from OBB failed: ", e);
        }
    }

    /**
     * Initializes the content retriever if needed and starts retrieving content.
     */
    protected void addRemoteJsonContent() {

        // The retriever and its listener are created once and reused. Later calls only start a new
        // retrieval.
        if (mContentRetriever == null) {
            mContentRetriever = new ContentRetriever();
            mContentRetriever.setContentReadyListener(mContentReadyListener);
        }

        // Retrieve Gallery contents.
        mContentRetriever.retrieveContent();
    }

    /**
     * This method creates items for content stored to APK as raw video and asset image files.
     * <p/>
     * Items are added to Gallery instance visible to all application.
     */
    protected void addApkContent() {

        String thumb1Filename = "gallery_item_1_thumb.jpg";
        String thumb2Filename = "gallery_item_2_thumb.jpg";
        String thumb3Filename = "gallery_item_3_thumb.jpg";
        String thumb4Filename = "gallery_item_4_thumb.jpg";
        String thumb5Filename = "gallery_item_5_thumb.jpg";
        String thumb6Filename = "gallery_item_6_thumb.jpg";
        String thumb7Filename = "gallery_item_7_thumb.jpg";
        String thumb8Filename = "gallery_item_8_thumb.jpg";
        String thumb9Filename = "gallery_item_9_thumb.jpg";
        String thumb10Filename = "gallery_item_10_thumb.jpg";

        String title1 = getResources().getString(R.string.gallery_item_1_title);
        String title2 = getResources().getString(R.string.gallery_item_2_title);
        String title3 = getResources().getString(R.string.gallery_item_3_title);
        String title4 = getResources().getString(R.string.gallery_item_4_title);
        String title5 = getResources().getString(R.string.gallery_item_5_title);
        String title6 = getResources().getString(R.string.gallery_item_6_title);
        String title7 = getResources().getString(R.string.gallery_item_7_title);
        String title8 = getResources().getString(R.string.gallery_item_8_title);
        String title9 = getResources().getString(R.string.gallery_item_9_title);
        String title10 = getResources().getString(R.string.gallery_item_10_title);

        // For gallery item 1, add video and image files.

        String item1Filename = "gallery_item_1_video";
        createGalleryItemFromApk(item1Filename, title1, thumb1Filename);

        item1Filename = "gallery_item_1_image.jpg";
        createGalleryItemFromApk(item1Filename, title1, thumb1Filename);

        // For gallery item 2, add video and image files.

        String item2Filename = "gallery_item_2_video";
        createGalleryItemFromApk(item2Filename, title2, thumb2Filename);

        item2Filename = "gallery_item_2_image.jpg";
        createGalleryItemFromApk(item2Filename, title2, thumb2Filename);

        // For gallery item 3, add video and image files.

        String item3Filename = "gallery_item_3_video";
        createGalleryItemFromApk(item3Filename, title3, thumb3Filename);

        item3Filename = "gallery_item_3_image.jpg";
        createGalleryItemFromApk(item3Filename, title3, thumb3Filename);

        // For gallery item 4, add video and image files.

        String item4Filename = "gallery_item_4_video";
        createGalleryItemFromApk(item4Filename, title4, thumb4Filename);

        item4Filename = "gallery_item_4_image.jpg";
        createGalleryItemFromApk(item4Filename, title4, thumb4Filename);

        // For gallery item 5, add video and image files.

        String item5Filename = "gallery_item_5_video";
        createGalleryItemFromApk(item5Filename, title5, thumb5Filename);

        item5Filename = "gallery_item_5_image.jpg";
        createGalleryItemFromApk(item5Filename, title5, thumb5Filename);

        // For gallery item 6, add video and image files.

        String item6Filename = "gallery_item_6_video";
        createGalleryItemFromApk(item6Filename, title6, thumb6Filename);

        item6Filename = "gallery_item_6_image.jpg";
        createGalleryItemFromApk(item6Filename, title6, thumb6Filename);

        // For gallery item 7, add video and image files.

        String item7Filename = "gallery_item_7_video";
        createGalleryItemFromApk(item7Filename, title7, thumb7Filename);

        item7Filename = "gallery_item_7_image.jpg";
        createGalleryItemFromApk(item7Filename, title7, thumb7Filename);

        // For gallery item 8, add video and image files.

        String item8Filename = "gallery_item_8_video";
        createGalleryItemFromApk(item8Filename, title8, thumb8Filename);

        item8Filename = "gallery_item_8_image.jpg";
        createGalleryItemFromApk(item8Filename, title8, thumb8Filename);

        // For gallery item 9, add video and image files.

        String item9Filename = "gallery_item_9_video";
        createGalleryItemFromApk(item9Filename, title9, thumb9Filename);

        item9Filename = "gallery_item_9_image.jpg";
        createGalleryItemFromApk(item9Filename, title9, thumb9Filename);

        // For gallery item 10, add video and image files.

        String item10Filename = "gallery_item_10_video";
        createGalleryItemFromApk(item10Filename, title10, thumb10Filename);

        item10Filename = "gallery_item_10_image.jpg";
        createGalleryItemFromApk(item10Filename, title10, thumb10Filename);
    }

    private void createGalleryItemFromApk(String filename, String title, String customThumbFilename) {

        // The kind is chosen by substring in the lower-cased name, with "video" tested first. A
        // name containing both words is treated as video, and a name with neither adds nothing.
        if (filename.toLowerCase().contains("video")) {

            // Verify that the raw resource exists.

            if (getApplicationContext().getResources().getIdentifier(filename, "raw", getApplicationContext().getPackageName()) != 0) {

                // Create video item.

                String videoPathStr = "android.resource://" + getApplicationContext().getPackageName() + File.separator + "raw" + File.separator + filename;
                Uri videoPathUri = Uri.parse(videoPathStr);
                VideoItem videoItem = new VideoItem(videoPathUri);
                videoItem.setGalleryItemTitle(title);

                // If thumbnail exists in assets, copy it to userVideoContentPath.
                String asset = copyAsset(getApplicationContext(), customThumbFilename, mUserVideoContentPath + File.separator + customThumbFilename);
                if (asset != null) {

                    // Store copied thumb Uri to newly created video item.

                    videoItem.setGalleryItemDefaultThumbnailImageUri(Uri.parse(asset));

                } else {

                    // Failed to get thumbnail from assets, so create it from the video.

                    String customThumb = createThumbnailForVideoIfNotExist(videoPathUri.toString(),
                            mUserVideoContentPath + File.separator + customThumbFilename);

                    if (customThumb != null) {
                        videoItem.setGalleryItemDefaultThumbnailImageUri(Uri.parse(customThumb));
                    }
                }

                // Add item to Gallery.

                mGallery.add(videoItem);

            }



        } else if (filename.toLowerCase().contains("image")) {

            try {
                // Verify that filename exists in assets.

                if (Arrays.asList(getResources().getAssets().list("")).contains(filename)) {

                    // Create the photo item.

                    String imagePathStr = "asset://" + filename;
                    Uri imageUri = Uri.parse(imagePathStr);
                    PhotoItem photoItem = new PhotoItem(imageUri);
                    photoItem.setGalleryItemTitle(title);

                    String customThumb = copyAsset(getApplicationContext(), customThumbFilename, mUserPhotoContentPath + File.separator + customThumbFilename);
                    if (customThumb != null) {
                        photoItem.setGalleryItemDefaultThumbnailImageUri(Uri.parse(customThumb));
                    } else {
                        // Fall back to a created thumbnail.
                        String thumbPath = mUserPhotoContentPath + File.separator + customThumbFilename;
                        File thumbFile = new File(thumbPath);
                        // Made only when missing or empty, as for videos.
                        if (thumbFile.length() == 0) {
                            InputStream imageIn = getResources().getAssets().open(filename);
                            try {
                                exportJPG(scaleBitmap(BitmapFactory.decodeStream(imageIn)), thumbPath);
                            } finally {
                                imageIn.close();
                            }
                        }
                        customThumb = (thumbFile.exists() && thumbFile.length() > 0) ? thumbPath : null;
                        if (customThumb != null) {
                            photoItem.setGalleryItemDefaultThumbnailImageUri(Uri.parse(customThumb));
                        }
                    }

                    // Add item to Gallery.

                    mGallery.add(photoItem);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the destination path on success, or null after any exception.
     */
    private String copyAsset(Context context, String customThumbFilename, String customThumbFilePath) {

        AssetManager assetManager = context.getAssets();

        try {
            InputStream in = assetManager.open(customThumbFilename);
            File outFile = new File(customThumbFilePath);
            outFile.createNewFile();
            OutputStream out = new FileOutputStream(customThumbFilePath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();

            customThumbFilePath = null;
        }

        return customThumbFilePath;
    }

    /**
     * Copies in 1024-byte chunks until EOF. The streams are not closed here; the caller owns and
     * closes them.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public void setScrollerPosition(int pos) {
        mScrollerPosition = pos;
    }

    public int getScrollerPostion() {
        return mScrollerPosition;
    }

    public long getLivePlaybackDelayMs() {
        return mLivePlaybackDelay;
    }

    public void setLivePlaybackDelayMs(long playbackDelayMs) {
        mLivePlaybackDelay = playbackDelayMs;
    }

    public void setSchemeSpotId(String spotId) {
        mSchemeSpotId = spotId;
    }

    public String getSchemeSpotId() {
        return mSchemeSpotId;
    }

    private class ContentLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Only the exact lowercase values "obb", "apk", "urls" and "json" load content. Any
            // other value leaves the gallery empty.
            String videoOption = getResources().getString(R.string.gallery_item_option);

            if ("obb".equals(videoOption)) {
                // Add items to Gallery from expansion package.
                addExpansionPackageContent();
            } else if ("apk".equals(videoOption)) {
                // Add items to Gallery from apk resources and assets.
                addApkContent();
            } else if ("urls".equals(videoOption)) {
                // Add items to Gallery from urls.
                addUrlContent();
            } else if ("json".equals(videoOption)) {
                // Add items to Gallery from json.
                addRemoteJsonContent();
            }

            return null;
        }
    }

}
