package com.mitedor.abksani;

/**
 * One entry of an audio cache: the file a track is downloaded to, and how far it got.
 */
public class CacheItem {
	/**
	 * The name of the downloaded file in the download folder, or null when not known
	 */
	public String fileName;
	/**
	 * True once the file is completely downloaded
	 */
	public boolean downloaded;
	/**
	 * A new item starts in NONE with progress 0, and that is exactly what empty() hands out.
	 */
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * This returns a new item that holds nothing, as given for an unknown key
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}
}
