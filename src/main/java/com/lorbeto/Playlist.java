/*
 * Holds a playlist's id, name, four optional text fields and track list, plus two helpers that
 * produce one. PlaylistLoader moves a playlist between a JSON file in the app's files dir and
 * memory: load fills a private playlist, build hands it out, and save writes the one given to the
 * constructor. PlaylistExpander collects tracks from parallel string arrays and copies them into a
 * new Playlist in build. Both helpers keep volatile state so another thread can cancel them
 * mid-run.
 */
package com.lorbeto;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistLoader reads and writes it as JSON in the app's files dir, and
 * PlaylistExpander builds one from the string arrays that list the tracks.
 */
final class Playlist
{
    final String id;

    final String name;

    String description;

    String tags;

    String imageUrl;

    String source;

    /**
     * The list object is fixed, but its contents are not; load and PlaylistExpander.build fill it
     * after construction.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from a file, or writes one to it. Another thread may set state to
     * CANCELLED at any time; a load then stops at its next step.
     */
    static final class PlaylistLoader
    {
        enum LoaderState
        {
            /**
             * load goes from LOADING to LOADED or FAILED, build moves LOADED to DONE, and save
             * starts by setting SAVING whatever the state was, then ends in DONE or FAILED; load
             * and fail never replace CANCELLED.
             */
            PENDING, LOADING, LOADED, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen at load's next check.
         */
        volatile LoaderState state = LoaderState.PENDING;

        /**
         * When the playlist was saved, in milliseconds since the epoch: set by load and save.
         */
        long timestamp;

        private Playlist playlist;

        /**
         * Made for loading; save on a loader made this way throws until a load has set the
         * playlist.
         */
        PlaylistLoader()
        {
        }

