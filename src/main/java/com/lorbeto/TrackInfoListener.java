/*
 * One-method callback, so a lambda can implement it.
 */
package com.lorbeto;

/**
 * Told the tags of a track once they have been read; null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
