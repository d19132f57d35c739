/*
 * Robolectric tests of AudioCacheMap by itself, with no service: how it picks a local file name
 * for a URL, and how merge and a write then read through the app's files dir keep each entry's
 * fields.
 */
package com.lorbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void createFileNameNumbersNamesInUse() throws IOException {
		AudioCacheMap map = new AudioCacheMap(10, null);
		File directory = new File(map.getDirectory());
		assertTrue(directory.mkdirs() || directory.isDirectory());
		// The name comes from the last segment of the URL's path, with the query dropped.
		assertEquals("song.mp3", map.createFileName("http://example.org/a/song.mp3?id=1"));

		assertTrue(new File(directory, "song.mp3").createNewFile());
		// Once song.mp3 exists on disk, another URL with the same name gets -1 before the
		// extension.
		assertEquals("song-1.mp3", map.createFileName("http://example.org/b/song.mp3"));
		map.setFileName("http://example.org/b/song.mp3", "song-1.mp3");
		// song-1.mp3 is not on disk, only assigned to another URL, yet it is still skipped, giving
		// -2.
		assertEquals("song-2.mp3", map.createFileName("http://example.org/c/song.mp3"));
	}

	@Test
	public void mergeReplacesEntriesAndJsonKeepsThem() throws IOException {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFileName("a", "a.mp3");
		map.setState("b", 40, CacheItem.Status.QUEUED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFileName("a", "a-1.mp3");
		other.setCached("a", true);
		other.setValue("c", 7);
		// merge takes a from other, keeps b, and adds c.
		map.merge(other);

		map.write(app, "cache");
		AudioCacheMap read = AudioCacheMap.read(app, "cache", 10);
		assertEquals("a-1.mp3", read.getFileName("a"));
		assertTrue(read.isCached("a"));
		assertEquals(CacheItem.Status.QUEUED, read.getStatus("b"));
		assertEquals(40, read.getItem("b").progress);
		assertEquals(7, read.getItem("c").value);
		// A key that was never set reads back with a null status.
		assertNull(read.getStatus("d"));
	}
}
