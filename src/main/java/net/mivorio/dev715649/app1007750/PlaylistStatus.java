/*
 * Covers three jobs, loading, expanding and saving, each with a running state and its outcomes; a
 * stored name comes back through valueOf.
 */
package net.mivorio.dev715649.app1007750;

/**
 * The last state of a playlist manager, stored by name in its preferences and sent as the STATUS
 * extra of its broadcasts.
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
