/*
 * Keeps a list's tracks together with its identity, descriptive fields and current track. advance
 * and previous turn the current index into a position in play order with positionOf, step that
 * position, and turn it back with indexAt. In SHUFFLE mode both use an order array that
 * shuffledOrder builds on demand. PlaylistExpander builds a Playlist, fetching feeds over HTTP,
 * and PlaylistLoader writes it to or reads it from a JSON file. Both extend PlaylistJob, whose
 * state lets another thread cancel them.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a play order that follows the shuffle mode,
 * and the repeat mode that decides what comes after the last track. Playlists are made by a
 * {@link PlaylistExpander} and kept on disk by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How the screen that owns the list loads it. The screens set it on the expander; nothing
     * reads it.
     */
    public enum LoadMode {
        AUTOMATIC,
        MANUAL
    }

    /** Who moves to the next track: the user (MANUAL) or the end of a track (AUTOMATIC). */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /** Same for every screen and rebuild of a list: the id, or the name when no id was given. */
    public String id;
    public String name;
    /** The asset folder: the part of the name before the first '/'. */
    public String folder;
    public String ownerClassName;
    /** Part of the owner's name, the same as the folder ("Podcast36875"). */
    public String ownerName;

    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String summary;
    public String language;
    public String copyright;
    public String reciterName;
    public String album;
    public String sourceUrl;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the caller's list object itself, so size(), isValidIndex and
     * shuffledOrder see that list's size at each call.
     */
    private final List<AudioItem> items;
    /** The play order while shuffling: order[position] is an index into items. */
    private int[] order;
    /**
     * Holds -1 for no current track. setCurrentIndex keeps it at -1 or a valid index, and advance
     * and previous set it through indexAt.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so lists come from the builders in this file.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Called before a list is compared with the service's; nothing needs preparing, so it does nothing. */
    static void prepare() {
    }

    /**
     * Tells whether the resource arrays hold an EXPANDABLE entry (a podcast feed) with a file.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The two arrays are paired by position and read only up to the end of the shorter one.
        // Type names are trimmed before comparing, and an entry with a blank file does not count.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.EXPANDABLE.name().equals(types[i].trim()) &&
                    files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The loose test: the same playlist, possibly another copy or an older version of it. */
    public boolean matches(Playlist other) {
        // Both lists need an id, so two lists without one never match, even when they are the same
        // object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The strict test: this very list object. */
    public boolean sameAs(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        // Compares the tracks pair by pair with AudioItem.isSame; the current index, modes and
        // names are not compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, including -1, gives null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The index of the first track that is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        // A null uri matches nothing, because the loop condition fails at once.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The current index, or -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts, so isCurrentIndex(-1) is false even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** Makes index current; an index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track after the current one in play order and returns it. At the end of a
     * track (AUTOMATIC) repeat ONE_TRACK stays on the current track. After the last track the
     * list starts over only with repeat ALL_TRACKS; otherwise nothing changes and null is
     * returned. With no current track the first track in play order is chosen.
     */
    public AudioItem advance(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return null;
        }
        // Only an automatic advance repeats one track; a manual skip under ONE_TRACK moves on as
        // under OFF.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex)) {
            return getItem(currentIndex);
        }
        // Take three tracks in SEQUENTIAL mode with current index 2. The position becomes 3, which
        // reaches the count. Under OFF or ONE_TRACK, null is returned and index 2 stays current;
        // under ALL_TRACKS, play goes to position 0. With no current track, position 0 is used.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one in play order and returns it. Before the first
     * track it goes round to the last with repeat ALL_TRACKS, and otherwise stays on the first.
     */
    public AudioItem previous() {
        int count = items.size();
        if (count == 0) {
            return null;
        }
        // Unlike advance, previous never returns null on a non-empty list. From position 0 it
        // yields count - 1 under ALL_TRACKS, or position 0 again otherwise; with no current track
        // it yields position 0.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
        }
        currentIndex = indexAt(position);
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so the order goes
     * on from it through all the others.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the element equal to currentIndex, not the element
            // at that position. With four tracks, current index 2 and a shuffle of [3, 0, 2, 1],
            // removing 2 and inserting it at the front gives [2, 3, 0, 1].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indexes.get(i);
        }
        // The order is rebuilt even in SEQUENTIAL mode, but positionOf and indexAt read it only
        // while shuffleMode is SHUFFLE.
        order = newOrder;
    }

    /**
     * In SEQUENTIAL mode, a position is the list index itself. In SHUFFLE mode, it is the slot
     * that holds the index in an order where shuffledOrder has just placed every index once, so a
     * valid index always finds a slot.
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int[] playOrder = shuffledOrder();
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // The position must lie in 0..size()-1; advance and previous bring it into that range
        // before calling.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffledOrder()[position] : position;
    }

    private int[] shuffledOrder() {
        // The order is made on first use and made again whenever the list's size no longer matches
        // it, so a list that grew or shrank never yields an index outside it.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /** The name up to its first '/', or "" when the name has no folder part. */
    private static String folderOf(String name) {
        if (name == null) {
            return "";
        }
        int slash = name.indexOf('/');
        // For example, "Recitations/main" gives "Recitations", and "main" without a slash gives
        // "".
        return (slash >= 0) ? name.substring(0, slash) : "";
    }

    /** Sets the names worked out from the id and name. */
    private void setNames(String id, String name) {
        // Each name falls back on the other: a null name takes the id, and a null id takes the
        // name. A list given only a name therefore still matches its later versions through id.
        this.name = (name != null) ? name : id;
        this.id = (id != null) ? id : this.name;
        this.folder = folderOf(this.name);
        this.ownerName = this.folder;
    }

    /**
     * The state of a build, load or save that runs on a worker thread while another thread may
     * cancel it: once cancelled, it stays cancelled.
     */
    abstract static class PlaylistJob {
        /**
         * Volatile, so a state written by cancel() on one thread is seen by a worker polling
         * isCancelled() without a lock.
         */
        public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * CANCELLED is final here: a later move to RUNNING, DONE or FAILED is ignored, so a job
         * cancelled before it starts is still cancelled when it runs.
         */
        synchronized void moveTo(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Makes a playlist from tracks given as resource arrays (files, titles, descriptions, types).
     * {@link #build()} turns each EXPANDABLE entry, a podcast RSS feed, into one REMOTE track per
     * feed item, fetched over HTTP; build() may be cancelled from another thread.
     */
    public static class PlaylistExpander extends PlaylistJob {

        /**
         * Elements in this namespace are read only for duration; every other element must have no
         * namespace to count.
         */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String name;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public String summary;
        public String language;
        public String copyright;
        public String reciterName;
        public String album;
        public String sourceUrl;

        /**
         * The entries added by addTracks, with EXPANDABLE ones not yet expanded. build() copies
         * them into a new list and leaves these as they are.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * The connection of the feed now being fetched, or null. It is volatile so that cancel()
         * on another thread sees it and can disconnect it in the middle of a transfer.
         */
        private volatile HttpURLConnection connection;

        /** For a new list; its name is set afterwards and becomes its id. */
        public PlaylistExpander(Context context) {
        }

        /** For a new version of the list with this id. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesArrayRes,
                int titlesArrayRes, int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayRes),
                    resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes),
                    resources.getStringArray(typesArrayRes));
        }

        /**
         * Adds one track per file. A missing type is REMOTE for a web url and ASSET otherwise.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The files array alone sets the count: a title or description array that is shorter
            // or null gives null for the missing entries. A given type must be the name of an
            // AudioItem.Type constant, or valueOf throws IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                String file = files[i].trim();
                AudioItem.Type type;
                if (types != null && i < types.length && types[i].trim().length() > 0) {
                    type = AudioItem.Type.valueOf(types[i].trim());
                } else {
                    type = (file.startsWith("http://") || file.startsWith("https://")) ?
                            AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
                }
                tracks.add(new AudioItem(type, file, elementAt(titles, i),
                        elementAt(descriptions, i)));
            }
            return this;
        }

        private static String elementAt(String[] array, int i) {
            return (array != null && i < array.length) ? array[i] : null;
        }

        /** Stops build(), also in the middle of a download; build() then returns null. */
        public void cancel() {
            // The state is set before disconnecting, so build() sees a cancel when the disconnect
            // makes fetchFeed fail, and does not report a failure.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * Makes the playlist, fetching each feed. Returns null when cancelled or when a feed
         * cannot be fetched or is not an RSS feed.
         */
        public Playlist build() {
            // A job cancelled before build() stays CANCELLED through moveTo. It returns null at
            // the first check, or at the final check when there are no tracks.
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (AudioItem track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                // Each feed is fetched in list order, and its tracks take the place of the
                // EXPANDABLE entry; other entries are kept as they are.
                if (track.type == AudioItem.Type.EXPANDABLE) {
                    try {
                        items.addAll(fetchFeed(track.uri));
                    } catch (IOException | XmlPullParserException e) {
                        // A failure caused by cancel() is left as CANCELLED and not logged. Any
                        // other failure marks the job FAILED and drops the whole list, including
                        // tracks from feeds already fetched.
                        if (!isCancelled()) {
                            e.printStackTrace();
                            moveTo(PlaylistLoader.LoaderState.FAILED);
                        }
                        return null;
                    }
                } else {
                    items.add(track);
                }
            }
            // parseFeed stops early on a cancel and returns the tracks read so far; this check
            // keeps that partial list from becoming a playlist.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            // The new list gets its identity and modes from the expander, and its current index
            // starts at -1.
            playlist.setNames(id, name);
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.summary = summary;
            playlist.language = language;
            playlist.copyright = copyright;
            playlist.reciterName = reciterName;
            playlist.album = album;
            playlist.sourceUrl = sourceUrl;
            moveTo(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        private List<AudioItem> fetchFeed(String feedUrl)
                throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The connection is published before the cancel check. A cancel() that comes earlier
            // is caught by the check, and one that comes later finds this connection and
            // disconnects it.
            connection = conn;
            try {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * One REMOTE track per &lt;item&gt; that has an enclosure: title, description, pubDate,
         * the enclosure url and itunes:duration.
         */
        private List<AudioItem> parseFeed(InputStream in)
                throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            // nextTag moves to the root element, throwing if text other than whitespace comes
            // first; the root must then be rss.
            parser.nextTag();
            if (!"rss".equals(parser.getName())) {
                throw new XmlPullParserException("Not an RSS feed: <" + parser.getName() + ">");
            }
            List<AudioItem> feedItems = new ArrayList<AudioItem>();
            AudioItem item = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // On a cancel, the loop stops and the tracks read so far are returned; build()
                // then discards them.
                if (isCancelled()) {
                    break;
                }
                String tag = parser.getName();
                // With namespace processing on, an element without a namespace reports the empty
                // string. Namespaced elements such as itunes:title therefore never overwrite the
                // plain title, description or pubDate.
                boolean plain = "".equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG) {
                    // An item element starts a fresh track. Elements outside any item, such as the
                    // channel's own title, are ignored because item is null there.
                    if (plain && "item".equals(tag)) {
                        item = new AudioItem();
                        item.type = AudioItem.Type.REMOTE;
                    } else if (item != null && plain && "title".equals(tag)) {
                        item.title = parser.nextText().trim();
                    } else if (item != null && plain && "description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if (item != null && plain && "pubDate".equals(tag)) {
                        item.publishDate = parser.nextText().trim();
                    } else if (item != null && plain && "enclosure".equals(tag)) {
                        // Only the url attribute is read, and a later enclosure in the same item
                        // replaces the earlier one.
                        item.uri = parser.getAttributeValue(null, "url");
                        item.fileName = AudioItem.fileNameOf(item.uri);
                    } else if (item != null && "duration".equals(tag) &&
                            ITUNES_NAMESPACE.equals(parser.getNamespace())) {
                        item.duration = parseDuration(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && plain && "item".equals(tag)) {
                    if (item != null && item.uri != null && item.uri.length() > 0) {
                        feedItems.add(item);
                    }
                    item = null;
                }
            }
            return feedItems;
        }

        /** Seconds from "H:MM:SS", "MM:SS" or "SSSS"; 0 when it cannot be read. */
        private static int parseDuration(String text) {
            // Each part multiplies the total so far by 60. "1:02:03" gives (1 × 60 + 2) × 60 + 3 =
            // 3723, "95:10" gives 5710, and "300" gives 300. An empty text or a part like "12.5"
            // makes parseInt throw, which gives 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Keeps a playlist in a JSON file in the app's files dir, with the time it was saved.
     * load() reads the file and its timestamp; getPlaylist() then makes the playlist, so a
     * caller can drop a stale file without making it.
     */
    public static class PlaylistLoader extends PlaylistJob {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for a save, or made from json by getPlaylist after a load.
         */
        private Playlist playlist;
        /**
         * The whole parsed file, kept by load() so that getPlaylist can make the playlist later,
         * or not at all.
         */
        private JSONObject json;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its timestamp. Does nothing more once cancelled.
         *
         * @throws FileNotFoundException when there is no such file.
         * @throws IOException           when it cannot be read or is not a saved playlist.
         */
        public void load(Context context, String fileName)
                throws FileNotFoundException, IOException {
            // A job cancelled before load() returns without reading and stays CANCELLED. json
            // stays unset, so getPlaylist returns null.
            if (isCancelled()) {
                return;
            }
            moveTo(LoaderState.RUNNING);
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs after each read, so a cancel stops the copy within one
                    // 8192-byte block.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read returns without parsing: the state stays CANCELLED and
                // json stays unset.
                if (isCancelled()) {
                    return;
                }
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp throws JSONException, so a file without one
                // fails as not a saved playlist.
                timestamp = object.getLong("timestamp");
                json = object;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                long now = System.currentTimeMillis();
                // The JSON is built in full before the file is opened, so a JSONException leaves
                // any earlier file as it was.
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // The time is taken before writing but stored only once the write has succeeded.
                timestamp = now;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist (or the one given to save); null before a load. */
        public Playlist getPlaylist(Context context) {
            // The playlist is made from json on the first call after a load and then kept, so
            // later calls return the same Playlist object.
            if (playlist == null && json != null) {
                playlist = fromJson(json);
            }
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject object = new JSONObject();
            // The timestamp sits at the top level beside the list, so load() can read it without
            // building the playlist.
            object.put("timestamp", timestamp);
            object.put("id", playlist.id);
            object.put("name", playlist.name);
            object.put("ownerClassName", playlist.ownerClassName);
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("title", playlist.title);
            object.put("creator", playlist.creator);
            object.put("info", playlist.info);
            object.put("annotation", playlist.annotation);
            object.put("image", playlist.image);
            object.put("description", playlist.description);
            object.put("category", playlist.category);
            object.put("author", playlist.author);
            object.put("artwork", playlist.artwork);
            object.put("summary", playlist.summary);
            object.put("language", playlist.language);
            object.put("copyright", playlist.copyright);
            object.put("reciterName", playlist.reciterName);
            object.put("album", playlist.album);
            object.put("sourceUrl", playlist.sourceUrl);
            // Only these track fields are stored. The current index and the shuffle order are not,
            // so a loaded list has no current track and shuffles anew on first use.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("type", (item.type != null) ? item.type.name() : null);
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("description", item.description);
                track.put("fileName", item.fileName);
                track.put("publishDate", item.publishDate);
                track.put("duration", item.duration);
                tracks.put(track);
            }
            object.put("tracks", tracks);
            return object;
        }

        private static Playlist fromJson(JSONObject object) {
            // A file without tracks gives an empty playlist rather than an error.
            JSONArray tracks = object.optJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem();
                String type = string(track, "type");
                item.type = (type != null) ? AudioItem.Type.valueOf(type) : null;
                item.uri = string(track, "uri");
                item.title = string(track, "title");
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.description = string(track, "description");
                item.fileName = string(track, "fileName");
                item.publishDate = string(track, "publishDate");
                // optInt gives 0 when duration is absent or not a number.
                item.duration = track.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            // The same fallback as in build() applies: a missing id or name is taken from the
            // other.
            playlist.setNames(string(object, "id"), string(object, "name"));
            playlist.ownerClassName = string(object, "ownerClassName");
            // Missing modes default to OFF and SEQUENTIAL. A stored name that is not a constant of
            // the enum makes valueOf throw IllegalArgumentException.
            playlist.repeatMode = RepeatMode.valueOf(object.optString("repeatMode", "OFF"));
            playlist.shuffleMode = ShuffleMode.valueOf(object.optString("shuffleMode", "SEQUENTIAL"));
            playlist.title = string(object, "title");
            playlist.creator = string(object, "creator");
            playlist.info = string(object, "info");
            playlist.annotation = string(object, "annotation");
            playlist.image = string(object, "image");
            playlist.description = string(object, "description");
            playlist.category = string(object, "category");
            playlist.author = string(object, "author");
            playlist.artwork = string(object, "artwork");
            playlist.summary = string(object, "summary");
            playlist.language = string(object, "language");
            playlist.copyright = string(object, "copyright");
            playlist.reciterName = string(object, "reciterName");
            playlist.album = string(object, "album");
            playlist.sourceUrl = string(object, "sourceUrl");
            return playlist;
        }

        /** The string under key, or null when it is absent (JSONObject.put drops null values). */
        private static String string(JSONObject object, String key) {
            // optString alone would give "" for an absent key; isNull catches both an absent key
            // and a JSON null.
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
