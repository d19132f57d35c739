/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast; the
 * owner serves as the Context.
 */
package com.lorbeto;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer owner;

    TrackInfoErrorRunnable(Audioplayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
