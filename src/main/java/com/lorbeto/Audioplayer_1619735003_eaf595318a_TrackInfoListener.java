/*
 * A TrackInfoListener bound to one player and one item: on each callback it writes the item's
 * title and path and the fetched artist, album and genre into the player's fields, refreshes the
 * rows and shows dialog 2.
 */
package com.lorbeto;

final class Audioplayer_1619735003_eaf595318a_TrackInfoListener implements TrackInfoListener {
    
    private final Audioplayer_1619735003_eaf595318a audioplayer;

    private final AudioItem item;
    
    Audioplayer_1619735003_eaf595318a_TrackInfoListener(final Audioplayer_1619735003_eaf595318a audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audioplayer.removeDialog(3);
        audioplayer.removeInfoDialog();
        audioplayer.title = item.title;
        // A null trackInfo leaves artist, album and genre empty, not stale from an earlier track.
        if (trackInfo != null)
        {
            audioplayer.artist = trackInfo.artist;
            audioplayer.album = trackInfo.album;
            audioplayer.genre = trackInfo.genre;
        }
        else
        {
            audioplayer.artist = "";
            audioplayer.album = "";
            audioplayer.genre = "";
        }
        // label is emptied in both branches; nothing from TrackInfo feeds it.
        audioplayer.label = "";
        audioplayer.url = item.path;
        // Rows are filled before the dialog is shown so it opens with this item's data.
        audioplayer.fillInfoDialogRows();
        audioplayer.infoShown = true;
        // The request is cancelled only after the fields and rows are set, unlike the no-info
        // runnable, which cancels it before setting them.
        audioplayer.cancelTrackInfoRequest();
        audioplayer.showDialog(2);
    }
}
