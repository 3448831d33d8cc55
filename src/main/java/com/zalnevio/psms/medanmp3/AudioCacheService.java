/*
 * Runs an Android service that wraps an AudioCache (at first an AudioCacheMap) and hands most
 * AudioCache calls to it, returning neutral defaults when there is none. It drives three helper
 * services through startService intents: FileDownloader fetches audio, AudioCacheSaver writes the
 * map to a named file and AudioCacheLoader reads one back. Their results return as broadcasts to
 * three inner receivers registered in onCreate. Those receivers update item state and re-announce
 * the outcomes as AudioCache.broadcast.* actions. Switching cache files is a two-step chain shared
 * through the saving/loading/loadedFile/pendingFile fields: switchCache saves the current file,
 * and the saver receiver then loads the pending one.
 */
package com.zalnevio.psms.medanmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zalnevio.psms.medanmp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by delegating to the wrapped cache. The fields below track at most one
 * in-flight save and one in-flight load, keyed by file name.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Delegate for all item queries; replaced by the deserialized map when a load finishes and set
     * to null in onDestroy.
     */
    private AudioCache cache;
    private final Handler handler = new Handler();
    /**
     * External listener, told of each status change after the STATUS_CHANGE broadcast; kept here
     * so it survives replacement of the wrapped cache.
     */
    private Listener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    /**
     * Name of the file whose save is in flight, "" when idle; saver broadcasts naming any other
     * file are ignored.
     */
    private String savingFile;
    private boolean loading;
    /**
     * Name of the file whose load is in flight, "" when idle; loader broadcasts naming any other
     * file are ignored.
     */
    private String loadingFile;
    /**
     * File the current cache came from; "" means nothing has been loaded yet, so switchCache loads
     * directly instead of saving first.
     */
    private String loadedFile = "";
    /**
     * Target of a switchCache call, waiting until the save of the current file ends; "" when there
     * is none.
     */
    private String pendingFile = "";

    /**
     * Handles the end of a save. Each of the three outcomes clears the saving flags and then
     * starts loading pendingFile, so a switch goes ahead even if the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
                // Drops stale or foreign results, e.g. a SAVED for "a.dat" while savingFile is
                // "b.dat".
                if (savedFile == null || !savedFile.equals(savingFile))
                    return;
                broadcastSaved(savedFile);
                // reset flags
                saving = false;
                savingFile = "";
                // The flags are reset first, so the load starts with no save marked in flight;
                // loadCache itself also clears pendingFile when it matches.
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.zalnevio.psms.medanmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
                if (cancelledFile == null || !cancelledFile.equals(savingFile))
                    return;
                broadcastCancelled(cancelledFile);
                // reset flags
                saving = false;
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.zalnevio.psms.medanmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
                if (errorFile == null || !errorFile.equals(savingFile))
                    return;
                broadcastError();
                // reset flags
                saving = false;
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles the end of a load. Only LOADED replaces the cache and loadedFile; CANCELLED and
     * ERROR leave the previous cache and loadedFile in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
                if (loadedFile == null || !loadedFile.equals(loadingFile))
                    return;
                // The qualified name is needed because the local variable shadows the field.
                AudioCacheService.this.loadedFile = loadedFile;
                // The new map arrives as a Parcelable extra and replaces the old delegate
                // wholesale, so any state held only in the old map is gone.
                AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.zalnevio.psms.medanmp3.extra.AUDIO_CACHE");
                if (loadedFile.equals(pendingFile)) {
                    pendingFile = "";
                }

                // cache object has been reconstructed, re-apply listener
                AudioCacheService.this.cache.setListener(new Listener() {
                    @Override
                    public final void onStatusChanged(String key, CacheState status) {
                        broadcastStatus(key, status);
                        if (listener != null)
                            listener.onStatusChanged(key, status);
                    }
                });

                // Announced only after the new cache is wired up, so receivers that query the
                // service on LOADED see the new data.
                broadcastLoaded(loadedFile);
                // reset flags
                loading = false;
                loadingFile = "";
            } else if ("com.zalnevio.psms.medanmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
                if (cancelledFile == null || !cancelledFile.equals(loadingFile))
                    return;
                // Uses the same AudioCache CANCELLED action as a cancelled save, so listeners
                // cannot tell the two apart by action alone.
                broadcastCancelled(cancelledFile);
                // reset flags
                loading = false;
                loadingFile = "";
            } else if ("com.zalnevio.psms.medanmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
                if (errorFile == null || !errorFile.equals(loadingFile))
                    return;
                broadcastError();
                // reset flags
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts, keyed by the FROM_URI extra, into item updates and
     * AudioCache broadcasts. URLs that are empty or not in the current cache are ignored, e.g. a
     * download finishing after a switch to another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadingUrl = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI");
                if (downloadingUrl == null || downloadingUrl.length() < 1)
                    return;
                if (!cache.hasItem(downloadingUrl))
                    return;
                String localPath = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH");
                cache.setStatus(downloadingUrl, CacheState.DOWNLOADING);
                broadcastDownloading(downloadingUrl, localPath);
            }
            // A plain if rather than else-if, but the actions are distinct strings, so at most one
            // branch runs per broadcast.
            if ("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadedUrl = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI");
                if (downloadedUrl == null || downloadedUrl.length() < 1)
                    return;
                // make sure we have the required object in our collection
                if (!cache.hasItem(downloadedUrl))
                    return;
                // update item...
                String localPath = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH");
                // The item is marked complete before its status becomes DOWNLOADED.
                cache.setComplete(downloadedUrl, true);
                cache.setStatus(downloadedUrl, CacheState.DOWNLOADED);

                // AUTOPLAY is carried from the original download() request through FileDownloader
                // and back out in the DOWNLOADED broadcast.
                boolean playAfterDownload = intent.getBooleanExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false);
                broadcastDownloaded(downloadedUrl, localPath, playAfterDownload);
            } else if ("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUrl = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI");
                if (cancelledUrl == null || cancelledUrl.length() < 1)
                    return;
                // make sure we have the required object in our collection
                if (!cache.hasItem(cancelledUrl))
                    return;
                // update item...
                cache.setStatus(cancelledUrl, CacheState.CANCELLED);
            } else if ("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorUrl = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI");
                if (errorUrl == null || errorUrl.length() < 1)
                    return;
                // make sure we have the required object in our collection
                if (!cache.hasItem(errorUrl))
                    return;
                // update item...
                cache.setStatus(errorUrl, CacheState.ERROR);
                // Forwards the downloader's message when it has one; otherwise a generic ERROR
                // with an empty FILE extra is sent.
                String error = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                    broadcastError(error);
                else
                    broadcastError();
            }

        }
    }

    /**
     * Starts an asynchronous save of the whole cache. It does nothing for an empty name, a null
     * cache or a repeat of the save already in flight. A save to a different name still starts and
     * overwrites savingFile, so the earlier save's result is then ignored.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() < 1)
            return;
        if (cache == null)
            return;
        // if this file is already pending save/load do not continue
        if (filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cache travels as a Parcelable extra, which requires the delegate to be an
        // AudioCacheMap.
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FILENAME", filename);
        // Flags are set before startService so the result broadcast finds savingFile already set.
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**
     * The status travels as the enum constant's name string, e.g. "DOWNLOADED", under the STATUS
     * extra, with the item key under FILE.
     */
    final void broadcastStatus(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.STATUS", status.name());
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a save, load or download
     * fails without detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Error carrying only a message and no FILE extra.
     */
    final void broadcastError(String error) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }

    /**
     * Error naming both the item and a message; used when deleting a file fails.
     */
    final void broadcastError(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean playAfterDownload) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH", toPath);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", playAfterDownload);
        sendBroadcast(intent);
    }

    /**
     * Carries the same extras as DOWNLOADED, so consumers can treat a cache hit the same way as a
     * finished download, including autoplay.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean playAfterDownload) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH", toPath);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", playAfterDownload);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Starts an asynchronous load that replaces the cache when LOADED arrives. It needs a non-null
     * cache even though the cache will be replaced, so nothing loads after onDestroy. A repeat of
     * the load already in flight is ignored.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() < 1)
            return;
        if (cache == null)
            return;
        // if this file is already pending save/load do not continue
        if (filename.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // Clears pendingFile once this load is the switch target, so the saver receiver will not
        // start it a second time.
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnevio.psms.medanmp3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Switches to another cache file. filename must be non-null. Example: with loadedFile "a.dat",
     * switchCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat"; when that save ends,
     * "b.dat" is loaded, and its LOADED broadcast makes it loadedFile. If a save of "a.dat" is
     * already in flight, saveCache returns early, but pendingFile still loads when that save ends.
     */
    public final void switchCache(String filename) {
        if (filename.length() < 1)
            return;
        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(filename);
            return;
        }
        if (!filename.equals(loadedFile)) {
            // save the current cache first, the pending one is loaded once saving ends
            pendingFile = filename;
            saveCache(loadedFile);
        } else {
            pendingFile = "";
            // Nothing to do? Same file...
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder wrapping this instance, which gives them direct
        // calls such as download and switchCache.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    /**
     * Like the delegates below, returns a neutral default (false, an empty item, NONE, or "") when
     * the cache is null, as after onDestroy.
     */
    @Override
    public final boolean hasItem(String url) {
        if (cache != null)
            return cache.hasItem(url);
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    @Override
    public final CacheItem getItem(String url) {
        if (cache != null)
            return cache.getItem(url);
        return CacheItem.empty();
    }

    @Override
    public final CacheState getStatus(String url) {
        if (cache != null)
            return cache.getStatus(url);
        return CacheState.NONE;
    }

    @Override
    public final void setStatus(String url, CacheState status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    @Override
    public final String getPath(String url) {
        if (cache != null)
            return cache.getPath(url);
        return "";
    }

    @Override
    public final void setPath(String url, String path) {
        if (cache != null)
            cache.setPath(url, path);
    }

    @Override
    public final String getFileName(String url) {
        if (cache != null)
            return cache.getFileName(url);
        return "";
    }

    @Override
    public final String createPath(String url) {
        if (cache != null)
            return cache.createPath(url);
        return "";
    }

    @Override
    public final String getDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Stored here instead of being forwarded; the wrapped cache keeps the forwarding listener
     * installed in onCreate or on load.
     */
    @Override
    public final void setListener(Listener listener) { this.listener = listener; }

    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    @Override
    public final void updateItem(String url, int id, CacheState status) {
        if (cache != null)
            cache.updateItem(url, id, status);
    }

    @Override
    public final void setComplete(String url, boolean isComplete) {
        if (cache != null)
            cache.setComplete(url, isComplete);
    }

    /**
     * Returns true when the request is accepted, meaning the file is already present or a download
     * was started. It returns false for a null cache, a null or empty URI, or when the network is
     * not allowed. Example: a cached URI whose file was deleted from disk falls through to a fresh
     * download.
     */
    public final boolean download(String fromUri, boolean forceDownload, boolean autoPlay) {
        if (cache == null)
            return false;
        if (fromUri == null)
            return false;
        if (fromUri.length() < 1)
            return false;
        boolean isCached = false;
        // forceDownload skips the cache check. A cache record alone is not enough: the file at its
        // path must still exist.
        if (!forceDownload && cache.isCached(fromUri)) {
            String localPath = cache.getPath(fromUri);
            isCached = new File(localPath).exists();
            if (isCached) {
                // A cache hit never contacts FileDownloader; it only marks the item READY and
                // announces ALREADY_IN_CACHE.
                cache.setStatus(fromUri, CacheState.READY);
                broadcastAlreadyInCache(fromUri, localPath, autoPlay);
            }
        }
        if (!isCached) {
            boolean networkAllowed = CachePreferences.isNetworkAllowed();
            // When the network is disallowed, nothing is queued and the item's status is left
            // unchanged.
            if (networkAllowed) {
                // QUEUED is set before the request is sent; DOWNLOADING follows only when
                // FileDownloader broadcasts it.
                cache.setStatus(fromUri, CacheState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();
                String localPath = cache.createPath(fromUri);
                // The new path is stored on the item first and then read back for TO_PATH, so the
                // item and the downloader agree on the destination.
                cache.setPath(fromUri, localPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.zalnevio.psms.medanmp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.zalnevio.psms.medanmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
            } else {
                return false;
            }
        }

        // contract met... accepted
        return true;
    }

    /**
     * Only an item that is DOWNLOADING is cancelled, through FileDownloader's CANCEL action.
     * QUEUED and every other state are left alone. The outcome returns as a FileDownloader
     * CANCELLED broadcast, which sets the status to CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null)
            return;
        if (fromUri == null)
            return;
        if (fromUri.length() < 1)
            return;

        CacheState status = cache.getStatus(fromUri);
        if (status == CacheState.QUEUED)
            return;
        if (status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.zalnevio.psms.medanmp3.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Returns false for a null cache, an empty URI, a disallowed network or an uncached item.
     * Otherwise it returns true even before an asynchronous delete finishes. The real outcome of
     * that delete arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        if (cache == null)
            return false;
        if (fromUri == null)
            return false;
        if (fromUri.length() < 1)
            return false;
        boolean networkAllowed = CachePreferences.isNetworkAllowed();
        if (!networkAllowed)
            return false;
        boolean found = cache.isCached(fromUri);
        if (!found)
            return false;
        final String path = cache.getPath(fromUri);
        // With no stored path there is nothing to delete; the call counts as done and leaves the
        // item unchanged.
        if (path == null || path.length() < 1)
            return true;
        boolean exists = new File(path).exists();
        // The file is already gone, so the record is reset at once without a DELETED broadcast.
        if (!exists) {
            cache.setComplete(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
            return true;
        }

        // A final copy so the anonymous callback can capture the URI.
        final String uri = fromUri;
        new DeleteFileTask(new DeleteFileTask.Callback() {
            @Override
            public final void onComplete(boolean success) {
                // On success the item goes back to not-complete and READY, matching the state of a
                // file that was never downloaded.
                if (success) {
                    cache.setComplete(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                    broadcastDeleted(uri, path);
                } else {
                    // The message is built from a string resource formatted with the failing path.
                    String error = getString(R.string.unable_to_delete_file, path);
                    broadcastError(uri, error);
                }
            }
        }).execute(path);

        return true;
    }


    /**
     * Sets up the service. It installs the forwarding listener on the cache, replacing the EMPTY
     * sentinel if needed, and registers each receiver once, guarded by its null check. The
     * constructor has already created a map, so the replacement branch only runs if the cache was
     * null or EMPTY.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // hook into cache's property change
        cache.setListener(new Listener() {
                              @Override
                              public final void onStatusChanged(String key, CacheState status) {
                                  broadcastStatus(key, status);
                                  if (listener != null)
                                    listener.onStatusChanged(key, status);
                              }
                          });

        /*
        It is your responsibility to unregister the receiver when required.
        Once the context from which you registered the receiver is invalidated,
        you are still responsible for unregistering the receiver.
         */
        if (downloaderReceiver == null) {
            // Download broadcast
            IntentFilter downloaderFilter = new IntentFilter("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zalnevio.psms.medanmp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zalnevio.psms.medanmp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zalnevio.psms.medanmp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zalnevio.psms.medanmp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first save is not blocked by stale state.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zalnevio.psms.medanmp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zalnevio.psms.medanmp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zalnevio.psms.medanmp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so the first load is not blocked by stale state.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) on, a runtime-registered receiver must state whether it is
     * exported; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. Older versions use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Tears the service down. The receivers are unregistered first, so results from operations
     * still running go unhandled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the final save below cannot be skipped as a repeat of
            // one already in flight.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Saves under the last loaded name before the cache is dropped; saveCache ignores an empty
        // loadedFile, so a cache that was never loaded is not written. The map is put into the
        // intent before cache is set to null.
        saveCache(loadedFile);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Handles intents sent with startService. START and SET_ITEM do nothing, and SAVE_CACHE and
     * LOAD_CACHE fall back to a fixed default file name. START_NOT_STICKY means Android does not
     * restart the service after killing it unless new intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zalnevio.psms.medanmp3.AudioCache.action.START")) {

        } else if (action.equals("com.zalnevio.psms.medanmp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.zalnevio.psms.medanmp3_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.zalnevio.psms.medanmp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.zalnevio.psms.medanmp3_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.zalnevio.psms.medanmp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.zalnevio.psms.medanmp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.zalnevio.psms.medanmp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.zalnevio.psms.medanmp3.extra.AUTOPLAY", false);
            // The accepted/refused result is dropped; callers learn the outcome only through the
            // broadcasts.
            download(fromUri, forceDownload, autoPlay);
        } else if (action.equals("com.zalnevio.psms.medanmp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zalnevio.psms.medanmp3.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Creates the map at construction, so the delegate methods work even before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }
}
