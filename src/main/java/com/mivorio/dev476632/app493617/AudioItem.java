/*
 * Describes one playlist track and where its audio comes from. It can be parcelled so it can
 * travel in intents, and Source maps the type words from track-type arrays to enum constants.
 */
package com.mivorio.dev476632.app493617;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its source says where the audio comes from.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of playlist entries; type is the word used for it in the track-types arrays.
	 */
	public enum Source {
		FEED("feed"), ON_DEMAND("audio"), LIVE_STREAM("stream"), ASSET("asset"), LOCAL("local");

		public final String type;

		Source(String type) {
			this.type = type;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		// Unknown words count as on-demand audio.
		public static Source fromType(String type) {
			for (Source source : values()) {
				if (source.type.equals(type)) {
					return source;
				}
			}
			return ON_DEMAND;
		}
	}

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String description;
	public String author;
	public String dateText;
	/**
	 * In seconds; 0 when unknown.
	 */
	public int duration;
	/**
	 * Items built with the no-argument constructor, including parcel reads before the source is
	 * set, start as on-demand.
	 */
	public Source source = Source.ON_DEMAND;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	// An item that matches no track.
	public static AudioItem empty() {
		return new AudioItem("", "", "", Source.ON_DEMAND);
	}

	public boolean isLocal() {
		return source == Source.LOCAL;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	// Remote on-demand audio, which can be downloaded.
	public boolean hasRemoteSource() {
		// Only ON_DEMAND counts, so FEED, ASSET, LOCAL and LIVE_STREAM items are never treated as
		// downloadable.
		return source == Source.ON_DEMAND;
	}

	public boolean isStreamOnly() {
		return source.isLiveStream();
	}

	public boolean isSameItem(AudioItem other) {
		// Identity is the uri alone. Null or empty uris never match, so two empty() items are not
		// the same item.
		return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// A null first item is never the same as anything, even another null.
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel field for field.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(description);
		out.writeString(author);
		out.writeString(dateText);
		out.writeInt(duration);
		// The source goes in by constant name and is read back with valueOf, so both sides must
		// use the same enum constants.
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.description = in.readString();
			item.author = in.readString();
			item.dateText = in.readString();
			item.duration = in.readInt();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
