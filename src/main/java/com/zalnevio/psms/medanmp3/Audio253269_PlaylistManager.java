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
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist
 * loading requests in a service on a separate handler thread.
 */
@SuppressWarnings("unused")
public class Audio253269_PlaylistManager extends IntentService {

    /**
     * A reference to the current playlist object
     */
    private static Playlist currentPlaylist = null;

    /**
     * The last known status; every change is also kept on disk
     */
    private volatile PlaylistStatus status;

    /**
     * Loading of large playlists is cancellable
     */
    private volatile boolean cancelled;

    /**
     * Currently loading or saving playlist
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Currently expanding large playlists
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * reads the current status
     *
     * @param ctx context wrapper
     * @return last status reported
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String persistedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is no longer a
                // PlaylistStatus constant, so renaming a constant breaks reading an older stored
                // status.
                result = PlaylistStatus.valueOf(persistedStatus);
            }
        }
        return result;
    }

    /**
     * indicates whether or not the current playlist is expanding
     *
     * @param ctx context wrapper
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * indicates whether or not the current playlist is loading
     *
     * @param ctx context wrapper
     * @return true if loading, false otherwise
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * indicates whether or not the current playlist is saving
     *
     * @param ctx context wrapper
     * @return true if saving, false otherwise
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * public call to get the current playlist quickly
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the list is shared by every caller in the process and outlives this service
        // instance.
        return currentPlaylist;
    }

    /**
     * public call to set the current playlist in the manager.
     * this is used to quickly set the manager state after it is
     * loaded by another service or activity, etc.
     *
     * @param playlist the loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * reads playlist from filesystem, less than maxAgeMillis old, and sets the status
     *
     * @param filename     to load
     * @param maxAgeMillis max acceptable age in milliseconds
     * @return the loaded playlist, if successful, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            long now;
            try {
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail leaves the status as the caller set it.
                // onHandleIntent then sees the loader cancelled and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed: nothing is read
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // The time is taken before load(), so slow reading does not add to the age. A
                    // negative age means the stored timestamp is later than now and is treated as
                    // stale. With the default one-day limit of 86,400,000 ms, a file written 2
                    // days ago has an age of 172,800,000 ms and is STALE.
                    long age = now - loader.timestamp;
                    // A limit of zero or less turns off the age check, and any readable file
                    // counts as FRESH.
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch. FileNotFoundException is a
                // subclass of IOException and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * writes playlist to disk for later use
     *
     * @param playlist to save
     * @param filename to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // invalid parameters
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError sends the field status, so setStatus must run first or receivers get
            // the previous state.
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(playlist);
        if (null != loader) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent answer = new Intent();
                answer.setAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_SAVED");
                answer.addCategory(Intent.CATEGORY_DEFAULT);
                answer.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(answer);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus updatedStatus) {
        status = updatedStatus;
        // persist status to disk
        SharedPreferences prefs = getSharedPreferences(
                "com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", updatedStatus.name());
                // commit() writes synchronously, so readStatus from another component sees the new
                // value as soon as this returns. The field and the stored value change together.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent answer = new Intent();
        answer.setAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // status must never be null. The constructor sets it to UNKNOWN for this reason.
        answer.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            answer.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            answer.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(answer);
    }

    public Audio253269_PlaylistManager() {
        super("Audio253269_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader field is shared by load and save. A save in progress is left to finish
        // writing the file, but expansion is cancelled either way.
        if (PlaylistStatus.SAVING != status) {
            // cancel loading ONLY if we are not currently saving
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        // cancel expansion if any
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is AlarmManager.INTERVAL_DAY, which is one day in
                // milliseconds.
                final long maxLoadedAgeMillis = intent.getLongExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxLoadedAgeMillis);
                    // A cancel that arrives during loading wins even if the file was read. In that
                    // case currentPlaylist keeps its old value.
                    if (false == cancelled && (loader == null || (false == loader.isCancelled())) && (expander == null || (false == expander.isCancelled()))
                            ) {
                        if (loadedPlaylist != null) {
                            // load was successful
                            if (loadedPlaylist != null) {
                                // broadcast the change and allow others to respond
                                Intent answer = new Intent();
                                answer.setAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                answer.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist() get the new list.
                                currentPlaylist = loadedPlaylist;
                                answer.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(answer);
                            }
                        } else {
                            // load was not successful, e.g. stale, missing or unreadable file
                            Intent answer = new Intent();
                            answer.setAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            // the load failed.
                            answer.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
                            answer.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(answer);
                        }
                    } else {
                        // load was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static is read once, so a setCurrentPlaylist call from elsewhere during
                // expansion does not change the source list.
                Playlist playlistRef = currentPlaylist;
                String playlistId = null;
                if (playlistRef != null) {
                    // Captured early so that error broadcasts after a failed expansion still name
                    // the list.
                    playlistId = playlistRef.id;
                    // A missing resource extra leaves 0, which is not a valid resource id, so
                    // getStringArray below throws for it.
                    final int filesResId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A missing (null) filename
                    // still requests a save, which savePlaylist then reports as ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            && !"".equals(filename);
                    if (cancelled) {
                        // expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistRef.id);
                        return;
                    } else {
                        // expand
                        if (null != playlistRef) {
                            Resources res = getResources();
                            if (res != null) {
                                // resources are ok, expand list
                                expander = new Playlist.PlaylistBuilder(playlistRef.id, playlistRef.title);
                                if (null != expander) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);
                                    // pass on all data from previous list
                                    expander.description = playlistRef.description;
                                    expander.category = playlistRef.category;
                                    expander.author = playlistRef.author;
                                    expander.imageUrl = playlistRef.imageUrl;
                                    // building the playlist
                                    playlist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after build(), so a cancel during expansion discards
                    // the result and currentPlaylist stays unchanged.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // post an error notification
                        broadcastError(null, playlistId);
                    } else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                // broadcast the change and allow others to respond
                                Intent answer = new Intent();
                                answer.setAction("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                answer.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so that receivers see the expanded list.
                                currentPlaylist = playlist;
                                answer.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(answer);
                            }
                            if (saveAfterExpanding) {
                                // Runs after EXPANDED is broadcast, so listeners get
                                // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // post an error notification
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // playlist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // post an error notification
                    broadcastError(null, null);
                }
            } else if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                // Saves whatever the static holds at this moment. If it is null, the result is
                // ERROR_SAVING and an ERROR broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * called whenever a start command is received after the service is started
     *
     * @param intent  the intent that started the command
     * @param flags   flags to start with
     * @param startId bootstrapping id
     * @return the desired return code from super()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.Audio253269.PlaylistManager.action.CANCEL".equals(action)) {
                // Once set, this flag makes every later LOAD and EXPAND on this instance end as
                // cancelled.
                this.cancelled = true;
                if (null != loader) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // This runs on the main thread, while onHandleIntent runs queued intents one at a time on
        // the worker thread. CANCEL is therefore acted on here, before being queued, so it reaches
        // the job already running. The volatile fields make these writes visible to that thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
