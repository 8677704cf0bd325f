/*
 * Reads audio tags from an AssetFileDescriptor on a background thread and hands the resulting
 * MediaMetadata to a MetadataCallback on the main thread. doInBackground delegates to
 * extractMetadata, which points a MediaMetadataRetriever at the descriptor, reads the tags with
 * readTags and releases the retriever in a finally block. Cancelling clears the callback, and
 * onPostExecute also checks isCancelled, so a cancelled load delivers nothing.
 */
package com.mivorio.dev628627.app685498;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader
		extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata>
		implements TrackInfoTask {

	private MetadataCallback callback;

	// Constructor
	public MetadataLoader(MetadataCallback callback) {
		this.callback = callback;
	}

	/**
	 * The tags of the retriever's data source; StreamTrackInfoTask reads a remote file's with it.
	 */
	static MediaMetadata readTags(MediaMetadataRetriever mmr) {
		// Artist falls back to the album-artist tag when the artist tag is absent; every other
		// field takes whatever extractMetadata returns, which may be null.
		final MediaMetadata.MetadataBuilder builder = new MediaMetadata.MetadataBuilder()

				.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))

				.setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
				;

		return builder.build();
	}

	private static MediaMetadata extractMetadata(AssetFileDescriptor... params) {
			// Only the first descriptor is read, and params[0] is accessed outside the try, so
			// callers must pass at least one argument; a null first descriptor or a caught runtime
			// failure yields MediaMetadata.empty().
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			if (params[0] != null) {
				try {
					AssetFileDescriptor afd = params[0];
					// Set datasource using file descriptor
					mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

					return readTags(mmr);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					// The finally block also runs after the return above, so the retriever is
					// released whether the tags were read or an exception was caught.
					try {
						mmr.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		return MediaMetadata.empty();
	}

	@Override
	protected MediaMetadata doInBackground(AssetFileDescriptor... params) {
		return extractMetadata(params);
	}

	@Override
	protected void onPostExecute(MediaMetadata result) {
		if (!isCancelled() && callback != null) {
			callback.onMetadataLoaded(result);
		}
	}

	@Override
	protected void onCancelled() {
		callback = null;
	}
}
