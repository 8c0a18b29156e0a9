package com.mitedor.abksani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This records a finished download in an audio cache file that is not the current one of
 * AudioCacheService, saves that file and broadcasts the outcome. It is started with
 * startForegroundService, so it goes to the foreground as soon as it is started.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Its own notification id, so that leaving the foreground does not remove the notification
	 * of AudioCacheService or AudioCacheSaver
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called before the intent is queued for the worker, so the service is in the foreground
		// soon after startForegroundService.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.newNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action does nothing but leave the foreground.
		if ("com.mitedor.abksani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.mitedor.abksani.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.mitedor.abksani.extra.KEY");
			String path = intent.getStringExtra("com.mitedor.abksani.extra.PATH");

			Intent result = new Intent();
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra("com.mitedor.abksani.extra.KEY", key);

			try {
				// The cache held in memory, else the one in its file, else a new one
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				// A missing file starts a new cache; any other read error leads to ERROR.
				if (cache == null) {
					try (InputStream in = openFileInput(filename)) {
						cache = AudioCacheMap.read(in);
					} catch (FileNotFoundException e) {
						cache = new AudioCacheMap(null);
					}
				}

				// Only the file's name is kept; getFilePath joins it back to the download folder.
				cache.setPath(key, new File(path).getName());
				cache.setCompleted(key, true);
				// A cache read from file or made here has no status listener, so only a cache from
				// AudioCacheService tells one.
				cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

				// The whole cache is rewritten, so the file then matches the cache in memory.
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					cache.write(out);
				}

				result.setAction("com.mitedor.abksani.AudioCacheUpdater.broadcast.SAVED");
				result.putExtra("com.mitedor.abksani.extra.PATH", path);
				result.putExtra("com.mitedor.abksani.extra.AUTOPLAY",
						intent.getBooleanExtra("com.mitedor.abksani.extra.AUTOPLAY", false));
				// The cast picks putExtra(String, Parcelable); a missing intent is put as null.
				result.putExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT",
						(Parcelable) intent.getParcelableExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT"));
			} catch (IOException e) {
				result.setAction("com.mitedor.abksani.AudioCacheUpdater.broadcast.ERROR");
			}

			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}

		stopForeground(true);
	}
}
