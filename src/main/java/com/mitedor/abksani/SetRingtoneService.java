package com.mitedor.abksani;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mitedor.abksani.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mitedor.abksani.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mitedor.abksani.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		String action = "com.mitedor.abksani.SetRingtoneService.RINGTONE_SET";
		try {
			File file = copyTrack(item, folder, type);
			Uri uri = addToMediaStore(file, item.title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			e.printStackTrace();
			action = "com.mitedor.abksani.SetRingtoneService.ERROR";
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track into Ringtones, Notifications or Alarms on external storage, under the last
	 * segment of its uri
	 * @return the copy
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directoryName;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			directoryName = Environment.DIRECTORY_RINGTONES;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directoryName = Environment.DIRECTORY_NOTIFICATIONS;
		} else {
			directoryName = Environment.DIRECTORY_ALARMS;
		}
		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		directory.mkdirs();
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

		// The source is opened first, so a track that can't be read leaves no file behind
		try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		return file;
	}

	/**
	 * Opens an asset (under the playlist's folder when there is one), a file, or a remote track:
	 * its downloaded file when the audio cache has one, else the download itself
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String assetPath = item.uri;
			if (folder != null && !"".equals(folder)) {
				assetPath = folder + "/" + assetPath;
			}
			return getAssets().open(assetPath);
		}
		if (item.isRemote()) {
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if (cache != null && cache.isCached(item.uri)) {
				return new FileInputStream(cache.getFilePath(item.uri));
			}
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(item.uri);
	}

	/**
	 * Adds the file to the media store of its volume, marked as the sound of the given type only.
	 * A row left for the same path by an earlier copy is replaced.
	 * @return the uri of the new row
	 */
	private Uri addToMediaStore(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			throw new IOException("Media store refused " + path);
		}
		return uri;
	}
}
