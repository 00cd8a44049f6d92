/*
 * Playlist keeps an ordered item list and a current index, and previous() and advance() move the
 * index under the repeat and order modes. PlaylistExpander collects entries from four parallel
 * string arrays and builds a Playlist, either offline with build() or with expand(), which
 * downloads and pull-parses each feed's RSS through HttpDownloadHelper. PlaylistLoader saves a
 * Playlist as JSON in an app-private file and restores it: open() must succeed before read(),
 * which parses the JSON that open() loaded. Both nested classes keep a volatile state so another
 * thread can cancel them, and a later state change never overwrites a cancel.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, how it repeats and in which order it plays.
 */
public class Playlist {

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum PlaybackOrder {SEQUENTIAL, SHUFFLE}

	public enum ExpandMode {MANUAL}

	public enum AdvanceMode {MANUAL}

	/**
	 * One generator is shared by all playlists for shuffle picks.
	 */
	private static final Random RANDOM = new Random();

	public String id;
	public String folder;
	public String title;
	public String author;
	public String imageUrl;
	public String description;
	public String link;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	/**
	 * The last state the audio service reported for this playlist.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * The episode screen this playlist belongs to, and a part of its class name (the podcast, from
	 * the id "Podcast13875/..."), which an expanded copy of the playlist keeps.
	 */
	public String activityClassName;
	public String activityClassFragment;
	/**
	 * Filled only by the nested expander and loader, which reach the private list directly.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track; getCurrentItem() then returns null.
	 */
	private int currentIndex = -1;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
		// "Podcast13875/feed" gives "Podcast13875". A null id, or one that starts with "/", gives
		// "", which falls back to this class's name.
		String fragment = id != null ? id.split("/")[0] : "";
		activityClassFragment = fragment.isEmpty() ? Playlist.class.getName() : fragment;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indexes, including -1, give null rather than throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// The value is stored unchecked; an out-of-range value just makes getCurrentItem() return
		// null.
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentItem(int index) {
		return index == currentIndex;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items without a uri never match, a null uri matches nothing, and with duplicate uris
			// the first index wins.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(AudioItem item) {
		return item != null ? indexOf(item.uri) : -1;
	}

