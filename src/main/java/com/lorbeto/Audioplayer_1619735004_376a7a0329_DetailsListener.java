package com.lorbeto;

final class Audioplayer_1619735004_376a7a0329_DetailsListener implements TrackDetailsLoader.DetailsListener {
    final Audioplayer_1619735004_376a7a0329 this$0;
    final AudioItem val$item;

    Audioplayer_1619735004_376a7a0329_DetailsListener(Audioplayer_1619735004_376a7a0329 audioplayer_1619735004_376a7a0329, AudioItem audioItem) {
    	this.this$0 = audioplayer_1619735004_376a7a0329;
        this.val$item = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
    	// The received details are passed on together with the item this listener was created for.
    	Audioplayer_1619735004_376a7a0329.applyTrackDetails(this.this$0, this.val$item, trackDetails);
    }

    @Override
    public final void onError(String json, int hint) {
        // Only hints -3 and -1 keep the JSON; any other hint leaves detailsJson unchanged.
        if ((hint == -3) || (hint == -1)) {
            this$0.detailsJson = json;
        }
    }
}
