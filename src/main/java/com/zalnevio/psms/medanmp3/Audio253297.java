/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and a
 * seek bar, and drives playback by sending start-service intents to a bound AudioService. onStart
 * binds AudioService and AudioCacheService and registers three broadcast receivers, and onStop
 * undoes all of it, so the screen follows player state, position, now-playing text and playlist
 * manager results only while visible. The playlist is either built directly from resource arrays
 * or, when expandable, loaded and expanded by Audio253297_PlaylistManager, which hands results
 * back through its static current-playlist slot plus a broadcast. A background
 * CacheStateUpdateTask reconciles each row's cache state with the player and with files on disk.
 * Context-menu actions download, cancel, remove, show track info, share, or set a track as
 * ringtone, notification or alarm sound after permission checks, and shuffle and repeat modes
 * persist in shared preferences.
 */
package com.zalnevio.psms.medanmp3;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, the row-tap listener and the context-menu
 * builder for the playlist adapter, so all user input reaches this one object.
 */
public class Audio253297 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
  /**
   * Static, so every instance shares one helper; it is read only by isParentReachable.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The action is matched against the two actions added to this receiver's IntentFilter in
      // onStart.
      String action = intent.getAction();
      if ("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // This task updates the status of all tracks in the playlist to keep them in
  // sync with the cache service.
  final class CacheStateUpdateTask extends AsyncTask {
    /**
     * Set by syncCache right before execute; the task reads the owner's playlist, services and
     * list view through it, from both the worker thread and the main thread.
     */
    Audio253297 owner;

    @Override
    protected final void onCancelled() {

    }

    /**
     * Returns Boolean true when any cache entry was changed. With an audio service bound it checks
     * files, starts queued auto-downloads and corrects playing and stopped marks; without one it
     * only checks that completed downloads still have their files.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      // Local copies keep the playlist and service fixed for this run, even if the activity
      // replaces the playlist or onDestroy clears audioService meanwhile.
      Playlist playlist = owner.playlist;
      AudioService audioService = owner.audioService;
      boolean result = false;
      if (playlist != null && owner.audioCacheService != null) {
        // Preferences are read once per run, so a change made mid-run applies from the next
        // syncCache.
        boolean keepDownloads = CachePreferences.isCachingEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (audioService != null) {
          // When the service plays another playlist, AudioItem.empty() stands in as the current
          // item; every later use also requires playingThisPlaylist, so no row of this list is
          // treated as current then.
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();
          // The loop also stops once cancelled, which happens when syncCache starts a newer task
          // or onStop runs.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean trackIsCurrent = item.isSameAs(currentItem);
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                // Make sure the cache file still exists.
                if (cacheItem.complete) {
                  // With caching turned off fileExists stays false, so every complete entry is
                  // marked incomplete. Example: caching off and a row whose cache item has
                  // complete true gets setComplete(uri, false) and the result becomes true.
                  boolean fileExists = false;
                  if (keepDownloads && owner.audioCacheService != null) {
                    // A null or empty URI can't map to a cache path, so such an entry is treated
                    // as missing its file.
                    if (uri != null && uri.length() > 0) {
                      File file = new File(owner.audioCacheService.getPath(uri));
                      if (file.exists()) {
                        fileExists = true;
                      }
                    }
                  }

                  if (!fileExists) {
                    owner.audioCacheService.setComplete(uri, false);
                    result = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // If caching of pending items is allowed, find items that are queued for download.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    owner.audioCacheService.download(item.uri, false, false);
                  }
                }
                /* If an item is marked as playing but should be not be playing, mark it as stopped. */
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A row still marked playing or streaming that is not the service's current
                  // track of this list is reset. Example: playback moved from row 2 to row 5, so
                  // row 2 goes to STOPPED here and row 5 is set below.
                  if (!playingThisPlaylist || !trackIsCurrent) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              // This block sits outside the hasItem check, so the current track's status is
              // written even when it had no cache entry yet. A stopped current track is left as it
              // is.
              if (playingThisPlaylist && trackIsCurrent) {
                if (audioService.isPlaying()) {
                  // Streaming and playing from a local or cached copy get different states so the
                  // row can show which one is in use.
                  if (audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    result = true;
                  }
                  else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                }
                else if (audioService.isPaused()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        }
        else {
          // No audio service is bound, so only the cache-file check runs and no playing states are
          // touched.
          int trackCount = playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.complete) {
                  // Make sure the cache file still exists.
                  boolean fileExists = false;
                  if (keepDownloads && owner.audioCacheService != null) {
                    if (uri != null && uri.length() > 0) {
                      File file = new File(owner.audioCacheService.getPath(uri));
                      if (file.exists()) {
                        fileExists = true;
                      }
                    }
                  }

                  if (!fileExists) {
                    owner.audioCacheService.setComplete(uri, false);
                    result = true;
                  }
                }
              }
            }
          }
        }
      }

      // AsyncTask is used raw here, so the flag travels boxed and onPostExecute unboxes it.
      return Boolean.valueOf(result);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // onPostExecute runs on the main thread; the whole list is rebound only when some entry
      // changed, since notifyDataSetChanged redraws every row.
      if (!this.isCancelled()) {
        if (changed) {
          if (owner.playlistView != null) {
            RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Handles the audio service's broadcasts. Every action is ignored unless the service's playlist
   * is this screen's playlist, so another screen's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED".equals(action)) {
          // PlayerState.valueOf throws for a missing or unknown state name, so the service must
          // always send a valid PlayerState name in this extra.
          String stateString = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.STATE");
          intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlayerState.valueOf(stateString)) {
            // A new track is being prepared: title from the service, pause button shown, blinking
            // stopped, position and time reset to zero.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);

              // blinkHelper.stop can leave the time label hidden mid-blink, so it is made visible
              // explicitly afterwards.
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
            }
            break;
            case Playing: {
              // updateSeekBar reads duration and position from the service and schedules the
              // once-per-second progress updates.
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
            // While paused the current-time label flashes through blinkHelper's runnable.
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
            break;
            case Stopped: {
              // onStop clears seekBar, so a stop broadcast after a restart may need to look the
              // view up again.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // The title is blanked after a stop unless it already shows the "no track" message,
              // which is kept.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
            default:
              break;
          }

          // Refresh the list so its item controls reflect the new state.
          syncCache();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position uses the same units as the seek bar's maximum, which updateSeekBar
            // takes from getDuration, and TimeFormatter formats the same value for the label.
            int seekPosition = intent.getIntExtra("com.zalnevio.psms.medanmp3.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.NOW_PLAYING_TEXT");
          // Empty text falls back to the "no track" message. Non-empty text is replaced by an
          // empty string when the player is stopped and the title currently shows something other
          // than that message, so a stopped player does not keep showing a track name.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          }
          else {
            if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }

          setTrackTitle(text);
        }
        else if ("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.zalnevio.psms.medanmp3.broadcast.ERROR".equals(action)) {
          // The error text is shown in the title area in place of the track name; a broadcast
          // without a message leaves the title unchanged.
          String message = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * Receives results from Audio253297_PlaylistManager. Loaded and expanded results both adopt the
   * manager's static current playlist; a failed load starts an expansion; an expansion error only
   * stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean playingThisPlaylist = false;
      String action = intent.getAction();
      if ("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the playlist field before it is replaced below; a service with no
        // playlist at all also counts, so it is handed the new list.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playingThisPlaylist = true;
        }

        // The saved shuffle and repeat preferences are applied to the loaded playlist, overriding
        // whatever modes it carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio253297_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist hands the new list to the service and keeps the service's current
          // track selected in it.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded playlist is written back through the manager using the same file name as
          // loadPlaylist.
          savePlaylist();

          if (playingThisPlaylist) {
            // audioService is non-null here because playingThisPlaylist can only be true when it
            // was.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          if (audioService != null) {
            // A paused player on this list keeps the time label flashing after the reload.
            if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
          }
        }
      }
      else if ("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager reports that no playlist could be loaded, the playlist is built by
        // expanding the resource arrays instead.
        expandPlaylist();
      }
      else if ("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playingThisPlaylist = true;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio253297_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Runs whether or not a playlist was returned, so the spinner started by expandPlaylist
        // always stops.
        hideRefreshAction();
      }
      else if ("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // PlaylistStatus.valueOf throws on an unknown name, so the manager must send a valid
          // status name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
            }
            break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Last text put in the title view; saved in instance state and restored in onCreate so the title
   * survives recreation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from bindService's return value in onStart and again when the connection arrives; onStop
   * unbinds only when it is true.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * At most one cache pass is kept; syncCache cancels the previous one before starting another.
   */
  private CacheStateUpdateTask cacheCheckTask;

  private View trackInfoView;
  /**
   * Scroll offset of the track info description, saved and restored so the dialog reopens at the
   * same place.
   */
  int trackInfoScrollY;
  /**
   * Values shown by the track info dialog; they are filled by setTrackInfo and saved in instance
   * state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null while the progress dialog is up, and saved so a
   * recreated activity can resume the lookup.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewErrorPage: a live stream whose URI equals it skips the metadata lookup.
   * volatile makes writes from any thread visible to the main thread.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * True only on a fresh creation; whichever of refreshList or the service connection first sees
   * both a playlist and a service may start track 0, then clears it.
   */
  private boolean startPlaybackPending;
  private boolean retainingInstance;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until the options menu is created, and also when the menu has no refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows it once
   * the item is found.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh item stays in the options menu; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is showing; cleared by its OK and cancel handlers.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSession cacheCallback;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the label resource id has not been looked up yet; onCreate resolves it once.
   */
  int appLabelId = -1;
  private int toolbarSwatchColor;
  /**
   * Request code saved across permission dialogs, with 1, 2 and 3 meaning ringtone, notification
   * and alarm sound; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Row position the pending ringtone request applies to; -1 when nothing is pending.
   */
  private int pendingTrackIndex = -1;
  /**
   * Read from the podcast preferences in every onStart because the setting can change while the
   * screen is stopped.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;

  /**
   * Created once and reused by showToast so quick repeated taps replace the text instead of
   * queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Default tints until applyToolbarColors replaces them from the theme or the toolbar swatch.
   */
  private int accentColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * True only between onServiceConnected and an unbind or disconnect.
   */
  private boolean serviceBound = false;

  /**
   * Set as soon as bindService is called so onStart does not bind twice while a connection is
   * still pending; onStop unbinds whenever it is set.
   */
  private boolean bindRequested = false;
  private boolean ringtoneMenuEnabled = true;

  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the blinking time label; each blink run flips it.
   */
  private boolean blinkOn = false;
  private final Handler mainHandler = new Handler();

  /**
   * -1 until onCreate reads the display's rotation.
   */
  private int displayRotation = -1;

  private static boolean isPlayerEnabled = true;
  /**
   * Links this screen to AudioService. On connect it takes the service object from the binder,
   * restores seek bar and blinking state, and reconciles the service's playlist with this
   * screen's.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is this app's ServiceBinder, whose serviceRef holds the AudioService instance.
      audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      updateSeekBar();

      if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      Playlist servicePlaylist;
      if (Audio253297.this.playlist != null && audioService != null) {
        servicePlaylist = audioService.getPlaylist();
        // A service with no tracks is given this screen's playlist without autoplay, so connecting
        // never starts playback on its own.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(Audio253297.this.playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else if (Audio253297.this.playlist.isSamePlaylist(servicePlaylist)) {
          Audio253297.this.playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Starts track 0 only when the player is stopped, or paused on another playlist, so
        // reopening the screen while this list plays doesn't restart it. The flag is cleared
        // either way.
        if (startPlaybackPending) {
          if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
            playTrack(0);
          }
          startPlaybackPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Maps a RingtoneManager type to its display label for toasts. Any other value throws
   * IllegalArgumentException; the callers pass only the three types handled here.
   */
  private String getSoundTypeName(int type) {
    String result;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        result = getString(R.string.ringtone);
      }
      break;
      case RingtoneManager.TYPE_NOTIFICATION: {
        result = getString(R.string.notification_sound);
      }
      break;
      case RingtoneManager.TYPE_ALARM: {
        result = getString(R.string.alarm_sound);
      }
      break;
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return result;
  }

  /**
   * Links this screen to AudioCacheService and runs a cache pass once it is available.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      // Selects this screen's cache file before syncCache, so hasItem and getItem look up entries
      // in that cache.
      audioCacheService.switchCache("Audio253297_cache.dat");
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheCallback = null;
    }
  };

  /**
   * Each run flips the current-time label between visible and invisible. Because it can stop on
   * the invisible phase, callers set the label VISIBLE after stopping it.
   */
  private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * True only when the service is bound, this screen has a playlist, and the service's playlist is
   * the same playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Keeps exactly one of play and pause visible. Pause shows only when the caller reports playing
   * and the service plays this list, so another screen's playback never shows pause here. Both
   * buttons are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds the share text for a track. Example: title "Song", artist "A", album "B" and year "C"
   * gives "Song (A, B, C)", with a shareable URI appended after a space. With no title the URI
   * alone is used and the metadata is skipped. The result is wrapped in the listening_to format
   * string.
   */
  private String formatNowPlaying(AudioItem item) {
    String formattedItemText = "";
    if (item != null) {
      formattedItemText = item.title;
      if (formattedItemText == null || formattedItemText.length() <= 0) {
        if (item.uri != null && item.uri.length() > 0) {
          formattedItemText = item.uri;
        }
        else {
          formattedItemText = "";
        }
      }
      else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parenthesised part appears only when at least one of artist, album and year is
        // present, and its commas join only the present fields.
        if (hasArtist || hasAlbum || hasYear) {
          formattedItemText += " (";
          if (hasArtist) {
            formattedItemText += artist;
            if (hasAlbum) {
              formattedItemText += ", " + album;
            }

            if (hasYear) {
              formattedItemText += ", " + year;
            }
          }
          else if (hasAlbum) {
            formattedItemText += album;
            if (hasYear) {
              formattedItemText += ", " + year;
            }
          }
          else if (hasYear) {
            formattedItemText += year;
          }

          formattedItemText += ")";
        }

        if (item.hasShareableUri()) {
          if (formattedItemText.length() > 0) {
            formattedItemText += " ";
          }

          formattedItemText += item.uri;
        }
      }
    }

    return getString(R.string.listening_to, formattedItemText);
  }

  /**
   * Second permission step for ringtone requests. The code and row are stored first so a later
   * permission result can finish the job; without WRITE_EXTERNAL_STORAGE it asks, showing an
   * explanation first when Android recommends one; with the permission it applies the sound at
   * once.
   */
  private void applyRingtoneWithPermission(final int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before asking for it again.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Yes button clicked
                ActivityCompat.requestPermissions(Audio253297.this,
                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingRequestCode);
              }
              break;

              default: {
                // No button clicked
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
              break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          requestCode);
      }
    }
    else {
      // Request codes 1, 2 and 3 correspond to ringtone, notification and alarm sound, matching
      // the context-menu groups.
      switch (requestCode) {
        case 1:
          setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // The request is finished, so the pending values return to -1.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and for
   * ringtones a phone radio. Only then does SetRingtoneService receive the item, the playlist
   * folder and the type; its outcome comes back as a broadcast. Each failed check shows its own
   * toast.
   */
  private void setItemAsSound(int position, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneSupported() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager counts as supported; only a device reporting PHONE_TYPE_NONE is
   * refused.
   */
  private boolean isPhoneSupported() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Always yields "audio_event", the lower-cased type name plus a suffix.
   */
  private static String getEventName() {
    return ("Audio").toLowerCase() + "_event";
  }

  /**
   * The menu item id carries the row position and the group id selects the action, matching how
   * onCreateItemContextMenu adds items. Anything with no position or an unknown group goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    int position = item.getItemId();
    if (position != RecyclerView.NO_POSITION) {
      AudioItem audioItem;
      result = true;
      switch (item.getGroupId()) {
        case 1: // Set ringtone
        {
          if (ringtoneMenuEnabled) {
            // On Android M and later, changing system sounds needs the write-settings permission,
            // which is granted on a system screen, before the storage permission step.
            if (canWriteSettings()) {
              applyRingtoneWithPermission(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
          }
        }
        break;
        case 2: // Set notification sound
        {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              applyRingtoneWithPermission(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
          }
        }
        break;
        case 3: // Set alarm sound
        {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              applyRingtoneWithPermission(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
          }
        }
        break;
        case 4: // Share
        {
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(position);
              if (audioItem != null) {
                // The share text is built from the row's own item, so it works even when that row
                // isn't playing.
                String nowPlayingText = formatNowPlaying(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
        }
        break;
        case 6: // Track info
        {
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null) {
              item1.trackType.isLiveStream();
              // The item is stored before showDialog(3) because onPrepareDialog reads
              // trackInfoItem to choose and start the lookup.
              trackInfoItem = item1;
              showDialog(3);
            }
          }
        }
        break;
        case 11: // Download and play
        {
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent starts the
              // service to do the same with AUTOPLAY true.
              if (audioCacheService != null) {
                audioCacheService.download(item1.uri, false, true);
              }
              else  {
                Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", item1.uri);
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", true);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;
        case 12: // Download
        {
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
              // Same as the previous action but without autoplay, matching the flags used for
              // queued auto-downloads.
              if (audioCacheService != null) {
                audioCacheService.download(item1.uri, false, false);
              }
              else  {
                Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", item1.uri);
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;
        case 13: // Cancel download
        {
          if (playlist != null && audioCacheService != null) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null) {
              audioCacheService.cancelDownload(item1.uri);
            }
          }
        }
        break;

        case 14: // Play
        {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

        case 15: // Download and play
        {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

        case 16: // Pause
        {
          if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Pause and stop act only when the selected row is the service's current track of this
            // same playlist; other rows are ignored.
            boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(position);
            if (isSamePlaylist && isCurrentItem) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              // The request goes as a start-service intent carrying the service's own pause
              // action.
              Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
        }
        break;

        case 17: // Stop
        {
          if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(position);
            if (isSamePlaylist && isCurrentItem) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
        }
        break;

        // The current track is also sought back to zero in the player; any other row only has its
        // saved cache progress reset, and only when the cache service is bound.
        case 18: // Reset cache progress
        {
          if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(position);
            boolean listNeedsUpdate = false;
            if (isSamePlaylist && isCurrentItem) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
              }

              listNeedsUpdate = true;
            }
            else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
                listNeedsUpdate = true;
              }
            }

            // The list is redrawn only when something was reset, so the row's progress display
            // follows.
            if (listNeedsUpdate) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        case 19: // Remove from cache
        {
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null) {
              if (audioCacheService != null) {
                // A bound cache service deletes the entry directly; otherwise a DELETE intent
                // starts the service to do it.
                audioCacheService.deleteItem(item1.uri);
              }
              else  {
                Intent intent = new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", item1.uri);
                startService(intent);
              }
            }
          }
        }
        break;

        default: {
          result = super.onContextItemSelected(item);
        }
      }
    }
    else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Builds the controls, wires listeners, sets up the list, restores saved state, then obtains the
   * playlist either directly from resources or through the playlist manager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio253297_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    playlistView = (RecyclerView)findViewById(R.id.recycler);
    // Item changes don't resize the RecyclerView itself, which lets it skip relayout of its
    // bounds.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(Audio253297.this);
    playlistView.setLayoutManager(layoutManager);

    if (appLabelId == -1) {
      appLabelId = AppDefaults.getLabelResId(this);
    }

    boolean preferCachedPlaylist = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A recreation while track info was loading or showing loads the saved playlist with age 0
      // instead of one day, so the playlist the dialog refers to is loaded from the saved copy.
      preferCachedPlaylist = trackInfoItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      // Autoplay of the first track is requested only on a fresh creation, never after a
      // configuration change.
      startPlaybackPending = true;
    }

    // When the manager is already loading, no second load starts; the result arrives through
    // PlaylistManagerReceiver.
    if (!Audio253297_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio253297_track_types, R.array.Audio253297_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Age limit in milliseconds: 86,400,000 for a normal start, 0 when preferCachedPlaylist or
        // showingTrackInfo is set.
        loadPlaylist(!showingTrackInfo && !preferCachedPlaylist ? AlarmManager.INTERVAL_DAY : 0L);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is given to the playlist built by expandPlaylist.
        builder.id = "Audio253297/playlist_734242_417767_253297";

        builder = builder.fromResources(this,
                                     R.array.Audio253297_track_files,
                                     R.array.Audio253297_track_titles,
                                     R.array.Audio253297_track_descriptions,
                                     R.array.Audio253297_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();

        refreshList();
      }
    }
    else {
      // After recreation the expandable and refresh flags come from the saved state; on a fresh
      // start they are computed here.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio253297_track_types, R.array.Audio253297_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio253297_PlaylistManager.isExpanding(this)) {
        // The spinner is shown while expansion runs; if the menu isn't created yet,
        // showRefreshAction defers it through progressPending.
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBannerHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means no toolbar swatch yet, so the colors come from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyToolbarColors(-1);
  }

  /**
   * Dialog 3 is the indeterminate progress shown while track info loads; dialog 2 shows the loaded
   * track info. Dialog ids stay in step with showDialog and removeDialog calls across the class.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        result = dialog;
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the lookup and clears its item, so a late
            // result can't open the info dialog; removeDialog makes the next request build a fresh
            // dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
      }
      break;

      case 2: {
        // Kept in a field so onPrepareDialog can fill the views and onSaveInstanceState can read
        // the scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int whichButton) {
                   // Both closing paths clear the flag so a recreated activity doesn't reopen the
                   // dialog.
                   showingTrackInfo = false;
                 }
               }
                 )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                   showingTrackInfo = false;
                 }
               })
            .create();
      }
      break;

      default: {
        result = super.onCreateDialog(id);
      }
      break;
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon when enabled and removed from the
    // menu otherwise.
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists; a spinner requested before the menu
    // existed is shown now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any running track info lookup and drops the item and service references.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Always answers with a toast that there is no current track.
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;

      // Repeat
      case R.id.repeat_mode_off: {
        // Repeat changes count as handled only when a playlist exists; the shuffle cases leave
        // handled false, so the superclass also receives them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
      }
      break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
      }
      break;

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
      }
      break;

      // Shuffle
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      break;

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      break;

      case R.id.stop: {
        handled = true;
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      break;

      case R.id.share: {
        handled = true;
        String nowPlayingText = "";
        // A prepared service gives the now-playing text, ignored if it is the "no track" message,
        // plus the current item's shareable URI. Otherwise the playlist's current row is
        // formatted, and with nothing at all the app label is shared.
        if (audioService != null && audioService.isPrepared()) {
          String formattedItemText = audioService.getNowPlayingText();
          if (formattedItemText != null && formattedItemText.length() > 0 && !formattedItemText.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, formattedItemText);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }

            nowPlayingText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          nowPlayingText = formatNowPlaying(currentItem);
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
      }
      break;

      case R.id.refresh: {
        // The scroll position is saved before expansion replaces the list, so refreshList can
        // restore it.
        saveListPosition();
        handled = true;
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
      }
      break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The scroll position is saved on every pause so refreshList can restore it later.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields, hiding the heading, divider and text of every empty
   * field; for dialog 3 it starts the lookup suited to the stored item.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView descriptionText;
          TextView textView;
          View heading;
          View line;

          // Track title
          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // The title is always shown, with a fixed text when the track has none.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            }
            else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          // Track artist
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Album
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Year
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Shoutcast
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Description
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Restore the scroll position of the description scroller.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting defers the scroll until the dialog has laid out the description; an
                // immediate scroll would have nothing to scroll.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          // Live streams get a metadata lookup unless their URI equals lastBadHtml, in which case
          // the dialog opens at once with empty metadata.
          if (isNewErrorPage(item.uri)) {
            trackInfoItem = item;
            Audio253297StreamMetadataCallback trackInfoListener = new Audio253297StreamMetadataCallback(this, item);
            StreamMetadataTask lookupTask = new StreamMetadataTask(trackInfoListener);
            trackInfoTask = lookupTask;
            lookupTask.execute(new String[]{ item.uri });
          }
          else {
            showTrackInfoDialog(item, TrackMetadata.empty());
          }
        }
        else {
          trackInfoItem = item;
          Audio253297TrackInfoCallback trackInfoListener = new Audio253297TrackInfoCallback(this, item);
          // Bundled asset tracks are read from an asset file descriptor; every other track is
          // fetched by URI.
          if (item.isAsset()) {
            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
            trackInfoTask = assetTrackInfoTask;
            try {
              String uri = item.uri;
              String folder = playlist.folder;
              // The asset path joins the playlist folder and the URI. Example: folder "music" and
              // URI "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetTrackInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
            }
            catch (IOException e) {
              e.printStackTrace();

              // On failure the lookup state is cleared and a dialog refresh task is posted to the
              // main thread instead.
              trackInfoTask = null;
              trackInfoItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Audio253297DialogRefreshTask(this, item));
              }
            }
          }
          else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{ item.uri });
          }
        }
      }
      else {
        // No item to look up, so an error task is posted to the main thread.
        if (mainHandler != null) {
          mainHandler.post(new Audio253297TrackInfoErrorTask(this));
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id;
        switch (repeatMode) {
          // OFF shares its branch with default, so any other mode also checks the "off" entry.
          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 are those used by applyRingtoneWithPermission; a grant applies the sound to
   * the stored row. The pending values are cleared afterwards, whether the permission was granted
   * or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    boolean permissionGranted = false;
    switch (requestCode) {
      case 1: {
        // An empty result array, as when the request is interrupted, counts as denied.
        permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2: {
        permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case 3: {
        permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On coming back, an expandable playlist checks the manager status: EXPANDED expands again and
    // SAVED reloads with a one-day age.
    if (playlistExpandable) {
      AdBannerHelper.refresh();
      PlaylistStatus status = Audio253297_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(AlarmManager.INTERVAL_DAY);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity is about to be recreated for a configuration change; onPause clears
    // it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys written here must match the ones onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    // Saved only while a lookup is pending, so onCreate can treat a non-null item as a lookup to
    // resume.
    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save the track info dialog's scroll position for later.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);

    state.putBoolean("StartProgressWhenActionReady", progressPending);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the receivers; onStop releases each of these.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // This can change whenever the settings change, so it needs to be checked
    // when the activity starts.
    playerMode = PodcastPreferences.getPlayerMode(this);
    // The bindRequested guard stops a second bind while the first connection is still pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.zalnevio.psms.medanmp3.audio.action.START", null, this, AudioService.class);
      // Player type 0 is sent with the start intent, the same value the Play button sends.
      startIntent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

    }

    if (!cacheServiceBound) {
      // bindService returns true when binding has begun, so the flag also guards the unbind in
      // onStop.
      cacheServiceBound = bindService(new Intent("com.zalnevio.psms.medanmp3.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only if onStop has cleared the previous one, so none
    // is registered twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.zalnevio.psms.medanmp3.broadcast.STATE_CHANGED");
      filter.addAction("com.zalnevio.psms.medanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalnevio.psms.medanmp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalnevio.psms.medanmp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalnevio.psms.medanmp3.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.zalnevio.psms.medanmp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalnevio.psms.medanmp3.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the seek bar up to date with a service that may already be bound.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving.
    if (playlistExpandable && !Audio253297_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }

    // Unbinds even when the connection never arrived, since a bind was requested; both flags are
    // reset so onStart binds again.
    if (bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clearing trackTitleView makes updateSeekBar rewrite the title on the next start; seekBar is
    // looked up again when needed.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * -1 means no swatch color; otherwise the color also becomes the controls bar's background.
   */
  @Override
  protected void onToolbarSwatchReady(int rawColor, int processedColor) {
    if (rawColor != -1) {
      toolbarSwatchColor = rawColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyToolbarColors(processedColor);
  }

  /**
   * -1 takes the accent from the toolbar theme's text color, any other value is used as the accent
   * directly. Play, pause, previous, next and both time labels use the accent; shuffle and repeat
   * start with the inactive color derived from it.
   */
  private void applyToolbarColors(int processedColor) {
    if (processedColor == -1) {
      int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        accentColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, themeId));
      }
    }
    else {
      accentColor = processedColor;
    }

    // Set button colors.
    inactiveColor = accentColor;
    int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, themeId), accentColor);
    }

    ImageView imageView;

    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(accentColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(accentColor);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The view is looked up on first use and cached; if the layout lacks it the call does nothing.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Updates this screen's playlist and the service's playlist. The service copy is shuffled again
   * only if its order differs from the local one, so when both are the same instance it is not
   * shuffled twice. The mode is stored under PLAYLIST_MODE with a synchronous commit, and the
   * toast shows only for non-empty text.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences sharedPref = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Applies the mode to the service and the local playlist, updates the indicator and stores it
   * under REPEAT_MODE; menu selections pass null so no toast appears.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences sharedPref = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * OFF and unknown modes use the plain icon in the inactive color; ONE_TRACK uses the repeat-one
   * icon and ALL_TRACKS the plain icon, both in the accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case OFF: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ONE_TRACK: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ALL_TRACKS: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }

  /**
   * SEQUENTIAL and unknown modes set the shuffle icon in the inactive color; SHUFFLE only retints
   * the current icon with the accent.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case SHUFFLE: {
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }

  /**
   * The saved preference is the source of truth, with SEQUENTIAL when nothing is stored. valueOf
   * throws for an unrecognised stored name, and the playlist, service and default fallbacks apply
   * only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sharedPref = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
    if (sharedPref != null) {
      String modeString = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeString);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences sharedPref = getSharedPreferences("com.zalnevio.psms.medanmp3.AudioActivity", MODE_PRIVATE);
    if (sharedPref != null) {
      String modeString = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeString);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  // Hands the given playlist to the service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // The match is checked against the field, while the parameter is what gets handed over;
        // the receivers assign the field first, so both are the same list there. A service
        // playlist that neither matches nor is the same playlist is left in place by returning
        // early.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }

          // The service's index is kept while it still points at the service's current item;
          // otherwise the item is searched in the new list, first as an item and then by URI.
          // Example: the current track is row 3 in the old list and row 5 in the new one, so row 5
          // becomes current.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }

          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }

        // The new list takes over the service's player state so its rows show the right controls.
        playlist.playerState = audioService.getPlayerState();
      }

      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Expands the refresh item's action view as the progress indicator; without a menu yet it only
   * records the request.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  /**
   * Also clears any deferred request, so a menu created later won't show the spinner.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  private void showToast(String string) {
    if (string != null && string.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(string);
        toast.show();
      }
    }
  }

  /**
   * Marks the row current, takes the item from the adapter, and needs a bound service; the play
   * intent carries the row index. trackTitleView is cleared so updateSeekBar rewrites the title.
   * When the binding has dropped, the same intent is used to bind again and the seek bar updates
   * on connect.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", position);
      startService(serviceIntent);
      trackTitleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file; maxAge is in milliseconds, and the outcome
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent managerIntent = new Intent("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.action.LOAD", null, this, Audio253297_PlaylistManager.class);
    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253297_playlist.json");
    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(managerIntent);
  }

  /**
   * Places an empty playlist with this screen's id, modes and class name in the manager's static
   * slot, then sends the resource array ids for the manager to build the tracks from, asking it to
   * save afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion error.
   */
  private void expandPlaylist() {
    Intent managerIntent = new Intent("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253297_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio253297/playlist_734242_417767_253297";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();

    Audio253297_PlaylistManager.setCurrentPlaylist(builder.build());

    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253297_track_files);
    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253297_track_titles);
    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253297_track_descriptions);
    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253297_track_types);
    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253297_playlist.json");
    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(managerIntent);
    showRefreshAction();
  }

  private void savePlaylist() {
    Intent managerIntent = new Intent("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.action.SAVE", null, this, Audio253297_PlaylistManager.class);
    managerIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", "Audio253297_playlist.json");
    // The playlist must be in the manager's static slot before the intent starts the service,
    // since the intent carries only the file name.
    Audio253297_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  /**
   * Creates the adapter once and later swaps its playlist, restores the saved scroll position, and
   * may start pending autoplay of row 0 under the same rule as the service connection.
   */
  private void refreshList() {
    if (playlistView != null) {
      if (playlistView.getAdapter() == null) {
        playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253297));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
      if (sharedPref != null) {
        int positionIndex = sharedPref.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(positionIndex);
        }
      }

      if (startPlaybackPending && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playNow = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
        if (playNow) {
          playTrack(0);
        }

        startPlaybackPending = false;
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved, or 0 when none is; the player state and current
      // track index are saved too.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Package-private so the lookup callbacks can report back. Work is posted to the main handler
   * because dialogs must be changed on the main thread: the progress dialog is removed, the fields
   * filled, the scroll reset, and dialog 2 shown.
   */
  void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewErrorPage(item.uri);
        }
      });
    }
  }

  // Brings the cache states of the rows in line with the player
  private void syncCache() {
    // A newer pass replaces the older one, so only the newest run applies its result.
    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
    }
    cacheCheckTask = new CacheStateUpdateTask();
    cacheCheckTask.owner = this;
    cacheCheckTask.execute();
  }

  /**
   * Real stream metadata, checked by identity against the empty singleton, appends the song title
   * after a blank line and builds a block of status, listener counts and bitrate lines. Artist,
   * album and year are always cleared here, so the dialog hides those sections.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }

      trackInfoShoutcast = new StringBuilder()
          .append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * False for a null URI or one equal to lastBadHtml, so such streams skip a metadata lookup.
   */
  private boolean isNewErrorPage(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Before Android M the permission is granted at install time, so it counts as granted.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Stores the pending request, then asks for confirmation; OK opens the system write-settings
   * screen for this package with request code 50, and onActivityResult picks up from there.
   */
  private void requestWriteSettingsPermission(final int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Yes button clicked
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.zalnevio.psms.medanmp3"));
            startActivityForResult(intent, 50);
          }
          break;

          default: {
            // No button clicked
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
          break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen, a grant continues with the storage permission step for
    // the stored request; a refusal drops the request.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showConfirmDialog(String prompt,
                         final DialogInterface.OnClickListener clickListener,
                         DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Looks the seek bar up on every call. It is enabled only while the service plays this list;
   * then its maximum is the duration, progress and labels come from the service, with -1 shown as
   * zero, and once-per-second updates are scheduled while playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
      }
      else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // Make sure the track title is up to date.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          // Always update the time length label from the service. This doesn't set the seek bar's maximum. It's set above.
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          // No track has been selected.
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service plays this list; the time label follows
        // the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Playing state decides which of play and pause is visible.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * statusText records the title so it survives recreation even when the view isn't found.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Re-posts itself every second while the service is playing and stops once it isn't. Position -1
   * sets the label to "0:00"; the ProgressBar clamps progress to its range.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands this playlist to the service and starts its current row, with player type 0.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int position = playlist != null ? playlist.getCurrentIndex() : 0;
          serviceIntent.putExtra("com.zalnevio.psms.medanmp3.extra.TRACK_INDEX", position);
          serviceIntent.putExtra("com.zalnevio.psms.medanmp3.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.prev) {
        // When the service plays this list, previous and next go to the service; otherwise only
        // the local current row moves and the list is redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else {
          if (playlist != null) {
            playlist.next(Playlist.AddReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          }
          break;
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          }
          break;
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          }
          break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, as the adapter may report for a row no longer bound, are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Item ids carry the row position and group ids the action: 6 track info, 1 ringtone, 2
    // notification, 3 alarm, 4 share, as handled in onContextItemSelected. Track info is added
    // only when the row has an item, and ringtone only on devices with a phone radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && isPhoneSupported()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static navigation helper with the "material" style name.
    return navigationHelper.canReachParent(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The screen's title resource doubles as its analytics name.
    return getString(R.string.Audio253297_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
}
