/*
 * Holds a screen's track list in list order with a current index. In shuffle mode it also keeps a
 * separate play order, and next() and previous() walk that order as the repeat mode directs.
 * PlaylistBuilder turns a screen's four parallel resource arrays into a Playlist, fetching each
 * FEED entry over HTTP and parsing it as RSS into remote tracks; a failed feed makes build()
 * return null. PlaylistLoader saves a playlist as one JSON object in a private file and reads it
 * back, tracking progress in a mode that CANCELLED freezes.
 */
package com.zalnevio.psms.medanmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A screen's track list: the items in list order, the current position, and a separate play order for shuffle.
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    // Why the playlist moves on: the user skipped, or the track ended.
    public enum AddReason { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String title;
    public String folder;
    public String className;
    public ExpandMode expandMode;
    /**
     * Defaults for a new playlist; PlaylistBuilder.build overrides shuffle and repeat only when
     * they are set.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description;
    public String category;
    public String author;
    public String imageUrl;

    /**
     * The constructor keeps the given list itself; build and getPlaylist each pass a fresh
     * ArrayList.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of item indices, null until the first shuffle(); playOrder rebuilds it
     * whenever its size no longer matches items.
     */
    private List<Integer> shuffleOrder;
    /**
     * -1 when the list is empty; setCurrentIndex does not check the range, and an out-of-range
     * index makes getCurrentItem return null.
     */
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    // True when the screen's track list holds a feed, which the playlist manager expands.
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Only pairs present in both arrays are checked; an unknown type string throws from
        // valueOf.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.FEED)
                return true;
        }
        return false;
    }

    // Called before a playlist is handed to the service; the playlist keeps no shared state to check.
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item))
                return i;
        }
        return -1;
    }

    /**
     * The first item whose uri string equals the given one, or -1 when there is none.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Playlists with a null id are never the same, even when they are one object.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Reference identity only, unlike isSamePlaylist, which compares ids.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    // Same items played in the same order.
    public boolean hasSameOrder(Playlist other) {
        // Each playlist is walked in its own play order, which may build a shuffle order first. A
        // SHUFFLE playlist and a SEQUENTIAL one match only if the shuffle happens to list the
        // items in the same order.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areEqual(items.get(playOrder(i)), other.items.get(other.playOrder(i))))
                return false;
        }
        return true;
    }

    // Makes a new random play order that starts with the current track; the list order stays.
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Example: four items with current 2, shuffled to [3, 0, 2, 1]; removing the Integer
            // value 2 (not position 2) gives [3, 0, 1], and putting it first gives [2, 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    // Index of the item at position n of the play order.
    private int playOrder(int n) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return n;
        // Built lazily, so a switch to shuffle or a change in list size needs no extra call.
        if (shuffleOrder == null || shuffleOrder.size() != items.size())
            shuffle();
        return shuffleOrder.get(n);
    }

    /**
     * Reverse lookup of playOrder by linear scan; -1 when index is not a valid item, such as -1 on
     * an empty list.
     */
    private int playPosition(int index) {
        for (int n = 0; n < items.size(); n++) {
            if (playOrder(n) == index)
                return n;
        }
        return -1;
    }

    // Moves to the next track in play order and returns it, or returns null at the end when repeat is off.
    public AudioItem next(AddReason reason) {
        if (items.isEmpty())
            return null;
        // -1 here means no valid current track, so playback starts at the first track in play
        // order. Example with three tracks in sequence and current 2: OFF returns null and leaves
        // current at 2, while ALL_TRACKS moves to 0. ONE_TRACK repeats the track on AUTOMATIC. On
        // MANUAL it moves on, but at the end no branch matches and the current track is returned.
        int n = playPosition(currentIndex);
        if (n == -1)
            currentIndex = playOrder(0);
        else if (repeatMode == RepeatMode.ONE_TRACK && reason != AddReason.MANUAL)
            return getCurrentItem();
        else if (n + 1 < items.size())
            currentIndex = playOrder(n + 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = playOrder(0);
        else if (repeatMode == RepeatMode.OFF)
            return null;
        return getCurrentItem();
    }

    // Moves to the previous track in play order; at the start it wraps only when repeating all tracks.
    public AudioItem previous() {
        if (items.isEmpty())
            return null;
        // At play position 0 without ALL_TRACKS no branch matches, so the current track stays and
        // is returned again; an invalid current index starts at the first track in play order.
        int n = playPosition(currentIndex);
        if (n > 0)
            currentIndex = playOrder(n - 1);
        else if (n == 0 && repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = playOrder(items.size() - 1);
        else if (n == -1)
            currentIndex = playOrder(0);
        return getCurrentItem();
    }

    // Builds a playlist from the four track arrays; feed entries are read from the network and expanded.
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String className;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String category;
        public String author;
        public String imageUrl;

        /**
         * Tracks in array order, each feed's items standing in place of its entry.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that cancel() and the status checks see writes made on another thread.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;
        private boolean failed;

        /**
         * The context is not used, and every field keeps its default.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The arrays are passed as files, titles, descriptions, types, matching the parameter
            // order of addTracks.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Walks files by index, so titles, descriptions and types must have at least as many
         * entries. A feed that fails is logged and marked failed, but the loop goes on, and
         * build() then returns null. cancel() stops the loop before the next entry, and the tracks
         * added so far are kept.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        failed = true;
                    }
                }
                else
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
            }
            return this;
        }

        // Reads an RSS feed: each item's enclosure becomes a remote track with the item's title and description.
        private void addFeed(String url) throws IOException {
            // The title, description and enclosure of an item are reset at each <item> and become
            // a REMOTE track at </item> only if an enclosure url was seen, so items without audio
            // are skipped. Outside items, category and author or itunes:author fill the builder's
            // fields, and so does description outside <image>. Inside <image>, url fills imageUrl.
            // Later tags overwrite earlier ones, also across several feeds.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(in, null);
                boolean inItem = false;
                boolean inImage = false;
                String itemTitle = null, itemDescription = null, enclosure = null;
                // Cancellation is checked on every parser event; getName is null for text events,
                // so the name tests fail for them.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    // nextText leaves the parser on the element's closing tag, which the loop's
                    // next() then steps past.
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = itemDescription = enclosure = null;
                        }
                        else if ("image".equals(name))
                            inImage = true;
                        else if (inItem && "enclosure".equals(name))
                            enclosure = parser.getAttributeValue(null, "url");
                        else if (inItem && "title".equals(name))
                            itemTitle = parser.nextText();
                        else if (inItem && "description".equals(name))
                            itemDescription = parser.nextText();
                        else if (inImage && "url".equals(name))
                            imageUrl = parser.nextText();
                        else if (!inItem && !inImage && "description".equals(name))
                            description = parser.nextText();
                        else if (!inItem && "category".equals(name))
                            category = parser.nextText();
                        else if (!inItem && ("author".equals(name) || "itunes:author".equals(name)))
                            author = parser.nextText();
                    }
                    else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name)) {
                            inItem = false;
                            if (enclosure != null)
                                tracks.add(new AudioItem(enclosure, itemTitle, itemDescription, null, null, null, AudioItem.TrackType.REMOTE));
                        }
                        else if ("image".equals(name))
                            inImage = false;
                    }
                }
            } catch (XmlPullParserException ex) {
                // Wrapping parse errors as IOException lets addTracks treat a bad feed like a
                // network failure.
                throw new IOException(ex);
            } finally {
                // Runs on success, failure and cancel alike.
                connection.disconnect();
            }
        }

        // The playlist, or null when a feed could not be read.
        public Playlist build() {
            // Marked finished even on failure, so isRunning turns false. The tracks are copied, so
            // later addTracks calls don't change a built playlist.
            finished = true;
            if (failed)
                return null;
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            playlist.id = id;
            playlist.title = title;
            playlist.className = className;
            playlist.expandMode = expandMode;
            // A null shuffle or repeat mode keeps the Playlist defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Pending before addTracks runs, running from then until build(), and neither after
         * build().
         */
        public boolean isPending() {
            return !started && !finished;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    // Reads and writes a playlist file (JSON) in the app's private storage.
    public static class PlaylistLoader {

        public enum LoaderMode { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile; once anything sets CANCELLED, setMode leaves it there, so a cancel
         * outlasts later steps.
         */
        public volatile LoaderMode mode = LoaderMode.PENDING;
        // When the file was saved, in milliseconds since the epoch.
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setMode(LoaderMode newMode) {
            if (mode != LoaderMode.CANCELLED)
                mode = newMode;
        }

        // Throws FileNotFoundException when there is no such file, IOException when it can't be read.
        public void load(Context context, String filename) throws IOException {
            // Reads the whole file in 8 KB chunks and checks for cancel between chunks; a
            // cancelled load returns quietly and leaves json unchanged. The bytes are decoded as
            // UTF-8, as save wrote them. A missing timestamp or bad JSON ends in FAILED, with the
            // JSONException wrapped in an IOException.
            setMode(LoaderMode.LOADING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled())
                        bytes.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                setMode(LoaderMode.DONE);
            } catch (IOException ex) {
                setMode(LoaderMode.FAILED);
                throw ex;
            } catch (JSONException ex) {
                setMode(LoaderMode.FAILED);
                throw new IOException(ex);
            }
        }

        // The playlist read by load().
        public Playlist getPlaylist(Context context) {
            // Needs a load that reached DONE. Each item needs uri and type, and its other fields
            // come back null when absent; any malformed item gives null for the whole playlist.
            // Fields the file does not hold, such as className and the modes, keep the Playlist
            // defaults.
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                return loaded;
            } catch (JSONException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor. The file holds the save time, the
            // playlist fields and the items in list order, not play order. org.json's put drops a
            // key whose value is null, and getPlaylist's optString then reads it back as null.
            setMode(LoaderMode.SAVING);
            try {
                JSONObject object = new JSONObject();
                object.put("timestamp", System.currentTimeMillis());
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("category", playlist.category);
                object.put("author", playlist.author);
                object.put("imageUrl", playlist.imageUrl);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.trackType.name());
                    array.put(entry);
                }
                object.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setMode(LoaderMode.DONE);
            } catch (JSONException ex) {
                setMode(LoaderMode.FAILED);
                throw new IOException(ex);
            } catch (IOException ex) {
                setMode(LoaderMode.FAILED);
                throw ex;
            }
        }

        public boolean isFailed() {
            return mode == LoaderMode.FAILED;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean isPending() {
            return mode == LoaderMode.PENDING;
        }

        public boolean isRunning() {
            // Only LOADING and SAVING count as running; DONE, FAILED and CANCELLED do not.
            return mode == LoaderMode.LOADING || mode == LoaderMode.SAVING;
        }
    }
}
