/*
 * Robolectric tests of AudioCacheService end to end: a local HTTP server plays the remote side, a
 * local broadcast receiver records every cache broadcast into received, and each test checks those
 * broadcasts, the service's item statuses and the stored cache file. startCache binds the service
 * and clears the broadcasts sent while it starts, so each test sees only its own; actions and last
 * read received back.
 */
package com.lorbeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String CACHE = "audio_cache";
	private static final byte[] AUDIO = {1, 2, 3, 4};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;
	private AudioCacheApi cache;

	@Before
	public void setUp() throws IOException {
		// Both cache file names are registered with a null map before each test;
		// downloadPastMaxSizeDeletesTheEldestFile registers CACHE again with a map of its own.
		AudioCacheService.registerMap(CACHE, null);
		AudioCacheService.registerMap("other", null);
		Device.reset();

		// /slow... sends a little and then a byte every 50 ms, for 10 s at most.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 picks a free port, which url reads back; the thread pool lets a slow response
		// keep writing while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the slow response chunked, since how long it runs is not known
			// when the headers go out.
			exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
				out.flush();
				// slowStarted opens on the first pass, after the first four bytes were flushed, so
				// a test can wait until a download is under way.
				for (int i = 0; slow && i < 200; i++) {
					slowStarted.countDown();
					Thread.sleep(50);
					out.write(5);
					out.flush();
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		// Each action is the shared prefix plus one suffix; actions strips the prefix back off.
		for (String action : new String[] {"SAVED", "LOADED", "DELETED", "CANCELLED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
			filter.addAction("com.lorbeto.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Creates and binds the cache service, makes CACHE current, and clears what it broadcast. */
	@SuppressWarnings("unchecked")
	private void startCache() {
		service = Device.service(AudioCacheService.class);
		IBinder binder = service.onBind(new Intent(app, AudioCacheService.class));
		// The unchecked cast gives back the service object itself, typed as AudioCacheApi.
		cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
		cache.setCurrentFile(CACHE);
		Device.runServices();
		// Drops the broadcasts sent while binding and setting the current file.
		received.clear();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// For example com.lorbeto.AudioCache.broadcast.SAVED becomes SAVED.
			actions.add(intent.getAction().substring("com.lorbeto.AudioCache.broadcast.".length()));
		}
		return actions;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			// Matching with the dot stops LOADED from matching DOWNLOADED, and the loop keeps the
			// latest match.
			if (intent.getAction().endsWith("." + action)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadCachesSavesThenFindsAndDeletesTheFile() throws IOException {
		startCache();
		String uri = url("/tracks/song.mp3");

		assertTrue(cache.download(uri));
		Device.runServices();
		List<String> actions = actions();
		// indexOf gives -1 for a missing action, so each comparison also fails when the later
		// broadcast never came.
		assertTrue(actions.toString(), actions.indexOf("DOWNLOADING") >= 0);
		assertTrue(actions.toString(), actions.indexOf("DOWNLOADED") > actions.indexOf("DOWNLOADING"));
		assertTrue(actions.toString(), actions.indexOf("SAVED") > actions.indexOf("DOWNLOADED"));
		assertTrue(cache.isCached(uri));
		File file = new File(cache.getPath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// Reading the file back shows the entry was written to storage, not only held in memory.
		AudioCacheMap stored = AudioCacheMap.read(app, CACHE, 10);
		assertTrue(stored.isCached(uri));
		assertEquals(file.getPath(), stored.getPath(uri));

		received.clear();
		// A second download of a cached URL still returns true but answers ALREADY_IN_CACHE
		// without a new download, and the foreground state stays stopped.
		assertTrue(cache.download(uri));
		Device.runServices();
		assertTrue(actions().contains("ALREADY_IN_CACHE"));
		assertFalse(actions().contains("DOWNLOADING"));
		assertTrue(shadowOf(service).isForegroundStopped());
		// An empty URI is refused at once with false.
		assertFalse(cache.download(""));
		assertTrue(shadowOf(service).isForegroundStopped());

		received.clear();
		assertTrue(service.deleteCachedFile(uri));
		Device.idle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// DELETED carries the source URL in EXTRA_FROM_URI.
		assertEquals(uri, last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	public void refusedContentTypeEndsInError() {
		startCache();
		// The .html path makes the server answer text/html, which the service refuses.
		String uri = url("/page.html");

		assertTrue(cache.download(uri));
		Device.runServices();
		// The error text travels in EXTRA_FILE, and the type in it has lost the charset parameter
		// the server sent.
		assertEquals("Unacceptable content type text/html", last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void cancelStopsQueuedAndRunningDownloads() throws InterruptedException {
		startCache();
		String queued = url("/slow/queued.mp3");
		assertTrue(cache.download(queued));
		// Cancelling before runServices catches the download while it is still only queued.
		service.cancelDownload(queued);
		Device.runServices();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(queued).status);

		// The cancel has to reach the downloader while it runs, so this round is run here.
		String running = url("/slow/running.mp3");
		assertTrue(cache.download(running));
		// FileDownloader is driven by hand with the intent download started, so the cancel can be
		// made while the slow body is still arriving.
		Intent download = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
		downloader.get().onStartCommand(download, 0, 1);
		// Waits, at most 10 s, until the server is sending the slow body.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		service.cancelDownload(running);
		// Delivers the next started service intent to the same downloader as start id 2.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The worker looper is read from the downloader's mServiceLooper field and idled so the
		// work queued on it finishes before destroy.
		Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
		shadowOf(worker).idle();
		downloader.destroy();
		Device.runServices();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(running).status);
		assertFalse(cache.isCached(running));
		// The partly downloaded file is removed too, not just the entry.
		assertFalse(new File(cache.getPath(running)).exists());
	}

	@Test
	public void loadCacheMergesAnotherFileAndDeletesIt() throws IOException {
		startCache();
		// A second cache file named other, holding one cached entry, is written for loadCache to
		// merge.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFileName("http://example.org/old.mp3", "old.mp3");
		other.setCached("http://example.org/old.mp3", true);
		other.write(app, "other");

		service.loadCache("other");
		Device.runServices();
		assertTrue(cache.isCached("http://example.org/old.mp3"));
		// The merged entry's path is rebuilt under the service's cache directory from its file
		// name.
		assertEquals(new File(service.getCacheDirectory(), "old.mp3").getPath(), cache.getPath("http://example.org/old.mp3"));
		assertEquals("other", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// The merged file is deleted once loaded.
		assertFalse(app.getFileStreamPath("other").exists());
	}

	@Test
	public void entriesSetBeforeTheFirstFileJoinItsStoredOnes() throws IOException {
		// The stored entry is written before the service exists, and early.mp3 is set before any
		// current file; both must survive setCurrentFile.
		AudioCacheMap stored = new AudioCacheMap(10, null);
		stored.setFileName("http://example.org/stored.mp3", "stored.mp3");
		stored.write(app, CACHE);
		service = Device.service(AudioCacheService.class);
		service.setItemStatus("http://example.org/early.mp3", CacheItem.Status.QUEUED);

		service.setCurrentFile(CACHE);
		Device.runServices();
		assertTrue(service.hasItem("http://example.org/stored.mp3"));
		assertTrue(service.hasItem("http://example.org/early.mp3"));
	}

	/** The change lands after the saver wrote the file and before the service hears of it. */
	@Test
	public void aChangeWhileTheSaverWritesIsSavedNextTime() throws IOException {
		final String uri = "http://example.org/late.mp3";
		IntentFilter saved = new IntentFilter("com.lorbeto.AudioCacheSaver.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The pause makes the change at least 2 ms after the saver's SAVED broadcast.
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				service.setItemStatus(uri, CacheItem.Status.ERROR);
			}
		}, saved);
		startCache();
		service.setItemStatus(uri, CacheItem.Status.QUEUED);

		// The first save writes QUEUED; the receiver then turns the entry to ERROR.
		app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
		Device.runServices();
		// With EXTRA_ONLY_IF_CHANGED this save writes only if it counts the receiver's change, and
		// the file must then hold ERROR.
		app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		Device.runServices();
		assertEquals(CacheItem.Status.ERROR, AudioCacheMap.read(app, CACHE, 10).getItem(uri).status);
	}

	@Test
	public void downloadPastMaxSizeDeletesTheEldestFile() {
		// A map made with 2 holds two downloads, so the third pushes out the first.
		AudioCacheService.registerMap(CACHE, new AudioCacheMap(2, null));
		startCache();
		String first = url("/first.mp3");
		cache.download(first);
		Device.runServices();
		File firstFile = new File(cache.getPath(first));
		cache.download(url("/second.mp3"));
		Device.runServices();
		// Two downloads fit, so the first file is still on disk.
		assertTrue(firstFile.exists());

		cache.download(url("/third.mp3"));
		Device.runServices();
		assertFalse(firstFile.exists());
		assertFalse(cache.isCached(first));
		// The eviction is broadcast as DELETED with the evicted URL.
		assertEquals(first, last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(cache.isCached(url("/third.mp3")));
	}
}
