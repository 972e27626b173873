/*
 * Saved values are the constant names, so renaming a constant changes the text written for that
 * status.
 */
package com.Wellano.newsongs;

/**
 * Where the playlist manager's last job stands. It is stored by name in the manager's preferences.
 */
enum PlaylistStatus
{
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
