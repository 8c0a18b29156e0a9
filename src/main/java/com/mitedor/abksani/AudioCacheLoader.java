/*
 * Each intent is handled on the worker thread, and exactly one local broadcast goes out per
 * intent: LOADED, FILE_NOT_FOUND or ERROR, each carrying the filename and the caller's
 * MERGE_AND_DELETE flag.
 */
package com.mitedor.abksani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This reads an audio cache file from the app's private files, registers it with
 * AudioCacheService and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mitedor.abksani.extra.FILENAME");

		String action;
		// FileNotFoundException must be caught before IOException, since it is a subclass; the
		// stream is closed either way.
		try (InputStream in = openFileInput(filename)) {
			// The cache is registered only after the whole file has been read, so a failed read
			// leaves nothing registered.
			AudioCacheService.putCache(filename, AudioCacheMap.read(in));
			action = "com.mitedor.abksani.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.mitedor.abksani.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.mitedor.abksani.AudioCacheLoader.broadcast.ERROR";
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mitedor.abksani.extra.FILENAME", filename);
		// The caller's flag is passed through unchanged, and is false when the caller did not set
		// it.
		result.putExtra("com.mitedor.abksani.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mitedor.abksani.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
