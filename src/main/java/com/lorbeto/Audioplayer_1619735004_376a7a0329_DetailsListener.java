/*
 * The details callback made by createDetailsListener for one item: success hands the details and
 * that item to applyTrackDetails, and failure may record its message in the player's detailsError.
 */
package com.lorbeto;

final class Audioplayer_1619735004_376a7a0329_DetailsListener implements TrackDetailsLoader.DetailsListener {
    final Audioplayer_1619735004_376a7a0329 audioplayer;
    final AudioItem item;

    Audioplayer_1619735004_376a7a0329_DetailsListener(Audioplayer_1619735004_376a7a0329 audioplayer, AudioItem audioItem) {
    	this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
    	// The received details are passed on together with the item this listener was created for.
    	Audioplayer_1619735004_376a7a0329.applyTrackDetails(this.audioplayer, this.item, trackDetails);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; any other code leaves detailsError unchanged.
        if ((code == -3) || (code == -1)) {
            // A null message under one of these codes still replaces the earlier value.
            audioplayer.detailsError = message;
        }
    }
}
