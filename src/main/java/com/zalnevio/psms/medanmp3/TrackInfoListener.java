package com.zalnevio.psms.medanmp3;

// Receives a track's tags on the UI thread (null when they could not be read).
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
