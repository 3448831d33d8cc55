/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and keeps it only if its timestamp is recent enough. EXPAND rebuilds the current
 * playlist with tracks from four string-array resources and can save the result. SAVE writes the
 * current playlist to a file. Results go into the static current playlist and are announced by
 * broadcasts, while each step's status is committed to private SharedPreferences so other
 * components can poll it through readStatus. CANCEL is acted on in onStartCommand on the main
 * thread, which flags and cancels the loader or builder the worker is using.
 */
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
 * This is the implementation for an IntentService that manages audio track
 * playlists.
 * <p />
 * Playlists are loaded on-demand, in the background, from a playlist file,
 * and are only used while that file is not older than a maximum age.
 * <p />
 * Playlists may also be expanded from string array resources packaged up
 * with the application, and saved to a file.
 *
 * @see com.zalnevio.psms.medanmp3.Playlist
 */
public class Audio253297_PlaylistManager extends IntentService {
  /* Playlist effectively global for application */
  private static Playlist currentPlaylist;
  /**
   * Returns the playlist last stored by a successful LOAD or EXPAND, or by setCurrentPlaylist;
   * null until one of these runs. Being static, it outlives a single service instance while the
   * process lives.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Loader of the running LOAD or SAVE. It is volatile because onStartCommand and onDestroy read
   * it and mark it cancelled on the main thread while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Builder of the running EXPAND, shared across threads the same way as the loader.
   */
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set by a CANCEL intent and never cleared here, so it stays true for the rest of this service
   * instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Last value passed to setStatus, mirrored to preferences; UNKNOWN until the first call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Creates the service, naming its worker thread after this class. */
  public Audio253297_PlaylistManager() {
    super(Audio253297_PlaylistManager.class.getSimpleName());
  }

