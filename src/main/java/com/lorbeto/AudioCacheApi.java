/*
 * Lets a screen make one cache file current, start downloads and look up cached paths. Audioplayer
 * calls setCurrentFile on every bind, before anything else.
 */
package com.lorbeto;

/**
 * What the player screens use of the audio cache, through AudioCacheService's binder.
 */
public interface AudioCacheApi {

	/**
	 * Makes the cache stored under this file name the current one, loading it when needed.
	 */
	void setCurrentFile(String filename);

	/**
	 * Downloads the uri into the cache, or reports it already cached. Returns false when nothing
	 * could be started.
	 */
	boolean download(String uri);

	/**
	 * Audioplayer asks this before getPath, so it only reads files whose download finished.
	 */
	boolean isCached(String uri);

	/**
	 * The cached file's path, or "" when the uri has none.
	 */
	String getPath(String uri);
}
