package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalnevio.psms.medanmp3.AudioService.PlayerState;
import com.zalnevio.psms.medanmp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Audio253277 opened from the launcher as a user does, with its services run as the system would run them:
// pump() hands every started service its intent, and binding reaches the same service objects. The screen's
// remote track and its stream's 7.html page are served on 127.0.0.1:8089; MediaPlayer plays one-minute tracks.
@RunWith(RobolectricTestRunner.class)
public class Audio253277Test {
    private static final String P = "com.zalnevio.psms.medanmp3.";
    private static final String REMOTE = "http://127.0.0.1:8089/audio/253277.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> started = new ArrayList<>();
    private final List<Intent.FilterComparison> bindings = new ArrayList<>();
    private final byte[] track = new byte[40000];
    private volatile boolean slow;
    private HttpServer server;
    private int startId;
    private Audio253277 screen;

    @Before
    public void setUp() throws Exception {
        // the port of the screen's arrays; another test run may hold it for a while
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
                    if (exchange.getRequestURI().getPath().equals("/7.html")) {
                        byte[] page = "<html><body>5,1,10,100,4,128,Song Title</body></html>".getBytes("UTF-8");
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
        bindable(AudioService.class, P + "audio.action.START");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
        bindable(AudioCacheService.class, null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    private ServiceController<? extends Service> service(String name) {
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

    private AudioService player() {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class.getName()).get();
    }

    // Runs posted work and hands started services their intents until nothing is left to run now.
    private void pump() {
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
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(done.getAsBoolean());
    }

    private void open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.getListView().performItemClick(null, 3, 3);
        screen = Robolectric.buildActivity(Audio253277.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // the screen's cache index is loaded (a download queued before would be dropped with the index it replaces)
        try {
            await(() -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(sent -> (P + "AudioCache.broadcast.LOADED").equals(sent.getAction())));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    // Long-presses a row and picks the item of a group from the context menu that opens.
    private void choose(int position, int group) {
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

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    @Test
    public void opensFromTheLauncherWithItsTitleAndTracksAndPlaysTheFirst() {
        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Audio 253277", toolbar.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", text(row(1), R.id.title));
        assertEquals("A live radio stream", text(row(2), R.id.description));
        // built from its arrays at once: nothing to expand, no manager, no refresh item
        assertFalse(started.toString(), started.toString().contains("PlaylistManager"));
        assertNull(toolbar.getMenu().findItem(R.id.refresh));
        assertEquals(PlayerState.Playing, player().getPlayerState());
        assertEquals("Bundled track", text(screen.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheTitleSeekBarAndTimesFollow() {
        open();
        row(1).performClick();
        pump();
        assertEquals(REMOTE, player().getCurrentItem().uri);
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("Remote track", text(controls, R.id.track_title));
        assertEquals("1:00", text(controls, R.id.time_total));
        play(2000);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() < 3000);
        assertEquals("0:02", text(controls, R.id.time_current));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.now_playing).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenu() {
        open();
        click(R.id.pause);
        assertEquals(PlayerState.Paused, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Remote track", player().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Bundled track", player().getNowPlayingText());
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, player().getPlayerState());
        assertEquals("0:00", text(screen.findViewById(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndChangeWhatPlaysNext() {
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", toast());
        play(60000);
        assertEquals("Bundled track", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        click(R.id.next);
        click(R.id.next);
        play(60000);
        assertEquals("Bundled track", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.next);
        assertEquals("Remote track", player().getNowPlayingText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", toast());
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndAStreamsFigures() throws Exception {
        open();
        choose(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        View content = info.findViewById(R.id.scrollview);
        assertEquals("Bundled track", text(content, R.id.title_text));
        assertEquals("Band", text(content, R.id.artist_text));
        assertEquals("Album", text(content, R.id.album_text));
        assertEquals("1999", text(content, R.id.year_text));
        assertEquals(View.GONE, content.findViewById(R.id.shoutcast_text).getVisibility());
        ((android.support.v7.app.AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates it
        screen.removeDialog(2);

        choose(2, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        content = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live stream\n\nSong Title", text(content, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(content, R.id.shoutcast_text));
        assertEquals(View.GONE, content.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void sharesAChosenTrackAndWhatIsPlaying() {
        open();
        choose(1, 4);
        assertEquals("Listening to Remote track " + REMOTE, sharedText());
        menu(R.id.share);
        assertEquals("Listening to Bundled track", sharedText());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterAskingForPermission() throws Exception {
        // a fresh install may not change system settings yet
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(0, 1);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        choose(0, 2);
        choose(0, 3);
        await(() -> Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT) != null);
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        choose(2, 3);
        assertEquals("A live stream can't be set as alarm sound.", toast());
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheRowsMenu() throws Exception {
        open();
        slow = true;
        choose(1, 12);
        await(() -> cache().getStatus(REMOTE) == CacheState.DOWNLOADING);
        choose(1, 13);
        await(() -> cache().getStatus(REMOTE) == CacheState.CANCELLED);
        slow = false;
        choose(1, 11);
        await(() -> cache().isCached(REMOTE));
        File file = new File(cache().getPath(REMOTE));
        assertEquals(track.length, file.length());
        choose(1, 19);
        await(() -> !file.exists());
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void playsPausesAndRestartsADownloadFromTheRowsMenu() throws Exception {
        open();
        choose(1, 12);
        await(() -> cache().isCached(REMOTE));
        choose(1, 14);
        assertEquals(REMOTE, player().getCurrentItem().uri);
        await(() -> cache().getStatus(REMOTE) == CacheState.STREAMING);
        play(3000);
        choose(1, 16);
        assertEquals(PlayerState.Paused, player().getPlayerState());
        await(() -> cache().getStatus(REMOTE) == CacheState.PAUSED);
        assertTrue(player().getCurrentPosition() >= 3000);
        choose(1, 18);
        assertEquals(0, player().getCurrentPosition());
        assertEquals("Paused", text(row(1), R.id.cache_status));
    }

    @Test
    public void previousAndNextWithoutAPlaylistSaySo() {
        // the manager is still loading: the screen waits for its playlist
        app.getSharedPreferences(P + "Audio253277.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        open();
        click(R.id.prev);
        assertEquals("There is no playlist.", toast());
        ShadowToast.reset();
        click(R.id.next);
        assertEquals("There is no playlist.", toast());
    }
}
