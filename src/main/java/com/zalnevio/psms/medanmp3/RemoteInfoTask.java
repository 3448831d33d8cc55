/*
 * Reads a track's tags from its URL with MediaMetadataRetriever on a background thread and hands
 * the TrackInfo to the listener on the UI thread. When the source can't be read, the listener gets
 * null.
 */
package com.zalnevio.psms.medanmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a track from its URL.
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map for the network request.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource signals an unreadable source with a RuntimeException, which here
            // becomes a null result.
            return null;
        } finally {
            try {
                // Frees the retriever on success and failure alike.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
