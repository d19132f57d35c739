/*
 * Runs playlist work on an IntentService worker thread: load requests read a playlist file and
 * check its age, expand requests fill the current playlist from string-array resources, and save
 * requests write the current playlist to a file. Each step records progress through setStatus,
 * which keeps the status in a field and also commits it to private shared preferences, so the
 * static status checks can read it from any ContextWrapper. Results go out as local broadcasts
 * whose names start with the action prefix, with the filename, playlist id or status as extras. A
 * cancel intent is acted on in onStartCommand, ahead of queued work, and flags the loader and
 * expander that the worker checks after each step. The static currentPlaylist is shared: expand
 * and save read it, and a successful load or expand replaces it.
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

import static com.lorbeto.PlaylistStatus.*;

public class Audioplayer_1619736153_a29567e4a7_PlaylistManager extends IntentService {

    /**
     * Suffixes placed after the action prefix and "broadcast." to name outgoing broadcasts;
     * PLAYLIST_ID is the extra key that carries a playlist id.
     */
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String PLAYLIST_ID = "com.lorbeto.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";


    /**
     * Every incoming action and outgoing broadcast name starts with this prefix, so an intent
     * matches only if it was built with the same prefix, as createLoadIntent does.
     */
    public static String getActionPrefix() {
        return "com.lorbeto.Audioplayer_1619736153_a29567e4a7.PlaylistManager.";
    }
    private static final String EXTRA_PREFIX = "com.lorbeto.PlaylistManager.extra.";
    private static final String ERROR = "ERROR";
    /**
     * Private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME = "com.lorbeto.Audioplayer_1619736153_a29567e4a7.PlaylistManager";



    private static final String STATUS = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Resource ids of the string arrays an expand intent reads; any id that is absent from the
     * intent defaults to 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age for a load; createLoadIntent passes 0, which turns off the staleness
     * check, while an intent without this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand runs on the main thread and can cancel these while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; the static readStatus uses the persisted copy instead,
     * since its callers have no service instance.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Once a cancel intent sets this, it stays true for this service instance, so any later load
     * or expand handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; replaced by setCurrentPlaylist or by a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    private static final String LOAD = "action.LOAD";
    private static final String EXPAND = "action.EXPAND";
    private static final String SAVE = "action.SAVE";
    private static final String CANCEL = "action.CANCEL";

    public Audioplayer_1619736153_a29567e4a7_PlaylistManager() {
        super("Audioplayer_1619736153_a29567e4a7_PlaylistManager");
    }
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == LOADING
                || status == EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == SAVING
                || status == EXPANDING;
    }
    /**
     * Returns UNKNOWN when the preferences or the key are absent. Enum valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS, status.name()));
        }
        return status;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the broadcast helpers use it later from the worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the service is saving, a loader that is still loading or saving is marked
        // cancelled; during SAVING the loader is left alone.
        if (status != SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is running or pending, whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * The max age of 0 means a playlist loaded through this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + LOAD, null,
                context, Audioplayer_1619736153_a29567e4a7_PlaylistManager.class);
        i.putExtra(FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // A load sets LOADING and then ends with exactly one broadcast: an error, a cancel, a
        // loaded playlist, or a not-loaded notice.
        if ((getActionPrefix() + LOAD).equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // defaults to one day
            final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A missing or empty filename fails at once, before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
            // Cancellation is checked after loading, from the flag or from either worker object,
            // and overrides any status loadPlaylist set, even FRESH; a playlist already passed to
            // AudioService.onPlaylistLoaded is then not broadcast.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                // The broadcast carries the status left by loadPlaylist (STALE, NOT_FOUND or
                // ERROR_LOADING), so receivers can tell the cases apart.
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }
        // Expand uses currentPlaylist as the shell to fill; with none set it reports
        // ERROR_EXPANDING with neither filename nor id.
        if ((getActionPrefix() + EXPAND).equals(action)) {
            setStatus(EXPANDING);
            final Playlist emptyPlaylist = currentPlaylist;

            if (emptyPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept aside for the error broadcasts below.
            final String emptyPlaylistId = emptyPlaylist.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // Saving afterwards needs the flag and a filename that is not the empty string; a null
            // filename passes this test and then ends in savePlaylist with ERROR_SAVING.
            boolean alsoSave = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist fullyExpandedPlaylist = null;
            // A cancel received before this point stops the expansion before any resource is read.
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, emptyPlaylist.id);
                return;
            } else if (emptyPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new expander copies id, name, description, tags, image URL and source
                    // from the shell, then receives the four arrays and builds the result. A
                    // resource id left at 0 makes getStringArray throw
                    // Resources.NotFoundException, which is not caught here.
                    expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.name);
                    if (expander != null) {
                        String filesArray[] = res.getStringArray(filesResId);
                        String titlesArray[] = res.getStringArray(titlesResId);
                        String descriptionsArray[] = res.getStringArray(descriptionsResId);
                        String typesArray[] = res.getStringArray(typesResId);
                        expander.description = emptyPlaylist.description;
                        expander.tags = emptyPlaylist.tags;
                        expander.imageUrl = emptyPlaylist.imageUrl;
                        expander.source = emptyPlaylist.source;
                        fullyExpandedPlaylist = expander.expand(
                                filesArray,
                                titlesArray,
                                descriptionsArray,
                                typesArray)
                                .build();
                    }
                }
            }


            // A cancel that arrives during expansion is seen here and takes precedence over a
            // built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, emptyPlaylistId);
                return;
            }
            // On success AudioService is told before the broadcast goes out, and the optional save
            // runs last, so its SAVED or ERROR_SAVING status replaces EXPANDED.
            if (fullyExpandedPlaylist != null) {
                setStatus(EXPANDED);
                AudioService.onPlaylistExpanded(fullyExpandedPlaylist);
                broadcastPlaylistExpanded(fullyExpandedPlaylist);
                if (alsoSave) {
                    savePlaylist(fullyExpandedPlaylist, filename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, emptyPlaylistId);
            }
            return;
        }
        // Saves whatever currentPlaylist holds at the time this intent is handled.
        if ((getActionPrefix() + SAVE).equals(action)) {
            setStatus(SAVING);
            String filename = intent.getStringExtra(FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        if ((getActionPrefix() + CANCEL).equals(action)) {
            // handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Acted on here, on the main thread, because onHandleIntent would see the cancel only
            // after the queued work ahead of it had finished.
            if ((getActionPrefix() + CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error.
     * After cancellation the status stays LOADING; a failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist  = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The start time is taken before loading, so time spent loading does not add to
                // the playlist's age.
                final long startedMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
                if (loader.isCancelled() ||
                        loader.hasFailed()) {
                    return playlist;
                }
                // Example: a file created 25 hours before the load starts has an age of 90,000,000
                // ms, which exceeds the 86,400,000 ms default, so it is STALE. A negative age,
                // meaning a timestamp later than now, is also treated as stale.
                final long playlistAgeMillis = startedMillis - loader.timestamp;
                // A max age of 0 or less skips the age check entirely.
                if (maxPlaylistAgeMillis > 0 && (playlistAgeMillis < 0 || (playlistAgeMillis > maxPlaylistAgeMillis))) {
                    setStatus(STALE);
                    return playlist;
                }
                // Only a playlist that passed the checks is built and passed to AudioService;
                // onHandleIntent then broadcasts it and makes it current.
                playlist = loader.build(this);
                setStatus(FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException f) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Saves the playlist to the given file and reports the result as a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, without writing anything.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        // A new loader is built around the playlist to save, replacing any earlier one, so
        // onDestroy and a cancel intent now act on this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when save threw an IOException.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }
    /**
     * The only place the status field is assigned after initialisation, which keeps it equal to
     * the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent ilocal = new Intent();
        ilocal.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        ilocal.addCategory(Intent.CATEGORY_DEFAULT);
        ilocal.putExtra(EXTRA_STATUS, status.name());
        ilocal.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(ilocal);
    }
    /**
     * Makes the playlist current before the broadcast is sent, so receivers that call
     * getCurrentPlaylist see it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent ilocal = new Intent();
            ilocal.setAction(getActionPrefix() + "broadcast." + PLAYLIST_LOADED);
            ilocal.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            ilocal.putExtra(FILENAME, filename);
            ilocal.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(ilocal);
        }
    }
    /**
     * Like the loaded broadcast, it replaces currentPlaylist before sending, but it carries no
     * filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent ilocal = new Intent();
            ilocal.setAction(getActionPrefix() + "broadcast." + PLAYLIST_EXPANDED);
            ilocal.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            ilocal.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(ilocal);
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent ilocal = new Intent();
        ilocal.setAction(getActionPrefix() + "broadcast." + PLAYLIST_SAVED);
        ilocal.addCategory(Intent.CATEGORY_DEFAULT);
        ilocal.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(ilocal);
    }
    /**
     * Every failure uses this one action; the status extra tells the cases apart, and filename and
     * id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent ilocal = new Intent();
        ilocal.setAction(getActionPrefix() + "broadcast." + ERROR);
        ilocal.addCategory(Intent.CATEGORY_DEFAULT);
        ilocal.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            ilocal.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            ilocal.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(ilocal);
    }


}
