package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

// Audio253256 opened from the launcher: one test per job of the screen.
@RunWith(RobolectricTestRunner.class)
public class Audio253256Test extends ScreenHarness {
    static final String REMOTE = "http://127.0.0.1:8089/audio/253256.mp3";

    Audio253256 audio;

    void open() throws InterruptedException {
        audio = open(1, Audio253256.class);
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
        assertFalse(started.toString().contains("Audio253256_PlaylistManager"));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.share).isVisible());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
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
        await(() -> audio.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        View view = info.getWindow().getDecorView();
        assertEquals("Bundled track", text(view, R.id.title_text));
        assertEquals("The Band", text(view, R.id.artist_text));
        assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
        assertEquals("1999", text(view, R.id.year_text));
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertFalse(audio.showingTrackInfo);
    }

    @Test
    public void trackInfoShowsTheFiguresOfAStreamsSevenHtml() throws Exception {
        open();
        choose(2, 6);
        await(() -> audio.showingTrackInfo);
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
