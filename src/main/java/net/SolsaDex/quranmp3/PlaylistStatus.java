/*
 * Names the states of loading, expanding and saving a playlist, including fresh, stale, not found,
 * error and cancelled outcomes.
 */
package net.SolsaDex.quranmp3;

/**
 * The state a playlist manager records in its preferences and sends with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
