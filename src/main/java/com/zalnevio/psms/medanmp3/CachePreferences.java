package com.zalnevio.psms.medanmp3;

import android.preference.PreferenceManager;

// The audio cache's settings, read from the app's default shared preferences.
final class CachePreferences {

    private CachePreferences() {
    }

    private static boolean get(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext()).getBoolean(key, defaultValue);
    }

    // The cache may download and delete tracks.
    static boolean isNetworkAllowed() {
        return get("audio_cache_enabled", true);
    }

    // A complete item stays complete only while its local file exists.
    static boolean isCachingEnabled() {
        return get("audio_cache_keep_files", true);
    }

    // Queued items are downloaded when a screen syncs its cache.
    static boolean isAutoDownloadEnabled() {
        return get("audio_cache_auto_download", false);
    }
}
