/*
 * Tests three background metadata tasks against a LocalHttpServer and Robolectric's metadata
 * retriever shadow. StreamInfoTask reads a stream's 7.html status page and reports either a parsed
 * TrackMetadata or an error code followed by TrackMetadata.empty(); the listener logs both into
 * events. MetadataLoader reads tags from an asset file descriptor, and StreamTrackInfoTask reads
 * them from a URL. Every task is awaited through finish(), which also runs the task's main-thread
 * callback.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Every listener call in order, results as TrackMetadata and errors as "uri code" strings; it
     * is kept across fetchStatus calls in one test, so its indices count all runs.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * The latest stream address, kept so error strings can be compared and the address reused
     * after its server has closed.
     */
    private String streamUri;

    private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
        @Override
        public void onResult(TrackMetadata trackMetadata) {
            events.add(trackMetadata);
        }

        @Override
        public void onError(String streamUri, int errorCode) {
            events.add(streamUri + " " + errorCode);
        }
    };

    private static <T> T finish(AsyncTask<?, ?, T> task) throws Exception {
        // get() blocks until the background step returns; onPostExecute is posted to the main
        // looper, so it and the listener run only when that looper idles.
        T result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Runs a StreamInfoTask on the stream http://server/;stream whose server answers 7.html so. */
    private TrackMetadata fetchStatus(int status, String page) throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/7.html", status, "text/html", page.getBytes("UTF-8"));
            // Only /7.html is served, so the task has to find the status page at the server root
            // rather than read the ";stream" address itself.
            streamUri = server.url("/;stream");
            finish(new StreamInfoTask(listener).execute(streamUri));
            // Returns the newest event as a TrackMetadata, or null if the run reported nothing;
            // after a failure the newest event is the empty result that follows the error.
            return events.isEmpty() ? null : (TrackMetadata) events.get(events.size() - 1);
        }
    }

    @Test
    public void statusPageGivesOnlineAndOfflineStreams() throws Exception {
        // Fields run in this order: current listeners 12, status 1, peak 40, max 100, unique 9,
        // bitrate 128; everything after the sixth comma is the title, so "Band - Song, Part 2"
        // keeps its comma.
        TrackMetadata online = fetchStatus(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, Part 2</body></html>");
        assertEquals(1, online.streamStatus);
        assertEquals(12, online.currentListeners);
        assertEquals(40, online.peakListeners);
        assertEquals(100, online.maxListeners);
        assertEquals(9, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Band - Song, Part 2", online.getSongTitle());
        // Status 0 marks an offline stream, and an empty seventh field gives an empty title.
        TrackMetadata offline = fetchStatus(200, "<html><body>0,0,3,100,0,0,</body></html>");
        assertEquals(0, offline.streamStatus);
        assertEquals("", offline.getSongTitle());
        // A successful run adds a single event, the result itself.
        assertEquals(2, events.size());
    }

    @Test
    public void failuresReportTheStreamUriThenAnEmptyResult() throws Exception {
        // A failing run adds two events, the error and then the shared empty() instance, so the
        // errors land at indices 0, 2, 4 and 6; a page without the status line gives -1.
        assertSame(TrackMetadata.empty(), fetchStatus(200, "<html><body>not a status page</body></html>"));
        assertEquals(streamUri + " -1", events.get(0));
        // A field that is not a number also gives -1.
        assertSame(TrackMetadata.empty(), fetchStatus(200, "<html><body>1,1,x,100,1,128,Song</body></html>"));
        assertEquals(streamUri + " -1", events.get(2));
        // An HTTP error status gives -3.
        assertSame(TrackMetadata.empty(), fetchStatus(404, "<html>Not Found</html>"));
        assertEquals(streamUri + " -3", events.get(4));
        // The server is gone, so the page can't be fetched at all.
        finish(new StreamInfoTask(listener).execute(streamUri));
        // A page that can't be fetched at all gives -2.
        assertEquals(streamUri + " -2", events.get(6));
        assertSame(TrackMetadata.empty(), events.get(7));
    }

    @Test
    public void metadataLoaderReadsAnAssetsTags() throws Exception {
        // The 64 zero bytes are never decoded; the shadow answers by data source, not by content.
        File file = File.createTempFile("episode", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow looks up tags by data source, so this one is built from the same descriptor,
        // offset and length the loader is given.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        final MediaMetadata[] loaded = new MediaMetadata[1];
        // A one-element array lets the lambda store the result it is given.
        finish(new MetadataLoader(metadata -> loaded[0] = metadata).execute(afd));
        assertEquals("Episode 1", loaded[0].title);
        assertEquals("Host", loaded[0].artist);
        assertEquals("2014", loaded[0].year);
        // A tag that was not registered reads as null.
        assertNull(loaded[0].album);
        file.delete();
    }

    @Test
    public void streamTrackInfoTaskReadsARemoteFilesTags() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            String url = server.serve("/ep1.mp3", 200, "audio/mpeg", new byte[64]).url("/ep1.mp3");
            String broken = server.url("/broken.mp3");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Network");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 2");
            // Setting this address as the source throws, yet the task still delivers a
            // MediaMetadata for it.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
            final List<MediaMetadata> loaded = new ArrayList<>();
            finish(new StreamTrackInfoTask(loaded::add).execute(url));
            finish(new StreamTrackInfoTask(loaded::add).execute(broken));
            assertEquals("Host", loaded.get(0).artist);
            assertEquals("Season 2", loaded.get(0).album);
            // The failed read gives an object with no artist, not a missing result.
            assertNull(loaded.get(1).artist);
        }
    }
}
