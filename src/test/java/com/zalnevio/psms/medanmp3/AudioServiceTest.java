/*
 * Drives AudioService through its start-command actions on top of Robolectric's ShadowMediaPlayer,
 * and records each broadcast the screens listen for as an "ACTION extra" string. The service binds
 * to a real AudioCacheService registered with the shadow application. It plays a two-track
 * playlist: a bundled asset and a remote file. Advancing the main looper's clock by one second
 * finishes a track. With that, the tests check state broadcasts, repeat modes, next and previous,
 * pause and resume, and sources that fail to open.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * An address the shadow player refuses with an IOException.
     */
    private static final String BAD = "http://127.0.0.1:1/bad.mp3";

    /**
     * Broadcasts received since events() last cleared them.
     */
    private final List<String> events = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source is a one-second track, prepared at once; BAD can't be opened.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration of 1000 ms with a preparation delay of 0 ms.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("refused"));

        // The screens' filter (Audio253256.onStart).
        IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED");
        filter.addAction("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED");
        filter.addAction("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED");
        filter.addAction("com.zalnevio.psms.medanmp3.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action suffix plus the first extra found among state, now-playing text
                // and error message. TRACK_CHANGED is recorded without an extra.
                String name = intent.getAction().substring("com.zalnevio.psms.medanmp3.broadcast.".length());
                String extra = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.STATE");
                if (extra == null)
                    extra = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT");
                if (extra == null)
                    extra = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE");
                events.add(name.equals("TRACK_CHANGED") ? name : name + " " + extra);
            }
        }, filter);

        // The cache service the player binds to.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                new ServiceBinder<AudioCacheService>(Robolectric.setupService(AudioCacheService.class)));
        // Created, then bound with the START action; the binder yields the service instance the
        // tests call.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.zalnevio.psms.medanmp3.audio.action.START", null,
                RuntimeEnvironment.getApplication(), AudioService.class);
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        playlist = playlist(new String[] {"blank.wav", "http://127.0.0.1:1/two.mp3"}, new String[] {"One", "Two"},
                new String[] {"asset", "remote"});
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String[] files, String[] titles, String[] types) {
        // Id p and no title; the third per-track array is left all null.
        return new Playlist.PlaylistBuilder("p", null).addTracks(files, titles, new String[files.length], types).build();
    }

    private void send(String action, int index) {
        // Actions that take no track are sent index -1. Idling the main looper afterwards lets the
        // broadcasts arrive before the caller checks them.
        service.onStartCommand(new Intent(action).putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The events broadcast since the last call.
    private List<String> events() {
        // Idles first so pending broadcasts are counted before the snapshot is taken and the list
        // is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<String>(events);
        events.clear();
        return seen;
    }

    private void finishTrack() {
        // One second is the length of every track, so the current track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playingFromIndexZeroBroadcastsPreparingThenPlayingWithTheTrackText() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED One", "TRACK_CHANGED",
                "STATE_CHANGED Playing"), events());
        // The duration comes from the shadow's media info.
        assertEquals(1000, service.getDuration());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void completionGoesOnByTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // When track 0 completes, playback moves on to track 1.
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 1 rather than moving on.
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track back to index 0.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        events();
        finishTrack();
        // With OFF, finishing the last track stops playback and sends nothing but Stopped.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrackAndStopBroadcastsStopped() {
        send(service.getPlayAction(), 1);
        events();
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events());
        // Play with the same index resumes the paused track: only Playing is broadcast, and the
        // current item is unchanged.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        // A stopped player reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveThePlaylistIndex() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void aTrackWhoseSourceFailsBroadcastsAnError() {
        service.setPlaylist(playlist(new String[] {BAD, "missing.wav"}, new String[] {"Bad", "Missing"},
                new String[] {"remote", "asset"}));
        send(service.getPlayAction(), 0);
        // The failed remote source still goes through Preparing and the track change, then ends
        // with Stopped and the error.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Bad", "TRACK_CHANGED",
                "STATE_CHANGED Stopped", "ERROR Unable to play Bad"), events());
        send(service.getPlayAction(), 1);
        // The missing asset's error is the fifth event, after the same four that came before the
        // first error.
        assertEquals("ERROR Unable to play Missing", events().get(4));
    }
}
