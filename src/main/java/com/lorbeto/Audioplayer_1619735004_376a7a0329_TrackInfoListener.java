package com.lorbeto;

final class Audioplayer_1619735004_376a7a0329_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1619735004_376a7a0329 this$0;
    final AudioItem val$item;

    Audioplayer_1619735004_376a7a0329_TrackInfoListener(Audioplayer_1619735004_376a7a0329 audioplayer_1619735004_376a7a0329, AudioItem audioItem) {
    	this.this$0 = audioplayer_1619735004_376a7a0329;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// Dialog 3 is removed before dialog 2 is shown with the collected fields.
    	this.this$0.removeDialog(3);
    	Audioplayer_1619735004_376a7a0329.removeInfoDialog(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Without track info, artist, album and year become empty strings, so they are never left
        // null or holding a previous track's values.
        if (trackInfo != null) {
        	this.this$0.infoArtist = trackInfo.artist;
        	this.this$0.infoAlbum = trackInfo.album;
        	this.this$0.infoYear = trackInfo.year;
        } else {
        	this.this$0.infoArtist = "";
        	this.this$0.infoAlbum = "";
        	this.this$0.infoYear = "";
        }
        
        // The comment is always cleared, whether or not track info arrived.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1619735004_376a7a0329.fillInfoDialogRows(this.this$0);
        // showingTrackInfo is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1619735004_376a7a0329.cancelTrackInfoRequest(this.this$0);
        this.this$0.showDialog(2);
    }
}
