/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to
 * a field and to SharedPreferences, so other components can query it through isLoading,
 * isExpanding and isSaving without binding to the service. A loaded or expanded playlist is kept
 * in a static field that is read by later expand and save requests, so an expand needs a
 * successful load first. A cancel intent is handled at once on the main thread in onStartCommand,
 * which sets flags that the worker checks between steps.
 */
package com.lorbeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1619735003_5cc4a67606_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance: load and expand write it, while expand and
     * save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader for both loading and saving; onDestroy uses status to tell
     * which is running.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Nothing here resets it to false, so once set, every later load or expand handled by this
     * instance ends in the cancelled branch.
     */
    private volatile boolean cancelled = false;

    /**
     * Receivers must match broadcasts against these full strings; getActionPrefix exposes the
     * shared prefix.
     */
    private static final String ACTION_PREFIX = "com.lorbeto.Audioplayer_1619735003_5cc4a67606.PlaylistManager.";
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use a different prefix from actions, so senders and receivers must use these
     * constants, not strings built from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.lorbeto.PlaylistManager.extra.";
    static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used only when the extra is absent; createLoadIntent always sets 0, which turns the age
     * check off.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L; // 1 day = 86400000 millisecs

    /**
     * This preferences file stores just the single status entry under STATUS_KEY.
     */
    private static final String PREFERENCES_NAME = "com.lorbeto.Audioplayer_1619735003_5cc4a67606.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";



    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The status check keeps a running save alive, while an unfinished load or expansion is
     * cancelled before the service goes away.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
            && (storage != null)
            && (storage.isRunning() || storage.isPending()))
        {
            // Stop an unfinished load, but never interrupt a save
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // A cancel intent is still queued here, but onHandleIntent matches no branch for it and
        // returns without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // LOADING is written before the filename is checked, so isLoading reports true from the
        // start of the request.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME_EXTRA);
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE);

            // A null filename leaves FILENAME_EXTRA out of the error broadcast, while an empty one
            // is sent as it is.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            Playlist playlist = loadPlaylist(filename, maxAge);

            Intent response;

            // Checked after loading ends; the expander can be left over from an earlier expand in
            // the same instance and still trigger this branch.
            if (cancelled
                || ((storage != null) && storage.isCancelled())
                || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result with no cancel means the status explains why. For example, a playlist
            // stored two days ago, read with the one-day default, gives STALE, so NOT_LOADED
            // carries STATUS_EXTRA "STALE".
            if (playlist != null) {
                response = new Intent();
                response.setAction(PLAYLIST_LOADED_ACTION);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist becomes current before the broadcast, so a receiver that calls
                // getCurrentPlaylist sees it.
                setCurrentPlaylist(playlist);

                response.putExtra(FILENAME_EXTRA, filename);
                response.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                this.broadcastManager.sendBroadcast(response);
            }
            else {
                response = new Intent();
                response.setAction(PLAYLIST_NOT_LOADED_ACTION);
                response.addCategory(Intent.CATEGORY_DEFAULT);

                response.putExtra(STATUS_EXTRA, this.status.name());
                response.putExtra(FILENAME_EXTRA, filename);

                this.broadcastManager.sendBroadcast(response);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion works only on the current playlist left by an earlier load or expand.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so the error broadcasts below can name the playlist even after the expander has
            // replaced the working state.
            String playlistId = playlist.id;

            // Each id defaults to 0 when absent; getStringArray throws Resources.NotFoundException
            // for an id that does not exist.
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            boolean save = false;
            // A null filename passes this test, because "".equals(null) is false; savePlaylist
            // then rejects it with ERROR_SAVING.
            if (!"".equals(filename)) {
                save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            }

            Intent response;

            Playlist expanded = null;

            // This check runs before any work starts, so a cancel received earlier skips the
            // expansion.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // make sure expander has the same details as the original playlist:
                        this.expander.description = playlist.description;
                        this.expander.tags = playlist.tags;
                        this.expander.imageUrl = playlist.imageUrl;
                        this.expander.source = playlist.source;

                        // expand fills the expander from the four parallel arrays, and build turns
                        // it into a new Playlist.
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a cancel that arrived from onStartCommand or onDestroy while expand was
            // running.
            if ((this.expander != null) && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which becomes current below.
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    response = new Intent();
                    response.setAction(PLAYLIST_EXPANDED_ACTION);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one before the broadcast, so later
                    // saves write the expanded version.
                    setCurrentPlaylist(expanded);

                    response.putExtra(PLAYLIST_ID_EXTRA, expanded.id);

                    this.broadcastManager.sendBroadcast(response);
                }

                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; if none is current, savePlaylist reports
            // ERROR_SAVING.
            String filename = intent.getStringExtra(FILENAME_EXTRA);

            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getCurrentPlaylist(), filename);
        }
    }

    /**
     * Writes the field and the stored value together, so later loadStatus calls see the same
     * status as the worker.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Audioplayer_1619735003_5cc4a67606_PlaylistManager.STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to the next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; the stored value outlives the service,
     * so it shows the last status written.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultValue;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(Audioplayer_1619735003_5cc4a67606_PlaylistManager.STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString(Audioplayer_1619735003_5cc4a67606_PlaylistManager.STATUS_KEY, defaultValue.name()));
            }
        }
        return status;
    }


    /**
     * Returns null on cancel, failure, staleness or a missing file, with the reason left in
     * status, except on cancel, which onHandleIntent records.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent loading is not added to the
                // age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                // A cancelled load returns without a status change, leaving LOADING until
                // onHandleIntent sets CANCELLED_LOADING.
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (storage.isCancelled() || storage.hasFailed()) {
                    return result;
                }

                // Example: maxAge 86400000 and a timestamp 90000000 ms before now give an age
                // above maxAge, which is STALE; a maxAge of 0 skips the check.
                long age = now - storage.timestamp;

                // A positive maxAge rejects stored playlists that are too old (or dated in the future)
                if ((maxAge > 0)
                    && ((age < 0)
                    || (age > maxAge)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = storage.build(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException because it is a subclass and
                // would otherwise be handled as a general error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from a load, so storage now refers to the save, which onDestroy
        // leaves running while the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }

        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }




    /**
     * Always carries the current status name so receivers can tell the cause; the filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(ERROR_ACTION);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            response.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            response.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(response);
    }

    private void broadcastSaved(String filename) {
        Intent response = new Intent();
        response.setAction(PLAYLIST_SAVED_ACTION);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(FILENAME_EXTRA, filename);
        this.broadcastManager.sendBroadcast(response);
    }



    /**
     * Builds an explicit intent aimed at this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1619735003_5cc4a67606_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns the age check off, so any stored playlist is accepted however old.
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return result;
    }

    /**
     * Also counts EXPANDING as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also counts EXPANDING as saving, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1619735003_5cc4a67606_PlaylistManager() {
        super("Audioplayer_1619735003_5cc4a67606_PlaylistManager");
    }
}
