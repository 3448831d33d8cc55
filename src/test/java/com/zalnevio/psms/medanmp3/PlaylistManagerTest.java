/*
 * Drives one playlist manager through a whole cycle against a local HTTP server serving an RSS
 * feed. The cycle is a LOAD with no saved file, then an EXPAND of an empty playlist that also
 * saves, then a LOAD of that file, then a LOAD the file is too old for, and last a LOAD after a
 * CANCEL. Each step is checked through the status the manager records, the newest broadcasts and
 * the static current playlist. The steps must keep this order, since each relies on the file or
 * status the one before left.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix, while extras use EXTRA's; the two differ by the
     * Audio253304 segment.
     */
    private static final String PM = "com.zalnevio.psms.medanmp3.Audio253304.PlaylistManager.";
    private static final String EXTRA = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.";
    private static final String FILE = "Audio253304_playlist.json";
    /**
     * The expanded playlist is expected to end with these two items and to take its description
     * from the channel.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
            + "<description>A podcast</description>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1:8089/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><description>Second</description><enclosure url=\"http://127.0.0.1:8089/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * back counts from the newest broadcast: 0 is the last one sent and 1 the one before, so at
     * least back + 1 must exist.
     */
    private Intent lastBroadcast(int back) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1 - back);
    }

    /**
     * The second extra is the largest age in milliseconds the saved file may have to be accepted;
     * 86400000 is one day.
     */
    private Intent load(long maxAge) {
        return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadExpandSaveLoadStaleAndCancel() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/feed/253304.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = FEED.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            // onHandleIntent is called directly, so each action finishes on the test thread before
            // its assertions run.
            Audio253304_PlaylistManager manager = Robolectric.buildService(Audio253304_PlaylistManager.class).create().get();

            // Nothing has been saved yet, so the load reports NOT_FOUND both in the stored status
            // and in the broadcast's STATUS extra.
            manager.onHandleIntent(load(86400000L));
            assertEquals(PlaylistStatus.NOT_FOUND, Audio253304_PlaylistManager.readStatus(app));
            assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast(0).getAction());
            assertEquals("NOT_FOUND", lastBroadcast(0).getStringExtra(EXTRA + "STATUS"));

            // Expansion works on the static current playlist, here an empty one that has only its
            // id.
            Audio253304_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio253304/playlist", null).build());
            manager.onHandleIntent(new Intent(PM + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio253304_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio253304_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio253304_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio253304_track_types)
                    .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // With SAVE_AFTER_EXPANDING set, the expanded broadcast comes just before the saved
            // one.
            assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", lastBroadcast(1).getAction());
            assertEquals(PM + "broadcast.PLAYLIST_SAVED", lastBroadcast(0).getAction());
            assertTrue(app.getFileStreamPath(FILE).exists());
            Playlist expanded = Audio253304_PlaylistManager.getCurrentPlaylist();
            // Index 4, the fifth item, must be the feed's second episode, with its enclosure URL
            // and title.
            assertEquals(5, expanded.size());
            assertEquals("http://127.0.0.1:8089/e2.mp3", expanded.getUri(4));
            assertEquals("Two", expanded.getItem(4).title);
            assertEquals("A podcast", expanded.description);

            manager.onHandleIntent(load(86400000L));
            assertEquals(PM + "broadcast.PLAYLIST_LOADED", lastBroadcast(0).getAction());
            Playlist loaded = Audio253304_PlaylistManager.getCurrentPlaylist();
            // The reloaded playlist must match the expanded one in identity and order and keep the
            // feed's descriptions.
            assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
            assertEquals("Second", loaded.getItem(4).description);

            // After this sleep the file is at least 5 ms old, so a 1 ms limit makes it STALE and
            // nothing is loaded.
            Thread.sleep(5);
            manager.onHandleIntent(load(1L));
            assertEquals(PlaylistStatus.STALE, Audio253304_PlaylistManager.readStatus(app));
            assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast(0).getAction());

            // The cancel arrives through onStartCommand; the load handled after it ends
            // CANCELLED_LOADING with an ERROR broadcast.
            manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
            manager.onHandleIntent(load(86400000L));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio253304_PlaylistManager.readStatus(app));
            assertEquals(PM + "broadcast.ERROR", lastBroadcast(0).getAction());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
