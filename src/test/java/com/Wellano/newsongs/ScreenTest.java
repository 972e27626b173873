/*
 * Tests the screen itself: what open() shows, refreshing from the toolbar, and reloading the saved
 * list on restart. It also covers how the shuffle and repeat controls write to the preferences and
 * the service, the text that is shared, and going to the current track. Most tests open their own
 * activity through Host. The restart test keeps an ActivityController to drive the lifecycle.
 */
package com.Wellano.newsongs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen: opening, the list and its refresh, the shuffle and repeat modes, sharing and the
 * current track.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * The remote list as expanded, five rows in this order. Other tests pick rows by these
     * positions.
     */
    private static final List<String> EXPANDED = Arrays.asList(
        "Morning Tune", "Evening Tune", "Localhost Radio", "Evening Tune", "Morning Tune");
    private static final int WHITE = Color.WHITE;
    /**
     * The shuffle button is tinted WHITE when shuffle is on and AMBER when it is off.
     */
    private static final int AMBER = 0xFFFFD54F;

    private Host host;

    @Before
    public void setUp()
    {
        Host.startMediaServer();
        host = new Host();
    }

    @Test
    public void opensWithTheRemotePlaylistExpandedAndTheControlsAtNoTrack()
    {
        Audio541217 activity = host.open();

        assertEquals("New Songs", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(EXPANDED, Host.titles(activity));
        assertEquals("No track", Host.text(activity, R.id.track_title));
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals("0:00", Host.text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Opening saves the expanded list.
        assertEquals(PlaylistStatus.SAVED, Audio541217_PlaylistManager.readStatus(activity));
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilDone()
    {
        Audio541217 activity = host.open();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The expanded action view shows progress until the EXPAND service has run. peek leaves
        // the intent queued, so settle() still delivers it.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("action.EXPAND"));

        host.settle();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(EXPANDED, Host.titles(activity));
    }

    @Test
    public void restartWithin24HoursLoadsTheSavedList()
    {
        // Keeps the controller so the same activity can be stopped and restarted. settle() handles
        // the services started while it opened.
        ActivityController<Audio541217> controller = Robolectric.buildActivity(Audio541217.class).setup();
        host.settle();
        Playlist before = ((PlaylistAdapter) Host.list(controller.get()).getAdapter()).playlist;

        controller.stop();
        host.settle();
        controller.restart().start();
        // Coming back queues a LOAD of the saved list rather than a new expand. The adapter then
        // holds a new Playlist with the same titles.
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("action.LOAD"));
        host.settle();

        Playlist after = ((PlaylistAdapter) Host.list(controller.get()).getAdapter()).playlist;
        assertNotSame(before, after);
        assertEquals(EXPANDED, Host.titles(controller.get()));
    }

    @Test
    public void shuffleButtonAndMenuSetStoreAndShowTheMode()
    {
        Audio541217 activity = host.open();
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        shuffle.performClick();
        // The mode is stored under "PLAYLIST_MODE" as the enum's name.
        assertEquals("SHUFFLE", prefs(activity).getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(WHITE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        // Called by hand so the menu's check marks reflect the new mode.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs(activity).getString("PLAYLIST_MODE", null));
        assertEquals(new PorterDuffColorFilter(AMBER, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesTheModesAndTheServicePlaylistFollows()
    {
        Audio541217 activity = host.open();
        // Starts playback first so the service holds the playlist whose repeat mode should follow.
        Host.row(activity, 0).performClick();
        host.settle();
        View repeat = activity.findViewById(R.id.indicator_repeat);

        // Each press moves to the next mode: off, one track, all tracks, then off again, with a
        // toast each time.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        repeat.performClick();
        assertEquals("ALL_TRACKS", prefs(activity).getString("REPEAT_MODE", null));
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu entry sets the service's repeat mode as well.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingAndARowsTrack()
    {
        Audio541217 activity = host.open();

        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the shared text names the app.
        assertEquals("Listening to New Songs", sharedText(activity));

        Host.row(activity, 1).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tune", sharedText(activity));

        // Group 4 on row 2 shares that row's track, with its stream URI added.
        Host.chooseFromRowMenu(activity, 2, 4);
        assertEquals("Listening to Localhost Radio http://localhost:8000/stream", sharedText(activity));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone()
    {
        Audio541217 activity = host.open();

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);

        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    private static android.content.SharedPreferences prefs(Audio541217 activity)
    {
        // Reads the private preference file of this name, where the screen stores the modes.
        return activity.getSharedPreferences("com.Wellano.newsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String sharedText(Audio541217 activity)
    {
        // getNextStartedActivity takes the intent off the queue, so each share is read once. It is
        // null if nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
