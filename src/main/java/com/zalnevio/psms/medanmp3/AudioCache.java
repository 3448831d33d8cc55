/*
 * Declares the operations on an audio cache index keyed by track URL: per-URL status, local path,
 * progress, download id and completion, plus the file naming and directory used for cached files
 * and a listener told of status changes.
 */
package com.zalnevio.psms.medanmp3;

import com.zalnevio.psms.medanmp3.CacheItem.CacheState;

// An audio cache index: a track's URL mapped to its CacheItem.
public interface AudioCache {

    interface Listener {
        void onStatusChanged(String key, CacheState status);
    }

    boolean hasItem(String url);

    boolean isCached(String url);

    CacheItem getItem(String url);

    CacheState getStatus(String url);

    void setStatus(String url, CacheState status);

    String getPath(String url);

    void setPath(String url, String path);

    String getFileName(String url);

    String createPath(String url);

    String getDirectory();

    void setListener(Listener listener);

    void setProgress(String url, int progress);

    void updateItem(String url, int id, CacheState status);

    void setComplete(String url, boolean isComplete);
}
