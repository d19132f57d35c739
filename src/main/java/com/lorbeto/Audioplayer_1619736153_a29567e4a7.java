/*
 * Extends Audioplayer with six fields (title, artist, album, genre, comment and path) that
 * fillInfoDialogRows copies into setInfo under GENRE_LOCATION_LABELS. createDetailsListener
 * returns an AudioItemDetailsListener for the item, and applyTrackDetails gives showDetails a new
 * TrackInfoErrorRunnable, TrackDialogRunnable and AudioItemInfoListener. Each is bound to this
 * player and, apart from the error runnable, the item.
 */
package com.lorbeto;

import android.content.Intent;

/**
 * The player of build 1619736153_a29567e4a7: its playlist service is
 * Audioplayer_1619736153_a29567e4a7_PlaylistManager, its track-info callbacks
 * AudioItemDetailsListener, AudioItemInfoListener, TrackDialogRunnable and TrackInfoErrorRunnable.
 */
public class Audioplayer_1619736153_a29567e4a7 extends Audioplayer {

    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    boolean dialogReady;
    String errorMessage;

    /** Has dialog 2 built anew when it is next shown. */
    static void removeInfoDialog(Audioplayer_1619736153_a29567e4a7 player) {
        player.removeDialog(2);
    }

    static void fillInfoDialogRows(Audioplayer_1619736153_a29567e4a7 player) {
        // Reads the fields at call time, so whoever calls it sets them first.
        player.setInfo(player.title, GENRE_LOCATION_LABELS,
                player.artist, player.album, player.genre,
                player.comment, player.path);
    }

    static void cancelTrackInfoRequest(Audioplayer_1619736153_a29567e4a7 player) {
        player.endTrackInfoRequest();
    }

    static void applyTrackDetails(Audioplayer_1619736153_a29567e4a7 player, AudioItem item,
            TrackDetails details) {
        player.showDetails(details, new TrackInfoErrorRunnable(player),
                new TrackDialogRunnable(player, item), new AudioItemInfoListener(player, item));
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1619736153_a29567e4a7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // This class holds no playlist itself; getting and setting both go through static methods
        // of the playlist manager.
        return Audioplayer_1619736153_a29567e4a7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619736153_a29567e4a7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.DetailsListener createDetailsListener(AudioItem item) {
        return new AudioItemDetailsListener(this, item);
    }
}
