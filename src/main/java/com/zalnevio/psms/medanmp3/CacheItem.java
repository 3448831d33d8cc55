package com.zalnevio.psms.medanmp3;

// One entry of an audio cache index: where a track's URL is stored locally and how far it got.
public class CacheItem {

    public enum CacheState {
        // set by AudioCacheService
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        // set by the Audio screens while a cached track plays
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean complete;
    public String path = "";
    public int id;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
