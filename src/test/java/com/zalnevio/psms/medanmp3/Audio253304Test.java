package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Audio253304 from the launcher's entry for it. It is Audio253277's code with its own data, manager and cache
// file, so only what differs is tested here: its list holds a podcast feed, which its manager expands.
@RunWith(RobolectricTestRunner.class)
public class Audio253304Test extends AudioScreenHarness {
    private static final String REMOTE = "http://127.0.0.1:8089/audio/253304.mp3";

    private static String feed(String... titles) {
        String items = "";
        for (String title : titles)
            items += "<item><title>" + title + "</title><enclosure url=\"http://127.0.0.1:8089/" + title + ".mp3\"/></item>";
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>" + items + "</channel></rss>";
    }

    // Opens the screen and waits for its list to hold a number of tracks.
    private void open(int tracks) {
        open(7, Audio253304.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == tracks);
    }

    private String title(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position).title;
    }

    private String managerActions() {
        String actions = "";
        for (String intent : started)
            if (intent.startsWith(".Audio253304_PlaylistManager"))
                actions += intent.substring(intent.lastIndexOf('.') + 1) + " ";
        started.clear();
        return actions.trim();
    }

    @Test
    public void opensByExpandingItsFeedThroughItsManagerAndThenLoadsTheSavedList() {
        feed = feed("One", "Two");
        open(5);
        assertEquals("LOAD EXPAND", managerActions());
        assertEquals("Audio 253304", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Live stream", title(2));
        assertEquals("Two", title(4));
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertTrue(app.getFileStreamPath("Audio253304_playlist.json").exists());
        close();

        feed = feed("Three");
        open(5);
        assertFalse(managerActions().contains("EXPAND"));
        assertEquals("Two", title(4));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        feed = feed("One", "Two");
        open(5);
        feed = feed("One", "Two", "Three");
        menu(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Three", title(5));
    }

    @Test
    public void itsDownloadsAreKeptInItsOwnCacheFile() throws Exception {
        feed = feed("One");
        open(4);
        choose(1, 12);
        await(() -> cache().isCached(REMOTE));
        close();
        // no screen holds the cache service any more: the system ends it and it saves its index
        service(AudioCacheService.class.getName()).destroy();
        File index = app.getFileStreamPath("Audio253304_cache.dat");
        await(() -> broadcast(P + "AudioCacheSaver.broadcast.SAVED"));
        assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.ISO_8859_1).contains(REMOTE));
    }
}
