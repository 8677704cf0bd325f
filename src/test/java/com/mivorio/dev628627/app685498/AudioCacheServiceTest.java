/*
 * Robolectric tests for the episode cache service. Each test starts AudioCacheService with an
 * action intent, then runs the helper service it launched (FileDownloader, AudioCacheLoader or
 * AudioCacheSaver) by calling onHandleIntent on the test thread. It then idles the main looper so
 * posted broadcasts and listener calls arrive. Downloads come from a LocalHttpServer on loopback,
 * and results are checked through the cache's getters and the last broadcast of each action.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.mivorio.dev628627.app685498.CacheItem.CacheState;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Intents here are built as a prefix plus a suffix, e.g. ACTION + "DOWNLOAD" or EXTRA +
     * "FROM_URI".
     */
    private static final String ACTION = "com.mivorio.dev628627.app685498.AudioCache.action.";
    private static final String EXTRA = "com.mivorio.dev628627.app685498.extra.";

    /** A downloader that runs the test's step at its first PROGRESS, while the transfer still runs. */
    public static class PausingDownloader extends FileDownloader {
        /**
         * Set by the test before the transfer; run at most once.
         */
        Runnable atFirstProgress;

        @Override
        public void sendBroadcast(Intent intent) {
            super.sendBroadcast(intent);
            // The field is cleared before the step runs, so the step fires only once even if it
            // leads to further PROGRESS broadcasts.
            if (intent.getAction().endsWith(".PROGRESS") && atFirstProgress != null) {
                Runnable step = atFirstProgress;
                atFirstProgress = null;
                step.run();
            }
        }

        @Override
        public void onStart(Intent intent, int startId) {
            // The worker queue is left out: the test hands each intent to onHandleIntent itself.
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted before each test so downloads have somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Three fixtures: 300000 zero bytes served as audio, an HTML page under an .mp3 path to
        // trip the content-type check, and a 404 with an empty body.
        server = new LocalHttpServer()
                .serve("/episode1.mp3", 200, "audio/mpeg", new byte[300000])
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>")
                .serve("/gone.mp3", 404, "text/plain", new byte[0]);
    }

    @After
    public void tearDown() {
        // Closing the server also clears any proxy properties it set.
        server.close();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where broadcasts and listener callbacks are
        // delivered; the asserts after each step depend on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheService startCache(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action).putExtra(EXTRA + extra, value);
        // Creates the service and gives it one start command with flags 0 and startId 1, as after
        // a startService call.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    private Intent nextStarted(Class<?> service) {
        // Takes the next intent the app passed to startService and fails unless it targets the
        // expected class; the order in which services were started therefore matters to the tests.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runDownloader() {
        // Runs the downloader's work synchronously on the test thread instead of on a worker, then
        // idles so its broadcasts reach the cache.
        Robolectric.buildService(FileDownloader.class).get().onHandleIntent(nextStarted(FileDownloader.class));
        idle();
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Scans every broadcast sent so far in the test and keeps the last one with the given
        // action, or null when none matched.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedThenServesTheLocalCopy() {
        String url = server.url("/episode1.mp3");
        // Built without a start command so the listener can be attached before the first state
        // change.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        StringBuilder states = new StringBuilder();
        cache.setListener((key, state) -> states.append(state).append(' '));
        // Because the listener is already set, the QUEUED change is captured as well.
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        runDownloader();

        assertEquals("QUEUED DOWNLOADING DOWNLOADED ", states.toString());
        Intent progress = lastBroadcast("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS");
        // The last PROGRESS of a complete transfer reports bytes done equal to the total, both
        // 300000.
        assertEquals(300000, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(300000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        File file = new File(cache.getPath(url));
        // The file sits directly inside the directory getName returns, and its name ends with the
        // URL's last path segment.
        assertEquals(new File(cache.getName()), file.getParentFile());
        assertTrue(file.getName().endsWith("episode1.mp3"));
        assertEquals(300000, file.length());
        assertTrue(cache.isDownloaded(url));

        // Asking again for a downloaded URL starts no downloader; it broadcasts ALREADY_IN_CACHE
        // with the local path and leaves the state READY.
        cache.startDownload(url, false, true);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        Intent hit = lastBroadcast("com.mivorio.dev628627.app685498.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), hit.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheState.READY, cache.getType(url));
    }

    @Test
    public void twoUrisEndingInTheSameFileNameDownloadToTwoFilesWithTheirOwnBytes() throws Exception {
        // Both URLs end in default.mp3, so the stored names must differ by more than the last
        // segment, or the second download would overwrite the first.
        server.serve("/ep1/default.mp3", 200, "audio/mpeg", new byte[] {1, 1})
                .serve("/ep2/default.mp3", 200, "audio/mpeg", new byte[] {2, 2, 2});
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String path : new String[] {"/ep1/default.mp3", "/ep2/default.mp3"}) {
            cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url(path)), 0, 1);
            runDownloader();
        }

        assertArrayEquals(new byte[] {1, 1}, Files.readAllBytes(new File(cache.getPath(server.url("/ep1/default.mp3"))).toPath()));
        assertArrayEquals(new byte[] {2, 2, 2}, Files.readAllBytes(new File(cache.getPath(server.url("/ep2/default.mp3"))).toPath()));
    }

    @Test
    public void refusedContentTypeAndHttpErrorEndInErrorWithAMessage() {
        for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
            String url = server.url(path);
            // A fresh service for each path; lastBroadcast still scans all broadcasts, but the
            // later ERROR is the one checked on the second pass.
            AudioCacheService cache = startCache("DOWNLOAD", "FROM_URI", url);
            runDownloader();
            assertEquals(CacheState.ERROR, cache.getType(url));
            Intent error = lastBroadcast("com.mivorio.dev628627.app685498.AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            // The content-type refusal and the HTTP status each give their own message in
            // ERROR_MESSAGE.
            String message = path.equals("/page.mp3") ? "Unacceptable content-type." : "HTTP 404 Not Found";
            assertEquals(message, error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertFalse(cache.isDownloaded(url));
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        String url = server.url("/episode1.mp3");
        AudioCacheService cache = startCache("DOWNLOAD", "FROM_URI", url);
        // At the first PROGRESS, while onHandleIntent is still inside the transfer, the step
        // checks for DOWNLOADING, cancels, and hands the downloader the cancel intent that the
        // cache started.
        PausingDownloader downloader = Robolectric.buildService(PausingDownloader.class).get();
        downloader.atFirstProgress = () -> {
            idle();
            assertEquals(CacheState.DOWNLOADING, cache.getType(url));
            cache.cancelDownload(url);
            // startId 2 because this is the downloader's second command; onStart is overridden, so
            // nothing is queued.
            downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        };
        downloader.onHandleIntent(nextStarted(FileDownloader.class));
        idle();

        assertEquals(CacheState.CANCELLED, cache.getType(url));
        // No DOWNLOADED broadcast and no file means the transfer stopped and left nothing on disk.
        assertNull(lastBroadcast("com.mivorio.dev628627.app685498.FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheDownloadedMark() throws Exception {
        String url = server.url("/episode1.mp3");
        AudioCacheService cache = startCache("DOWNLOAD", "FROM_URI", url);
        runDownloader();
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        // Makes AsyncTasks run inline, so any background delete work is finished by the time idle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        idle();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        // The entry survives the delete with state READY; only the file and the downloaded mark
        // go.
        assertEquals(CacheState.READY, cache.getType(url));
        Intent deleted = lastBroadcast("com.mivorio.dev628627.app685498.AudioCache.broadcast.DELETED");
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
    }

    private void runLoader() {
        Robolectric.buildService(AudioCacheLoader.class).get().onHandleIntent(nextStarted(AudioCacheLoader.class));
        idle();
    }

    @Test
    public void savedCacheIsLoadedAgainAfterARestart() {
        String url = server.url("/episode1.mp3");
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // setCacheFile starts an AudioCacheLoader, as runLoader's class check shows; it is run
        // first so that the next started service is the saver.
        first.setCacheFile("Podcast26910_cache.dat");
        runLoader();
        // 4200 and PAUSED are the values that must survive the save and load.
        first.putItemWithType(url, 4200, CacheState.PAUSED);
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "Podcast26910_cache.dat"), 0, 2);
        Robolectric.buildService(AudioCacheSaver.class).get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        idle();
        assertTrue(lastBroadcast("com.mivorio.dev628627.app685498.AudioCache.broadcast.SAVED") != null);

        AudioCacheService second = startCache("LOAD_CACHE", "FILENAME", "Podcast26910_cache.dat");
        // Until its loader runs, the new instance knows nothing of the URL, so getCount gives -1.
        assertEquals(-1, second.getCount(url));
        runLoader();
        assertEquals(4200, second.getCount(url));
        assertEquals(CacheState.PAUSED, second.getType(url));
    }

    @Test
    public void entriesAreMadeByTheFirstPutAndStateChangesAreBroadcast() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = server.url("/episode1.mp3");
        // -1, NONE and false are what a key without an entry reports.
        assertEquals(-1, cache.getCount(url));
        assertEquals(CacheState.NONE, cache.getType(url));
        assertFalse(cache.hasKey(url));

        // putInt alone creates the entry and leaves its state NONE.
        cache.putInt(url, 1500);
        assertTrue(cache.hasKey(url));
        assertEquals(1500, cache.getCount(url));
        assertEquals(CacheState.NONE, cache.getType(url));

        cache.putType(url, CacheState.PLAYING);
        cache.putType(url, CacheState.PLAYING);
        idle();
        // The list holds every broadcast from the app in this test, so a size of 1 shows that
        // putInt sent none and that the repeated PLAYING was sent only once.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.mivorio.dev628627.app685498.AudioCache.broadcast.STATUS_CHANGE", sent.get(0).getAction());
        assertEquals("PLAYING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, sent.get(0).getStringExtra(EXTRA + "FILE"));
    }
}
