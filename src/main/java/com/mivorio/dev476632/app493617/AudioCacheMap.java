/*
 * Holds one cache file's entries in insertion order, keyed by track uri, and derives each track's
 * file path from the shared cache directory. Every state change notifies the status listener
 * outside the lock and then evicts the oldest non-kept entries past capacity, deleting their
 * files. load and save move the entries to and from a private JSON file and check a CancelToken
 * between entries. Locks are taken briefly, and file and listener work happens outside them, so
 * callbacks never run under the map's lock.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one audio cache file, keyed by track uri. Reached from the main thread and from
 * worker threads, so every access holds the map's lock. Listeners are called outside it.
 */
public class AudioCacheMap {

	public interface FileDeleteListener {
		void onFileDeleted(String fileName, String filePath, boolean deleted);
	}

	/**
	 * Capacity 0 means any state change evicts every entry that is not kept.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Static, so all maps share one directory. setCacheDirectory sets it.
	 */
	private static volatile String cacheDirectory = "";

	private final int capacity;
	/**
	 * Keeps insertion order. Putting an existing key again does not move it, so eviction removes
	 * the entries that were added first.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * The listeners are volatile because they are read outside the lock.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile FileDeleteListener deleteCallback;

	public AudioCacheMap() {
		this(AudioCacheService.getDefaultCacheSize(), null);
	}

	public AudioCacheMap(int capacity, FileDeleteListener deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	// Downloads go to the app's podcasts folder on external storage, or to internal storage without it.
	public static void setCacheDirectory(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		if (dir == null) {
			dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
		}
		cacheDirectory = dir.getAbsolutePath();
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	// The name a track's file gets in the cache directory: a hash of the uri and its last segment.
	static String fileNameFor(String uri) {
		// Uri.getLastPathSegment returns the decoded segment. For a uri ending in "ep%201.mp3",
		// the name is the hex hash of the uri followed by "_ep_1.mp3", because the space is
		// replaced.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.isEmpty()) {
			name = "audio";
		}
		return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * The final path of a track's file, known before it is downloaded. key is a uri in the map, a
	 * uri not yet in it, or a file name stored in an item.
	 */
	public String getFilePath(String key) {
		String name;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item != null && item.fileName != null && !item.fileName.isEmpty()) {
				name = item.fileName;
			} else if (key.startsWith("/") || !key.contains(":")) {
				name = key;
			} else {
				name = fileNameFor(key);
			}
		}
		// Absolute names are used as they are. Relative ones are joined to the current cache
		// directory.
		return name.startsWith("/") ? name : new File(cacheDirectory, name).getAbsolutePath();
	}

	public String getTempPath(String uri) {
		// The temporary file sits beside the final one, for example "<path>.part".
		return getFilePath(uri) + ".part";
	}

	// The local file when the track is downloaded, else the uri itself; "" for an unknown key.
	public String getAudioUri(String key) {
		if (!hasItem(key)) {
			return "";
		}
		// A known but not-yet-downloaded track plays from its uri.
		return isDownloaded(key) ? getFilePath(key) : key;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		// Unknown uris report NONE, and getProgress below reports -1 for them.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized int getProgress(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.progress : -1;
	}

	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		// An entry marked keep counts as downloaded whatever its state is.
		return item != null && (item.keep || item.state == CacheItem.CacheState.DOWNLOADED);
	}

	public void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			// The entry is created on first use. The listener and the eviction run after the lock
			// is released.
			obtain(uri).state = state;
		}
		notifyStatus(uri, state);
		evictPastCapacity();
	}

	public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = obtain(uri);
			item.progress = progress;
			item.state = state;
		}
		notifyStatus(uri, state);
		evictPastCapacity();
	}

	/**
	 * Unlike setState, this neither notifies nor evicts.
	 */
	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setKeep(String uri, boolean keep) {
		obtain(uri).keep = keep;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		// Sets the keep flag, which isDownloaded and eviction both honour.
		obtain(key).keep = downloaded;
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).fileName = path;
	}

	public synchronized void setTempPath(String uri, String tempPath) {
		obtain(uri).tempPath = tempPath;
	}

	/**
	 * Callers must hold the lock. A new entry gets its file name from fileNameFor.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			item.fileName = fileNameFor(uri);
			items.put(uri, item);
		}
		return item;
	}

	private void notifyStatus(String uri, CacheItem.CacheState state) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	// Past capacity, the oldest entries whose files are not kept are dropped, with their files.
	private void evictPastCapacity() {
		List<String[]> removed = new ArrayList<>();
		synchronized (this) {
			Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
			// Kept entries are skipped, so the map can stay above capacity. With capacity 2 and
			// entries A (kept), B, C, D in that order, B and C are removed and D stays.
			while (items.size() > capacity && it.hasNext()) {
				Map.Entry<String, CacheItem> entry = it.next();
				if (!entry.getValue().keep) {
					it.remove();
					// Only the key and path are collected here. Files are deleted later, outside
					// the lock.
					removed.add(new String[] {entry.getKey(), getFilePath(entry.getValue().fileName)});
				}
			}
		}
		for (String[] entry : removed) {
			File file = new File(entry[1]);
			// No file means no delete callback for that entry.
			if (file.exists()) {
				boolean deleted = file.delete();
				FileDeleteListener listener = deleteCallback;
				if (listener != null) {
					listener.onFileDeleted(entry[0], entry[1], deleted);
				}
			}
		}
	}

	// Copies the other map's entries into this one; where both hold a uri, the other's entry wins.
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		// The other map is copied under its own lock and the copies are added under this lock, so
		// the two locks are never held together.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			// Keys that already exist keep their place in the eviction order but take the other
			// map's values.
			items.putAll(copies);
		}
		evictPastCapacity();
	}

	/**
	 * Reads the app's private file by name; a missing file throws FileNotFoundException. Once the
	 * token is cancelled, reading stops and the entries read so far stay.
	 */
	public void load(Context context, String fileName, CancelToken token) throws IOException {
		String text;
		// The whole file is read as UTF-8 before parsing, and the stream is closed before any JSON
		// work.
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
		try {
			JSONArray entries = new JSONObject(text).getJSONArray("items");
			// Cancellation is checked before each entry, so entries added before it stay in the
			// map.
			for (int i = 0; i < entries.length() && !token.isCancelled(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = new CacheItem();
				// An unknown state name throws IllegalArgumentException, which is rethrown below
				// as IOException after earlier entries were already added.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.keep = entry.getBoolean("keep");
				item.fileName = entry.optString("fileName", null);
				item.progress = entry.getInt("progress");
				// The lock is taken per entry, so readers are not blocked for the whole parse.
				synchronized (this) {
					items.put(entry.getString("uri"), item);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable audio cache file " + fileName, e);
		}
	}

	// Writes a snapshot of the entries to the app's private file; a cancelled save writes nothing.
	public void save(Context context, String fileName, CancelToken token) throws IOException {
		// A copy is taken under the lock so the JSON is built without holding it.
		Map<String, CacheItem> snapshot = new LinkedHashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				snapshot.put(entry.getKey(), entry.getValue().copy());
			}
		}
		JSONArray entries = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				// A cancelled save returns before the file is opened, so the old file stays as it
				// was.
				if (token.isCancelled()) {
					return;
				}
				CacheItem item = entry.getValue();
				entries.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("state", item.state.name())
						.put("keep", item.keep)
						.put("fileName", item.fileName)
						.put("progress", item.progress));
			}
			byte[] data = new JSONObject().put("items", entries).toString().getBytes(StandardCharsets.UTF_8);
			// MODE_PRIVATE replaces any earlier contents of the file.
			try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(data);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
