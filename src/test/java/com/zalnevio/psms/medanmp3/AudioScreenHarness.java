package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// An Audio screen opened from the launcher as a user opens it, with its services run as the system would run
// them: pump() hands every started service its intent, and binding reaches the same service objects.
// The screens' network entries are served on 127.0.0.1:8089: any remote track, a stream's 7.html page and
// the podcast feed; MediaPlayer plays one-minute tracks and reads the bundled track's tags.
abstract class AudioScreenHarness {
    static final String P = "com.zalnevio.psms.medanmp3.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> started = new ArrayList<>();
    // the cache's answers received so far
    final List<String> received = new ArrayList<>();
    final byte[] track = new byte[40000];
    volatile boolean slow;
    volatile String feed;
    AndromoActivity screen;
    private ActivityController<? extends AndromoActivity> controller;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindings = new ArrayList<>();
    private HttpServer server;
    private int startId;

    @Before
    public void setUpScreen() throws Exception {
        // the port of the screens' arrays; another test run may hold it for a while
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException busy) {
                if (i == 600)
                    throw busy;
                Thread.sleep(100);
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (path.equals("/7.html") || path.startsWith("/feed/")) {
                        byte[] page = (path.equals("/7.html") ? "<html><body>5,1,10,100,4,128,Song Title</body></html>"
                                : feed).getBytes("UTF-8");
                        exchange.sendResponseHeaders(200, page.length);
                        exchange.getResponseBody().write(page);
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                        exchange.sendResponseHeaders(200, track.length);
                        OutputStream out = exchange.getResponseBody();
                        for (int i = 0; i < track.length; i += 1000) {
                            out.write(track, i, 1000);
                            out.flush();
                            if (slow)
                                Thread.sleep(100);
                        }
                    }
                } catch (Exception closedByClient) {
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the bundled track's tags, whatever descriptor the screen opens it with
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.LOADED");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        bindable(AudioService.class, P + "audio.action.START");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
        bindable(AudioCacheService.class, null);
    }

    @After
    public void tearDownScreen() {
        server.stop(0);
        DataSource.reset();
    }

    ServiceController<? extends Service> service(String name) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        bindings.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type.getName()).get().onBind(intent));
    }

    AudioService player() {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class.getName()).get();
    }

    // Runs posted work and hands started services their intents until nothing is left to run now.
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindings.contains(new Intent.FilterComparison(intent)))
                continue; // Robolectric lists a binding as a start; the system would not start the service for it
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Waits for work on other threads (tasks, downloads, the server).
    void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
        assertTrue(done.getAsBoolean());
    }

    boolean broadcast(String action) {
        return received.contains(action);
    }

    // Taps the launcher's entry for the screen and opens what it starts.
    void open(int entry, Class<? extends AndromoActivity> type) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.getListView().performItemClick(null, entry, entry);
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // the screen's cache index is loaded (a download queued before would go with the index it replaces)
        await(() -> broadcast(P + "AudioCache.broadcast.LOADED"));
    }

    // Leaves the screen for good.
    void close() {
        controller.pause().stop().destroy();
        pump();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    // Long-presses a row and picks the item of a group from the context menu that opens.
    void choose(int position, int group) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String groups = "";
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                menu.getListView().performItemClick(null, i, i);
                pump();
                return;
            }
            groups += ((MenuItem) items.getItem(i)).getGroupId() + " ";
        }
        fail("no group " + group + " in " + groups);
    }

    String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }
}
