/*
 * An Android service keeps one current cache map from remote URIs to local audio files, and drives
 * separate worker services that report back by local broadcast: a downloader, a loader, a saver
 * and an updater. Public methods and start-command actions start those workers. Four inner
 * receivers take their results, update item status in the current map, and re-broadcast events
 * under the AudioCache prefix. They also count active downloads, so that when the last one ends a
 * save can run and the foreground notification is removed. State shared across all of this
 * includes the current file name and map, the loading, saving and pending-load file names, a
 * static map registry, the pending-key set, and change and save timestamps; onCreate must run
 * before anything else because it gets the broadcast manager and registers the receivers.
 */
package com.lorbeto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation")
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Handles results of loader runs, which come in two kinds: merge-and-delete loads started by
	 * loadCache for a non-current file, and plain loads started by startLoader, which are tracked
	 * in loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorbeto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// A successful merge makes the loaded map current under the existing current
					// file name, so the change time is bumped and the next save writes the merged
					// result.
					if (intent.getBooleanExtra("com.lorbeto.extra.MERGE_AND_DELETE", false)) {
						if (AudioCacheService.this.mergeAndDelete(filename)) {
							markChanged();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						// With loadExisting true, a map now registered for this file that differs
						// from the current one gets the current items merged into it and becomes
						// current; if the registry holds the current map itself, only its
						// listeners are reattached.
						AudioCacheService.this.switchCurrent(filename, true);
						// This load satisfies any deferred load of the same file, so it is cleared
						// and is not loaded again after the next save ends.
						if (filename.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}
						markChanged();
						broadcastLoaded(filename);
						// startLoader skips a file equal to loadingFileName, so clearing it allows
						// a later load of the same file.
						loadingFileName = "";
					}
				}
			} else if ("com.lorbeto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the tracked load reports cancellation; cancellations for other files are
				// ignored.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.lorbeto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge-and-delete load, a missing file is recorded in preferences so that
				// loadCache skips it from then on; nothing is broadcast.
				if (intent.getBooleanExtra("com.lorbeto.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.lorbeto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge-and-delete loads stay silent; only the tracked plain load
				// produces a generic error broadcast.
				if (!intent.getBooleanExtra("com.lorbeto.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles saver results for the file in savingFileName. Whatever the outcome, the save is
	 * over, and if pendingLoadFileName names a file it is loaded next.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorbeto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// Example: a save starts at 1000, an item changes at 1500 and SAVED arrives at
					// 2000; lastSaveTime becomes 1000, so 1500 > 1000 keeps hasChanged true.
					markSaved();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Emptying savingFileName lets startSaver start another save of the same file.
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						// Cleared here as well because startLoader only clears it when it actually
						// starts, not when that file is already loading.
						pendingLoadFileName = "";
					}
				}
			} else if ("com.lorbeto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.lorbeto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of updater runs, which startAudioCacheUpdate starts for downloads whose
	 * cache file is not the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorbeto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.lorbeto.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.lorbeto.extra.PATH");
					// The autoplay PendingIntent reaches here through the downloader extras that
					// were copied into the updater intent.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// a cancelled autoplay intent is ignored
							}
						}
					}
					// If the downloader receiver already removed this key, because the current map
					// also held it, it only re-broadcasts the download. This keeps the
					// active-download count from being decremented twice.
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.lorbeto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.lorbeto.extra.KEY");
				// A cancelled or failed update ends a still-pending download without any
				// DOWNLOADED broadcast.
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);
					onDownloadFinished();
				}
			} else if ("com.lorbeto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.lorbeto.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);
					onDownloadFinished();
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. The AUDIO_CACHE_FILENAME extra names the cache file that
	 * started the download, and fromCurrent is true when that file is the current one. Events for
	 * other files still update the current map when it holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String filename = intent.getStringExtra("com.lorbeto.extra.AUDIO_CACHE_FILENAME");
			boolean fromCurrent = filename != null && filename.equals(currentFileName);

			if ("com.lorbeto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (fromCurrent || currentMap.hasItem(key))) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
					// download already added this key; the set keeps each key once, so adding it
					// again changes nothing.
					addPending(key);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, key);
					downloadingIntent.putExtra(EXTRA_TO_PATH, path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.lorbeto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (fromCurrent || currentMap.hasItem(key)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						currentMap.setCached(key, true);
						currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// a cancelled autoplay intent is ignored
								}
							}
						}
						// Read before removePending, which would make isPending false. A download
						// from the current file counts as pending even if its key was already
						// removed; onDownloadFinished clamps the count at zero.
						boolean wasPending = fromCurrent || isPending(key);
						removePending(key);
						broadcastDownloaded(key, path);
						if (wasPending) {
							onDownloadFinished();
						}
					}

					// A download that belongs to another cache file goes to the updater with all
					// the original extras, so that file's map records it even though it is not
					// current.
					if (!fromCurrent) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						startAudioCacheUpdate(filename, key, path, intent);
					}
				}
			} else if ("com.lorbeto.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (fromCurrent || currentMap.hasItem(key))) {
					// Missing byte counts default to 0. The text shown is the target file's base
					// name, so "/x/y/song.mp3" shows as "song.mp3".
					long progressBytes = intent.getLongExtra("com.lorbeto.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.lorbeto.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = "";
					if (filePath != null) {
						fileName = fileName(filePath);
					}
					Notification notification = AudioCacheService.this.getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Reusing one notification id replaces the foreground notification in place
					// instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.lorbeto.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (fromCurrent || currentMap.hasItem(key))) {
					// A cancelled download gets its status recorded but no service broadcast.
					currentMap.setStatus(key, CacheItem.Status.CANCELLED);
					boolean wasPending = fromCurrent || isPending(key);
					if (wasPending) {
						removePending(key);
						onDownloadFinished();
					}
				}
			} else if ("com.lorbeto.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (fromCurrent || currentMap.hasItem(key))) {
					currentMap.setStatus(key, CacheItem.Status.ERROR);

					// The downloader's message is passed on in EXTRA_FILE; without one, the
					// generic error with an empty EXTRA_FILE is sent.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_FILE, errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						AudioCacheService.this.broadcastError();
					}
					boolean wasPending = fromCurrent || isPending(key);
					if (wasPending) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Actions accepted by onStartCommand; SET_ITEM is accepted but does nothing.
	 */
	private static final String ACTION_PREFIX = "com.lorbeto.AudioCache.action.";

	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
	public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
	public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
	public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

	/**
	 * Broadcasts are sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static final String BROADCAST_PREFIX = "com.lorbeto.AudioCache.broadcast.";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
	public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.lorbeto.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * With ACTION_SAVE_CACHE, this flag skips the save unless hasChanged reports unsaved changes.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";

	public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";

	private static final String PREFERENCES_NAME = "AudioCacheService";

	public static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

	/**
	 * Size given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * An empty string means no current file. The loading and saving names are set to "" in
	 * onCreate, and startLoader and startSaver compare against them so a second run for the same
	 * file is not started.
	 */
	private String currentFileName = "";
	private String loadingFileName;
	private String savingFileName;

	private String pendingLoadFileName = "";

	/**
	 * Static, so registered maps are shared process-wide through getMap and kept independently of
	 * any service instance; created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	private NotificationManager notificationManager;

	/**
	 * Raised once per download call that reaches showForegroundNotification and lowered by
	 * onDownloadFinished; never left below zero.
	 */
	private int activeDownloads;

	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Every download call that is not already pending passes through here. Each exit path from
	 * download must therefore lead to exactly one onDownloadFinished, either directly or later
	 * from a receiver.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Cuts at the last '/' and tries '\\' only when there is no slash, so "C:\\a\\b.ogg" gives
	 * "b.ogg" and "a/b\\c.mp3" gives "b\\c.mp3". A path with no separator is returned whole.
	 */
	private String fileName(String path) {
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		String filename = path;
		if (index >= 0) {
			filename = path.substring(index + 1);
		}
		return filename;
	}

	private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Null or empty arguments silently skip the update. The downloader extras are copied first, so
	 * the explicit filename, key and path overwrite any same-named extras. ContextCompat starts a
	 * foreground service from API 26 and a plain service below that.
	 */
	private void startAudioCacheUpdate(String fileName, String key, String path, Intent intent) {
		if (fileName != null && !fileName.isEmpty()) {
			if (key != null && !key.isEmpty()) {
				if (path != null && !path.isEmpty()) {
					Intent updaterIntent = new Intent("com.lorbeto.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						updaterIntent.putExtras(intent.getExtras());
					}
					updaterIntent.putExtra("com.lorbeto.extra.AUDIO_CACHE_FILENAME", fileName);
					updaterIntent.putExtra("com.lorbeto.extra.KEY", key);
					updaterIntent.putExtra("com.lorbeto.extra.PATH", path);
					ContextCompat.startForegroundService(this, updaterIntent);
				}
			}
		}
	}
	/**
	 * A null map unregisters the name; a null or empty name is ignored.
	 */
	static public void registerMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMaps != null) {
				if (map != null) {
					audioCacheMaps.put(fileName, map);
				} else {
					audioCacheMaps.remove(fileName);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, an unknown name, or before any map has been
	 * registered.
	 */
	static public AudioCacheMap getMap(String fileName) {
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
			map = audioCacheMaps.get(fileName);
		}
		return map;
	}
	/**
	 * Writes a "notfound_" + name flag asynchronously through apply; loadCache reads it to skip
	 * files whose merge has already happened or that were missing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the file name before the saver starts, and only the name travels
	 * in the intent. A request for the file already being saved is dropped, and saveStartTime
	 * feeds markSaved.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(filename, map);
				intent.putExtra(EXTRA_FILENAME, filename);
				savingFileName = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	/**
	 * Uses a plain startService, unlike the saver. A request for the file already being loaded is
	 * skipped.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFileName = filename;
				startService(intent);
				if (filename.equals(pendingLoadFileName)) {
					pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * If no map is registered for the file, the current map (with loadExisting) or an empty one is
	 * registered and current at once, and the loader is started. Its LOADED broadcast comes back
	 * here with loadExisting true, because currentFileName now matches.
	 */
	private void switchCurrent(String filename, boolean loadExisting) {
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map == null) {
			// With loadExisting false, a fresh empty map replaces the current one, since
			// setCurrentFile has already registered and saved the old one under its own name. With
			// true, the in-memory items carry over.
			if (!loadExisting || this.currentMap == null) {
				this.currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			}
			this.currentMap.statusListener = this.mapStatusListener;
			AudioCacheService.registerMap(filename, this.currentMap);
			startLoader(filename);
		} else {
			// Attaching this service's listeners means the map's deletes and status changes reach
			// broadcasts and mark the cache changed.
			map.deleteListener = mapListener;
			map.statusListener = mapStatusListener;
			if (loadExisting && this.currentMap != null && map != this.currentMap) {
				map.merge(this.currentMap);
			}
			this.currentMap = map;
		}
		this.currentFileName = filename;
	}

	/**
	 * Takes the map that was loaded for another file, merges the current items into it, and makes
	 * it current under currentFileName. It then deletes the other file, flags it as not found and
	 * unregisters it. Returns true only when a map was registered for that file. Example: with
	 * current "b", loadCache("a") leads here with "a", and a later loadCache("a") does nothing.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map != null) {
				if (map != null) {
					map.deleteListener = mapListener;
					map.statusListener = mapStatusListener;
					if (map != currentMap && currentMap != null) {
						map.merge(currentMap);
					}
					currentMap = map;
					AudioCacheService.registerMap(currentFileName, currentMap);
				}
				// getFileStreamPath resolves the name inside the app's private files directory.
				// Deletion runs in a FileDeleteTask.
				File file = getFileStreamPath(filename);
				final String filePath = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteFinished(boolean deleted) {
							// the result of deleting the merged file is not reported
						}
					}).execute(filePath);
				}
				markNotFound(this, filename);
				AudioCacheService.registerMap(filename, null);
				return true;
			}
		}
		return false;
	}

	private void saveCurrentIfChanged() {
		if (hasChanged()) {
			// The saver is started for the current file only when hasChanged is true.
			startSaver(currentFileName, currentMap);
		}
	}

	private void saveMap(String filename) {
		if (filename != null && filename.length() > 0) {
			// Always saves currentMap, under whatever name is given, so the caller must pass the
			// name that map belongs to.
			startSaver(filename, currentMap);
		}
	}

	private void notifyAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * The save counts from when it started, so changes made while the saver wrote stay unsaved.
	 */
	private void markSaved() {
		lastSaveTime = saveStartTime;
	}

	/**
	 * Both times start at 0, so this is false until the first markChanged.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Built once and then reused: download and progress updates change this same builder,
			// so text and progress set by one call carry into the next build unless set again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Reports deletes done inside an AudioCacheMap: success as DELETED, failure as an error that
	 * carries the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String uri, String path, boolean status) {
			if (status) {
				broadcastDeleted(uri, path);
			} else {
				broadcastError(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Initialised before onCreate, which attaches the status listener.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

	/**
	 * Null whenever no key is pending; removePending sets it back to null after the last key is
	 * removed.
	 */
	private Set<String> pendingKeys;

	private void removePending(String key) {
		if (pendingKeys != null) {
			pendingKeys.remove(key);
			if (pendingKeys.isEmpty()) {
				pendingKeys = null;
			}
		}
	}

	private void onDownloadFinished() {
		// Example: two downloads raise the count to 2; the first end drops it to 1 and the second
		// to 0, which saves if changed and removes the notification. A further call goes to -1, is
		// clamped to 0, and runs the save check again.
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any receiver is registered or any broadcast helper runs.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this one has low importance, is hidden on
		// the lock screen, and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel audioNotificationChannel =
					new NotificationChannel(
							AUDIO_CACHE_NOTIFICATION_CHANNEL,
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			audioNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioNotificationChannel.setShowBadge(false);
			audioNotificationChannel.enableLights(false);
			audioNotificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioNotificationChannel);
		}

		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		currentMap.statusListener = mapStatusListener;

		// Each receiver is created and registered only once. The tracked loading and saving names
		// start as "" when their receivers are registered.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorbeto.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lorbeto.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lorbeto.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lorbeto.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lorbeto.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver,  filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorbeto.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lorbeto.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lorbeto.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver,  filter);
				this.savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorbeto.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lorbeto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lorbeto.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lorbeto.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver,  filter);
				this.loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorbeto.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.lorbeto.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lorbeto.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver,  filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no worker result is handled during teardown.
		// Results of the final save started below go unheard.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save is started while currentMap is still set, before its listeners are
		// detached and the reference dropped.
		saveCurrentIfChanged();
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// Dispatches on the action; START_NOT_STICKY means the system does not recreate the
		// service after killing it.
		if (action.equals(ACTION_START)) {
			// starting the service is all that is needed
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// An empty name falls back to the current file; if both are empty, saveMap ignores the
			// request.
			if (filename == null || filename.length() == 0) {
				if (this.currentFileName != null && this.currentFileName.length() > 0) {
					filename = this.currentFileName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChanged()) {
				saveMap(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Same fallback as saving; startLoader ignores an empty name.
			if (filename == null || filename.length() == 0) {
				if (this.currentFileName != null && this.currentFileName.length() > 0) {
					filename = this.currentFileName;
				}
			}
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// not handled
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(uri, overwrite, autoplay, pendingIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

    /* AudioCacheApi */

	private StatusListener statusListener;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Every status change in an attached map marks the cache changed, broadcasts STATUS_CHANGE
	 * with the status name and file, and is then forwarded to statusListener when one is set.
	 */
	private StatusListener mapStatusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.Status status) {
			markChanged();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, fileName);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(fileName, status);
			}
		}
	};

	/**
	 * Skips files flagged as not found and the current file. The merge flag sends the loader's
	 * result through mergeAndDelete instead of switchCurrent.
	 */
	public void loadCache(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound) {
				if (!fileName.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, fileName);
					intent.putExtra("com.lorbeto.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Choosing the current name again does nothing. The first file chosen when there is no current
	 * name adopts the in-memory map. Otherwise the old map is registered and saved under its own
	 * name, and a fresh map is set up for the new file.
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (this.currentMap != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (this.currentFileName == null || this.currentFileName.length() <= 0) {
					switchCurrent(filename, true);
					return;
				}
				AudioCacheService.registerMap(this.currentFileName, this.currentMap);
				saveMap(this.currentFileName);
			}
			switchCurrent(filename, false);
		}
	}

	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// Returns early without touching the active-download count, since the earlier request for
		// this key still owns its count.
		if (this.isPending(uri)) {
			return true;
		}

		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (currentMap != null) {
			if (uri != null && uri.length() > 0) {
				// A cached entry whose file still exists is reported as ALREADY_IN_CACHE and set
				// READY without downloading; a stale entry falls through to a fresh download.
				if (!overwrite && currentMap.isCached(uri)) {
					String path = currentMap.getPath(uri);
					if (new File(path).exists()) {
						currentMap.setStatus(uri, CacheItem.Status.READY);
						notifyAlreadyInCache(uri, path);
						onDownloadFinished();
						return true;
					}
				}
				// When offline, nothing is queued and false is returned after balancing the count.
				if (NetworkChecker.isConnected()) {
					currentMap.setStatus(uri, CacheItem.Status.QUEUED);
					new File(currentMap.getDirectory()).mkdirs();
					// The file name is stored before getPath is read, so the path given to the
					// downloader is the new target.
					String fileName = currentMap.createFileName(uri);
					currentMap.setFileName(uri, fileName);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(uri));
					intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Tags the download with its cache file so the receivers can tell whether it
					// came from the current file.
					intent.putExtra("com.lorbeto.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.lorbeto.extra.TIMESTAMP", System.currentTimeMillis());

					if (pendingIntent != null) {
						intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
					}
					// The downloader is always sent false here; the overwrite parameter only
					// decides whether the cached-copy shortcut above is taken.
					intent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.lorbeto.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(intent);
					this.addPending(uri);

					return true;
				}
			}
		}
		onDownloadFinished();
		return false;
	}
	public boolean download(String uri) {
		return download(uri, false, false, null);
	}

    public void setItemStatus(String uri, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatus(uri, status);
		}
	}

	public void setItemState(String uri, int progress, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setState(uri, progress, status);
		}
	}

	public void setItemFlag(String uri, boolean flag) {
		if (currentMap != null) {
			currentMap.setCached(uri, flag);
		}
	}

	public void setItemValue(String uri, int value) {
		if (currentMap != null) {
			currentMap.setValue(uri, value);
		}
	}

	/**
	 * Only queued or downloading items are cancelled. Clearing the pending state is left to the
	 * downloader's CANCELLED broadcast.
	 */
	public void cancelDownload(String uri) {
		if (currentMap != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.Status status = currentMap.getStatus(uri);
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					Intent cancelIntent = new Intent("com.lorbeto.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra(EXTRA_FROM_URI, uri);
					cancelIntent.putExtra("com.lorbeto.extra.TIMESTAMP", System.currentTimeMillis());
					cancelIntent.putExtra("com.lorbeto.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Returns true for any cached item while NetworkChecker reports a connection, even when its
	 * path is empty. The deletion runs asynchronously. The callback updates the map captured at
	 * call time, even if the current file changes meanwhile.
	 */
	public boolean deleteCachedFile(final String uri) {
		if (currentMap != null) {
			if (uri != null && uri.length() > 0 ) {
				if (NetworkChecker.isConnected()) {
					if (currentMap.isCached(uri)) {
						final String path = currentMap.getPath(uri);
						final AudioCacheMap map = currentMap;
						if (path != null && path.length() > 0) {
							if (new File(path).exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleteFinished(boolean status) {
										if (status) {
											map.setCached(uri, false);
											map.setStatus(uri, CacheItem.Status.READY);
											broadcastDeleted(uri, path);
										} else {
											broadcastError(uri, getString(R.string.unable_to_delete_file, path));
										}
									}
								}).execute(path);
							} else {
								// The file is already gone, so the entry is reset at once without
								// a DELETED broadcast.
								currentMap.setCached(uri, false);
								currentMap.setStatus(uri, CacheItem.Status.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	public CacheItem getItem(String uri) {
		// Accessors return empty defaults when there is no current map, for example after
		// onDestroy.
		CacheItem item = CacheItem.empty();
		if (currentMap != null) {
			item = currentMap.getItem(uri);
		}
		return item;
	}

	public boolean hasItem(String uri) {
		boolean hasItem = false;
		if (currentMap != null) {
			hasItem = currentMap.hasItem(uri);
		}
		return hasItem;
	}

	public boolean isCached(String uri) {
		boolean cached = false;
		if (currentMap != null) {
			cached = currentMap.isCached(uri);
		}
		return cached;
	}

	public String getPath(String uri) {
		String path = "";
		if (currentMap != null) {
			path = currentMap.getPath(uri);
		}
		return path;
	}

	public String getFileName(String uri) {
		if (currentMap != null) {
			return currentMap.getFileName(uri);
		}
		return "";
	}

	public String getCacheDirectory() {
		String cacheDirectory = "";
		if (currentMap != null) {
			cacheDirectory = currentMap.getDirectory();
		}
		return cacheDirectory;
	}

	/**
	 * Also false when no key is pending, because pendingKeys is then null.
	 */
	final boolean isPending(String uri) {
		return pendingKeys != null && uri != null && pendingKeys.contains(uri);
	}

	private void addPending(String uri) {
		if (pendingKeys == null) {
			pendingKeys = new ArraySet<>();
		}
		pendingKeys.add(uri);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Generic error with an empty EXTRA_FILE and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Carries the item key in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastError(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
}
