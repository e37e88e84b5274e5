package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoItem extends MutableGalleryItemBase implements GalleryItemCreator {

    protected final static String TAG = VideoItem.class.getSimpleName();

    public VideoItem() {
        Logger.logF();
    }

    public VideoItem(Uri videoUri) {
        Logger.logF();

        // The setter notifies, but no listener can be registered yet.
        setGalleryItemDefaultContentUri(videoUri);
    }

    @Override
    public List<GalleryItem> create(Uri contentUri) {

        List<GalleryItem> items = new ArrayList<>();
        // create always returns exactly one item, even when no thumbnail is found or the title
        // cannot be parsed.
        VideoItem item = new VideoItem(contentUri);

        // Replace the filename suffix with thumbFilnameFlag (if the thumbFilnameFlag is "_thumb",
        // the filename will be "my_video_thumb.jpg" if the video file is "my_video.avi")
        // (if none of the alternative image formats exist, we make a jpg file from the video)
        boolean thumbFileFound = false;
        String videoFileName = contentUri.toString(); // example video, my video.avi and my video path: "/mnt/sdcard/InternalSD/recordings/my video.avi"
        String thumbFilnameFlag = MyApplication.getInstance().getString(R.string.gallery_thumbnail_identification_string);
        // The URI string must contain a '.', otherwise lastIndexOf returns -1 and substring throws
        // here, outside any catch.
        String thumbFileName = videoFileName.substring(0, videoFileName.lastIndexOf('.')).concat(thumbFilnameFlag); // "/mnt/sdcard/InternalSD/recordings/my video_thumb"

        // Get jpg
        String jpgThumbFileName = thumbFileName.concat(".jpg"); // "/mnt/sdcard/InternalSD/recordings/my video_thumb.jpg"
        File jpgThumbFile = new File(jpgThumbFileName);
        // A .jpg thumbnail takes precedence over a .png one.
        if (jpgThumbFile.exists()) {
            thumbFileFound = true;
        } else {

            // Get png (if jpg was not found)
            String pngThumbFileName = thumbFileName.concat(".png"); // "/mnt/sdcard/InternalSD/recordings/my video_thumb.png"
            File pngThumbFile = new File(pngThumbFileName);
            if (pngThumbFile.exists()) {
                // From here jpgThumbFileName may hold the .png path.
                jpgThumbFileName = pngThumbFileName;
                thumbFileFound = true;
            }
        }

        // If pre-made jpg thumb file not found, create one
        if (!thumbFileFound) {

            // Create jpg from video file
            MyApplication.getInstance().createThumbnailForVideoIfNotExist(videoFileName, jpgThumbFileName); // "/mnt/sdcard/InternalSD/recordings/my video_thumb.jpg"
            // The file is checked again because generation may not produce it. In that case the
            // thumbnail URI stays unset.
            jpgThumbFile = new File(jpgThumbFileName);
            if (jpgThumbFile.exists()) {
                thumbFileFound = true;
            }
        }

        if (thumbFileFound) {

            // Set image to gallery item
            try {
                Uri thumbUri = Uri.parse(jpgThumbFileName);
                item.setGalleryItemDefaultThumbnailImageUri(thumbUri);

            } catch (NullPointerException e) {
                Logger.logE(TAG, "Failed to construct thumbnail image URI", e);
            }
        }

        // Extract video title
        try {
            // For "/rec/my video.avi" the title is "my video". For a path like "/dir.x/file" the
            // start index passes the end index, so the exception is caught and the title stays
            // unset.
            String titlePart = videoFileName.substring(videoFileName.lastIndexOf(File.separatorChar) + 1, videoFileName.lastIndexOf('.'));
            item.setGalleryItemTitle(titlePart);
        } catch (IndexOutOfBoundsException e) {
            Logger.logE(TAG, "Failed to parse video title from filename: " + videoFileName, e);
        }

        // Add the item
        items.add(item);

        return items;
    }
}
