/*
 * Plays the tracks of a bound screen's Playlist through one MediaPlayer at a time, building a
 * fresh player for each track. Commands arrive as intent actions in onStartCommand, and the
 * player's callbacks drive the rest: onPrepared starts the current player, onCompletion moves on
 * by the playlist's rules, and onError reports and stops. State changes, track changes and
 * finished seeks are broadcast so the screens can follow. A track comes from the app's assets,
 * from the cache service's file when it holds the URI, or from its URL. The cache service's
 * DOWNLOADED and ALREADY_IN_CACHE broadcasts can jump playback to a track when they carry
 * AUTOPLAY.
 */
package com.zalnevio.psms.medanmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

// Plays a screen's playlist with MediaPlayer. The screens bind to it, send it the actions below with startService
// and listen to its broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Its name() travels in the STATE extra of every STATE_CHANGED broadcast.
     */
    public static enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    // A resume request: with autoPlay set, the next track prepared starts at startPosition (ms).
    // The screens clear both before they hand over a playlist or act on the current track.
    public int startPosition;
    /**
     * Reset in onPrepared, so a resume request seeks only on the first track prepared after it is
     * set, and only when startPosition is above zero.
     */
    private boolean autoPlay;

    /**
     * Null after release(); playCurrent replaces it for every track, so onPrepared ignores
     * callbacks from any other player.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release(). The position, duration and seek methods
     * check it so they never call into a player that is unprepared or released.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * Decided once, when playCurrent starts the track; a later change in the cache does not update
     * it.
     */
    private boolean streaming;
    /**
     * Null until the asynchronous bind completes and again after a disconnect; playCurrent then
     * treats every non-asset track as streamed.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service only weakly, so get() can return null here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // A track downloaded (or found in the cache) with "download and play" is played from its file
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Yields -1 without a playlist or when the URI isn't in it, and such broadcasts are
            // ignored.
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI")) : -1;
            // Only downloads requested with autoplay switch tracks; plain caching leaves playback
            // alone.
            if (intent.getBooleanExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false) && index >= 0) {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens for both outcomes of a cache request: the file was downloaded, or it was already
        // cached.
        IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if it isn't running; cacheService is set
        // later in onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        // TRACK_INDEX defaults to -1, which means resume the paused track or play the current one.
        if ("com.zalnevio.psms.medanmp3.audio.action.PLAY".equals(action))
            play(intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", -1));
        else if ("com.zalnevio.psms.medanmp3.audio.action.PAUSE".equals(action))
            pause();
        else if ("com.zalnevio.psms.medanmp3.audio.action.STOP".equals(action))
            stop();
        else if ("com.zalnevio.psms.medanmp3.audio.action.PREVIOUS".equals(action) && playlist != null) {
            // Moves the index back and restarts from scratch through playCurrent, even when
            // paused; without a playlist the action is ignored.
            playlist.previous();
            playCurrent();
        }
        else if ("com.zalnevio.psms.medanmp3.audio.action.NEXT".equals(action))
            advance(Playlist.AddReason.MANUAL);
        // START_NOT_STICKY: a killed service is not recreated to replay old commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player first, then undoes the receiver and the binding made in onCreate.
        release();
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * The screens build their startService intents from these getters, and onStartCommand compares
     * against the same strings.
     */
    public String getPlayAction() {
        return "com.zalnevio.psms.medanmp3.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.zalnevio.psms.medanmp3.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.zalnevio.psms.medanmp3.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.zalnevio.psms.medanmp3.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.zalnevio.psms.medanmp3.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Takes the playlist over without touching what is playing.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    // True while the track comes from its URL rather than the app's assets or the audio cache.
    public boolean isStreaming() {
        // streaming is never reset on stop, so the null and Stopped checks keep a value left from
        // an earlier track from showing.
        return currentItem != null && state != PlayerState.Stopped && streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // -1 tells the caller there is no prepared player to ask.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * A seek before preparation is dropped; a completed seek is broadcast from onSeekComplete.
     */
    public void seekTo(int ms) {
        if (prepared)
            player.seekTo(ms);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these fall back to OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        if (playlist == null)
            return;
        // Resume path: paused, and either no index was given or it names the track already loaded.
        // Paused on track 3, PLAY with 3 resumes where it stopped; PLAY with 5 falls through and
        // rebuilds the player.
        if (state == PlayerState.Paused && (index < 0 || currentItem.isSameAs(playlist.getItem(index)))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // A valid index wins; otherwise the current one is kept; if that is invalid too, playback
        // starts at 0.
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
            playlist.setCurrentIndex(0);
        playCurrent();
    }

    // Prepares and plays the playlist's current track; stops when there is none.
    private void playCurrent() {
        // The old player is released before the null check, so an exhausted playlist still
        // silences it.
        AudioItem item = playlist.getItem(playlist.getCurrentIndex());
        release();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // Source order: an asset plays from the APK, a cached URI from the cache file, and
        // anything else streams from its URL.
        streaming = !item.isAsset() && !(cacheService != null && cacheService.isCached(item.uri));
        // Falls back to the URI when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Preparing is broadcast before the now-playing text and track change, and Playing follows
        // only from onPrepared.
        setState(PlayerState.Preparing);
        Intent textIntent = new Intent();
        textIntent.setAction("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.addCategory(Intent.CATEGORY_DEFAULT);
        textIntent.putExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textIntent);
        Intent trackIntent = new Intent();
        trackIntent.setAction("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED");
        trackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(trackIntent);
        // Every listener is this service; onPrepared compares the player it gets against this
        // field.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is relative to the playlist folder when one is set, e.g. folder
                // "audio" and uri "a.mp3" give "audio/a.mp3". openFd throws on a compressed asset,
                // which ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // setDataSource has taken what it needs, so the descriptor is closed right
                    // away, even when setDataSource throws.
                    afd.close();
                }
            }
            else if (streaming)
                player.setDataSource(item.uri);
            else
                player.setDataSource(cacheService.getPath(item.uri));
            // Returns at once; playback begins in onPrepared, and failures arrive in onError.
            player.prepareAsync();
        }
        catch (IOException e) {
            // A source that can't be opened ends the same way as a playback error.
            fail();
        }
    }

    // Goes on by the playlist's repeat and shuffle rules; stops at the end.
    private void advance(Playlist.AddReason reason) {
        // Playlist.next picks the track by repeat and shuffle and returns null when there is none.
        if (playlist != null && playlist.next(reason) != null)
            playCurrent();
        else
            stop();
    }

    private void pause() {
        // Only a playing track pauses; a request while Preparing is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Clears the track and state, then stops the started service; bound screens keep it alive
        // until they unbind.
        release();
        currentItem = null;
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        // Cleared first so no getter reaches a player that is being released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // The current track can't be played: say so and stop.
    private void fail() {
        // The message is built before stop(), which empties nowPlayingText.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player other than the current one.
        if (mp != player)
            return;
        prepared = true;
        // Seeks before starting, e.g. autoPlay with startPosition 42000 starts 42 s in; both are
        // reset either way.
        if (autoPlay && startPosition > 0)
            mp.seekTo(startPosition);
        autoPlay = false;
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track advances with the AUTOMATIC reason.
        advance(Playlist.AddReason.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion
        // and advance.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports where the player actually landed after the seek.
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.SEEK_POSITION", mp.getCurrentPosition());
        sendBroadcast(intent);
    }

    private void setState(PlayerState state) {
        this.state = state;
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.STATE", state.name());
        // 0 is the ordinal of PlayerMode.STREAM.
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }
}
