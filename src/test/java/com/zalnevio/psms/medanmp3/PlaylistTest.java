/*
 * Checks Playlist's navigation rules on playlists built from remote tracks. Shuffling changes the
 * play order but not list positions, and repeat mode decides what follows the last track and what
 * precedes the first. Identity goes by id alone.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size remote tracks with URLs /audio/0.mp3 up to /audio/(size-1).mp3 and empty titles
     * and descriptions.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1:8089/audio/" + i + ".mp3";
            titles[i] = descriptions[i] = "";
            types[i] = "remote";
        }
        return new Playlist.PlaylistBuilder(id, null).addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void shuffleKeepsListPositionsAndPlaysEveryTrackOnce() {
        // Starting at index 2 of six, the current track plus five manual nexts must cover all six
        // indices, while getUri(i) still gives the i-th URL.
        Playlist playlist = playlist("a", 6);
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        for (int i = 0; i < 5; i++)
            played.add(playlist.indexOf(playlist.next(Playlist.AddReason.MANUAL)));
        assertEquals(6, played.size());
        for (int i = 0; i < 6; i++)
            assertEquals("http://127.0.0.1:8089/audio/" + i + ".mp3", playlist.getUri(i));
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheLastTrack() {
        Playlist playlist = playlist("a", 3);
        playlist.setCurrentIndex(2);
        // At the last track with repeat off, an automatic next returns null; ONE_TRACK stays on
        // index 2 and ALL_TRACKS wraps to 0.
        assertNull(playlist.next(Playlist.AddReason.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AddReason.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AddReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartWrapsOnlyWhenRepeatingAll() {
        Playlist playlist = playlist("a", 3);
        // At index 0, previous stays put until repeat is ALL_TRACKS, which wraps it to the last
        // index, 2.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void samePlaylistMeansSameId() {
        // The same id with different sizes counts as the same playlist, a different id does not,
        // and neither does null.
        assertTrue(playlist("a", 1).isSamePlaylist(playlist("a", 2)));
        assertFalse(playlist("a", 1).isSamePlaylist(playlist("b", 1)));
        assertFalse(playlist("a", 1).isSamePlaylist(null));
    }
}
