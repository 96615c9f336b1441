/*
 * Holds the tracks the player works through and the rules for moving between them, plus three
 * nested helpers that produce Playlist objects. PlaylistBuilder builds one from resource arrays
 * without network access. PlaylistExpander builds one from arrays, fetching and expanding their
 * M3U and RSS entries. PlaylistLoader reads and writes one as a JSON file. The position is kept
 * twice: as currentIndex in list order and, in SHUFFLE mode, as orderPosition in a separate order
 * array. setCurrentIndex and shuffle keep the two in step, and prepareOrder rebuilds the order
 * when its length no longer matches the track count.
 */
package net.mivorio.dev715649.app1007750;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes that move it, and
 * the metadata the playlist managers carry along (folder is the assets sub-folder of asset
 * tracks).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Where the list came from. AUTOMATIC: built from the screen's track arrays.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track played to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by every playlist for its shuffle orders.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String folder;
    public String author;
    public String tag;
    public String extra;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Stored with the playlist for the managers; nothing in this class reads or changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; otherwise it is always a valid index into items, because
     * setCurrentIndex and advance keep it in range.
     */
    private int currentIndex = -1;

    /**
     * The shuffled play order (indexes into items) and the position of the current track in it.
     * Built by shuffle(), or on first use in SHUFFLE mode.
     */
    private int[] order;
    /**
     * -1 means the current track has no place in order (none chosen yet), so the next shuffle step
     * takes order[0].
     */
    private int orderPosition = -1;

    Playlist() {
    }

    /**
     * Before a new list is merged into the player's, puts the shared empty item back to blank,
     * so a track is never taken for the empty item nor the empty item for a track.
     */
    public static void prepareMerge() {
        AudioItem.resetEmpty();
    }

    /**
     * True when the arrays hold an entry that names a remote list of tracks (an M3U list or an
     * RSS feed), told by its type and its file name.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // Stops at the first expandable entry; an entry with no type passes null to
            // TrackType.of.
            if (AudioItem.TrackType.of(at(types, i), files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int index) {
        // Lets the titles, descriptions and types arrays be shorter than files: with three files
        // and two titles, for example, the third track gets a null title.
        return ((values != null) && (index < values.length)) ? values[index] : null;
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with AudioItem.areSame; when the list holds duplicates, the first match
            // wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1; otherwise the first track with an equal uri
        // wins.
        for (int i = 0; (uri != null) && (i < items.size()); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * An invalid index clears the current track (-1). In SHUFFLE mode the play order carries on
     * from the chosen track.
     */
    public void setCurrentIndex(int index) {
        // Example: with 4 items, setCurrentIndex(7) and setCurrentIndex(-3) both leave
        // currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
        if (order != null) {
            orderPosition = -1;
            // Each index appears once in order; a cleared current track (-1) matches nothing and
            // leaves orderPosition at -1.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    orderPosition = i;
                }
            }
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so it is not played
     * again before the others.
     */
    public void shuffle() {
        int count = items.size();
        order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each position from the end swaps with a random position at or before it,
        // which gives every order the same chance.
        for (int i = count - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        orderPosition = -1;
        // After the swap the current track sits at position 0; with no current track orderPosition
        // stays -1, so advance starts at order[0].
        for (int i = 0; i < count; i++) {
            if (order[i] == currentIndex) {
                swap(order, 0, i);
                orderPosition = 0;
            }
        }
    }

    private static void swap(int[] values, int a, int b) {
        int value = values[a];
        values[a] = values[b];
        values[b] = value;
    }

    private void prepareOrder() {
        // The order is also rebuilt when the track count has changed since the last shuffle, so it
        // never holds an index past the end of items.
        if ((order == null) || (order.length != items.size())) {
            shuffle();
        }
    }

    /**
     * Moves to the next track in list or shuffle order. ONE_TRACK stays on the current track when
     * it COMPLETED. Past the last track the list starts over (a new shuffle order in SHUFFLE mode)
     * with ALL_TRACKS or when the user asked; with repeat OFF a COMPLETED track ends it: the index
     * is kept and false returned. Also false for an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK repeats only on completion; a MANUAL advance still moves on.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: repeat OFF, 3 tracks, current track 2. COMPLETED returns false and stays on 2,
        // while MANUAL wraps to 0.
        boolean wrap = (reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            prepareOrder();
            // At the last order position, a wrap draws a fresh order with the just-played track
            // first.
            if (orderPosition + 1 >= count) {
                if (!wrap) {
                    return false;
                }
                shuffle();
            }
            // After a reshuffle orderPosition is 0 (current track first) or -1 (none), so this
            // step lands on 1 or 0. The min matters only for a one-track list, where 1 would
            // overrun; there it replays that track.
            orderPosition = Math.min(orderPosition + 1, count - 1);
            currentIndex = order[orderPosition];
        } else {
            // With no current track (-1) this starts at the first track.
            int next = currentIndex + 1;
            if (next >= count) {
                if (!wrap) {
                    return false;
                }
                next = 0;
            }
            currentIndex = next;
        }
        return true;
    }

    /**
     * Moves to the track before the current one in list or shuffle order, from the first to the
     * last. False only for an empty list.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            prepareOrder();
            // From the start of the order, or with no position (-1), this goes to the last entry
            // of the order.
            orderPosition = (orderPosition > 0) ? orderPosition - 1 : count - 1;
            currentIndex = order[orderPosition];
        } else {
            // Example: with 5 tracks, current 0 or -1 goes to 4, and current 3 goes to 2.
            currentIndex = (currentIndex > 0) ? currentIndex - 1 : count - 1;
        }
        return true;
    }

    /**
     * Same playlist id; the tracks may differ.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Same tracks, in the same order.
     */
    public boolean sameTracks(Playlist other) {
        // Different counts fail at once; otherwise tracks are compared pairwise with
        // AudioItem.matches, stopping at the first difference.
        if ((other == null) || (other.getCount() != getCount())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks on the same current track.
     */
    public boolean isEquivalent(Object other) {
        // null and any non-Playlist object give false through instanceof.
        return (other instanceof Playlist) && isSameAs((Playlist) other) && sameTracks((Playlist) other)
                && (currentIndex == ((Playlist) other).currentIndex);
    }

    /**
     * Builds the screen's playlist from its track arrays, as they are (no expansion). The
     * playlist's tag is the storage key it was built under.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // Taken from the activity's title when built with one; any other context leaves the
            // title null.
            title = (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        /**
         * Appends, so a second call adds its tracks after the first set; there is one track per
         * files entry, and the other arrays may be shorter.
         */
        public PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                        AudioItem.TrackType.of(at(types, i), files[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.tag = storageKey;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the references, so every playlist built from this builder gets its own list
            // holding the same AudioItem objects.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Builds a playlist from track arrays, fetching every M3U list and RSS feed entry over HTTP
     * and putting its tracks in its place. An entry that can't be fetched or read is left out.
     * cancel() is noticed between entries.
     */
    public static class PlaylistExpander {
        public String folder;
        public String author;
        public String tag;
        public String extra;

        private final String id;
        private final String title;
        /**
         * Empty until addTracks, so a build without tracks returns null.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile so another thread can poll these flags, and set cancelled, while build runs on
         * a worker thread.
         */
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            pending = true;
            return this;
        }

        /**
         * Returns null when cancelled or when no track is left.
         */
        public Playlist build() {
            pending = false;
            // running is cleared in the finally block, so it drops even when build returns early
            // or throws.
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.folder = folder;
                playlist.author = author;
                playlist.tag = tag;
                playlist.extra = extra;
                for (int i = 0; i < files.length; i++) {
                    // Checked before each entry; a fetch already under way is not interrupted and
                    // runs until it ends or times out.
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i), files[i]);
                    if (type.isExpandable()) {
                        try {
                            // An expanded entry's tracks take its place in the order the list or
                            // feed gives them; its description goes to each M3U track, while feed
                            // tracks keep their own.
                            playlist.items.addAll(fetch(files[i], type, at(descriptions, i)));
                        } catch (IOException | XmlPullParserException e) {
                            // Only IO and XML errors are caught here: the failing entry is skipped
                            // and the others carry on.
                            e.printStackTrace();
                        }
                    } else {
                        playlist.items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    }
                }
                // A cancel that arrives during the last fetch still discards the result here.
                return (cancelled || (playlist.getCount() == 0)) ? null : playlist;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Tracks are given and build() has not started yet.
         */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        private static List<AudioItem> fetch(String url, AudioItem.TrackType type, String description)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 15 s for each read; a stalled server ends in an IOException,
            // which build treats as a failed entry.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 counts as a failure of this entry.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    // Any expandable type other than M3U is read as an RSS feed.
                    return (type == AudioItem.TrackType.M3U) ? readM3u(in, url, description) : readFeed(in);
                }
            } finally {
                // Runs even after an error, once try-with-resources has closed the stream.
                connection.disconnect();
            }
        }

        /**
         * One track per URL line, relative URLs taken from the list's own. A "#EXTINF:secs,title"
         * line names the next one; -1 seconds marks a live stream.
         */
        private static List<AudioItem> readM3u(InputStream in, String listUrl, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String info = null;
            // Lines are trimmed first, so indented entries and CRLF endings still parse; blank
            // lines and other # directives are skipped.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // 8 is the length of "#EXTINF:", so info keeps "secs,title": "#EXTINF:-1,Jazz"
                    // gives "-1,Jazz".
                    info = line.substring(8);
                } else if ((line.length() > 0) && !line.startsWith("#")) {
                    // A relative line is resolved against the list's own URL, so "b.mp3" in a list
                    // at .../lists/a.m3u becomes .../lists/b.mp3; absolute lines stay as they are.
                    String uri = new URL(new URL(listUrl), line).toString();
                    int comma = (info != null) ? info.indexOf(',') : -1;
                    // Without an EXTINF title the name is the last path segment of the uri, so
                    // .../lists/b.mp3 gives "b.mp3".
                    String name = (comma >= 0) ? info.substring(comma + 1).trim() : uri.substring(uri.lastIndexOf('/') + 1);
                    // A negative duration such as -1 marks a live stream; any other duration gives
                    // REMOTE.
                    boolean live = (info != null) && info.startsWith("-");
                    tracks.add(new AudioItem(name, description, uri, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                    // Cleared so that an EXTINF line applies only to the URL right after it.
                    info = null;
                }
            }
            return tracks;
        }

        /**
         * One track per RSS item with an enclosure: its url, the item's title and its description
         * as plain text.
         */
        private static List<AudioItem> readFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> tracks = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it, for example from the XML declaration.
            parser.setInput(in, null);
            String name = null;
            String text = null;
            String url = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(parser.getName())) {
                        inItem = true;
                        // Reset at each item, so a field missing from one item doesn't carry over
                        // from the item before it.
                        name = text = url = null;
                    } else if (inItem && "title".equals(parser.getName())) {
                        // inItem keeps titles outside an item, such as the channel's own, from
                        // being read.
                        name = parser.nextText().trim();
                    } else if (inItem && "description".equals(parser.getName())) {
                        // The description may hold HTML; rendering it and taking the text drops
                        // the tags and decodes entities.
                        text = Html.fromHtml(parser.nextText(), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                    } else if (inItem && "enclosure".equals(parser.getName())) {
                        url = parser.getAttributeValue(null, "url");
                    }
                } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                    inItem = false;
                    // Items with no enclosure, or an enclosure with an empty url, add nothing.
                    if ((url != null) && (url.length() > 0)) {
                        tracks.add(new AudioItem(name, text, url, AudioItem.TrackType.REMOTE));
                    }
                }
            }
            return tracks;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder: id, title, metadata,
     * modes, current index and tracks. timestamp is the file's last-modified time.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread by the managers; a cancelled load keeps nothing.
         */
        public volatile LoaderState state = LoaderState.IDLE;

        /**
         * Milliseconds since the epoch from File.lastModified, which gives 0 when the time can't
         * be read.
         */
        public long timestamp;

        /**
         * The playlist to save or, after a successful load, the one read; load replaces it only
         * when the load was not cancelled.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is read but can't be parsed as
         * a playlist sets FAILED and throws nothing.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            File file = new File(context.getFilesDir(), filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8 KB chunks until read returns -1.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }
            timestamp = file.lastModified();
            Playlist loaded = null;
            try {
                // Decoded as UTF-8, matching the encoding save writes.
                loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: a mode or type name that no constant has.
                e.printStackTrace();
            }
            // A cancel set while reading wins: the state stays CANCELLED and the previous playlist
            // is kept.
            if (!isCancelled()) {
                playlist = loaded;
                // fromJson either returns a playlist or throws, so null here means parsing failed.
                state = (loaded != null) ? LoaderState.LOADED : LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            File file = new File(context.getFilesDir(), filename);
            try (OutputStream out = new FileOutputStream(file)) {
                // The whole JSON text is written at once in UTF-8, as load expects, replacing any
                // existing file.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type for every save failure.
                throw new IOException(e);
            }
            timestamp = file.lastModified();
            // As in load, a cancel set meanwhile keeps CANCELLED even though the file has been
            // written.
            if (!isCancelled()) {
                state = LoaderState.SAVED;
            }
        }

        /**
         * The playlist read by load(), or null when none was read.
         */
        public Playlist build(Context context) {
            // A loader created with a playlist but never loaded gives null, as does every state
            // other than LOADED.
            return (state == LoaderState.LOADED) ? playlist : null;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put drops a key whose value is null, so absent fields come back as
                // null through optString's null fallback.
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            // Only currentIndex is saved of the position; the shuffle order is not, and it is
            // rebuilt on first use after loading.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("author", playlist.author)
                    .put("tag", playlist.tag).put("extra", playlist.extra)
                    .put("source", playlist.source.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.author = json.optString("author", null);
            playlist.tag = json.optString("tag", null);
            playlist.extra = json.optString("extra", null);
            // valueOf throws IllegalArgumentException for an unknown name, which load catches and
            // turns into FAILED.
            playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // tracks is required, as are each track's uri and type; a missing one throws
            // JSONException and fails the load.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            // Set last, after the items are filled, because setCurrentIndex turns an index outside
            // the loaded tracks into -1; order is still null here, so SHUFFLE mode builds it on
            // the first advance or previous.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
