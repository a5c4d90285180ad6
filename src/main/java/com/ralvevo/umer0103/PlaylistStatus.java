package com.ralvevo.umer0103;

/**
 * Status of the playlist managed by the playlist manager, kept in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * UNKNOWN stands apart from the three phases below it.
     */
    UNKNOWN,
    /**
     * Each phase lists its running state, its results, then its error and its cancellation.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
