/*
 * Fills Audioplayer's hooks from Audioplayer_1619735003_eaf595318a_PlaylistManager, whose loaded
 * playlist counts as current, and from the callback classes named above. Its fields hold one
 * track's tags, which fillInfoDialogRows turns into dialog 2's rows.
 */
package com.lorbeto;

import android.content.Intent;

/**
 * The player of build 1619735003_eaf595318a: its playlist service is
 * Audioplayer_1619735003_eaf595318a_PlaylistManager, its track-info callbacks the classes of
 * the same name ending in _DetailsListener, _TrackInfoListener, _NoTrackInfoRunnable and
 * _TrackInfoErrorRunnable, which call the instance methods below.
 */
public class Audioplayer_1619735003_eaf595318a extends Audioplayer {

    String title;
    String artist;
    String album;
    String genre;
    String label;
    String url;
    boolean infoShown;
    String lastError;

    /** Has dialog 2 built anew when it is next shown. */
    void removeInfoDialog() {
        removeDialog(2);
    }

    void fillInfoDialogRows() {
        // In GENRE_LOCATION_LABELS order, label goes under label_comment and url under
        // label_location. Empty or null values give no row.
        setInfo(title, GENRE_LOCATION_LABELS, artist, album, genre, label, url);
    }

    void cancelTrackInfoRequest() {
        endTrackInfoRequest();
    }

    void applyTrackDetails(AudioItem item, TrackDetails details) {
        // Failure goes to the _TrackInfoErrorRunnable, details without tags to
        // _NoTrackInfoRunnable, and tags to _TrackInfoListener, each posted to the main thread.
        showDetails(details, new Audioplayer_1619735003_eaf595318a_TrackInfoErrorRunnable(this),
                new Audioplayer_1619735003_eaf595318a_NoTrackInfoRunnable(this, item),
                new Audioplayer_1619735003_eaf595318a_TrackInfoListener(this, item));
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1619735003_eaf595318a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1619735003_eaf595318a_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619735003_eaf595318a_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.DetailsListener createDetailsListener(AudioItem item) {
        return new Audioplayer_1619735003_eaf595318a_DetailsListener(this, item);
    }
}
