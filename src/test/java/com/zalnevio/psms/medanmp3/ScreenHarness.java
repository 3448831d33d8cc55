/*
 * Provides the shared machinery for the screen tests. setUp starts the local server and binds the
 * cache and audio services. pump and await deliver started-service intents and run main-looper
 * work, and the other helpers open a screen and find, read, tap and long-press its views. Services
 * sit in one map keyed by class name, so binds, starts and the player and cache getters all reach
 * the same instance. Tests read what happened from started, managerActions and cacheBroadcasts,
 * and shape what the server sends through hold and episodes.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

// Opens an Audio screen from the launcher with its services run as the system runs them: one instance of each,
// bound and started by the screen's own intents. Serves what the screens' track arrays point at on
// 127.0.0.1:8089: remote tracks (/audio/...), the streams' 7.html page and feeds (/feed/...) of as many episodes as
// the test sets.
abstract class ScreenHarness {
    static final String P = "com.zalnevio.psms.medanmp3.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class name, created on first use by service().
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * FilterComparison matches on action, data, type, component and categories, but not on extras.
     */
    final Set<Intent.FilterComparison> binds = new HashSet<>();
    // the services started, each with the cache file it was given
    final List<String> started = new ArrayList<>();
    // the actions the screen's playlist manager was started with
    final List<String> managerActions = new ArrayList<>();
    /**
     * Collects the cache's LOADED, DOWNLOADED and DELETED broadcasts in arrival order with the
     * common prefix cut off; tests remove entries so that each wait needs a fresh broadcast.
     */
    final List<String> cacheBroadcasts = new ArrayList<>();
    /**
     * Every /audio/ request gets this 20000-byte body, and downloaded files are compared against
     * it.
     */
    final byte[] track = new byte[20000];
    /**
     * Volatile because the server's threads read it while a test may set it.
     */
    volatile int episodes = 2;
    /**
     * While set and not yet counted down, /audio/ replies stop after their first 1000 bytes and
     * /feed/ replies before any byte; tearDown releases it.
     */
    volatile CountDownLatch hold;
    HttpServer server;
    AndromoActivity screen;
    /**
     * Rises by one for each command delivered, as the system's start ids do.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        // every track lasts a minute and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the tracks' port; another build's tests on this machine may hold it for a while
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException busy) {
                // Gives up after 600 waits of 100 ms each, about a minute, and rethrows the bind
                // failure.
                if (i == 600)
                    throw busy;
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                OutputStream out = exchange.getResponseBody();
                if (path.startsWith("/audio/")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The full length is announced although the body goes out in two parts, so a
                    // client held by hold sees a download still in progress.
                    exchange.sendResponseHeaders(200, track.length);
                    out.write(track, 0, 1000);
                    out.flush();
                    if (hold != null)
                        hold.await();
                    out.write(track, 1000, track.length - 1000);
                } else if (path.startsWith("/feed/")) {
                    if (hold != null)
                        hold.await();
                    String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>";
                    // Episode i links to /e<i>.mp3, so with the default of 2 the feed holds e1 and
                    // e2.
                    for (int i = 1; i <= episodes; i++)
                        feed += "<item><title>Episode " + i + "</title><enclosure url=\"http://127.0.0.1:8089/e" + i
                                + ".mp3\" type=\"audio/mpeg\"/></item>";
                    byte[] page = (feed + "</channel></rss>").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                } else if (path.equals("/7.html")) {
                    // A stream's track-info dialog takes its listener figures, bitrate and
                    // now-playing title from this comma list.
                    byte[] page = "<HTML><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("ISO-8859-1");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                } else {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception closedByClient) {
            } finally {
                // The empty catch above swallows a client that disconnects or an interrupted wait,
                // and the exchange is closed either way.
                exchange.close();
            }
        });
        server.start();
        bind(AudioCacheService.class, new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        // The cache service is bound both with its start action and with a plain intent, and each
        // is recorded so pump can tell binds from starts.
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.LOADED");
        filter.addAction(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheBroadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets any reply blocked on the latch go on before the server is stopped.
        if (hold != null)
            hold.countDown();
        server.stop(0);
        // Clears any file descriptor transform a test set, such as the track-info test's.
        DataSource.reset();
    }

    /**
     * Creates each service class once and afterwards returns that same instance, so a bind and a
     * later start reach one object.
     */
    Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return controller.get();
    }

    void bind(Class<? extends Service> type, Intent intent) {
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    // Runs posted work and hands each started service its intent, as the system would.
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A start whose intent equals a bind intent is skipped and not delivered as a command.
            if (binds.contains(new Intent.FilterComparison(intent)))
                continue;
            String name = intent.getComponent().getClassName();
            // Records entries such as "AudioCacheLoader <name>_cache.dat": the class name without
            // the package, then the FILENAME extra, or null when it has none.
            started.add(name.substring(P.length()) + " " + intent.getStringExtra(P + "extra.FILENAME"));
            if (name.endsWith("_PlaylistManager"))
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            try {
                service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Looked up by the same class name service() stored it under.
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            // Idling after each command lets posted work run, and any service started by it is
            // picked up by this same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Pumps until the background work (tasks, downloads, services' threads) has brought the condition about.
    void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 1000 rounds 10 ms apart, about ten seconds plus pumping time, before
        // failing.
        for (int i = 0; i < 1000; i++) {
            pump();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    // Taps the screen in the launcher, starts it with the launcher's intent and waits for its cache.
    void open(Class<? extends AndromoActivity> type) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher row's position is the class's index in main_classes, and the click must
        // launch exactly that class.
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.main_classes)).indexOf(type.getName());
        main.getListView().performItemClick(null, entry, entry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).setup().get();
        // contains does not remove LOADED, so a second open within one test returns after its
        // first pump.
        await(() -> cacheBroadcasts.contains("LOADED"));
    }

    AudioService player() {
        return (AudioService) service(AudioService.class);
    }

    AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class);
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    // The row at a position, scrolled into view and laid out.
    View row(int position) {
        // Scrolling and then advancing the looper 20 ms lays the row out; without that, the view
        // holder can be null for a row that is off screen.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    // Long-presses the row and picks the item of the given group from its context menu.
    void choose(int position, int group) {
        row(position).performLongClick();
        // The long-press menu shows as the newest dialog, and its list items are MenuItems; the
        // first one whose group matches is clicked.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
                items.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        fail("row " + position + " offers no group " + group);
    }

    String sharedText() {
        // Takes the next activity the screen started, which must be a plain ACTION_SEND, and
        // returns its text extra.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
