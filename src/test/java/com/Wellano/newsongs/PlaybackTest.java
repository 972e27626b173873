/*
 * Tests playback end to end. Each test opens the screen through Host and acts on a row, a button,
 * a menu item or the seek bar. It then calls settle() so the resulting intents reach AudioService,
 * and checks both the service's state and the views. Time passes only by advancing the main looper
 * with idleFor, and every song lasts Host.SONG_DURATION. The media server starts first, because
 * the opened list holds tracks it serves.
 */
package com.Wellano.newsongs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing through AudioService: the controls, seeking, and moving on when a track completes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private Host host;
    private Audio541217 activity;

    @Before
    public void setUp()
    {
        // The order matters: server, then Host, then open(). Opening fills the list from the
        // server, and the services must be bindable first.
        Host.startMediaServer();
        host = new Host();
        activity = host.open();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow()
    {
        // Row 1 of the five-row list is "Evening Tune". settle() delivers the play intent to the
        // service.
        Host.row(activity, 1).performClick();
        host.settle();

        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Evening Tune", Host.text(activity, R.id.track_title));
        // The 3000 ms duration is shown as minutes and seconds.
        assertEquals("0:03", Host.text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes()
    {
        Host.row(activity, 0).performClick();
        host.settle();
        // Plays for one second before pausing, so the position checked after resuming is at least
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Paused, host.audio.get().getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Half a second into the pause the current time is hidden. This check depends on that
        // timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        // Resuming continues from the paused position rather than from zero.
        assertTrue(host.audio.get().getCurrentPosition() >= 1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle()
    {
        Host.row(activity, 0).performClick();
        host.settle();

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();

        assertEquals(AudioService.PlayerState.Stopped, host.audio.get().getPlayerState());
        // After a stop the title is empty, unlike the "No track" text shown at open.
        assertEquals("", Host.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceWhilePlaying()
    {
        Host.row(activity, 0).performClick();
        host.settle();

        // From row 0, next moves to index 1, "Evening Tune". Previous then goes back to "Morning
        // Tune".
        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Evening Tune", host.audio.get().getNowPlayingText());
        assertEquals("Evening Tune", Host.text(activity, R.id.track_title));

        activity.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("Morning Tune", host.audio.get().getNowPlayingText());
    }

    @Test
    public void nextWhileTheServiceHoldsAnotherListOnlyMovesTheListCursor()
    {
        // Gives the service a playlist with a different id from the screen's list.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = "another";
        Playlist another = builder.build();
        host.audio.get().setPlaylist(another);

        // Both clicks happen before one settle. The screen's list moves its own cursor, while the
        // service keeps the other list and stays stopped.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        host.settle();

        Playlist playlist = ((PlaylistAdapter) Host.list(activity).getAdapter()).playlist;
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(another, host.audio.get().getPlaylist());
        assertEquals(AudioService.PlayerState.Stopped, host.audio.get().getPlayerState());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        Host.row(activity, 0).performClick();
        host.settle();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser set to true, as a drag does. 2000 ms then
        // shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();

        assertEquals(2000, host.audio.get().getCurrentPosition());
        assertEquals("0:02", Host.text(activity, R.id.time_current));
    }

    @Test
    public void completionMovesOnByTheRepeatMode()
    {
        // Row 3 is the second to last of five, so one completion moves to index 4. With the
        // default repeat mode off, the next completion at the end stops playback.
        Host.row(activity, 3).performClick();
        host.settle();
        complete();
        assertEquals(4, host.audio.get().getPlaylist().getCurrentIndex());
        complete();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.get().getPlayerState());

        // With repeat all, playing the last row and completing it wraps to index 0, "Morning
        // Tune".
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        Host.row(activity, 4).performClick();
        host.settle();
        complete();
        assertEquals("Morning Tune", host.audio.get().getNowPlayingText());
        assertEquals(0, host.audio.get().getPlaylist().getCurrentIndex());

        // With single repeat, a completion keeps index 0 and keeps playing.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        complete();
        assertEquals(0, host.audio.get().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItFirst()
    {
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        host.audio.get().setPlaylist(null);

        // Builds the play intent by hand. It names a playlist id the service doesn't hold and a
        // pending intent that loads the saved list.
        Intent play = new Intent(host.audio.get().getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.Wellano.newsongs.extra.TRACK_INDEX", 1);
        play.putExtra("com.Wellano.newsongs.extra.PLAYLIST_ID", "Audio541217/playlist_982893_850642_541217");
        play.putExtra("com.Wellano.newsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
            Audio541217_PlaylistManager.loadIntent(host.app, "Audio541217_playlist.json"), 0));
        // Called directly, so the service can't play yet while the list is missing. The settle()
        // that follows runs the load, and then playback of track 1 begins.
        host.audio.get().onStartCommand(play, 0, 1);
        assertFalse(host.audio.get().isPlaying());
        host.settle();

        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Evening Tune", host.audio.get().getNowPlayingText());
    }

    private void complete()
    {
        // Runs the clock 100 ms past the song's end so that completion fires, then delivers
        // whatever it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.SONG_DURATION + 100));
        host.settle();
    }
}
