/*
 * Keeps the audio cache index in memory as a map from track URL to CacheItem. Writes create the
 * entry for an unknown URL, while reads of one return defaults (NONE, empty path, not cached). The
 * entries leave the map in two ways: write and read give the binary index file, and writeToParcel
 * with CREATOR carries the map inside intents. In both cases the listener is left out. Cached
 * files live in the audio_cache folder of the app's files directory, and each is named from its
 * URL.
 */
package com.zalnevio.psms.medanmp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalnevio.psms.medanmp3.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// The audio cache index kept in memory; every method locks the map, so any thread may use it.
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so the index file and parcels list entries in the order their URLs
     * were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    // not parcelled: the owner sets it again
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself: callers hold the lock, or, as in read and CREATOR, fill a map that
     * no other code has seen yet.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.complete;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gets a fresh CacheItem that is not stored, so changes made to it are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public void setStatus(String url, CacheState status) {
        Listener changed = null;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.state != status) {
                item.state = status;
                // The listener is read under the lock but called after the lock is released, and
                // only when the state really changed; setting the same state twice notifies once.
                changed = listener;
            }
        }
        if (changed != null)
            changed.onStatusChanged(url, status);
    }

    @Override
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized void setPath(String url, String path) {
        obtain(url).path = path;
    }

    @Override
    public String getFileName(String url) {
        // Example: a last segment "my song.mp 3" gives ".mp3" after the characters other than
        // letters, digits and dots are stripped. ".hidden" (dot at index 0) or a missing segment
        // gives no extension. The name-based UUID makes the same URL always produce the same file
        // name.
        String name = Uri.parse(url).getLastPathSegment();
        String extension = "";
        if (name != null && name.lastIndexOf('.') > 0)
            extension = name.substring(name.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "");
        return UUID.nameUUIDFromBytes(url.getBytes()).toString() + extension;
    }

    @Override
    public String createPath(String url) {
        return getDirectory() + File.separator + getFileName(url);
    }

    @Override
    public String getDirectory() {
        return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    @Override
    public void updateItem(String url, int id, CacheState status) {
        synchronized (this) {
            obtain(url).id = id;
        }
        // setStatus runs after the lock is released, so its listener also runs outside the lock.
        setStatus(url, status);
    }

    @Override
    public synchronized void setComplete(String url, boolean isComplete) {
        obtain(url).complete = isComplete;
    }

    // the index file written by AudioCacheSaver and read by AudioCacheLoader
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: the entry count, then for each entry the url, path, state name, complete, id and
        // progress; read must consume them in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.complete);
            out.writeInt(item.id);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a URL that appears twice keeps one entry
        // holding the later values.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.state = CacheState.valueOf(in.readUTF());
            item.complete = in.readBoolean();
            item.id = in.readInt();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.state.name());
            // Booleans go as 1 or 0; createFromParcel treats any non-zero value as true.
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeInt(item.id);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = map.obtain(source.readString());
                item.path = source.readString();
                item.state = CacheState.valueOf(source.readString());
                item.complete = source.readInt() != 0;
                item.id = source.readInt();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
