package com.mitedor.abksani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of the audio screen with the current track, the play order and the repeat mode.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * Why next() is called: a user's step, or the end of the playing track.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String name;
	public String id;
	public String description;
	public String folder;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	/** The play order (item indexes) when shuffled. */
	public List<Integer> sequence;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The current track, -1 for none. */
	public int trackIndex = -1;
	/** The position in the current track, in ms. */
	public int trackPosition;

	private Playlist() {
	}

	/**
	 * Makes the playlist that the persister has loaded.
	 */
	Playlist(Persister loaded, Context context) {
		// Expects a finished load, because the persister's playlist stays null until load sets it.
		Playlist p = loaded.playlist;
		name = p.name;
		id = p.id;
		description = p.description;
		folder = p.folder;
		ownerClassName = p.ownerClassName;
		shuffleMode = p.shuffleMode;
		source = p.source;
		repeatMode = p.repeatMode;
		// The items and sequence lists are shared with the loaded playlist, not copied.
		items = p.items;
		sequence = p.sequence;
		playerState = p.playerState;
		trackIndex = p.trackIndex;
		trackPosition = p.trackPosition;
	}

	public int size() {
		return items.size();
	}

	/**
	 * The item at i, or null when i is not a valid index.
	 */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public int getCurrentIndex() {
		return trackIndex;
	}

	public void setCurrentIndex(int i) {
		trackIndex = i;
	}

	public boolean isCurrentIndex(int i) {
		return i == trackIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(trackIndex);
	}

	/**
	 * The item's uri: the key AudioCacheService keeps the track under.
	 */
	public String getKey(int i) {
		// Unlike getItem, this throws IndexOutOfBoundsException for an invalid index.
		return items.get(i).uri;
	}

	/**
	 * True when other is the same playlist: it has the same non-null id.
	 */
	public boolean isSame(Playlist other) {
		// A playlist with a null id is never the same as any playlist, itself included.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Makes a new random play order of all items.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// A new order is drawn on each call; for 3 items it could be [2, 0, 1].
		Collections.shuffle(order);
		sequence = order;
	}

	/**
	 * Moves to the next track in play order. At the end of the list a MANUAL step and ALL_TRACKS
	 * wrap to the start; when a track has ended, repeat OFF stops there (returns false) and
	 * ONE_TRACK stays on the same track. With no current track it goes to the first one.
	 */
	public boolean next(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// ONE_TRACK repeats only when a track ends; a MANUAL next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
			trackPosition = 0;
			return true;
		}
		// With no current track the play position is -1, so this starts at position 0.
		int position = getPlayPosition() + 1;
		if (position >= count) {
			// For example, with 3 items at position 2, OFF returns false and leaves trackIndex and
			// trackPosition unchanged.
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		// In shuffle, position 1 of the sequence [2, 0, 1] is item 0.
		trackIndex = getTrackAt(position);
		trackPosition = 0;
		return true;
	}

	/**
	 * Moves to the previous track in play order; from the first track it wraps to the last.
	 */
	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// With no current track, -1 - 1 = -2 wraps to the last position, just as it does from the
		// first track.
		int position = getPlayPosition() - 1;
		if (position < 0) {
			position = count - 1;
		}
		trackIndex = getTrackAt(position);
		trackPosition = 0;
		return true;
	}

	/**
	 * The play order is the sequence when shuffled and the sequence covers all items, otherwise
	 * the items' own order.
	 */
	private boolean isShuffled() {
		// A sequence of another size, as after items change, falls back to item order rather than
		// indexing outside it.
		return shuffleMode == ShuffleMode.SHUFFLE && sequence != null && sequence.size() == items.size();
	}

	/**
	 * The current track's position in play order, -1 when there is no valid current track.
	 */
	private int getPlayPosition() {
		if (!isValidIndex(trackIndex)) {
			return -1;
		}
		// indexOf gives -1 when the track is missing from the sequence, so next then starts at
		// position 0.
		return isShuffled() ? sequence.indexOf(trackIndex) : trackIndex;
	}

	/**
	 * The item index at a position in play order.
	 */
	private int getTrackAt(int position) {
		// The position must be within 0..size-1; next and previous wrap it before calling.
		return isShuffled() ? sequence.get(position) : position;
	}

	public static boolean isExpandable(Context c) {
		return c.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Called before the audio screen compares its playlist with the service's. Comparing needs no
	 * preparation, so it does nothing.
	 */
	public static void onCompare() {
	}

	/**
	 * A playlist of the track resource arrays with the id and the modes: one item per file, with
	 * the title, description and type at the same index, and a shuffled play order when the mode
	 * is SHUFFLE. PlaylistBuilder and Builder both make their playlists here.
	 */
	private Playlist(String id, ShuffleMode shuffleMode, RepeatMode repeatMode,
			String[] files, String[] titles, String[] descriptions, String[] types) {
		this.id = id;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// The four arrays are read at the same index, so titles, descriptions and types
				// must be at least as long as files.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
		}
		// Shuffling after all items are added makes the sequence cover them all, as isShuffled
		// requires.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
	}

	/**
	 * Builds the audio screen's playlist from the track resource arrays. Without tracks it builds
	 * an empty playlist that carries the id and the modes.
	 */
	static class PlaylistBuilder {
		enum BuildMode { FROM_RESOURCES }

		String id;
		PlaylistSource source;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		/** Becomes the playlist's ownerClassName. */
		String activityClassName;
		BuildMode buildMode = BuildMode.FROM_RESOURCES;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		PlaylistBuilder(Context context) {
		}

		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		Playlist build() {
			Playlist playlist = new Playlist(id, shuffleMode, repeatMode, files, titles, descriptions, types);
			playlist.source = source;
			playlist.ownerClassName = activityClassName;
			return playlist;
		}
	}

	/**
	 * The playlist manager's expander: builds a playlist from the track resource arrays, keeping
	 * the modes and the current track it is given. It can be cancelled from another thread.
	 */
	static class Builder {
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * The field is volatile, so isCancelled sees a cancel from another thread without taking
		 * the lock.
		 */
		volatile State state = State.PENDING;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		int trackIndex = -1;
		int trackPosition;
		private final String id;
		private final String name;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Synchronized so that a cancel cannot fall between build's check and its setting of
		 * RUNNING or DONE.
		 */
		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * The built playlist, or null once cancelled.
		 */
		Playlist build() {
			synchronized (this) {
				if (state == State.CANCELLED) {
					return null;
				}
				state = State.RUNNING;
			}
			Playlist playlist = new Playlist(id, shuffleMode, repeatMode, files, titles, descriptions, types);
			playlist.name = name;
			playlist.trackIndex = trackIndex;
			playlist.trackPosition = trackPosition;
			// A cancel during construction discards the playlist. After DONE, a cancel only
			// changes the state.
			synchronized (this) {
				if (state == State.CANCELLED) {
					return null;
				}
				state = State.DONE;
			}
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON text, or loads one. Persister() loads, Persister(Playlist) writes.
	 * The manager may set state to CANCELLED from another thread.
	 */
	static class Persister {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		/** When the file was saved, in ms since the epoch. */
		long timestamp;
		/** The playlist to write, or the one loaded. */
		private Playlist playlist;

		Persister() {
		}

		Persister(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Writes the playlist, every item and the time of saving as UTF-8 JSON text.
		 */
		void write(DataOutputStream out) throws IOException {
			// Set before writing, so the field holds the same time the file records.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("name", playlist.name);
				json.put("id", playlist.id);
				json.put("description", playlist.description);
				json.put("folder", playlist.folder);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				// A null source is left out, and load then leaves it null; a null sequence is
				// handled the same way.
				if (playlist.source != null) {
					json.put("source", playlist.source.name());
				}
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playerState", playlist.playerState.name());
				json.put("trackIndex", playlist.trackIndex);
				json.put("trackPosition", playlist.trackPosition);
				if (playlist.sequence != null) {
					json.put("sequence", new JSONArray(playlist.sequence));
				}
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("uri", item.uri);
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("album", item.album);
					jsonItem.put("artist", item.artist);
					jsonItem.put("year", item.year);
					jsonItem.put("type", item.type.name());
					items.put(jsonItem);
				}
				json.put("items", items);
				// The text is written as raw UTF-8 bytes, not with writeUTF, so load reads the
				// whole stream as one string.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// JSONException is wrapped so that callers handle a single exception type.
				throw new IOException(e);
			}
		}

		/**
		 * Reads a saved playlist from the app's private files. A missing file throws
		 * FileNotFoundException; a file that can't be read or parsed sets FAILED and throws an
		 * IOException.
		 */
		void load(Context context, String filename) throws IOException {
			// A cancel before loading leaves playlist null and the state CANCELLED, with no
			// exception.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(filename)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist p = new Playlist();
				// Missing string fields stay null, as they were when saved.
				p.name = json.optString("name", null);
				p.id = json.optString("id", null);
				p.description = json.optString("description", null);
				p.folder = json.optString("folder", null);
				p.ownerClassName = json.optString("ownerClassName", null);
				// These fields are required: a missing one throws JSONException, which ends as
				// FAILED and an IOException.
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				if (json.has("source")) {
					p.source = PlaylistSource.valueOf(json.getString("source"));
				}
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				// trackIndex is not checked against items, so -1 or an index out of range is kept
				// as it is.
				p.trackIndex = json.getInt("trackIndex");
				p.trackPosition = json.getInt("trackPosition");
				JSONArray sequence = json.optJSONArray("sequence");
				if (sequence != null) {
					p.sequence = new ArrayList<>();
					for (int i = 0; i < sequence.length(); i++) {
						p.sequence.add(sequence.getInt(i));
					}
				}
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject jsonItem = items.getJSONObject(i);
					AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
							jsonItem.optString("description", null), AudioItem.Type.fromName(jsonItem.optString("type", null)));
					item.album = jsonItem.optString("album", null);
					item.artist = jsonItem.optString("artist", null);
					item.year = jsonItem.optString("year", null);
					p.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				// playlist is set only after every field has parsed, so a failed load never leaves
				// a partial playlist.
				playlist = p;
				// A cancel that came while reading is kept.
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			} catch (IOException e) {
				// This also catches FileNotFoundException, so a missing file sets FAILED too. It
				// replaces a cancel that came while reading.
				state = State.FAILED;
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: a mode or state name that is not a constant.
				state = State.FAILED;
				// The parse error is kept as the cause.
				throw new IOException(e);
			}
		}
	}
}
