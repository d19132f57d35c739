/*
 * The track-info callback given to showDetails for one player and item: it takes artist, album and
 * year from the TrackInfo and title and description from the item, refills the rows and opens
 * dialog 2.
 */
package com.lorbeto;

final class Audioplayer_1619735004_376a7a0329_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1619735004_376a7a0329 audioplayer;
    final AudioItem item;

    Audioplayer_1619735004_376a7a0329_TrackInfoListener(Audioplayer_1619735004_376a7a0329 audioplayer, AudioItem audioItem) {
    	this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// Dialog 3 is removed before dialog 2 is shown with the collected fields.
    	this.audioplayer.removeDialog(3);
    	Audioplayer_1619735004_376a7a0329.removeInfoDialog(this.audioplayer);
        // The title comes from the item even when TrackInfo is present.
        this.audioplayer.infoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings, so they are never left
        // null or holding a previous track's values.
        if (trackInfo != null) {
        	this.audioplayer.infoArtist = trackInfo.artist;
        	this.audioplayer.infoAlbum = trackInfo.album;
        	this.audioplayer.infoYear = trackInfo.year;
        } else {
        	this.audioplayer.infoArtist = "";
        	this.audioplayer.infoAlbum = "";
        	this.audioplayer.infoYear = "";
        }
        
        // The comment is always cleared, whether or not track info arrived.
        this.audioplayer.infoComment = "";
        // The description, too, always comes from the item.
        this.audioplayer.infoDescription = this.item.description;
        Audioplayer_1619735004_376a7a0329.fillInfoDialogRows(this.audioplayer);
        // showingTrackInfo is set before showDialog(2) is called.
        this.audioplayer.showingTrackInfo = true;
        // The request ends only after rows and flag are set, whereas NoTrackInfoRunnable ends it
        // first.
        Audioplayer_1619735004_376a7a0329.cancelTrackInfoRequest(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
