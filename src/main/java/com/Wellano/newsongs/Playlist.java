/*
 * Holds a playlist's tracks and the cursor that player code moves with next and previous. Tracks
 * arrive in two ways. Builder turns parallel arrays into items, optionally after Expander has
 * replaced remote M3U or PLS entries by their songs. Serializer saves the whole state as JSON to a
 * private file, and its loaded json feeds the Playlist constructor. In SHUFFLE mode, positionOf
 * and indexAt translate between play positions and item indices through order, and they fall back
 * to item order whenever order's size differs from items'.
 */
package com.Wellano.newsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a cursor, the current index, that moves through the play order by the
 * playlist and repeat modes. In SHUFFLE mode the order list gives that order; otherwise it is the
 * order of the items.
 */
public class Playlist
{
    enum PlaylistMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops at either end of the order, and ALL_TRACKS wraps around. ONE_TRACK replays a track
     * only on an AUTOMATIC advance; a MANUAL step under ONE_TRACK moves and wraps like ALL_TRACKS.
     */
    enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum LoadMode
    {
        AUTOMATIC,
        MANUAL
    }

    /**
     * MANUAL is a step the user asks for; AUTOMATIC is the step when a track completes.
     */
    enum Advance
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The random source of shuffle, made by ensureInitialized.
     */
    private static Random random;

    String id;
    String name;
    String folder;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int startIndex;
    int repeatCount;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices giving play order in SHUFFLE mode: [2,0,1] plays item 2 first.
     */
    ArrayList<Integer> order = new ArrayList<>();
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;
    /**
     * -1 until a track is chosen.
     */
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * Builds the playlist that serializer has loaded. Missing values keep their defaults. The
     * context is not read.
     */
    Playlist(Serializer serializer, Context context)
    {
        // Reads the json field that the serializer's load filled, so load must have parsed a file
        // first; before that the field is null.
        JSONObject json = serializer.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        // valueOf throws IllegalArgumentException for a name that matches no constant, so a saved
        // unknown mode makes construction fail instead of keeping the default.
        loadMode = LoadMode.valueOf(json.optString("loadMode", loadMode.name()));
        playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", playlistMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        startIndex = json.optInt("startIndex");
        repeatCount = json.optInt("repeatCount");

        JSONArray list = json.optJSONArray("items");
        // Each saved entry becomes one AudioItem, in saved order. An entry without a type gives ""
        // to valueOf, which throws.
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject entry = list.optJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("title"), entry.optString("uri"),
                entry.optString("description"), AudioItem.Type.valueOf(entry.optString("type")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }

        list = json.optJSONArray("order");
        for (int i = 0; list != null && i < list.length(); i++)
            order.add(list.optInt(i));
        // An order saved for a different number of items is replaced by identity order: 3 saved
        // positions for 4 items gives [0,1,2,3]. This way indexAt never reaches outside items.
        if (order.size() != items.size())
            resetOrder();

        // A saved cursor outside the loaded items becomes -1, meaning no track is chosen.
        currentIndex = json.optInt("currentIndex", -1);
        if (!isValidIndex(currentIndex))
            currentIndex = -1;
    }

    /**
     * Sets up the shared state of the class, the random source that shuffle uses.
     */
    static synchronized void ensureInitialized()
    {
        if (random == null)
            random = new Random();
    }

    /**
     * True when the screen's track types, the array named after its class, hold a remote playlist.
     */
    static boolean isExpandable(Context context)
    {
        // Looks up the string array named after the context's class; a class named Player reads
        // Player_track_types. With no such array the answer is false, and a type that names no
        // AudioItem.Type constant makes parseType throw.
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types",
            "array", context.getPackageName());

        if (resId != 0)
            for (String type : resources.getStringArray(resId))
                if (parseType(type) == AudioItem.Type.PLAYLIST)
                    return true;

