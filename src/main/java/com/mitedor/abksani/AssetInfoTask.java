package com.mitedor.abksani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of an asset track, from the AssetFileDescriptor the activity opened.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor source) throws Exception {
		// The asset is a slice of the app's package file; the descriptor is closed once read
		try {
			// Without the offset and length the retriever would read the package file from its
			// start instead of the asset.
			retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
		} finally {
			source.close();
		}
	}
}
