/*
 * Each test opens the screen through the harness and works it as a user would: row taps,
 * long-press menu groups, toolbar buttons and menu items. It then checks the player and cache
 * services, toasts, dialogs and the rows' labels. Time passes by advancing the main looper's
 * clock, which the player follows, while downloads and dialog tasks are waited for with await. A
 * subclass supplies only the activity class, and the name, expected title and remote URL are
 * derived from it.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

// The jobs of an Audio screen, one test each, opened from the launcher. Its tracks are a bundled file, a remote file
// and a live stream; without a feed among them its playlist is built without its manager (FeedScreenJobs: with one).
// Each screen's test class names its activity.
abstract class ScreenJobs extends ScreenHarness {
    final Class<? extends AndromoActivity> type;
    final String name;
    final String remote;

    /**
     * For a class named Audio42, name is Audio42, the expected title is "Audio 42" and remote ends
     * in /audio/42.mp3.
     */
    ScreenJobs(Class<? extends AndromoActivity> type) {
        this.type = type;
        name = type.getSimpleName();
        remote = "http://127.0.0.1:8089/audio/" + name.substring("Audio".length()) + ".mp3";
    }

    void open() throws InterruptedException {
        open(type);
    }

    private void tap(int position) {
        row(position).performClick();
        pump();
    }

    /**
     * Advances the main looper's clock by whole seconds, which moves the one-minute tracks on,
     * then delivers whatever was started meanwhile.
     */
    private void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        pump();
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Menu toolbarMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    // The screen's own flag of its track-info dialog (each screen class declares it).
    private boolean showingTrackInfo() {
        try {
            // getBoolean without setAccessible works only while the field is not private; a
            // missing or inaccessible field fails the test.
            return type.getDeclaredField("showingTrackInfo").getBoolean(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The track-info dialog, once its task is done.
    private View trackInfo() throws InterruptedException {
        // Takes the newest dialog as the track-info dialog once the flag is up.
        await(this::showingTrackInfo);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    // What every screen shows once opened: its title, its tracks, the first one playing, its own cache file.
    void assertOpened(int tracks) {
        // The expected title puts a space after Audio, for example "Audio 42".
        assertEquals(name.replace("Audio", "Audio "), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(tracks, list().getAdapter().getItemCount());
        assertEquals("Bundled track", text(row(0), R.id.title));
        assertEquals("Remote track", text(row(1), R.id.title));
        assertEquals("Live stream", text(row(2), R.id.title));
        assertEquals("A live radio stream", text(row(2), R.id.description));
        assertEquals("Bundled track", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        // The cache loader must have been started with the screen's own cache file name.
        assertTrue(started.contains("AudioCacheLoader " + name + "_cache.dat"));
        assertTrue(toolbarMenu().findItem(R.id.share).isVisible());
    }

    @Test
    public void opensWithItsTitleAndTracksAndPlaysTheFirst() throws Exception {
        open();
        assertOpened(3);
        // no feed among its tracks: no manager run and nothing to refresh
        assertEquals(Collections.emptyList(), managerActions);
        assertNull(toolbarMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheTitleSeekBarAndTimesFollow() throws Exception {
        open();
        tap(1);
        assertEquals(remote, player().getCurrentItem().uri);
        assertEquals("Remote track", text(R.id.track_title));
        // 1:00 is the 60000 ms that setUp gives every track.
        assertEquals("1:00", text(R.id.time_total));
        play(2);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Two seconds of clock give a progress near 2000 ms, shown as 0:02.
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.now_playing).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenu() throws Exception {
        open();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // the time blinks while paused; playing again shows it for good
        idle(500);
        // Hidden after 500 ms of pause, shown again after 1000 ms; play(1) then checks it stays
        // shown once playing.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idle(500);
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
        int last = list().getAdapter().getItemCount() - 1;
        String lastTitle = text(row(last), R.id.title);
        // The first click repeats one track, so after 61 s, past the one-minute end, the same
        // track plays again.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", toast());
        play(61);
        assertEquals("Bundled track", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        // When repeating all, previous from the first track wraps to the last, and 61 s later
        // playback wraps back to the first.
        click(R.id.prev);
        assertEquals(lastTitle, player().getNowPlayingText());
        play(61);
        assertEquals("Bundled track", player().getNowPlayingText());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        // With repeat off, the last track ending stops the player.
        tap(last);
        play(61);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());

        // at the last track a shuffle starts a new play order there, so next plays on instead of stopping
        tap(last);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertNotEquals(lastTitle, player().getNowPlayingText());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        // Back in sequential order, next from the last track stops.
        tap(last);
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", toast());
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndAStreamsFigures() throws Exception {
        // Every file descriptor the retriever opens maps to the key "bundled", so the tags below
        // are what the bundled asset reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        // Group 6 of the row's menu; the test then waits for the track-info flag.
        choose(0, 6);
        View info = trackInfo();
        assertEquals("Bundled track", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // A bundled track has no stream figures, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        assertFalse(showingTrackInfo());
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates it
        screen.removeDialog(2);

        // The figures come from the server's 7.html: 12 listeners with 9 unique, a peak of 40, a
        // max of 100 and 128 kbps, with "Band - Song" added under the title.
        choose(2, 6);
        info = trackInfo();
        assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100"
                + "\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToForAChosenTrackAndFromTheMenu() throws Exception {
        open();
        // Sharing a chosen remote track appends its URL, while the menu share of the playing
        // bundled track gives only the title.
        choose(1, 4);
        assertEquals("Listening to Remote track " + remote, sharedText());
        menu(R.id.share);
        assertEquals("Listening to Bundled track", sharedText());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS starts out refused, so setting a ringtone first leads to the settings
        // screen.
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
        // The op is allowed before the result arrives, so the screen goes on to ask for storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        // await pumps until the default ringtone URI is set.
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
        // Holding replies after 1000 bytes keeps the download at DOWNLOADING long enough to cancel
        // it.
        hold = new CountDownLatch(1);
        choose(1, 11);
        await(() -> cache().getStatus(remote) == CacheItem.CacheState.DOWNLOADING);
        choose(1, 13);
        // Released only after the cancel was chosen, so the transfer ends CANCELLED and not
        // complete.
        hold.countDown();
        await(() -> cache().getStatus(remote) == CacheItem.CacheState.CANCELLED);

        choose(1, 12);
        // remove consumes the broadcast, so the next wait needs a fresh DOWNLOADED.
        await(() -> cacheBroadcasts.remove("DOWNLOADED"));
        File file = new File(cache().getPath(remote));
        // The file must hold all 20000 bytes the server sent.
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        choose(1, 19);
        await(() -> cacheBroadcasts.remove("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache().isCached(remote));

        choose(1, 12);
        await(() -> cacheBroadcasts.remove("DOWNLOADED"));
        choose(1, 14);
        assertEquals("Remote track", text(R.id.track_title));
        await(() -> text(row(1), R.id.cache_status).equals("Playing"));
        play(2);
        // After two seconds of play, pausing keeps a position of at least 2000 ms.
        choose(1, 16);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        await(() -> text(row(1), R.id.cache_status).equals("Paused"));
        assertTrue(player().getCurrentPosition() >= 2000);
        choose(1, 18);
        // The restart puts the position back to 0 and leaves the row's label at Paused.
        assertEquals(0, player().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("Paused", text(row(1), R.id.cache_status));
    }

    @Test
    public void aPausedTrackGivesWayToTheTrackTapped() throws Exception {
        open();
        click(R.id.pause);
        tap(1);
        assertEquals(remote, player().getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
    }

    @Test
    public void openedAgainWhileItsTrackPlaysItLetsItPlayOn() throws Exception {
        open();
        tap(1);
        // The second open must not take over the remote track that is playing.
        open();
        assertEquals(remote, player().getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndOneNotInTheCacheStreams() throws Exception {
        open();
        choose(1, 12);
        await(() -> cacheBroadcasts.remove("DOWNLOADED"));
        tap(1);
        // The downloaded remote track plays from its file, while the live stream, which was not
        // downloaded, streams.
        assertFalse(player().isStreaming());
        await(() -> text(row(1), R.id.cache_status).equals("Playing"));
        tap(2);
        assertTrue(player().isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedTrack() throws Exception {
        open();
        choose(1, 11);
        // Group 11 both downloads and plays, so the test waits until the remote track is current
        // and playing.
        await(() -> remote.equals(player().getCurrentItem().uri) && player().isPlaying());
        assertFalse(player().isStreaming());
    }

    @Test
    public void theRowsCacheLabelFollowsTheDownload() throws Exception {
        open();
        // While hold is set, the label can be seen at Downloading before the download finishes.
        hold = new CountDownLatch(1);
        choose(1, 12);
        await(() -> text(row(1), R.id.cache_status).equals("Downloading"));
        hold.countDown();
        await(() -> text(row(1), R.id.cache_status).equals("Downloaded"));
    }

    @Test
    public void itsErrorPathsShowTheirMessages() throws Exception {
        // Granting storage up front makes the errors below come from the track type and the
        // storage state.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Choosing the alarm for the live stream is refused with a toast.
        choose(2, 3);
        assertEquals("A live stream can't be set as alarm sound.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set the notification sound: no external storage.", toast());

        // a manager run cut short left its status at LOADING: the screen opened now waits for a playlist in vain
        app.getSharedPreferences(P + name + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "LOADING").commit();
        open(type);
        click(R.id.next);
        assertEquals("There is no playlist.", toast());
        // Clears the toast so the next check reads the one prev shows and not the one next left.
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals("There is no playlist.", toast());
    }
}
