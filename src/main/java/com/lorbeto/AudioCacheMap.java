/*
 * Keeps the audio cache's entries in a LinkedHashMap ordered by access, so every get or put moves
 * an entry to the young end. Once there are more than maxSize entries, the eldest is dropped and
 * its downloaded file deleted. Setters go through obtain, which creates a missing entry, and
 * status setters tell statusListener; readers return defaults instead of creating anything. write
 * and read keep the entries as JSON in the app's private files, eldest first, so a map that is
 * read back keeps its order. createFileName picks download names that are free both in the
 * directory and among the entries.
 */
package com.lorbeto;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by uri, most recently used last, at most maxSize of them. Methods are
 * synchronized, as the loader, saver and updater threads use maps too.
 */
public class AudioCacheMap {

	/**
	 * Told the uri, the full path and whether the file is gone each time an evicted entry's file
	 * is deleted.
	 */
	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean status);
	}

	/**
	 * A map that holds nothing: with a size of 0 every entry put in is dropped at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told the uri and the new status after setStatus and setState; when it is null nobody is
	 * told. read leaves it unset.
	 */
	public StatusListener statusListener;

	public DeleteListener deleteListener;

	private final int maxSize;

	private final LinkedHashMap<String, CacheItem> items;

	/**
	 * deleteListener may be null. read passes null, so files deleted by evictions during a read
	 * are reported to nobody.
	 */
	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// The third argument, true, orders entries by access rather than insertion. Every get,
		// including those in obtain, getItem, getStatus, isCached and getFileName, moves an entry
		// to the young end; containsKey and iteration don't.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// put calls this after each insertion. With maxSize 3, putting a fourth uri makes
				// size 4, so the eldest's file is deleted and true has the map remove the entry.
				// With maxSize 0, every put is undone at once.
				if (size() > AudioCacheMap.this.maxSize) {
					evict(eldest.getKey(), eldest.getValue());
				}
				return size() > AudioCacheMap.this.maxSize;
			}
		};
	}

	/**
	 * Deletes a dropped entry's file when it was cached, and tells deleteListener whether it is
	 * gone.
	 */
	private void evict(String uri, CacheItem item) {
		if (item.cached && item.fileName.length() > 0) {
			File file = new File(getDirectory(), item.fileName);
			// A file that was already missing counts as deleted, so deleteListener hears true for
			// it as well.
			boolean deleted = file.delete() || !file.exists();
			if (deleteListener != null) {
				deleteListener.onDeleted(uri, file.getPath(), deleted);
			}
		}
	}

	/**
	 * The entry for the uri, created READY when absent.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			// On EMPTY this put is undone at once, so the setter changes an item that no map
			// holds.
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * The entry itself, or a new empty one when the uri has none.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The new item isn't stored, so changing it leaves the map as it was.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * null when the uri has no entry.
	 */
	public synchronized CacheItem.Status getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : null;
	}

	public synchronized void setStatus(String uri, CacheItem.Status status) {
		obtain(uri).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setState(String uri, int progress, CacheItem.Status status) {
		CacheItem item = obtain(uri);
		item.progress = progress;
		item.status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	public synchronized void setCached(String uri, boolean cached) {
		obtain(uri).cached = cached;
	}

	public synchronized void setValue(String uri, int value) {
		obtain(uri).value = value;
	}

	/**
	 * "" when the uri has no entry or no file.
	 */
	public synchronized String getFileName(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.fileName : "";
	}

	public synchronized void setFileName(String uri, String fileName) {
		// null is stored as "", so getPath and evict can test the length without a null check.
		obtain(uri).fileName = fileName != null ? fileName : "";
	}

	/**
	 * Where downloads go: Android/data/com.lorbeto/files/Music on external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorbeto/files/Music").getPath();
	}

	/**
	 * The entry's file in the download directory, or "" when it has none.
	 */
	public synchronized String getPath(String uri) {
		String fileName = getFileName(uri);
		// getFileName's get also moves the entry to the young end.
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * The uri's last path segment ("audio" when it has none), numbered before its extension
	 * ("song-1.mp3", "song-2.mp3", ...) while a file of that name is in the directory or another
	 * entry holds the name.
	 */
	public synchronized String createFileName(String uri) {
		String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// Keeps the name a single file inside the download directory.
		name = name.replace('/', '_');
		int dot = name.lastIndexOf('.');
		// The test is dot > 0, so a leading dot stays in the base: ".mp3" has no extension and
		// becomes ".mp3-1". "a.b.mp3" splits into "a.b" and ".mp3".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String fileName = name;
		// The number grows until a name is free. With song.mp3 and song-1.mp3 already on disk, the
		// result is song-2.mp3.
		for (int number = 1; isTaken(fileName, uri); number++) {
			fileName = base + "-" + number + extension;
		}
		return fileName;
	}

	private boolean isTaken(String fileName, String uri) {
		if (new File(getDirectory(), fileName).exists()) {
			return true;
		}
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The uri's own entry doesn't block its name, but a file already on disk does, even
			// when it is that uri's.
			if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(uri)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the other map's entries into this one, in their order, replacing entries of the same
	 * uri.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's entries are copied under its own lock, then put under this map's lock,
		// so the two locks are never held together. The CacheItem objects are shared rather than
		// copied, so a change made through one map shows in the other.
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// Each put counts as an access, and it may evict this map's eldest entries,
				// deleting their files, once the total passes maxSize.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the entries, eldest first, as JSON to the app's private file of that name.
	 */
	public synchronized void write(Context context, String filename) throws IOException {
		// The whole text is built before the file is opened, so a JSON failure leaves the old file
		// as it was.
		String text;
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// These keys must match the ones read asks for: a field added here must also be
				// read there.
				array.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("fileName", item.fileName)
						.put("cached", item.cached)
						.put("status", item.status.name())
						.put("progress", item.progress)
						.put("value", item.value));
			}
			text = new JSONObject().put("items", array).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces the file's old contents.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map written by write from the app's private file of that name. Throws
	 * FileNotFoundException when there is no such file, IOException when it cannot be read or
	 * holds no audio cache.
	 */
	public static AudioCacheMap read(Context context, String filename, int maxSize) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			// The whole file is read into memory, 8192 bytes at a time, before it is parsed.
			for (int count; (count = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// Entries past maxSize are dropped as they are read, eldest first, and the cached ones
		// lose their files.
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		try {
			JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = CacheItem.empty();
				item.fileName = object.getString("fileName");
				item.cached = object.getBoolean("cached");
				// valueOf throws IllegalArgumentException on an unknown status name; it is caught
				// below along with the JSON errors.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				item.value = object.getInt("value");
				// Puts straight into items without locking, since no other thread can reach the
				// map until it is returned.
				map.items.put(object.getString("uri"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(filename + " holds no audio cache", e);
		}
		return map;
	}
}
