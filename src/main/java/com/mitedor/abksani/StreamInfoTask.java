package com.mitedor.abksani;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast status page, /7.html on the stream's scheme, host
 * and port, and hands the parsed metadata to the listener on the main thread, or
 * ShoutcastMetadata.empty() when the server can't be reached or the page can't be parsed.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	public interface Listener {
		void onStreamInfoLoaded(ShoutcastMetadata metadata);
	}

	private final Listener listener;

	public StreamInfoTask(Listener listener) {
		// The base listener stays null; doInBackground and onPostExecute are both overridden, so
		// it is never called.
		super(null);
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			try {
				// The servers answer the page only to a browser; other clients get the stream
				connection.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36");
				// Connecting and each read stop after 5 s, so an unresponsive server ends in
				// empty() instead of a hanging task.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);

				StringBuilder body = new StringBuilder();
				try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
					char[] buffer = new char[1024];
					int count;
					while ((count = reader.read(buffer)) != -1) {
						body.append(buffer, 0, count);
					}
				}
				return ShoutcastMetadata.parse(body.toString());
			} finally {
				// Runs whether reading succeeded or threw.
				connection.disconnect();
			}
		} catch (IOException e) {
			// A malformed uri throws MalformedURLException, an IOException, so it ends here too.
			return ShoutcastMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onStreamInfoLoaded((ShoutcastMetadata) result);
	}
}
