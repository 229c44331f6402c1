package com.mivorio.dev413647.app964188;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, its current track and its play modes. Tracks are played in the
 * list's order, which shuffle changes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL: the user skipped; AUTOMATIC: the track ended. Only AUTOMATIC repeats one track.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * How a list is built; the lists are built from the track arrays on their own.
     */
    public enum ExpandMode { AUTOMATIC }

    private static Random random;

    public String id;
    public String name;
    public String title;
    /** Asset folder of the ASSET tracks: they are opened as folder + "/" + uri. */
    public String folder;
    public String description;
    public String copyright;
    public String author;
    public String imageUrl;
    public String artist;
    public String artworkUrl;
    public String album;
    public String link;
    public String category;
    public String artwork;
    public String mode;
    public String flags;
    public String options;
    public String extras;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes the shared random source of shuffle ready.
     */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track resources can be expanded by the playlist manager: a list that holds
     * streams or remote files is built and saved in the background, a list of assets only is built
     * at once.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri == null) ? (items.get(i).uri == null) : uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same screen's list, perhaps another instance or another version of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.items.size() != items.size())) {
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
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        initialize();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the next track. After the last one the list starts again under ALL_TRACKS, else
     * the last track stays current. A track that ends by itself under ONE_TRACK stays current.
     */
    public void next(AdvanceMode advanceMode) {
        if ((repeatMode == RepeatMode.ONE_TRACK) && (advanceMode == AdvanceMode.AUTOMATIC)
                && isValidIndex(currentIndex)) {
            return;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            index = 0;
        }
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Moves to the previous track. Before the first one the last track follows under ALL_TRACKS,
     * else the first track stays current.
     */
    public void previous() {
        int index = currentIndex - 1;
        if (index < 0) {
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = isValidIndex(index) ? index : -1;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("folder", folder);
        json.put("description", description);
        json.put("copyright", copyright);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("artist", artist);
        json.put("artworkUrl", artworkUrl);
        json.put("album", album);
        json.put("link", link);
        json.put("category", category);
        json.put("artwork", artwork);
        json.put("mode", mode);
        json.put("flags", flags);
        json.put("options", options);
        json.put("extras", extras);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        json.put("playerState", (playerState != null) ? playerState.name() : null);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("genre", item.genre);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.artist = json.optString("artist", null);
        playlist.artworkUrl = json.optString("artworkUrl", null);
        playlist.album = json.optString("album", null);
        playlist.link = json.optString("link", null);
        playlist.category = json.optString("category", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.mode = json.optString("mode", null);
        playlist.flags = json.optString("flags", null);
        playlist.options = json.optString("options", null);
        playlist.extras = json.optString("extras", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        if (json.has("playerState")) {
            playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
        }
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            item.genre = track.optString("genre", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a list: on a screen from its track arrays (PlaylistBuilder(Context) + withResources),
     * in a playlist manager from a seed list's id and name plus the arrays' contents (addTracks).
     * The manager may cancel it from another thread.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public String id;
        public String name;
        public String title;
        public String folder;
        public String description;
        public String copyright;
        public String author;
        public String imageUrl;
        public String artist;
        public String artworkUrl;
        public String album;
        public String link;
        public String category;
        public String artwork;
        public String mode;
        public String flags;
        public String options;
        public String extras;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * The id defaults to the screen's class name.
         */
        public PlaylistBuilder(Context context) {
            id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(typesArrayRes));
        }

        /**
         * Adds one track per entry of the parallel arrays; the types are AudioItem.Type names.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            moveTo(State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(trackTypes[i])));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            playlist.album = album;
            playlist.link = link;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.options = options;
            playlist.extras = extras;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(tracks);
            moveTo(State.DONE);
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }

        private synchronized void moveTo(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Reads and writes a list as an app-private JSON file that also holds its save time. The
     * manager may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** Save time of the file, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException, an
         * unreadable one IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            moveTo(State.LOADING);
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                JSONObject file = new JSONObject(text.toString());
                timestamp = file.getLong("timestamp");
                saved = file.getJSONObject("playlist");
                moveTo(State.LOADED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /**
         * The list read by load.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                return fromJson(saved);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Writes the list with the current time as its save time.
         */
        public void save(Context context, String fileName) throws IOException {
            moveTo(State.SAVING);
            try {
                JSONObject file = new JSONObject();
                timestamp = System.currentTimeMillis();
                file.put("timestamp", timestamp);
                file.put("playlist", playlist.toJson());
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(State.SAVED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Playlist not saved", e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private synchronized void moveTo(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }
    }
}
