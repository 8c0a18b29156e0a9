package com.mitedor.abksani;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The task behind the track info dialog; Audio439389 keeps the running one only to cancel it.
 * AssetInfoTask and FileInfoTask open the track in a MediaMetadataRetriever off the main thread,
 * which reads its metadata, and call the listener back on the main thread when done, also when
 * the track can't be read. StreamInfoTask does its own work and calls its own listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
	public interface Listener {
		void onTrackInfoLoaded();
	}

	private final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Points the retriever at the track. AssetInfoTask and FileInfoTask say how.
	 */
	void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception {
	}

	@Override
	protected Object doInBackground(Params... params) {
		// Made before the try so that finally can always release it.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			try {
				// This only sets the source; a source that fails throws here.
				setDataSource(retriever, params[0]);
			} finally {
				// Released even when setDataSource threw.
				retriever.release();
			}
		} catch (Exception e) {
			// A track that can't be read is still called back
			e.printStackTrace();
		}
		// The result is always null; onPostExecute ignores it.
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Called even when the track could not be read.
		listener.onTrackInfoLoaded();
	}
}
