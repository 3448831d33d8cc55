package com.zalnevio.psms.medanmp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used for asynchronously loading, expanding or saving a playlist. This service is started by
 * intents with one of the following intent actions: <ul> <li>
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.LOAD: If the file
 * specified by the intent extra
 * com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME exists and is not older than
 * the intent extra com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS,
 * its data will be loaded into a Playlist. Upon completion of the task, the method will
 * broadcast one of two intents. <ul> <li>
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_LOADED:
 * Indicates that the playlist was loaded. </li> <li>
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED:
 * Indicates that the playlist could not be loaded. </li> </ul> </li> <li>
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.EXPAND: The
 * method will expand the current playlist with the string-array resources passed as intent
 * extras. If the intent extra
 * com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING is true,
 * the method will save the playlist to the file named by the intent extra
 * com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME after expanding the playlist
 * and will broadcast an intent of action
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_SAVED
 * if the saving was successful. </li> <li>
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.SAVE: If the
 * filename in the intent extra com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME
 * is not empty, this method will save the current playlist in that file and
 * will broadcast an intent of action
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_SAVED upon
 * successful saving of the playlist. </li> <li>
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.CANCEL: Marks the work
 * as cancelled, cancels a running load or expansion and stops the service. </li> </ul>
 * Failures are reported with an intent of action
 * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.ERROR.
 * @see Playlist.PlaylistLoader
 */
public class Audio253293_PlaylistManager extends IntentService {
  /**
   * Currently loaded playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * Used while loading or saving a playlist.
   */
  private volatile Playlist.PlaylistLoader store;

  /**
   * Used while expanding a playlist.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Flag indicating that work is cancelled - for example, the user wants to stop an undesirable
   * playlist loading or expanding.
   */
  private volatile boolean cancelled;

