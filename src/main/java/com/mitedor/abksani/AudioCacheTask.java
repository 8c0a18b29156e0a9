package com.mitedor.abksani;

/**
 * This is implemented by the keeper of the audio caches (AudioCacheService).
 */
public interface AudioCacheTask {
	/**
	 * This is told every change of the status of a cache item
	 */
	interface StatusListener {
		/**
		 * file is the item's key, as passed to setStatus.
		 */
		void onStatusChanged(String file, CacheItem.CacheState status);
	}
}
