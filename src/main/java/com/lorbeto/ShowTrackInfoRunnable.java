/*
 * Shows track info for one AudioItem with no fetched metadata. It closes the pending dialogs and
 * cancels any track-info request. It then fills the title and description from the item, leaves
 * artist, album, genre and comment empty, rebuilds the rows, marks the info ready and calls
 * showDialog(2).
 */
package com.lorbeto;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1619735003_e140670753 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1619735003_e140670753 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1619735003_e140670753.removeInfoDialog(this.owner);
        // Unlike AudioItemInfoCallback, this calls cancelTrackInfoRequest before infoReady is set.
        Audioplayer_1619735003_e140670753.cancelTrackInfoRequest(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1619735003_e140670753.fillInfoDialogRows(this.owner);
        // Set after the rows are built, as in the callback.
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