        /**
         * Made for saving; build still returns null here until a load succeeds, because the state
         * starts PENDING.
         */
        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's files dir. A missing file throws FileNotFoundException,
         * one that exists but cannot be read throws IOException, and content that is not a
         * playlist leaves the state FAILED. Otherwise the state is LOADED and timestamp is set.
         */
        void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before it starts does nothing and throws nothing, so callers must
            // look at isCancelled rather than expect LOADED or FAILED.
            if (isCancelled())
            {
                return;
            }
            state = LoaderState.LOADING;
            // getFileStreamPath resolves the name in the same files dir that openFileInput reads,
            // so the existence check matches what open then opens.
            File file = context.getFileStreamPath(filename);
            if (!file.exists())
            {
                fail();
                throw new FileNotFoundException(file.getPath());
            }
            StringBuilder text = new StringBuilder();
            try (InputStream in = open(context, filename);
                    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
            {
                // Reads at most 4096 chars at a time so a cancel is seen between chunks; a
                // 10000-char file needs at least three reads, each followed by a check.
                char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) != -1; )
                {
                    if (isCancelled())
                    {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            catch (IOException e)
            {
                // fail keeps CANCELLED if a cancel came first; the exception still reaches the
                // caller.
                fail();
                throw e;
            }
            if (isCancelled())
            {
                return;
            }
            try
            {
                // id, name, tracks and timestamp are required: any of them missing, or a track
                // that is not an object, throws JSONException and fails the load, while the other
                // fields fall back to null.
                JSONObject json = new JSONObject(text.toString());
                Playlist read = new Playlist(json.getString("id"), json.getString("name"));
                read.description = json.optString("description", null);
                read.tags = json.optString("tags", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.source = json.optString("source", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("path", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // timestamp is set and playlist replaced only after every track parsed, so a
                // failed parse leaves both as they were.
                timestamp = json.getLong("timestamp");
                playlist = read;
            }
            catch (JSONException e)
            {
                fail();
                return;
            }
            // A cancel that lands during parsing keeps CANCELLED, and build then returns null
            // although the playlist was read.
            if (!isCancelled())
            {
                state = LoaderState.LOADED;
            }
        }

        /**
         * Returns the playlist that load read and sets the state DONE, or null when nothing was
         * read.
         */
        Playlist build(Context context)
        {
            if (state != LoaderState.LOADED && state != LoaderState.DONE)
            {
                return null;
            }
            state = LoaderState.DONE;
            return playlist;
        }

        /**
         * Writes the playlist and the time now to the file in the app's files dir, replacing it.
         */
        void save(Context context, String filename) throws IOException
        {
            state = LoaderState.SAVING;
            // The time is taken before writing, so timestamp records the start of the save, not
            // its end.
            long now = System.currentTimeMillis();
            try
            {
                if (playlist == null)
                {
                    throw new IOException("no playlist to save");
                }
                byte[] bytes = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                // openFileOutput with MODE_PRIVATE replaces any earlier content rather than
                // appending to it.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(bytes);
                }
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
            // timestamp is updated even when a cancel arrived during the write, since the file was
            // written; only the state stays CANCELLED.
            timestamp = now;
            if (!isCancelled())
            {
                state = LoaderState.DONE;
            }
        }

        boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        boolean isRunning()
        {
            LoaderState now = state;
            return now == LoaderState.LOADING || now == LoaderState.SAVING;
        }

        boolean isDone()
        {
            return state == LoaderState.DONE;
        }

        boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A file that exists but cannot be opened, such as a directory, is unreadable rather than
         * absent.
         */
        private static InputStream open(Context context, String filename) throws IOException
        {
            try
            {
                return context.openFileInput(filename);
            }
            catch (FileNotFoundException e)
            {
                // The wrap makes this a plain IOException, so a caller of load can tell it apart
                // from the FileNotFoundException thrown for a missing file.
                throw new IOException(e.getMessage(), e);
            }
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private void fail()
        {
            if (!isCancelled())
            {
                state = LoaderState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws IOException
        {
            try
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // put drops a null value, and load reads an absent one back as null.
                return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("tags", playlist.tags)
                        .put("imageUrl", playlist.imageUrl).put("source", playlist.source)
                        .put("tracks", tracks).put("timestamp", timestamp);
            }
            catch (JSONException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a playlist from a skeleton's id, name and four fields plus one track per entry of
     * the string arrays. Another thread may cancel it at any time.
     */
    static final class PlaylistExpander
    {
        private final String id;

        private final String name;

        /**
         * The caller sets these four directly before build, which copies whatever they hold at
         * that moment.
         */
        String description;

        String tags;

        String imageUrl;

        String source;

        /**
         * Collects tracks across all expand calls; build copies them, so tracks added later do not
         * reach a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The three flags are volatile so the state queries answer from any thread; cancelled,
         * once set, is never cleared.
         */
        private volatile boolean started;

        private volatile boolean finished;

        private volatile boolean cancelled;

        PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of files, taking entry i of each array (null where an array is
         * shorter). Stops once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types)
        {
            started = true;
            // files must not be null and sets the track count; cancelled is checked before each
            // track. For example, files of length 3 with titles of length 1 give titles titles[0],
            // null and null.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entry(types, i)));
            }
            return this;
        }

        /**
         * Returns the new playlist, or null when cancelled.
         */
        Playlist build()
        {
            // A cancel, even after expand has finished, makes build return null and leaves
            // finished false.
            if (cancelled)
            {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.tags = tags;
            playlist.imageUrl = imageUrl;
            playlist.source = source;
            playlist.tracks.addAll(items);
            // finished is set only here, so isRunning stays true between expand and build.
            finished = true;
            return playlist;
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        boolean isPending()
        {
            return !started && !cancelled;
        }

        /**
         * cancelled overrides the other flags, so after cancel only isCancelled returns true.
         */
        boolean isRunning()
        {
            return started && !finished && !cancelled;
        }

        boolean isDone()
        {
            return finished && !cancelled;
        }

        private static String entry(String[] array, int i)
        {
            return array != null && i < array.length ? array[i] : null;
        }
    }
}
