/*
 * Shows one audio playlist screen: it builds or loads the track list, displays it in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies of the tracks. Loading, saving and expanding the playlist are handed to
 * Audio541217_PlaylistManager through service intents, and the results come back as local
 * broadcasts that PlaylistManagerReceiver handles; playback events come back through
 * AudioServiceReceiver. The playlist field is the shared state: the service connections, the
 * broadcast handlers and the background CacheSyncTask all read or replace it, and several controls
 * compare it with the service's playlist through matches() before sending commands. Both services
 * are bound and the receivers registered in onStart, and all of them are released in onStop.
 * Shuffle and repeat modes are kept in shared preferences and applied to each playlist the manager
 * delivers.
 */
package com.Wellano.newsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's click and context-menu callbacks itself, so the PlaylistAdapter created
 * in refreshList reports row taps to onItemClick and long presses to onCreateItemContextMenu, both
 * on this activity.
 */
public class Audio541217 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean builtInAnalytics = true;

    /**
     * Static, so one helper serves every instance; isParentReachable passes it this activity and
     * the "material" string.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so a user can reach most controls before it is set, which is why nearly every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's connection until onStop or a disconnect; onStart checks it so
     * it does not bind the cache service a second time.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on each cache-service connection and cancelled in onStop;
     * onPostExecute skips the row refresh once the task is cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by showTrackInfoText and
     * onSaveInstanceState; it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState reads it from the live view,
     * onCreate restores it, and showTrackInfoText applies it with a posted scrollTo; showTrackInfo
     * resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The dialog's text lives in these plain strings rather than only in the views, so it can be
     * written to the saved-instance bundle and the dialog refilled after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value marks a lookup in progress:
     * onSaveInstanceState stores it, and onCreate then asks for the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running loader for the pending lookup; the progress dialog's cancel listener,
     * stopTrackInfoLookup and onDestroy cancel it, and showTrackInfo clears it when a result
     * arrives.
     */
    InfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup failed; onPrepareDialog checks it through
     * isNewHtml and skips a new request for that same URI. Being volatile, a write from one thread
     * is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the list must be built by the playlist manager; it
     * decides whether onRestart refreshes the list and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready;
     * onServiceConnected and refreshList each honour it and then clear it.
     */
    private boolean refreshPlaylistPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, whose action view is expanded to show progress while the
     * playlist is being expanded; null before the menu is created or when the menu has no refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and onSaveInstanceState keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Its OK button and cancel listener clear it, and
     * showTrackInfoText does nothing unless it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListenerHost pendingTask;
    /**
     * These views are looked up lazily with findViewById and cached; onStop clears titleView and
     * progressBar so they are found again after the next start.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 when this class is not in the activity array; the share paths pass it to
     * ActivityTitles.getTitle as the fallback title.
     */
    int activityIndex = -1; // the index of this activity in the list of all activities
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission, with -1 meaning nothing is pending. They carry the request across the rationale
     * dialog, the system settings screen and onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackPreference playbackPreference = PlaybackPreference.STREAM;
    private Toast toast = null;
    /**
     * Colors of the music controls; applyThemeColors replaces both, and the initial values hold
     * until it has run.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives. onStart checks both so a bind already in flight is not repeated; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the row context menu: each sound and share entry is added only when its
     * flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blink run; it decides whether that run shows or hides the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created without a looper uses the current thread's looper, which is the main
     * thread since the activity is constructed there; track-info results are posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once both
     * the playlist and the service are available, then reset to -1 so it fires only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService from its binder and reconciles the two playlists: when the service
     * already holds a matching non-empty playlist the activity adopts the service's object,
     * otherwise the service is given the activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance comes from the binder's serviceRef; the checks below still
            // allow for a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and title first, so they show whatever the service is
            // already doing before any track is started.
            updatePlayerUi();

            // A paused session of this playlist makes the current-time text blink, the same as the
            // Paused case in AudioServiceReceiver.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist with no items counts as absent and is replaced by the
                // activity's own.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0)
                {
                    // The service has a playlist. If it is the same as our own,
                    // use the service's copy.

                    if (playlist.matches(servicePlaylist))
                    {
                        // After this the activity and the service share one Playlist object, so
                        // index and state changes the service makes to it are visible through
                        // this.playlist.
                        playlist = servicePlaylist;
                        // Resets the service's start position to 0 and turns its autoplay off; any
                        // playback then comes from the explicit playTrack calls below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Points the list rows at the same shared object so their state follows
                        // the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The playlist does not exist in the audio service. Copy
                    // our own playlist to it.

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Play a track

                if (autoPlayTrack >= 0)
                {
                    // A track requested by the launch intent wins over a pending refresh. Both
                    // requests are consumed here, so refreshList, which checks the same fields,
                    // does not start a track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPlaylistPending = false;
                }
                else if (refreshPlaylistPending)
                {
                    playTrack(0);
                    refreshPlaylistPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from the stored modes once the service is
            // available.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * On connect, makes "audio_cache.dat" the service's in-memory cache file, asks
     * AudioCacheLoader to merge this activity's own cache file into it, and starts a CacheSyncTask
     * that reconciles the playlist rows with the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // A non-null cacheMap means a cache is already in memory; the branches below decide
            // whether it can be kept or must be swapped for the shared file.
            if (audioCacheService.cacheMap != null)
            {
                // The audio cache is already in memory. If it's from the
                // same file, do nothing. Otherwise, save the current one
                // and load the new one.

                if (!"audio_cache.dat".equals(audioCacheService.currentFilename))
                {
                    // A cache with no file name has nothing to save under, so the shared file is
                    // loaded over it, with the second argument true unlike the other two loads.
                    if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
                    {
                        audioCacheService.loadCacheFile("audio_cache.dat", true);
                    }
                    else
                    {
                        // A cache that belongs to another file is stored under its name and saved
                        // to disk before the shared file replaces it, so its entries survive the
                        // swap.
                        AudioCacheService.putCache(audioCacheService.currentFilename, audioCacheService.cacheMap);
                        audioCacheService.saveCache(audioCacheService.currentFilename);
                        audioCacheService.loadCacheFile("audio_cache.dat", false);
                    }
                }
            }
            else
            {
                // No cache in memory yet, so the shared file is loaded.
                audioCacheService.loadCacheFile("audio_cache.dat", false);
            }

            // Merge the items of this activity's cache file into the current
            // cache.

            if (!AudioCacheService.isNotFound(audioCacheService, "Audio541217_cache.dat") &&
                !"Audio541217_cache.dat".equals(audioCacheService.currentFilename))
            {
                // The merge is requested only when this activity's cache file exists and is not
                // already the loaded file; the intent names the file and sets the MERGE_AND_DELETE
                // extra, and the service itself starts the loader.
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.Wellano.newsongs.extra.FILENAME", "Audio541217_cache.dat");
                loadIntent.putExtra("com.Wellano.newsongs.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadIntent);
            }

            // A fresh task is created on each connection because an AsyncTask can be executed only
            // once; the activity reference is set before execute so doInBackground can read it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio541217.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each run toggles the current-time text between visible and invisible; startBlink schedules
     * it with the timer's interval and stopBlink cancels it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible names the state applied on this run; flipping it afterwards makes
                // consecutive runs alternate.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and time text, then reposts itself only if the service is still playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && progressBar != null)
            {
                // Positions are in the same unit the seek bar's maximum was set to from
                // getDuration in updatePlayerUi.
                int seekPosition = audioService.getCurrentPosition();

                // -1 signals no known position; the time text then falls back to 0:00.
                if (seekPosition != -1)
                {
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    progressBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Checked after the update, so the final position before a pause is still drawn.
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then whichever of album, artist and year are
     * non-empty inside parentheses separated by commas, then the URI for remote items; with no
     * title, the URI alone. For example title Song, album Best, no artist and year 1999 give "Song
     * (Best, 1999)". The result is passed through the listening_to format string in every case,
     * including an empty description for a null item.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one detail exists, so a bare title
                // stays unchanged.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ')';
                }

                description = title;
                // Remote items append their URI after a space; local items do not.
                if (item.isRemote())
                {
                    if (description.length() > 0)
                        description += ' ';
                    description += item.uri;
                }
            }
            else
            {
                // Without a title the URI alone describes the item; when both are empty the
                // description stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound: type 1, 2 or 3 selects ringtone, notification or alarm and
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * to set when the grant arrives. When the storage permission is already held the sound is set
     * at once; otherwise the pending fields keep the type and position across the system prompt.
     */
    private void requestStorageThenSetSound(int type, int position)
    {
        // This method first ensures we have permission to write external
        // storage, then sets the ringtone, notification sound or alarm.

        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests a rationale, the permission is requested only after the
            // user confirms a dialog; OK requests it, while Cancel or dismissing the dialog drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // pendingRequestCode still holds the type here, so the permission
                                // result arrives with code 1, 2 or 3.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // If the permission is granted, the
                                    // permission result callback sets the
                                    // sound.

                                    ActivityCompat.requestPermissions(Audio541217.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                // The Cancel button also lands here, because showConfirmDialog
                                // gives both buttons the same listener; only the positive button
                                // continues.
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }

            // No rationale is needed, so the permission is requested straight away with the type
            // as request code; the result callback finishes the job.
            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }

        // The permission is already granted. Start the service that sets
        // the ringtone, alarm sound or notification sound.

        switch (type)
        {
            // Types 1 to 3 map onto the RingtoneManager types; any other value falls to the
            // default and sets nothing.
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request is complete, so the pending pair is cleared; values left behind would be
        // replayed by onActivityResult after a later visit to the settings screen.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this activity's saved playlist file. maxAge is
     * passed through in milliseconds; callers use a day or 0. The outcome arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        // The action and the FILENAME extra select this activity's own playlist file, the same one
        // expandPlaylist and savePlaylist write.
        Intent intent = new Intent(
            "com.Wellano.newsongs.Audio541217.PlaylistManager.action.LOAD",
            null, this, Audio541217_PlaylistManager.class);
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.FILENAME",
            "Audio541217_playlist.json");
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Delivers a finished lookup: clears the pending task and item at once, then on the handler's
     * thread removes progress dialog 3, stores the text to show and opens dialog 2. A TrackInfo
     * with content adds its song title under the item title plus a block of stream statistics;
     * null or TrackInfo.empty() shows only the item title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Cleared before posting, so onSaveInstanceState no longer records a pending lookup and
        // onDestroy finds nothing to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // The dialog work runs later on the handler's thread, whichever thread called this
            // method.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog entirely, so the next lookup
                    // builds a fresh one.
                    removeDialog(3);

                    // Store the track info in strings so the dialog can be
                    // rebuilt later.

                    String title;
                    String shoutcast;

                    // TrackInfo.empty() is compared by reference, matching the object
                    // onPrepareDialog passes when stream metadata failed or was skipped.
                    if (info != null && info != TrackInfo.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");

                        // A song title from the stream goes two line breaks under the item title;
                        // for example "Radio X" and "Song" give "Radio X", a blank line, then
                        // "Song".
                        title = (info.getSongTitle().length() > 0)?
                            (item.title + lineBreak + lineBreak + info.getSongTitle()):
                            item.title;
                        // A status of 0 reads as offline and any other value as online; listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        shoutcast = getString((info.status != 0)?
                            R.string.metadata_status_online:
                            R.string.metadata_status_offline) +
                            lineBreak +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                            lineBreak +
                            getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                            lineBreak +
                            getString(R.string.metadata_max_listeners,
                                info.maxListeners) +
                            lineBreak +
                            getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else
                    {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Stream statistics carry no artist, album or year, so the dialog hides those
                    // sections. A song's tags are shown by SongTagsListener instead.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens at the top; a saved offset applies only when a dialog
                    // that was already showing is recreated.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which fills the views through
                    // showTrackInfoText.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields while it is showing. Each
     * section (heading, divider line and text) is shown only when its text is non-empty.
     */
    void showTrackInfoText()
    {
        // Does nothing until dialog 2 has inflated trackInfoView; onPrepareDialog calls this each
        // time the dialog is shown.
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title falls back to the track_has_no_title string rather than hiding the
            // title.
            if (titleText != null)
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
                    trackInfoTitle:
                    getString(R.string.track_has_no_title));

            // Artist, album, year, stream and description follow the same pattern; the heading,
            // divider and text views may each be absent from the layout, hence the separate null
            // checks.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved offset is applied only in the description branch, and scrollTo is
                    // posted so it runs after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prepares rebuilt track info text: it is shown from its top.
     */
    void updateTrackInfoText()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a running track-info lookup, as cancelling the progress dialog does.
     */
    void stopTrackInfoLookup()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
    }

    /**
     * Tints the shuffle button with the primary color for SHUFFLE and the secondary color
     * otherwise; SEQUENTIAL and any other mode also reset its icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist when there
     * is one, keeping both in the same shuffled order where possible, then redraws the button,
     * stores the mode under PLAYLIST_MODE and shows the message as a toast. Menu callers pass null
     * to skip the toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            // Choosing SHUFFLE calls shuffle() each time, including when the mode was already
            // SHUFFLE.
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // Use the same shuffled order as our own playlist if the
                // sizes agree. Otherwise shuffle the service's copy.

                boolean orderCopied = false;
                // The activity's order is copied when the service's list is empty or the same
                // size, so both step through tracks alike; for example a 10-entry order is copied
                // onto a 10-item service list, but with 9 items it is not and the service's copy
                // shuffles itself.
                if (playlist != null && playlist.order != null &&
                    (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                     playlist.order.size() == servicePlaylist.items.size()))
                {
                    // A new ArrayList, so later changes to one order do not alter the other.
                    servicePlaylist.order = new ArrayList<>(playlist.order);
                    orderCopied = true;
                }

                if (!orderCopied)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the next read by
                // getShuffleMode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted primary
     * while repeating and secondary when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat counterpart of setShuffleMode: the service receives the mode through its setter, the
     * activity's playlist through its field, and the choice is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers the back key and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and its playlist
     * matches this activity's, so playback of another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or a file name; otherwise checks on disk the path the cache
     * service gives for that name. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for any non-null string other than lastBadHtml; onPrepareDialog passes stream URIs, so
     * a URI whose metadata failed is not fetched again until another URI fails and replaces it.
     */
    private boolean isNewHtml(String html)
    {
        return (
            html != null &&
            !html.equals(lastBadHtml));
    }

    /**
     * First step when the write-settings permission is missing: after the user confirms, opens the
     * system settings screen for this package with request code 50, and onActivityResult then
     * checks the permission and continues with requestStorageThenSetSound using the saved type and
     * position.
     */
    private void requestWriteSettingsThenSetSound(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens this app's own entry on the settings screen
                            // rather than the full list.
                            permissionIntent.setData(Uri.parse("package:com.Wellano.newsongs"));
                            startActivityForResult(permissionIntent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. When
     * the service holds a different playlist that still matches, the service's current item is
     * found in the loaded list, first by equals and then by case-insensitive URI, and made its
     * current index; the player state is copied too. For example, if the service plays the item
     * with URI a.mp3 and the loaded list holds it at 4, index 4 becomes current. A service
     * playlist that does not match is left as it is.
     */
    private void syncWithService(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist current = this.playlist;
                boolean same = true;
                // same stays true when the service holds this very object, or one equal in every
                // field compared below; no index search is needed then.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode) ||
                            !ObjectUtils.equal(servicePlaylist.id, current.id) ||
                            !ObjectUtils.equal(servicePlaylist.name, current.name) ||
                            !ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
                            !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode) ||
                            !ObjectUtils.equal(servicePlaylist.startIndex, current.startIndex) ||
                            !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                            !ObjectUtils.equal(servicePlaylist.repeatCount, current.repeatCount) ||
                            !ObjectUtils.equal(servicePlaylist.items, current.items) ||
                            !ObjectUtils.equal(servicePlaylist.order, current.order))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // A different playlist that no longer matches means the service keeps its own
                    // playlist and nothing is changed.
                    if (!servicePlaylist.matches(loaded))
                        return;

                    // The service playlist's own index is used only when it points at the item the
                    // service reports as current; otherwise the loaded list is searched.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        // Find the item that is playing in the service in
                        // the loaded playlist.

                        AudioItem audioItem = audioService.getCurrentItem();
                        currentTrackIndex = -1;

                        if (audioItem != null)
                        {
                            // First, try to match by reference.

                            if (loaded.items != null)
                            {
                                int count = loaded.items.size();
                                for (int i = 0; i < count; i++)
                                {
                                    if (audioItem.equals(loaded.items.get(i)))
                                    {
                                        currentTrackIndex = i;
                                        break;
                                    }
                                }
                            }

                            // If that didn't work, try to match by URI.

                            if (currentTrackIndex == -1)
                            {
                                String currentTrackKey = audioItem.uri;
                                if (loaded.items != null && currentTrackKey != null)
                                {
                                    int count = loaded.items.size();
                                    for (int i = 0; i < count; i++)
                                    {
                                        if (currentTrackKey.equalsIgnoreCase(loaded.items.get(i).uri))
                                        {
                                            currentTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An item that was not found leaves -1, which isValidIndex rejects, so the
                    // loaded list keeps its own current index.
                    if (loaded.isValidIndex(currentTrackIndex))
                        loaded.setCurrentIndex(currentTrackIndex);
                }

                // Copies the live state so later reads of the playlist, such as savePlaybackState,
                // report what the service is doing.
                loaded.playerState = audioService.getPlayerState();
            }

            // Also reached when the service has no playlist at all; the loaded list is then given
            // to it unchanged.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the visible one instead of queueing behind it;
     * null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor from newColor, or from the toolbar theme when newColor is -1 (keeping the
     * old value if no theme is found), derives secondaryColor from the toolbar theme with the
     * primary as fallback, then tints the controls: play, pause, previous, next, title and times
     * in the primary color and the shuffle and repeat indicators in the secondary one.
     */
    private void applyThemeColors(int newColor)
    {
        if (newColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
        }
        else
        {
            primaryColor = newColor;
        }

        // Use the theme's contrasting secondary color if there is one defined.
        // Otherwise use the same color as the primary color.

        secondaryColor = primaryColor;
        int secondaryThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (secondaryThemeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, secondaryThemeResId), primaryColor);

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(primaryColor);

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(primaryColor);

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary color when a mode is on.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(primaryColor);
    }

    /**
     * Final step of setting a sound: checks for mounted external storage, a playlist, a valid item
     * that is not a live stream and, for ringtones, a phone, showing a long toast for the first
     * check that fails. Otherwise it starts SetRingtoneService with the item, the playlist's
     * folder and the RingtoneManager type; SetRingtoneReceiver is registered for that service's
     * RINGTONE_SET and ERROR actions.
     */
    private void setAsSound(int position, int type)
    {
        AudioItem item;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                item = playlist.isValidIndex(position)? playlist.getItem(position): null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // The selected item is a stream. Show an appropriate
                        // message.

                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // isCellPhone counts a missing TelephonyManager as a phone, so only a
                        // device reporting PHONE_TYPE_NONE is refused a ringtone.
                        if (!isCellPhone() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            // Ringtones cannot be set on devices without
                            // a phone.

                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Wellano.newsongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Wellano.newsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Wellano.newsongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts the track at index: makes it current in the activity's playlist, hands the playlist
     * to the service and sends the service's play action with the index. The item is read through
     * the adapter's playlist, so nothing happens before refreshList has set an adapter or when the
     * index has no item. If the service is not bound it is bound now and onServiceConnected
     * refreshes the panel; otherwise the panel refreshes here.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get the item clicked by the user.

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)?
            (adapter.playlist != null? adapter.playlist.getItem(index): null):
            null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start playing in the service.

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Wellano.newsongs.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi look it up again and take the
            // service's now-playing text, which it does whenever titleView is null.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types setAsSound uses.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText receives the text even when the view is missing, because onSaveInstanceState,
     * updatePlayerUi and AudioServiceReceiver read it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the playlist manager to build the full list from this activity's four track resource
     * arrays, starting from a base playlist carrying the id, the stored shuffle and repeat modes
     * and this class name; SAVE_AFTER_EXPANDING asks it to write the result to the JSON file. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh action shows
     * progress until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Wellano.newsongs.Audio541217.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio541217_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio541217/playlist_982893_850642_541217";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.componentClass = getClass().getName();
        // The base playlist is set as the manager's current playlist before startService, so it is
        // in place when the request is handled.
        Audio541217_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio541217_track_files);
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio541217_track_titles);
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio541217_track_descriptions);
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio541217_track_types);
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.FILENAME",
            "Audio541217_playlist.json");
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on first use, and scrolls to the row saved
     * by savePlaybackState. It then starts a requested track, the launch-intent track or track 0
     * for a pending refresh, but only when the service is stopped, or paused on a different
     * playlist; for example a service paused on this same playlist stays paused.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed three times: as context, as click listener and as
            // context-menu listener.
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            boolean playlistsMatch;

            if (autoPlayTrack >= 0)
            {
                playlistsMatch = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused with a different
                // playlist; a playing service is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
                    playTrack(autoPlayTrack);

                // The launch track is consumed even when it was not played, so a later refresh
                // does not start it.
                autoPlayTrack = -1;
            }
            else if (refreshPlaylistPending)
            {
                playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
                    playTrack(0);
            }

            // Cleared only when both playlist and service exist; otherwise the request waits for
            // onServiceConnected.
            refreshPlaylistPending = false;
        }
    }

    /**
     * Opened by a fixed name rather than by this class, unlike the getPreferences file that holds
     * the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Wellano.newsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws if the stored text is not
     * a PlaylistMode name.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode;

        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        else
            mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.playlistMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, and the playlist's player state and current index, in
     * this activity's own preferences; refreshList scrolls back to the stored row. Runs from
     * onPause and before a refresh, and writes nothing while layoutManager is null.
     */
    private void savePlaybackState()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // Save the index of the first item visible at the top of the list.

        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list; row 0 is stored
            // instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this activity's, whatever the player state; several
     * controls use it to choose between commanding the service and moving only the local
     * selection.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Returns false if the user has not granted permission to modify
        // system settings.

        boolean canWrite = true;

        // Settings.System.canWrite exists only from API 23, so earlier versions report true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Used both to hide the ringtone menu entry and to refuse ringtones in setAsSound.
     */
    private boolean isCellPhone()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress; if the menu does not exist yet
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a menu created later does not show progress that has
     * already ended.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player panel from the service. When the service plays this playlist the seek bar
     * is enabled and set to the duration and position, the times are formatted, a seek listener is
     * installed and progressUpdater starts if playing; otherwise the bar is disabled, times reset
     * to 0:00, the title becomes no_track, blinking stops and the rows redraw. The seek bar is
     * looked up on every call because onStop clears it.
     */
    private void updatePlayerUi()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is set yet or the no_track placeholder shows, so a message
                    // such as an error from a broadcast is kept.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentText;
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        progressBar.setProgress(seekPosition);
                        currentText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);

                    String totalText;
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        totalText = TimeFormatter.format(duration);
                    else
                        totalText = "0:00";
                    setTotalTime(totalText);

                    // Starts the one-second polling loop described at progressUpdater.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh; only user drags seek, and
                // only on this playlist, though the time text follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser)
                    {
                        // If the user has moved the slider and we're playing
                        // the current playlist, seek to the slider position.

                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            progressBar.setEnabled(false);
            progressBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the current playlist to this activity's JSON file; the manager receives the object as
     * its static current playlist, which is set before the intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Wellano.newsongs.Audio541217.PlaylistManager.action.SAVE",
            null, this, Audio541217_PlaylistManager.class);
        intent.putExtra("com.Wellano.newsongs.PlaylistManager.extra.FILENAME",
            "Audio541217_playlist.json");
        Audio541217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from scheduling another delayed run while one is
     * pending.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Leaves the text visible, so stopping between two runs cannot leave it hidden.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
    }

    /**
     * Each entry uses its group id as the action code and the row index as its item id, and
     * onContextItemSelected reads them back the same way. Group 6 is track info, 1 to 3 the sound
     * types (ringtone only on a phone), and 4 is share, each added only when its flag is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio541217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; the permission is checked again
     * instead of reading resultCode, and the pending sound then continues to the
     * storage-permission step or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // WRITE_SETTINGS permission was granted. Resume any
                // pending setting of a sound.

                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play hands the activity's playlist to the service and plays its
     * current index; pause and stop send their actions whatever playlist the service holds.
     * Previous and next command the service only when it plays this playlist, and otherwise just
     * move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for track 0; PLAYER_TYPE 0 is the same
                    // value onStart sends when binding.
                    intent.putExtra("com.Wellano.newsongs.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.Wellano.newsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // The service's own previous action moves its position, so the shared playlist and
                // the rows follow through later broadcasts.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle button toggles SEQUENTIAL/SHUFFLE mode
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat button cycles OFF/ONE_TRACK/ALL_TRACKS mode
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row
     * index. Sound entries pass through the write-settings step first when that permission is
     * missing. Groups 11 to 19 download, cancel, play, pause, stop, rewind and delete through the
     * cache and audio services. A case that breaks out of the switch still returns true; only the
     * default defers to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;

        final int index = item.getItemId();
        // -1 marks a menu item that carries no row index.
        if (index == -1)
        {
            // The selected item is not valid.
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // Show the track info.

            if (playlist != null)
            {
                audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // If the SDK version is >= 23, the user must have granted
                    // permission to change system settings.

                    if (canWriteSettings())
                        requestStorageThenSetSound(1, index);
                    else
                        requestWriteSettingsThenSetSound(1, index);

                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSetSound(2, index);
                    else
                        requestWriteSettingsThenSetSound(2, index);

                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSetSound(3, index);
                    else
                        requestWriteSettingsThenSetSound(3, index);

                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null)
                        {
                            String contentText = describeItem(shareItem);

                            // An empty description falls back on the activity's title, looked up
                            // through activityIndex.
                            if (contentText.length() == 0)
                            {
                                contentText = getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play.

                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes keep the play and load PendingIntents distinct;
                        // with equal codes and equal intents the system would hand back the same
                        // PendingIntent.
                        int intentRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Create an intent for playing the file.

                        Intent playIntent = new Intent("com.Wellano.newsongs.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.Wellano.newsongs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.Wellano.newsongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.Wellano.newsongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.Wellano.newsongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio541217_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.Wellano.newsongs.extra.TITLE", title);
                        // Besides the track index, player type, playlist id, manager prefix and
                        // title, the play intent carries a PendingIntent for loading this
                        // activity's playlist file.
                        Intent loadIntent = Audio541217_PlaylistManager.loadIntent(this,
                            "Audio541217_playlist.json");
                        playIntent.putExtra("com.Wellano.newsongs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                        if (pendingPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the download request directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY set carries the same play PendingIntent to
                        // a newly started cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.Wellano.newsongs.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Wellano.newsongs.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Wellano.newsongs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Wellano.newsongs.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 12:
                // Download.

                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.Wellano.newsongs.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Wellano.newsongs.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.Wellano.newsongs.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel a queued or running download.

                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            // Only a queued or downloading item can be cancelled; the cancel
                            // intent names the item, the current time and the cache file in use.
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.Wellano.newsongs.FileDownloader.action.CANCEL",
                                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Wellano.newsongs.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.Wellano.newsongs.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.Wellano.newsongs.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                // Play.
                playTrack(index);
                break;

            case 16:
                // Pause the track only if it is the one that is clicked.

                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                // Stop the track only if it is the one that is clicked.

                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Rewinds a row: the current track of a matching playlist is also seeked to 0 in the
            // service, and in either case the cached progress under the row's key is reset when
            // the cache service exists. The rows redraw only when something changed.
            case 18:
                if (audioService != null &&
                    playlist != null)
                {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        // The track is the current one. Rewind it first.

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getKey(index), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getKey(index), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file.

                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes the file at once; otherwise a DELETE
                        // intent starts the cache service to do it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.Wellano.newsongs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Wellano.newsongs.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores the dialog and
     * refresh state from the bundle, then obtains a playlist in one of three ways: an expandable
     * list is loaded from the manager's saved file, a fixed list is built from resource arrays and
     * shown at once, and when the manager is already loading, its broadcast delivers the list. The
     * services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio541217_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of giving it a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which saves layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the index of this activity

        if (activityIndex == -1)
        {
            int index = -1;
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = this.getClass().getName();
            String prefix = getPackageName() + ".";

            for (int i = 0, length = activityNames.length; i < length; i++)
            {
                // Array entries are compared after prefixing the package name and a dot.
                if (name.equals(prefix + activityNames[i]))
                {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was in progress when the activity was destroyed;
            // onPrepareDialog reads it again if the progress dialog is restored.
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPlaylistPending = false;
        // A load already in progress is not started a second time; its broadcast will deliver the
        // list.
        if (!Audio541217_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A track-info dialog shown or pending at recreation requests the playlist with a
                // max age of 0; otherwise a day.
                long maxAge = (showingTrackInfo || gettingTrackInfo)?
                    0L:
                    DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that is not expandable is built straight from the four track arrays,
                // so it is ready at once and refreshList shows it without waiting for a broadcast.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio541217/playlist_982893_850642_541217";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources resources = getResources();
                builder.setTracks(
                    resources.getStringArray(R.array.Audio541217_track_files),
                    resources.getStringArray(R.array.Audio541217_track_titles),
                    resources.getStringArray(R.array.Audio541217_track_descriptions),
                    resources.getStringArray(R.array.Audio541217_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.componentClass = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // After recreation the bundle has already restored these flags; only a fresh start
                // computes them.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio541217_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume buttons control the music stream.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If the page uses ads, load the ads view.

        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation, currently not used

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply default theme colors for now. They are updated when the
        // toolbar swatch is ready.

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated layout whose root is kept for showTrackInfoText;
     * dialog 3 is an indeterminate progress dialog shown while info loads, whose cancel ends the
     * lookup and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                // Inflate the dialog layout and save a reference for later
                // when displaying the dialog.

                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog makes the next showDialog(3) build a fresh progress
                            // dialog.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is promoted to an always-visible action or removed, the refresh item stays only when
     * needRefreshAction is set, and a progress request made before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Load the options menu from a menu XML file

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            // Show the Share option as an action so it is moved out of the
            // overflow menu.

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // If the page uses ads, load the ads view.

        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any pending track-info lookup and drops the service reference before the activity
     * goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding; repeat items need a playlist, while
     * shuffle items apply their mode and still report unhandled, so the superclass also sees them.
     * Share builds its text from the service's now-playing text and remote URI when a track is
     * prepared, else from the current row, else from the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Process the option selected by the user

        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry reports that there is no current track whatever the state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving first lets refreshList restore the scroll position when the expanded list
                // arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String audioDescription = "";

                // A prepared service describes what it actually plays, even when that is another
                // playlist.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        audioDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote())
                    {
                        if (audioDescription.length() > 0)
                            audioDescription += " ";
                        audioDescription += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    audioDescription = describeItem(playlist.getCurrentItem());
                }

                if (audioDescription.length() == 0)
                {
                    audioDescription = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioDescription);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it fills the views; for dialog 3 it starts
     * the lookup for the pending item: stream metadata for live streams, tags through AssetLoader
     * for assets, or RemoteLoader otherwise. Each result ends in showTrackInfo, or in
     * SongTagsListener for tag results; with no pending item the progress dialog is removed and an
     * error toast shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            showTrackInfoText();
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Load the stream metadata, unless the same URI failed
                    // before.

                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;

                        MetadataLoader.Listener listener = new MetadataLoader.Listener()
                        {
                            @Override
                            public void onMetadataReceived(Object result)
                            {
                                showTrackInfo(item, (result instanceof TrackInfo)? (TrackInfo) result: null);
                            }

                            @Override
                            public void onError()
                            {
                                // Remembering the failed URI lets the next request for the same
                                // stream skip straight to the empty result.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        };

                        MetadataLoader task = new MetadataLoader(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    // A stream that failed last time shows its title alone without a new request.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                trackInfoItem = item;

                InfoLoader.Listener listener = new InfoLoader.Listener()
                {
                    @Override
                    public void onInfoReceived(Object result)
                    {
                        // Tag results go to SongTagsListener; anything else goes through
                        // showTrackInfo, where a result that is not a TrackInfo becomes null.
                        if (result instanceof TrackInfoResult)
                            new SongTagsListener(Audio541217.this, item).onResult((TrackInfoResult) result);
                        else
                            showTrackInfo(item, (result instanceof TrackInfo)? (TrackInfo) result: null);
                    }

                    @Override
                    public void onError()
                    {
                        showTrackInfo(item, null);
                    }
                };

                if (item.isAsset())
                {
                    AssetLoader task = new AssetLoader(listener);
                    trackInfoTask = task;

                    try
                    {
                        String fileName = item.uri;
                        // A restored dialog may be prepared before the playlist is loaded again.
                        String subfolder = (playlist != null)? playlist.folder: null;
                        // Assets in a playlist subfolder are opened as folder/name; for example
                        // folder music and name a.mp3 open music/a.mp3.
                        String path = (subfolder != null && !"".equals(subfolder))?
                            subfolder + "/" + fileName:
                            fileName;

                        task.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException io)
                    {
                        // A missing asset still ends the lookup: the pending state is cleared and
                        // showTrackInfo, posted to the handler, shows the title alone.
                        io.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteLoader task = new RemoteLoader(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }

            // No item to look up: the progress dialog is removed and an error shown, posted so it
            // runs after this preparation has finished.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio541217.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; repeat starts from the off entry and switches for ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the Shuffle menu item that matches the current playlist mode

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                MenuItem modeItem = submenu.findItem((getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)?
                    R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Check the Repeat menu item that matches the current repeat mode

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int resId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = submenu.findItem(resId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestStorageThenSetSound; a grant
     * continues with setAsSound for the pending track, while a denial or an empty result, as after
     * an interrupted prompt, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Storage permission was granted. Resume setting the
                    // ringtone.

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Storage permission was granted. Resume setting the
                    // notification sound.

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Storage permission was granted. Resume setting the
                    // alarm sound.

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * An expanded playlist is expanded again. A saved one is reloaded if it is at most a day
     * old. Any other status leaves the current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Audio541217_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework asked for a non-configuration instance; onPause clears the
        // mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending lookup item, the failed stream URI, the
     * dialog texts and scroll offset, the refresh-action flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The offset is read from the live view only while the dialog shows; otherwise
                // none is written and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is in flight, binds the cache service,
     * registers the three local receivers if not yet registered, and redraws the player; the
     * service connections then reconcile the playlists when they arrive.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackPreference = PodcastPreferences.getPlaybackPreference(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action serves only for binding: bindService with BIND_AUTO_CREATE creates
            // the service if needed but does not pass the intent to onStartCommand.
            Intent intent = new Intent("com.Wellano.newsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Wellano.newsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            Intent intent = new Intent("com.Wellano.newsongs.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Wellano.newsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Wellano.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Wellano.newsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Wellano.newsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Wellano.newsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Wellano.newsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Wellano.newsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * looks them up again; the refresh progress is collapsed too.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio541217_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * A toolbar color of -1 means no swatch, so the controls keep their background;
     * applyThemeColors still runs, falling back on the theme when the window color is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor)
    {
        // Use the swatch color as background of the music controls if there
        // is one, then recolor the controls.

        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(windowColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it to the service and redraw the list; LOADED also
     * saves it and refreshes the player panel. NOT_LOADED starts an expansion, and an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service with no playlist also counts as a match.
                boolean playlistsMatch = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));

                // Keep the existing repeat and playlist modes.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio541217_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncWithService(playlist);
                    refreshList();
                    updateIndicators();
                    // Saves the list as adjusted with the stored modes.
                    savePlaylist();

                    // If the currently playing playlist is the same as
                    // this activity's playlist, push the changes to
                    // the service.

                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by expansion, which shows refresh
                // progress until it ends.
                expandPlaylist();
                return;
            }

            if ("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistsMatch = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio541217_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncWithService(playlist);
                    refreshList();
                    updateIndicators();

                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            if ("com.Wellano.newsongs.Audio541217.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.Wellano.newsongs.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors service events in the player panel, only while the bound service plays this
     * playlist. STATE_CHANGED sets the buttons, blinking and progress for the new state and
     * redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the currently bound audio service is not playing this
            // playlist, ignore the event.

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.Wellano.newsongs.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.Wellano.newsongs.extra.STATE");

                // valueOf throws when the STATE extra is missing or is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player blanks a real title but leaves the no_track placeholder
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.Wellano.newsongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.Wellano.newsongs.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.Wellano.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.Wellano.newsongs.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    // While stopped, new text is shown only if the title still reads no_track;
                    // otherwise the title is blanked, matching the Stopped case above.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                }

                setTrackTitle(message);
                return;
            }

            if ("com.Wellano.newsongs.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.Wellano.newsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry on a background thread: entries whose file is
     * gone or whose storage is unmounted lose their flag or status, queued items start downloading
     * over Wi-Fi, stale PLAYING or STREAMING marks become STOPPED, and the item the service plays
     * gets PLAYING, STREAMING or PAUSED. It returns whether anything changed so onPostExecute
     * redraws the rows once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the creator before execute; the task reads the activity's playlist and both
         * services through it.
         */
        Audio541217 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Updates the cache status of the items in the current playlist.

            Playlist currentPlaylist = activity.playlist;
            boolean update = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // If the storage device is not mounted, the cached files on
                // it are unavailable.

                String mountedState = Environment.getExternalStorageState();

                boolean storageAvailable =
                    Environment.MEDIA_MOUNTED.equals(mountedState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(mountedState);

                boolean wifiAvailable = ConnectivityUtil.isWifiConnected();

                if (activity.audioService != null)
                {
                    // playing means the service holds this playlist; only then is its current item
                    // compared with the rows.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When another playlist plays, AudioItem.empty() is the playing item, and
                    // isPlayingItem also requires both URIs to be non-null.
                    AudioItem playingItem = playing?
                        activity.audioService.getCurrentItem():
                        AudioItem.empty();

                    int count = activity.playlist.getCount();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        // URIs are compared after normalizeUri and ignoring case.
                        boolean isPlayingItem = playingItem != null &&
                            item.uri != null &&
                            playingItem.uri != null &&
                            AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));

                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // An entry marked as on external storage keeps the mark only while
                            // storage is mounted and its file exists.
                            if (cacheItem.onExternalStorage)
                            {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    update = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A downloaded entry not yet marked gets the mark when its file
                                // exists and otherwise drops back to NONE; either way the rows are
                                // redrawn.
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                update = true;
                            }

                            CacheItem.Status itemStatus = cacheItem.status;

                            // Queued downloads start only over Wi-Fi, and only for downloadable
                            // items that are not live streams.
                            if (wifiAvailable &&
                                itemStatus == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadItem(item.uri);
                            }
                            else if ((itemStatus == CacheItem.Status.PLAYING ||
                                      itemStatus == CacheItem.Status.STREAMING) &&
                                     (!playing || !isPlayingItem))
                            {
                                // A row still marked as playing or streaming while it is not the
                                // service's current item is set to STOPPED.
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                update = true;
                            }
                        }

                        if (playing && isPlayingItem)
                        {
                            CacheItem.Status status;

                            if (activity.audioService.isPlaying())
                            {
                                status = activity.audioService.isStreaming()?
                                    CacheItem.Status.STREAMING:
                                    CacheItem.Status.PLAYING;
                            }
                            else
                            {
                                // A service that is neither playing nor paused leaves the row's
                                // status as set above.
                                if (!activity.audioService.isPaused())
                                    continue;
                                status = CacheItem.Status.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(fromUri, status);
                            update = true;
                        }
                    }
                }
                else
                {
                    // There is no audio service. Only check whether the
                    // cached files are still present.

                    int count = activity.playlist.getCount();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;

                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.onExternalStorage)
                            {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setItemFlag(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;

                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                            }
                            update = true;
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean update)
        {
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && update && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
