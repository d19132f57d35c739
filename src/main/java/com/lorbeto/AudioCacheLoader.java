/*
 * Loads one stored cache map on a worker thread, one intent at a time, and hands it to
 * AudioCacheService under its file name. The outcome goes out as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The file name and the merge flag go back unchanged, so
 * the receiver knows which load answered and what to do with the map.
 */
package com.lorbeto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a stored cache map from the app's files and registers it with AudioCacheService under
 * its file name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the file name and the
 * MERGE_AND_DELETE flag it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST_PREFIX = "com.lorbeto.AudioCacheLoader.broadcast.";

	static final String EXTRA_MERGE_AND_DELETE = "com.lorbeto.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			// A missing file is caught first, as FileNotFoundException is a kind of IOException.
			// Every other read or parse failure becomes ERROR, and then nothing is registered.
			AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize()));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Passed back unchanged, false when the request had none; this service never acts on it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