	// The uri of the item, which is its key in the audio cache.
	public String getFileName(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Steps back one track; before the first it wraps to the last only when all tracks repeat.
	 * Returns false when it stays where it is.
	 */
	public boolean previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Steps on to the next track, or to a random other one when shuffling. After the last it wraps
	 * to the first only when all tracks repeat. Returns false when it stays where it is.
	 */
	public boolean advance(AdvanceMode mode) {
		if (playbackOrder == PlaybackOrder.SHUFFLE && items.size() > 1) {
			// Draws from the size-1 other indexes and shifts past the current one. With four
			// tracks at index 2, draws 0, 1 and 2 give 0, 1 and 3, so the same track never plays
			// twice in a row. This branch ignores repeatMode and always returns true.
			int next = RANDOM.nextInt(items.size() - 1);
			currentIndex = next >= currentIndex ? next + 1 : next;
		} else if (currentIndex < items.size() - 1) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	// The same playlist, possibly another copy of it.
	public boolean isSamePlaylist(Playlist other) {
		// Compares only ids, so two playlists with null ids are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	// The same playlist with the same tracks in the same order.
	public boolean matches(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			// Items are compared pairwise in order with isSameItem(), so a reordered copy does not
			// match.
			if (!items.get(i).isSameItem(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	// True when the types array holds a feed, which the playlist manager has to expand.
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Only indexes present in both arrays are checked, and the file names themselves are never
		// read.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.FEED) {
				return true;
			}
		}
		return false;
	}

	public static void isLoggingEnabled() {
	}

	/**
	 * Builds a playlist from the four parallel track arrays. Plain entries become tracks; expand()
	 * also turns each feed entry into the episodes of its RSS feed, fetched over HTTP.
	 */
	public static class PlaylistExpander {

		enum State {PENDING, RUNNING, DONE, CANCELLED}

		public String storageKey;
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String episodeActivity;
		public String author;
		public String imageUrl;
		public String description;
		public String link;
		private String title;
		private final List<String[]> entries = new ArrayList<>();
		/**
		 * Volatile so that a cancel() from another thread is seen by the running expand() loop.
		 */
		private volatile State state = State.PENDING;
		private Playlist playlist;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.storageKey = id;
			this.title = title;
		}

		public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			addEntries(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
					context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
			return this;
		}

		private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				// The files array sets the count, and shorter parallel arrays are padded with "".
				// With three files and two titles, the third title is "".
				entries.add(new String[] {files[i], element(titles, i), element(descriptions, i), element(types, i)});
			}
		}

		private static String element(String[] array, int index) {
			return index < array.length ? array[index] : "";
		}

		// The playlist of the plain entries; feed entries need expand().
		public Playlist build() {
			Playlist result = newPlaylist();
			for (String[] entry : entries) {
				AudioItem.Source source = AudioItem.Source.fromType(entry[3]);
				if (source != AudioItem.Source.FEED) {
					result.items.add(new AudioItem(entry[0], entry[1], entry[2], source));
				}
			}
			return result;
		}

		private Playlist newPlaylist() {
			Playlist result = new Playlist(storageKey, title);
			result.author = author;
			result.imageUrl = imageUrl;
			result.description = description;
			result.link = link;
			result.repeatMode = repeatMode;
			result.playbackOrder = playbackOrder;
			result.activityClassName = episodeActivity;
			return result;
		}

		/**
		 * Builds the playlist with every feed entry expanded into its episodes. It stops between
		 * entries once cancelled; a cancelled or failed expansion has no playlist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only the first call expands; later calls still append their entries, then return at
			// once.
			addEntries(files, titles, descriptions, types);
			if (state != State.PENDING) {
				return this;
			}
			state = State.RUNNING;
			Playlist result = newPlaylist();
			try {
				for (String[] entry : entries) {
					// Checked once per entry, so a cancel during a feed download takes effect
					// after that feed.
					if (state == State.CANCELLED) {
						return this;
					}
					AudioItem.Source source = AudioItem.Source.fromType(entry[3]);
					if (source == AudioItem.Source.FEED) {
						// A failed feed download or parse aborts the whole expansion: the
						// exception skips the assignment below, so playlist stays null.
						readFeed(entry[0], result);
					} else {
						result.items.add(new AudioItem(entry[0], entry[1], entry[2], source));
					}
				}
				playlist = result;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
			}
			// Only RUNNING becomes DONE, so a cancel during the run stays CANCELLED. A failed run
			// also ends DONE, with no playlist.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		public Playlist getPlaylist() {
			// A cancel after completion still hides the built playlist.
			return state == State.CANCELLED ? null : playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		// Adds the feed's episodes; the channel fills in what the playlist does not have yet.
		private static void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException {
			// The connect timeout is 30 seconds and the read timeout 60. An error status throws
			// FileNotFoundException, which expand() catches as an IOException.
			HttpURLConnection connection = HttpDownloadHelper.openConnection(url,
					"application/rss+xml, application/xml, text/xml", null, 30000, 60000);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// Names keep their prefix, as in "itunes:duration".
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding makes the parser detect the encoding from the document.
				parser.setInput(in, null);
				AudioItem item = null;
				boolean inImage = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// getName() is null for text events, which the branches below ignore.
					String name = parser.getName();
					if (event == XmlPullParser.END_TAG) {
						if ("item".equals(name)) {
							// Episodes without an enclosure url are dropped.
							if (item.uri != null) {
								playlist.items.add(item);
							}
							item = null;
						} else if ("image".equals(name)) {
							inImage = false;
						}
					} else if (event == XmlPullParser.START_TAG) {
						// Branch order matters. Inside an item every element goes to
						// readItemElement, so episode titles never reach the channel. Inside
						// <image> only url is read, so the image's own title and link are skipped.
						if ("item".equals(name)) {
							item = new AudioItem(null, null, null, AudioItem.Source.ON_DEMAND);
						} else if ("image".equals(name)) {
							inImage = true;
						} else if (item != null) {
							readItemElement(parser, name, item);
						} else if ("itunes:image".equals(name) && playlist.imageUrl == null) {
							playlist.imageUrl = parser.getAttributeValue(null, "href");
						} else if ("url".equals(name) && inImage && playlist.imageUrl == null) {
							playlist.imageUrl = parser.nextText();
						} else if (!inImage) {
							readChannelElement(parser, name, playlist);
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		private static void readItemElement(XmlPullParser parser, String name, AudioItem item)
				throws IOException, XmlPullParserException {
			// nextText() reads the element's text and leaves the parser on its end tag. The main
			// loop's next() then moves past that end tag, so the loop never sees it.
			switch (name) {
				case "title":
					item.title = parser.nextText().trim();
					break;
				case "description":
					item.description = parser.nextText().trim();
					break;
				case "enclosure":
					// The enclosure's address is an attribute, not text, so the parser does not
					// move here.
					item.uri = parser.getAttributeValue(null, "url");
					break;
				case "pubDate":
					item.dateText = parser.nextText().trim();
					break;
				case "itunes:duration":
					item.duration = parseDuration(parser.nextText().trim());
					break;
				case "author":
				case "itunes:author":
					item.artist = parser.nextText().trim();
					break;
				default:
					break;
			}
		}

		private static void readChannelElement(XmlPullParser parser, String name, Playlist playlist)
				throws IOException, XmlPullParserException {
			// Each field is set only while it is still null, so values from the expander win, and
			// otherwise the first occurrence in the feed.
			if ("title".equals(name) && playlist.title == null) {
				playlist.title = parser.nextText().trim();
			} else if ("itunes:author".equals(name) && playlist.author == null) {
				playlist.author = parser.nextText().trim();
			} else if ("description".equals(name) && playlist.description == null) {
				playlist.description = parser.nextText().trim();
			} else if ("link".equals(name) && playlist.link == null) {
				playlist.link = parser.nextText().trim();
			}
		}

		// "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable.
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				// Each part shifts the total by 60: "1:02:03" is (1*60+2)*60+3 = 3723 seconds,
				// "45:10" is 2710 and "90" is 90. An empty text or any non-number part gives 0.
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Writes a playlist to an app-private file as JSON with the time it was saved, and reads one
	 * back: open() reads the file and its timestamp, read() the playlist.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		/**
		 * Public and volatile so another thread can set CANCELLED directly.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private void finish(LoaderState end) {
			// Nothing leaves CANCELLED. From any other state, open() and write() restart at
			// RUNNING.
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		// A missing file throws FileNotFoundException.
		public void open(Context context, String fileName) throws IOException {
			finish(LoaderState.RUNNING);
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				// A cancel stops the reading, but the bytes read so far are still parsed below.
				while ((read = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, read);
				}
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without a timestamp throws JSONException and ends FAILED, like unreadable
				// JSON.
				timestamp = json.getLong("timestamp");
			} catch (IOException | JSONException e) {
				finish(LoaderState.FAILED);
				// IOExceptions keep their type, so a missing file still surfaces as
				// FileNotFoundException; JSON errors are wrapped.
				throw e instanceof IOException ? (IOException) e : new IOException("Unreadable playlist " + fileName, e);
			}
		}

		public Playlist read(Context context) throws IOException {
			try {
				// Works on the JSON that open() loaded, so open() must have succeeded first.
				JSONObject data = json.getJSONObject("playlist");
				// optString with a null fallback maps an absent key to null. write() leaves null
				// fields out, because JSONObject.put with a null value removes the key.
				Playlist result = new Playlist(data.optString("id", null), data.optString("title", null));
				result.folder = data.optString("folder", null);
				result.author = data.optString("author", null);
				result.imageUrl = data.optString("imageUrl", null);
				result.description = data.optString("description", null);
				result.link = data.optString("link", null);
				// An unknown enum name throws IllegalArgumentException, which is caught below
				// along with JSON errors.
				result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
				result.playbackOrder = PlaybackOrder.valueOf(data.getString("playbackOrder"));
				result.activityClassName = data.optString("activityClassName", null);
				// The saved index is restored without checking it against the items.
				result.currentIndex = data.getInt("currentIndex");
				JSONArray tracks = data.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// uri and source are required, so a track missing either one fails the whole
					// read; duration defaults to 0.
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.author = track.optString("author", null);
					item.dateText = track.optString("dateText", null);
					item.duration = track.optInt("duration");
					result.items.add(item);
				}
				// The result replaces the loader's playlist, so a later write() saves it.
				playlist = result;
				finish(LoaderState.DONE);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoaderState.FAILED);
				throw new IOException("Unreadable playlist", e);
			}
		}

		public void write(Context context, String fileName) throws IOException {
			finish(LoaderState.RUNNING);
			try {
				JSONArray tracks = new JSONArray();
				// Needs a playlist from the one-argument constructor or an earlier read().
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("source", item.source.name())
							.put("artist", item.artist).put("album", item.album).put("author", item.author)
							.put("dateText", item.dateText).put("duration", item.duration));
				}
				JSONObject data = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("folder", playlist.folder).put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl).put("description", playlist.description)
						.put("link", playlist.link).put("repeatMode", playlist.repeatMode.name())
						.put("playbackOrder", playlist.playbackOrder.name())
						.put("activityClassName", playlist.activityClassName)
						.put("currentIndex", playlist.currentIndex).put("items", tracks);
				timestamp = System.currentTimeMillis();
				// The whole document is built before the file opens, so a JSONException leaves an
				// earlier file untouched. openFileOutput then truncates the file and rewrites it.
				byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", data).toString()
						.getBytes(StandardCharsets.UTF_8);
				try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(bytes);
				}
				finish(LoaderState.DONE);
			} catch (JSONException | IOException e) {
				finish(LoaderState.FAILED);
				// IOExceptions are rethrown as they are; JSON errors are wrapped.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}
}
