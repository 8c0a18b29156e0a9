package com.mitedor.abksani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service is designed to work as an in-memory object cache that
 * can survive activity lifecycles.
 * This service manages the in-memory cache, downloader, file loader and file saver tasks.
 * <p>
 * The in-memory audio caches are kept in a Map where the key is the filename of the
 * serialized cache and the value is the AudioCacheMap that represents that cache.
 **/
public class AudioCacheService extends Service implements AudioCacheTask {
	/**
	 * Local-only broadcaster that every send* helper and every receiver in this service uses; it
	 * is assigned in onCreate, so nothing may broadcast before onCreate has run.
	 */
	LocalBroadcastManager broadcaster;


	private NotificationManager notificationManager;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * lastSaveTime and lastChangeTime together form the dirty flag: the cache counts as changed
	 * only while lastChangeTime is strictly later than lastSaveTime.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/** When the save in flight started */
	private long savingTime;

	/**
	 * Keys of downloads started or seen as DOWNLOADING by this instance. The set is created lazily
	 * and set back to null once it empties, so isPending must handle null.
	 */
	private Set<String> pendingUrls;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * savingFile and loadingFile hold the file of the save or load in flight, or "" when idle.
	 * They block duplicate starts, and receivers ignore results for any other name.
	 */
	private String savingFile;
	private String loadingFile;

	/**
	 * Files whose caches are dropped from memory once the save in flight for them has finished
	 */
	private Set<String> closingFiles = new ArraySet<String>();

	/**
	 * Count of download jobs holding the foreground notification. It is raised in download() and
	 * lowered by the receivers; when it reaches 0 the cache is saved and the service leaves the
	 * foreground.
	 */
	private int activeJobs;


	/**
	 * This indicates the key of the cache file associated with the current activity.
	 * It is not ready until the <pre>setCurrentFile</pre> method is called.
	 */
	String currentFile = "";

	/**
	 * This keeps track of a file that is loaded once the running save has finished
	 */
	private String queuedFile = "";

	/**
	 * This is used to keep track of cached files so that we do not need to load them over and over
	 * So, there is a central, in memory map that keeps references to the Map objects
	 * containing the caches for each key file name.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;


	/**
	 * Optional listener that is notified when the status of a cache item changes
	 */
	private AudioCacheTask.StatusListener externalListener;

