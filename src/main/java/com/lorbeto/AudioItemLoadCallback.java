/*
 * Passes the outcome of a details load for one AudioItem back to the owner: details go to
 * applyTrackDetails, and some errors are recorded.
 */
package com.lorbeto;

final class AudioItemLoadCallback implements TrackDetailsLoader.DetailsListener {
    final Audioplayer_1619735003_e140670753 owner;
    final AudioItem item;
    AudioItemLoadCallback(Audioplayer_1619735003_e140670753 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 store the message in detailsError; any other code is dropped and
        // the earlier value stays.
        switch (errorCode) {
            case -3:
            case -1:
            {
                owner.detailsError = error;
                break;
            }
        }
    }

    @Override
    public final void onDetails(TrackDetails details) {
        Audioplayer_1619735003_e140670753.applyTrackDetails(this.owner, this.item, details);
    }
}
