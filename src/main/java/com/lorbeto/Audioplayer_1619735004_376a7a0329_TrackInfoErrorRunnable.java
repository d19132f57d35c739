/*
 * The error callback given to showDetails: it reports the failure with a long toast, using the
 * player as Context, and leaves all info fields and showingTrackInfo unchanged.
 */
package com.lorbeto;

import android.widget.Toast;

final class Audioplayer_1619735004_376a7a0329_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1619735004_376a7a0329 audioplayer;

    Audioplayer_1619735004_376a7a0329_TrackInfoErrorRunnable(Audioplayer_1619735004_376a7a0329 audioplayer) {
    	this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
    	// Dialog 3 is removed, and no track info dialog is shown.
    	this.audioplayer.removeDialog(3);
    	Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
