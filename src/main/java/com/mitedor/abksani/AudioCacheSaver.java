package com.mitedor.abksani;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This writes the audio cache registered under FILENAME in AudioCacheService to the file of that
 * name in the app's private files, and broadcasts the outcome. It is started with
 * startForegroundService, so it goes to the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Its own notification id, so that leaving the foreground does not remove the notification
	 * of AudioCacheService or AudioCacheUpdater
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before the intent is queued for the worker, so the service is
		// in the foreground soon after startForegroundService.
		startForeground(NOTIFICATION_ID, newNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The notification that a cache job shows while it runs in the foreground.
	 */
	static Notification newNotification(Context context) {
		// Shared with AudioCacheUpdater; both post it on the "audio_cache" channel.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");
		// The cache must already be registered under this name; otherwise ERROR is sent and
		// nothing is written.
		AudioCacheMap cache = AudioCacheService.getCache(filename);

		String action = "com.mitedor.abksani.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			// MODE_PRIVATE replaces the file's contents instead of appending to them.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.write(out);
				action = "com.mitedor.abksani.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// Reported as ERROR
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mitedor.abksani.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);

		// Called after each intent. true removes the notification, which under this service's own
		// id touches no other job's.
		stopForeground(true);
	}
}
