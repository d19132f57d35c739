/*
 * Runs the same scenarios against seven PlaylistManager service classes. Each class is loaded by
 * name from its variant string. Its static status, current-playlist and setter methods are found
 * by signature through reflection, because their names differ between variants. Requests are
 * intents whose actions carry the variant's prefix. run() starts them, lets Device work through
 * the started services, and returns the broadcasts, which the local receiver has turned into short
 * strings such as "PLAYLIST_LOADED playlist default". setUp clears the current playlist and
 * AudioService.playlist, so every test starts with neither.
 */
package com.lorbeto;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The common path of the seven playlist services, each driven through its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this prefix in every variant, unlike actions and broadcasts, which carry
     * the variant in theirs.
     */
    private static final String EXTRA = "com.lorbeto.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> variants() {
        // Each string names both the service class and its action prefix.
        List<Object[]> variants = new ArrayList<>();
        for (String variant : new String[] {"1619735003_5cc4a67606", "1619735003_e140670753",
                "1619735003_eaf595318a", "1619735004_376a7a0329", "1619735004_4d715d2e9c",
                "1619735004_53ca65afbf", "1619736153_a29567e4a7"}) {
            variants.add(new Object[] {variant});
        }
        return variants;
    }

    private final String variant;

    /**
     * Requests use this prefix plus "action.NAME", and broadcasts use it plus "broadcast.NAME".
     */
    private final String prefix;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts in the order they were delivered; each run() clears the list first.
     */
    private final List<String> received = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The prefix is cut off the action and the STATUS, FILENAME and PLAYLIST_ID extras are
            // appended in that order, skipping absent ones; for example, PLAYLIST_LOADED with
            // FILENAME "playlist" and PLAYLIST_ID "default" becomes "PLAYLIST_LOADED playlist
            // default".
            StringBuilder text = new StringBuilder(intent.getAction().substring((prefix + "broadcast.").length()));
            for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                if (intent.getStringExtra(EXTRA + extra) != null) {
                    text.append(' ').append(intent.getStringExtra(EXTRA + extra));
                }
            }
            received.add(text.toString().trim());
        }
    };

    private Class<?> service;

    public PlaylistManagerTest(String variant) {
        this.variant = variant;
        this.prefix = "com.lorbeto.Audioplayer_" + variant + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        Device.reset();
        service = Class.forName("com.lorbeto.Audioplayer_" + variant + "_PlaylistManager");
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // leaking into the next.
        setCurrent(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // An intent that has categories matches only if the filter lists every one of them, so
        // DEFAULT is added for broadcasts that carry it; intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Test
    public void loadSaysWhyNothingWasLoaded() throws Exception {
        // "folder" exists as a directory and cannot be read as a file, while "foreign" holds valid
        // JSON that is not a playlist.
        assertTrue(app.getFileStreamPath("folder").mkdirs());
        try (FileOutputStream out = app.openFileOutput("foreign", Context.MODE_PRIVATE)) {
            out.write("[]".getBytes("UTF-8"));
        }
        // Each named failure is broadcast as PLAYLIST_NOT_LOADED with its status and file name;
        // the last request, which has no file name, ends in a general ERROR, and its status is the
        // one left stored.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND absent",
                "PLAYLIST_NOT_LOADED ERROR_LOADING folder", "PLAYLIST_NOT_LOADED ERROR_LOADING foreign",
                "ERROR ERROR_LOADING"),
                run(load("absent", 0), load("folder", 0), load("foreign", 0), load("", 0)));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(current());
    }

    @Test
    public void expandSavesWhatLoadReadsBackUntilItIsStale() throws Exception {
        // The skeleton is the current playlist that expand fills; expected is built apart with the
        // same fields, so the comparison never checks an object against itself.
        Playlist skeleton = new Playlist("default", "Sample tracks");
        skeleton.description = "Placeholders";
        skeleton.tags = "sample";
        skeleton.imageUrl = "https://audio.example.org/cover.png";
        skeleton.source = "resources";
        setCurrent(skeleton);
        Playlist expected = new Playlist("default", "Sample tracks");
        expected.description = "Placeholders";
        expected.tags = "sample";
        expected.imageUrl = "https://audio.example.org/cover.png";
        expected.source = "resources";
        Resources res = app.getResources();
        String[] titles = res.getStringArray(R.array.track_titles);
        for (int i = 0; i < titles.length; i++) {
            // Track i takes element i of the same four arrays that expand() passes, so each array
            // needs at least as many entries as track_titles.
            expected.tracks.add(new AudioItem(res.getStringArray(R.array.track_files)[i], titles[i],
                    res.getStringArray(R.array.track_descriptions)[i],
                    res.getStringArray(R.array.track_types)[i]));
        }

        // Expanding fills the current playlist from the arrays, and SAVE_AFTER_EXPANDING then
        // saves it to "playlist"; the same object must also reach AudioService.
        assertEquals(asList("PLAYLIST_EXPANDED default", "PLAYLIST_SAVED playlist"),
                run(expand("playlist")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertSame(current(), AudioService.playlist);
        assertEquals(PlaylistTest.describe(expected), PlaylistTest.describe(current()));

        setCurrent(null);
        // With a maximum age of 0 the file loads whatever its age, and the loaded playlist becomes
        // both the current one and AudioService's.
        assertEquals(asList("PLAYLIST_LOADED playlist default"), run(load("playlist", 0)));
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(current(), AudioService.playlist);
        assertEquals(PlaylistTest.describe(expected), PlaylistTest.describe(current()));

        // Sleeping 5 ms makes the file surely older than the next request's 1 ms limit, so that
        // load must report STALE.
        Thread.sleep(5);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE playlist"), run(load("playlist", 1)));
    }

    @Test
    public void saveAndExpandWithoutAPlaylistFail() throws Exception {
        // Without a current playlist both requests fail: the save names its file, the expand does
        // not, and no file is written.
        assertEquals(asList("ERROR ERROR_SAVING playlist", "ERROR ERROR_EXPANDING"),
                run(request("SAVE", "playlist"), expand("playlist")));
        assertFalse(app.getFileStreamPath("playlist").exists());
    }

    /** The load blocks on a pipe, so the cancel arrives while it runs. */
    @Test
    public void cancelStopsTheLoadUnderWay() throws Exception {
        // mkfifo makes a named pipe, so a read from it waits for a writer; this needs a system
        // that provides mkfifo.
        File pipe = app.getFileStreamPath("pipe");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // The service is driven by hand rather than through Device, so the load can run on its own
        // thread while the test sends the cancel.
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(service.asSubclass(IntentService.class)).create();
        IntentService instance = controller.get();
        Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent is called through reflection on a separate thread, which then blocks
        // inside the load.
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(instance, load("pipe", 0));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // The loader field is found by its type, since its name differs between variants; if
        // several match, the last one wins.
        Field field = null;
        for (Field candidate : service.getDeclaredFields()) {
            if (candidate.getType() == Playlist.PlaylistLoader.class) {
                field = candidate;
                field.setAccessible(true);
            }
        }
        // Polls up to 5000 times with 1 ms sleeps until the loader reports that it is loading.
        for (int i = 0; i < 5000; i++) {
            Playlist.PlaylistLoader loader = (Playlist.PlaylistLoader) field.get(instance);
            if (loader != null && loader.isLoading()) {
                break;
            }
            Thread.sleep(1);
        }
        assertEquals(PlaylistStatus.LOADING, status());

        // The cancel arrives through onStartCommand while the worker is still blocked in the load.
        instance.onStartCommand(request("CANCEL", null), 0, 1);
        // The join happens while the pipe is still open for writing, so the load must end after
        // the lone "{" without reaching end of file.
        try (RandomAccessFile writer = new RandomAccessFile(pipe, "rw")) {
            writer.write("{".getBytes("UTF-8"));
            worker.join(10000);
        }
        assertFalse(worker.isAlive());
        // Delivers the broadcast that the worker sent.
        Device.idle();
        assertEquals(asList("ERROR CANCELLED_LOADING pipe"), received);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        controller.destroy();
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // The stored status lives in shared preferences named by the prefix without its trailing
        // dot.
        SharedPreferences stored = app.getSharedPreferences(
                prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit() writes synchronously, so the query that follows sees this value.
            stored.edit().putString("STATUS", status.name()).commit();
            assertEquals(status, status());
            int queries = 0;
            // Picks the static boolean methods that take one ContextWrapper, and there must be
            // exactly three. All of them must be true for EXPANDING; one whose name contains
            // "Loading" must also be true for LOADING, and one with "Saving" for SAVING. Every
            // other case must be false.
            for (Method query : service.getDeclaredMethods()) {
                if (Modifier.isStatic(query.getModifiers()) && query.getReturnType() == boolean.class
                        && asList(query.getParameterTypes()).equals(asList(ContextWrapper.class))) {
                    String name = query.getName();
                    boolean expected = status == PlaylistStatus.EXPANDING
                            || name.contains("Loading") && status == PlaylistStatus.LOADING
                            || name.contains("Saving") && status == PlaylistStatus.SAVING;
                    assertEquals(name + " " + status, expected, query.invoke(null, app));
                    queries++;
                }
            }
            assertEquals(3, queries);
        }
    }

    private Intent request(String action, String filename) {
        // The explicit class makes startService target this variant's service; a null file name
        // still puts the extra, with a null value.
        return new Intent(prefix + "action." + action).setClass(app, service)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAgeMillis) {
        // The age limit is a long extra; the tests pass 0 to load any age and 1 to reject a file
        // more than 1 ms old.
        return request("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand(String filename) {
        return request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the requests as the app would and returns what the services broadcast. */
    private List<String> run(Intent... requests) {
        received.clear();
        for (Intent request : requests) {
            // Robolectric only records these starts; runServices then hands them to the service
            // together in one round.
            app.startService(request);
        }
        Device.runServices();
        // A copy, so later broadcasts do not change the list that was returned.
        return new ArrayList<>(received);
    }

    private Method staticMethod(Class<?> returnType, Class<?>... parameterTypes) {
        // Returns the first static method with exactly this signature, so each accessor's
        // signature must be unique within the service.
        for (Method method : service.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returnType
                    && asList(method.getParameterTypes()).equals(asList(parameterTypes))) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no such method in " + service);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class)
                .invoke(null, app);
    }

    private Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }
}
