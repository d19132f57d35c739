/*
 * A plain holder whose public fields callers read and update directly.
 */
package com.lorbeto;

/**
 * One entry of the audio cache: the name of the file a uri is downloaded to, whether that file
 * is in the cache, and how its download stands.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Starts as an empty string rather than null.
	 */
	public String fileName = "";
	public boolean cached;
	public Status status = Status.READY;
	public int progress;
	public int value;

	/**
	 * A new entry with no file, not cached and READY.
	 */
	public static CacheItem empty() {
		// Same as calling the constructor; each call gives a new object.
		return new CacheItem();
	}
}
