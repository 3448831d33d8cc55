/*
 * Builds a PlaylistAdapter in a plain activity over five tracks: four remote files and one stream.
 * The adapter binds to a real AudioCacheService through the shadow application. The test sets
 * cache states directly on the service, long-presses a row, and reads the group ids of the
 * context-menu dialog that opens, comparing them as one space-separated string.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.zalnevio.psms.medanmp3.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


// The playlist rows as a screen shows them, with the cache service the adapter binds to.
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Four remote files and, last, a stream; the types array below marks which is which.
     */
    private static final String[] FILES = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3",
            "http://127.0.0.1/c.mp3", "http://127.0.0.1/d.mp3", "http://127.0.0.1/live"};
    private AudioCacheService cache;
    private RecyclerView list;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, AudioCacheService.class), new ServiceBinder<AudioCacheService>(cache));
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(FILES,
                new String[]{"A", "B", "C", "D", "Live"}, new String[]{"a", "b", "c", "d", "live"},
                new String[]{"remote", "remote", "remote", "remote", "stream"}).build();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
            }
        }, new PlaylistAdapter.ContextMenuCreator() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                // Group 6 is the entry this test's menu creator adds itself, so it appears on
                // every row.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }, playlist, R.layout.audio_list_row_audio253256));
        // Runs posted work so the rows are laid out before any view holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // The groups of the context menu a long press on the row opens.
    private String longPress(int position) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String groups = "";
        for (int i = 0; i < items.getCount(); i++)
            groups += ((MenuItem) items.getItem(i)).getGroupId() + " ";
        // Dismissing and idling leaves the next long press to open a new dialog that
        // getLatestDialog returns.
        menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return groups.trim();
    }

    @Test
    public void longPressOffersTheCacheActionsThatFitTheTracksState() {
        cache.setStatus(FILES[1], CacheState.DOWNLOADING);
        cache.setStatus(FILES[2], CacheState.DOWNLOADED);
        cache.setComplete(FILES[2], true);
        cache.setStatus(FILES[3], CacheState.PAUSED);
        // Row 0 has no status set and gets groups 11 and 12 besides 6. Rows then differ by state:
        // downloading row 1 adds 13, downloaded and complete row 2 adds 14 and 19, and paused row
        // 3 adds 14, 17 and 18.
        assertEquals("6 11 12", longPress(0));
        assertEquals("6 13", longPress(1));
        assertEquals("6 14 19", longPress(2));
        assertEquals("6 14 17 18", longPress(3));
        // The stream row gets only the entry the test adds.
        assertEquals("6", longPress(4));
    }
}
