/*
 * A one-method interface through which loaded tags reach a screen.
 */
package com.mivorio.dev628627.app685498;

/**
 * Receives the tags that MetadataLoader or StreamTrackInfoTask read, on the main thread.
 */
public interface MetadataCallback {

	void onMetadataLoaded(MediaMetadata metadata);
}
