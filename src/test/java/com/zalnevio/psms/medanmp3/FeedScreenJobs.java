package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

// The jobs of an Audio screen whose tracks hold a podcast feed (Audio253236, Audio253269, Audio253293, Audio253304):
// those of ScreenJobs, but its playlist comes through its manager, which expands the feed into its episodes, saves
// the list in the screen's own file and loads it from there; the feed can be refreshed.
abstract class FeedScreenJobs extends ScreenJobs {
    FeedScreenJobs(Class<? extends AndromoActivity> type) {
        super(type);
    }

    // Opens the screen and waits for its playlist too.
    @Override
    void open() throws InterruptedException {
        super.open();
        await(() -> list().getAdapter() != null);
    }

    @Override
    @Test
    public void opensWithItsTitleAndTracksAndPlaysTheFirst() throws Exception {
        open();
        assertOpened(5);
        // nothing saved yet: the load finds no file and the feed is expanded into its episodes, then saved
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals("Episode 2", text(row(4), R.id.title));
        await(() -> app.getFileStreamPath(name + "_playlist.json").exists());
        // opened again, the screen loads the saved list (and saves it back) instead of expanding the feed
        open();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "LOAD"), managerActions.subList(0, 3));
        assertEquals(1, Collections.frequency(managerActions, "EXPAND"));
        assertEquals("Episode 2", text(row(4), R.id.title));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithItsProgressShown() throws Exception {
        open();
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        episodes = 3;
        hold = new CountDownLatch(1);
        menu(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        hold.countDown();
        await(() -> list().getAdapter().getItemCount() == 6);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND"), managerActions);
        assertEquals("Episode 3", text(row(5), R.id.title));
    }
}
