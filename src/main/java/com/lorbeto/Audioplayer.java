/*
 * Shows the current playlist's titles in a one-column RecyclerView and ties the screen to two
 * services. onCreate binds AudioCacheService, whose binder yields the AudioCacheApi, and starts
 * the build's playlist service with a load intent. Each answering broadcast refreshes the grid;
 * PLAYLIST_NOT_LOADED first has the service expand a new playlist from the app's arrays. Taps
 * download a track through the cache. Long presses run a TrackDetailsLoader on the cached file,
 * and the subclass's callbacks turn its result into setInfo rows for dialog 2. Subclasses supply
 * the playlist service and the callbacks through the abstract hooks.
 */
package com.lorbeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What every build's player shares: a grid of the current playlist's track titles, the audio
 * cache behind it and the track-info dialogs. A tap downloads a track into the cache; a long
 * press reads the cached file's tags and shows them in dialog 2, with dialog 3 showing meanwhile.
 * Each build's player fills in the hooks with its own playlist service and its own callbacks.
 */
@SuppressWarnings("deprecation")
public abstract class Audioplayer extends Activity {

    /**
     * Five labels each, in the order setInfo's values come: artist, album, genre or year, comment,
     * then description or location.
     */
    static final int[] GENRE_DESCRIPTION_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_genre, R.string.label_comment, R.string.label_description};
    static final int[] GENRE_LOCATION_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_genre, R.string.label_comment, R.string.label_location};
    static final int[] YEAR_DESCRIPTION_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_year, R.string.label_comment, R.string.label_description};
    static final int[] YEAR_LOCATION_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_year, R.string.label_comment, R.string.label_location};

    /**
     * The playlist service's file, and the cache file this screen makes current.
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache";
    /**
     * The expand intent's extras carry this prefix whatever the build's action prefix is.
     */
    private static final String EXTRA_PREFIX = "com.lorbeto.PlaylistManager.extra.";

    /**
     * Carries detail results from the loader's thread to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * null until the cache service connects, and again after it disconnects; taps and info
     * requests check it first.
     */
    private AudioCacheApi audioCache;
    private ComponentName playlistService;
    /** What the playlist service's actions and broadcasts begin with. */
    private String actionPrefix;
    private TrackDetailsLoader detailsLoader;
    private String infoHeading = "";
    private String infoRows = "";

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose service implements AudioCacheApi, or these
            // casts throw.
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // Runs on every connection, so the file is current again after the service reconnects.
            audioCache.setCurrentFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * A playlist that was not loaded is expanded from the app's arrays; a loaded or expanded one
     * is shown.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compared with the full action, because the prefix differs between builds.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            }
            // Runs for all three broadcasts, so the grid shows whatever getCurrentPlaylist holds
            // at that moment.
            adapter.notifyDataSetChanged();
        }
    };

    /** The load intent of this build's playlist service for the given file. */
    abstract Intent createLoadIntent(String filename);

    /** The playlist that this build's playlist service holds as current. */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** This build's listener for the details read from one track's file. */
    abstract TrackDetailsLoader.DetailsListener createDetailsListener(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView trackGrid = new RecyclerView(this);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackGrid.setAdapter(adapter);
        setContentView(trackGrid);

        // Binding is asynchronous: audioCache stays null until onServiceConnected, so earlier taps
        // do nothing.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        Intent loadIntent = createLoadIntent(PLAYLIST_FILENAME);
        String loadAction = loadIntent.getAction();
        // Strips the trailing "action.LOAD", so the load action must end with it. For
        // "a.b.action.LOAD" the prefix is "a.b.", and the broadcasts and the EXPAND action are
        // built from it.
        actionPrefix = loadAction.substring(0, loadAction.length() - "action.LOAD".length());
        // The expand intent later goes to this same component.
        playlistService = loadIntent.getComponent();
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startService, so the answer to the load can't arrive before anyone
        // listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // Cancels a detail read still running when the screen goes.
        endTrackInfoRequest();
        super.onDestroy();
    }

    /**
     * Dialog 2 shows the track info set last by setInfo; dialog 3 shows while it is read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity keeps a created dialog and shows it again, so onCreateDialog runs once per id
        // until removeDialog. Dialog 2 therefore shows the heading and rows as they were when it
        // was built.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoHeading).setMessage(infoRows)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Makes a new playlist of the app's name current and has the playlist service fill it from
     * the app's track arrays and save it.
     */
    private void expandPlaylist() {
        // The new playlist is made current before the expand request goes out.
        setCurrentPlaylist(new Playlist(getString(R.string.playlist_id),
                getString(R.string.playlist_name)));
        Intent expandIntent = new Intent(actionPrefix + "action.EXPAND");
        expandIntent.setComponent(playlistService);
        expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        // Saving under the same file the load reads lets the next start find the expanded
        // playlist.
        expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    /**
     * Reads the track's tags from its cached file (none when it is not cached), showing dialog 3
     * meanwhile. The build's details listener takes it from there.
     */
    private void requestTrackInfo(AudioItem item) {
        // At most one loader runs: a new long press cancels the previous one.
        endTrackInfoRequest();
        showDialog(3);
        // Stays null when the cache isn't bound yet or the track isn't cached; the loader then
        // gets null.
        String path = null;
        if (audioCache != null && audioCache.isCached(item.path)) {
            path = audioCache.getPath(item.path);
        }
        detailsLoader = new TrackDetailsLoader(path, createDetailsListener(item));
        detailsLoader.start();
    }

    /**
     * Called on the loader's thread: posts to the main thread onError when nothing could be read,
     * onNoInfo when the file holds no tags, else infoListener with them.
     */
    final void showDetails(final TrackDetails details, Runnable onError, Runnable onNoInfo,
            final TrackInfoListener infoListener) {
        if (details == null) {
            handler.post(onError);
        } else if (details.info == null) {
            handler.post(onNoInfo);
        } else {
            handler.post(() -> infoListener.onTrackInfo(details.info));
        }
    }

    /**
     * Sets dialog 2's heading and its rows, one "label: value" row for each value that is not
     * empty.
     */
    final void setInfo(String heading, int[] labels, String... values) {
        // With GENRE_DESCRIPTION_LABELS and the values "Band", "", null, "x", "y", the rows are
        // label_artist's text with ": Band", then label_comment's with x, then label_description's
        // with y, joined by newlines. Album and genre give no row.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // values must have at least as many entries as labels.
            if (values[i] != null && values[i].length() > 0) {
                if (rows.length() > 0) {
                    rows.append('\n');
                }
                rows.append(getString(labels[i])).append(": ").append(values[i]);
            }
        }
        infoHeading = heading;
        infoRows = rows.toString();
    }

    /** Cancels and drops the track-info request, if one runs. */
    final void endTrackInfoRequest() {
        // Does nothing when no request runs, so onDestroy and requestTrackInfo can call it at any
        // time.
        if (detailsLoader != null) {
            detailsLoader.cancel();
            detailsLoader = null;
        }
    }

    /** One row a track: its title; a tap downloads it, a long press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            Playlist playlist = getCurrentPlaylist();
            // 0 while no playlist is current, as before the load is answered.
            return playlist == null ? 0 : playlist.tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // 16dp in pixels: 32 on a screen of density 2.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the row.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are recycled, so both listeners are set again on every bind for the item now
            // shown.
            final AudioItem item = getCurrentPlaylist().tracks.get(position);
            TextView row = (TextView) holder.itemView;
            row.setText(item.title);
            row.setOnClickListener(view -> {
                if (audioCache != null) {
                    audioCache.download(item.path);
                }
            });
            row.setOnLongClickListener(view -> {
                requestTrackInfo(item);
                return true;
            });
        }
    }
}
