/*
 * Four tag strings kept exactly as read; year is text and is not parsed, and the fields never
 * change.
 */
package com.lorbeto;

/**
 * The tags read from a track's file. A tag the file does not hold is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
