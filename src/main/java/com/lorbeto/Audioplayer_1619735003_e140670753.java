/*
 * Fills Audioplayer's hooks from Audioplayer_1619735003_e140670753_PlaylistManager and from
 * callback classes that get the player and the track. Static helpers take the player as an
 * argument and reach its protected and package members. The info fields hold one track's tags, and
 * fillInfoDialogRows turns them into dialog 2's rows.
 */
package com.lorbeto;

import android.content.Intent;

/**
 * The player of build 1619735003_e140670753: its playlist service is
 * Audioplayer_1619735003_e140670753_PlaylistManager, its track-info callbacks
 * AudioItemLoadCallback, AudioItemInfoCallback, ShowTrackInfoRunnable and TrackInfoErrorRunnable.
 */
public class Audioplayer_1619735003_e140670753 extends Audioplayer {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoReady;
    String detailsError;

    /** Has dialog 2 built anew when it is next shown. */
    static void removeInfoDialog(Audioplayer_1619735003_e140670753 player) {
        player.removeDialog(2);
    }

    static void fillInfoDialogRows(Audioplayer_1619735003_e140670753 player) {
        // Passes the fields in GENRE_DESCRIPTION_LABELS order, so infoGenre goes under label_genre
        // and infoDescription under label_description. Empty or null fields give no row.
        player.setInfo(player.infoTitle, GENRE_DESCRIPTION_LABELS,
                player.infoArtist, player.infoAlbum, player.infoGenre,
                player.infoComment, player.infoDescription);
    }

    static void cancelTrackInfoRequest(Audioplayer_1619735003_e140670753 player) {
        player.endTrackInfoRequest();
    }

    static void applyTrackDetails(Audioplayer_1619735003_e140670753 player, AudioItem item,
            TrackDetails details) {
        // Failure goes to TrackInfoErrorRunnable, details without tags go to
        // ShowTrackInfoRunnable, and tags go to AudioItemInfoCallback, each run on the main
        // thread.
        player.showDetails(details, new TrackInfoErrorRunnable(player),
                new ShowTrackInfoRunnable(player, item), new AudioItemInfoCallback(player, item));
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1619735003_e140670753_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1619735003_e140670753_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619735003_e140670753_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.DetailsListener createDetailsListener(AudioItem item) {
        return new AudioItemLoadCallback(this, item);
    }
}
