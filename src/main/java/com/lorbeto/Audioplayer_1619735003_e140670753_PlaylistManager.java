/*
 * Runs playlist loading, saving and expansion as queued background work for the audio player, one
 * intent at a time on the IntentService worker thread. Callers send LOAD, SAVE or EXPAND intents,
 * and createLoadIntent builds a load request. Each handler records its progress through setStatus,
 * which keeps the status in a field and in shared preferences, so static helpers such as
 * isLoadingOrExpanding can query it from any context. Results go out as local broadcasts, and a
 * loaded or expanded playlist becomes the static current playlist that SAVE and EXPAND then work
 * on. CANCEL is caught in onStartCommand on the main thread, which flags the running loader or
 * expander through volatile fields.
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

public class Audioplayer_1619735003_e140670753_PlaylistManager extends IntentService {
    
    /**
     * Names the shared-preferences file that holds the persisted status, and is the root of every
     * action and broadcast name.
     */
    private static final String BASE_NAME = "com.lorbeto.Audioplayer_1619735003_e140670753.PlaylistManager";
    
    private static final String PREFIX = BASE_NAME+".";

    /**
     * Extra keys use a different root from actions and broadcasts; FILENAME_EXTRA and
     * PLAYLIST_SAVED_FILENAME_EXTRA both resolve to the same key, so a filename put under either
     * reads back under the other.
     */
    private static final String EXTRA_PREFIX = "com.lorbeto.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand before it is queued; the copy that later reaches onHandleIntent
     * does nothing.
     */
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";

    static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String PLAYLIST_SAVED_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";

    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";

    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";

    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    /**
     * Holds a long in milliseconds; zero or less accepts a playlist of any age, and when the extra
     * is absent onHandleIntent falls back to 86400000, one day.
     */
    static final String MAX_AGE_FOR_LOADING_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus persists the status name and from which readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Set from the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load or save and kept in a field so onStartCommand and onDestroy can cancel
     * it while the worker is inside it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives service instances and is shared within the process; broadcastLoaded
     * and broadcastExpanded replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast report its name,
     * while other components see the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1619735003_e140670753_PlaylistManager() {
        super("Audioplayer_1619735003_e140670753_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, final String filename)
    {
        // Targets this service explicitly, and a max age of 0 makes loadPlaylist accept the file
        // however old it is.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1619735003_e140670753_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_FOR_LOADING_EXTRA, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component without a
     * service instance; before any status has been written it sees UNKNOWN and returns false.
     */
    static boolean isExpanding(ContextWrapper service)
    {
        return readStatus(service) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper service)
    {
        PlaylistStatus whatStatus = readStatus(service);
        return whatStatus == PlaylistStatus.LOADING || whatStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper service)
    {
        PlaylistStatus whatStatus = readStatus(service);
        return whatStatus == PlaylistStatus.SAVING || whatStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so the write is not marked cancelled; the
        // expander is cancelled in any status if it is still running or pending.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread one intent at a time, so load, save and expand never overlap;
        // an unknown action falls through with no status change.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_FOR_LOADING_EXTRA, 86400000L);
                Playlist loadedPlaylist = null;
                // A null or empty filename is rejected before any loader is created, and the error
                // broadcast then carries ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns; a cancelled loader leaves the status at
                // LOADING, so this step turns it into CANCELLED_LOADING, and a cancelled expander
                // left from an earlier EXPAND in this instance also counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;                        
                }
                if (loadedPlaylist != null)
                {
                    broadcastLoaded(filename, loadedPlaylist);
                }
                else
                {
                    // A null result without cancellation sends the reason loadPlaylist recorded,
                    // such as STALE or NOT_FOUND, in the status extra.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(STATUS_EXTRA, status.name());            
                    notLoadedBroadcast.putExtra(PLAYLIST_SAVED_FILENAME_EXTRA, filename);                
                    broadcastManager.sendBroadcast(notLoadedBroadcast);                        
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent; savePlaylist turns a null playlist or filename into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so a later change to the static field does not affect
                // this expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Kept so the cancel and error broadcasts below can name the source playlist.
                String oldPlaylistId = playlistToExpand.id;
                // Each id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for anything else, including the default 0.
                int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int typesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Only an empty filename turns saving off; a null filename with the flag set
                // reaches savePlaylist, which broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else
                {
                    if (playlistToExpand != null)
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // Id and name go through the constructor; description, tags, image URL
                            // and source are copied next so the expanded playlist keeps the
                            // source's metadata.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.tags = playlistToExpand.tags;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.source = playlistToExpand.source;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                // A cancel that arrives while expand runs is caught here and reported with the old
                // id instead of broadcasting a result.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // AudioService gets the expanded playlist. broadcastExpanded then makes it
                    // current before listeners hear of it.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);                    
                    if (saveAfterExpanding)
                    {
                        // Runs after the expanded broadcast, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }            
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while the worker may be busy, so cancellation is signalled
        // through the volatile fields instead of waiting in the queue.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its
                // cancellation of a running or pending expander.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so it later reaches the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured from the moment
                // loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled or failed, nothing is built. A failed read is
                // ERROR_LOADING; after a cancel, status stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long lastModified = playlistLoader.timestamp;
                    // For example, a now of 10,000 and a timestamp of 4,000 give an age of 6,000;
                    // with a max of 5,000 the status is STALE and null is returned. A timestamp
                    // later than now gives a negative age, which is also STALE unless the max is
                    // zero or less.
                    long age = (now - lastModified);
                    // a max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
                    {
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the loaded broadcast goes out
                        // in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Kept apart from other read errors, so the not-loaded broadcast can tell a
                // missing file from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename)
    {
        // A null playlist, a null or empty filename and an IOException from save all end at
        // ERROR_SAVING below; only a successful write returns early.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a CANCEL that arrives during the write reaches this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
            	playlistLoader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            	return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first, so broadcasts built right after this call report the new value.
        this.status = status;
        putStatus(STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper service)
    {
        PlaylistStatus whatStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = service.getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            whatStatus = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return whatStatus;
    }

    private void broadcastLoaded(final String filename, Playlist loadedPlaylist)
    {
        if (loadedPlaylist != null)
        {
            Intent loadedBroadcast = new Intent();
            loadedBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so a receiver that calls getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = loadedPlaylist;
            loadedBroadcast.putExtra(PLAYLIST_SAVED_FILENAME_EXTRA, filename);                
            loadedBroadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);                
            broadcastManager.sendBroadcast(loadedBroadcast);        
        }
    }
    
    private void broadcastExpanded(Playlist expandedPlaylist)
    {
        if (expandedPlaylist != null)
        {
            Intent expandedBroadcast = new Intent();
            expandedBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending for the same reason as in broadcastLoaded.
            currentPlaylist = expandedPlaylist;
            expandedBroadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);                
            broadcastManager.sendBroadcast(expandedBroadcast);        
        }
    }

    /**
     * Used for every failure and cancellation; receivers tell them apart by the status extra, and
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR_BROADCAST);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(STATUS_EXTRA, status.name());            
        if (filename != null)
        {
            errorBroadcast.putExtra(PLAYLIST_SAVED_FILENAME_EXTRA, filename);                
        }
        if (playlistId != null)
        {
            errorBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);                
        }
        broadcastManager.sendBroadcast(errorBroadcast);        
    }

    private void broadcastPlaylistSaved(String filename) {
        // Carries only the filename, because savePlaylist has already set the status to SAVED
        // before calling this.
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(PLAYLIST_SAVED_FILENAME_EXTRA, filename);                
        broadcastManager.sendBroadcast(savedBroadcast);        
    }

    private void putStatus(String name, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(name, value.name());
                // commit blocks until the value is written, and for intents handled in
                // onHandleIntent it runs on the worker thread.
                spe.commit();
            }
        }
    }

}
