package fi.solnotec.content;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads files and handles download progress
 */
public class AndroidDownloader extends BroadcastReceiver {

    //// -----------------------------------------------------------------------
    //// Static
    //// -----------------------------------------------------------------------
    private static final String TAG = "FileDownloader";


    //// -----------------------------------------------------------------------
    //// Enums
    //// -----------------------------------------------------------------------
    public enum DownloadDestinationType {
        EXTERNAL_FILES,
        EXTERNAL_PUBLIC,
        EXTERNAL_PATH
    }

    /**
     * Each factory only builds a task. Nothing is registered until startDownload or isDownloading
     * is called.
     */
    public AndroidDownloadTask createDownloadTaskToExternalPublic(String uri, String subDirectory, String filename) {
        AndroidDownloadTask task = new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_PUBLIC);
        task.sourceUri = uri;
        task.destinationDirType = subDirectory;
        task.destinationUri = filename;
        return task;
    }

    public AndroidDownloadTask createDownloadTaskToExternalFiles(String uri, String subDirectory, String filename) {
        AndroidDownloadTask task = new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_FILES);
        task.sourceUri = uri;
        task.destinationDirType = subDirectory;
        task.destinationUri = filename;
        return task;
    }

    public AndroidDownloadTask createDownloadTaskToExternalPath(String uri, String filename) {
        AndroidDownloadTask task = new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_PATH);
        task.sourceUri = uri;
        // With EXTERNAL_PATH the filename is a full path and the directory type is unused.
        task.destinationDirType = "";
        task.destinationUri = filename;
        return task;
    }


    //// -----------------------------------------------------------------------
    //// Static fields
    //// -----------------------------------------------------------------------
    public static BroadcastReceiver mDCReceiver = null;


    //// -----------------------------------------------------------------------
    //// Public
    //// -----------------------------------------------------------------------
    /**
     * Constructor
     */
    public AndroidDownloader(Context context) {
        init(context);
    }

    /**
     * Initialize the AndroidDownloader instance.
     * @param context Application context.
     */
    public void init(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Pauses download progress updates
     */
    public void onPause() {
        // Pausing stops only the polling timer. The completion receiver stays registered, so
        // downloads that finish while paused are still matched to their tasks.
        mPaused = true;
        updateDownloadProgressReceiver();
    }

    /**
     * Resumes download progress updates
     */
    public void onResume() {
        mPaused = false;
        updateDownloadProgressReceiver();
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long downloadRef = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Logger.logD(TAG, "Download Complete, refId = " + downloadRef);

            // Find matching download task
            if (downloadRef != -1) {
                // The map is locked on its own monitor as well, always after this object's lock,
                // as the timer thread does too.
                synchronized (mDownloadTasks) {
                    for (AndroidDownloadTask task : mDownloadTasks.values()) {
                        if (task.downloadRef == downloadRef) {
                            task.finishDownload();
                            // The loop breaks right after the removal. Continuing the for-each
                            // over a modified map would throw ConcurrentModificationException.
                            mDownloadTasks.remove(task.sourceUri);
                            break;
                        }
                    }
                }
                // When the last watched download finishes, this unregisters the receiver and stops
                // the timer.
                updateDownloadProgressReceiver();
            }
        }
    }


    //// -----------------------------------------------------------------------
    //// Protected/private
    //// -----------------------------------------------------------------------
    private Context mContext;
    private DownloadManager mDownloadManager;
    /**
     * Keyed by sourceUri, so there is at most one task per URI. Every access takes the map
     * monitor, always after this object's lock.
     */
    private Map<String, AndroidDownloadTask> mDownloadTasks = new HashMap<String, AndroidDownloadTask>();
    private Timer mDownloadProgressTimer;
    private boolean mPaused = false;

    /**
     * Returns the number of ongoing downloads that have listeners
     * @return The number of ongoing downloads.
     */
    private synchronized int getOngoingDownloadsWithListenersCount() {
        // Only tasks that have listeners and an enqueued or adopted download count. Tasks that
        // nobody listens to do not keep the receiver or the timer running.
        int result = 0;
        synchronized (mDownloadTasks) {
            for (AndroidDownloadTask task : mDownloadTasks.values()) {
                if (task.listenerCount() > 0) {
                    if (task.downloadRef != -1) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Updates the broadcast receivers according to the number of active downloads.
     */
    private synchronized void updateDownloadProgressReceiver() {
        int downloadingCount = getOngoingDownloadsWithListenersCount();
        if (downloadingCount > 0) {
            registerDownloadCompleteReceiver();
        }
        else {
            unregisterDownloadCompleteReceiver();
        }
        if (downloadingCount > 0 && !mPaused) {
            startDownloadProgressTimer();
        }
        else {
            stopDownloadProgressTimer();
        }
    }

    /**
     * Start listening to ACTION_DOWNLOAD_COMPLETE
     */
    private void registerDownloadCompleteReceiver() {
        // mDCReceiver is static, so at most one AndroidDownloader is registered at a time. Any
        // instance's unregister call removes that one registration.
        if (mDCReceiver == null) {
            Logger.logD(TAG, "Registering DownloadCompleteReceiver");
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            mContext.registerReceiver(this, filter);
            mDCReceiver = this;
        }
    }

    /**
     *  Stop listening to ACTION_DOWNLOAD_COMPLETE
     */
    private void unregisterDownloadCompleteReceiver() {
        if (mDCReceiver != null) {
            Logger.logD(TAG, "Unregistering DownloadCompleteReceiver");
            mContext.unregisterReceiver(mDCReceiver);
            mDCReceiver = null;
        }
    }

    /**
     * Start download update timer
     */
    private synchronized void startDownloadProgressTimer() {
        if (mDownloadProgressTimer == null) {
            mDownloadProgressTimer = new Timer();

            // The first poll runs after one second and then every second, on the Timer's
            // background thread. Listeners are therefore called off the main thread. Every task in
            // the map is polled.
            mDownloadProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (AndroidDownloader.this) {
                        synchronized (mDownloadTasks) {
                            for (AndroidDownloadTask task : mDownloadTasks.values()) {
                                task.onDownloadProgress();
                            }
                        }
                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * Stop download update timer
     */
    private void stopDownloadProgressTimer() {
        if (mDownloadProgressTimer != null) {
            // A cancelled Timer cannot be reused. Clearing the field lets the next start create a
            // new one.
            mDownloadProgressTimer.cancel();
            mDownloadProgressTimer.purge();
            mDownloadProgressTimer = null;
        }
    }

    /**
     * Check if downloadTask is currently downloading
     * @param downloadTask Download task to check
     * @param listener Optional download progress listener
     * @return DOWNLOAD_COMPLETE | DOWNLOAD_ONGOING on success, negative value on failure
     */
    public synchronized int isDownloading(AndroidDownloadTask downloadTask, AndroidDownloadTask.DownloadProgressListener listener) {
        // Checked in this order: a task already in the map, then the download manager (only when
        // the task has no ref yet), then an existing file at the destination.
        int result = AndroidDownloadTask.DOWNLOAD_NOT_FOUND;

        if (downloadTask == null) {
            return AndroidDownloadTask.DOWNLOADER_ERROR_BADURI;
        }

        synchronized (mDownloadTasks) {
            if (mDownloadTasks.containsKey(downloadTask.sourceUri)) {
                AndroidDownloadTask task = mDownloadTasks.get(downloadTask.sourceUri);
                task.addListener(listener);
                updateDownloadProgressReceiver();
                result = AndroidDownloadTask.DOWNLOAD_ONGOING;
            }
            else {
                // Check if the download is ongoing according to download manager
                if (downloadTask.downloadRef == -1 && downloadTask.findActiveDownload()) {
                    // Added, but there were no listeners
                    downloadTask.addListener(listener);
                    mDownloadTasks.put(downloadTask.sourceUri, downloadTask);

                    updateDownloadProgressReceiver();
                    result = AndroidDownloadTask.DOWNLOAD_ONGOING;
                }
                else {
                    File destinationFile = downloadTask.getDestinationFile();
                    // An existing file at the destination counts as a finished download. The
                    // listener passed to this call is not added, so it learns the result only from
                    // the return value.
                    if (destinationFile.isFile()) {
                        // Download completed
                        downloadTask.finishDownload();
                        mDownloadTasks.remove(downloadTask.sourceUri);

                        updateDownloadProgressReceiver();
                        result = AndroidDownloadTask.DOWNLOAD_COMPLETE;
                    }
                    else {
                        result = AndroidDownloadTask.DOWNLOAD_NOT_FOUND;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Check if a download to the given destination is currently active
     * @return true if the download is ongoing
     */
    public synchronized boolean isDownloadingToDestination(String filename) {
        // A throwaway task used only for its destination query. It is never put in the map.
        AndroidDownloadTask downloadTask = new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_PATH);
        downloadTask.sourceUri = "";
        downloadTask.destinationDirType = "";
        downloadTask.destinationUri = filename;
        return downloadTask.findActiveDownloadToDestination();
    }

    /**
     * Start downloading downloadTask with the specified listener
     * @param downloadTask Download task to start
     * @param listener Download progress listener
     * @return DOWNLOAD_COMPLETE | DOWNLOAD_ONGOING | DOWNLOAD_START on success, negative value on failure
     */
    public synchronized int startDownload(AndroidDownloadTask downloadTask, AndroidDownloadTask.DownloadProgressListener listener) {
        int result = AndroidDownloadTask.DOWNLOAD_FAILED;

        if (downloadTask == null) {
            return AndroidDownloadTask.DOWNLOADER_ERROR_BADURI;
        }

        synchronized (mDownloadTasks) {
            if (!mDownloadTasks.containsKey(downloadTask.sourceUri)) {
                // The listener is added and the task registered before the checks below, so
                // updateDownloadProgressReceiver counts this task.
                downloadTask.addListener(listener);
                mDownloadTasks.put(downloadTask.sourceUri, downloadTask);

                // Check if the download is ongoing according to download manager
                if (downloadTask.downloadRef == -1 && downloadTask.findActiveDownload()) {
                    updateDownloadProgressReceiver();
                    result = AndroidDownloadTask.DOWNLOAD_ONGOING;
                }
                else {
                    // Start the download
                    File destinationFile = downloadTask.getDestinationFile();
                    // A file already at the destination is not downloaded again. It is reported as
                    // complete and the task is dropped from the map.
                    if (!destinationFile.isFile()) {
                        downloadTask.startDownload();
                        updateDownloadProgressReceiver();
                        // DOWNLOAD_START is returned even if enqueue threw SecurityException. In
                        // that case the error reaches the caller only through the listener.
                        result = AndroidDownloadTask.DOWNLOAD_START;
                    }
                    else {
                        // Download completed
                        downloadTask.finishDownload();
                        mDownloadTasks.remove(downloadTask.sourceUri);

                        updateDownloadProgressReceiver();
                        result = AndroidDownloadTask.DOWNLOAD_COMPLETE;
                    }
                }
            }
            else {
                // Already downloading, just add listener
                AndroidDownloadTask task = mDownloadTasks.get(downloadTask.sourceUri);
                // The downloadTask passed in is discarded, and the listener joins the task already
                // in the map.
                task.addListener(listener);
                updateDownloadProgressReceiver();
                result = AndroidDownloadTask.DOWNLOAD_ONGOING;
            }
        }
        return result;
    }

    /**
     * Stop downloading the specified URI with the given listener. If there are no listeners left after
     * removal cancel the actual download.
     * @param uri Download URI
     * @param listener Download progress listener.
     * @return true if downloading actually canceled (no listeners left after removal), false otherwise
     */
    public synchronized boolean cancelDownload(String uri, AndroidDownloadTask.DownloadProgressListener listener) {
        boolean result = false;

        synchronized (mDownloadTasks) {
            if (!mDownloadTasks.containsKey(uri)) {
                Log.w(TAG, "Tried to cancel download for non-existing download. URI = " + uri);
            }
            else {
                // Remove listener
                AndroidDownloadTask task = mDownloadTasks.get(uri);
                task.removeListener(listener);

                // If no listeners left, cancel download
                if (task.listenerCount() == 0) {
                    // The download manager entry is removed only when the last listener leaves.
                    // The departing listener is told DOWNLOAD_CANCELED directly because it is no
                    // longer in the task's list.
                    if (task.downloadRef != -1) {
                        mDownloadManager.remove(task.downloadRef);
                        result = true;
                        if (listener != null) {
                            listener.onDownloadProgress(task, AndroidDownloadTask.DOWNLOAD_CANCELED);
                        }
                    }
                    // The task is dropped even when it never had a ref, so a later startDownload
                    // for the same URI starts from scratch.
                    mDownloadTasks.remove(uri);
                }

                updateDownloadProgressReceiver();
            }
        }
        return result;
    }
}
