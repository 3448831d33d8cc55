package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

// The jobs of an Audio screen with its own code whose tracks are a bundled file, a remote file and a live stream
// (no feed: its playlist is built without its manager), one test each, as Audio253256Test runs them.
// Each such screen's test class names its activity.
abstract class ScreenJobs extends ScreenHarness {
    private final Class<? extends AndromoActivity> type;
    private final String name;
    private final String remote;

    ScreenJobs(Class<? extends AndromoActivity> type) {
        this.type = type;
        name = type.getSimpleName();
        remote = "http://127.0.0.1:8089/audio/" + name.substring("Audio".length()) + ".mp3";
    }

    // Opens the screen from its place in the launcher.
    private void open() throws InterruptedException {
        open(Arrays.asList(app.getResources().getStringArray(R.array.main_classes)).indexOf(type.getName()), type);
    }

    private void tap(int position) {
        row(position).performClick();
        pump();
    }

    private void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        pump();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // The track-info dialog, once its task is done.
    private View trackInfo() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void opensWithItsTitleAndTracksBuiltHereAndPlaysTheFirst() throws Exception {
        open();
        assertEquals(name.replace("Audio", "Audio "), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Live stream", text(row(2), R.id.title));
        assertEquals("Bundled track", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        // no feed among its tracks: no manager run and nothing to refresh
        assertFalse(started.toString().contains("PlaylistManager"));
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheTitleSeekBarAndTimesFollow() throws Exception {
        open();
        tap(1);
        play(2);
        assertEquals(remote, player().getCurrentItem().uri);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenu() throws Exception {
        open();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility()); // blinks while paused
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        play(1);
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
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", toast());
        play(61);
        assertEquals("Bundled track", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        tap(2);
        play(61);
        assertEquals("Bundled track", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        tap(2);
        play(61);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", toast());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        choose(0, 6);
        View info = trackInfo();
        assertEquals("Bundled track", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("1999", text(info, R.id.year_text));
    }

    @Test
    public void trackInfoShowsTheFiguresOfAStreamsSevenHtml() throws Exception {
        open();
        choose(2, 6);
        View info = trackInfo();
        assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100"
                + "\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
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
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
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
        play(2);
        choose(1, 16);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        await(() -> text(row(1), R.id.cache_status).equals("Paused"));
        choose(1, 18);
        assertEquals(0, player().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousWithoutAPlaylistSayThereIsNone() throws Exception {
        // a manager run cut short left its status at LOADING: the screen waits for a playlist that won't come
        app.getSharedPreferences(P + name + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "LOADING").commit();
        open();
        click(R.id.next);
        assertEquals("There is no playlist.", toast());
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals("There is no playlist.", toast());
    }

    @Test
    public void aLiveStreamCantBeSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        choose(2, 3);
        assertEquals("A live stream can't be set as alarm sound.", toast());
    }
}
