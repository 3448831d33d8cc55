package com.zalnevio.psms.medanmp3;

// A screen's handle on its cache session; the screens only hold it and clear it when the cache service goes.
public interface CacheSession {
}
