/*
 * An IntentService that runs download requests one by one on its worker thread, while
 * onStartCommand, on the main thread, records each request in queued and applies cancels at once.
 * A request that a cancel removed from queued still reaches onHandleIntent, which then only
 * broadcasts CANCELLED; the running one checks runningCancelled between reads. download checks the
 * target, opens the connection, filters by status and content type, copies through copy into the
 * partial file and renames it. Every outcome is sent as a local broadcast built by result.
 */
package com.lorbeto;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, into a partial file that is
 * renamed to TO_PATH when complete. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as given.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

	/**
	 * A request with this action and an EXTRA_FROM_URI cancels that uri; it never downloads
	 * anything itself.
	 */
	static final String ACTION_CANCEL = "com.lorbeto.FileDownloader.action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.lorbeto.FileDownloader.broadcast.";

	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorbeto.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorbeto.extra.AUDIO_CACHE_FILENAME";
	/**
	 * Both progress extras are put as long values, so receivers read them with getLongExtra.
	 */
	static final String EXTRA_PROGRESS_BYTES = "com.lorbeto.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.lorbeto.extra.TOTAL_BYTES";

	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Download requests handed to onStartCommand and not yet started. A cancel takes its uri's
	 * requests out, so the worker finds them missing and reports them cancelled. Guards
	 * runningUri too.
	 */
	private final List<Intent> queued = new ArrayList<>();

	/**
	 * The uri of the download in progress, or null between downloads; read and written only under
	 * the queued lock.
	 */
	private String runningUri;

	/**
	 * Set on the main thread by a cancel and read on the worker thread in copy without the lock,
	 * hence volatile; reset as each request starts.
	 */
	private volatile boolean runningCancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel stops the running download of its uri and drops its queued ones. It is still
	 * queued itself, so that the service stops only after its last request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			synchronized (queued) {
				if (ACTION_CANCEL.equals(intent.getAction())) {
					// A null uri matches neither the running download nor any queued request, so
					// it cancels nothing.
					if (uri != null && uri.equals(runningUri)) {
						runningCancelled = true;
					}
					// Walks backwards so removals do not shift entries still to be checked; every
					// request with an equal uri goes.
					for (int i = queued.size() - 1; i >= 0; i--) {
						if (uri != null && uri.equals(queued.get(i).getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
							queued.remove(i);
						}
					}
				} else {
					queued.add(intent);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		boolean wasQueued;
		synchronized (queued) {
			// remove matches by Intent.equals, which Intent does not override, so only this same
			// object counts; false means a cancel removed it. Setting runningUri in the same
			// locked block means a cancel always finds the request queued or running.
			wasQueued = queued.remove(intent);
			if (wasQueued) {
				runningUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// Clears a flag left by an earlier cancel so it cannot stop this download.
				runningCancelled = false;
			}
		}
		if (!wasQueued) {
			broadcast(result("CANCELLED", intent));
			return;
		}
		try {
			download(intent);
		} finally {
			synchronized (queued) {
				// Cleared even when download throws, so a later cancel of this uri sets no flag.
				runningUri = null;
			}
		}
	}

	private void download(Intent request) {
		// Sent before any check, so receivers see it even for requests that then fail.
		broadcast(result("DOWNLOADING", request));
		File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			error(request, target.getPath() + " already exists");
			return;
		}
		File partial = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 is an ERROR, e.g. 404 gives HTTP 404 Not Found.
			if (code < 200 || code >= 300) {
				error(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && unacceptable != null) {
				// Drops parameters and case, e.g. Audio/MPEG; charset=x becomes audio/mpeg, so
				// list entries must be lower-case to match; a missing header or list skips the
				// check.
				type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(type)) {
					error(request, "Unacceptable content type " + type);
					return;
				}
			}
			if (copy(connection, partial, request)) {
				// Only a fully copied body is renamed to TO_PATH.
				if (!partial.renameTo(target)) {
					error(request, "Unable to rename " + partial.getPath() + " to " + target.getPath());
					return;
				}
				Intent downloaded = result("DOWNLOADED", request);
				downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
				PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
				if (autoplayIntent != null) {
					downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				broadcast(downloaded);
			} else {
				broadcast(result("CANCELLED", request));
			}
		} catch (IOException e) {
			error(request, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			// After a successful rename the partial file is gone and this does nothing; otherwise
			// it removes what was written.
			partial.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the response body to the file, broadcasting PROGRESS at most every
	 * PROGRESS_INTERVAL_MILLIS, with a total of 0 when the length is unknown. Returns false when
	 * cancelled before the end.
	 */
	private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
		long total = Math.max(connection.getContentLength(), 0);
		long done = 0;
		long lastProgress = 0;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// The cancel flag is checked after each read and before its write, so a chunk read
			// after a cancel is not stored.
			for (int count; (count = in.read(buffer)) != -1; ) {
				if (runningCancelled) {
					return false;
				}
				out.write(buffer, 0, count);
				done += count;
				long now = System.currentTimeMillis();
				// lastProgress starts at 0, so the first chunk always reports; e.g. reads at t,
				// t+200 ms and t+600 ms report at t and t+600.
				if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
					lastProgress = now;
					Intent progress = result("PROGRESS", request);
					progress.putExtra(EXTRA_PROGRESS_BYTES, done);
					progress.putExtra(EXTRA_TOTAL_BYTES, total);
					broadcast(progress);
				}
			}
			// A cancel landing during the final read still counts as cancelled.
			return !runningCancelled;
		} finally {
			out.close();
			in.close();
		}
	}

	private void error(Intent request, String message) {
		Intent error = result("ERROR", request);
		error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		broadcast(error);
	}

	private Intent result(String name, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The three extras are copied as given, or null when absent, so receivers can match a
		// result to its request.
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
