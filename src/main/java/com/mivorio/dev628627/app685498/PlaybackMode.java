/*
 * Chooses between streaming an episode and downloading it first.
 */
package com.mivorio.dev628627.app685498;

/**
 * How an episode is played: streamed from its URL, or downloaded to the cache first. The
 * preference DEFAULT_PLAY_MODE stores the constant's name.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
