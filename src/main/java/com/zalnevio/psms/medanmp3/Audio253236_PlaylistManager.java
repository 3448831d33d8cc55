/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, according to the LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * readStatus and is* helpers. Broadcasts announce the results. The result lives in the static
 * currentPlaylist, which EXPAND and SAVE read, so either action needs an earlier LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand, on the main thread.
 */
package com.zalnevio.psms.medanmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio253236_PlaylistManager extends IntentService
{
    /**
     * Shared across the process: set by a successful LOAD or EXPAND or by setCurrentPlaylist, and
     * null until then.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read or flagged from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    public Audio253236_PlaylistManager()
    {
        // The name given to the superclass is used for the worker thread.
        super("Audio253236_PlaylistManager");
        // This status is only held in memory; the stored status keeps its last written value until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough. A stale,
     * missing or failed load returns null, with the status saying why. A cancelled load also
     * returns null but leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try
        {
            // The clock is read before loading, so the measured age leaves out the time the load
            // itself takes.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed())
            {
                long age = now - loader.timestamp;
                // A maxAgeMillis of 0 or less turns off the age check, and a timestamp in the
                // future counts as stale. With the 24 h default of 86,400,000 ms, a file saved 25
                // h ago is STALE and yields null.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, or UNKNOWN if nothing has been stored yet; the
     * stored text must name a PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains("STATUS"))
                status = PlaylistStatus.valueOf(settings.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the file and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, so CANCEL in onStartCommand can flag it, while
        // onDestroy leaves it alone because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(
                "com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so as soon as this returns, readStatus in any
                // component sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so setStatus must run before this for the
     * broadcast to report the right failure.
     */
    private void broadcastError(final String filename,
            final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and in isSaving it counts as saving too.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus ps = readStatus(context);
        return(ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus ps = readStatus(context);
        return(ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader is flagged cancelled only when it is still pending or running and the service
        // is not saving; a pending or running expander is cancelled in the same way.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning()) // loading or saving
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before any checks, so pollers see that work has started.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours (86,400,000 ms) when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 3600 * 1000L); // 24 hours
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
                    // overrides any result, even a successful one.
                    if (this.cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers can already read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        // The status extra gives the reason for the failure: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(intent2);
                    }
                }
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist playlist = null;
                boolean save = false;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds a new playlist from the current one plus tracks taken from four
                // string-array resources named by intent extras. With no current playlist it fails
                // with ERROR_EXPANDING and sends no id.
                Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                if (originalPlaylist != null)
                {
                    originalPlaylistId = originalPlaylist.id;
                    // All four resource ids default to 0 and must be supplied, because
                    // getStringArray throws for an id that does not exist.
                    int filesId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this check; savePlaylist then reports
                    // ERROR_SAVING once the expansion is done.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The builder keeps the original id and title and copies the
                            // description, category, author and image URL, so the expanded
                            // playlist takes the original's place under the same id.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                            String[] titles;
                            String[] descriptions;
                            String[] types;
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                types = resources.getStringArray(typesId);
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during building is reported ahead of any result; otherwise a
                    // non-null playlist means the expansion succeeded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // As in LOAD, currentPlaylist is replaced before the broadcast, which
                            // carries the new playlist's id.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(intent2);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (final Intent intent, final int flags,
            final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.Audio253236.PlaylistManager.action.CANCEL".equals(action))
            {
                // Sets the flag that LOAD checks after loading and EXPAND checks before building.
                // It also marks the current loader and expander cancelled, which LOAD and EXPAND
                // test after their work returns. stopSelf then ends the service.
                cancelled = true;
                if (loader != null)
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
