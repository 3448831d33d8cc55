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
 * An `android.app.IntentService` subclass for managing Playlists.
 * Start individual operations on `Playlist`s like `loading`, `expanding` or `saving`.
 *
 * Use `readStatus()` to check on the status of `Playlist`s.
 *
 * Other `Activity`s needing to know the results of operations on `Playlist`s can register
 * a `BroadcastReceiver` with these intents:
 *
 * - `com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.(PLAYLIST_LOADED,PLAYLIST_NOT_LOADED)`
 *      results of loading
 * - `com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.PLAYLIST_EXPANDED`
 *      result of expanding
 * - `com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.PLAYLIST_SAVED`
 *      result of saving
 * - `com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.ERROR`
 *      errors and cancellations;
 *      some extras may not be included in the `Intent` depending on the reason
 *
 */
public class Audio253256_PlaylistManager extends IntentService {

    /**
     * An intent extra for the playlist manager.
     */
    public static final String EXTRA_FILENAME = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME";

    /**
     * An intent extra for the playlist manager.
     */
    public static final String EXTRA_FILES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An intent extra for the playlist manager.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An intent extra for the playlist manager.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An intent extra for the playlist manager.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An intent extra for the playlist manager. The id of the `Playlist` concerned
     * by the operation.
     */
    public static final String EXTRA_PLAYLIST_ID  = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An intent extra for the playlist manager. The `PlaylistStatus` for an error condition.
     */
    public static final String EXTRA_STATUS = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS";

    /**
     * An intent extra for the playlist manager. Whether to save the playlist
     * after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An intent extra for the playlist manager. A `long` value in milliseconds
     * to denote the maximum age that a loaded `Playlist` should be.
     *
     * If a loaded `Playlist` exceeds this age, it is reported as stale and not used.
     */
    public static final String EXTRA_MAX_AGE = "com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An action defined for the playlist manager to load a `Playlist`.
     */
    private static final String ACTION_LOAD = "com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.action.LOAD";

    /**
     * An action defined for the playlist manager to expand an already loaded `Playlist`.
     */
    private static final String ACTION_EXPAND = "com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.action.EXPAND";

    /**
     * An action defined for the playlist manager to save an already loaded `Playlist`.
     */
    private static final String ACTION_SAVE = "com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.action.SAVE";

    /**
     * An action defined for the playlist manager to cancel any loading, expanding
     * or saving operations in progress.
     */
    public static final String ACTION_CANCEL = "com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.action.CANCEL";

    /**
     * A broadcast action defined to signal errors and cancellations in the playlist manager.
     */
    public static final String BROADCAST_ERROR = "com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the shared preferences holding the playlist status.
     */
    private static final String PREFERENCES = "com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager";

    /**
     * A `Playlist` currently held in memory.
     */
    private static Playlist currentPlaylist;

    /**
     * A `PlaylistLoader` being used to load or save a `Playlist`.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * A `PlaylistBuilder` being used to expand an already loaded `Playlist`.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * The status of the current playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether the current playlist operation has been cancelled.
     */
    private volatile boolean cancelled;

    public Audio253256_PlaylistManager (){
        // The name labels the IntentService worker thread.
        super("Audio253256_PlaylistManager");
    }

    /**
     * Clients should call this method to check if a `Playlist` is available
     * already.
     * @return a `Playlist` or `null` if a `Playlist` does not exist (e.g not loaded)
     */
    static Playlist getCurrentPlaylist() {
        // A static field, so the playlist outlives this service instance and is shared with all
        // callers in the same process.
        return currentPlaylist;
    }

    /**
     * Loads a `Playlist` from a file.
     * @return a `Playlist`, or `null` if the operation was cancelled or failed
     * or the loaded `Playlist` was too old (as specified by the `maxAge` parameter)
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }

        try {
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            // this branch may be taken if the load operation was cancelled by the PlaylistLoader
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                // A cancelled load that did not fail leaves the status unchanged and returns null;
                // onHandleIntent then detects the cancellation itself.
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // The clock is read before the load, so the time spent loading does not count toward
            // the age. With the default maxAge of one day (86,400,000 ms), a file stamped
            // 90,000,000 ms before that reading is STALE. So is one stamped in the future, which
            // gives a negative elapsed.
            long elapsed = now - playlistFile.timestamp;
            // A maxAge of zero or less turns the age check off.
            if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {

                playlist = playlistFile.getPlaylist(this);
                // Success leaves the status at FRESH; there is no separate loaded status.
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Retrieves a value from an internal stored `SharedPreference`
     * that reflects the status of the current playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper cw ) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text must name a PlaylistStatus constant, since valueOf throws otherwise;
            // setStatus only ever writes name() values.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Stores a `Playlist` so it can be available to any clients.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Helper function to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(Audio253256_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(playlistSaved);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input and on IOException; the broadcast carries the filename when
        // there is one.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the new updated status in persistent storage.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError and onDestroy read this in-memory copy, so setStatus must be called
        // before broadcastError.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the status is persisted before any broadcast
                // that follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Helper function to broadcast any errors.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistError = new Intent();
        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always present; the filename and playlist id are added only when
        // non-null.
        playlistError.putExtra(Audio253256_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistError.putExtra(Audio253256_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistError.putExtra(Audio253256_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(playlistError);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, so a client checking
     * either sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // abort operations still in progress; the loader is left alone while a save runs
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist newPlaylist = null;
                // A missing max age defaults to AlarmManager.INTERVAL_DAY.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY);

                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAge);

                    // the operation may have been cancelled in this service,
                    // in the loader or in the expander
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation wins even if a playlist was loaded; that playlist is
                        // discarded and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction("com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = newPlaylist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoaded);
                        }
                    } else {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction("com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoaded);
                    }
                } else {
                    // A missing or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                Playlist oldPlaylist = Audio253256_PlaylistManager.getCurrentPlaylist();

                if (oldPlaylist != null) {
                    // Kept so error broadcasts after the expansion still name the playlist being
                    // expanded.
                    final String oldPlaylistId = oldPlaylist.id;

                    // Resource ids default to 0, which is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless all four extras are
                    // supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename is passed on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // cancelled has two phases: one in this service,
                    // another in the playlist expander
                    // get out as fast as possible if the operation is cancelled before the
                    // expander actually acts on it
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is carried over from the old playlist; only the tracks
                                // are added.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;

                                newPlaylist =
                                        playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // the expander itself may have been cancelled while it ran
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set and broadcast before any save, which then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.zalnevio.psms.medanmp3.Audio253256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get the expanded playlist.
                            currentPlaylist = newPlaylist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(playlistExpanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, while onHandleIntent works through
     * queued intents one at a time on a worker thread. Handling ACTION_CANCEL here lets it reach
     * an operation already in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Volatile, so the worker thread sees the flag at its next check in
                // onHandleIntent.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
