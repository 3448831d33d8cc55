package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import com.zalnevio.psms.medanmp3.AudioService.PlayerState;
import com.zalnevio.psms.medanmp3.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

// Audio253277's jobs, from the launcher's entry for it.
@RunWith(RobolectricTestRunner.class)
public class Audio253277Test extends ScreenHarness {
    private static final String REMOTE = "http://127.0.0.1:8089/audio/253277.mp3";

    private void open() throws InterruptedException {
        open(3, Audio253277.class);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    @Test
    public void opensFromTheLauncherWithItsTitleAndTracksAndPlaysTheFirst() throws Exception {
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
        assertEquals("Bundled track", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheTitleSeekBarAndTimesFollow() throws Exception {
        open();
        row(1).performClick();
        pump();
        assertEquals(REMOTE, player().getCurrentItem().uri);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        play(2000);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() < 3000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.now_playing).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenu() throws Exception {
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
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndChangeWhatPlaysNext() throws Exception {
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
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", toast());
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndAStreamsFigures() throws Exception {
        // the bundled track's tags, whatever descriptor the screen opens it with
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        choose(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        View content = info.findViewById(R.id.scrollview);
        assertEquals("Bundled track", text(content, R.id.title_text));
        assertEquals("Band", text(content, R.id.artist_text));
        assertEquals("Album", text(content, R.id.album_text));
        assertEquals("1999", text(content, R.id.year_text));
        assertEquals(View.GONE, content.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates it
        screen.removeDialog(2);

        choose(2, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        content = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live stream\n\nBand - Song", text(content, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(content, R.id.shoutcast_text));
        assertEquals(View.GONE, content.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void sharesAChosenTrackAndWhatIsPlaying() throws Exception {
        open();
        choose(1, 4);
        assertEquals("Listening to Remote track " + REMOTE, sharedText());
        menu(R.id.share);
        assertEquals("Listening to Bundled track", sharedText());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterAskingForPermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a fresh install may not change system settings yet
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        hold = new CountDownLatch(1);
        choose(1, 12);
        await(() -> cache().getStatus(REMOTE) == CacheState.DOWNLOADING);
        choose(1, 13);
        hold.countDown();
        await(() -> cache().getStatus(REMOTE) == CacheState.CANCELLED);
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
    public void previousAndNextWithoutAPlaylistSaySo() throws Exception {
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
