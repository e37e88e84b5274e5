/*
 * Describes one download handled by the platform DownloadManager: the source URI, the destination
 * and the notification settings. It also holds downloadRef, the id of the matching DownloadManager
 * entry. AndroidDownloader creates tasks through its factory methods and keys them by sourceUri.
 * It reuses existing entries found by findActiveDownload, enqueues new ones with startDownload,
 * polls onDownloadProgress() from a timer and calls finishDownload when the completion broadcast
 * arrives. Every change reaches the listeners through onDownloadProgress(int), which carries
 * either a percentage or a status code. The query, progress, start and finish methods are
 * synchronized on the task.
 */
package fi.solnotec.content;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidDownloadTask {
    //// -----------------------------------------------------------------------
    //// Static
    //// -----------------------------------------------------------------------
    private static final String TAG = "AndroidDownloadTask";


    //// -----------------------------------------------------------------------
    //// Constants
    //// -----------------------------------------------------------------------
    public static final int DOWNLOAD_COMPLETE = 1001;
    /**
     * Status codes are 1001 and above and failure codes are -1000 and below. A listener can tell
     * them from a progress value because onDownloadProgress keeps percentages between 0 and 100.
     */
    public static final int DOWNLOAD_EXIT = 1002;
    public static final int DOWNLOAD_ONGOING = 1003;
    public static final int DOWNLOAD_INDETERMINATE = 1005;
    public static final int DOWNLOAD_START = 1006;
    public static final int DOWNLOAD_NOT_FOUND = 1007;
    public static final int DOWNLOAD_CANCELED = 1008;


    /**
     * Failures are negative. DOWNLOADER_ERROR_SECURITY reaches listeners when enqueueing throws.
     * DOWNLOADER_ERROR_BADURI is returned by AndroidDownloader when it is given a null task.
     */
    public static final int DOWNLOAD_FAILED = -1000;
    public static final int DOWNLOADER_ERROR_GENERAL = -1001;
    public static final int DOWNLOADER_ERROR_SECURITY = -1002;
    public static final int DOWNLOADER_ERROR_LICENSE = -1003;
    public static final int DOWNLOADER_ERROR_BADURI = -1004;


    //// -----------------------------------------------------------------------
    //// Public
    //// -----------------------------------------------------------------------
    public String sourceUri;
    /**
     * For EXTERNAL_PUBLIC and EXTERNAL_FILES this is a name relative to the chosen directory. For
     * EXTERNAL_PATH it is a full path. findActiveDownloadToDestination compares it with
     * DownloadManager's absolute local filename.
     */
    public String destinationUri;
    /**
     * Passed as the directory type to the external-directory lookups and the request destination
     * setters. EXTERNAL_PATH does not use it.
     */
    public String destinationDirType = "";
    public String title;
    public String description;
    /**
     * The default shows the system notification while downloading and keeps it after completion.
     */
    public int notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;

    /**
     * Constructor
     */
    AndroidDownloadTask(Context context, AndroidDownloader.DownloadDestinationType destinationType) {
        // Package-private, so tasks come from AndroidDownloader, which fills in the public fields
        // after construction.
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        this.destinationType = destinationType;
    }

    /**
     * Returns the file the download is written to, or null if it cannot be resolved.
     */
    public File getDestinationFile() {
        // The path is the directory plus destinationUri. For example, directory "/d" with
        // destinationUri "sub/f.bin" gives "/d/sub/f.bin".
        if (destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PUBLIC) {
            File dir = Environment.getExternalStoragePublicDirectory(destinationDirType);
            if (dir != null) {
                return new File(dir.getPath() + File.separator + destinationUri);
            }
        }
        else if (destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_FILES) {
            File dir = mContext.getExternalFilesDir(destinationDirType);
            if (dir != null) {
                return new File(dir.getPath() + File.separator + destinationUri);
            }
        }
        else if (destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PATH) {
            return new File(destinationUri);
        }
        // Reached when the platform returns no directory, or when destinationType matches none of
        // the three cases.
        return null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public interface DownloadProgressListener {
        void onDownloadProgress(AndroidDownloadTask task, int progress);
    }

    /**
     * If listener is not already in the set, adds the specified listener to this set.
     * @param listener Listener to be added. If null, does not add.
     */
    public void addListener(DownloadProgressListener listener) {
        if (listener != null) {
            // contains compares with equals, so a listener added twice is stored once and notified
            // once per event.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Listener is removed from the set of listeners.
     * @param listener Listener to be removed. Can be null.
     */
    public void removeListener(DownloadProgressListener listener) {
        // Removes the first equal entry. An absent or null listener leaves the list unchanged, so
        // listenerCount does not drop.
        mListeners.remove(listener);
    }

    /**
     * Returns the number of listeners in this set.
     * @return Listener count.
     */
    public int listenerCount() {
        return mListeners.size();
    }

    public void setNotificationVisibility(int visibility) {
        notificationVisibility = visibility;
    }


    //// -----------------------------------------------------------------------
    //// Protected
    //// -----------------------------------------------------------------------
    protected AndroidDownloader.DownloadDestinationType destinationType;
    protected DownloadManager mDownloadManager;
    protected Context mContext;
    /**
     * A value of -1 means no DownloadManager entry is known. Enqueueing or findDownload sets it,
     * and finishDownload resets it. AndroidDownloader counts, polls and cancels only tasks whose
     * value is not -1.
     */
    protected long downloadRef = -1;
    private List<DownloadProgressListener> mListeners = new ArrayList<DownloadProgressListener>();

    /**
     * Check if originatingUri is already downloading
     * @return true if the download is already ongoing
     */
    protected synchronized boolean findActiveDownload() {
        // The status filter is a bitmask. OR-ing the three flags matches entries in any of these
        // states.
        return findDownload(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING);
    }

    /**
     * Check if originatingUri is already downloading
     * @return true if the download is already ongoing
     */
    protected synchronized boolean findRunningDownload() {
        return findDownload(DownloadManager.STATUS_RUNNING);
    }

    /**
     * Check if originatingUri is already downloading
     * @return true if the download is already ongoing
     */
    private synchronized boolean findDownload(int downloadStatusFlags) {
        boolean result = false;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(downloadStatusFlags);

        Cursor cursor = mDownloadManager.query(query);
        // The result of moveToFirst is ignored. The loop positions the cursor itself, so an empty
        // cursor just runs zero iterations.
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);

            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            // The first row whose URI equals sourceUri wins. Its id becomes downloadRef, so
            // polling and cancelling use that existing entry instead of a new one. The stored
            // title and description replace the task's own.
            if (uri.equals(this.sourceUri)) {
                String id = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                Logger.logD(TAG, "Download found, id = " + id + ", uri = " + uri + ", Local filename = " + filename + ")");

                result = true;
                downloadRef = Long.parseLong(id);
                title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                break;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Check if an active download is writing to destinationUri
     * @return true if such a download is ongoing
     */
    protected synchronized boolean findActiveDownloadToDestination() {
        // This matches by local filename instead of URI and leaves downloadRef, title and
        // description untouched.
        boolean result = false;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING);

        Cursor cursor = mDownloadManager.query(query);
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        for (int i = 0; i < rowCount; i++) {
            cursor.moveToPosition(i);

            String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            Logger.logD(TAG, "Downloading " + "to local filename = " + filename);

            // Pending downloads may not have a local filename yet
            if (filename != null && filename.equals(this.destinationUri)) {
                String id = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                Logger.logD(TAG, "Download found, id = " + id + ", uri = " + uri + ", Local filename = " + filename + ")");

                result = true;
                break;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Queries the download manager and notifies listeners of the current progress.
     */
    protected synchronized void onDownloadProgress() {
        // Nothing is polled until the task has been enqueued or matched to an existing entry.
        if (downloadRef != -1) { // Ongoing download

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadRef);
            Cursor cursor = mDownloadManager.query(query);
            // There is no row when the entry is gone, for example after it was removed. In that
            // case listeners hear nothing.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            double bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            if (bytesTotal > 0) {
                cursor.moveToFirst();
                double bytesDL = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                if (bytesDL == -1) {
                    // Status not available yet
                    cursor.close();
                    return;
                }
                int dl_progress = 0;
                if (bytesTotal != 0) {
                    // Rounds to the nearest percent. For example, 333 of 1000 bytes gives 33.3 +
                    // 0.5 = 33.8, which the cast truncates to 33, while 335 of 1000 gives 34. A
                    // complete download gives 100.
                    dl_progress = (int) ((bytesDL * 100 / (float) bytesTotal) + 0.5);
                }
                onDownloadProgress(dl_progress);
            }
            else {
                // Download exists but its total size is not known yet
                onDownloadProgress(DOWNLOAD_INDETERMINATE);
            }
            cursor.close();
        }
    }

    /**
     * Notifies all listeners with the given progress value or status code.
     */
    protected synchronized void onDownloadProgress(int progress) {
        // Runs on the caller's thread: the AndroidDownloader timer thread when polling, otherwise
        // the thread that started, found or finished the task. Listeners run while the task lock
        // is held.
        for (DownloadProgressListener listener : mListeners) {
            listener.onDownloadProgress(this, progress);
        }
    }

    /**
     * Enqueues the download in the download manager.
     */
    protected synchronized void startDownload() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sourceUri));

        request.setNotificationVisibility(notificationVisibility);
        request.setDescription(description);
        request.setTitle(title);

        // Parent directories are created before enqueueing, using the same path rules as
        // getDestinationFile.
        File destinationFile = getDestinationFile();
        if (destinationFile != null) {
            // We need to have the parent directory available
            File parentDirectory = destinationFile.getParentFile();
            if (!parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
        }
        if (destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PUBLIC) {
            request.setDestinationInExternalPublicDir(this.destinationDirType, this.destinationUri);
        }
        else if (destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_FILES) {
            request.setDestinationInExternalFilesDir(mContext, this.destinationDirType, this.destinationUri);
        }
        else if (destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PATH) {
            // For EXTERNAL_PATH the full path is turned into a file URI, because this request
            // setter takes a URI rather than a directory type and name.
            request.setDestinationUri(Uri.parse(destinationFile.toURI().toString()));
        }

        try {
            // The returned id is kept so that progress polling and the completion broadcast
            // handled by AndroidDownloader can find this task.
            downloadRef = mDownloadManager.enqueue(request);
            Logger.logD(TAG, "Download started, refId = " + downloadRef);
            // Listeners receive DOWNLOAD_START only after a successful enqueue.
            onDownloadProgress(DOWNLOAD_START);
        }
        catch (SecurityException e) {
            Logger.logD(TAG, Log.getStackTraceString(e));
            // downloadRef is not assigned on this path, so a task that was at -1 stays uncounted
            // by AndroidDownloader.
            onDownloadProgress(DOWNLOADER_ERROR_SECURITY);
        }
    }

    /**
     * Marks the download finished and notifies listeners.
     */
    protected synchronized void finishDownload() {
        // downloadRef is reset before listeners are notified, so they see the task as no longer
        // ongoing. AndroidDownloader then stops counting it for its timer and receiver.
        downloadRef = -1;
        onDownloadProgress(DOWNLOAD_COMPLETE);
    }
}
