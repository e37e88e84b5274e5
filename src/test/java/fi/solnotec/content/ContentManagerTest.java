/*
 * Drives the image, JSON and raw content managers against the local HTTP server that
 * StandInServer.startDefault starts before each test, and checks what reaches their listeners.
 * Each request finishes on a background thread and posts its callbacks to the main looper, so
 * every test calls await, which idles that looper until each Recorder has an outcome. One Recorder
 * serves all three listener interfaces. Its ready callbacks store a text form of the delivered
 * content and set the outcome, and its error callbacks set only the outcome. Progress and redirect
 * callbacks are counted or kept for the asserts.
 */
package fi.solnotec.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The content managers against the stand-in server: requests run on AsyncTask threads and report
 * back through the main looper, which the tests idle until the listener has its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    /**
     * Every remote URI in the tests is this base joined with a path the server answers, such as
     * sample.png or status/500.
     */
    private static final String BASE = StandInServer.BASE_URL;

    private Context mContext;

    /** Listener for all three content types; keeps the outcome and what was delivered. */
    static class Recorder implements ImageContent.UpdateListener, JsonContent.UpdateListener,
            RawContent.UpdateListener {
        /**
         * Null until a ready or error callback runs; await polls it, so a request that never
         * finishes makes await fail at its deadline.
         */
        String outcome;
        /**
         * Text form compared by the asserts: WIDTHxHEIGHT for images, the parsed JSON's string
         * form for JSON, and the bytes decoded with the platform charset for raw content.
         */
        String value;
        String redirect;
        /**
         * Counts progress callbacks; a request answered from the cache is expected to report none.
         */
        int progressCount;

        private boolean ready(String v) { value = v; outcome = "ready"; return true; }
        private boolean error() { outcome = "error"; return true; }

        public void onImageDownloadProgress(ImageContent c, int max, int progress) { progressCount++; }
        public void onImageDownloadRedirected(ImageContent c, String url) { redirect = url; }
        public boolean onImageDownloadReady(ImageContent c) { return true; }
        public boolean onImageReady(ImageContent c) {
            return ready(c.getBitmap().getWidth() + "x" + c.getBitmap().getHeight());
        }
        public boolean onImageRetrievalError(ImageContent c) { return error(); }

        public void onJsonDownloadProgress(JsonContent c, int max, int progress) { progressCount++; }
        public void onJsonDownloadRedirected(JsonContent c, String url) { redirect = url; }
        public boolean onJsonDownloadReady(JsonContent c) { return true; }
        public boolean onJsonReady(JsonContent c) {
            // Prefers the JSON object and falls back to the array, so an answer that is a
            // top-level array, as in the fallback test, still gives a value.
            return ready(String.valueOf(c.getJsonObject() != null ? c.getJsonObject() : c.getJsonArray()));
        }
        public boolean onJsonRetrievalError(JsonContent c) { return error(); }

        public void onRawDownloadProgress(RawContent c, int max, int progress) { progressCount++; }
        public void onRawDownloadRedirected(RawContent c, String url) { redirect = url; }
        public boolean onRawContentDownloadReady(RawContent c) { return true; }
        public boolean onRawContentReady(RawContent c) { return ready(new String(c.getBytes())); }
        public boolean onRawContentRetrievalError(RawContent c) { return error(); }
    }

    @Before
    public void setUp() {
        StandInServer.startDefault();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until every recorder has an outcome (10 s at most). */
    static void await(Recorder... recorders) throws InterruptedException {
        // Wall-clock deadline: the loop gives up 10 000 ms after the call.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the callbacks already posted to the main looper; without this the listeners
            // would never be called on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            boolean done = true;
            for (Recorder r : recorders) {
                // Stays true only if every recorder has an outcome; with no recorders passed, the
                // first pass returns at once.
                done &= r.outcome != null;
            }
            if (done) {
                return;
            }
            // Short pause so the download threads can advance before the looper is idled again.
            Thread.sleep(10);
        }
        throw new AssertionError("No answer from the content manager");
    }

    @Test
    public void imageIsDownloadedThenServedFromCache() throws Exception {
        ImageContentManager manager = new ImageContentManager(mContext, "images");
        String uri = BASE + "sample.png";

        Recorder first = new Recorder();
        manager.request(uri, first);
        await(first);
        assertEquals("ready", first.outcome);
        assertEquals("8x6", first.value);
        assertTrue(first.progressCount > 0);
        // After the first delivery the URI is in the cache, which is what lets the second request
        // skip the download.
        assertTrue(manager.isCached(uri));

        // The first listener released the bitmap; the second request decodes the cache file.
        Recorder second = new Recorder();
        manager.request(uri, second);
        await(second);
        assertEquals("8x6", second.value);
        // Zero progress callbacks shows that the second answer came from the cache and not from a
        // new download.
        assertEquals(0, second.progressCount);

        // Thumbnails of one size with other crops are cached apart.
        Recorder thumbnails = new Recorder() {
            @Override
            public boolean onImageReady(ImageContent c) {
                Bitmap whole = c.getThumbnail(8, 6, 0, 0, 0);
                // Same 8x6 size as the first call but other crop arguments; the 4x4 result shows
                // it is not the thumbnail cached for the first call.
                Bitmap cropped = c.getThumbnail(8, 6, 2, 1, 0);
                value = whole.getWidth() + "x" + whole.getHeight() + " " + cropped.getWidth() + "x" + cropped.getHeight();
                outcome = "ready";
                return true;
            }
        };
        manager.request(uri, thumbnails);
        await(thumbnails);
        assertEquals("8x6 4x4", thumbnails.value);
    }

    @Test
    public void localImageFileIsItsOwnCacheFile() throws Exception {
        // Resolved against the working directory of the test run; the absolute path is passed as
        // the URI with no scheme.
        String path = new File("stubs/data/sample.png").getAbsolutePath();
        Recorder r = new Recorder();
        new ImageContentManager(mContext, "images").request(path, r);
        await(r);
        assertEquals("8x6", r.value);
    }

    @Test
    public void json404FallsBackToNextServerAddress() throws Exception {
        JsonContentManager manager = new JsonContentManager(mContext, "json");
        // Two alternative server addresses; the first is expected to fail with 404 for this file,
        // so the manager tries the next one.
        manager.addServerAddress(BASE + "missing");
        manager.addServerAddress(BASE + "mirror");

        Recorder r = new Recorder();
        manager.request(BASE + "fallback.json", r);
        await(r);
        assertEquals("ready", r.outcome);
        assertEquals("[{\"name\":\"mirrored\"}]", r.value);
        // The redirect callback reports the mirror address joined with the file name, where the
        // content finally came from.
        assertEquals(BASE + "mirror/fallback.json", r.redirect);
    }

    @Test
    public void jsonAnswerWithoutBodyIsARetrievalError() throws Exception {
        Recorder r = new Recorder();
        // The server answers this path with status 200 and no body; the manager is expected to
        // report an error rather than an empty document.
        new JsonContentManager(mContext, "json").request(BASE + "status/200", r);
        await(r);
        assertEquals("error", r.outcome);
    }

    @Test
    public void rawFileIsDeliveredAndErrorsReachTheListener() throws Exception {
        RawContentManager manager = new RawContentManager(mContext, "raw");
        Recorder file = new Recorder();
        Recorder serverError = new Recorder();
        Recorder notFound = new Recorder();
        // Three requests run at once on the same manager, and await waits for all of them.
        manager.request(BASE + "sample.txt", file);
        manager.request(BASE + "status/500", serverError);
        manager.request(BASE + "no-such-file.txt", notFound);
        await(file, serverError, notFound);

        assertEquals("raw sample data\n", file.value);
        // Only the successful file is checked for caching; the failed URIs have no cache
        // assertion.
        assertTrue(manager.isCached(BASE + "sample.txt"));
        assertEquals("error", serverError.outcome);
        assertEquals("error", notFound.outcome);
    }
}