	/**
	 * This broadcasts the result of deleting the file of a cache item.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		// Deletion result forwarded from AudioCacheMap. A failure becomes an ERROR broadcast keyed
		// by the item key, with the path in the message.
		@Override
		public final void onDelete(String key, String filePath, boolean isDeleted) {
			if (isDeleted) {
				sendDeleted(key,filePath);
			} else {
				sendErrorMessage(key,getString(R.string.unable_to_delete_file,filePath));
			}
		}
	};

	/**
	 * This stores the current cache whose key is <code>currentFile</code>.
	 * This cache is the ONLY cache that is saved; other caches that are held
	 * in memory at the same time are not saved.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * This broadcasts every status change of a cache item and forwards it to the external listener.
	 */
	private AudioCacheTask.StatusListener statusListener = new AudioCacheTask.StatusListener() {

		// Every item status change stamps lastChangeTime, which marks the cache dirty so the next
		// saveIfChanged writes it.
		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.mitedor.abksani.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mitedor.abksani.extra.STATUS", status.name());
			intent.putExtra("com.mitedor.abksani.extra.FILE", file);

			broadcaster.sendBroadcast(intent);

			// The external listener is optional and is called after the local broadcast.
			if (externalListener != null) externalListener.onStatusChanged(file, status);
		}
	};

	/**
	 * This registers an audio cache in the central registry, or removes it when
	 * <code>cache</code> is null
	 * @param file the file name of the audio cache
	 * @param cache the map containing the audio cache items --- could be
	 *              an empty cache
	 */
	public static void putCache(String file, AudioCacheMap cache) {
		// An empty or null name is never registered, so getCache can never find a cache under "".
		if (file == null || file.length() == 0) return;

		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
		}

		// The registry is never null here; a null cache removes the entry instead of storing null,
		// which ConcurrentHashMap would reject.
		if (cacheRegistry != null) {
			if (cache != null) {
				cacheRegistry.put(file,cache);
			} else {
				cacheRegistry.remove(file);
			}
		}
	}

	/**
	 * This is ONLY to hold audio cache files previously loaded during this session
	 * and to avoid having to maintain multiple <code>AudioCache</code> instances
	 * @param file the filename of the audio cache to retrieve
	 * @return audio cache with a key of <code>file</code> or null
	 *         if not previously saved as an instance and added
	 *         to the registry.
	 */
	public static AudioCacheMap getCache(String file) {
		if (file == null || file.length() == 0) return null;
		return (cacheRegistry==null) ? null : cacheRegistry.get(file);
	}

	/**
	 * This is ONLY to keep track of useless requests to load an audioCache file
	 * which is not available in a previous downloading session. The value
	 * indicates that such a file is not found so that requests are not made
	 * to load this file
	 * @param context the context of the current activity or application
	 * @param file the file name of an audio cache file to load
	 */
	private static void markNotFound(Context context, String file) {
		// Flags stay in the "AudioCacheService" preferences under "notfound_" + file and are
		// written asynchronously with apply().
		if (file == null || file.length() == 0) return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + file, true);
				editor.apply();
			}
		}
	}

	/**
	 * This is ONLY to keep track of useless requests to load an audioCache file
	 * which is not available in a previous downloading session. The value
	 * indicates that such a file is not found so that requests are not made
	 * to load this file
	 * @param context the context of the current activity or application
	 * @param file the file name of an audio cache file to load
	 * @return true if the specified file is known NOT to be available in cache
	 */
	static boolean isNotFound(Context context, String file) {
		// A null file throws here, unlike markNotFound; callers must pass a non-null name.
		if (file.length() == 0) return false;
		boolean notFound = false;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			notFound = prefs.getBoolean("notfound_" + file, false);
		}

		return notFound;
	}


	/**
	 * Strictly greater: a change stamped in the same millisecond as a save counts as already
	 * saved.
	 */
	private boolean hasChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Only the current cache is saved; other registered caches are never written from here.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			startSaver(currentFile,cacheMap);
		}
	}

	/**
	 * The builder is built once and reused, so later setContentText or setProgress calls change
	 * what every later build() produces. "audio_cache" must match the channel id created in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * ArraySet suits the few concurrent downloads expected; adding a key twice keeps a single
	 * entry.
	 */
	private void addPending(String key) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(key);
	}

	/**
	 * ERROR with an empty FILE extra and no message; used when no key or text is available.
	 */
	final void sendErrorBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.mitedor.abksani.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mitedor.abksani.extra.FILE","");
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * ERROR keyed by the item key in FILE, with a readable message in ERROR_MESSAGE.
	 */
	final void sendErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mitedor.abksani.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mitedor.abksani.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mitedor.abksani.extra.FILE",key);
		broadcaster.sendBroadcast(intent);
	}

	final void sendLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mitedor.abksani.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mitedor.abksani.extra.FILENAME", file);
		broadcaster.sendBroadcast(intent);
	}

	final void sendCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mitedor.abksani.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mitedor.abksani.extra.FILENAME", file);
		broadcaster.sendBroadcast(intent);
	}

	// FileDownloader
	final void sendDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mitedor.abksani.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mitedor.abksani.extra.FROM_URI", from);
		intent.putExtra("com.mitedor.abksani.extra.TO_PATH", to);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Reuses the FROM_URI and TO_PATH extras of DOWNLOADED, so receivers can parse both the same
	 * way.
	 */
	final void sendDeleted(final String key, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.mitedor.abksani.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mitedor.abksani.extra.FROM_URI", key);
		intent.putExtra("com.mitedor.abksani.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Null-safe on both the set and the key, because pendingUrls is dropped to null when it
	 * empties.
	 */
	final boolean isPending(String key) {
		return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}

	/**
	 * This is called whenever a filename is associated with this in-memory cache structure.
	 * <br/>
	 * If a cache for <code>filename</code> is already held in memory, it becomes the current cache.
	 * Otherwise a new empty cache is registered for <code>filename</code> and the
	 * <i>SERIALIZED, disk-based representation</i> of that cache is loaded.
	 * @param filename the filename to use for managing the contents of this instance
	 *                 of AudioCacheService. This is just a key to lookup the disk-based serialized
	 *                 file that saves the state of this cache to/from disk.
	 * @param merge true to take over the items of the previous cache into an existing cache
	 */
	final void setCurrentFile(String filename, boolean merge) {
		// If a registered cache exists it is adopted and no disk load runs; otherwise a fresh
		// empty cache is registered first so repeat calls do not start a second load.
		AudioCacheMap existingCache = getCache(filename);

		if (existingCache == null) {
			// If not available, create it
			cacheMap = new AudioCacheMap(deleteListener);
			// The new cache gets this service's status listener before any item changes, so loaded
			// items broadcast their status.
			cacheMap.statusListener = statusListener;

			// Store it in central registry, even if empty
			putCache(filename, cacheMap);

			startLoader(filename);
		} else {
			// An adopted cache may still hold listeners of a destroyed instance, so they are
			// reattached here.
			existingCache.deleteListener = deleteListener;
			existingCache.statusListener = statusListener;

			// Merging is skipped when the previous cache is the same object, which would otherwise
			// merge a cache into itself.
			if (merge && cacheMap != null && existingCache != cacheMap) {
				// Take all the items from the previous cache and add them to the
				// new cache being loaded
				existingCache.merge(cacheMap);
			}

			// Switch caches
			cacheMap = existingCache;
		}

		// currentFile changes only after cacheMap is switched, so receivers comparing against
		// currentFile see a consistent pair.
		currentFile = filename;
	}

	final void saveCache(String file) {
		startSaver(file, cacheMap);
	}

	/**
	 * This drops the cache of <code>file</code> from memory, at once when no save of it is in
	 * flight, else when that save has finished
	 */
	final void closeCache(String file) {
		if (file != null && file.equals(savingFile)) {
			closingFiles.add(file);
		} else {
			putCache(file, null);
		}
	}

	private void startSaver(String file, AudioCacheMap cache) {
		// Returns quietly on a missing name or cache; nothing is broadcast in that case.
		if (file == null || file.length() == 0 || cache == null) return;

		// Check if we are already saving this file (and ignore such a request if still pending)
		if (file.equals(savingFile)) return;

		// Registering the cache before starting the saver lets AudioCacheSaver find it by name in
		// the static registry; only the file name travels in the intent.
		Intent intent = new Intent(this, AudioCacheSaver.class);

		putCache(file,cache);

		intent.putExtra("com.mitedor.abksani.extra.FILENAME", file);


		// Set before the start call, so a second request for the same file is ignored until SAVED,
		// CANCELLED or ERROR clears it.
		savingFile = file;
		savingTime = System.currentTimeMillis();

		// Started as a foreground service, so on Android O and later the saver must call
		// startForeground promptly.
		ContextCompat.startForegroundService(this, intent);
	}


	final void startLoader(String file) {
		if (file == null || file.length() == 0) return;

		// Check if we are already loading this file (and ignore such a request if still pending)
		if (file.equals(loadingFile)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mitedor.abksani.extra.FILENAME",file);

		// Cleared by the loader receiver on LOADED for the current file, on CANCELLED, or on
		// errors for this file.
		loadingFile = file;

		startService(intent);

		// Starting the load satisfies any queued request for the same file.
		if (file.equals(queuedFile)) queuedFile = "";
	}


	/**
	 * This returns the CacheItem for the associated file key
	 * @param key the string to get the cache item for
	 * @return the item for the given file key, or an empty instance if the file key was not cached
	 */
	public final CacheItem getItem(final String key) {
		// Never returns null: with no cache it returns CacheItem.empty().
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	/**
	 * Indicates whether the given string is contained in this audio cache
	 * @param key the string to check for containment in the cache as a key
	 * @return true if the CacheItem is in the cache
	 */
	public final boolean isRegistered(String key) {
		return cacheMap != null && cacheMap.isRegistered(key);
	}


	/**
	 * This indicates whether this specified key value (such as a URL) is associated
	 * with an absolute file path that "completed" downloading and is available.
	 * Therefore, if this method returns true, the client can assume that a complete
	 * downloaded file is available in device storage
	 * @param key the string to check for availability
	 * @return true if the given key is associated with a file that is available for consumption
	 */
	public final boolean isCached(String key) {
		return cacheMap != null && cacheMap.isCached(key);
	}

	/**
	 * This indicates whether the given key (e.g., remote url) is associated with
	 * a local (cached) file. If so, the local path of that file on storage is returned.
	 * <p/>
	 * Since this method does not check whether the file is completely downloaded, the user
	 * is advised to always <code>isCached</code> in conjunction with this method
	 * @param key the key (such as a remote URL) that hopefully is associated with a local
	 *            cache path
	 * @return the local cache file that is associated with the given key
	 */
	public final String getFilePath(String key) {
		// Returns "" rather than null when there is no cache.
		return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
	}

	/**
	 * This sets the progress of download on a cached item
	 * @param key the key (such as a remote URL) that hopefully is associated with a local
	 *            cache path
	 * @param progress the download progress
	 */
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * This sets the download status for the cached item
	 * @param key the key (such as a remote URL) that hopefully is associated with a local
	 *            cache path
	 * @param status the new status of the item
	 */
	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 *
	 * This indicates whether the item for the specified key is known to be complete
	 * in terms of downloading and availability on storage. When this is true, the
	 * device can assume that the item is available in the cache directory.
	 * @param key the string to use as a key for this item
	 * @param completed true if the file download is completed, false otherwise
	 */
	public final void setCompleted(String key, boolean completed) {
		if (cacheMap != null) {
			cacheMap.setCompleted(key, completed);
		}
	}

	/**
	 * Queued download: no overwrite, no autoplay, no autoplay intent.
	 */
	public final boolean downloadQueued(String url) {
		return download(url, false, false, null);
	}

	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent intentToAutoplay) {
		// A key already pending reports success without a second job or a second activeJobs
		// increment.
		if (isPending(url)) return true;

		// An empty URL or missing cache returns false.
		if (cacheMap == null || url == null || url.length() == 0) return false;

		// The stored path is trusted only if the file still exists; a missing file falls through
		// to a new download.
		if (!overwrite && cacheMap.isCached(url)) {
			String path = cacheMap.getFilePath(url);

			File file = new File(path);

			boolean exists = file.exists();

			// The file is already available, so no download is needed
			if (exists) {
				// Mark the item as ready and tell the clients that it is already cached
				cacheMap.setStatus(url, CacheItem.CacheState.READY);

				Intent intent = new Intent();
				intent.setAction("com.mitedor.abksani.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mitedor.abksani.extra.FROM_URI", url);
				intent.putExtra("com.mitedor.abksani.extra.TO_PATH", path);
				broadcaster.sendBroadcast(intent);

				// No job starts on this path, so activeJobs is not raised for it.
				return true;
			}
		}

		// Don't bother if no network
		if (NetworkChecker.isConnected()) {
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();

			// The counter rises and the service goes foreground only for a job that starts; the
			// receiver events of that job bring it down.
			++activeJobs;

			startForeground(R.id.audio_download_notification, notification);

			// Indicate status change before downloading
			cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

			// Make sure the target directory exists
			File targetDir = new File(cacheMap.getDirectory());
			// The result of mkdirs is ignored; a failure only shows later as a downloader error.
			targetDir.mkdirs();
			String targetFile = cacheMap.getFileName(url);
			// The target path is stored in the cache before the download starts, so
			// getFilePath(url) already points at the destination.
			cacheMap.setPath(url, targetFile);

			final Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.mitedor.abksani.extra.FROM_URI", url);
			downloadIntent.putExtra("com.mitedor.abksani.extra.TO_PATH", cacheMap.getFilePath(url));
			downloadIntent.putExtra("com.mitedor.abksani.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.mitedor.abksani.extra.AUTOPLAY", autoplay);
			// Tags the job with the cache it belongs to. If currentFile changes before completion,
			// the receiver passes the result to AudioCacheUpdater instead of the current cache.
			downloadIntent.putExtra("com.mitedor.abksani.extra.AUDIO_CACHE_FILENAME", currentFile);
			downloadIntent.putExtra("com.mitedor.abksani.extra.TIMESTAMP", System.currentTimeMillis());
			if (intentToAutoplay != null) {
				downloadIntent.putExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT", intentToAutoplay);
			}

			// OVERWRITE is always false toward the downloader, even when overwrite was requested;
			// overwrite here only bypasses the already-cached check.
			downloadIntent.putExtra("com.mitedor.abksani.extra.OVERWRITE", false);

			ArrayList<String> notAcceptedTypes = new ArrayList<String>();
			// HTML responses are rejected, so an error page is not stored as audio.
			notAcceptedTypes.add("text/html");

			downloadIntent.putStringArrayListExtra("com.mitedor.abksani.extra.UNACCEPTABLE_MIME_TYPES", notAcceptedTypes);

			startService(downloadIntent);

			// Marked pending only after startService, so that call itself has already run before
			// the key is pending.
			addPending(url);

		} else {
			return false;
		}

		return true;
	}

	/**
	 * Deletes the file asynchronously. A FileDeleteTask will be executed
	 * in the background and AudioCacheService will be notified of its results.
	 *
	 * @param key This identifies the file
	 */
	public final boolean delete(final String key) {
		if (cacheMap == null || key == null || key.length() == 0) return false;

		if (cacheMap.isCached(key)) {
			final String path = cacheMap.getFilePath(key);
			// A cached item with no path counts as deleted without touching storage.
			if (path == null || path.length() == 0) {
				return true;
			}
			final File file = new File(path);
			// A file already gone resets the item to not completed and READY, with no DELETED
			// broadcast.
			if (!file.exists()) {
				cacheMap.setCompleted(key, false);
				cacheMap.setStatus(key, CacheItem.CacheState.READY);
				return true;
			}

			final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onResult(boolean isSuccess) {
					if (isSuccess) {
						// The callback changes the item only on success; a failed delete leaves it
						// completed and reports an error.
						cacheMap.setCompleted(key,false);
						cacheMap.setStatus(key,CacheItem.CacheState.READY);
						sendDeleted(key,path);
						return;
					}
					sendErrorMessage(key,getString(R.string.unable_to_delete_file,path));
				}
			};

			// Asynchronously delete the file
			FileDeleteTask task = new FileDeleteTask(callback);
			task.execute(path);

			return true;
		}
	
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder on every bind, each wrapping this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from O; earlier releases ignore the channel id in the
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					// Silent/quiet notification
					NotificationManager.IMPORTANCE_LOW
			);

			// Configure the notification channel.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}


		// cacheMap may be the EMPTY sentinel, which must never receive listeners or items, so a
		// real map replaces it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Null guards keep each receiver from being registered twice; onDestroy unregisters them
		// and sets them back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mitedor.abksani.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mitedor.abksani.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mitedor.abksani.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mitedor.abksani.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mitedor.abksani.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mitedor.abksani.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mitedor.abksani.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mitedor.abksani.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				// Fresh registration means no earlier saver result can be matched, so any stale
				// in-flight name is cleared.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mitedor.abksani.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mitedor.abksani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mitedor.abksani.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mitedor.abksani.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mitedor.abksani.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mitedor.abksani.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mitedor.abksani.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assumes a non-null intent with an action. With START_NOT_STICKY the system does not
		// restart the service with a null intent, but a caller passing an intent with no action
		// would throw.
		final String action = intent.getAction();

		if (action.equals("com.mitedor.abksani.AudioCache.action.START")) {
			// Starting the service is all this action does
		} else if (action.equals("com.mitedor.abksani.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");

			// If no filename, then use the current file already loaded
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			boolean onlyIfChanges = intent.getBooleanExtra("com.mitedor.abksani.extra.ONLY_IF_CHANGED", false);

			// ONLY_IF_CHANGED skips the save when nothing changed since the last successful save.
			if (!onlyIfChanges || hasChanges()) {
				saveCache(filename);
			}

		} else if (action.equals("com.mitedor.abksani.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");

			// If no filename, then use the current file already loaded
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			startLoader(filename);
		} else if (action.equals("com.mitedor.abksani.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mitedor.abksani.AudioCache.action.DOWNLOAD")) {
			// Return value ignored; failures only show through broadcasts or their absence.
			download(intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI"),
					intent.getBooleanExtra("com.mitedor.abksani.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mitedor.abksani.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mitedor.abksani.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI"));
		}

		// Not sticky: after being killed, the service comes back only through a new start or bind.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks for onRebind when clients bind again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so save results from this instance are
		// never handled and savingFile stays "".
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The final save of the current cache, if dirty; it runs before the listeners are
		// detached.
		saveIfChanged();

		if (cacheMap != null) {
			// Listeners are detached because the cache may live on in the static registry after
			// this service is gone.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}


	/**
	 * This broadcast receiver is to receive messages from the AudioCacheUpdater
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mitedor.abksani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mitedor.abksani.extra.KEY");
				if (key == null || key.length() == 0) return;

				String path = intent.getStringExtra("com.mitedor.abksani.extra.PATH");

				// Run the intent that was given to us and start auto playing the item
				if (intent.getBooleanExtra("com.mitedor.abksani.extra.AUTOPLAY",false)) {

					PendingIntent intentToAutoplay = intent.getParcelableExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT");
					if (intentToAutoplay != null) {
						try {
							// Send the pending intent
							intentToAutoplay.send();
						} catch (PendingIntent.CanceledException cex) {
							// Intent will not be sent
						}
					}
				}

				// The item may not have been queued through this instance of AudioCacheService
				if (!isPending(key)) {
					// Broadcast the result on behalf of the file downloader
					sendDownloaded(key,path);
					return;
				}

				if (pendingUrls != null) {
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}

				sendDownloaded(key,path);

				--activeJobs;
				// Clamped at zero so unmatched completions cannot drive the counter negative; the
				// last job saves and drops the foreground notification.
				if (activeJobs <= 0) {
					activeJobs = 0;

					saveIfChanged();

					stopForeground(true);
				}
				return;
			}
			if ("com.mitedor.abksani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mitedor.abksani.extra.KEY");
				if (key == null || key.length() == 0) return;

				// The item may not have been queued through this instance of AudioCacheService
				if (!isPending(key)) {
					return;
				}

				if (pendingUrls != null) {
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}

				--activeJobs;
				if (activeJobs <= 0) {
					activeJobs = 0;

					saveIfChanged();

					stopForeground(true);
				}

				return;
			}

			if ("com.mitedor.abksani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mitedor.abksani.extra.KEY");
				if (key == null || key.length() == 0) return;

				// The item may not have been queued through this instance of AudioCacheService
				if (!isPending(key)) {
					return;
				}

				if (pendingUrls != null) {
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}

				--activeJobs;
				if (activeJobs <= 0) {
					activeJobs = 0;

					saveIfChanged();

					stopForeground(true);
				}
			}
		}
	}

	/**
	 * This class is to handle FileDownloader job completion events
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The FileDownloader reports the filename of the audio cache the download belongs to
			String relatedFilename = intent.getStringExtra("com.mitedor.abksani.extra.AUDIO_CACHE_FILENAME");

			// True when the download belongs to the current cache. Otherwise the key must already
			// be registered in the current cache for it to be updated here.
			boolean asyncUpdate = (relatedFilename != null && relatedFilename.equals(currentFile));

			if ("com.mitedor.abksani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI");
				if (key == null || key.length() == 0) return;
				// DOWNLOADING also marks the key pending, so a later result lowers activeJobs even
				// if this instance never started that download.
				if (!asyncUpdate && !cacheMap.isRegistered(key)) return;

				String path = intent.getStringExtra("com.mitedor.abksani.extra.TO_PATH");

				cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

				addPending(key);

				// Broadcast the result on behalf of the file downloader
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.mitedor.abksani.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.mitedor.abksani.extra.FROM_URI", key);
				downloadingIntent.putExtra("com.mitedor.abksani.extra.TO_PATH", path);
				broadcaster.sendBroadcast(downloadingIntent);
				return;
			}

			if ("com.mitedor.abksani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI");
				if (key == null || key.length() == 0) return;

				if (asyncUpdate || cacheMap.isRegistered(key)) {
					String path = intent.getStringExtra("com.mitedor.abksani.extra.TO_PATH");

					// Mark the item as completely downloaded
					cacheMap.setCompleted(key,true);
					cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.mitedor.abksani.extra.AUTOPLAY",false)) {

						PendingIntent intentToAutoplay = intent.getParcelableExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT");
						if (intentToAutoplay != null) {
							try {
								// Send the pending intent
								intentToAutoplay.send();
							} catch (PendingIntent.CanceledException cex) {
								// Intent will not be sent
							}
						}
					}

					// The item may not have been queued through this instance of AudioCacheService
					boolean pending = asyncUpdate || isPending(key);

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					sendDownloaded(key,path);

					if (pending) {

						--activeJobs;
						if (activeJobs <= 0) {
							activeJobs = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}

				// For a cache other than the current one, let the AudioCacheUpdater record
				// the downloaded file in that cache
				if (!asyncUpdate) {
					String filepath = intent.getStringExtra("com.mitedor.abksani.extra.TO_PATH");
					// All three values are required; without them no update is sent.
					if (relatedFilename != null && !relatedFilename.isEmpty() && key != null && !key.isEmpty() && filepath != null && !filepath.isEmpty()) {
						Intent updateCache = new Intent("com.mitedor.abksani.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null) {
							// The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied so the updater's SAVED broadcast can trigger autoplay.
							updateCache.putExtras(intent.getExtras());
						}

						updateCache.putExtra("com.mitedor.abksani.extra.AUDIO_CACHE_FILENAME", relatedFilename);
						updateCache.putExtra("com.mitedor.abksani.extra.KEY", key);
						updateCache.putExtra("com.mitedor.abksani.extra.PATH", filepath);

						// Started as a foreground service, so the updater must call
						// startForeground promptly on Android O and later.
						ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
					}
				}
				return;
			}

			if ("com.mitedor.abksani.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI");
				if (key == null || key.length() == 0) return;
				// A pending key of another cache still ends its job here.
				if (!asyncUpdate && !cacheMap.isRegistered(key) && !isPending(key)) return;

				// Status is updated before the pending check, so cancellations of items this
				// instance did not start still change the shared cache; it is left alone for a key
				// it doesn't hold.
				if (asyncUpdate || cacheMap.isRegistered(key)) cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

				// The item may not have been queued through this instance of AudioCacheService
				if (!asyncUpdate && !isPending(key)) {
					return;
				}

				if (pendingUrls != null) {
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}

				--activeJobs;
				if (activeJobs <= 0) {
					activeJobs = 0;

					saveIfChanged();

					stopForeground(true);
				}

				return;
			}

			if ("com.mitedor.abksani.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI");
				if (key == null || key.length() == 0) return;
				if (!asyncUpdate && !cacheMap.isRegistered(key) && !isPending(key)) return;

				if (asyncUpdate || cacheMap.isRegistered(key)) cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

				String errorMessage = intent.getStringExtra("com.mitedor.abksani.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0) {
					// Broadcast the error
					sendErrorMessage(key, errorMessage);
				} else {
					// Broadcast an empty error message
					sendErrorBroadcast();
				}


				// The item may not have been queued through this instance of AudioCacheService
				if (!asyncUpdate && !isPending(key)) {
					return;
				}

				if (pendingUrls != null) {
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}

				--activeJobs;
				if (activeJobs <= 0) {
					activeJobs = 0;

					saveIfChanged();

					stopForeground(true);
				}
				return;
			}

			if ("com.mitedor.abksani.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI");
				if (key == null || key.length() == 0) return;
				if (!asyncUpdate && !cacheMap.isRegistered(key)) return;

				// Both sizes default to 0 when absent, which gives an empty progress bar.
				long totalBytes = intent.getLongExtra("com.mitedor.abksani.extra.TOTAL_BYTES", 0);
				long progressBytes = intent.getLongExtra("com.mitedor.abksani.extra.PROGRESS_BYTES", 0);

				String path = intent.getStringExtra("com.mitedor.abksani.extra.TO_PATH");
				String name = "";
				// Shows only the last path segment, split on '/' first, then on '\\'. For example,
				// "/data/x/song.mp3" becomes "song.mp3".
				if (path != null) {
					name = path;
					int index = name.lastIndexOf('/');
					if (index < 0) index = name.lastIndexOf('\\');
					if (index >= 0) {
						name = path.substring(index + 1);
					}
				}

				// Update progress count
				Notification notification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int) totalBytes,
								(int) progressBytes,
								false)
						.build();
				// Reuses the foreground notification id, so progress replaces the notification
				// posted in download().
				notificationManager.notify(R.id.audio_download_notification, notification);

			}
		}
	}


	/**
	 * This class is to handle FileSaver job completion events
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mitedor.abksani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");
				if (closingFiles.remove(filename)) putCache(filename, null);

				// Results for any name other than the save in flight are ignored.
				if (filename == null || !filename.equals(savingFile)) return;

				// Stamped with the start of the save, so changes made while saving count as unsaved.
				lastSaveTime = savingTime;

				Intent doneSavingIntent = new Intent();
				doneSavingIntent.setAction("com.mitedor.abksani.AudioCache.broadcast.SAVED");
				doneSavingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneSavingIntent.putExtra("com.mitedor.abksani.extra.FILENAME", filename);
				broadcaster.sendBroadcast(doneSavingIntent);

				savingFile = "";

				// A load deferred behind this save starts once the save ends, whatever its
				// outcome.
				if (queuedFile != null && queuedFile.length() > 0) {
					startLoader(queuedFile);
					queuedFile = "";
				}
				return;
			}

			if ("com.mitedor.abksani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) return;

				sendCancelled(filename);
				savingFile = "";

				if (queuedFile != null && queuedFile.length() > 0) {
					startLoader(queuedFile);
					queuedFile = "";
				}
				return;
			}

			if ("com.mitedor.abksani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");
				if (closingFiles.remove(filename)) putCache(filename, null);
				if (filename == null || !filename.equals(savingFile)) return;

				sendErrorBroadcast();
				savingFile = "";

				if (queuedFile != null && queuedFile.length() > 0) {
					startLoader(queuedFile);
					queuedFile = "";
				}
			}
		}
	}

	/**
	 * This class is to handle FileLoader job completion events
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mitedor.abksani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");
				if (filename == null || filename.length() == 0) return;

				// MERGE_AND_DELETE loads a secondary cache file, folds the current cache into it,
				// makes it current, then deletes and blacklists the file.
				if (intent.getBooleanExtra("com.mitedor.abksani.extra.MERGE_AND_DELETE", false)) {
					boolean deleteOldFile = false;

					AudioCacheMap loadedCache = null;

					// If the filename is not currentFile, then get the corresponding cache
					if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
						loadedCache = getCache(filename);
					}

					if (loadedCache != null) {
						loadedCache.deleteListener = deleteListener;
						loadedCache.statusListener = statusListener;

						// loadedCache takes in the current items, then replaces cacheMap and is
						// registered under currentFile, so the loaded entries and the current
						// ones end up in one map.
						if (loadedCache != cacheMap && cacheMap != null) {
							// Take all the items from the previous cache and add them to the
							// new cache being loaded
							loadedCache.merge(cacheMap);
						}

						// Notice how we are replacing the original cache with the loaded instance of the cache
						cacheMap = loadedCache;

						// Keep the merged cache in memory under the current file
						putCache(currentFile, cacheMap);

						// Delete the merged cache from disk
						deleteOldFile = true;

						// The file lives in the app's private files directory; getFileStreamPath
						// resolves the plain name there.
						File oldFile = getFileStreamPath(filename);
						String oldFilePath = oldFile.getAbsolutePath();
						if (oldFile.exists()) {
							FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onResult(boolean isDeleted) {
								}
							};

							// Asynchronously delete the file
							FileDeleteTask task = new FileDeleteTask(callback);
							task.execute(oldFilePath);
						}

						// Do not attempt to load this file again
						markNotFound(AudioCacheService.this, filename);

						if (filename != null && filename.length() > 0 && cacheRegistry != null) {
							cacheRegistry.remove(filename);
						}
					}

					if (deleteOldFile) {
						// Marks the merged cache dirty so it is written under currentFile at the
						// next save.
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
					}
					return;
				}

				// A normal load only matters for the current file. Reentering setCurrentFile finds
				// the registered cache and merges the pre-load items into it.
				if (filename.equals(currentFile)) {
					setCurrentFile(filename, true);

					if (filename.equals(queuedFile)) {
						queuedFile = "";
					}

					lastChangeTime = System.currentTimeMillis();
					sendLoaded(filename);

					// Cleared only on this path. A LOADED result for any other file leaves
					// loadingFile set, which blocks a repeat load of that name.
					loadingFile = "";
				}

				return;
			}

			if ("com.mitedor.abksani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFile)) return;

				sendCancelled(filename);
				loadingFile = "";
				return;
			}

			if ("com.mitedor.abksani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");

				// For merge loads the not-found flag is written even when the name is null,
				// because markNotFound ignores empty names.
				if (intent.getBooleanExtra("com.mitedor.abksani.extra.MERGE_AND_DELETE", false)) {
					// Do not attempt to load this file again
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename == null || !filename.equals(loadingFile)) return;

				sendErrorBroadcast();
				loadingFile = "";
				return;
			}

			if ("com.mitedor.abksani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");
				if (intent.getBooleanExtra("com.mitedor.abksani.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (filename == null || !filename.equals(loadingFile)) return;

				sendErrorBroadcast();
				loadingFile = "";
				return;
			}
		}
	}


}
