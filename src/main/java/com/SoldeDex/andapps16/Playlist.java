/*
 * Keeps one list of audio items that is fixed once built, plus a current index and modes that the
 * navigation methods change. PlaylistBuilder collects the items, either from resource arrays or by
 * downloading the RSS feeds among its entries, and build() copies them into a Playlist.
 * PlaylistLoader writes a playlist as JSON and reads it back by passing the file's fields to a
 * builder, so load() must run before getPlaylist(). Builder and loader keep their stage and cancel
 * flags in volatile fields, so another thread can watch them or stop them while they work.
 */
package com.SoldeDex.andapps16;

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
import java.util.Random;

/**
 * An ordered list of audio items with a current index, repeat and shuffle modes and the playback
 * state of the player that plays it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the player stops after a track unless a repeat mode says otherwise. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where a builder or loader is in its work. */
    private enum Stage { PENDING, RUNNING, DONE }

    private static final String EPISODE_SUFFIX = "_Episode";
    /**
     * One generator shared by every playlist and used only to pick shuffle moves.
     */
    private static final Random random = new Random();

    public final String id;
    public final String name;
    /** Assets of this list are opened as folder + "/" + uri; null or empty for none. */
    public final String folder;
    /** The episode screen of this list. */
    public final String activityClassName;
    /** The podcast screen's name, which its episode screen's class name contains. */
    public final String classNameFragment;
    public final String author;
    public final String description;
    public final String link;
    public final String imageUrl;
    public final String category;
    public final String header;
    public final String properties;
    public final String metadata;
    public final String extras;

    /**
     * Volatile, so a write on one thread is seen by readers on other threads; the mode fields
     * below are plain fields.
     */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;

    /**
     * Fixed after construction. Navigation only moves currentIndex, which is always -1 or a valid
     * index of this list.
     */
    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        this.id = builder.playlistId;
        this.name = builder.name;
        this.folder = builder.folder;
        // A list that no screen names gets its screens from its id, "PodcastNNNN/...".
        final String screen = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
        // For example, the id "Podcast0012/3" gives "Podcast0012", and an id with no slash is used
        // whole. A null id would throw here, and build() prevents that.
        this.classNameFragment = screen;
        // A screen named by the builder wins. Otherwise the package name, the screen and
        // "_Episode" are joined, as in "com.SoldeDex.andapps16.Podcast0012_Episode".
        this.activityClassName = builder.detailActivityClassName != null ? builder.detailActivityClassName
                : Playlist.class.getPackage().getName() + "." + screen + EPISODE_SUFFIX;
        this.author = builder.author;
        this.description = builder.description;
        this.link = builder.link;
        this.imageUrl = builder.imageUrl;
        this.category = builder.category;
        this.header = builder.header;
        this.properties = builder.properties;
        this.metadata = builder.metadata;
        this.extras = builder.extras;
        this.repeatMode = builder.repeatMode;
        this.shuffleMode = builder.shuffleMode;
        this.advanceMode = builder.advanceMode;
        // This is a copy, so items added to the builder later don't reach this list, and it is
        // wrapped so that no caller can change it.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
    }

    /**
     * True when an entry of the types array is a feed, so the list is expanded by its playlist
     * manager rather than built from the arrays as they are.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final String[] types = context.getResources().getStringArray(typesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        // Only positions present in both arrays are checked, so a type with no matching file is
        // ignored. Empty arrays give false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no item is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the selection instead of throwing: with three items, 5
        // gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check stops "no selection" from counting as the current index when nothing is
        // selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Scans from the start and returns the first match by isSameItem, or -1 when there is
            // none.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, since equals(null) is false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Null-safe: the same list by id, whichever object holds it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * Moves to the next item by the repeat and shuffle modes. A track that ended is played again
     * under ONE_TRACK; past the end the list starts over under ALL_TRACKS, and otherwise a track
     * that ended leaves no current item while a Next pressed on the last item keeps it.
     *
     * @return true when there is a current item afterwards.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // Example with three items at index 2 and repeat OFF: a Next press keeps 2 and returns
        // true, a completed track gives -1 and false, and ALL_TRACKS wraps to 0. From -1 the
        // sequential branch starts at index 0.
        if (items.isEmpty()) {
            return false;
        }
        // Repeats only when an item is current; a Next press under ONE_TRACK still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A one-item list skips shuffling, since there is no other item to pick, and goes through
        // the sequential branches.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.COMPLETED) {
            currentIndex = -1;
        }
        return isValidIndex(currentIndex);
    }

    /** Moves to the previous item; before the first one to the last under ALL_TRACKS. */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // From -1 or from index 0, the list goes to the last item under ALL_TRACKS and to the
        // first item otherwise. Shuffle ignores the order entirely.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Draws from size - 1 values and shifts every draw at or above the current index up by one, so
     * the current item is never picked. For an index in range, the other items are equally likely:
     * with four items at index 1, draws 0, 1 and 2 give 0, 2 and 3. Needs at least two items,
     * which both callers check, since nextInt(0) throws.
     */
    private int randomOtherIndex() {
        final int next = random.nextInt(items.size() - 1);
        return next >= currentIndex ? next + 1 : next;
    }

    /**
     * Builds a playlist: on a screen from its string arrays, or in a playlist manager by
     * expanding the feeds among the entries.
     */
    public static class PlaylistBuilder {

        public String playlistId;
        public String name;
        public String folder;
        public String detailActivityClassName;
        public String author;
        public String description;
        public String link;
        public String imageUrl;
        public String category;
        public String header;
        public String properties;
        public String metadata;
        public String extras;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by fromResources, addTracks or the loader, then copied by build().
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, like cancelled, so another thread that polls isRunning or isPending sees the
         * stage that addTracks sets.
         */
        private volatile Stage stage = Stage.PENDING;
        /**
         * Checked before each entry and before each XML event, so a cancel() from another thread
         * stops addTracks at the next one.
         */
        private volatile boolean cancelled;
        /**
         * Set when any feed fails. The other entries are still added, but build() then returns
         * null.
         */
        private boolean failed;

        /**
         * Leaves every field unset, so build() returns null until playlistId is assigned.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Adds the entries of four parallel string arrays as they are, without network. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            // The files array sets the count, and a missing title, description or type comes out
            // as "" through at(). Unlike addTracks, this does not change the stage.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromWord(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries of four parallel arrays. A feed entry is downloaded and gives one item
         * per episode with an enclosure; others are added as they are. A feed that can't be read
         * makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The stage turns RUNNING here and DONE in the finally, so it ends DONE even when an
            // unchecked exception escapes.
            stage = Stage.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(types, i));
                    if (type != AudioItem.TrackType.FEED) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    } else {
                        try {
                            // A failing feed is logged and recorded, and the loop goes on with the
                            // next entry.
                            addFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                }
            } finally {
                stage = Stage.DONE;
            }
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status other than 200 throws before parsing, which marks the builder failed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
                }
                final XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names come through whole, so
                // "itunes:author" and "itunes:duration" match as plain strings.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                // The first non-empty title outside an item is taken as the channel name and
                // becomes every episode's album. Later titles outside items, such as an image
                // title, are skipped.
                String channelTitle = "";
                String title = "", description = "", date = "", author = "", duration = "", enclosure = null;
                boolean inItem = false;
                // A cancel ends parsing here; episodes already added stay in the builder.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    final String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Reset at each item, so a field that an episode lacks doesn't carry
                            // over from the episode before it.
                            title = description = date = author = duration = "";
                            enclosure = null;
                        } else if ("enclosure".equals(tag)) {
                            // The last enclosure seen in an item gives that item's URL.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            if (inItem) {
                                title = parser.nextText();
                            } else if (channelTitle.isEmpty()) {
                                channelTitle = parser.nextText();
                            }
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "pubDate".equals(tag)) {
                            date = parser.nextText();
                        } else if (inItem && ("author".equals(tag) || "itunes:author".equals(tag))) {
                            author = parser.nextText();
                        } else if (inItem && "itunes:duration".equals(tag)) {
                            duration = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            final AudioItem item = new AudioItem(enclosure.trim(), title.trim(), description.trim(), AudioItem.TrackType.REMOTE_FILE);
                            item.date = date.trim();
                            item.artist = author.trim();
                            item.album = channelTitle.trim();
                            item.duration = parseDuration(duration);
                            items.add(item);
                        }
                    }
                }
            } finally {
                // Disconnects whether parsing finished or threw.
                connection.disconnect();
            }
        }

        /** "hh:mm:ss", "mm:ss" or seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 = 3723,
            // "45:10" gives 2710 and "90" gives 90. An empty text splits into one empty part,
            // which fails to parse and gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static String at(String[] array, int index) {
            // A null or too-short array gives "", so the parallel arrays may differ in length.
            return array != null && index < array.length ? array[index] : "";
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            // A builder can be built more than once, and each call copies the items collected so
            // far.
            if (failed || cancelled || playlistId == null) {
                return null;
            }
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Once addTracks has finished, the stage is DONE, so isRunning and isPending are both
         * false.
         */
        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }
    }

    /**
     * Reads and writes a playlist file, JSON in the app's files folder, with the time it was
     * saved.
     */
    public static class PlaylistLoader {

        public enum CancelReason { REQUESTED }

        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Any non-null value cancels, and load() checks it between reads.
         */
        public volatile CancelReason cancelReason;

        /**
         * Set only by the second constructor; save() needs it.
         */
        private Playlist playlist;
        /**
         * Kept from load() for getPlaylist(), which rebuilds the playlist from it on each call.
         */
        private JSONObject json;
        private boolean failed;
        private volatile Stage stage = Stage.PENDING;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; content that is not a playlist makes isFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            // The stage ends DONE in the finally even when reading throws, and the IOException
            // still reaches the caller.
            stage = Stage.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // A cancel stops reading early, and what was read is still parsed. An incomplete
                // object makes the parse fail and sets failed.
                for (int n = in.read(buffer); n != -1 && cancelReason == null; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding that save() writes. A file with no timestamp key
                // also counts as failed.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                stage = Stage.DONE;
            }
        }

        /** The playlist read by load(), or null when it could not be read. */
        public Playlist getPlaylist(Context context) {
            if (json == null || failed) {
                return null;
            }
            try {
                // The id is required, and a failure to read it sets failed. The other playlist
                // fields fall back to null when they are absent.
                final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
                // save() writes null fields through put, which leaves those keys out, so they read
                // back here as null.
                builder.folder = json.optString("folder", null);
                builder.detailActivityClassName = json.optString("detailActivityClassName", null);
                builder.author = json.optString("author", null);
                builder.description = json.optString("description", null);
                builder.link = json.optString("link", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.category = json.optString("category", null);
                builder.header = json.optString("header", null);
                builder.properties = json.optString("properties", null);
                builder.metadata = json.optString("metadata", null);
                builder.extras = json.optString("extras", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // Track strings use optString without a fallback, so a missing title or artist
                    // comes back as "" rather than null. The type is stored by enum name, and an
                    // unknown name throws IllegalArgumentException, which is caught below.
                    final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.date = track.optString("date");
                    item.duration = track.optInt("duration");
                    builder.items.add(item);
                }
                // Repeat, shuffle and advance modes are not stored in the file, so a loaded list
                // starts with the builder defaults OFF, SEQUENTIAL and MANUAL.
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                // Once failed is set, later calls return null at once without parsing again.
                failed = true;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            stage = Stage.RUNNING;
            // MODE_PRIVATE replaces any existing file with that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("date", item.date).put("duration", item.duration));
                }
                timestamp = System.currentTimeMillis();
                // The resolved activityClassName is saved as detailActivityClassName, so a loaded
                // list keeps the same screen.
                final JSONObject file = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("detailActivityClassName", playlist.activityClassName)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("link", playlist.link).put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category).put("header", playlist.header)
                        .put("properties", playlist.properties).put("metadata", playlist.metadata)
                        .put("extras", playlist.extras).put("tracks", tracks);
                // The whole object is written in one call as UTF-8, which matches load().
                out.write(file.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle only one type.
                throw new IOException(e);
            } finally {
                stage = Stage.DONE;
            }
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }
    }
}
