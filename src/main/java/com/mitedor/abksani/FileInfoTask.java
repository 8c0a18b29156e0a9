package com.mitedor.abksani;

import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a track file, from its path.
 */
public class FileInfoTask extends TrackInfoTask<String> {
	public FileInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String source) throws Exception {
		// The string is used as a file path.
		retriever.setDataSource(source);
	}
}
