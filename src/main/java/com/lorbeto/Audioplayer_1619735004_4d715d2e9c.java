/*
 * Extends Audioplayer with the fields behind dialog 2 and the static helpers its callbacks use.
 * createDetailsListener binds a listener to one item; its onDetails reaches applyTrackDetails,
 * which passes showDetails new error, no-info and track-info callbacks for that player and item.
 * Each callback sets the fields, calls fillInfoDialogRows to copy them into setInfo, and then
 * shows dialog 2.
 */
package com.lorbeto;

import android.content.Intent;

/**
 * The player of build 1619735004_4d715d2e9c: its playlist service is
 * Audioplayer_1619735004_4d715d2e9c_PlaylistManager, its track-info callbacks the classes of
 * the same name ending in _DetailsListener, _TrackInfoListener, _NoTrackInfoRunnable and
 * _TrackInfoErrorRunnable.
 */
public class Audioplayer_1619735004_4d715d2e9c extends Audioplayer {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Becomes true just before either the no-info runnable or the track-info listener opens dialog
     * 2.
     */
    boolean infoDialogShown;
    /**
     * The details listener's onError writes it for codes -3 and -1; other codes leave it as it
     * was.
     */
    String detailsError;

    /** Has dialog 2 built anew when it is next shown. */
    static void removeInfoDialog(Audioplayer_1619735004_4d715d2e9c player) {
        player.removeDialog(2);
    }

    static void fillInfoDialogRows(Audioplayer_1619735004_4d715d2e9c player) {
        // Reads the fields at call time, so they must be assigned before this runs.
        player.setInfo(player.infoTitle, GENRE_DESCRIPTION_LABELS,
                player.infoArtist, player.infoAlbum, player.infoGenre,
                player.infoComment, player.infoDescription);
    }

    static void cancelTrackInfoRequest(Audioplayer_1619735004_4d715d2e9c player) {
        player.endTrackInfoRequest();
    }

    static void applyTrackDetails(Audioplayer_1619735004_4d715d2e9c player, AudioItem item,
            TrackDetails details) {
        player.showDetails(details,
                new Audioplayer_1619735004_4d715d2e9c_TrackInfoErrorRunnable(player),
                new Audioplayer_1619735004_4d715d2e9c_NoTrackInfoRunnable(player, item),
                new Audioplayer_1619735004_4d715d2e9c_TrackInfoListener(player, item));
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1619735004_4d715d2e9c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1619735004_4d715d2e9c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619735004_4d715d2e9c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.DetailsListener createDetailsListener(AudioItem item) {
        return new Audioplayer_1619735004_4d715d2e9c_DetailsListener(this, item);
    }
}
