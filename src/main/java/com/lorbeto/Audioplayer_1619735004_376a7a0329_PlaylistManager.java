package com.lorbeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save jobs one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Each status change is also written to SharedPreferences, so
 * other components can query it through the static is... methods.
 */
public class Audioplayer_1619735004_376a7a0329_PlaylistManager extends IntentService 
{
	static final String ACTION_LOAD = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.lorbeto.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lorbeto.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.lorbeto.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.lorbeto.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.lorbeto.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.lorbeto.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String KEY_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is static, so the playlist outlives this service instance and is shared with every
	 * caller of getLoadedPlaylist and setLoadedPlaylist in the process.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent with no max-age
	 * extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String file)
	{
		Intent loadIntent = new Intent(
				Audioplayer_1619735004_376a7a0329_PlaylistManager.ACTION_LOAD,
				null, context, Audioplayer_1619735004_376a7a0329_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, file);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader is cancelled
	 * or has failed, leaving the reason in status. The playlist is handed to AudioService only on
	 * success.
	 */
	private Playlist loadPlaylist(String file, long maxAge)
	{
		Playlist playlist = null;
		
		// instantiate the loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// check whether the playlist file exists and
			// whether it has been modified recently
			try
			{
				long currentTime = System.currentTimeMillis();
				// read the file and its timestamp
				loader.load(this, file);
				// make sure the loader was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// if max-age is specified ...
					long ageMillis =  currentTime - loader.timestamp;
					
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// maxAge 86,400,000 (24h), a file modified 25h ago has age 90,000,000 and
					// becomes STALE.
					if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge))
					{	// ... and the file is older than max-age,
						// change status and return null
						setStatus(PlaylistStatus.STALE);
					}
					else
					{	// otherwise load the playlist
						// from file
						playlist = loader.build(this);
						// set status and broadcast intent
						setStatus(PlaylistStatus.FRESH);
						// pass the playlist to the media service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{	// the file holds no playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// set status and proceed
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    // static accessor methods
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	// Returns UNKNOWN if nothing has been stored yet. The stored text must be a PlaylistStatus
    	// constant name, since valueOf throws on anything else.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // retrieve status from SharedPreferences  
    	SharedPreferences prefs = context.getSharedPreferences(
        		PREFS_NAME,
        		Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audioplayer_1619735004_376a7a0329_PlaylistManager.KEY_STATUS))
        	status = PlaylistStatus.valueOf(prefs.getString(
        			Audioplayer_1619735004_376a7a0329_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        
    	return status;        	
    }
    
    /**
     * This is the common start of every ACTION_ string above. The EXTRA_ keys use a different
     * prefix and do not match it.
     */
    public static String getActionPrefix()
    {
    	return "com.lorbeto.Audioplayer_1619735004_376a7a0329.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
	
    /**
     * A null or empty output file, or an IOException, ends in ERROR_SAVING plus an error
     * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String outputFile)
    {
		if (playlist != null && outputFile != null && !"".equals(outputFile))
		{
			setStatus(PlaylistStatus.SAVING);
			// create playlist loader and write to file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, outputFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(outputFile);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFile, null);
    }

    /**
     * Every change is committed synchronously, so a readStatus call right afterwards sees it.
     */
    private void setStatus(PlaylistStatus s)
    {
    	status = s;
    	saveStatus(KEY_STATUS, s);
    }
    
	/**
	 * Broadcasts 'PLAYLIST_SAVED' intent
	 */
	private void broadcastPlaylistSaved(String outputFile)
	{
		Intent event = new Intent();
		event.setAction(ACTION_PLAYLIST_SAVED);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra(EXTRA_FILENAME, outputFile);
		broadcaster.sendBroadcast(event);
	}
	
    private void saveStatus(String key, PlaylistStatus value)
    {
        // store the value in SharedPreferences  
        SharedPreferences prefs = getSharedPreferences(
        		PREFS_NAME,
        		Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(key, value.name());
    			editor.commit();
    		}
    	}
    }

    private void broadcastError(String playlistFile, String playlistId)
    {
    	Intent event = new Intent();
    	event.setAction(ACTION_ERROR);
    	event.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status is read from the field, so callers must call setStatus before this method.
    	event.putExtra(EXTRA_STATUS, status.name());
    	// if we have an associated file, add it to the event
    	if (playlistFile != null)
    		event.putExtra(EXTRA_FILENAME, playlistFile);
    	// if we have an associated playlist, add its id
    	if (playlistId != null)
    		event.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    	broadcaster.sendBroadcast(event);
    }
    	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
    
	static boolean isExpanding(ContextWrapper context)
	{
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving, since an EXPAND job can end
    	// by saving.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Overrides
	 */
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent reaches onHandleIntent, because every result is passed to it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a still-active loader unless the status is SAVING, so a running save can finish. An
	 * active expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// if a thread is still loading, tell it to quit
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
            loader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// if a thread is still running, tell it to quit
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action, file;
		long maxAge;
		
		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
	    		setStatus(PlaylistStatus.LOADING);
				// The filename and max-age extras are read next. A missing max-age means 24h
				// (86,400,000 ms), while 0 or less accepts a file of any age.
				file = intent.getStringExtra(EXTRA_FILENAME);
				// get max-age for file
				maxAge = intent.getLongExtra(Audioplayer_1619735004_376a7a0329_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	 // default: 24h
				Playlist playlist = null;

				// make sure we have a file name
				if (file == null || "".equals(file))
				{
			   		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(file, null);
		    		return;
				}
				
				// try to load the playlist (may return null
				// if the threads are interrupted)
				playlist = loadPlaylist(file, maxAge);

				// if the threads are interrupted, set status and exit
				if (cancelled ||
						(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Cancellation takes precedence over the result: even a loaded playlist gets
					// CANCELLED_LOADING and an error broadcast instead of PLAYLIST_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(file, null);
		    		return;
				}
				
				if (playlist != null)
				{	// broadcast event to inform the player
					if (playlist != null)
					{
						Intent loadedEvent = new Intent();
						loadedEvent.setAction(ACTION_PLAYLIST_LOADED);
						loadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the event is passed on, so receivers can fetch the
						// playlist through getLoadedPlaylist.
						Audioplayer_1619735004_376a7a0329_PlaylistManager.setLoadedPlaylist(playlist);
						loadedEvent.putExtra(EXTRA_FILENAME, file);
						loadedEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedEvent);
					}
				}
				else
				{	// broadcast event to inform the player
					Intent notLoadedEvent = new Intent();
					notLoadedEvent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedEvent.putExtra(EXTRA_STATUS, status.name());
					notLoadedEvent.putExtra(EXTRA_FILENAME, file);
					broadcaster.sendBroadcast(notLoadedEvent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// get the playlist
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null)
				{	// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
					return;
				}
	    		String playlistId = loadedPlaylist.id;
	    		// All four resource ids must be supplied, because 0 is not a valid resource id and
	    		// getStringArray throws Resources.NotFoundException for it.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name disables saving whatever the flag says. A null file name
				// leaves the decision to the flag, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveExpanded = !"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    	Playlist expandedPlaylist = null;

				if (cancelled)
				{	// set status and inform the player
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
		    		return;
				}
		    	else if (loadedPlaylist != null)
		    	{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// copy the playlist's details
							expander.description = loadedPlaylist.description;
							expander.tags = loadedPlaylist.tags;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.source = loadedPlaylist.source;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
		    	}
		    	
				// This is checked after build() returns, so a cancel that arrives during
				// expansion discards the result.
				if ((expander != null && expander.isCancelled()))
				{	// setStatus and quit
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{	// setStatus and broadcast completion
					setStatus(PlaylistStatus.EXPANDED);

					// pass the expanded playlist to the media service
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// broadcast event to inform the player
					if (expandedPlaylist != null)
					{
						Intent expandedEvent = new Intent();
						expandedEvent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one before the event, so
						// getLoadedPlaylist returns it from then on, including for a later
						// ACTION_SAVE.
						Audioplayer_1619735004_376a7a0329_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						expandedEvent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedEvent);
					}
					
					// if we are to save the expanded playlist
					if (saveExpanded)
						savePlaylist(expandedPlaylist, saveFile);
				}
				else
				{	// setStatus and quit
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1619735004_376a7a0329_PlaylistManager.getLoadedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives. onHandleIntent would only see it after the current job finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
			cancelled = true;
			
			// if a thread is still loading, tell it to quit
			if (loader != null)
			{
	            loader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
            
			// if a thread is still running, tell it to quit
			if (expander != null)
            	expander.cancel();
			// quit the service
            stopSelf();
        }
		
		// super still queues the cancel intent, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
    public Audioplayer_1619735004_376a7a0329_PlaylistManager()
    {
        // This name is given to the IntentService worker thread.
        super("Audioplayer_1619735004_376a7a0329_PlaylistManager");
    }
}
