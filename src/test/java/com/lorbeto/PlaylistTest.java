/*
 * Drives Playlist.PlaylistLoader and Playlist.PlaylistExpander directly against the app's files
 * directory. A save followed by a load must give back every field and the save time. Loading an
 * absent file, an unreadable one and one that is not a playlist must fail in three distinct ways,
 * and a cancelled loader or expander must build nothing. describe flattens a playlist into one
 * string, and PlaylistManagerTest uses it as well.
 */
package com.lorbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Every field of a playlist and its tracks, for comparing two playlists in one assertion. */
    static String describe(Playlist playlist) {
        // Fields are joined with "|" and track fields with ","; a null prints as "null", so it
        // compares equal to the text "null".
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|"
                + playlist.description + "|" + playlist.tags + "|" + playlist.imageUrl + "|"
                + playlist.source);
        for (AudioItem item : playlist.tracks) {
            text.append("|").append(item.path).append(",").append(item.title).append(",")
                    .append(item.description).append(",").append(item.type);
        }
        return text.toString();
    }

    @Test
    public void savedPlaylistLoadsBackWithEveryFieldAndItsTime() throws IOException {
        Playlist playlist = new Playlist("mix", "Evening mix");
        playlist.description = "Slow tracks";
        playlist.tags = "calm,night";
        playlist.imageUrl = "https://audio.example.org/mix.png";
        playlist.source = "user";
        // The quoted title and the null description check that escaping and missing values survive
        // the round trip.
        playlist.tracks.add(new AudioItem("/music/a.mp3", "A \"quoted\" title", "First", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("/music/b.ogg", "B", null, "audio/ogg"));
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        long before = System.currentTimeMillis();
        saver.save(context, "mix");
        assertTrue(saver.isDone());
        // The save time must lie between the clock readings taken before and after the save.
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "mix");
        assertEquals(Playlist.PlaylistLoader.LoaderState.LOADED, loader.state);
        // The loader must read back the saved time rather than take a new one.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(describe(playlist), describe(loader.build(context)));
        assertTrue(loader.isDone());
    }

    @Test
    public void loaderTellsAbsentUnreadableAndForeignFilesApart() throws IOException {
        // An absent file must surface as FileNotFoundException.
        try {
            new Playlist.PlaylistLoader().load(context, "absent");
            fail();
        } catch (FileNotFoundException expected) {
        }
        assertTrue(context.getFileStreamPath("folder").mkdirs());
        Playlist.PlaylistLoader unreadable = new Playlist.PlaylistLoader();
        // A directory exists but cannot be read, so load must throw some other IOException and
        // leave the loader failed.
        try {
            unreadable.load(context, "folder");
            fail();
        } catch (FileNotFoundException e) {
            fail("an existing file is not absent");
        } catch (IOException expected) {
        }
        assertTrue(unreadable.hasFailed());
        // Non-JSON text, a JSON array and an object with only id and name all count as foreign:
        // load returns normally, the loader is failed, and build gives null.
        for (String content : new String[] {"not json", "[]", "{\"id\":\"x\",\"name\":\"y\"}"}) {
            try (FileOutputStream out = context.openFileOutput("foreign", Context.MODE_PRIVATE)) {
                out.write(content.getBytes("UTF-8"));
            }
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(context, "foreign");
            assertTrue(content, loader.hasFailed());
            assertNull(loader.build(context));
        }
    }

    @Test
    public void cancelledLoaderAndExpanderBuildNothing() throws IOException {
        new Playlist.PlaylistLoader(new Playlist("mix", "Mix")).save(context, "mix");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A cancel set before load must survive the load, so build gives null.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "mix");
        assertTrue(loader.isCancelled());
        assertNull(loader.build(context));

        String[] files = {"/a.mp3", "/b.mp3"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix");
        assertTrue(expander.isPending());
        // After expand the expander counts as running; cancel then makes build give null and
        // leaves it neither running nor done.
        expander.expand(files, new String[] {"A", "B"}, new String[] {"a"}, new String[2]);
        assertTrue(expander.isRunning());
        expander.cancel();
        assertNull(expander.build());
        assertFalse(expander.isRunning() || expander.isDone());

        expander = new Playlist.PlaylistExpander("mix", "Mix");
        expander.source = "res";
        Playlist built = expander.expand(files, new String[] {"A", "B"}, new String[] {"a"},
                new String[] {"audio/mpeg", "audio/mpeg"}).build();
        assertTrue(expander.isDone());
        // The missing second description comes out as null, and the set source is kept.
        assertEquals("mix|Mix|null|null|null|res|/a.mp3,A,a,audio/mpeg|/b.mp3,B,null,audio/mpeg",
                describe(built));
    }
}
