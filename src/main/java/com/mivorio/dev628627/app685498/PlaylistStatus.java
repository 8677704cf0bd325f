/*
 * Enumerates the loading, expanding and saving stages a playlist passes through, each with its
 * in-progress state and its outcomes.
 */
package com.mivorio.dev628627.app685498;

/**
 * What a playlist manager is doing or last did with its playlist. It is stored by name in the
 * manager's preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
