/*
 * Robolectric tests that pick the track-info entry from a playlist row's context menu and check
 * the dialog that results. setUp starts the media server and gives the shadow metadata retriever
 * tags for the song asset, so the song lookup has something to find. Each test opens the activity
 * through Host, chooses the entry and calls settle before reading the dialog, so background
 * lookups have finished. The stream tests read statistics from the running server, whose bitrate
 * of 64 kbps follows from its byteRate * 8 / 1000 with a WAV byte rate of 8000.
 */
package com.Wellano.newsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Track info from a row's context menu: a song's tags, a live stream's statistics, a stream whose
 * statistics fail, and the dialog across recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Menu item id passed to Host.chooseFromRowMenu in every test.
     */
    private static final int TRACK_INFO = 6;

    private Host host;

    /**
     * Runs before each test, so every test gets a running media server and the same tags for the
     * song.
     */
    @Before
    public void setUp() throws Exception
    {
        Host.startMediaServer();
        host = new Host();
        // Asset files are told apart by where they start in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to learn its start offset, which the transform above turns into
        // the retriever's key, and is then closed.
        android.content.res.AssetFileDescriptor file = host.app.getAssets().openFd("morning_tune.wav");
        long offset = file.getStartOffset();
        file.close();
        // The tags are keyed by the same "asset@" string the transform gives, so a retriever
        // opened on this asset finds them.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    @Test
    public void aSongInTheAssetsShowsItsTags()
    {
        Audio541217 activity = host.open();

        // Row 0 is the song from the assets.
        Host.chooseFromRowMenu(activity, 0, TRACK_INFO);
        host.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Morning Tune", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Mornings", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals("A short tune to start the day", text(dialog, R.id.description_text));
        // A song is not a stream, so the Shoutcast part stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void aLiveStreamShowsItsShoutcastStatistics()
    {
        Audio541217 activity = host.open();

        // Row 2 is the live stream.
        Host.chooseFromRowMenu(activity, 2, TRACK_INFO);
        host.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either song may be on, since the server's stream follows the clock from its start.
        assertTrue(text(dialog, R.id.title_text).matches("Localhost Radio\\s+(Morning|Evening) Tune"));
        // Listener counts vary with the other tests, so only their form is checked; 32 is the
        // server's MAX_LISTENERS.
        assertTrue(text(dialog, R.id.shoutcast_text).matches("Stream is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+" +
            "Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: 64 kbps"));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamWhosePageFailsShowsItsTitleAndIsNotAskedAgain()
    {
        Audio541217 activity = host.open();
        AudioItem stream = ((PlaylistAdapter) Host.list(activity).getAdapter()).playlist.getItem(2);
        // Pointing the stream at port 1 on this machine makes its statistics request fail.
        stream.uri = "http://localhost:1/stream";

        Host.chooseFromRowMenu(activity, 2, TRACK_INFO);
        // The first choice starts a lookup task.
        assertNotNull(activity.trackInfoTask);
        host.settle();
        // The failed address is remembered in lastBadHtml.
        assertEquals("http://localhost:1/stream", activity.lastBadHtml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Localhost Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        dialog.dismiss();
        Host.chooseFromRowMenu(activity, 2, TRACK_INFO);
        // Once the address is remembered, choosing the row again starts no task.
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void theDialogKeepsItsTextAcrossRecreation()
    {
        // A controller is kept so the same activity can be recreated.
        ActivityController<Audio541217> controller = Robolectric.buildActivity(Audio541217.class).setup();
        host.settle();
        Host.chooseFromRowMenu(controller.get(), 0, TRACK_INFO);
        host.settle();

        controller.recreate();
        host.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // After recreation the dialog is shown again with the text it had.
        assertTrue(dialog.isShowing());
        assertEquals("Morning Tune", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
    }

    @Test
    public void aLookupRunningAtRecreationGoesOnWhileTheListLoadsAgain()
    {
        ActivityController<Audio541217> controller = Robolectric.buildActivity(Audio541217.class).setup();
        host.settle();
        // No settle here, so the lookup is still running when the activity is destroyed and its
        // state saved.
        Host.chooseFromRowMenu(controller.get(), 0, TRACK_INFO);
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();

        // The platform prepares the restored progress dialog before the list is loaded again;
        // Robolectric's managed dialogs leave that step out.
        Audio541217 recreated = Robolectric.buildActivity(Audio541217.class).setup(state).get();
        recreated.onPrepareDialog(3, new ProgressDialog(recreated));
        host.settle();

        // The artist arrives after the recreated activity has loaded again, which shows the lookup
        // went on.
        assertEquals("The Band", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    /**
     * Throws if the view is missing or is not a TextView.
     */
    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
