/*
 * The details callback returned by the player's createDetailsListener, bound by its constructor to
 * one player and one item; success goes to applyTrackDetails with that item, and failure at most
 * updates player.detailsError.
 */
package com.lorbeto;

/**
 * Listener for track details.
 * 
 */
final class Audioplayer_1619735004_4d715d2e9c_DetailsListener implements TrackDetailsLoader.DetailsListener
{
	final Audioplayer_1619735004_4d715d2e9c player;
	final AudioItem audioItem;
	
	Audioplayer_1619735004_4d715d2e9c_DetailsListener(Audioplayer_1619735004_4d715d2e9c player, AudioItem audioItem)
	{
		this.player = player;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onDetails(TrackDetails details)
	{
		// Passes the item this listener was created for, together with its details, to the player.
		Audioplayer_1619735004_4d715d2e9c.applyTrackDetails(player, audioItem, details);
	}

	/**
	 * Errors with any other code are dropped, leaving player.detailsError unchanged.
	 */
	@Override
	public final void onError(String error, int code)
	{
		// keep the error only for these codes
		if (code == -3 || code == -1)
		{
			// Each kept error replaces the earlier one, and a null error does so too.
			player.detailsError = error;
		}
	}
}
