/*
 * Holds listener counts, a bitrate and a description, filled either by parse7Html from a status
 * page or by TrackInfoTask.readTags from a file's tags.
 */
package com.mivorio.dev476632.app493617;

/**
 * What a SHOUTcast server's 7.html status page tells of a live stream, or what a file's tags tell.
 */
public class StreamMetadata {

	/**
	 * Every empty() caller gets this same object, so its fields and description must never be
	 * changed.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String description = "";

	// The one instance meaning "no metadata".
	public static StreamMetadata empty() {
		return EMPTY;
	}

	// The song or show now on the stream; never null.
	public String getDescription() {
		return description;
	}

	StreamMetadata withDescription(String description) {
		this.description = description != null ? description : "";
		return this;
	}

	/**
	 * Reads a 7.html page: "currentlisteners,status,peak,max,unique,bitrate,title" inside its
	 * body. The title may hold commas. Returns empty() when the page has no such line.
	 */
	static StreamMetadata parse7Html(String page) {
		// Tags are stripped and the text split into at most seven parts, so
		// "<body>12,1,40,100,30,128,Band - Song, live</body>" gives six numbers and the
		// description "Band - Song, live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six fields, or a non-numeric one below, give empty(); exactly six fields give
		// an empty description.
		if (fields.length < 6) {
			return EMPTY;
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		return metadata.withDescription(fields.length > 6 ? fields[6].trim() : "");
	}
}
