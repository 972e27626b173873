/*
 * A background IntentService that loads a playlist from an app-private file, expands the current
 * playlist with tracks from string-array resources, and saves it back, handling one intent at a
 * time on its worker thread. The latest playlist is kept in a static field that outlives the
 * service instance. Each step's status is committed to SharedPreferences so other components can
 * poll it through readStatus and the is* helpers. Results go out as local broadcasts, and loads
 * and expansions are also pushed to AudioService. Cancel intents are caught in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks after each step.
 */
package com.Wellano.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio541217_PlaylistManager extends IntentService
{
    /**
     * The SharedPreferences file name; it holds a single key, PREF_STATUS.
     */
    private static final String ALL_STATS_PREFS = "com.Wellano.newsongs.Audio541217.PlaylistManager";
    /**
     * Shared by every action and broadcast name; getActionPrefix exposes it so receivers can build
     * their filters.
     */
    private static final String ACTION_PREFIX = "com.Wellano.newsongs.Audio541217.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_MAX_AGE = "com.Wellano.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Wellano.newsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Wellano.newsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Wellano.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Wellano.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.Wellano.newsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.Wellano.newsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.Wellano.newsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Wellano.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_STATUS = "STATUS";
	/**
	 * Replaced only by a successful load or expansion. Saving and expanding read it, and the
	 * static accessors let other classes read it or replace it.
	 */
	private static Playlist currentPlaylist;	
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing here resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * An in-memory copy of the last status written by saveStatus; it is sent in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status;
	/**
	 * Used for both loading and saving, and replaced by a new Serializer for each operation, so a
	 * cancel reaches only the current one.
	 */
	private volatile Playlist.Serializer playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Returns UNKNOWN when the key has never been written. A stored name that matches no constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(final ContextWrapper container)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        
        final SharedPreferences prefs = container.getSharedPreferences(ALL_STATS_PREFS, MODE_PRIVATE);
        
        if(prefs != null)
        {
            if(prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return(status);
    }
    
    public static String getActionPrefix()
    {
        return(ACTION_PREFIX);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return(currentPlaylist);
    }
    
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper container)
    {
        boolean loading = false;
        final PlaylistStatus status = readStatus(container);
        
        if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
            loading = true;
        
        return(loading);
    }
    
    
    static boolean isExpanding(final ContextWrapper container)
    {
        boolean expanding = false;
        final PlaylistStatus status = readStatus(container);
        
        if(status == PlaylistStatus.EXPANDING)
            expanding = true;
        
        return(expanding);
    }
    
    
    static boolean isSaving(final ContextWrapper container)
    {
        boolean saving = false;
        final PlaylistStatus status = readStatus(container);
        
        if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
            saving = true;
        
        return(saving);
    }
    
    
    /**
     * A max age of 0 accepts a saved file of any age. Without this extra, onHandleIntent defaults
     * to a day.
     */
    static Intent loadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio541217_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        
        return(intent);
    }
    
    
    /**
     * The name is used for the worker thread. The in-memory status starts as UNKNOWN, and the
     * stored one is untouched until saveStatus runs.
     */
    public Audio541217_PlaylistManager()
    {
        super("Audio541217_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
    }
	
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Must be set before any intent is handled, since every outcome path broadcasts through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy()
    {
        // A serializer that is still loading or saving is marked cancelled, unless the status says
        // a save is running. A pending or running expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null)
				if((playlistLoader.state == Playlist.Serializer.State.LOADING) ||
				   (playlistLoader.state == Playlist.Serializer.State.SAVING))
                    playlistLoader.state = Playlist.Serializer.State.CANCELLED;
        }
        
        if(playlistExpander != null)
            if((playlistExpander.state == Playlist.Expander.State.PENDING) ||
               (playlistExpander.state == Playlist.Expander.State.RUNNING))
                playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
		// Stays null unless a load or an expansion produces a playlist.
		Playlist playlist = null;
		
        if(intent != null)
        {
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action))
            {
                // Written before any work so that isLoading reports true while the load runs.
                saveStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; loadIntent passes 0 so that any age is accepted.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                
                
                // A null or empty filename fails right away with ERROR_LOADING, and no serializer
                // is created.
                if((filename != null) && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                else
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				
                // A cancel can come from the flag, the loader or the expander. When the load gave
                // no playlist, the not-loaded broadcast carries the status loadPlaylist saved,
                // such as NOT_FOUND or STALE.
                if(!cancelled && 
				   ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                   ((playlistExpander == null) || !playlistExpander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
						final Intent broadcastIntent = new Intent();
						
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // This runs even if loadPlaylist already built a playlist and passed it to
                    // AudioService. The status is overwritten, and the static field keeps its
                    // previous playlist.
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                saveStatus(PlaylistStatus.EXPANDING);
                
                // This local shadows the static field, so the expansion works on one snapshot.
                // AudioService and the field both get the expanded one.
                final Playlist currentPlaylist = Audio541217_PlaylistManager.currentPlaylist;
                
                if(currentPlaylist != null)
                {
                    final String expandedPlaylistId = currentPlaylist.id;
                    
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and if
                    // the extra is true, savePlaylist then rejects the null and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
                    // A cancel that came before expansion starts stops here, before any resources
                    // are read.
                    if(cancelled)
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);	
                        return;
                    }

					final Resources resources = getResources();
					
					if(resources != null)
					{
						// The expander starts from the snapshot's id, name and four track lists.
						// It is then given the four resource arrays, and build() produces the new
						// playlist.
						playlistExpander = new Playlist.Expander(currentPlaylist.id,
														  currentPlaylist.name);
						
						final String[] files = resources.getStringArray(filesResId);
						final String[] names = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						playlistExpander.files = currentPlaylist.files;
						playlistExpander.descriptions = currentPlaylist.descriptions;
						playlistExpander.titles = currentPlaylist.titles;
						playlistExpander.trackTypes = currentPlaylist.trackTypes;
						
						playlist = playlistExpander.expand(files, names, descriptions, trackTypes).build();
					}
					
                    // Cancellation is checked after expansion and wins over a playlist that was
                    // built.
                    if((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    else if(playlist != null)
                    {
                        // AudioService gets the expanded playlist before the broadcast is sent and
                        // before the static field is replaced.
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
						
						Intent broadcastIntent = null;
						
                        if(playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio541217_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        
                        // Saving comes after the broadcast, so the status moves on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                saveStatus(PlaylistStatus.SAVING);
                
                // If no playlist is current, savePlaylist rejects the null and reports
                // ERROR_SAVING.
                final Playlist playlistToSave = Audio541217_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlistToSave, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }
    
    
    /**
     * Runs on the main thread before an intent is queued, so a cancel can reach the job the worker
     * is running now. The cancel intent is still passed to super and queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
				
				if(playlistLoader != null)
					playlistLoader.state = Playlist.Serializer.State.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
				
                // Stopping the service leads to onDestroy, which cancels whatever is still marked
                // active.
                stopSelf();
            }
        }
        
        return(super.onStartCommand(intent, flags, startId));
    }
    
    
    /**
     * The in-memory copy is updated first. commit() writes synchronously, so a poller sees the new
     * value as soon as this returns.
     */
    private void saveStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
		
        final SharedPreferences prefs = getSharedPreferences(ALL_STATS_PREFS, MODE_PRIVATE);
		
        if(prefs != null)
        {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
            if(prefsEditor != null)
            {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }
    
    
    /**
     * Filename and playlist id are added only when non-null. The status sent is the one saveStatus
     * most recently recorded.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
		
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    
    /**
     * Returns the playlist only when it is fresh. NOT_FOUND, STALE and ERROR_LOADING lead to null,
     * and so does a cancelled or FAILED serializer, which leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.Serializer();
        
        try
        {
            // The time is taken before reading. Example: with a one-day limit of 86,400,000 ms, a
            // file saved two hours earlier has age 7,200,000 and is FRESH. A timestamp in the
            // future gives a negative age and counts as STALE unless the limit is 0 or less.
            long now = System.currentTimeMillis();
			
            playlistLoader.load(this, filename);
           
		    
            if(!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.Serializer.State.FAILED))
            {
                long age = now - playlistLoader.timestamp;
                
                // A max age of zero or less accepts a saved playlist of any age.
                if((maxAgeMilliseconds <= 0L) || ((age >= 0L) && (age <= maxAgeMilliseconds)))
                {
                    // AudioService gets the playlist here, before the caller decides whether to
                    // broadcast it.
                    playlist = new Playlist(playlistLoader, this);
                    saveStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);   
                }
                else saveStatus(PlaylistStatus.STALE);
            }
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so its catch has to come first
            // to map to NOT_FOUND and not ERROR_LOADING.
            saveStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return(playlist);
    }
    
    
    /**
     * Writes the playlist to an app-private file through a new Serializer. Success gives SAVED and
     * a saved broadcast; a null playlist, a null or empty filename, or any I/O failure gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean saved = false;
        
        if((playlist != null) && (filename != null) && !"".equals(filename))
        {
            saveStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Serializer(playlist);
            
            try
            {
				DataOutputStream stream = null;
				
                // Marked SAVING so that onDestroy and cancel requests can see a write is under
                // way.
                playlistLoader.state = Playlist.Serializer.State.SAVING;
                
                try
                {
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistLoader.write(stream);
                    playlistLoader.state = Playlist.Serializer.State.DONE;
                }
                catch(IOException e)
                {
                    playlistLoader.state = Playlist.Serializer.State.FAILED;
                    // Rethrown to the outer catch, which leaves saved false. The finally block
                    // still flushes and closes the stream, closing it even when the flush
                    // fails, and an exception from those also reaches the outer catch.
                    throw e;
                }
                finally
                {
                    if(stream != null)
                    {
                        try
                        {
                            stream.flush();
                        }
                        finally
                        {
                            stream.close();
                        }
                    }
                }
                
                // Reached only after writing, flushing and closing have all finished without an
                // exception.
                saveStatus(PlaylistStatus.SAVED);
                saved = true;
                
                Intent intent = new Intent();
                
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(intent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        // Covers both rejected input and an I/O failure, since saved is set true only after a full
        // write.
        if(!saved)
        {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