  /**
   * Returns the playlist only when it loads without cancellation or failure and is fresh enough.
   * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING; on cancellation the
   * status stays LOADING and the caller reports the cancel.
   */
  private Playlist loadPlaylist( final String filename,
                                 final long maxFreshnessMS) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if ( loader != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the request.
        // With the default maximum of one day (86,400,000 ms), a file stamped 90,000,000 ms before
        // now gives playlistAge 90,000,000 > 86,400,000, which is STALE.
        final long now = System.currentTimeMillis();
        loader.load( this, filename);
        if ( loader.isCancelled() || loader.isFailed()) {
          if ( loader.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null;  // cancelled
        }
        final long playlistAge = now - loader.timestamp;
          // A negative age means a timestamp in the future and is also treated as stale; a maximum
          // of zero or less turns the age check off.
          if ( maxFreshnessMS > 0
                  && ( playlistAge < 0 || playlistAge > maxFreshnessMS)) {
          /* Playlist too old to be used */
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = loader.getPlaylist( this);
          setStatus(PlaylistStatus.FRESH);
        }
      }
      catch ( FileNotFoundException e) {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch ( IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  @Override public void onCreate() {
    super.onCreate();
  }

  /**
   * An unfinished loader is left alone while status is SAVING, so a save in progress is not cut
   * off; an unfinished builder is cancelled in every case.
   */
  @Override public void onDestroy() {
    if ( status != PlaylistStatus.SAVING
            && loader != null && ( loader.isPending() || loader.isRunning())) {
      loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    }
    if ( builder != null && ( builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override protected void onHandleIntent( Intent intent) {
    if ( intent != null) {
      final String action = intent.getAction();
      if ( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.action.LOAD".equals( action)) {
        // LOADING is committed before any work, so isLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(
                "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the maximum age defaults to one day.
        final long maxFreshnessMS = intent.getLongExtra(
                "com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
        // A null filename gives an error broadcast without a FILENAME extra; an empty one is
        // included as an empty string.
        if ( filename == null
                || "".equals( filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError( filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist( filename, maxFreshnessMS);
          // Cancellation is checked before the null result, so a cancelled load reports
          // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
          if ( cancelled
                  || ( loader != null && loader.isCancelled())
                  || ( builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError( filename, null);
          }
          else if ( playlist == null) {
            // Reached with status STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra lets
            // receivers tell these apart.
            final Intent bintent = new Intent();
            bintent.setAction( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bintent.addCategory( Intent.CATEGORY_DEFAULT);
            bintent.putExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
            bintent.putExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast( bintent);
          }
          else {
            final Intent bintent = new Intent();
            bintent.setAction( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bintent.addCategory( Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the new one.
            setCurrentPlaylist(playlist);
            bintent.putExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast( bintent);
          }
        }
      }
      else if ( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.action.EXPAND".equals( action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The seed is usually the playlist from an earlier LOAD; without one, the else branch at
        // the end reports ERROR_EXPANDING with neither filename nor id.
        final Playlist seed = getCurrentPlaylist();
        final Playlist playlist;
        final String playlistId;
        boolean saveAfterExpanding = false;
        if ( seed != null) {
          playlistId = seed.id;
          final int filesResourceId =
                  intent.getIntExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResourceId =
                  intent.getIntExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResourceId =
                  intent.getIntExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResourceId =
                  intent.getIntExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveAsFilename =
                  intent.getStringExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
          // A null FILENAME extra also passes this test; savePlaylist then rejects it and
          // broadcasts ERROR_SAVING.
          if ( ! "".equals( saveAsFilename)) {
            saveAfterExpanding =
                    intent.getBooleanExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          // An earlier CANCEL stops the expansion before any resources are read.
          if ( cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError( null, seed.id);
            return;
          }
          else if ( seed == null) {
            playlist = null;
          }
          else {
            final Resources resources = getResources();
            if ( resources == null) {
              playlist = null;
            }
            else {
              builder = new Playlist.PlaylistBuilder( seed.id, seed.title);
              if ( builder == null) {
                playlist = null;
              }
              else {
                final String[] files =
                        resources.getStringArray( filesResourceId);
                final String[] titles =
                        resources.getStringArray( titlesResourceId);
                final String[] descriptions =
                        resources.getStringArray( descriptionsResourceId);
                final String[] trackTypes =
                        resources.getStringArray( trackTypesResourceId);
                final Playlist.PlaylistBuilder expander = builder;
                // The seed's metadata is copied over, so the expanded playlist keeps the seed's
                // id, title, author, category, description and image, and only the tracks come
                // from resources.
                expander.author = seed.author;
                expander.category = seed.category;
                expander.description = seed.description;
                expander.imageUrl = seed.imageUrl;
                // The arrays are passed in the order files, titles, descriptions, track types; how
                // they are paired into tracks is decided inside the builder.
                playlist = expander
                        .addTracks( files, titles, descriptions, trackTypes)
                        .build();
              }
            }
          }
          // The outcome is decided in this order: builder cancelled, then no playlist built, then
          // success.
          if ( ( builder != null) && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError( null, seed.id);
          }
          else if ( playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError( null, playlistId);
          }
          else {
            setStatus(PlaylistStatus.EXPANDED);
            if ( playlist != null) {
              final Intent bintent = new Intent();
              bintent.setAction("com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              bintent.addCategory( Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              bintent.putExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast( bintent);
            }
            // Saving comes after the PLAYLIST_EXPANDED broadcast, so status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if ( saveAfterExpanding) {
              savePlaylist( playlist, saveAsFilename);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError( null, null);
        }
      }
      else if ( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.action.SAVE".equals( action)) {
        // Saves whatever playlist is current; a null playlist or a null or empty filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
            getCurrentPlaylist(),
            intent.getStringExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME"));
      }
      else if ( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.action.CANCEL".equals( action)) {
        // The CANCEL intent is still queued by onStartCommand and reaches this point only after
        // the job before it has finished.
        ;  // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Wraps the playlist in a new loader that replaces the field. The SAVING status set first keeps
   * onDestroy from cancelling that loader. Success broadcasts PLAYLIST_SAVED and returns; a
   * rejected argument or an IOException falls through to ERROR_SAVING.
   */
  private void savePlaylist( final Playlist playlist, final String filename) {
    if ( playlist != null && filename != null && ! "".equals( filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader( playlist);
      if ( loader == null) {
        return;
      }
      try {
        loader.save( this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent bintent = new Intent();
        bintent.setAction( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bintent.addCategory( Intent.CATEGORY_DEFAULT);
        bintent.putExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast( bintent);
        return;
      }
      catch ( IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError( filename, null);
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader or builder
   * of the job that is running now, not just later ones.
   */
  @Override public int onStartCommand( final Intent intent,
                                       final int flags, final int startId) {
    if ( intent != null) {
      String action = intent.getAction();
      if ( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.action.CANCEL".equals( action)) {
        cancelled = true;
        if ( loader != null) {
          loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if ( builder != null) {
          builder.cancel();
        }
        // The intent is still passed to super below, so it is queued like any other and ends up as
        // a no-op in onHandleIntent.
        stopSelf();
      }
    }
    return super.onStartCommand( intent, flags, startId);
  }

  /**
   * commit writes synchronously, so a readStatus call from another component made right after sees
   * the new value.
   */
  private void setStatus( final PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(
            "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager", MODE_PRIVATE);
    if ( prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null) {
        editor.putString( "STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcast a notification that the playlist manager encountered an error.
   * An optional filename, or playlist identifier, may be included in
   * the broadcast notification as extra information.
   *
   * @param filename The name of the file from which a playlist was loaded,
   *                 or to which it was saved, as applicable; the argument
   *                 should be null if not applicable
   * @param playlistId The identifier of the playlist being expanded;
   *                   the argument should be null if not applicable
   */
  private void broadcastError( final String filename,
                               final String playlistId) {
    final Intent bintent = new Intent();
    bintent.setAction( "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager.broadcast.ERROR");
    bintent.addCategory( Intent.CATEGORY_DEFAULT);
    // The STATUS extra carries whatever the caller set with setStatus just before this call.
    bintent.putExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
    if ( filename != null) {
      bintent.putExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
    }
    if ( playlistId != null) {
      bintent.putExtra( "com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(bintent);
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; stored values are names written by
   * setStatus.
   */
  static PlaylistStatus readStatus( final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
            "com.zalnevio.psms.medanmp3.Audio253297.PlaylistManager", MODE_PRIVATE);
    if ( prefs != null && prefs.contains( "STATUS")) {
      status = PlaylistStatus
              .valueOf(
                      prefs.getString(
                              "STATUS", status.name()));
    }
    return status;
  }

  /**
   * Determine if the playlist manager is still expanding a playlist.
   *
   * @param context Application context
   * @return Whether expansion is still in progress
   */
  static boolean isExpanding( final ContextWrapper context) {
    return readStatus( context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Determine if the playlist manager is still loading a playlist.
   *
   * @param context Application context
   * @return Whether loading is still in progress
   */
  static boolean isLoading( final ContextWrapper context) {
    final PlaylistStatus status = readStatus( context);
    // EXPANDING counts as loading as well.
    return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Determine if the playlist manager is still saving a playlist.
   *
   * @param context Application context
   * @return Whether saving is still in progress
   */
  static boolean isSaving( final ContextWrapper context) {
    final PlaylistStatus status = readStatus( context);
    // EXPANDING counts as saving too, covering an expand that ends with a save when
    // SAVE_AFTER_EXPANDING is set.
    return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
  }
}
