/*
 * Runs one MediaPlayer for the current playlist and keeps the state Stopped, Preparing, Playing or
 * Paused, copied into the playlist's playerState. Commands come as start intents through
 * onStartCommand or as calls on the bound service, and every change goes out as a local broadcast.
 * A PLAY for a playlist the service does not hold stores the track index and sends the caller's
 * load intent, and the playlist manager later calls onPlaylistLoaded, which hands over the list on
 * the main thread. Each track gets a new player that is prepared in the background, and onPrepared
 * and onCompletion drive the next step.
 */
package com.Wellano.newsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: a song in the assets from the playlist's
 * folder, a remote song or a live stream from its address. It is driven by PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents and by bound calls, and tells of each change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    enum PlayerState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.Wellano.newsongs.audio.action.";
    private static final String BROADCAST_PREFIX = "com.Wellano.newsongs.broadcast.";
    private static final String EXTRA_PREFIX = "com.Wellano.newsongs.extra.";

    /**
     * The running service, for the playlist manager's calls.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds.
     */
    int startPosition;
    /**
     * play resets this to true, while NEXT, PREVIOUS and track completion keep whatever value it
     * holds.
     */
    private boolean autoPlay = true;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until the next release. It guards every call that needs a prepared
     * player.
     */
    private boolean prepared;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the manager's worker-thread calls change service state only on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A PLAY for a playlist the service does not hold waits here until the manager loads it.
     */
    private String waitingPlaylistId;
    /**
     * -1 means no track was asked for, which play takes as the current or first track.
     */
    private int waitingTrackIndex = -1;
    private PendingIntent waitingLoadIntent;

    /**
     * Called by the playlist manager on its worker thread. A service waiting for this playlist
     * takes it and plays the waiting track.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // Read once into a local, so the posted task works on the service that was running at this
        // moment.
        final AudioService service = instance;
        if (service != null && loaded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // A list for another playlist, or one that arrives after the wait was cleared,
                    // is ignored.
                    if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId))
                    {
                        // The wait is cleared before playing, so the same list arriving again
                        // doesn't restart the track.
                        service.waitingPlaylistId = null;
                        service.waitingLoadIntent = null;
                        service.setPlaylist(loaded);
                        service.play(service.waitingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager on its worker thread. The manager saves the expanded list next,
     * so a service waiting for it sends its load intent again.
     */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        final AudioService service = instance;
        if (service != null && expanded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (expanded.id != null && expanded.id.equals(service.waitingPlaylistId))
                        service.sendLoadIntent();
                }
            });
        }
    }

    String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set on creation so the static callbacks above can reach the service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a ServiceBinder around this instance to call its methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only when it still points to this service, so a newer instance that replaced it
        // stays reachable.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * START only binds. PLAY with a track index plays that track; without one, or with the index of
     * the paused track, it resumes a paused track, else plays the current one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null)? intent.getAction(): null;

        if (getPlayAction().equals(action))
        {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);

            // For example, PLAY for playlist B while A is held, with a load intent, waits for B.
            // The same PLAY for A, or one without a load intent, is handled at once.
            if (playlistId != null && loadIntent != null &&
                (playlist == null || !playlistId.equals(playlist.id)))
            {
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                waitingLoadIntent = loadIntent;
                sendLoadIntent();
            }
            else if (state == PlayerState.Paused &&
                (!intent.hasExtra(EXTRA_PREFIX + "TRACK_INDEX") || index == playlist.getCurrentIndex()))
                resume();
            else
                play(index);
        }
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
        {
            // next returns -1 when there is no track to move to, and then playback stays as it is.
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL) != -1)
                playCurrent();
        }
        else if (getPreviousAction().equals(action))
        {
            // When there is no earlier track, or no playlist, PREVIOUS seeks the current track
            // back to its start.
            if (playlist != null && playlist.previous() != -1)
                playCurrent();
            else
                seekTo(0);
        }

        // Not sticky: once killed, the service is not restarted until another intent starts it.
        return START_NOT_STICKY;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The new list takes the current state at once, so its playerState is right even before
        // the next change.
        if (playlist != null)
            playlist.playerState = state;
    }

    /**
     * Whether a prepared track starts by itself. PLAY sets it, since it asks for playing.
     */
    void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    PlayerState getPlayerState()
    {
        return state;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    int getCurrentPosition()
    {
        // Gives -1 until the player is prepared, since an unprepared player has no position to
        // report.
        return prepared? player.getCurrentPosition(): -1;
    }

    int getDuration()
    {
        return prepared? player.getDuration(): -1;
    }

    boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    boolean isPrepared()
    {
        return prepared;
    }

    /**
     * Playing a remote address.
     */
    boolean isStreaming()
    {
        // A paused remote track still counts, and only Stopped ends streaming.
        return currentItem != null && currentItem.isRemote() && state != PlayerState.Stopped;
    }

    String getNowPlayingText()
    {
        return (currentItem != null && currentItem.title != null)? currentItem.title: "";
    }

    void seekTo(int position)
    {
        // A seek before preparation is dropped, not queued, and no POSITION_CHANGED is sent.
        if (prepared)
        {
            player.seekTo(position);

            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null)? playlist.repeatMode: Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getShuffleMode()
    {
        return (playlist != null)? playlist.playlistMode: Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the current track (the first when there is none) for an index
     * outside the list.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;

        // An explicit play always starts the track once it is ready, undoing an earlier
        // setAutoPlay(false).
        autoPlay = true;
        playlist.setCurrentIndex(index);
        // A current index of -1 here means no track is selected, so next chooses one.
        if (playlist.getCurrentIndex() == -1)
            playlist.next(Playlist.Advance.MANUAL);
        playCurrent();
    }

    private void playCurrent()
    {
        AudioItem item = (playlist != null)? playlist.getCurrentItem(): null;
        if (item == null)
            return;

        // The old player is released first, so only one player is held at a time and prepared
        // stays false until the new one is ready.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try
        {
            if (item.isRemote())
                player.setDataSource(item.uri);
            else
            {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder: folder songs and uri a.mp3
                // open songs/a.mp3, and a null or empty folder opens the uri as it is.
                AssetFileDescriptor file = getAssets().openFd((folder != null && folder.length() > 0)?
                    folder + "/" + item.uri:
                    item.uri);
                // openFd gives a slice of the packed assets, so the offset and length have to be
                // passed along with the descriptor.
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            }

            // The state goes to Preparing before the text and track-change broadcasts, so
            // listeners reacting to TRACK_CHANGED already see Preparing.
            setState(PlayerState.Preparing);
            Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
            broadcastManager.sendBroadcast(intent);
            broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));

            // Preparation runs in the background and continues in onPrepared or onError.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A bad address or a missing asset ends in fail, which stops playback and broadcasts
            // ERROR.
            fail(e.toString());
        }
    }

    private void resume()
    {
        // Resuming before preparation does nothing; the track still starts when it is ready if
        // autoPlay is set.
        if (prepared)
        {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause()
    {
        // Only a playing track pauses, so a pause during Preparing is dropped.
        if (state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        // Stopping drops the player entirely, so a later PLAY prepares the track again from
        // scratch.
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer()
    {
        // Cleared first, so position and duration queries return -1 from here on.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void sendLoadIntent()
    {
        try
        {
            waitingLoadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled load intent ends the wait, so onPlaylistLoaded ignores any list that
            // still arrives.
            waitingPlaylistId = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        // Only a positive startPosition seeks, and zero starts at the beginning.
        if (startPosition > 0)
            mediaPlayer.seekTo(startPosition);

        if (autoPlay)
        {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
        else
            setState(PlayerState.Paused);
    }

    /**
     * Moves on by the playlist's rules: ONE_TRACK plays the track again, ALL_TRACKS wraps, OFF
     * stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // AUTOMATIC lets the playlist apply its repeat mode, and -1 means the list is done, so
        // playback stops.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC) != -1)
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void fail(String message)
    {
        // The failing player is released and the state set to Stopped before ERROR goes out, so
        // listeners see a stopped service.
        releasePlayer();
        setState(PlayerState.Stopped);

        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        // The playlist's copy is kept in step, so code that reads playlist.playerState sees the
        // same state.
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receiver filters must list the default category, since every category of the intent has
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
