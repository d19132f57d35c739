/*
 * The no-info callback that applyTrackDetails gives showDetails: bound to one player and one item,
 * it fills dialog 2 from the item alone and opens it.
 */
package com.lorbeto;

final class Audioplayer_1619735004_376a7a0329_NoTrackInfoRunnable implements Runnable {
    final Audioplayer_1619735004_376a7a0329 audioplayer;
    final AudioItem item;

    Audioplayer_1619735004_376a7a0329_NoTrackInfoRunnable(Audioplayer_1619735004_376a7a0329 audioplayer, AudioItem audioItem) {
    	this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
    	// Same result as a null TrackInfo: only the title and description come from the item, and
    	// all other fields are cleared.
    	this.audioplayer.removeDialog(3);
    	Audioplayer_1619735004_376a7a0329.removeInfoDialog(this.audioplayer);
    	// The request is ended before any field is written; the track-info listener ends it only
    	// after refilling the rows.
    	Audioplayer_1619735004_376a7a0329.cancelTrackInfoRequest(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;
        // Comes after all six assignments because fillInfoDialogRows reads the fields when called.
        Audioplayer_1619735004_376a7a0329.fillInfoDialogRows(this.audioplayer);
        // showingTrackInfo is set before showDialog(2) is called.
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
