package com.mitedor.abksani;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This sets a track as the ringtone, notification sound or alarm sound. It copies the track into
 * the public folder for that type on external storage, adds the copy to the media store marked as
 * that kind of sound, makes it the default with RingtoneManager, and broadcasts RINGTONE_SET, or
 * ERROR when any step fails. From API 29 apps write shared files through the media store, so there
 * the new row makes the file and the track is written into it.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mitedor.abksani.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mitedor.abksani.SetRingtoneService.AUDIO_FOLDER");
		// An intent without a type sets the ringtone.
		int type = intent.getIntExtra("com.mitedor.abksani.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		// Starts as success; any exception in any step below turns it into ERROR, so each intent
		// sends exactly one broadcast.
		String action = "com.mitedor.abksani.SetRingtoneService.RINGTONE_SET";
		try {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				uri = insertTrack(item, folder, type);
			} else {
				File file = copyTrack(item, folder, type);
				uri = addToMediaStore(file, item.title, type);
			}
			// This throws without permission to write system settings; the catch below then
			// broadcasts ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			e.printStackTrace();
			action = "com.mitedor.abksani.SetRingtoneService.ERROR";
		}

		Intent result = new Intent(action);
		// An intent with this category only matches receivers whose filter lists CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * @return the public folder for the type: Ringtones, Notifications or Alarms
	 */
	private static String getDirectoryName(int type) {
		if (type == RingtoneManager.TYPE_RINGTONE) {
			return Environment.DIRECTORY_RINGTONES;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return Environment.DIRECTORY_NOTIFICATIONS;
		}
		// Every other value, TYPE_ALARM or not, goes to Alarms.
		return Environment.DIRECTORY_ALARMS;
	}

	/**
	 * API 29 and later: adds a row for the track, named after the last segment of its uri, to the
	 * media store in the folder for the type, and writes the track into the file the row makes.
	 * The source is opened first, so a track that can't be read adds no row.
	 * @return the uri of the new row
	 */
	private Uri insertTrack(AudioItem item, String folder, int type) throws IOException {
		try (InputStream in = openTrack(item, folder)) {
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = getSoundValues(name, item.title, type);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null when the media store refuses the row; throwing turns that into
			// an ERROR broadcast.
			if (uri == null) {
				throw new IOException("Media store refused " + name);
			}
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				copy(in, out);
			}
			return uri;
		}
	}

	/**
	 * Before API 29: copies the track into Ringtones, Notifications or Alarms on external storage,
	 * under the last segment of its uri
	 * @return the copy
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
		// The result is ignored: mkdirs returns false for a folder that already exists, and a
		// folder that can't be made fails when the file is opened.
		directory.mkdirs();
		// A second track with the same last segment overwrites this copy.
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

		// The source is opened first, so a track that can't be read leaves no file behind
		try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		}
		return file;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KiB chunks. read returns -1 only at the end; a count of 0 just writes
		// nothing.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Opens an asset (under the playlist's folder when there is one), a file, or a remote track:
	 * its downloaded file when the audio cache has one, else the download itself
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String assetPath = item.uri;
			// For example, folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3"; a null or
			// empty folder opens the uri as it is.
			if (folder != null && !"".equals(folder)) {
				assetPath = folder + "/" + assetPath;
			}
			return getAssets().open(assetPath);
		}
		if (item.isRemote()) {
			// getCache returns null when no cache of that file name is held in memory; the track
			// is then downloaded.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if (cache != null && cache.isCached(item.uri)) {
				return new FileInputStream(cache.getFilePath(item.uri));
			}
			// The download streams straight into the copy, so a dropped connection fails the whole
			// request.
			return new URL(item.uri).openStream();
		}
		// Anything neither an asset nor remote is read as a file path.
		return new FileInputStream(item.uri);
	}

	/**
	 * Before API 29: adds the file to the media store of its volume. A row left for the same path
	 * by an earlier copy is replaced.
	 * @return the uri of the new row
	 */
	private Uri addToMediaStore(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = getSoundValues(file.getName(), title, type);
		values.put(MediaStore.MediaColumns.DATA, path);

		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// No row matches on a first copy; the number of deleted rows is not checked.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			throw new IOException("Media store refused " + path);
		}
		return uri;
	}

	/**
	 * The title and type of a file of the given name, marked as the sound of the given type only
	 */
	private static ContentValues getSoundValues(String name, String title, int type) {
		String mimeType = URLConnection.guessContentTypeFromName(name);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Only the flag of a standard type is true; for any other type value all three are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}
}
