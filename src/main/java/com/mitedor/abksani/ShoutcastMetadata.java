package com.mitedor.abksani;

/**
 * The status of a SHOUTcast stream, as its server's status page (/7.html) gives it. empty() is one
 * shared instance that stands for "no metadata": Audio439389 compares it by reference.
 */
public class ShoutcastMetadata {
	/**
	 * All numbers 0 and an empty title. parse returns this same instance, so == tells "no
	 * metadata" apart.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	public final int streamStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * Parameters follow the order of the status line, not the order the fields are declared in.
	 */
	private ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * @return the stream's current song title, or "" when there is none
	 */
	public String getSongTitle() {
		return songTitle;
	}

	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	/**
	 * Parses the body of a status page: one line
	 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
	 * which servers wrap in HTML tags. The song title is the rest of the line, commas and all.
	 * @return the metadata, or empty() when the line is short or a number field is not a number
	 */
	public static ShoutcastMetadata parse(String body) {
		// Example: "<body>3,1,10,100,5,128,Artist - Song, Live</body>" loses its tags, and the
		// limit of 7 keeps "Artist - Song, Live" whole as the title, which is not trimmed.
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		try {
			return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}
}
