/*
 * Tests RemoteInfoTask by registering artist, album and year tags for a URL with Robolectric's
 * MediaMetadataRetriever. The task then has to deliver exactly those three values to its listener
 * in one callback. The finish helper waits for the background work, runs the main looper so the
 * posted result arrives, and then checks the single collected TrackInfo.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// The remote tag task (the asset task runs in every screen's track-info test); Robolectric's MediaMetadataRetriever answers with the tags registered for a data source.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<TrackInfo> loaded = new ArrayList<TrackInfo>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            loaded.add(trackInfo);
        }
    };

    /**
     * Registers the three tags that finish later expects for the given data source.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /**
     * get() waits for the background work, and idling the main looper delivers onTrackInfoLoaded;
     * exactly one call must arrive.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loaded.size());
        assertEquals("Band", loaded.get(0).artist);
        assertEquals("Album", loaded.get(0).album);
        assertEquals("1999", loaded.get(0).year);
    }

    @Test
    public void remoteTaskReadsTheTagsAtAUrl() throws Exception {
        String url = "http://127.0.0.1:9/track.mp3";
        // The retriever answers only for a data source equal to the one registered, here the URL
        // with an empty header map.
        tag(DataSource.toDataSource(url, new HashMap<String, String>()));
        finish(new RemoteInfoTask(listener).execute(new String[] { url }));
    }
}
