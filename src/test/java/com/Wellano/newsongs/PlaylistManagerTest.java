/*
 * Tests Audio541217_PlaylistManager as an intent service. Each job is sent with startService and
 * runs at once inside Host.settle(). Its result is read from the local broadcasts captured in
 * setUp and from readStatus. The later tests call Playlist directly: Expander fetching remote
 * lists, and next and previous under each repeat and shuffle mode.
 */
package com.Wellano.newsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * The playlist manager's jobs, and the playlist rules they rest on: expansion and the play order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of the actions and broadcasts. The extra keys in this file use
     * "com.Wellano.newsongs.PlaylistManager." instead.
     */
    private static final String PREFIX = "com.Wellano.newsongs.Audio541217.PlaylistManager.";
    private static final String FILE = "Audio541217_playlist.json";

    private Host host;
    /**
     * Every captured broadcast, in order of arrival. last() reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        host = new Host();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // A broadcast that carries the default category matches only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the LocalBroadcastManager that Host has just reset, so no receiver from an
        // earlier test is still attached.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void saveThenLoadGivesTheSameListFreshAndStaleAfter24Hours() throws Exception
    {
        Playlist saved = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // Index 1 is saved, and the same index is expected back after the load.
        saved.setCurrentIndex(1);
        Audio541217_PlaylistManager.setCurrentPlaylist(saved);
        send(new Intent(PREFIX + "action.SAVE").putExtra("com.Wellano.newsongs.PlaylistManager.extra.FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, Audio541217_PlaylistManager.readStatus(host.app));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());

        // 86400000 ms is 24 hours, so a save made moments ago is fresh.
        load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio541217_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio541217_PlaylistManager.getCurrentPlaylist();
        // The load builds a new Playlist object whose items equal the saved ones.
        assertNotSame(saved, loaded);
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        File file = host.app.getFileStreamPath(FILE);
        // 25 hours ago is one hour past the limit. The regex rewrites only the first "timestamp"
        // number in the saved file.
        long dayAgo = System.currentTimeMillis() - 25 * 3600000L;
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
            .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAgo).getBytes("UTF-8"));
        load(86400000L);
        // A stale file is not loaded, and the broadcast carries the status "STALE".
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra("com.Wellano.newsongs.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void loadWithoutASavedListIsNotFound()
    {
        // A fresh app has no saved file, so the status becomes NOT_FOUND.
        load(86400000L);

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio541217_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelTurnsALoadIntoCancelledLoading()
    {
        Audio541217_PlaylistManager.setCurrentPlaylist(playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        send(new Intent(PREFIX + "action.SAVE").putExtra("com.Wellano.newsongs.PlaylistManager.extra.FILENAME", FILE));

        // The cancel is sent before the load. The load that follows ends as ERROR with
        // CANCELLED_LOADING, even with a max age of 0.
        send(new Intent(PREFIX + "action.CANCEL"));
        load(0L);

        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio541217_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expansionLeavesOutAPlaylistThatCannotBeFetchedAndStopsWhenCancelled()
    {
        Host.startMediaServer();
        // Three entries: a local file, a playlist that can't be fetched, and new_songs.m3u served
        // from the assets.
        String[] files = {"a.wav", "http://localhost:1/gone.m3u", "http://localhost:8000/new_songs.m3u"};
        String[] titles = {"A", "Gone", "New"};
        String[] types = {"FILE", "PLAYLIST", "PLAYLIST"};

        Playlist expanded = new Playlist.Expander("id", "name").expand(files, titles, titles, types).build();
        // The file is kept and the unreachable playlist is left out. new_songs.m3u is replaced by
        // its two tracks, with their own titles.
        assertEquals(Arrays.asList("a.wav", "http://localhost:8000/evening_tune.wav",
            "http://localhost:8000/morning_tune.wav"), uris(expanded));
        assertEquals("Evening Tune", expanded.getItem(1).title);

        Playlist.Expander cancelled = new Playlist.Expander("id", "name");
        // Cancelling before expand yields an empty list, even for the plain file entry.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(files, titles, titles, types).build().getCount());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist off = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With repeat off, next gives 0, 1, 2 and then -1 at the end, while the index stays at 2.
        // Previous from 0 is also -1.
        assertEquals(Arrays.asList(0, 1, 2, -1), steps(off, Playlist.Advance.AUTOMATIC, 4));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());

        Playlist all = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // With repeat all, next wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(Arrays.asList(0, 1, 2, 0), steps(all, Playlist.Advance.AUTOMATIC, 4));
        assertEquals(2, all.previous());

        Playlist one = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // Single repeat repeats on an automatic advance, but a manual advance still moves on.
        assertEquals(1, one.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, one.next(Playlist.Advance.MANUAL));
    }

    @Test
    public void shufflePlaysEachTrackOnceInItsOrder()
    {
        Playlist shuffled = playlist(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);

        List<Integer> played = steps(shuffled, Playlist.Advance.AUTOMATIC, 3);

        // The tracks play exactly in the order list, each one once. previous() from the third
        // returns the second.
        assertEquals(shuffled.order, played);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
        assertEquals(played.get(1).intValue(), shuffled.previous());
    }

    private static Playlist playlist(Playlist.PlaylistMode playlistMode, Playlist.RepeatMode repeatMode)
    {
        // The builder takes a null context here. The id matches the PLAYLIST_ID that PlaybackTest
        // sends, and the last track is a live stream.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "Audio541217/playlist_982893_850642_541217";
        builder.playlistMode = playlistMode;
        builder.repeatMode = repeatMode;
        builder.setTracks(new String[] {"a.wav", "b.wav", "http://localhost:8000/stream"},
            new String[] {"A", "B", "Radio"}, new String[] {"", "", ""},
            new String[] {"FILE", "FILE", "LIVE_STREAM"});
        return builder.build();
    }

    private static List<Integer> steps(Playlist playlist, Playlist.Advance advance, int count)
    {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < count; i++)
            indices.add(playlist.next(advance));
        return indices;
    }

    private static List<String> uris(Playlist playlist)
    {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : playlist.items)
            uris.add(item.uri);
        return uris;
    }

    private void load(long maxAge)
    {
        Intent intent = Audio541217_PlaylistManager.loadIntent(host.app, FILE);
        // The max age is set per call. 0 is used where the age check shouldn't matter.
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        send(intent);
    }

    private void send(Intent intent)
    {
        // Setting the class gives the intent the manager's component. Host.deliver then treats it
        // as an intent service and settle() runs it at once.
        host.app.startService(intent.setClass(host.app, Audio541217_PlaylistManager.class));
        host.settle();
    }

    private Intent last()
    {
        // Throws if no broadcast has been captured.
        return broadcasts.get(broadcasts.size() - 1);
    }
}
