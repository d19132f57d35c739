/*
 * Runs the same scenarios against every player activity listed in players(). Each row also gives
 * that build's differences: the name of the field that keeps the loader's error, and whether the
 * info rows show the year and the location. A test saves a playlist file, then starts the activity
 * through start(), which also runs the services the activity started. It then finds rows in the
 * RecyclerView that is the content view's first child and checks the titles shown, the cache
 * service's downloaded file, or the info dialog and toasts. setUp resets Device and creates
 * AudioCacheService first, so the activity binds to that single instance.
 */
package com.lorbeto;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each build's player as the app runs it: its start, a tap on a track and the track-info dialog,
 * with the services it starts run as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Each row holds the activity class, the error field name, showsYear and showsLocation; the
     * class name becomes the test's display name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1619735003_e140670753.class, "detailsError", false, false},
                {Audioplayer_1619736153_a29567e4a7.class, "errorMessage", false, true},
                {Audioplayer_1619735003_eaf595318a.class, "lastError", false, true},
                {Audioplayer_1619735004_376a7a0329.class, "detailsError", true, false},
                {Audioplayer_1619735004_4d715d2e9c.class, "detailsError", false, false},
                {Audioplayer_1619735004_53ca65afbf.class, "errorMessage", true, true},
        });
    }

    /**
     * The Audioplayer subclass that each start() builds as an activity.
     */
    private final Class<? extends Audioplayer> player;
    /** The player's field that keeps the loader's error message. */
    private final String errorField;
    /** Whether the info rows show the year rather than the genre. */
    private final boolean showsYear;
    /** Whether the info rows show the track's location rather than its description. */
    private final boolean showsLocation;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controller of the activity from the latest start(); every helper reads views, dialogs and
     * fields through it.
     */
    private ActivityController<? extends Audioplayer> controller;

    public PlayerTest(Class<? extends Audioplayer> player, String errorField, boolean showsYear,
            boolean showsLocation) {
        this.player = player;
        this.errorField = errorField;
        this.showsYear = showsYear;
        this.showsLocation = showsLocation;
    }

    @Before
    public void setUp() {
        Device.reset();
        // Registers null for "audio_cache", which cache() takes to mean that no map exists yet, so
        // each test builds its own.
        AudioCacheService.registerMap("audio_cache", null);
        // Creating the cache service here registers its binder before any activity starts, so the
        // player binds to this instance.
        Device.service(AudioCacheService.class);
    }

    @Test
    public void firstStartExpandsAndSavesTheArraysLaterStartsShowTheSavedFile() throws Exception {
        // With no playlist file yet, the first start expands the resource arrays and the services
        // save the result; the rows must match track_titles, and the saved file must load back
        // with the same number of tracks.
        start();
        String[] titles = context.getResources().getStringArray(R.array.track_titles);
        assertArrayEquals(titles, shownTitles());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "playlist");
        assertEquals(titles.length, loader.build(context).tracks.size());
        controller.destroy();

        savePlaylist(new AudioItem("http://127.0.0.1/a.mp3", "Saved one", "", "audio/mpeg"),
                new AudioItem("http://127.0.0.1/b.mp3", "Saved two", "", "audio/mpeg"));
        // This start finds the file just saved, so the rows show only the two saved titles instead
        // of the resource array.
        start();
        assertArrayEquals(new String[] {"Saved one", "Saved two"}, shownTitles());
    }

    @Test
    public void tapDownloadsTheTrackIntoTheCache() throws Exception {
        byte[] song = "not really audio".getBytes("UTF-8");
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the track's uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The body length is declared exactly, so the cached file can be compared byte for
            // byte with the song.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(song);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            savePlaylist(new AudioItem(uri, "Song", "", "audio/mpeg"));
            start();
            // The tap only records a download request; the cache service handles it when
            // runServices works through the started services.
            row(0).performClick();
            Device.runServices();
            // This is the instance the activity bound to, because Device keeps one per class.
            AudioCacheService cache = Device.service(AudioCacheService.class);
            assertTrue(cache.isCached(uri));
            assertArrayEquals(song, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void longPressShowsTheCachedFilesTagsOrElseTheTracksOwnDetails() throws Exception {
        AudioItem tagged = new AudioItem("http://127.0.0.1/tagged.mp3", "Tagged", "With tags", "");
        AudioItem plain = new AudioItem("http://127.0.0.1/plain.mp3", "Plain", "No tags", "");
        savePlaylist(tagged, plain);
        // Both tracks get cached files, but only the tagged one has metadata, so the plain track
        // falls back to its own details.
        String path = cache(tagged.path);
        cache(plain.path);
        // The shadow retriever answers these keys for this exact path.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Bay");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
        start();

        // Traced with showsYear and showsLocation false, the tagged message is "Artist:
        // Ann\nAlbum: Bay\nGenre: Folk\nDescription: With tags" and the plain one is "Description:
        // No tags".
        assertInfoDialog(0, "Tagged", "Artist: Ann\nAlbum: Bay\n"
                + (showsYear ? "Year: 1999\n" : "Genre: Folk\n") + lastRow(tagged));
        assertInfoDialog(1, "Plain", lastRow(plain));
    }

    @Test
    public void failedTrackInfoShowsAToastAndKeepsTheLoadersMessageUnlessCancelled()
            throws Exception {
        // missing gets no cached file, broken's retriever throws at once, and slow's throws a
        // HeldError that waits on its gate.
        AudioItem missing = new AudioItem("http://127.0.0.1/missing.mp3", "Missing", "", "");
        AudioItem broken = new AudioItem("http://127.0.0.1/broken.mp3", "Broken", "", "");
        AudioItem slow = new AudioItem("http://127.0.0.1/slow.mp3", "Slow", "", "");
        savePlaylist(missing, broken, slow);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache(broken.path)),
                new IllegalArgumentException("bad data"));
        HeldError held = new HeldError();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache(slow.path)), held);
        start();

        // With no cached file, the loader's message starts with "No file" and the player shows the
        // unable_to_get_track_info toast.
        longPress(0);
        assertEquals(context.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertTrue(errorMessage().startsWith("No file"));

        longPress(1);
        // Each failure shows one toast, so missing and broken make two.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(errorMessage().endsWith("bad data"));

        // Cancelled while it reads: no message is kept, and nothing more is shown.
        player.getDeclaredField(errorField).set(controller.get(), null);
        row(2).performLongClick();
        // The activity is destroyed while the slow read is held, and the gate is opened only
        // afterwards, so the retriever's failure arrives after cancellation.
        controller.destroy();
        held.gate.countDown();
        // Joins the loader thread and idles the main looper, so any toast or message the read
        // posted would be delivered before the checks.
        Device.awaitTrackDetails();
        assertNull(errorMessage());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private void start() {
        // setup() takes the activity through create, start and resume with a visible window, so
        // the RecyclerView lays out its rows; runServices then handles the requests the activity
        // started and delivers their broadcasts.
        controller = Robolectric.buildActivity(player).setup();
        Device.runServices();
    }

    private TextView row(int index) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        RecyclerView grid = (RecyclerView) content.getChildAt(0);
        // findViewByPosition gives null for a position that is not laid out, and each row view is
        // a TextView.
        return (TextView) grid.getLayoutManager().findViewByPosition(index);
    }

    private String[] shownTitles() {
        // The grid is reached through row 0, so at least one row must be laid out.
        RecyclerView grid = (RecyclerView) row(0).getParent();
        // Every adapter item is read through row(i), so all rows must be on screen at once.
        String[] titles = new String[grid.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = row(i).getText().toString();
        }
        return titles;
    }

    /** Long-presses a row and waits until the track-info request ends and dialog 3 is gone. */
    private void longPress(int index) throws InterruptedException {
        row(index).performLongClick();
        // Dialog 3 must be showing as soon as the request starts; after the wait, getDialogById
        // must give null for it, not just a hidden dialog.
        assertTrue(dialog(3).isShowing());
        Device.awaitTrackDetails();
        assertNull(dialog(3));
    }

    private Dialog dialog(int id) {
        // Looks up a dialog that the activity showed under this id; gives null when none is kept
        // for it.
        return shadowOf(controller.get()).getDialogById(id);
    }

    private void assertInfoDialog(int index, String title, String rows) throws Exception {
        longPress(index);
        // Dialog 2 is the track-info AlertDialog, whose title and message hold the details.
        AlertDialog info = (AlertDialog) dialog(2);
        assertTrue(info.isShowing());
        assertEquals(title, shadowOf(info).getTitle().toString());
        assertEquals(rows, shadowOf(info).getMessage().toString());
    }

    private String lastRow(AudioItem item) {
        return showsLocation ? "Location: " + item.path : "Description: " + item.description;
    }

    private String errorMessage() throws ReflectiveOperationException {
        // The field's name differs between builds, so it comes from the parameter row.
        return (String) player.getDeclaredField(errorField).get(controller.get());
    }

    private void savePlaylist(AudioItem... tracks) throws IOException {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.addAll(Arrays.asList(tracks));
        // Writes the file named "playlist", the same name the first test loads after the activity
        // saves.
        new Playlist.PlaylistLoader(playlist).save(context, "playlist");
    }

    /** Puts a file for the uri into the cache that the player's cache service will use. */
    private static String cache(String uri) throws IOException {
        // Uses the map that AudioCacheService finds under "audio_cache", creating and registering
        // one if none is there yet.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache");
        if (map == null) {
            map = new AudioCacheMap(16, null);
            AudioCacheService.registerMap("audio_cache", map);
        }
        // Mapping the uri to a generated file name and marking it cached lets the player find a
        // local path without any download.
        map.setFileName(uri, map.createFileName(uri));
        map.setCached(uri, true);
        File file = new File(map.getPath(uri));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // One byte is enough, because the shadow retriever answers from the metadata or
            // exception registered for the path, not from the file's content.
            out.write(1);
        }
        return file.getPath();
    }

    /** Thrown by the retriever once the test opens its gate, so a read can be cancelled midway. */
    private static final class HeldError extends IllegalArgumentException {
        /**
         * Opened by the test once the read should fail; until then the thread filling in the trace
         * waits here.
         */
        final CountDownLatch gate = new CountDownLatch(1);

        @Override
        public synchronized Throwable fillInStackTrace() {
            // null while the constructor runs
            if (gate != null) {
                try {
                    // The wait is capped at five seconds, so a test that never opens the gate
                    // still ends; an interrupt is passed on by restoring the thread's flag.
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Returning without calling the superclass leaves the stack trace empty.
            return this;
        }
    }
}
