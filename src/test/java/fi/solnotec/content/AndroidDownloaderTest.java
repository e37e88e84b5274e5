package fi.solnotec.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.StandInServer;

/**
 * AndroidDownloader with Robolectric's DownloadManager as the host. The shadow only keeps the
 * requests, so the test does the download service's part: it fetches the file from the stand-in
 * server to the requested destination and broadcasts the completion.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDownloaderTest {

    @Test
    public void downloadReportsStartCancelAndCompletion() throws Exception {
        StandInServer.startDefault();
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager host = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
        AndroidDownloadTask.DownloadProgressListener listener = (task, progress) -> statuses.add(progress);

        AndroidDownloader downloader = new AndroidDownloader(context);
        downloader.onPause(); // no progress polling: only the status codes are listened to
        // The last listener leaving removes the download from the host. (The shadow's cursor
        // can't move to a row, so each start here finds the host empty.)
        String other = StandInServer.BASE_URL + "sample.json";
        assertEquals(AndroidDownloadTask.DOWNLOAD_START, downloader.startDownload(
                downloader.createDownloadTaskToExternalFiles(other, "downloads", "sample.json"), listener));
        assertTrue(downloader.cancelDownload(other, listener));
        assertEquals(0, host.getRequestCount());

        AndroidDownloadTask task = downloader.createDownloadTaskToExternalFiles(
                StandInServer.BASE_URL + "sample.txt", "downloads", "sample.txt");
        assertEquals(AndroidDownloadTask.DOWNLOAD_START, downloader.startDownload(task, listener));
        DownloadManager.Request request = host.getRequest(task.downloadRef);
        File destination = new File(shadowOf(request).getDestination().getPath());
        assertEquals(task.getDestinationFile(), destination);
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath());
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task.downloadRef));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(AndroidDownloadTask.DOWNLOAD_START, AndroidDownloadTask.DOWNLOAD_CANCELED,
                AndroidDownloadTask.DOWNLOAD_START, AndroidDownloadTask.DOWNLOAD_COMPLETE), statuses);
        assertNull(AndroidDownloader.mDCReceiver);
    }
}
