/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through a
 * Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources through a Playlist.PlaylistBuilder and can then save it, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static readStatus, isLoading, isExpanding and isSaving
 * helpers can check progress from any ContextWrapper. Results go out as broadcasts, and a
 * successfully loaded or expanded playlist is kept in a static field shared across service
 * instances. CANCEL is acted on in onStartCommand on the main thread, where it flags the active
 * loader or builder and stops the service.
 */
package com.zalnevio.psms.medanmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Audio253294_PlaylistManager - loads, expands and saves playlists, asynchronously.
 * Notifies callers via broadcast events.
 */
public class Audio253294_PlaylistManager extends IntentService {

    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing resets it, so once set, any later LOAD in this instance
     * reports CANCELLED_LOADING and any later EXPAND returns early.
     */
    private volatile boolean cancelled = false;
    /**
     * Loader of the most recent load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Builder of the most recent expand, kept for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so it outlives the service instance; onHandleIntent replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Gets the current playlist, as last set via {@link #setCurrentPlaylist(Playlist)}, or
     * null if a playlist has not yet been loaded or expanded.
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     * @param playlist current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Gets the status of the playlist manager.
     * 
     * @param context context wrapper
     * @return status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // With no preferences or no STATUS key, the answer stays UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must be the same preferences name that setStatus writes to, or readers never see the
        // stored status.
        SharedPreferences prefs = context.getSharedPreferences("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The status is stored by enum name, so renaming a constant changes how values
                // already saved are read back.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(final ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    // current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio253294_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio253294_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is not interrupted when the service is destroyed; only a pending
        // or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // cancel loading on destroyed
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        // cancel expanding on destroyed
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // A builder is cancelled whatever the status, unlike the loader above.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null){
            String action = intent.getAction();
            // cancel load or expand
            if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.action.CANCEL".equals(action)){
                cancelled = true;
                // cancel loading
                if (storage != null) {
                    storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                // cancel expanding
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Loads a playlist from disk.
     * @param filename filename to load
     * @param staleAfter maximum age (milliseconds); zero or less accepts any age
     * @return a playlist or null
     */
    private Playlist loadPlaylist(String filename, long staleAfter) {
        Playlist playlist = null;
        // The loader is stored before load starts so a cancel arriving during the load can reach
        // it.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent detects cancellation
                // afterwards and reports it.
                if (!storage.isCancelled() && ! storage.isFailed()) {
                    // Example: a playlist saved 3 600 000 ms before now, with staleAfter 86 400
                    // 000, gives diff 3 600 000 and is FRESH; a timestamp later than now gives a
                    // negative diff and is STALE unless staleAfter is zero or less.
                    long diff = now - storage.timestamp;
                    if (staleAfter <= 0 || (diff >= 0 && diff <= staleAfter)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale playlist is not returned, so the caller gets null and broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to disk.
     * @param playlist playlist to save
     * @param filename filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename still reaches broadcastError, which then leaves out the FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader is replaced, so onDestroy sees SAVING and leaves
            // this save running.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current status of the playlist manager and saves this into prefs.
     * @param newStatus new status
     */
    private void setStatus(PlaylistStatus newStatus){
        // The field is updated first because broadcastError reads it for the STATUS extra; every
        // caller sets the status before broadcasting.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager", MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a receiver calling readStatus on the broadcast
                // that follows sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with a given filename...
     * @param filename filename
     * @param playlistId playlist ID (if we have one... we dont if loading from file) 
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null){
            String action = intent.getAction();
            // load
            if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86 400 000 ms, one day.
                long staleAfter = intent.getLongExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); 
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, staleAfter);
                    // Cancellation is checked only after loadPlaylist returns; the expander test
                    // covers a builder left by an earlier EXPAND in this instance.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
                            notLoaded.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // expand
            else if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works from the static current playlist, so a LOAD or an earlier
                // EXPAND must have set it; without one the result is ERROR_EXPANDING with no
                // playlist id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id; 
                    // Each extra is a string-array resource id, and the four arrays are passed to
                    // addTracks in the order files, titles, descriptions, types.
                    int filesResId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                    // A save follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // A CANCEL handled earlier ends the expand before any builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                // The builder is constructed with only id and title, so the other
                                // playlist fields are copied across by hand.
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                playlist = expander
                                        .addTracks(files, titles, descs, types)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during build takes priority, even if build still
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The broadcast carries only the id; receivers get the new playlist
                            // itself through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding){
                            // The save runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // save
            else if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist replaces SAVING with ERROR_SAVING and
                // broadcasts an error.
                savePlaylist(currentPlaylist, filename);
            }
            // cancel
            else if ("com.zalnevio.psms.medanmp3.Audio253294.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

}
