/*
 * Copies artist, album and year from a MediaMetadataRetriever that already has a data source set.
 */
package com.zalnevio.psms.medanmp3;

import android.media.MediaMetadataRetriever;

// A track's tags, as read from its file.
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any field may be null.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
