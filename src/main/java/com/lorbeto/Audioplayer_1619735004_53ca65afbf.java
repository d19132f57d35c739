/*
 * Extends Audioplayer with the fields behind dialog 2 (title, artist, album, year, comment and
 * file path) plus static helpers for its callback classes. The listener from createDetailsListener
 * forwards details to applyTrackDetails, which gives showDetails a new error runnable, no-info
 * runnable and track-info listener bound to this player and item. Those callbacks fill the fields,
 * have fillInfoDialogRows pass them to setInfo with YEAR_LOCATION_LABELS, and show dialog 2.
 */
package com.lorbeto;

import android.content.Intent;

/**
 * The player of build 1619735004_53ca65afbf: its playlist service is
 * Audioplayer_1619735004_53ca65afbf_PlaylistManager, its track-info callbacks the classes of
 * the same name ending in _DetailsListener, _TrackInfoListener, _NoTrackInfoRunnable and
 * _TrackInfoErrorRunnable.
 */
public class Audioplayer_1619735004_53ca65afbf extends Audioplayer {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    /**
     * Both callbacks fill it from the item's path, not from fetched track info.
     */
    String infoFile;
    /**
     * Set true by both callbacks right before showDialog(2).
     */
    boolean trackInfoReady;
    /**
     * Set by the details listener's onError for codes -3 and -1.
     */
    String errorMessage;

    /** Has dialog 2 built anew when it is next shown. */
    static void removeInfoDialog(Audioplayer_1619735004_53ca65afbf player) {
        player.removeDialog(2);
    }

    static void fillInfoDialogRows(Audioplayer_1619735004_53ca65afbf player) {
        player.setInfo(player.infoTitle, YEAR_LOCATION_LABELS,
                player.infoArtist, player.infoAlbum, player.infoYear,
                player.infoComment, player.infoFile);
    }

    static void cancelTrackInfoRequest(Audioplayer_1619735004_53ca65afbf player) {
        player.endTrackInfoRequest();
    }

    static void applyTrackDetails(Audioplayer_1619735004_53ca65afbf player, AudioItem item,
            TrackDetails details) {
        player.showDetails(details,
                new Audioplayer_1619735004_53ca65afbf_TrackInfoErrorRunnable(player),
                new Audioplayer_1619735004_53ca65afbf_NoTrackInfoRunnable(player, item),
                new Audioplayer_1619735004_53ca65afbf_TrackInfoListener(player, item));
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1619735004_53ca65afbf_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1619735004_53ca65afbf_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619735004_53ca65afbf_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.DetailsListener createDetailsListener(AudioItem item) {
        return new Audioplayer_1619735004_53ca65afbf_DetailsListener(this, item);
    }
}
