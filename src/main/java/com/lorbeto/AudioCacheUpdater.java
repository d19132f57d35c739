/*
 * Updates one cache entry in a file that need not be loaded. It uses the map registered with
 * AudioCacheService when there is one, so memory and file agree. Otherwise it reads the file, or
 * starts a new map when the file doesn't exist yet. The whole map is then written back. Like
 * AudioCacheSaver, it stays in the foreground under its own notification id until its queue is
 * empty.
 */
package com.lorbeto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks KEY cached and
 * DOWNLOADED with PATH's file name, in the map registered for that file or else the one stored in
 * it, and writes the file. Started with startForegroundService, it stays in the foreground while
 * it works. Broadcasts SAVED or ERROR with the extras it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

	static final String ACTION_SET_DOWNLOADED = "com.lorbeto.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String BROADCAST_PREFIX = "com.lorbeto.AudioCacheUpdater.broadcast.";

	/**
	 * Neither AudioCacheService's nor AudioCacheSaver's notification id.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions are ignored and get no broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.lorbeto.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lorbeto.extra.KEY");
		String path = intent.getStringExtra("com.lorbeto.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			// Only a missing file starts afresh. An unreadable one throws IOException, is reported
			// as ERROR, and nothing is written.
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize());
				} catch (FileNotFoundException e) {
					// a file not written yet starts with this entry
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Only the name is kept; getPath later joins it with the map's download directory.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			// On a registered map, this tells its statusListener when one is set.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			// reported as ERROR
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so the receiver gets the file name, KEY and PATH
		// back.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
