package com.mitedor.abksani;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable so it can travel in intents and saved state.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track. The track types resource array names them "asset", "file", "url" and
	 * "stream": an asset file, a local file, a remote file and a live stream.
	 */
	public enum Type {
		ASSET, FILE, URL, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Matches the name case-insensitively; a null or unknown name gives FILE.
		 */
		public static Type fromName(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * True when the uri is an http or https address.
	 */
	public boolean isRemote() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * A remote file can be downloaded; a live stream cannot.
	 */
	public boolean isDownloadable() {
		return isRemote() && !type.isLiveStream();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Every field counts here, unlike areSame, which compares only the normalised uri.
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && Objects.equals(album, other.album)
				&& Objects.equals(artist, other.artist) && Objects.equals(year, other.year) && type == other.type;
	}

	@Override
	public int hashCode() {
		// The same fields as equals, so equal items hash alike.
		return Objects.hash(uri, title, description, album, artist, year, type);
	}

	/**
	 * True when both items are the same track, by normalised uri. A null item or an item with no
	 * uri matches no track.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null || a.uri == null || b.uri == null) {
			return false;
		}
		return normalizeUri(a.uri).equals(normalizeUri(b.uri));
	}

	/**
	 * The form two spellings of one address share: trimmed, scheme and host in lower case, and
	 * without a trailing "/". For example " HTTP://Example.com/a/ " becomes "http://example.com/a".
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String s = uri.trim();
		// Without "://", or with it at the very start, only the trailing "/" is removed.
		int schemeEnd = s.indexOf("://");
		if (schemeEnd > 0) {
			// The authority runs from after "://" to the first "/", "?" or "#".
			int hostEnd = schemeEnd + 3;
			while (hostEnd < s.length() && "/?#".indexOf(s.charAt(hostEnd)) < 0) {
				hostEnd++;
			}
			String authority = s.substring(schemeEnd, hostEnd);
			// User info before "@" keeps its case; only the host (and port) is lowered.
			int hostStart = authority.lastIndexOf('@') + 1;
			s = s.substring(0, schemeEnd).toLowerCase(Locale.ROOT) + authority.substring(0, hostStart)
					+ authority.substring(hostStart).toLowerCase(Locale.ROOT) + s.substring(hostEnd);
		}
		// Only one trailing "/" is removed, so "a//" becomes "a/". The path and query keep their
		// case.
		if (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * An item with no uri, which matches no track.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, Type.FILE);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// The type travels by name; on reading, an unknown name becomes FILE instead of failing.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			// The fields must be read in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(uri, title, description, null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.fromName(in.readString());
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
