package com.mitedor.abksani;

/**
 * The state of the playlist manager's last action; the manager keeps its name in its preferences
 * and sends it in its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Names are kept and broadcast, so renaming a constant breaks reading a name kept before the
	 * rename.
	 */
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
