/*
 * Runs playlist work (loading from a file, expanding with string-array resources, saving, and
 * cancelling) on the IntentService worker thread, which handles queued intents one at a time. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * query methods can report progress to other components without a service instance. Results go out
 * as local broadcasts, and the static loadedPlaylist carries a loaded or expanded playlist into
 * later EXPAND and SAVE requests. Cancellation is handled in onStartCommand on the main thread, so
 * it can reach a loader or expander that is already running on the worker.
 */
package com.lorbeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1619735003_eaf595318a_PlaylistManager extends IntentService {
	static final String LOAD_ACTION = "com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.action.LOAD";
	static final String EXPAND_ACTION = "com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION = "com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.action.SAVE";
    static final String CANCEL_ACTION = "com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.action.CANCEL";

    /**
     * Static, so it outlives each service instance. It is written by the loaded and expanded
     * broadcasts and by setLoadedPlaylist, and read by the EXPAND and SAVE actions.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing in this class
     * resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for a load, but savePlaylist replaces it with a loader wrapping the
     * playlist being saved, which is why onDestroy checks status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1619735003_eaf595318a_PlaylistManager() {
        super("Audioplayer_1619735003_eaf595318a_PlaylistManager");
    }
    
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, c, Audioplayer_1619735003_eaf595318a_PlaylistManager.class);
        intent.putExtra("com.lorbeto.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAge > 0), so a
        // file of any age is accepted; an intent without this extra gets 24 hours (86,400,000 ms)
        // instead.
        intent.putExtra("com.lorbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return (intent);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus st = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = cw.getSharedPreferences("com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return(st);
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);

    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);

    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Action constants extend this prefix with "action." and broadcast actions extend it with
     * "broadcast.".
     */
    public static String getActionPrefix() {
    	return("com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.");
    }
    
    @Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
        // While saving, loader is the save loader, so it is left alone. Otherwise a pending or
        // running load is marked CANCELLED by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.lorbeto.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.lorbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

            // An empty or missing filename fails before any loader is created, so the error
            // broadcast carries ERROR_LOADING.
            if ((filename == null) || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);

            	broadcastError(filename, null);
            	
            	return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAge);
            
            // Any of the three cancel signals overrides whatever status loadPlaylist set and
            // replaces it with CANCELLED_LOADING. When nothing was cancelled, a null playlist
            // yields the not-loaded broadcast, which carries the status loadPlaylist left (STALE,
            // NOT_FOUND or ERROR_LOADING).
            if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
            	if (playlist != null) {
            		broadcastPlaylistLoaded(playlist, filename);
            	} else {
            		broadcastPlaylistNotLoaded(filename);
            	}
            } else {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);

            	broadcastError(filename, null);
            }
        } else if (EXPAND_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

        	Playlist playlist = null;
        	Playlist expandedPlaylist = null;
        	String playlistId = null;
            Resources currentRes;

        	// Expansion works only on a playlist already stored by a load, an earlier expansion or
        	// setLoadedPlaylist; without one it ends with ERROR_EXPANDING and no filename or id.
        	playlist = loadedPlaylist;
        	if (playlist != null) {
        		playlistId = playlist.id;
        		// Missing extras default to 0, which is not a valid resource id, so callers must
        		// supply all four array ids.
        		int filesResId = intent.getIntExtra("com.lorbeto.PlaylistManager.extra.FILES_RES_ID", 0);
        		int titlesResId = intent.getIntExtra("com.lorbeto.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsResId = intent.getIntExtra("com.lorbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int trackTypesResId = intent.getIntExtra("com.lorbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		String filename = intent.getStringExtra("com.lorbeto.PlaylistManager.extra.FILENAME");
        		// A null filename passes the empty-string test. In that case saveAfterExpand
        		// follows the boolean extra, and savePlaylist then rejects the null name with
        		// ERROR_SAVING.
        		boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.lorbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        		// A cancel that arrived before this point stops the work before any expander is
        		// built.
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        			broadcastError(null, playlist.id);

        			return;
        		} else if ((playlist != null) && ((currentRes = getResources()) != null)) {
        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

        			if (expander != null) {
        				String[] files = currentRes.getStringArray(filesResId);
        				String[] titles = currentRes.getStringArray(titlesResId);
        				String[] descriptions = currentRes.getStringArray(descriptionsResId);
        				String[] trackTypes = currentRes.getStringArray(trackTypesResId);

        				// copy the playlist's details to the expander
        				expander.description = playlist.description;
        				// The expander is constructed from only the id and name, so the remaining
        				// metadata is copied across before building.
        				expander.tags = playlist.tags;
        				expander.imageUrl = playlist.imageUrl;
        				expander.source = playlist.source;
        				
        				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        			}
        		}

        		// A cancelled expander takes precedence over a null result, giving
        		// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        		if ((expander != null) && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        			broadcastError(null, playlistId);

        			return;
        		} else if (expandedPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);

        			broadcastError(null, playlistId);

        			return;
        		}

        		// EXPANDED is stored before AudioService is told and before the broadcast, and the
        		// broadcast replaces loadedPlaylist with the expanded copy.
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		AudioService.onPlaylistExpanded(expandedPlaylist);

        		if (expandedPlaylist != null) {
        			broadcastPlaylistExpanded(expandedPlaylist);
        		}

        		// The save runs within the same intent, so status moves from EXPANDED to SAVING
        		// and then to SAVED or ERROR_SAVING.
        		if (saveAfterExpand) {
        			savePlaylist(expandedPlaylist, filename);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);

        		broadcastError(null, null);
        		
        		return;
        	}
        } else if (SAVE_ACTION.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);

        	// Saves whatever loadedPlaylist currently holds; a null playlist or filename ends with
        	// ERROR_SAVING.
        	savePlaylist(loadedPlaylist, intent.getStringExtra("com.lorbeto.PlaylistManager.extra.FILENAME"));
        } else if (CANCEL_ACTION.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so it can flag work
            // already running on the worker. stopSelf() without a start id stops the service even
            // while other intents are still queued.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }
    
    /**
     * Returns null whenever no fresh playlist is built, and sets a status that explains why. The
     * time is read before load, so slow I/O does not add to the age. For example, now = 1,000,000
     * and timestamp = 900,000 give age 100,000, which is fresh under the 86,400,000 ms default. A
     * negative age, meaning a timestamp in the future, counts as stale. A cancelled loader leaves
     * the status at LOADING, and onHandleIntent then replaces it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
            		long age = (now - loader.timestamp);

            		if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            			setStatus(PlaylistStatus.STALE);

            			return(playlist);
            		}

            		playlist = loader.build(this);

            		setStatus(PlaylistStatus.FRESH);
            		
            		// AudioService receives the playlist here, before onHandleIntent broadcasts it
            		// and stores it as loadedPlaylist.
            		AudioService.onPlaylistLoaded(playlist);
            	} else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException efnf) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException eio) {
                eio.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }
    
    static Playlist getLoadedPlaylist() {
    	return(Audioplayer_1619735003_eaf595318a_PlaylistManager.loadedPlaylist);
    }
    
    /**
     * Lets other components seed or replace the playlist that later EXPAND and SAVE intents work
     * on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	Audioplayer_1619735003_eaf595318a_PlaylistManager.loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);

    		broadcastError(filename, null);
    		
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);

    	// The new loader replaces the loader field, so a later CANCEL or onDestroy acts on this
    	// save loader.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}

    	try {
    		loader.save(this, filename);
    		
    		setStatus(PlaylistStatus.SAVED);

    		broadcastPlaylistSaved(filename);
    	} catch (IOException ioe) {
    		ioe.printStackTrace();

    		setStatus(PlaylistStatus.ERROR_SAVING);

    		broadcastError(filename, null);
    	}
    }
    
    /**
     * The prefs editor uses commit, which writes synchronously, so once this returns, getStatus in
     * any component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	saveStatusPreference("STATUS", status);
    }
    
    private void saveStatusPreference(String name, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences("com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
        		prefsEditor.putString(name, status.name());
        		prefsEditor.commit();
        	}
        }
    }
    
    /**
     * Every error broadcast carries the current status name, which is how receivers tell load,
     * expand, save and cancel failures apart; the filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent error = new Intent();
        error.setAction("com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.lorbeto.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	error.putExtra("com.lorbeto.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	error.putExtra("com.lorbeto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
        	Intent intent = new Intent();
            intent.setAction("com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Besides notifying receivers, this is where a successful load becomes the shared
            // loadedPlaylist.
            loadedPlaylist = playlist;
            
            intent.putExtra("com.lorbeto.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.lorbeto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
        intent.setAction("com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells receivers why no playlist came back, for example STALE versus
        // NOT_FOUND.
        intent.putExtra("com.lorbeto.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.lorbeto.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
        	Intent intent = new Intent();
            intent.setAction("com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
            // version.
            loadedPlaylist = playlist;
            intent.putExtra("com.lorbeto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction("com.lorbeto.Audioplayer_1619735003_eaf595318a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the filename is sent; receivers read the result from the status or from
        // getLoadedPlaylist.
        intent.putExtra("com.lorbeto.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }
}
