/*
 * Reads artist, album, genre and year from one file with MediaMetadataRetriever. start runs run on
 * a new thread; cancel only sets a volatile flag, which run checks once after reading, so a cancel
 * never interrupts the read itself. run ends in one of three ways: the cancel error alone, an
 * error followed by onDetails(null), or onDetails with the details.
 */
package com.lorbeto;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of one track's file on a thread of its own and tells its listener, on that
 * thread, what it found.
 */
final class TrackDetailsLoader implements Runnable {

    /**
     * Told the details read, or null after an error. Codes: -1 no file, -2 cancelled (and nothing
     * more follows), -3 the file could not be read.
     */
    interface DetailsListener {
        void onDetails(TrackDetails details);

        void onError(String message, int code);
    }

    private final String path;
    private final DetailsListener listener;
    private volatile boolean cancelled;

    TrackDetailsLoader(String path, DetailsListener listener) {
        this.path = path;
        this.listener = listener;
    }

    void start() {
        new Thread(this, "TrackDetailsLoader").start();
    }

    /**
     * Once cancelled, the listener hears only the -2 error, unless the details were delivered
     * already.
     */
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        String error = null;
        int code = 0;
        TrackDetails details = null;
        // A null path, or one naming a directory or nothing, gives code -1 without touching the
        // retriever.
        if (path == null || !new File(path).isFile()) {
            error = "No file at " + path;
            code = -1;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                details = new TrackDetails(readInfo(retriever));
            } catch (RuntimeException e) {
                error = "Unable to read " + path + ": " + e.getMessage();
                code = -3;
            } finally {
                // release runs whether or not reading succeeded, so the retriever is freed before
                // the listener hears anything.
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing is left to free
                }
            }
        }
        if (cancelled) {
            listener.onError("Cancelled", -2);
            return;
        }
        // After an error, details is still null, so the listener hears onError and then
        // onDetails(null).
        if (error != null) {
            listener.onError(error, code);
        }
        listener.onDetails(details);
    }

    /**
     * Null when the file holds none of the four tags.
     */
    private static TrackInfo readInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any one tag is enough: a file with only a year gives a TrackInfo with three nulls.
        if (artist == null && album == null && genre == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, genre, year);
    }
}
