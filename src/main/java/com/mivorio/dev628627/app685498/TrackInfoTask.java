/*
 * Lets the screen hold any of several fetch tasks under one type and stop it.
 */
package com.mivorio.dev628627.app685498;

/**
 * A running track-info fetch (StreamInfoTask, StreamTrackInfoTask, MetadataLoader), held so the
 * screen can cancel it; AsyncTask's own cancel(boolean) fulfils it.
 */
public interface TrackInfoTask {

	boolean cancel(boolean mayInterruptIfRunning);
}
