/*
 * Reading runs off the main thread in doInBackground, and the callback runs on the main thread in
 * onPostExecute; only the first parameter is read as the URL.
 */
package com.mivorio.dev628627.app685498;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL with MetadataLoader's reading, and hands
 * them to the callback on the main thread. A file whose tags can't be read gives
 * MediaMetadata.empty(), never null.
 */
public final class StreamTrackInfoTask extends AsyncTask<String, Void, MediaMetadata> implements TrackInfoTask {

	private final MetadataCallback callback;

	public StreamTrackInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected MediaMetadata doInBackground(String... params) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// This overload with a header map is the one that takes network URLs; the empty map
			// adds no headers.
			mmr.setDataSource(params[0], new HashMap<String, String>());
			return MetadataLoader.readTags(mmr);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return MediaMetadata.empty();
		} finally {
			try {
				// The retriever is released on every path, after the tags have been read.
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(MediaMetadata result) {
		callback.onMetadataLoaded(result);
	}
}
