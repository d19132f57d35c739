/*
 * The error callback that applyTrackDetails passes to showDetails; it only removes dialog 3 and
 * shows a long toast, leaving the info fields and infoDialogShown untouched.
 */
package com.lorbeto;

import android.widget.Toast;

final class Audioplayer_1619735004_4d715d2e9c_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1619735004_4d715d2e9c player;
	
	Audioplayer_1619735004_4d715d2e9c_TrackInfoErrorRunnable(Audioplayer_1619735004_4d715d2e9c player)
	{ this.player = player; }
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast, and the player serves as the Toast context.
		player.removeDialog(3);
		// show toast
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
