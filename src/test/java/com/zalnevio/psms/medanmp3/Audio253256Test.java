package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

// Audio253256 opened from the launcher, with its services run as the system runs them: one instance of each,
// bound and started by the screen's own intents. The remote track and the stream's 7.html page are served here.
@RunWith(RobolectricTestRunner.class)
public class Audio253256Test {
    static final String P = "com.zalnevio.psms.medanmp3.";
    static final String REMOTE = "http://127.0.0.1:8089/audio/253256.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Set<Intent.FilterComparison> binds = new HashSet<>();
    final List<String> started = new ArrayList<>();
    final List<String> cacheBroadcasts = new ArrayList<>();
    final byte[] track = new byte[20000];
    volatile CountDownLatch hold;
    HttpServer server;
    Audio253256 screen;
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
                if (i == 600)
                    throw busy;
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                OutputStream out = exchange.getResponseBody();
                if (path.equals("/audio/253256.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, track.length);
                    out.write(track, 0, 1000);
                    out.flush();
                    if (hold != null)
                        hold.await();
                    out.write(track, 1000, track.length - 1000);
                } else if (path.equals("/7.html")) {
                    byte[] page = "<HTML><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("ISO-8859-1");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception closedByClient) {
            } finally {
                exchange.close();
            }
        });
        server.start();
        bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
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
        if (hold != null)
            hold.countDown();
        server.stop(0);
        DataSource.reset();
    }

    private Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return controller.get();
    }

    private void bind(Class<? extends Service> type, Intent intent) {
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    // Runs posted work and hands each started service its intent, as the system would.
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (binds.contains(new Intent.FilterComparison(intent)))
                continue;
            String name = intent.getComponent().getClassName();
            started.add(name.substring(P.length()));
            try {
                service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Pumps until the background work (tasks, downloads, services' threads) has brought the condition about.
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            pump();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private void open() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getListView().performItemClick(null, 1, 1);
        screen = Robolectric.buildActivity(Audio253256.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> cacheBroadcasts.contains("LOADED"));
    }

    private AudioService player() {
        return (AudioService) service(AudioService.class);
    }

    private AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class);
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    // Long-presses the row and picks the item of the given group from its context menu.
    private void choose(int position, int group) {
        row(position).performLongClick();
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

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndTracksBuiltHereAndPlaysTheFirst() throws Exception {
        open();
        assertEquals("Audio 253256", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bundled track", text(row(0), R.id.title));
        assertEquals("A live radio stream", text(row(2), R.id.description));
        assertEquals("Bundled track", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        // no feed among its tracks: no manager run and no refresh
        assertFalse(started.contains("Audio253256_PlaylistManager"));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.share).isVisible());
    }

    @Test
    public void tappingARowPlaysItAndTheTitleSeekBarAndTimesFollow() throws Exception {
        open();
        row(1).performClick();
        pump();
        assertEquals(REMOTE, player().getCurrentItem().uri);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, seekBar.getProgress() / 1000);
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenu() throws Exception {
        open();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // the time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        boolean shown = screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != (screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE));

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bundled track", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndChangeWhatPlaysNext() throws Exception {
        open();
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        pump();
        assertEquals("Bundled track", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.prev);
        assertEquals("Live stream", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        click(R.id.next);
        assertEquals("Remote track", player().getNowPlayingText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    // (Robolectric prepares a managed dialog only when it creates it: one lookup per test)
    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        choose(0, 6);
        await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        View view = info.getWindow().getDecorView();
        assertEquals("Bundled track", text(view, R.id.title_text));
        assertEquals("The Band", text(view, R.id.artist_text));
        assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
        assertEquals("1999", text(view, R.id.year_text));
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoShowsTheFiguresOfAStreamsSevenHtml() throws Exception {
        open();
        choose(2, 6);
        await(() -> screen.showingTrackInfo);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live stream\n\nBand - Song", text(view, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100"
                + "\nBitrate: 128 kbps", text(view, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(view, R.id.description_text));
    }

    @Test
    public void shareSendsListeningToForAChosenTrackAndFromTheMenu() throws Exception {
        open();
        choose(1, 4);
        assertEquals("Listening to Remote track " + REMOTE, sharedText());
        menu(R.id.share);
        assertEquals("Listening to Bundled track", sharedText());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        // the ringtone asks to change the system settings, then to write the storage
        choose(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // both allowed now: the notification sound and the alarm are set at once
        choose(0, 2);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        choose(0, 3);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void theRowsCacheActionsDownloadCancelDeletePlayAndRestart() throws Exception {
        open();
        hold = new CountDownLatch(1);
        choose(1, 11);
        await(() -> cache().getStatus(REMOTE) == CacheItem.CacheState.DOWNLOADING);
        choose(1, 13);
        hold.countDown();
        await(() -> cache().getStatus(REMOTE) == CacheItem.CacheState.CANCELLED);

        choose(1, 12);
        await(() -> cacheBroadcasts.remove("DOWNLOADED"));
        File file = new File(cache().getPath(REMOTE));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        choose(1, 19);
        await(() -> cacheBroadcasts.remove("DELETED"));
        assertFalse(file.exists());

        choose(1, 12);
        await(() -> cacheBroadcasts.remove("DOWNLOADED"));
        choose(1, 14);
        assertEquals("Remote track", text(R.id.track_title));
        await(() -> text(row(1), R.id.cache_status).equals("Streaming"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose(1, 16);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        await(() -> text(row(1), R.id.cache_status).equals("Paused"));
        choose(1, 18);
        assertEquals(0, player().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void itsErrorPathsShowTheirMessages() throws Exception {
        // a manager run cut short left its status at LOADING: the screen waits for a playlist that won't come
        app.getSharedPreferences(P + "Audio253256.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "LOADING").commit();
        open();
        click(R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        app.getSharedPreferences(P + "Audio253256.PlaylistManager", Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(2, 3);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
    }
}
