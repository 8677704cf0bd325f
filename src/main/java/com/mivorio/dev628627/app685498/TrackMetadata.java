/*
 * Immutable value for one stream status reading. The package-private constructor fills every
 * field, and empty() hands back one shared zeroed instance.
 */
package com.mivorio.dev628627.app685498;

/**
 * A live stream's Shoutcast status, as its 7.html page gives it: streamStatus is non-zero while
 * the source is online. empty() is the one instance that stands for "no status"; the screens
 * compare against it by reference.
 */
public final class TrackMetadata {

	/**
	 * All counts are zero and the title is empty, so a zero streamStatus marks it offline; because
	 * there is only one such instance, callers can test for it with ==.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * Kept private behind getSongTitle; the other fields are public and final.
	 */
	private final String songTitle;

	TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The title now playing; empty, never null, when there is none. */
	public String getSongTitle() {
		return songTitle;
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}
}
