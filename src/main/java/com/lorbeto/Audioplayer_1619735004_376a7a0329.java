/*
 * Extends Audioplayer with the strings shown in dialog 2 and the static helpers its callback
 * classes call. The listener from createDetailsListener calls applyTrackDetails from onDetails,
 * which hands showDetails a fresh error runnable, no-info runnable and track-info listener for the
 * same player and item. Those callbacks write the info fields and then call fillInfoDialogRows,
 * which reads them into setInfo.
 */
package com.lorbeto;

import android.content.Intent;

/**
 * The player of build 1619735004_376a7a0329: its playlist service is
 * Audioplayer_1619735004_376a7a0329_PlaylistManager, its track-info callbacks the classes of
 * the same name ending in _DetailsListener, _TrackInfoListener, _NoTrackInfoRunnable and
 * _TrackInfoErrorRunnable.
 */
public class Audioplayer_1619735004_376a7a0329 extends Audioplayer {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set true by the no-info runnable and the track-info listener just before they show dialog 2.
     */
    boolean showingTrackInfo;
    /**
     * Written by the details listener's onError for codes -3 and -1 only.
     */
    String detailsError;

    /** Has dialog 2 built anew when it is next shown. */
    static void removeInfoDialog(Audioplayer_1619735004_376a7a0329 player) {
        player.removeDialog(2);
    }

    static void fillInfoDialogRows(Audioplayer_1619735004_376a7a0329 player) {
        // Takes the fields as they are when called, in the order artist, album, year, comment,
        // description.
        player.setInfo(player.infoTitle, YEAR_DESCRIPTION_LABELS,
                player.infoArtist, player.infoAlbum, player.infoYear,
                player.infoComment, player.infoDescription);
    }

    static void cancelTrackInfoRequest(Audioplayer_1619735004_376a7a0329 player) {
        player.endTrackInfoRequest();
    }

    static void applyTrackDetails(Audioplayer_1619735004_376a7a0329 player, AudioItem item,
            TrackDetails details) {
        player.showDetails(details,
                new Audioplayer_1619735004_376a7a0329_TrackInfoErrorRunnable(player),
                new Audioplayer_1619735004_376a7a0329_NoTrackInfoRunnable(player, item),
                new Audioplayer_1619735004_376a7a0329_TrackInfoListener(player, item));
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1619735004_376a7a0329_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1619735004_376a7a0329_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619735004_376a7a0329_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.DetailsListener createDetailsListener(AudioItem item) {
        return new Audioplayer_1619735004_376a7a0329_DetailsListener(this, item);
    }
}
