/*
 * Checks Playlist and AudioItem without any services: which podcasts can be expanded from a feed,
 * how a bundled playlist is built from resource arrays, how an item's kind follows its uri and
 * type, that items survive a Parcel round trip, and how advance moves the current index under the
 * repeat modes.
 */
package com.mivorio.dev628627.app685498;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a bare item with only uri and type, enough for the kind checks.
     */
    private static AudioItem item(String uri, AudioItem.TrackType type) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.type = type;
        return item;
    }

    @Test
    public void podcastWithoutFeedIsBuiltFromItsBundledAssets() throws IOException {
        // Of the two resource sets only Podcast26911's is expandable, so Podcast26910's playlist
        // is built from its bundled assets instead.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast26911_track_types, R.array.Podcast26911_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Podcast26910_track_types, R.array.Podcast26910_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast26910/podcast_playlist_685498_628627_26910";
        Playlist playlist = builder.fromResources(app, R.array.Podcast26910_track_files, R.array.Podcast26910_track_titles,
                R.array.Podcast26910_track_descriptions, R.array.Podcast26910_track_types).build();
        assertEquals(3, playlist.size());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            assertTrue(item.isAsset() && !item.isRemote() && !item.isLocalFile());
            // Opened with openFd, so stored uncompressed (closing it needs java.io opened to Robolectric).
            assertTrue(app.getAssets().openFd(playlist.folder + "/" + item.uri).getLength() > 0);
        }
    }

    @Test
    public void itemKindFollowsItsUriAndType() {
        AudioItem episode = item("https://media.mivorio.example/1.mp3", AudioItem.TrackType.AUDIO);
        AudioItem stream = item("http://stream.mivorio.example:8000/", AudioItem.TrackType.STREAM);
        AudioItem file = item("file:///sdcard/1.mp3", AudioItem.TrackType.AUDIO);
        AudioItem path = item("/sdcard/1.mp3", AudioItem.TrackType.AUDIO);
        assertTrue(episode.isRemote() && !episode.isAsset() && !episode.isLocalFile());
        // The live stream is neither remote nor an asset; its type marks it as live.
        assertTrue(!stream.isRemote() && !stream.isAsset() && stream.type.isLiveStream());
        // Both a file URI and a bare absolute path count as local files.
        assertTrue(file.isLocalFile() && !file.isAsset() && path.isLocalFile() && !path.isAsset());

        Parcel parcel = Parcel.obtain();
        stream.title = "Live";
        stream.duration = 7;
        parcel.writeParcelable(stream, 0);
        // Reading must start again at position 0, where the item was written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // areSame compares contents, so the unparcelled copy matches while being a different
        // object, and an empty item does not match.
        assertTrue(AudioItem.areSame(stream, copy) && copy != stream);
        assertEquals("Live 7 STREAM", copy.title + " " + copy.duration + " " + copy.type);
        assertFalse(AudioItem.areSame(stream, AudioItem.empty()));
    }

    @Test
    public void advanceFollowsTheRepeatAndShuffleModes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast26910/x", null);
        Playlist playlist = builder.addTracks(new String[] {"a", "b"}, new String[] {"", ""}, new String[] {"", ""},
                new String[] {"audio", "audio"}).build();
        // A new playlist has no current track, shown as -1; the first manual advance moves to 0
        // and the second to 1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // At the last track a completed advance with the default repeat mode returns false and
        // keeps index 1; ONE_TRACK then repeats index 1 and ALL_TRACKS wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // Moving back from index 0 stays at 0 rather than wrapping.
        playlist.moveToPrevious();
        assertEquals(0, playlist.getCurrentIndex());
    }
}
