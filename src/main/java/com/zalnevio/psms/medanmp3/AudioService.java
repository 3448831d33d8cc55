package com.zalnevio.psms.medanmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

// Plays a screen's playlist with MediaPlayer. The screens bind to it, send it the actions below with startService
// and listen to its broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public static enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.zalnevio.psms.medanmp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.zalnevio.psms.medanmp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.zalnevio.psms.medanmp3.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.zalnevio.psms.medanmp3.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.zalnevio.psms.medanmp3.audio.action.NEXT";

    // A resume request: with autoPlay set, the next track prepared starts at startPosition (ms).
    // The screens clear both before they hand over a playlist or act on the current track.
    public int startPosition;
    private boolean autoPlay;

    private MediaPlayer player;
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", -1));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        else if (ACTION_NEXT.equals(action))
            advance(Playlist.AddReason.MANUAL);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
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

    // True while the track comes from its URL rather than the app's assets.
    public boolean isStreaming() {
        return currentItem != null && state != PlayerState.Stopped && !currentItem.isAsset();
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
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared)
            player.seekTo(ms);
    }

    public Playlist.RepeatMode getRepeatMode() {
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
        if (state == PlayerState.Paused && (index < 0 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
            playlist.setCurrentIndex(0);
        playCurrent();
    }

    // Prepares and plays the playlist's current track; stops when there is none.
    private void playCurrent() {
        AudioItem item = playlist.getItem(playlist.getCurrentIndex());
        release();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setState(PlayerState.Preparing);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT", nowPlayingText));
        sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
                player.setDataSource(item.uri);
            player.prepareAsync();
        }
        catch (IOException e) {
            fail();
        }
    }

    // Goes on by the playlist's repeat and shuffle rules; stops at the end.
    private void advance(Playlist.AddReason reason) {
        if (playlist != null && playlist.next(reason) != null)
            playCurrent();
        else
            stop();
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // The current track can't be played: say so and stop.
    private void fail() {
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        sendBroadcast(broadcast("ERROR").putExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        prepared = true;
        if (autoPlay && startPosition > 0)
            mp.seekTo(startPosition);
        autoPlay = false;
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(Playlist.AddReason.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra("com.zalnevio.psms.medanmp3.extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void setState(PlayerState state) {
        this.state = state;
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra("com.zalnevio.psms.medanmp3.extra.STATE", state.name())
                .putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0));
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
