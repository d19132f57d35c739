/*
 * The no-info callback that applyTrackDetails builds for one player and item and passes to
 * showDetails. Besides filling the fields, it removes dialogs 3 and 2 and ends the track info
 * request before writing anything.
 */
package com.lorbeto;

/**
 * Shows the info dialog with only the item's title and description, leaving artist, album, genre
 * and comment blank.
 */
final class Audioplayer_1619735004_4d715d2e9c_NoTrackInfoRunnable implements Runnable
{
	final Audioplayer_1619735004_4d715d2e9c player;
	final AudioItem audioItem;
	
	Audioplayer_1619735004_4d715d2e9c_NoTrackInfoRunnable(Audioplayer_1619735004_4d715d2e9c player, AudioItem audioItem)
	{
		this.player = player;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(3);
		// Both calls run here before the fields are set, whereas the track info listener calls
		// cancelTrackInfoRequest after them.
		Audioplayer_1619735004_4d715d2e9c.removeInfoDialog(player);
		Audioplayer_1619735004_4d715d2e9c.cancelTrackInfoRequest(player);
		// update and show the track info dialog
		player.infoTitle = audioItem.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = audioItem.description;
		// Follows all six assignments, since fillInfoDialogRows reads the fields when called.
		Audioplayer_1619735004_4d715d2e9c.fillInfoDialogRows(player);
		// infoDialogShown is already true while showDialog(2) runs.
		player.infoDialogShown = true;
		player.showDialog(2);
	}
}
