/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * currentStatus and in shared preferences, so other components can poll it through readStatus and
 * the static query methods. A loaded or expanded playlist becomes the static currentPlaylist,
 * which later expand and save requests take as their input. Cancel requests are caught in
 * onStartCommand on the main thread, ahead of the queue, and flag the running loader or expander.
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

public class Audioplayer_1619735004_53ca65afbf_PlaylistManager
  extends IntentService
{
  private static final String EXTRA_PRFX = "com.lorbeto.PlaylistManager.extra.";
  
  /**
   * Requests to the service use this prefix, and results go out under ACTION_RESPONSE_PRFX through
   * LocalBroadcastManager, so only receivers in this process see them.
   */
  private static final String ACTION_PRFX = "com.lorbeto.Audioplayer_1619735004_53ca65afbf.PlaylistManager.action.";
  
  private static final String ACTION_RESPONSE_PRFX = "com.lorbeto.Audioplayer_1619735004_53ca65afbf.PlaylistManager.broadcast.";
  
  private static final String ACTION_LOAD = ACTION_PRFX.concat("LOAD");
  
  private static final String ACTION_EXPAND = ACTION_PRFX.concat("EXPAND");
  
  private static final String ACTION_SAVE = ACTION_PRFX.concat("SAVE");
  
  private static final String ACTION_CANCEL = ACTION_PRFX.concat("CANCEL");
  
  private static final String ACTION_PLAYLIST_LOADED = ACTION_RESPONSE_PRFX.concat("PLAYLIST_LOADED");
  
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_RESPONSE_PRFX.concat("PLAYLIST_EXPANDED");
  
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_RESPONSE_PRFX.concat("PLAYLIST_NOT_LOADED");
  
  private static final String ACTION_PLAYLIST_SAVED = ACTION_RESPONSE_PRFX.concat("PLAYLIST_SAVED");
  
  private static final String ACTION_ERROR = ACTION_RESPONSE_PRFX.concat("ERROR");
  
  /**
   * These keys are used in incoming intents and in outgoing broadcasts; STATUS holds a
   * PlaylistStatus name.
   */
  private static final String EXTRA_FILENAME = EXTRA_PRFX.concat("FILENAME");
  
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PRFX.concat("MAX_AGE_MILLISECS");
  
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PRFX.concat("PLAYLIST_ID");
  
  private static final String EXTRA_FILES_RES_ID = EXTRA_PRFX.concat("FILES_RES_ID");
  
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PRFX.concat("TITLES_RES_ID");
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRFX.concat("DESCRIPTIONS_RES_ID");
  
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRFX.concat("TRACK_TYPES_RES_ID");
  
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRFX.concat("SAVE_AFTER_EXPANDING");
  
  private static final String EXTRA_STATUS = EXTRA_PRFX.concat("STATUS");
  
  /**
   * onStartCommand writes this on the main thread and the worker thread reads it, hence volatile.
   */
  private volatile boolean cancelled;
  
  /**
   * Mirrors the last value passed to setStatus; the not-loaded and error broadcasts copy its name
   * into EXTRA_STATUS.
   */
  private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Shared across threads. The loaded and expanded broadcasts and setCurrentPlaylist set it, and
   * expand and save read it as input.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Holds whichever loader ran last, whether for loading or saving, so onStartCommand and
   * onDestroy can cancel it from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  public Audioplayer_1619735004_53ca65afbf_PlaylistManager()
  {
    super("Audioplayer_1619735004_53ca65afbf_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The save path also uses the loader field, so the loader is left alone while the status is
    // SAVING. Otherwise a running or finished loader is marked cancelled.
    if ((this.currentStatus != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isDone()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isDone()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while an
    // earlier request is still running in onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a file older than 86400000 ms (24 hours) counts as stale.
        // createLoadIntent passes 0, which turns the age check off.
        long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
        // Cancellation overrides any result. A set flag, a cancelled loader or an expander left
        // from an earlier expand gives CANCELLED_LOADING and an error broadcast.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          broadcastPlaylistLoaded(filename, playlist);
        }
        else
        {
          // Reached when the file is missing, stale or failed. The broadcast carries currentStatus
          // (NOT_FOUND, STALE or ERROR_LOADING) so receivers can tell which.
          broadcastPlaylistNotLoaded(filename);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The static playlist is read once, so a concurrent setCurrentPlaylist cannot change the
        // input midway.
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        String originalPlaylistId = originalPlaylist.id;
        // Each id defaults to 0 when missing, and getStringArray cannot resolve 0, so callers must
        // supply all four resource arrays.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A save needs both the flag and a non-empty filename. A null filename passes this test
        // and then ends in ERROR_SAVING inside savePlaylist.
        boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        }
        else if (originalPlaylist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            // The expander is stored in the field before expanding so a cancel from onStartCommand
            // can reach it while expand runs.
            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            if (this.expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              
              // The expanded playlist inherits description, tags, image URL and source from the
              // original.
              this.expander.description = originalPlaylist.description;
              this.expander.tags = originalPlaylist.tags;
              this.expander.imageUrl = originalPlaylist.imageUrl;
              this.expander.source = originalPlaylist.source;
              
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancelled expander takes precedence even when a playlist was built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist, which becomes currentPlaylist in
          // broadcastPlaylistExpanded.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          // Saving runs after the expanded broadcast, so receivers get EXPANDED first and then a
          // separate saved or error broadcast.
          if (shouldSaveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever playlist was last loaded or expanded. A null playlist here ends in
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      // cancellation is handled in onStartCommand
      else if (ACTION_CANCEL.equals(action)) {}
    }
  }
  
  /**
   * Builds a load request with a max age of 0, so the stored file is used however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1619735004_53ca65afbf_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns the built playlist only when the loader neither failed nor was cancelled and the file
   * is fresh enough. Other paths return null after setting a status, except a cancel, which leaves
   * the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus status;
      try
      {
        // Taken before loading, so the time spent reading the file does not count toward the age.
        long currentTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled loader returns null without changing the status, a failed one gives
        // ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = currentTime - this.loader.timestamp;
          // Example: with a max of 86400000 and a timestamp 90000000 ms old, the result is STALE.
          // A timestamp in the future gives a negative age, which is also STALE.
          if ((maxAgeInMillis > 0L) && ((age < 0L) || (age > maxAgeInMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException must be caught before its superclass IOException. The setStatus
        // below is reached only from these catches, because the try returns on every other path.
        status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(status);
    }
    return playlist;
  }
  
  /**
   * Wraps the playlist in a new loader, replacing any earlier one, and writes it to filename.
   * Success reports SAVED with a broadcast; bad input or an IOException reports ERROR_SAVING with
   * an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Common start of ACTION_PRFX and ACTION_RESPONSE_PRFX, so a caller can match both requests and
   * broadcasts by it.
   */
  public static String getActionPrefix()
  {
    return "com.lorbeto.Audioplayer_1619735004_53ca65afbf.PlaylistManager.";
  }
  
  /**
   * Reads the status stored by setStatus and gives UNKNOWN when none is stored yet. valueOf
   * expects a PlaylistStatus constant name, which is all setStatus writes.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.lorbeto.Audioplayer_1619735004_53ca65afbf.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.currentStatus = status;
    
    saveStatusToPrefs("STATUS", status);
  }
  
  private void saveStatusToPrefs(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.lorbeto.Audioplayer_1619735004_53ca65afbf.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the stored status is current before
        // the next broadcast goes out.
        prefsEditor.commit();
      }
    }
  }
  
  private void broadcastPlaylistLoaded(String filename, Playlist playlist)
  {
    if (playlist == null) {
      return;
    }
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_LOADED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The playlist becomes currentPlaylist before receivers are told, so they can fetch it with
    // getCurrentPlaylist.
    currentPlaylist = playlist;
    localIntent.putExtra(EXTRA_FILENAME, filename);
    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
    localIntent.putExtra(EXTRA_STATUS, this.currentStatus.name());
    localIntent.putExtra(EXTRA_FILENAME, filename);
    
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist == null) {
      return;
    }
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    
    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
    localIntent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Each failure and cancel is reported here. Filename and playlist id are added only when
   * non-null, so receivers must check for them.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
    localIntent.putExtra(EXTRA_STATUS, this.currentStatus.name());
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
}
