package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

// Audio253236 is Audio253256's code with its own data, manager and cache file: only what differs is tested here.
// Its tracks hold a feed, so its playlist goes through its manager and can be refreshed.
@RunWith(RobolectricTestRunner.class)
public class Audio253236Test extends ScreenHarness {
    static final String PM = P + "Audio253236.PlaylistManager.broadcast.";

    private int broadcasts(String action) {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            count += (PM + action).equals(sent.getAction()) ? 1 : 0;
        return count;
    }

    private int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void opensWithItsTracksExpandedByItsManagerThenLoadsTheSavedList() throws Exception {
        open(0, Audio253236.class);
        await(() -> rows() == 4 && broadcasts("PLAYLIST_SAVED") == 1);
        assertEquals("Audio 253236", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(1, broadcasts("PLAYLIST_NOT_LOADED"));
        assertEquals("Episode", text(row(3), R.id.title));
        assertEquals("Bundled track", text(R.id.track_title));
        assertTrue(app.getFileStreamPath("Audio253236_playlist.json").exists());
        assertTrue(started.contains("AudioCacheLoader Audio253236_cache.dat"));

        open(0, Audio253236.class);
        await(() -> rows() == 4);
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals("Episode", text(row(3), R.id.title));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithItsProgressShown() throws Exception {
        open(0, Audio253236.class);
        await(() -> broadcasts("PLAYLIST_EXPANDED") == 1);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        hold = new CountDownLatch(1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        pump();
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        hold.countDown();
        await(() -> broadcasts("PLAYLIST_EXPANDED") == 2);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(4, rows());
    }
}
