/*
 * Wraps one TrackInfo in a final field; TrackDetailsLoader creates it.
 */
package com.lorbeto;

/**
 * What was read from a track's file: its tags, or null in info when the file holds none.
 */
final class TrackDetails {
    final TrackInfo info;

    TrackDetails(TrackInfo info) {
        this.info = info;
    }
}
