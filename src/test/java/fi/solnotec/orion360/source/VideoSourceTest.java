/*
 * Drives the two video players under Robolectric's main looper and checks what each reports to a
 * recording listener: OrionMediaPlayer against a clip registered with ShadowMediaPlayer, and
 * OrionExoPlayer against an HLS playlist served by StandInServer. Each test sets a URI, asks for
 * the PLAYING state and advances the looper so the callbacks arrive. It then pauses or seeks,
 * checks the recorded position, duration and state flags, and releases the player.
 */
package fi.solnotec.orion360.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * Behind the licence check (PlayerTest shows it in force), the two players are driven as
 * OrionVideoSource drives them, reporting to a recording listener.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSourceTest {

    /**
     * Records what a player reports to its source (players pass null as the source).
     */
    private static class Events implements OrionSourceListener {
        /**
         * Flags start false and are only ever set. Each assertion therefore checks that a callback
         * has arrived at least once since the player was created.
         */
        boolean prepared, started, paused, completed, error;
        /**
         * -1 marks a value that no callback has reported yet. Each later callback overwrites it,
         * so a check always sees the latest report.
         */
        int durationMs = -1, positionMs = -1, seekCompletedMs = -1;

        public void onSourceURIChanged(OrionSource source) {}
        public void onVideoSizeChanged(OrionVideoSource source, int width, int height) {}
        public void onVideoPrepared(OrionVideoSource source) { prepared = true; }
        public void onVideoSeekStarted(OrionVideoSource source, int positionMs) {}
        public void onVideoSeekCompleted(OrionVideoSource source, int positionMs) { seekCompletedMs = positionMs; }
        public void onVideoPositionChanged(OrionVideoSource source, int positionMs) { this.positionMs = positionMs; }
        public void onVideoDurationUpdate(OrionVideoSource source, int durationMs) { this.durationMs = durationMs; }
        public void onVideoStopped(OrionVideoSource source) {}
        public void onVideoStarted(OrionVideoSource source) { started = true; }
        public void onVideoCompleted(OrionVideoSource source) { completed = true; }
        public void onVideoPaused(OrionVideoSource source) { paused = true; }
        public void onVideoBufferingStart(OrionVideoSource source) {}
        public void onVideoBufferingEnd(OrionVideoSource source) {}
        public void onVideoBufferingUpdate(OrionVideoSource source, int positionMs, int percent) {}
        public void onVideoRenderingStart(OrionVideoSource source) {}
        public void onVideoInfo(OrionVideoSource source, int what, String description) {}
        /**
         * Video errors and invalid URIs set the same flag, which lets the HLS wait loop stop early
         * on either failure.
         */
        public void onVideoError(OrionVideoSource source, int what, int extra) { error = true; }
        public void onInvalidURI(OrionSource source) { error = true; }
        public int onCameraPreviewFrame(OrionCameraSource source, int fps, int channels, int bytes, byte[] data) { return 0; }
    }

    /**
     * Advances the main looper's clock by the given time and runs the delayed messages that fall
     * due in it, such as the players' position updates.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void mediaPlayerPlaysPausesSeeksAndReportsPosition() {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("file:///sdcard/clip.mp4");
        // MediaInfo(10000, 0) gives the shadow player a 10000 ms clip with a preparation delay of
        // 0 ms for this data source, which is where the duration checked below comes from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Events events = new Events();
        OrionMediaPlayer player = new OrionMediaPlayer(context, events);

        player.setVideoURI(uri);
        // Only the target state is set here. After 1 s of looper time the listener must have seen
        // preparation, start, the 10000 ms duration and a position above zero.
        player.setTargetPlayingState(OrionVideoSource.PlayingState.PLAYING);
        idleFor(1000);
        assertTrue(events.prepared && events.started);
        assertEquals(10000, events.durationMs);
        assertTrue(events.positionMs > 0);

        player.setTargetPlayingState(OrionVideoSource.PlayingState.PAUSED);
        idleFor(100);
        // The position is read 100 ms after the pause request, so the pause has taken effect; it
        // must then stay the same through the next second.
        int pausedAtMs = events.positionMs;
        idleFor(1000);
        assertTrue(events.paused);
        assertEquals(pausedAtMs, events.positionMs);

        player.seekTo(4000);
        idleFor(500);
        // While paused, both the seek completion and the next position report must give exactly
        // 4000 ms.
        assertEquals(4000, events.seekCompletedMs);
        assertEquals(4000, events.positionMs);
        player.releaseNOW();
    }

    @Test
    public void exoPlayerFetchesHlsPlaylistAndPlays() throws Exception {
        StandInServer.startDefault();
        Events events = new Events();
        OrionExoPlayer player = new OrionExoPlayer(RuntimeEnvironment.getApplication(), events);

        player.setVideoURI(Uri.parse(StandInServer.BASE_URL + "sample.m3u8"));
        player.setTargetPlayingState(OrionVideoSource.PlayingState.PLAYING);
        // The playlist is fetched on a background thread and delivered on the main looper.
        for (int i = 0; i < 500 && !events.started && !events.error; i++) {
            // Runs at most 500 rounds of 10 ms sleep, about 5 s, idling the main looper each round
            // so the results of the background fetch are delivered. The loop ends early on start
            // or on any error.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.prepared && events.started);
        // 4.0 + 4.0 + 2.5 s of segments in the playlist
        assertEquals(10500, events.durationMs);
        idleFor(1000);
        assertTrue(events.positionMs > 0);

        // A seek to 9000 ms leaves 1500 ms of the 10500 ms playlist, so the 2000 ms idle that
        // follows must reach completion.
        player.seekTo(9000);
        idleFor(100);
        assertEquals(9000, events.seekCompletedMs);
        idleFor(2000);
        assertTrue(events.completed);
        player.releaseNOW();
    }
}
