package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

// The jobs of an Audio screen whose tracks hold a podcast feed (Audio253269, Audio253293), each screen opened from
// the launcher, with its services run as the system runs them: one instance of each, bound and started by the
// screen's own intents. The remote track, the feed and the stream's 7.html page are served here.
abstract class FeedScreenJobs {
    static final String P = "com.zalnevio.psms.medanmp3.";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Set<Intent.FilterComparison> binds = new HashSet<>();
    final List<String> managerActions = new ArrayList<>();
    final List<String> cacheBroadcasts = new ArrayList<>();
    final byte[] track = new byte[20000];
    final Class<? extends Activity> screenClass;
    final String id;
    final String remote;
    volatile int episodes = 2;
    volatile CountDownLatch hold;
    HttpServer server;
    Activity screen;
    int startId;

    FeedScreenJobs(Class<? extends Activity> screenClass, String id) {
        this.screenClass = screenClass;
        this.id = id;
        remote = "http://127.0.0.1:8089/audio/" + id + ".mp3";
    }

    abstract boolean showingTrackInfo();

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
                if (path.equals("/audio/" + id + ".mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, track.length);
                    out.write(track, 0, 1000);
                    out.flush();
                    if (hold != null)
                        hold.await();
                    out.write(track, 1000, track.length - 1000);
                } else if (path.equals("/feed/" + id + ".xml")) {
                    String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>";
                    for (int i = 1; i <= episodes; i++)
                        feed += "<item><title>Episode " + i + "</title><enclosure url=\"http://127.0.0.1:8089/e" + i
                                + ".mp3\" type=\"audio/mpeg\"/></item>";
                    byte[] page = (feed + "</channel></rss>").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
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
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (binds.contains(new Intent.FilterComparison(intent)))
                continue;
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager"))
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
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
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            pump();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    // Taps the screen in the launcher and starts it with the launcher's intent.
    void launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int entry = Arrays.asList(main.getResources().getStringArray(R.array.main_classes)).indexOf(screenClass.getName());
        main.getListView().performItemClick(null, entry, entry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(screenClass, intent).setup().get();
    }

    // Launches the screen and waits for its playlist and its cache.
    void open() throws InterruptedException {
        launch();
        await(() -> cacheBroadcasts.contains("LOADED") && list().getAdapter() != null);
    }

    AudioService player() {
        return (AudioService) service(AudioService.class);
    }

    AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class);
    }

    // The row at a position, scrolled into view and laid out.
    View row(int position) {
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
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndTracksLoadingThenExpandingThroughItsManager() throws Exception {
        open();
        assertEquals("Audio " + id, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // nothing saved yet: the load finds no file and the feed is expanded into its episodes
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Remote track", text(row(1), R.id.title));
        assertEquals("Episode 2", text(row(4), R.id.title));
        assertEquals("Bundled track", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
    }

    @Test
    public void tappingARowPlaysItAndTheTitleSeekBarAndTimesFollow() throws Exception {
        open();
        row(1).performClick();
        pump();
        assertEquals(remote, player().getCurrentItem().uri);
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
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bundled track", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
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
        assertEquals("Episode 2", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // at the last track a shuffle starts a new play order there, so next plays on instead of stopping
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertNotEquals("Episode 2", player().getNowPlayingText());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        row(4).performClick();
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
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
        await(this::showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        View view = info.getWindow().getDecorView();
        assertEquals("Bundled track", text(view, R.id.title_text));
        assertEquals("The Band", text(view, R.id.artist_text));
        assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
        assertEquals("1999", text(view, R.id.year_text));
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertFalse(showingTrackInfo());
    }

    @Test
    public void trackInfoShowsTheFiguresOfAStreamsSevenHtml() throws Exception {
        open();
        choose(2, 6);
        await(this::showingTrackInfo);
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
        assertEquals("Listening to Remote track " + remote, sharedText());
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
        Intent settings = shadowOf(screen).getNextStartedActivity();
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
        await(() -> cache().getStatus(remote) == CacheItem.CacheState.DOWNLOADING);
        choose(1, 13);
        hold.countDown();
        await(() -> cache().getStatus(remote) == CacheItem.CacheState.CANCELLED);

        choose(1, 12);
        await(() -> cacheBroadcasts.remove("DOWNLOADED"));
        File file = new File(cache().getPath(remote));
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
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        open();
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        episodes = 3;
        menu(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), managerActions);
        assertEquals("Episode 3", text(row(5), R.id.title));
    }

    @Test
    public void itsErrorPathsShowTheirMessages() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(2, 3);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());

        // a manager run cut short left its status at LOADING: the screen opened now waits for a playlist in vain
        app.getSharedPreferences(P + "Audio" + id + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "LOADING").commit();
        launch();
        pump();
        click(R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }
}
