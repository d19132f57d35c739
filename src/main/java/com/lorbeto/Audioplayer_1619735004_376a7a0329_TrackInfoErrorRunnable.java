package com.lorbeto;

import android.widget.Toast;

final class Audioplayer_1619735004_376a7a0329_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1619735004_376a7a0329 this$0;

    Audioplayer_1619735004_376a7a0329_TrackInfoErrorRunnable(Audioplayer_1619735004_376a7a0329 audioplayer_1619735004_376a7a0329) {
    	this.this$0 = audioplayer_1619735004_376a7a0329;
    }

    @Override
    public final void run() {
    	// Dialog 3 is removed, and no track info dialog is shown.
    	this.this$0.removeDialog(3);
    	// A duration of 1 is Toast.LENGTH_LONG.
    	Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
