package com.lorbeto;

final class Audioplayer_1619735004_376a7a0329_NoTrackInfoRunnable implements Runnable {
    final Audioplayer_1619735004_376a7a0329 this$0;
    final AudioItem val$item;

    Audioplayer_1619735004_376a7a0329_NoTrackInfoRunnable(Audioplayer_1619735004_376a7a0329 audioplayer_1619735004_376a7a0329, AudioItem audioItem) {
    	this.this$0 = audioplayer_1619735004_376a7a0329;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
    	// Same result as a null TrackInfo: only the title and description come from the item, and
    	// all other fields are cleared.
    	this.this$0.removeDialog(3);
    	Audioplayer_1619735004_376a7a0329.removeInfoDialog(this.this$0);
    	Audioplayer_1619735004_376a7a0329.cancelTrackInfoRequest(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1619735004_376a7a0329.fillInfoDialogRows(this.this$0);
        // showingTrackInfo is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
