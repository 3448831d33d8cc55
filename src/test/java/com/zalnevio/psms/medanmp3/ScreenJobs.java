package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Method;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The jobs of an Audio screen whose tracks are a bundled file, a remote file and a live stream (no feed, so its
// playlist is built without its manager), driven from the launcher. The screen's services run as the system would
// run them; its remote track and stream are served here on 127.0.0.1:8089, the address in its track arrays.
// Each screen's test class names its activity.
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobs<A extends Activity> {
    private final Class<A> type;
    private final String name;
    private final String remote;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> started = new ArrayList<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private HttpServer server;
    private volatile boolean slow;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<A> controller;
    private A screen;

    protected ScreenJobs(Class<A> type) {
        this.type = type;
        name = type.getSimpleName();
        remote = "http://127.0.0.1:8089/audio/" + name.substring(5) + ".mp3";
    }

    @Before
    public void setUp() throws Exception {
        server = serve();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        player = bound(AudioService.class, new Intent("com.zalnevio.psms.medanmp3.audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.START", null, app,
                AudioCacheService.class), new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        DataSource.reset();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    // The stream's SHOUTcast page and, at any other path, a track (slow: one that takes ten seconds to come).
    private final HttpHandler site = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) {
            try {
                if (exchange.getRequestURI().getPath().equals("/7.html")) {
                    byte[] page = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("ISO-8859-1");
                    exchange.sendResponseHeaders(200, page.length);
                    exchange.getResponseBody().write(page);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, slow ? 500000 : 20000);
                    for (int i = 0; i < (slow ? 500 : 20); i++) {
                        exchange.getResponseBody().write(new byte[1000]);
                        if (slow)
                            Thread.sleep(20);
                    }
                }
            } catch (Exception closedByClient) {
            } finally {
                exchange.close();
            }
        }
    };

    private HttpServer serve() throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
                server.createContext("/", site);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                return server;
            } catch (BindException e) {
                // another build on this machine serves the same address: wait for it
                if (i == 1200)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    // The service the screen's and the list's binds reach.
    private <T extends Service> T bound(Class<T> type, Intent... bindIntents) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        for (Intent bind : bindIntents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                    service.get().onBind(bind));
            binds.add(new Intent.FilterComparison(bind));
        }
        return service.get();
    }

    // Runs posted work and hands each started service its intent, until nothing is left to run now.
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (binds.contains(new Intent.FilterComparison(intent)))
                continue; // Robolectric lists the binds among the starts
            started.add(name.substring(name.lastIndexOf('.') + 1) + " " + intent.getAction());
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            if (service.get() instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service.get(), intent);
            } else
                service.withIntent(intent).startCommand(0, started.size());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Taps the screen in the launcher's list and opens what the launcher starts; returns the title it listed.
    private String open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.main_classes)).indexOf(type.getName());
        ListView launcher = main.getListView();
        launcher.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        pump();
        return (String) launcher.getAdapter().getItem(position);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void play(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    // Long-presses a row and picks the item of the given group from the context menu it opens.
    private void pick(int row, int group) throws Exception {
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int i = 0;
        while (((MenuItem) items.getItem(i)).getGroupId() != group)
            i++;
        menu.getListView().performItemClick(null, i, i);
        pump();
    }

    // The track-info dialog, once the task behind the progress dialog is done.
    private View trackInfo() throws Exception {
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) == null; i++) {
            Thread.sleep(10);
            pump();
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void tap(int row) throws Exception {
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void awaitCache(CacheItem.CacheState state) throws Exception {
        for (int i = 0; i < 500 && cache.getStatus(remote) != state; i++) {
            Thread.sleep(10);
            pump();
        }
        assertEquals(state, cache.getStatus(remote));
    }

    @Test
    public void opensWithItsTitleAndTracksBuiltWithoutItsManagerAndPlaysTheFirst() throws Exception {
        assertEquals(open(), screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Live stream", text(list().findViewHolderForAdapterPosition(2).itemView, R.id.title));
        assertEquals("AudioService com.zalnevio.psms.medanmp3.audio.action.PLAY", started.get(0));
        assertFalse(started.toString().contains("PlaylistManager"));
        assertEquals("Bundled track", text(R.id.track_title));
        // not expandable: nothing to refresh
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheTitleSeekBarAndTimesFollow() throws Exception {
        open();
        tap(1);
        play(2000);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(remote, player.getCurrentItem().uri);
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenu() throws Exception {
        open();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        play(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility()); // blinks while paused
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        play(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bundled track", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndChangeWhatPlaysNext() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", toast());
        play(61000);
        assertEquals("Bundled track", player.getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        tap(2);
        play(61000);
        assertEquals("Bundled track", player.getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        tap(2);
        play(61000);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", toast());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor afd = app.getAssets().openFd("blank.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        afd.close();
        open();
        pick(0, 6);
        View info = trackInfo();
        assertEquals("Bundled track", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheFiguresOfAStream() throws Exception {
        open();
        pick(2, 6);
        View info = trackInfo();
        assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void shareSendsTheListeningToTextForARowAndFromTheMenu() throws Exception {
        open();
        pick(1, 4);
        assertEquals("Listening to Remote track " + remote, sharedText());
        menu(R.id.share);
        assertEquals("Listening to Bundled track", sharedText());
    }

    @Test
    public void setsARingtoneANotificationAndAnAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(0, 1);
        pick(0, 2);
        pick(0, 3);
        for (String setting : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT})
            assertTrue(setting, Settings.System.getString(app.getContentResolver(), setting).startsWith("content://media/"));
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsDeletesAndRestarts() throws Exception {
        open();
        pick(1, 11);
        awaitCache(CacheItem.CacheState.DOWNLOADED);
        assertTrue(new File(cache.getPath(remote)).exists());
        pick(1, 14);
        assertEquals("Remote track", text(R.id.track_title));
        pick(1, 19);
        awaitCache(CacheItem.CacheState.READY);
        assertFalse(new File(cache.getPath(remote)).exists());

        slow = true;
        pick(1, 12);
        awaitCache(CacheItem.CacheState.DOWNLOADING);
        pick(1, 13);
        awaitCache(CacheItem.CacheState.CANCELLED);

        // leaving the screen paused and coming back: the cache marks the track paused; restart goes back to 0:00
        play(3000);
        click(R.id.pause);
        controller.pause().stop();
        controller.restart().resume();
        pump();
        awaitCache(CacheItem.CacheState.PAUSED);
        pick(1, 18);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void previousAndNextWithoutAPlaylistSayThereIsNone() throws Exception {
        // the screen's manager is still busy with a playlist: the screen waits for it, with none of its own
        app.getSharedPreferences("com.zalnevio.psms.medanmp3." + name + ".PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        open();
        click(R.id.next);
        assertEquals("There is no playlist.", toast());
        click(R.id.prev);
        assertEquals("There is no playlist.", toast());
    }
}
