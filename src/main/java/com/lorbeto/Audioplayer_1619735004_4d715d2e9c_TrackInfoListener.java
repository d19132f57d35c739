/*
 * The track-info callback that applyTrackDetails passes to showDetails with the item it was built
 * for: artist, album and genre come from the TrackInfo, everything else from the item or blank,
 * and then dialog 2 opens.
 */
package com.lorbeto;

/**
 * Listener for track info.
 * 
 */
final class Audioplayer_1619735004_4d715d2e9c_TrackInfoListener implements TrackInfoListener
{
	/**
	 * Fills the info dialog from the item and the fetched track info. The title and description
	 * always come from the item.
	 */
	final Audioplayer_1619735004_4d715d2e9c player;
	final AudioItem audioItem;
	
	Audioplayer_1619735004_4d715d2e9c_TrackInfoListener(Audioplayer_1619735004_4d715d2e9c player, AudioItem audioItem)
	{
		this.player = player;
		this.audioItem = audioItem;
	}
	/**
	 * Updates and shows the track info dialog with info about
	 * the track.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		player.removeDialog(3);
		
		// removeInfoDialog runs before the fields are set and before fillInfoDialogRows refills
		// the rows.
		Audioplayer_1619735004_4d715d2e9c.removeInfoDialog(player);
		// update and show the track info dialog
		player.infoTitle = audioItem.title;
		// A null trackInfo still shows the dialog, with artist, album and genre left blank.
		if (trackInfo != null)
		{
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		}
		else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		// The comment field is always cleared, whatever the track info holds.
		player.infoComment = "";
		player.infoDescription = audioItem.description;
		Audioplayer_1619735004_4d715d2e9c.fillInfoDialogRows(player);
		player.infoDialogShown = true;
		// The request is ended only after the rows and infoDialogShown are set, unlike in the
		// no-info runnable.
		Audioplayer_1619735004_4d715d2e9c.cancelTrackInfoRequest(player);
		player.showDialog(2);
	}

}
