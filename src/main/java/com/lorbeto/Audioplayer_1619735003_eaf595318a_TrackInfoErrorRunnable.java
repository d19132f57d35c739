/*
 * A Runnable bound to one player that reports a failed track-info lookup with a long toast of
 * unable_to_get_track_info; it changes none of the player's info fields or infoShown.
 */
package com.lorbeto;

import android.widget.Toast;

final class Audioplayer_1619735003_eaf595318a_TrackInfoErrorRunnable implements Runnable {

    private final Audioplayer_1619735003_eaf595318a audioplayer;

    Audioplayer_1619735003_eaf595318a_TrackInfoErrorRunnable(final Audioplayer_1619735003_eaf595318a audioplayer) {
        this.audioplayer = audioplayer;
    }
	
    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // The player is passed as the Toast's Context. Dialog 3 is removed first.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
