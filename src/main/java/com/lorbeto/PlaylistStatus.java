/*
 * Names for the stages of loading, expanding and saving a playlist, each with its own error and
 * cancel outcomes.
 */
package com.lorbeto;

/**
 * What a playlist service last did or is doing. The services store these names in shared
 * preferences and send them in their broadcasts.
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
