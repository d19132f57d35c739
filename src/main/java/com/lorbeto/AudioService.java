/*
 * Holds the last playlist either callback was given. Loaded and expanded playlists replace each
 * other alike, so the most recent call wins.
 */
package com.lorbeto;

/**
 * The media side that the playlist services report to. It keeps the playlist it was last told
 * of, whether loaded or expanded.
 */
final class AudioService
{
    /**
     * Written by the services' worker threads, hence volatile.
     */
    static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
