/*
 * Exercises the playlist manager services by calling onHandleIntent directly with SAVE, LOAD and
 * EXPAND intents, then reading the static playlist and status they leave and the broadcasts they
 * send. Each podcast has its own manager subclass, and intent() builds the action from the
 * podcast's prefix, so the action must match the subclass handling it. Playlist files live in the
 * app's private storage. The EXPAND tests point Java's HTTP proxy at a LocalHttpServer so the feed
 * is fetched from the test.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev628627.app685498.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * A feed with one full episode, one bare episode and one item with no enclosure; the expand
     * test expects the entity in the description decoded and the durations turned into seconds.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Channel</title>"
            + "<item><title>Two</title><description>Second &amp; last</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://media.mivorio.example/2.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>One</title><enclosure url=\"http://media.mivorio.example/1.mp3\"/><itunes:duration>95</itunes:duration></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The proxy properties are JVM-wide, so they are cleared after every test; otherwise later
     * HTTP calls would still go to a server that is already closed.
     */
    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Builds the action from the package, podcast prefix, ".PlaylistManager.action." and the verb,
     * with the file name as an extra.
     */
    private static Intent intent(String podcast, String action, String fileName) {
        return new Intent(PKG + podcast + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Passes the podcast's resource arrays along with the expand request and asks for the result
     * to be saved once expanded.
     */
    private static Intent expand(String fileName) {
        return intent("Podcast26911", "EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast26911_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast26911_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast26911_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast26911_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String fileName, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast26910/podcast_playlist_685498_628627_26910";
        builder.detailActivityClassName = PKG + "Podcast26910_Episode";
        Playlist saved = builder.fromResources(app, R.array.Podcast26910_track_files, R.array.Podcast26910_track_titles,
                R.array.Podcast26910_track_descriptions, R.array.Podcast26910_track_types).build();
        // Duration and date are set by hand so the field-by-field check at the end covers them
        // too.
        saved.getItem(0).duration = 61;
        saved.getItem(0).date = "Mon, 01 Jan 2024";
        Podcast26917_PlaylistManager manager = Robolectric.buildService(Podcast26917_PlaylistManager.class).create().get();
        // The Podcast26917 manager saves whatever playlist is current, even one whose id names
        // Podcast26910.
        Podcast26917_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(intent("Podcast26917", "SAVE", "Podcast26917_playlist.json"));
        assertEquals(PKG + "Podcast26917.PlaylistManager.broadcast.PLAYLIST_SAVED", broadcasts().get(0).getAction());

        // Clearing the static playlist first means the playlist read back below can only have come
        // from the file.
        Podcast26917_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("Podcast26917", "LOAD", "Podcast26917_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Podcast26917_PlaylistManager.getStatus(app));
        assertEquals(PKG + "Podcast26917.PlaylistManager.broadcast.PLAYLIST_LOADED", broadcasts().get(1).getAction());
        Playlist loaded = Podcast26917_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        // The folder is the part of the id before the slash, and classNameHint is the simple class
        // name of the detail activity set on the builder.
        assertEquals("Podcast26910", loaded.folder);
        assertEquals(saved.className, loaded.className);
        assertEquals("Podcast26910_Episode", loaded.classNameHint);
        assertEquals(3, loaded.size());
        AudioItem item = loaded.getItem(0);
        // All item fields are joined into one string so a single comparison shows which one
        // differs.
        assertEquals("episode1.wav|Episode 1|The first episode.|Mon, 01 Jan 2024|61|AUDIO",
                item.uri + "|" + item.title + "|" + item.description + "|" + item.date + "|" + item.duration + "|" + item.type);
    }

    @Test
    public void loadJudgesTheSaveTimeAgainstMaxAge() throws IOException {
        Podcast26913_PlaylistManager manager = Robolectric.buildService(Podcast26913_PlaylistManager.class).create().get();
        long now = System.currentTimeMillis();
        // old.json was saved 25 hours ago and future.json one hour ahead; 86400000 ms is 24 hours,
        // so both are expected STALE, the first for age and the second for a save time after now.
        write("old.json", "{\"timestamp\":" + (now - 25 * 3600000L) + ",\"id\":\"old\",\"items\":[]}");
        write("future.json", "{\"timestamp\":" + (now + 3600000L) + ",\"items\":[]}");
        write("bad.json", "not json");
        // The last case loads the same 25-hour-old file with a max age of 0 and expects FRESH.
        String[][] cases = {
                {"old.json", "86400000", "STALE"}, {"future.json", "86400000", "STALE"},
                {"missing.json", "86400000", "NOT_FOUND"}, {"bad.json", "86400000", "ERROR_LOADING"},
                {"old.json", "0", "FRESH"}};
        for (String[] c : cases) {
            manager.onHandleIntent(intent("Podcast26913", "LOAD", c[0]).putExtra(EXTRA + "MAX_AGE_MILLISECS", Long.parseLong(c[1])));
            // The file name is the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], Podcast26913_PlaylistManager.readStatus(app).name());
        }
        // The last case loaded old.json, so its id is the loaded playlist's, while the first
        // broadcast still carries the first case's STALE status.
        assertEquals("old", Podcast26913_PlaylistManager.getLoadedPlaylist().id);
        assertEquals("STALE", broadcasts().get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandTurnsTheFeedIntoEpisodesAndSaves() throws IOException {
        // The server answers only the feed path; closing it at the end of the block is fine
        // because onHandleIntent finishes its work before returning.
        try (LocalHttpServer server = new LocalHttpServer().serve("/podcast26911.xml", "application/rss+xml", FEED)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
            seed.id = "Podcast26911/podcast_playlist_685498_628627_26911";
            // The seed playlist has only its id; expanding fills in class name, folder and items.
            Podcast26911_PlaylistManager.setCachedPlaylist(seed.build());
            Robolectric.buildService(Podcast26911_PlaylistManager.class).create().get().onHandleIntent(expand("Podcast26911_playlist.json"));
        }
        assertEquals(PKG + "Podcast26911.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts().get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast26911_PlaylistManager.readStatus(app));
        Playlist playlist = Podcast26911_PlaylistManager.getCachedPlaylist();
        assertEquals(PKG + "Podcast26911_Episode", playlist.className);
        assertEquals("Podcast26911", playlist.folder);
        assertEquals(3, playlist.size());
        AudioItem two = playlist.getItem(0);
        // "1:02:03" becomes 3723 seconds (3600 + 120 + 3), and the escaped ampersand in the
        // description comes back as a plain "&".
        assertEquals("Two|Second & last|Tue, 02 Jan 2024 10:00:00 GMT|http://media.mivorio.example/2.mp3|3723",
                two.title + "|" + two.description + "|" + two.date + "|" + two.uri + "|" + two.duration);
        assertEquals(95, playlist.getItem(1).duration);
        // The third item is the live stream, not the feed item that has no enclosure.
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(2).type);
        assertEquals("Podcast 26911 Live", playlist.getItem(2).title);
    }

    @Test
    public void expandFailsOnAFeedThatCannotBeRead() throws IOException {
        // This server serves nothing, so the feed cannot be read.
        try (LocalHttpServer server = new LocalHttpServer()) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            Playlist seed = new Playlist.PlaylistBuilder("Podcast26911/podcast_playlist_685498_628627_26911", null).build();
            Podcast26911_PlaylistManager.setCachedPlaylist(seed);
            Robolectric.buildService(Podcast26911_PlaylistManager.class).create().get().onHandleIntent(expand("Podcast26911_playlist.json"));
        }
        assertEquals("ERROR_EXPANDING", broadcasts().get(0).getStringExtra(EXTRA + "STATUS"));
        // On failure the cached playlist stays the empty seed and no playlist file is written.
        assertEquals(0, Podcast26911_PlaylistManager.getCachedPlaylist().size());
        assertFalse(app.getFileStreamPath("Podcast26911_playlist.json").exists());
    }
}