        return false;
    }

    private static AudioItem.Type parseType(String type)
    {
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    int getCount()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Null outside the list.
     */
    AudioItem getItem(int index)
    {
        return isValidIndex(index)? items.get(index): null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the cursor where it is.
     */
    void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
            currentIndex = index;
    }

    boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * The cache key of an item: its uri, or "" outside the list.
     */
    String getKey(int index)
    {
        AudioItem item = getItem(index);
        return (item != null && item.uri != null)? item.uri: "";
    }

    /**
     * The same playlist: the same id.
     */
    boolean matches(Playlist other)
    {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Puts the item indices in a new random order.
     */
    void shuffle()
    {
        ensureInitialized();
        // Rebuilding order first means the shuffle always permutes a complete list of indices.
        // currentIndex is unchanged, so the cursor keeps its item but usually not its position.
        resetOrder();
        Collections.shuffle(order, random);
    }

    /**
     * Moves the cursor to the next track in the play order and returns it. When a track completes
     * under ONE_TRACK, the same track comes again. After the last track the order starts again,
     * unless repeat is OFF: then -1 is returned and the cursor stays.
     */
    int next(Advance advance)
    {
        int count = getCount();
        if (count == 0)
            return -1;

        // Only a track's completion replays under ONE_TRACK. With no track chosen, the call falls
        // through and starts at the first position.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return currentIndex;

        // Steps by play position, not by item index: with order [2,0,1] and current item 0, the
        // position is 1, so the next position, 2, gives item 1.
        int position = (currentIndex == -1)? 0: positionOf(currentIndex) + 1;
        // With 3 tracks, position 3 wraps to 0 unless repeat is OFF; then -1 is returned and the
        // cursor stays on the last track.
        if (position >= count)
        {
            if (repeatMode == RepeatMode.OFF)
                return -1;
            position = 0;
        }

        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves the cursor to the track before it in the play order and returns it. Before the first
     * track the order wraps to the last, unless repeat is OFF: then -1 is returned and the cursor
     * stays.
     */
    int previous()
    {
        int count = getCount();
        // With no track chosen there is nothing before it, so the answer is -1 whatever the repeat
        // mode.
        if (count == 0 || currentIndex == -1)
            return -1;

        int position = positionOf(currentIndex) - 1;
        if (position < 0)
        {
            if (repeatMode == RepeatMode.OFF)
                return -1;
            // Wraps to the last position, 2 for three tracks, which indexAt turns into the last
            // item in play order.
            position = count - 1;
        }

        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean isShuffled()
    {
        // The shuffle order is followed only when it has exactly one entry per item. Any size
        // mismatch makes play follow item order.
        return playlistMode == PlaylistMode.SHUFFLE && order.size() == items.size();
    }

    private int positionOf(int index)
    {
        // indexOf scans the list and gives -1 for an index missing from order, so next then starts
        // from position 0.
        return isShuffled()? order.indexOf(index): index;
    }

    private int indexAt(int position)
    {
        return isShuffled()? order.get(position): position;
    }

    private void resetOrder()
    {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types: entry
     * i of each is one track.
     */
    static class Builder
    {
        /**
         * Where the tracks come from.
         */
        enum Source
        {
            RESOURCES
        }

        String id;
        String name;
        String folder;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String componentClass;
        Source source;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        /**
         * The tracks are handed over as arrays, so the context is not read.
         */
        Builder(Context context)
        {
        }

        /**
         * The arrays are stored as given and passed on to the built playlist. files sets the track
         * count, so types must be at least as long; shorter titles or descriptions are padded with
         * "".
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = types;

            // Items follow file order: titles {"A"} with files {"x","y"} give the titles "A" and
            // "".
            for (int i = 0; i < files.length; i++)
                playlist.items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                    parseType(types[i])));

            // A SEQUENTIAL playlist also gets a full identity order, so it plays in item order if
            // its mode is later switched to SHUFFLE.
            playlist.resetOrder();
            if (playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();

            return playlist;
        }

        private static String entry(String[] values, int index)
        {
            return (index < values.length)? values[index]: "";
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was saved.
     */
    static class Serializer
    {
        /**
         * Moves from IDLE to LOADING in load, then to DONE or FAILED. CANCELLED is set from
         * outside, and load keeps it when parsing succeeds.
         */
        enum State
        {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so a cancel written on another thread is seen by the read loop in load.
         */
        volatile State state = State.IDLE;
        /**
         * When the loaded playlist was saved, in milliseconds.
         */
        long timestamp;
        /**
         * Filled by load and read by the Playlist constructor; null until load parses a file.
         */
        private JSONObject json;
        private final Playlist playlist;

        Serializer()
        {
            playlist = null;
        }

        Serializer(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file. A file that is not JSON leaves the state FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException
        {
            state = State.LOADING;

            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[8192];
                // A cancel stops reading between 8192-byte chunks, and the bytes read so far are
                // still parsed below.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, count);
            }
            finally
            {
                in.close();
            }

            try
            {
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when timestamp is missing, so such a file also ends
                // FAILED.
                timestamp = json.getLong("timestamp");
                // Only a load still in LOADING becomes DONE, so a cancel set during the read stays
                // CANCELLED.
                if (state == State.LOADING)
                    state = State.DONE;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
            }
        }

        /**
         * Stamps the current time into timestamp, then writes the whole state as one UTF-8 JSON
         * text with no length prefix, so a reader must take the whole stream, as load does. Needs
         * the playlist given to the constructor. A JSONException is rethrown as IOException.
         */
        void write(DataOutputStream out) throws IOException
        {
            try
            {
                JSONArray list = new JSONArray();
                // JSONObject.put with a null value leaves the key out, so a null album, artist or
                // year loads back as null, while a null title, uri or description loads back as
                // "".
                for (AudioItem item : playlist.items)
                    list.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("type", item.type.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));

                timestamp = System.currentTimeMillis();
                // Order and cursor are saved as they stand, so a reload restores the same shuffle
                // and the same track.
                JSONObject data = new JSONObject().put("timestamp", timestamp)
                    .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                    .put("loadMode", playlist.loadMode.name())
                    .put("playlistMode", playlist.playlistMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("startIndex", playlist.startIndex).put("repeatCount", playlist.repeatCount)
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", list).put("order", new JSONArray(playlist.order));
                out.write(data.toString().getBytes("UTF-8"));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }
    }

    /**
     * Replaces each remote playlist (M3U or PLS) in a track list by its songs.
     */
    static class Expander
    {
        /**
         * PENDING until expand starts, RUNNING during it and DONE when it finishes. cancel can
         * move the state to CANCELLED at any point, and no step leaves CANCELLED.
         */
        enum State
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile so cancel from another thread reaches the loop in expand.
         */
        volatile State state = State.PENDING;
        private final String id;
        private final String name;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Other entries stay as they are. A remote playlist that can't be fetched is left out, and a
         * cancel stops the work between entries.
         */
        Builder expand(String[] files, String[] names, String[] descriptions, String[] trackTypes)
        {
            this.files = files;
            this.titles = names;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // A cancel made before expand starts is kept, and the loop below then handles no
            // entries.
            if (state == State.PENDING)
                state = State.RUNNING;

            List<String> outFiles = new ArrayList<>();
            List<String> outTitles = new ArrayList<>();
            List<String> outDescriptions = new ArrayList<>();
            List<String> outTypes = new ArrayList<>();

            // Entries are handled in order, so a playlist's songs appear where the playlist stood:
            // [a, P, b], with P holding x and y, gives [a, x, y, b].
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                String description = Builder.entry(descriptions, i);

                // Entries that are not playlists keep their own type string as written, since the
                // Builder parses it again.
                if (parseType(trackTypes[i]) != AudioItem.Type.PLAYLIST)
                {
                    outFiles.add(files[i]);
                    outTitles.add(Builder.entry(names, i));
                    outDescriptions.add(description);
                    outTypes.add(trackTypes[i]);
                    continue;
                }

                try
                {
                    List<String[]> songs = fetch(files[i]);
                    for (String[] song : songs)
                    {
                        outFiles.add(song[0]);
                        outTitles.add(song[1]);
                        outDescriptions.add(description);
                        // Fetched songs are typed FILE and all take the playlist entry's
                        // description.
                        outTypes.add(AudioItem.Type.FILE.name());
                    }
                }
                catch (IOException e)
                {
                    // A failed fetch drops only this entry, and the remaining entries are still
                    // processed.
                    e.printStackTrace();
                }
            }

            if (state == State.RUNNING)
                state = State.DONE;

            // Only id, name and tracks are set, so the modes stay at the Builder defaults:
            // AUTOMATIC, SEQUENTIAL and OFF. The builder is returned even after a cancel and then
            // holds the entries handled so far.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.setTracks(outFiles.toArray(new String[0]), outTitles.toArray(new String[0]),
                outDescriptions.toArray(new String[0]), outTypes.toArray(new String[0]));
            return builder;
        }

        /**
         * The songs of a remote playlist as {address, title} pairs. Titles come from #EXTINF or
         * TitleN, else the file name. Relative addresses are resolved against the playlist's.
         */
        private static List<String[]> fetch(String address) throws IOException
        {
            URL base = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            List<String[]> songs = new ArrayList<>();
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> plsTitles = new ArrayList<>();
                String title = null;

                // One pass reads both formats. For M3U, an #EXTINF line sets the title of the next
                // address line. For PLS, FileN= and TitleN= lines are collected separately and
                // paired afterwards.
                for (String line; (line = reader.readLine()) != null; )
                {
                    line = line.trim();
                    String lower = line.toLowerCase(Locale.US);

                    // The title is the text after the first comma: "#EXTINF:215,Artist - Song"
                    // gives "Artist - Song".
                    if (lower.startsWith("#extinf:"))
                        title = line.substring(line.indexOf(',') + 1).trim();
                    else if (lower.matches("file\\d+=.*"))
                        songs.add(song(base, line.substring(line.indexOf('=') + 1), null));
                    else if (lower.matches("title\\d+=.*"))
                        plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
                    else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") &&
                        !lower.matches("\\w+=.*"))
                    {
                        // Reached only for a line that is not empty, a comment, a [section] header
                        // or another key=value line such as NumberOfEntries=2. The line is taken
                        // as an address and takes the pending #EXTINF title, which is then
                        // cleared.
                        songs.add(song(base, line, title));
                        title = null;
                    }
                }
                reader.close();

                // PLS titles pair with songs by list position, not by their N: the first TitleN
                // line names the first song. An empty title keeps the file-name title.
                for (int i = 0; i < songs.size() && i < plsTitles.size(); i++)
                    if (plsTitles.get(i).length() > 0)
                        songs.get(i)[1] = plsTitles.get(i);
            }
            finally
            {
                connection.disconnect();
            }

            return songs;
        }

        private static String[] song(URL base, String entry, String title) throws IOException
        {
            String address = new URL(base, entry.trim()).toString();
            if (title == null || title.length() == 0)
                title = address.substring(address.lastIndexOf('/') + 1);
            return new String[] {address, title};
        }
    }
}
