/*
 * Passes the details read for one track to its player's applyTrackDetails, and error messages of
 * the recorded codes to the player's lastError.
 */
package com.lorbeto;

final class Audioplayer_1619735003_eaf595318a_DetailsListener implements TrackDetailsLoader.DetailsListener {
    
    private final Audioplayer_1619735003_eaf595318a audioplayer;

    private final AudioItem item;

    Audioplayer_1619735003_eaf595318a_DetailsListener(final Audioplayer_1619735003_eaf595318a audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDetails(final TrackDetails trackDetails)
    {
        // trackDetails may be null, in which case showDetails posts the error runnable.
        audioplayer.applyTrackDetails(item, trackDetails);
    }

    /**
     * Only codes -3 and -1 record the message. Any other error code is dropped.
     */
    @Override
    public final void onError(final String errorMsg, final int errorCode) {
        if (errorCode == -3
                || errorCode == -1) 
        {
            audioplayer.lastError = errorMsg;
        }
    }
}
