/*
 * Models one podcast's episodes as an ordered list with a current index, repeat and shuffle modes,
 * and the asset folder and screen class it belongs to. PlaylistBuilder assembles it from parallel
 * resource arrays, fetching and parsing an RSS feed for each entry typed "feed", and it can be
 * cancelled from another thread. PlaylistLoader writes it to a private JSON file with the save
 * time first and reads it back in two steps, open and then read. advance and moveToPrevious change
 * only currentIndex.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A podcast's episode list with a current index and its play modes. PlaylistBuilder makes one
 * from the track arrays, expanding each feed entry into the feed's episodes; PlaylistLoader saves
 * it to and reads it from a JSON file in the app's private storage.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    /** MANUAL is the user's next; COMPLETED is the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Like "Podcast26910/podcast_playlist_685498_628627_26910". */
    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    /** The asset folder, the part of the id before the first "/"; assets open as folder + "/" + uri. */
    public String folder;
    /** The episode screen's class name, and its simple name, which that class's name contains. */
    public String className;
    public String classNameHint;
    /**
     * This is the state of a new playlist; PlaylistLoader neither writes nor reads it.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * repeatMode and shuffleMode are not saved by PlaylistLoader either, so a playlist read back
     * has OFF and SEQUENTIAL.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex does not check the range, but getItem turns an
     * out-of-range index into null.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    /** True when a track type is "feed", so the list must be expanded by a playlist manager. */
    public static boolean isExpandable(Context context, int types, int files) {
        // Stops at the first "feed" entry; an empty array gives false.
        for (String type : context.getResources().getStringArray(types)) {
            if ("feed".equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has none.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists that both have null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    public void moveToPrevious() {
        // At the first track, or at -1, the index stays put; there is no wrap to the end.
        if (currentIndex > 0) {
            currentIndex--;
        }
    }

    /**
     * Moves to the next track as the modes say: a completed track repeats under ONE_TRACK, SHUFFLE
     * picks any track, and the end wraps to the start under ALL_TRACKS. Returns false, leaving
     * the index, when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track finished by itself, so a manual next under ONE_TRACK
        // still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Shuffle may pick the current track again, and it always returns true, whatever the
            // repeat mode.
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            // From -1 this starts at 0. With 3 items at index 2, the result is false under OFF and
            // index 0 under ALL_TRACKS.
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A "feed" entry's URL is fetched and
     * its RSS items become episodes; "audio" and "stream" entries are kept as they are. build()
     * does the network work, so a list with feeds is built on a worker thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Without one, the id's folder names it: folder "Podcast26910" gives ...Podcast26910_Episode. */
        public String detailActivityClassName;

        /**
         * Empty by default, so build without addTracks gives a playlist with no items.
         */
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile, so a cancel() from the main thread is seen by the worker thread running build.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not kept, and id and title stay null until they are set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each int names a string array resource, and the four arrays must line up index for index
         * with files.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * titles and descriptions are read at each index of files, so they must be at least as
         * long. A feed entry's own title and description are not used.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Returns null when a feed can't be read or the build was cancelled. */
        public Playlist build() {
            // setState never overwrites CANCELLED, so a cancel that came first survives to the
            // checks below.
            setState(PlaylistLoader.LoaderState.RUNNING);
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // For id "Podcast26910/podcast_playlist_685498_628627_26910", the '/' is at index 12,
            // giving folder "Podcast26910". An id with no '/' after index 0 leaves folder null.
            if (id != null && id.indexOf('/') > 0) {
                playlist.folder = id.substring(0, id.indexOf('/'));
            }
            playlist.className = detailActivityClassName != null ? detailActivityClassName
                    : Playlist.class.getPackage().getName() + "." + playlist.folder + "_Episode";
            // This is the part after the last '.', for example "Podcast26910_Episode".
            playlist.classNameHint = playlist.className.substring(playlist.className.lastIndexOf('.') + 1);
            // Cancellation is checked between entries, and readFeed checks it again between parser
            // events.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Types are matched upper-cased, so "feed" becomes FEED; a type that names no
                // constant throws IllegalArgumentException out of build.
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US));
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(files[i], playlist.items);
                    } catch (IOException | XmlPullParserException e) {
                        // One unreadable feed fails the whole build, and the episodes already
                        // added are dropped with the playlist.
                        e.printStackTrace();
                        setState(PlaylistLoader.LoaderState.FAILED);
                        return null;
                    }
                } else {
                    AudioItem item = new AudioItem();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = type;
                    playlist.items.add(item);
                }
            }
            // If a cancel ended the loop, setState keeps CANCELLED instead of FINISHED and the
            // result is null.
            setState(PlaylistLoader.LoaderState.FINISHED);
            return isCancelled() ? null : playlist;
        }

        /** Adds the episodes of the RSS feed at url: each item with an enclosure. */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            // The cast requires an http or https URL.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns names with their prefix as
                // written, which is how "itunes:duration" below can match.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration or its default.
                parser.setInput(in, null);
                AudioItem item = null;
                // Tags outside an item, such as the channel's own title, are skipped because item
                // is null there.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("title".equals(name)) {
                            // nextText reads the element's text and moves to its end tag, so the
                            // loop's next() carries on after the element.
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        } else if ("pubDate".equals(name)) {
                            item.date = parser.nextText();
                        } else if ("itunes:duration".equals(name)) {
                            item.duration = parseDuration(parser.nextText());
                        } else if ("enclosure".equals(name)) {
                            // The attribute is read without a namespace, and a second enclosure in
                            // an item replaces the first one's url.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                }
            } finally {
                // try-with-resources closes the stream before this disconnect runs.
                connection.disconnect();
            }
        }

        /** "[[h:]m:]s" in seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            // Each part multiplies the running total by 60 and then adds itself: "1:02:03" gives
            // (1·60+2)·60+3 = 3723, and "45" gives 45. Any non-numeric part, or empty text, gives
            // 0.
            int seconds = 0;
            for (String part : text.trim().split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        public void cancel() {
            // Written from the calling thread; build and readFeed see it at their next check.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private void setState(PlaylistLoader.LoaderState state) {
            if (this.state != PlaylistLoader.LoaderState.CANCELLED) {
                this.state = state;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, and reads it from, a JSON file in the app's private storage. The save
     * time comes first in the file, so open reads it and the caller can judge the file's age
     * before read parses the rest.
     */
    public static class PlaylistLoader {

        /**
         * The states are shared with PlaylistBuilder, and in both classes CANCELLED is sticky,
         * since setState never replaces it.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Written from the main thread to cancel. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The save time read by open, in epoch milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
            // A loader without a playlist can only open and read; write needs a playlist.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the save time into timestamp; throws FileNotFoundException when there is no file. */
        public void open(Context context, String fileName) throws IOException {
            // open must run first, because it stores the file name that read opens again.
            this.fileName = fileName;
            setState(LoaderState.RUNNING);
            // Only the save time is wanted here, so the reader is closed straight after reading
            // it.
            openReader(context).close();
        }

        /** Reads the playlist from the file that open found. */
        public Playlist read(Context context) throws IOException {
            // The file is opened a second time and read from just past the save time.
            JsonReader reader = openReader(context);
            try {
                Playlist playlist = new Playlist();
                // Every top-level value other than items must be a string, and values under
                // unknown names are read and ignored.
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("items".equals(name)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            playlist.items.add(readItem(reader));
                        }
                        reader.endArray();
                    } else {
                        String value = reader.nextString();
                        switch (name) {
                            case "id": playlist.id = value; break;
                            case "title": playlist.title = value; break;
                            case "author": playlist.author = value; break;
                            case "description": playlist.description = value; break;
                            case "imageUrl": playlist.imageUrl = value; break;
                            case "link": playlist.link = value; break;
                            case "folder": playlist.folder = value; break;
                            case "className": playlist.className = value; break;
                            case "classNameHint": playlist.classNameHint = value; break;
                        }
                    }
                }
                // Closes the object that openReader began.
                reader.endObject();
                setState(LoaderState.FINISHED);
                return playlist;
            } catch (IOException | RuntimeException e) {
                // A value of the wrong type throws IllegalStateException and a bad number throws
                // NumberFormatException; both are wrapped, so callers only need to catch
                // IOException.
                throw failed(e);
            } finally {
                reader.close();
            }
        }

        private static AudioItem readItem(JsonReader reader) throws IOException {
            AudioItem item = new AudioItem();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // duration is written as a number; nextString returns a number's text, which
                // parseInt turns back into an int.
                String value = reader.nextString();
                switch (name) {
                    case "title": item.title = value; break;
                    case "artist": item.artist = value; break;
                    case "album": item.album = value; break;
                    case "description": item.description = value; break;
                    case "uri": item.uri = value; break;
                    case "date": item.date = value; break;
                    case "duration": item.duration = Integer.parseInt(value); break;
                    // The constant name that write stored, such as "FEED", is turned back into the
                    // constant by valueOf.
                    case "type": item.type = AudioItem.TrackType.valueOf(value); break;
                }
            }
            reader.endObject();
            return item;
        }

        /** Opens the file and reads past the save time, into timestamp. */
        private JsonReader openReader(Context context) throws IOException {
            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                reader.beginObject();
                // The first name is taken to be timestamp without a check, which holds because
                // write always puts it first.
                reader.nextName();
                timestamp = reader.nextLong();
                return reader;
            } catch (IOException | RuntimeException e) {
                // On failure, the reader and with it the file stream are closed before the error
                // is passed on.
                reader.close();
                throw failed(e);
            }
        }

        /** Writes the playlist, its save time first. */
        public void write(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any existing file of the same name.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"));
            try {
                writer.beginObject();
                writer.name("timestamp").value(System.currentTimeMillis());
                put(writer, "id", playlist.id);
                put(writer, "title", playlist.title);
                put(writer, "author", playlist.author);
                put(writer, "description", playlist.description);
                put(writer, "imageUrl", playlist.imageUrl);
                put(writer, "link", playlist.link);
                put(writer, "folder", playlist.folder);
                put(writer, "className", playlist.className);
                put(writer, "classNameHint", playlist.classNameHint);
                writer.name("items").beginArray();
                for (AudioItem item : playlist.items) {
                    writer.beginObject();
                    put(writer, "title", item.title);
                    put(writer, "artist", item.artist);
                    put(writer, "album", item.album);
                    put(writer, "description", item.description);
                    put(writer, "uri", item.uri);
                    put(writer, "date", item.date);
                    writer.name("duration").value(item.duration);
                    put(writer, "type", item.type.name());
                    writer.endObject();
                }
                writer.endArray().endObject();
                setState(LoaderState.FINISHED);
            } catch (IOException e) {
                throw failed(e);
            } finally {
                // Closing flushes the buffered writer into the file.
                writer.close();
            }
        }

        private static void put(JsonWriter writer, String name, String value) throws IOException {
            // Null fields are left out, so read leaves those fields at their defaults.
            if (value != null) {
                writer.name(name).value(value);
            }
        }

        /** Marks the loader failed; a malformed file is an IOException to the caller. */
        private IOException failed(Exception e) {
            setState(LoaderState.FAILED);
            // An IOException passes through unchanged, and anything else is wrapped with the
            // original as its cause.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private void setState(LoaderState state) {
            // A cancel set from another thread is never undone by a later step.
            if (this.state != LoaderState.CANCELLED) {
                this.state = state;
            }
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
