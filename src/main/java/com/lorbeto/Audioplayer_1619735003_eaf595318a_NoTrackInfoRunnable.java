/*
 * A Runnable bound to one player and one item that, when run, rewrites the player's track-info
 * fields from the item alone and then shows dialog 2.
 */
package com.lorbeto;

final class Audioplayer_1619735003_eaf595318a_NoTrackInfoRunnable implements Runnable {
		
    private final Audioplayer_1619735003_eaf595318a audioplayer;

    private final AudioItem item;
	
	Audioplayer_1619735003_eaf595318a_NoTrackInfoRunnable(final Audioplayer_1619735003_eaf595318a audioplayer, final AudioItem item) {
	    this.audioplayer = audioplayer;
	    this.item = item;
	}
	
	@Override
	public final void run()
	{
	    // Shows the item with only title and path, and artist, album, genre and label empty.
	    // Cleanup runs before the fields are set.
	    audioplayer.removeDialog(3);
	    audioplayer.removeInfoDialog();
	    audioplayer.cancelTrackInfoRequest();
	    audioplayer.title = item.title;
	    audioplayer.artist = "";
	    audioplayer.album = "";
	    audioplayer.genre = "";
	    audioplayer.label = "";
	    // The path comes from the item, as it does when track info is found.
	    audioplayer.url = item.path;
	    audioplayer.fillInfoDialogRows();
	    // infoShown is already true while showDialog(2) runs.
	    audioplayer.infoShown = true;
	    audioplayer.showDialog(2);
	}
}
