/*
 * Covers Podcast26918's list screen and, in depth, its episode screen. The episode tests cover
 * playback, seeking, rewind, stop, downloads and their deletion or cancellation, sharing, the
 * long-press action menu and the downloader's progress broadcasts. setUp marks external storage as
 * mounted, serves the feed plus both enclosures (one answering 200 with 3000 bytes, one answering
 * 404), and binds AudioService and AudioCacheService. It keeps both services so tests can check
 * playback state and cache state side by side. The helpers open the list or an episode, read a
 * TextView from the window, and press a view or menu item followed by runner.run().
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev628627.app685498.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Podcast 26918: its list screen and the episode screen on which each episode job is tested. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26918Test {
    /**
     * Prefix of the extra keys carried by the downloader Intents and broadcasts, as in EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.mivorio.dev628627.app685498.extra.";
    private static final String ONE = "http://media.mivorio.example/26918/one.mp3";
    private static final String TWO = "http://media.mivorio.example/26918/two.mp3";
    /**
     * Only the first item has a description, which the track-info dialog is expected to show.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>26918</title>"
            + "<item><title>One</title><description>First</description><enclosure url=\"" + ONE + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"" + TWO + "\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private ServiceRunner runner;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Set before anything opens, so every test sees external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // one.mp3 answers 200 with a 3000-byte body, so downloading it succeeds. two.mp3 answers
        // 404 with an empty body, which the last test expects to appear as an error status.
        server = new LocalHttpServer().serve("/podcast26918.xml", "application/rss+xml", FEED)
                .serve("/26918/one.mp3", 200, "audio/mpeg", new byte[3000])
                .serve("/26918/two.mp3", 404, "text/plain", new byte[0]).asHttpProxy();
        runner = new ServiceRunner();
        audio = runner.bindable(AudioService.class);
        // The cache service is kept as well as the audio service, because tests assert its per-URI
        // state and count.
        cache = runner.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Podcast26918 openList() {
        Podcast26918 list = Robolectric.buildActivity(Podcast26918.class).setup().get();
        runner.run();
        return list;
    }

    /** Opens the episode as a row tap does: the list hands its playlist over and starts the screen. */
    private Podcast26918_Episode openEpisode(int row) {
        Podcast26918 list = openList();
        list.onEpisodeClick(row);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast26918_Episode episode = Robolectric.buildActivity(Podcast26918_Episode.class, intent).setup().get();
        runner.run();
        return episode;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String status(Podcast26918_Episode episode) {
        // Reads from the window's decor view, which holds every view of the screen.
        return text(episode.getWindow().getDecorView(), R.id.status_text);
    }

    private void click(Podcast26918_Episode episode, int id) {
        episode.findViewById(id).performClick();
        runner.run();
    }

    private void menu(Podcast26918_Episode episode, int id) {
        // clickMenuItem goes through the options-menu path, so this helper exercises the toolbar
        // items rather than the long-press list.
        shadowOf(episode).clickMenuItem(id);
        runner.run();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndStreamsOne() {
        Podcast26918 list = openList();
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertEquals(2, rows.getAdapter().getItemCount());

        RoboMenuItem stream = new RoboMenuItem(1);
        // Uses the named group constant. Id 1 selects the second row, so TWO is expected to
        // stream.
        stream.setGroupId(Podcast26918.CONTEXT_MENU_STREAM);
        list.onContextItemSelected(stream);
        runner.run();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(TWO, audio.getCurrentItem().uri);
    }

    @Test
    public void trackInfoOfARemoteEpisodeEndsInDialogTwoWithItsTags() {
        // The tags are keyed to ONE, the URL of row 0, which the info item below selects.
        ShadowMediaMetadataRetriever.addMetadata(ONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(ONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        Podcast26918 list = openList();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(Podcast26918.CONTEXT_MENU_SHOW_TRACK_INFO);
        list.onContextItemSelected(info);
        runner.run();

        // Takes the root view of a view inside the latest dialog, so text() can search the
        // dialog's whole layout.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertEquals("One", text(dialog, R.id.title_text));
        assertEquals("Host", text(dialog, R.id.artist_text));
        assertEquals("2016", text(dialog, R.id.year_text));
        assertEquals("First", text(dialog, R.id.description_text));
    }

    @Test
    public void playStreamsTheEpisodeAndPausePausesIt() {
        Podcast26918_Episode episode = openEpisode(0);
        assertEquals("One", text(episode.getWindow().getDecorView(), R.id.title_text));
        click(episode, R.id.play);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(ONE, audio.getCurrentItem().uri);
        // The pause control must be visible once playback has started.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        // Pausing is recorded in the cache as PAUSED and shown in the status line as that state's
        // label.
        assertEquals(CacheState.PAUSED, cache.getType(ONE));
        assertEquals(CacheState.PAUSED.getLabel(app), status(episode));
    }

    @Test
    public void playInDownloadModeDownloadsFirstThenPlaysTheCopy() {
        // Committed before the screen opens. In DOWNLOAD mode, play must first fetch the 3000-byte
        // file and then play from the cache.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast26918_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        assertTrue(cache.isDownloaded(ONE));
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
        assertEquals(CacheState.PLAYING.getLabel(app), status(episode));
    }

    @Test
    public void draggingTheSeekBarSeeksAndKeepsThePosition() {
        Podcast26918_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag. The value 500 must reach both the player position and
        // the cache count for ONE.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        runner.run();
        assertEquals(500, audio.getPosition());
        assertEquals(500, cache.getCount(ONE));
    }

    @Test
    public void rewindAndStopFromTheMenu() {
        Podcast26918_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        // Seeking directly through the service puts the position at 500, so the rewind has
        // something to undo.
        audio.seekTo(500);
        menu(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getCount(ONE));

        menu(episode, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisodeAgain() {
        Podcast26918_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        // onNewIntent with TRACK_INDEX 1 moves the screen to "Two" while "One" keeps playing.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals("Two", text(episode.getWindow().getDecorView(), R.id.title_text));

        menu(episode, R.id.goto_current_track);
        assertEquals("One", text(episode.getWindow().getDecorView(), R.id.title_text));
        // The track line must read 1 of 2: the playing episode is the first of two, counted from
        // one.
        assertEquals(app.getString(R.string.x_of_y, 1, 2), text(episode.getWindow().getDecorView(), R.id.track_text));
    }

    @Test
    public void downloadThenDeleteFromTheMenu() {
        Podcast26918_Episode episode = openEpisode(0);
        menu(episode, R.id.download);
        assertTrue(cache.isDownloaded(ONE));
        assertEquals(CacheState.DOWNLOADED.getLabel(app), status(episode));
        assertFalse(audio.isPlaying());
        // Downloading alone must not start playback, and afterwards the toolbar's delete item must
        // be visible.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        menu(episode, R.id.delete);
        assertFalse(cache.isDownloaded(ONE));
        assertEquals(app.getString(R.string.status_deleted), status(episode));
        // Delete must clear the cache entry, set the deleted status and show the deleted toast.
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeScreenOpenedWithoutATrackIndexKeepsRunning() {
        Podcast26918 list = openList();
        list.onEpisodeClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Removing the extra from the Intent the list built opens the screen with no track index
        // at all; the screen must not finish.
        intent.removeExtra("TRACK_INDEX");
        Podcast26918_Episode episode = Robolectric.buildActivity(Podcast26918_Episode.class, intent).setup().get();
        runner.run();
        assertFalse(episode.isFinishing());
    }

    @Test
    public void cancelDownloadAsksTheDownloaderToStop() {
        Podcast26918_Episode episode = openEpisode(0);
        // The cache is put into DOWNLOADING by hand first, so there is a download for cancel to
        // act on.
        cache.putType(ONE, CacheState.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // The cancel request is an Intent started as a service, read from the application's
        // shadow.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev628627.app685498.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(ONE, cancel.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void shareSendsTheEpisodesTitleAndUri() {
        Podcast26918_Episode episode = openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent send = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "One " + ONE), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses the controls, picks the item titled choice and returns the titles offered. */
    private List<String> contextMenu(Podcast26918_Episode episode, String choice) {
        // The titles are read before the click, so the returned list shows the menu as offered
        // before the action. A title that is not offered gives indexOf -1.
        episode.findViewById(R.id.buttons).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        items.performItemClick(null, titles.indexOf(choice), 0);
        return titles;
    }

    private void choose(Podcast26918_Episode episode, String choice) {
        contextMenu(episode, choice);
        runner.run();
    }

    @Test
    public void contextMenuOffersAndRunsTheEpisodesActions() {
        Podcast26918_Episode episode = openEpisode(0);
        // The menu changes with state. Before playback it offers the three download or stream
        // actions, while playing it adds Pause and Stop, and for a downloaded, stopped episode it
        // offers only Play and Delete download.
        assertEquals("[Download and play, Download, Stream]", contextMenu(episode, "Stream").toString());
        runner.run();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals("[Download and play, Download, Stream, Pause, Stop]", contextMenu(episode, "Pause").toString());
        runner.run();
        assertTrue(audio.isPaused());
        choose(episode, "Stop");
        assertTrue(audio.isStopped());

        choose(episode, "Download");
        assertTrue(cache.isDownloaded(ONE));
        assertEquals("[Play, Delete download]", contextMenu(episode, "Play").toString());
        runner.run();
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Both the listener and the bar are set to 500, so the position moves and the bar shows it
        // before Rewind.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        bar.setProgress(500);
        choose(episode, "Rewind");
        // The position is only required to drop below 500, while the cache count for ONE must be
        // exactly 0.
        assertTrue(audio.getPosition() < 500);
        assertEquals(0, cache.getCount(ONE));
        choose(episode, "Delete download");
        assertFalse(cache.isDownloaded(ONE));

        // Forcing DOWNLOADING is expected to bring "Cancel download" into the menu. Choosing it
        // must start the downloader's CANCEL service Intent.
        cache.putType(ONE, CacheState.DOWNLOADING);
        contextMenu(episode, "Cancel download");
        assertEquals("com.mivorio.dev628627.app685498.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
        // The state is reset to READY before "Download and play", which must end with playback
        // from the cached copy.
        cache.putType(ONE, CacheState.READY);
        choose(episode, "Download and play");
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
    }

    @Test
    public void followsTheDownloadersProgressAndTheCachesError() {
        Podcast26918_Episode episode = openEpisode(1);
        // The extras are long values for TWO, the URI of row 1, reporting 1024 of 4096 bytes.
        app.sendBroadcast(new Intent("com.mivorio.dev628627.app685498.FileDownloader.broadcast.PROGRESS")
                .putExtra(EXTRA + "FROM_URI", TWO).putExtra(EXTRA + "PROGRESS_BYTES", 1024L).putExtra(EXTRA + "TOTAL_BYTES", 4096L));
        runner.run();
        // The status must equal TimeFormatter's own formatting of the same numbers, so the test
        // does not depend on the exact wording.
        assertEquals(TimeFormatter.formatProgress(app, 1024, 4096, app.getString(R.string.downloading_x_of_y_bytesize)), status(episode));
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The bar's value is compared with TimeFormatter.scaleBytes(1024), not with the raw byte
        // count.
        assertEquals(TimeFormatter.scaleBytes(1024), progress.getProgress());

        // The feed's second episode answers 404: the cache's ERROR broadcast names it under FILE.
        menu(episode, R.id.download);
        assertEquals(app.getString(R.string.error_message, "HTTP 404 Not Found"), status(episode));
    }
}
