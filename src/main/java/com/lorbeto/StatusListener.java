/*
 * A single-method callback, so a lambda can implement it.
 */
package com.lorbeto;

/**
 * Told when a cache entry's status changes. fileName is the entry's key, the track's uri.
 */
public interface StatusListener {
	void onStatusChanged(String fileName, CacheItem.Status status);
}
