/*
 * Runs AudioCacheService against a local HTTP server and records each cache broadcast by its
 * action suffix. The server sends a seeded random 50,000-byte track, a 404 for one path, and a
 * slow stream for another. Each test sends intents, then pumps the main looper until the expected
 * broadcast or cache state shows up, giving up after about ten seconds. The tests cover a
 * download, the already-in-cache reply, delete, a not-found error, cancelling a download part way,
 * and saving, loading and switching per-screen index files across a restart.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalnevio.psms.medanmp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// AudioCacheService with its loader, saver and downloader, driven by its own intents and bound methods.
// Robolectric records startService calls; pump() hands each to its service as the system would.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used here.
     */
    private static final String P = "com.zalnevio.psms.medanmp3.";
    /**
     * Body for ordinary paths; setUp fills it so the downloaded file can be compared byte for
     * byte.
     */
    private final byte[] track = new byte[50000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so later intents reach the same instance instead of
     * building another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Suffixes of the broadcasts received so far, in arrival order; await removes one when it
     * matches.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same payload on every run.
        new Random(1).nextBytes(track);
        // Port 0 lets the system pick a free port; base records the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String path = exchange.getRequestURI().getPath();
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // A length of -1 sends the 404 with no body.
                    if (path.equals("/missing.mp3")) {
                        exchange.sendResponseHeaders(404, -1);
                    } else if (path.equals("/slow.mp3")) {
                        // The announced 100,000,000 bytes are never reached: 500 chunks of 1000
                        // bytes, 20 ms apart, take about ten seconds, which keeps the download
                        // running long enough to be cancelled.
                        exchange.sendResponseHeaders(200, 100000000);
                        OutputStream out = exchange.getResponseBody();
                        for (int i = 0; i < 500; i++) {
                            out.write(track, 0, 1000);
                            out.flush();
                            Thread.sleep(20);
                        }
                    } else {
                        exchange.sendResponseHeaders(200, track.length);
                        exchange.getResponseBody().write(track);
                    }
                } catch (Exception closedByClient) {
                } finally {
                    // Runs after success and after failure, so each exchange is closed.
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Subscribes to the six cache broadcasts the tests wait for.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the part after the broadcast prefix, e.g. DOWNLOADED.
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, such as a slow
        // download that is still sending.
        server.stop(0);
    }

    /**
     * Starts a fresh AudioCacheService with its START intent and returns the instance behind its
     * binder. The old controller is removed first so that pump builds a new service.
     */
    private AudioCacheService startCacheService() {
        services.remove(AudioCacheService.class.getName());
        startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        ServiceController<? extends Service> controller = services.get(AudioCacheService.class.getName());
        // The binder returned by onBind reaches the running service through serviceRef.
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(null)).serviceRef.get();
    }

    /**
     * Sends the intent and delivers it to its service at once.
     */
    private void startService(Intent intent) {
        app.startService(intent);
        pump();
    }

    // Delivers started services' intents and posted work until nothing is left to run now.
    private void pump() {
        // Runs work already posted to the main thread before looking for started services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until no started-service intent is left, including any that were queued while
        // earlier ones were handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    // The first intent for a class builds and creates its service, with that
                    // intent attached.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // Each start gets a new, increasing start id.
            controller.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls every 10 ms and pumps each time, for up to 1000 rounds (about ten seconds). It then
     * removes a single occurrence, so the same broadcast can be awaited again later.
     */
    private void await(String broadcast) throws InterruptedException {
        for (int i = 0; i < 1000 && !broadcasts.contains(broadcast); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(broadcast + " in " + broadcasts, broadcasts.remove(broadcast));
    }

    /**
     * Uses the same polling as await, but waits on the cache's status for uri; the final check
     * reports the last status seen.
     */
    private void awaitStatus(AudioCacheService cache, String uri, CacheState status) throws InterruptedException {
        for (int i = 0; i < 1000 && cache.getStatus(uri) != status; i++) {
            Thread.sleep(10);
            pump();
        }
        assertEquals(status, cache.getStatus(uri));
    }

    /**
     * A cache action intent that carries the track's URI as its FROM_URI extra.
     */
    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadsOnceAnswersAlreadyInCacheAndDeletes() throws Exception {
        AudioCacheService cache = startCacheService();
        String uri = base + "/track.mp3";
        // The first download of the uri, with the overwrite and autoplay extras set, must end in
        // DOWNLOADED.
        startService(request("DOWNLOAD", uri).putExtra(P + "extra.OVERWRITE", true).putExtra(P + "extra.AUTOPLAY", true));
        await("DOWNLOADED");
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        File file = new File(cache.getPath(uri));
        // The cached file must hold exactly the bytes the server sent.
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));

        // The same uri again, without extras, gets ALREADY_IN_CACHE and leaves the item READY.
        startService(request("DOWNLOAD", uri));
        await("ALREADY_IN_CACHE");
        assertEquals(CacheState.READY, cache.getStatus(uri));

        startService(request("DELETE", uri));
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void notFoundEndsInErrorAndCancelledDownloadEndsCancelled() throws Exception {
        AudioCacheService cache = startCacheService();
        // The 404 path ends in ERROR rather than DOWNLOADED.
        startService(request("DOWNLOAD", base + "/missing.mp3"));
        await("ERROR");
        assertEquals(CacheState.ERROR, cache.getStatus(base + "/missing.mp3"));

        String uri = base + "/slow.mp3";
        // Started through the bound method this time; the test expects it to return true.
        assertTrue(cache.download(uri, false, false));
        // Waits until the transfer is under way before cancelling.
        awaitStatus(cache, uri, CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        awaitStatus(cache, uri, CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        // Cancelling also leaves no .part file behind.
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
    }

    @Test
    public void indexesSurviveARestartAndStayApartPerScreen() throws Exception {
        AudioCacheService cache = startCacheService();
        // An item that exists only in memory until the SAVE_CACHE intent writes the index to this
        // screen's file.
        cache.setStatus("a", CacheState.QUEUED);
        startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Audio253256_cache.dat"));
        await("SAVED");
        // Destroying the service and starting a new one shows that the item then lives only in the
        // file.
        services.get(AudioCacheService.class.getName()).destroy();

        cache = startCacheService();
        assertFalse(cache.hasItem("a"));
        startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Audio253256_cache.dat"));
        await("LOADED");
        assertEquals(CacheState.QUEUED, cache.getStatus("a"));

        // switchCache saves the current index and then loads the other file, hence SAVED followed
        // by LOADED; Audio253269's file has no item a.
        cache.switchCache("Audio253269_cache.dat");
        await("SAVED");
        await("LOADED");
        assertFalse(cache.hasItem("a"));
        cache.setStatus("b", CacheState.QUEUED);
        // Switching back saves b into Audio253269's file and reloads Audio253256's, so a returns
        // and b does not.
        cache.switchCache("Audio253256_cache.dat");
        await("SAVED");
        await("LOADED");
        assertTrue(cache.hasItem("a"));
        assertFalse(cache.hasItem("b"));
    }
}
