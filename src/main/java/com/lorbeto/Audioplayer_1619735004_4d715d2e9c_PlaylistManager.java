/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which keeps it in a field and also writes its name to private shared preferences, so readStatus
 * and the static checks can see progress from any component that has a context. The loaded or
 * expanded playlist sits in a static field that the expand step reads, so a load or
 * setCurrentPlaylist has to come before an expand. A cancel intent is handled in onStartCommand
 * before it is queued, and it sets flags that the worker checks after each step.
 */
package com.lorbeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorbeto.Playlist.PlaylistExpander;
import com.lorbeto.Playlist.PlaylistLoader;
import com.lorbeto.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1619735004_4d715d2e9c_PlaylistManager extends IntentService {

	/**
	 * Replaced by every load and every save. It is volatile because onStartCommand and onDestroy
	 * run on the main thread while the worker thread uses the loader.
	 */
	private volatile PlaylistLoader playlistLoader;

	private volatile PlaylistExpander playlistExpander;

	/**
	 * Mirrors the persisted status. broadcastError and the not-loaded broadcast send its name so
	 * that receivers can tell which step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by ACTION_CANCEL. The worker reads it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX = "com.lorbeto.Audioplayer_1619735004_4d715d2e9c.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.lorbeto.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.lorbeto.Audioplayer_1619735004_4d715d2e9c.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public Audioplayer_1619735004_4d715d2e9c_PlaylistManager() {
		super("Audioplayer_1619735004_4d715d2e9c_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. The one-day
	 * default applies only to load intents that lack this extra.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		return new Intent(ACTION_LOAD, null, ctx,
				Audioplayer_1619735004_4d715d2e9c_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename).putExtra(
						EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	/**
	 * Returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so both checks
	 * are true during an expansion.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while a save is under way, so a write is not cut off. A running
		// or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The receiver reads the step from EXTRA_STATUS, for example ERROR_SAVING or
	 * CANCELLED_EXPANDING. The filename and id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the read starts, so other components see LOADING while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename reports ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loadPlaylist returns. If it has been cancelled, a
				// playlist that was read is dropped and CANCELLED_LOADING is reported.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent pl_loaded_intent = new Intent()
									.setAction(BROADCAST_PLAYLIST_LOADED)
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a stale, missing or failed load keeps
							// the previous playlist.
							currentPlaylist = playlist;
							pl_loaded_intent.putExtra(EXTRA_FILENAME, filename);
							pl_loaded_intent.putExtra(EXTRA_PLAYLIST_ID,
									currentPlaylist.id);
							broadcastManager.sendBroadcast(pl_loaded_intent);
						}
					} else {
						// The status here is what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent pl_not_loaded_intent = new Intent()
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
								.addCategory(Intent.CATEGORY_DEFAULT);
						pl_not_loaded_intent
								.putExtra(EXTRA_STATUS, status.name());
						pl_not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(pl_not_loaded_intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist from_playlist = currentPlaylist;
				Playlist to_playlist = null;
				if (from_playlist != null) {
					String from_playlist_id = from_playlist.id;
					String to_playlist_id = from_playlist_id;
					// Each id defaults to 0 when missing. Resources.getStringArray throws for an
					// id that does not exist, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveCurrentPlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns before any expander is created, so onDestroy has nothing to cancel.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, from_playlist.id);
						return;
					} else {
						if (from_playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Only the id and name go to the constructor. Tags, image,
								// description and source are copied below so the expanded playlist
								// keeps them.
								playlistExpander = new PlaylistExpander(
										from_playlist.id,
										from_playlist.name);
								if (playlistExpander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									playlistExpander.tags = from_playlist.tags;
									playlistExpander.imageUrl = from_playlist.imageUrl;
									playlistExpander.description = from_playlist.description;
									playlistExpander.source = from_playlist.source;
									to_playlist = playlistExpander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// The expander may have been cancelled from the main thread while expand ran.
					// In that case the result is dropped even if it was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, to_playlist_id);
					} else {
						if (to_playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(to_playlist);

							if (to_playlist != null) {
								Intent pl_expanded_intent = new Intent()
										.setAction(BROADCAST_PLAYLIST_EXPANDED)
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The broadcast carries the id of the built playlist. The error
								// paths use to_playlist_id, which is copied from the source
								// playlist.
								currentPlaylist = to_playlist;
								pl_expanded_intent.putExtra(EXTRA_PLAYLIST_ID,
										to_playlist.id);
								broadcastManager.sendBroadcast(pl_expanded_intent);
							}
							// Saving comes after the expanded broadcast, so receivers get EXPANDED
							// before SAVED or a save error.
							if (saveCurrentPlaylist) {
								savePlaylist(to_playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, to_playlist_id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds at the moment this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			}

		}
	}

	/**
	 * Returns a playlist only when it is fresh and null otherwise, leaving the reason in status.
	 * For example, with a max age of 86400000 and a timestamp two hours old, p_age is 7200000, so
	 * the result is FRESH. A timestamp in the future gives a negative p_age, which is STALE unless
	 * max_age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			Playlist playlist = null;
			try {
				// Taken before reading, so the time the read takes does not add to the age.
				long nowOfLoading = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled read leaves the status at LOADING, a failed one is ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// cancelled
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long p_age = nowOfLoading - playlistLoader.timestamp;
					if (max_age <= 0 || p_age >= 0 && p_age <= max_age) {
						playlist = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
						return (playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (null);
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. It is stored in
	 * playlistLoader while status is SAVING, so onDestroy does not cancel the write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Installs a playlist without loading one, which lets a later expand or save work on it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastSaved(String filename) {
		Intent pl_saved_intent = new Intent().setAction(
				BROADCAST_PLAYLIST_SAVED).addCategory(Intent.CATEGORY_DEFAULT);
		pl_saved_intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(pl_saved_intent);
	}

	/**
	 * Each call overwrites the single stored key, so only the latest step is visible to
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String pref_key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref_key, status.name());
				// commit writes synchronously before returning. It runs on the worker thread, so
				// the next step starts only after the status is stored.
				editor.commit();
			}
		}
	}
}
