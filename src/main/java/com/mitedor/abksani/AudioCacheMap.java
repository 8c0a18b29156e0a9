package com.mitedor.abksani;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of an audio cache by key (a track's uri). It is used from the main thread and from
 * the worker threads of the loader, saver and updater, so the items are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String filePath, boolean isDeleted);
	}

	/**
	 * A cache that stands for "no cache"; it never receives listeners or items
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	public AudioCacheTask.StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener l) {
		deleteListener = l;
	}

	/**
	 * This returns the item of the key, or an empty item when the key is unknown
	 */
	public CacheItem getItem(String key) {
		// A ConcurrentHashMap takes no null key, so a null key is treated as unknown.
		CacheItem item = (key == null) ? null : items.get(key);
		// The empty item is not put in the map.
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	public boolean isRegistered(String key) {
		// The null check is needed because containsKey(null) throws on a ConcurrentHashMap.
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the key's file is completely downloaded and its name is known
	 */
	public boolean isCached(String key) {
		CacheItem item = (key == null) ? null : items.get(key);
		return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
	}

	/**
	 * This takes the items of <code>other</code> in; they replace the items of the same keys
	 */
	public void merge(AudioCacheMap other) {
		// Keys found only in this cache stay. The CacheItem objects are shared with other, not
		// copied.
		items.putAll(other.items);
	}

	/**
	 * This returns the item of the key, and creates it when the key is new
	 */
	private CacheItem edit(String key) {
		// A null key throws here, as ConcurrentHashMap takes no null keys.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * This sets the status of the key's item and tells the status listener
	 */
	public void setStatus(String key, CacheItem.CacheState status) {
		edit(key).state = status;
		// The listener is called on the caller's thread, after the state is stored.
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public void setCompleted(String key, boolean completed) {
		edit(key).downloaded = completed;
	}

	public void setProgress(String key, int progress) {
		edit(key).progress = progress;
	}

	/**
	 * This sets the name of the key's file in the download folder
	 */
	public void setPath(String key, String fileName) {
		edit(key).fileName = fileName;
	}

	/**
	 * This returns a file name for the url: its last path segment, decoded and without the query
	 */
	public String getFileName(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// A url without a path gets a name made from its hash
		if (name == null || name.length() == 0) {
			name = "audio_" + Integer.toHexString(url.hashCode());
		}
		// A decoded '/' would name a sub folder
		return name.replace('/', '_');
	}

	/**
	 * This returns the download folder on external storage
	 */
	public String getDirectory() {
		// Only the path is built; the folder is not created here.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "abksani").getAbsolutePath();
	}

	/**
	 * This returns the full path of the key's file in the download folder, or "" when the key's file
	 * name is not known. A plain file name that is no key gives its own path in the folder.
	 */
	public String getFilePath(String key) {
		String name = key;
		if (isRegistered(key)) {
			name = items.get(key).fileName;
			// A registered key with no file name gives "", not the folder's own path.
			if (name == null || name.length() == 0) return "";
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * This writes the items to <code>out</code>: their count, then each key and its item
	 */
	public void write(OutputStream out) throws IOException {
		// A copy, so that items added meanwhile by another thread do not change the count written
		Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items);
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		// Format: an int count, then for each entry the key, a has-name flag, the name if present,
		// the downloaded flag, the state name and the progress. read must follow the same order.
		data.writeInt(copy.size());
		for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeBoolean(item.fileName != null);
			if (item.fileName != null) data.writeUTF(item.fileName);
			data.writeBoolean(item.downloaded);
			// The state is stored by name, so renaming a CacheState keeps older files from being
			// read.
			data.writeUTF(item.state.name());
			data.writeInt(item.progress);
		}
		// Needed because the buffer is not closed here; closing out alone would lose what it still
		// holds.
		data.flush();
	}

	/**
	 * This reads a cache written by <code>write</code>; it has no listeners
	 */
	public static AudioCacheMap read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		AudioCacheMap cache = new AudioCacheMap(null);
		// A file cut short ends in an EOFException from the reads below.
		int count = data.readInt();
		for (int i = 0; i < count; i++) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			if (data.readBoolean()) item.fileName = data.readUTF();
			item.downloaded = data.readBoolean();
			// An unknown state name throws IllegalArgumentException, which is not an IOException.
			item.state = CacheItem.CacheState.valueOf(data.readUTF());
			item.progress = data.readInt();
			cache.items.put(key, item);
		}
		return cache;
	}
}
