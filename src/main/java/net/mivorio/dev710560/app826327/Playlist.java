package net.mivorio.dev710560.app826327;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, play order and modes.
 */
public class Playlist extends PlaylistMetadata {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum AdvanceReason {MANUAL}

    // where the tracks of a playlist come from
    public enum PlaylistSource {AUTOMATIC}

    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    // the play order when shuffled: indexes into items
    private int[] order;

    Playlist() {
    }

    /**
     * Tells whether a screen's tracks come from its resource arrays, so that its
     * playlist is expanded (and kept) by its playlist manager.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        return files.length > 0 && types.length == files.length;
    }

    // called before a screen compares its playlist with the service's; nothing to prepare
    public static void ensureLoaded() {
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    // the same playlist: a playlist with the same id
    public boolean matches(Object other) {
        return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
    }

    // the same tracks in the same play order
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(playIndex(i)), other.getItem(other.playIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // the key of a track in the audio cache: its URI
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // moves to the next track in play order, from the last one back to the first
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        int position = playPosition(currentIndex);
        currentIndex = playIndex(position < 0 ? 0 : (position + 1) % items.size());
    }

    // moves to the previous track in play order, from the first one to the last
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = playPosition(currentIndex);
        currentIndex = playIndex(position <= 0 ? items.size() - 1 : position - 1);
    }

    // makes a new random play order, starting with the current track
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    // the item index at a position of the play order
    private int playIndex(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order[position] : position;
    }

    // the position of an item index in the play order, -1 if none
    private int playPosition(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (playIndex(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Loads a playlist from, and saves one to, a JSON file in the app's files directory.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        // when the loaded file was saved (ms)
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            try (InputStream in = new FileInputStream(file)) {
                timestamp = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state != LoaderState.CANCELLED) {
                    playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                    state = LoaderState.DONE;
                }
            } catch (IOException | JSONException e) {
                state = LoaderState.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.ERROR;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist: on a screen from its resource arrays, in a playlist
     * manager from the arrays it reads, with the metadata copied from the
     * playlist it expands.
     */
    public static class PlaylistExpander extends PlaylistMetadata {
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // adds the tracks named in the four string-array resources
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        // adds a track for each file, with its title, description and type
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            copyTo(playlist);
            if (playlist.folder == null && name != null) {
                // the asset folder is the first part of the storage key
                int slash = name.indexOf('/');
                playlist.folder = slash >= 0 ? name.substring(0, slash) : name;
            }
            playlist.items.addAll(items);
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
