package com.mitedor.abksani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This downloads FROM_URI over HTTP into TO_PATH, one download at a time, and broadcasts its
 * progress and outcome. The action CANCEL cancels the download of a uri, running or queued.
 */
public class FileDownloader extends IntentService {
	/**
	 * The uris whose downloads are cancelled, with the time of the cancel request. A download
	 * requested after that time is not cancelled by it.
	 */
	private static final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is recorded here, on the main thread, so it does not wait behind the download it
		// cancels. It is queued as well, only so that the service stops itself in order once its
		// queue is empty.
		if (intent != null && "com.mitedor.abksani.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI");
			if (uri != null) {
				// Without a timestamp the cancel takes its arrival time, so it covers every
				// request made up to now.
				cancelled.put(uri, intent.getLongExtra("com.mitedor.abksani.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * True when the download of <code>uri</code> requested at <code>timestamp</code> is cancelled
	 */
	private static boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelled.get(uri);
		// Equal times count as cancelled, so a cancel that carries the request's own timestamp
		// stops that request.
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * This makes a broadcast about the download of <code>request</code>, with its uri, path and
	 * cache file
	 */
	private static Intent reply(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mitedor.abksani.extra.FROM_URI", request.getStringExtra("com.mitedor.abksani.extra.FROM_URI"));
		intent.putExtra("com.mitedor.abksani.extra.TO_PATH", request.getStringExtra("com.mitedor.abksani.extra.TO_PATH"));
		intent.putExtra("com.mitedor.abksani.extra.AUDIO_CACHE_FILENAME",
				request.getStringExtra("com.mitedor.abksani.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was recorded when it arrived
		if ("com.mitedor.abksani.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);

		String from = intent.getStringExtra("com.mitedor.abksani.extra.FROM_URI");
		String to = intent.getStringExtra("com.mitedor.abksani.extra.TO_PATH");
		// When this extra is missing it is 0, and any recorded cancel of this uri, being later,
		// applies.
		long timestamp = intent.getLongExtra("com.mitedor.abksani.extra.TIMESTAMP", 0);

		// A download cancelled while it was queued does not start
		if (isCancelled(from, timestamp)) {
			// Removing the record means later requests of this uri are handled as not cancelled.
			cancelled.remove(from);
			broadcaster.sendBroadcast(reply(intent, "com.mitedor.abksani.FileDownloader.broadcast.CANCELLED"));
			return;
		}

		// DOWNLOADING is sent before connecting, so ERROR can follow it with no PROGRESS in
		// between.
		broadcaster.sendBroadcast(reply(intent, "com.mitedor.abksani.FileDownloader.broadcast.DOWNLOADING"));

		// The file is written under another name and renamed when complete, so a partial file is
		// never taken for the track
		File partFile = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			// Timeouts are in ms: 15 s to connect and 30 s per read. Either one ends as an
			// IOException and an ERROR broadcast.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.mitedor.abksani.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				Intent error = reply(intent, "com.mitedor.abksani.FileDownloader.broadcast.ERROR");
				error.putExtra("com.mitedor.abksani.extra.ERROR_MESSAGE", "HTTP " + code);
				broadcaster.sendBroadcast(error);
				return;
			}

			// The type/subtype of the response, without its parameters
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mitedor.abksani.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null) {
				// For example "Text/HTML; charset=UTF-8" becomes "text/html", so the list must
				// hold lower-case types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mimeType)) {
					Intent error = reply(intent, "com.mitedor.abksani.FileDownloader.broadcast.ERROR");
					error.putExtra("com.mitedor.abksani.extra.ERROR_MESSAGE", "Unacceptable type " + mimeType);
					broadcaster.sendBroadcast(error);
					return;
				}
			}

			// 0 when the server does not tell the size
			long totalBytes = Math.max(connection.getContentLengthLong(), 0);
			long progressBytes = 0;
			long lastProgressTime = 0;
			boolean isCancelled = false;

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Cancel is checked between chunks, so a read that is waiting on the server
					// delays it by up to the read timeout.
					if (isCancelled(from, timestamp)) {
						isCancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;

					// At most two progress broadcasts a second
					long now = System.currentTimeMillis();
					// Bytes from the final 500 ms may go unreported before DOWNLOADED is sent.
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						Intent progress = reply(intent, "com.mitedor.abksani.FileDownloader.broadcast.PROGRESS");
						progress.putExtra("com.mitedor.abksani.extra.TOTAL_BYTES", totalBytes);
						progress.putExtra("com.mitedor.abksani.extra.PROGRESS_BYTES", progressBytes);
						broadcaster.sendBroadcast(progress);
					}
				}
			}

			// The streams are closed at this point, so the part file can be deleted.
			if (isCancelled) {
				cancelled.remove(from);
				partFile.delete();
				broadcaster.sendBroadcast(reply(intent, "com.mitedor.abksani.FileDownloader.broadcast.CANCELLED"));
				return;
			}

			// A failed rename goes to the catch below, which deletes the part file and sends
			// ERROR.
			if (!partFile.renameTo(new File(to))) {
				throw new IOException("Unable to rename " + partFile + " to " + to);
			}

			Intent downloaded = reply(intent, "com.mitedor.abksani.FileDownloader.broadcast.DOWNLOADED");
			downloaded.putExtra("com.mitedor.abksani.extra.AUTOPLAY",
					intent.getBooleanExtra("com.mitedor.abksani.extra.AUTOPLAY", false));
			// The cast selects the Parcelable overload of putExtra. A missing extra puts null.
			downloaded.putExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT",
					(Parcelable) intent.getParcelableExtra("com.mitedor.abksani.extra.AUTOPLAY_INTENT"));
			broadcaster.sendBroadcast(downloaded);
		} catch (IOException e) {
			partFile.delete();
			Intent error = reply(intent, "com.mitedor.abksani.FileDownloader.broadcast.ERROR");
			error.putExtra("com.mitedor.abksani.extra.ERROR_MESSAGE", e.toString());
			broadcaster.sendBroadcast(error);
		} finally {
			// This runs on every path, including the early returns for status and type.
			if (connection != null) connection.disconnect();
		}
	}
}