  /**
   * Completion status of the most recent playlist operation.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * @return The playlist last loaded or expanded, saved or not.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Load a playlist file.
   * @return The loaded playlist, or null if it is missing, stale, failed to load or the load
   * was cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    store = new Playlist.PlaylistLoader();
    if (store == null) {
      return null;
    }
    Playlist playlist;
    try {
      // The time is taken before loading, so the file's age is measured from when the load
      // started.
      final long now = System.currentTimeMillis();
      store.load(this, fileName);
      if (store.isCancelled() || store.isFailed()) {
        // cancelled or failed - no playlist.
        playlist = null;
        if (store.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      else {
        final long fileAge = now - store.timestamp;
        // A max age of zero or less turns the age check off. A negative age means the file's
        // timestamp is in the future, and that counts as stale. With the default of one day
        // (86,400,000 ms), a file stamped 90,000,000 ms before now is stale.
        if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        }
        else {
          playlist = store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      }
    }
    catch (FileNotFoundException xc) {
      playlist = null;
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException xc) {
      xc.printStackTrace();
      playlist = null;
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Retrieve the persisted playlist-load status.
   * @return The persisted playlist-load status, or {@linkplain PlaylistStatus#UNKNOWN}
   * if no status has been persisted.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // The status is read from preferences rather than from a service field, so callers can query
    // it without a service instance. A stored name that matches no PlaylistStatus constant makes
    // valueOf throw IllegalArgumentException.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences storedPreferences =
        context.getSharedPreferences("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager", MODE_PRIVATE);
    if (storedPreferences != null && storedPreferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(storedPreferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Set {@link #currentPlaylist}.
   * @param playlist The new value of currentPlaylist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Save a playlist to a file.
   * @param playlist The playlist to save.
   * @param fileName The name of the file to save to.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      // SAVING is set before the loader is created, so onDestroy will not cancel the save.
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistLoader(playlist);
      if (store == null) {
        return;
      }
      try {
        store.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
            "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException xc) {
        xc.printStackTrace();
      }
    }
    // Every path except a successful save reaches this point, including a null playlist or a null
    // or empty file name.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Default ctor.
   */
  public Audio253293_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio253293_PlaylistManager");
  }

  /**
   * Persist the passed-in playlist-load status. The status is persisted in the application's {@link
   * SharedPreferences} under the name {@code
   * com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager} and the key
   * <pre>{@code STATUS}</pre>
   * @param status The new value of the persisted playlist-load status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences storedPreferences =
        getSharedPreferences("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager",
            MODE_PRIVATE);
    if (storedPreferences != null) {
      final SharedPreferences.Editor preferencesEditor = storedPreferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString("STATUS", status.name());
        // commit() writes synchronously, so readStatus called from other components sees the new
        // status as soon as this returns.
        preferencesEditor.commit();
      }
    }
  }

  /**
   * Broadcasts an intent indicating an error.
   * @param fileName Optional {@link String} specifying a file causing an error.
   * @param playlistId Optional {@link String} specifying a {@link Playlist} causing an error.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers whether the error was a cancellation or a failure.
    broadcastIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS",
        status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(
          "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    // An expansion counts as loading here, and also as saving in isSaving, because it may end with
    // a save.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only a pending or running load, and a pending or
    // running expansion, are cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (store != null && (store.isPending() || store.isRunning())) {
        store.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService may deliver a null intent when the service is restarted.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    // The default max age is one day when the extra is absent.
    if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String fileName =
          intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
      final long maxAgeMilliSecs = intent.getLongExtra(
          "com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
          AlarmManager.INTERVAL_DAY
          );
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Intent broadcastIntent;
      Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
      // Cancellation wins over any load result. A playlist that was loaded anyway is dropped, and
      // currentPlaylist keeps its old value.
      if (cancelled || (store != null && store.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      }
      else if (playlist != null) {
        if (playlist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(
              "com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is static, so the loaded playlist outlives this service instance and
          // is shared with getCurrentPlaylist callers.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(
              "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(broadcastIntent);
        }
      }
      else {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status shows why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(
            "com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra(
            "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
      }
    }
    else if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      boolean saveAfterExpanding;
      final Playlist originalPlaylist = Audio253293_PlaylistManager.currentPlaylist;
      if (originalPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String myPlaylistId = originalPlaylist.id;
      Playlist playlist;
      final int fileResID =
          intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titleResId =
          intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descrResId =
          intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              0);
      final int typesResId =
          intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String fileName =
          intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, because "".equals(null) is false. savePlaylist then
      // reports ERROR_SAVING.
      saveAfterExpanding = (!"".equals(fileName) &&
          intent.getBooleanExtra(
              "com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              false));
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
        return;
      }
      else if (originalPlaylist == null) {
        playlist = null;
      }
      else {
        final Resources res = getResources();
        if (res != null) {
          // The expanded playlist keeps the original's id, title, description, category, author
          // and image URL. Only the tracks are added.
          expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
          if (expander != null) {
            // A missing resource extra leaves an ID of 0, and getStringArray rejects that with
            // Resources.NotFoundException.
            final String[] files = res.getStringArray(fileResID);
            final String[] titles = res.getStringArray(titleResId);
            final String[] descriptions = res.getStringArray(descrResId);
            final String[] types = res.getStringArray(typesResId);
            final Playlist.PlaylistBuilder builder = expander;
            builder.description = originalPlaylist.description;
            builder.category = originalPlaylist.category;
            builder.author = originalPlaylist.author;
            builder.imageUrl = originalPlaylist.imageUrl;
            playlist = builder.addTracks(files, titles, descriptions, types).build();
          }
          else {
            playlist = null;
          }
        }
        else {
          playlist = null;
        }
      }
      // This catches a cancel that arrived while the builder was running. The earlier check of
      // cancelled only covers a cancel that came before building started.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, myPlaylistId);
      }
      else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(
              "com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only after a successful expansion, so a failed or
          // cancelled one leaves the original in place.
          Audio253293_PlaylistManager.currentPlaylist = playlist;
          broadcastIntent.putExtra(
              "com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding) {
          savePlaylist(playlist, fileName);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, myPlaylistId);
      }
    }
    else if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.SAVE".equals(action)) {
      // SAVING is set before the arguments are checked. savePlaylist replaces it with ERROR_SAVING
      // if they are invalid.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist,
          intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.CANCEL".equals(action)) {
      // does nothing here, must be handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here because this runs on the main thread as soon as the intent arrives,
    // while onHandleIntent runs queued intents one at a time on the worker thread and would only
    // see CANCEL after the current load or expansion has ended. The flags it sets are volatile so
    // the worker thread sees them.
    if (intent != null
        && "com.zalnevio.psms.medanmp3.Audio253293.PlaylistManager.action.CANCEL".equals(intent
            .getAction())) {
      cancelled = true;
      if (store != null) {
        store.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, so onHandleIntent must keep ignoring it.
    return super.onStartCommand(intent, flags, startId);
  }
}
