/*
 * Unit tests for Playlist, its PlaylistExpander and PlaylistLoader helpers, and AudioItem, run
 * under Robolectric against the app's resource arrays. A fixed three-item playlist is built from
 * the Podcast13877 arrays. A feed-based one is expanded from the Podcast13875 arrays through the
 * local PodcastHost. The tests cover building, feed expansion, cancellation and failure, the JSON
 * round trip, parceling, the sameness rules, and stepping forward and back at the ends of the
 * list.
 */
package com.mivorio.dev476632.app493617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The Robolectric application gives the tests resources and private file storage.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the fixed Podcast13877 playlist from four parallel resource arrays (files, titles,
	 * descriptions, types), with a set id and episode activity.
	 */
	private Playlist podcast13877() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.storageKey = "Podcast13877/podcast_playlist_1";
		expander.episodeActivity = "com.mivorio.dev476632.app493617.Podcast13877_Episode";
		return expander.withTracks(app, R.array.Podcast13877_track_files, R.array.Podcast13877_track_titles,
				R.array.Podcast13877_track_descriptions, R.array.Podcast13877_track_types).build();
	}

	@Test
	public void expanderBuildsTheFixedPlaylistFromItsArrays() {
		Playlist playlist = podcast13877();
		// These type and file arrays are not expandable, so withTracks builds the items directly
		// without a feed fetch.
		assertFalse(Playlist.isExpandable(app, R.array.Podcast13877_track_types, R.array.Podcast13877_track_files));
		assertEquals(3, playlist.size());
		assertEquals("Podcast13877/podcast_playlist_1", playlist.id);
		assertEquals("Second episode", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).hasRemoteSource());
		// Item 2 is the live entry; it is stream-only and has no remote source, unlike item 1.
		assertTrue(playlist.getItem(2).isStreamOnly());
		assertFalse(playlist.getItem(2).hasRemoteSource());
		assertTrue("com.mivorio.dev476632.app493617.Podcast13877_Episode".contains(playlist.activityClassFragment));
		// A freshly built playlist has no current item, shown as index -1.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void expandingTheFeedGivesItsEpisodes() throws Exception {
		PodcastHost.start();
		// The Podcast13875 arrays name a feed, so they are expandable, and expand fetches it from
		// PodcastHost on port 8765.
		assertTrue(Playlist.isExpandable(app, R.array.Podcast13875_track_types, R.array.Podcast13875_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast13875/podcast_playlist_0", null);
		Playlist playlist = expander.expand(app.getResources().getStringArray(R.array.Podcast13875_track_files),
				app.getResources().getStringArray(R.array.Podcast13875_track_titles),
				app.getResources().getStringArray(R.array.Podcast13875_track_descriptions),
				app.getResources().getStringArray(R.array.Podcast13875_track_types)).getPlaylist();

		// expand returns only after it has finished, so the expander is no longer running when the
		// playlist is read.
		assertFalse(expander.isRunning());
		assertEquals(3, playlist.size());
		assertEquals("Podcast 13875", playlist.title);
		assertEquals("Mivorio", playlist.author);
		assertEquals("http://localhost:8765/cover.png", playlist.imageUrl);
		assertEquals("http://localhost:8765/", playlist.link);
		// Item 0 is Episode 3, so the feed's episodes are listed with the third first.
		AudioItem first = playlist.getItem(0);
		assertEquals("Episode 3: Autumn", first.title);
		assertEquals("The third episode.", first.description);
		assertEquals("http://localhost:8765/episodes/episode-3.wav", first.uri);
		assertEquals("Tue, 03 Nov 2026 08:00:00 GMT", first.dateText);
		assertEquals("Ann Host", first.artist);
		// Artist comes from the feed while author stays null for this episode.
		assertNull(first.author);
		assertEquals(1, first.duration);
		assertEquals(1, playlist.getItem(2).duration);
		assertTrue(first.hasRemoteSource());
	}

	@Test
	public void cancelledOrFailedExpansionHasNoPlaylist() {
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
		cancelled.cancel();
		// A cancelled expander returns no playlist even before any connection, and isCancelled
		// tells this case apart from a failed fetch.
		assertNull(cancelled.expand(new String[] {"http://localhost:1/feed.xml"}, new String[] {""},
				new String[] {""}, new String[] {"feed"}).getPlaylist());
		assertTrue(cancelled.isCancelled());

		Playlist.PlaylistExpander failed = new Playlist.PlaylistExpander("id", "title");
		// Nothing is served on this localhost port, so the fetch fails; the result is also null,
		// but isCancelled stays false.
		assertNull(failed.expand(new String[] {"http://localhost:1/feed.xml"}, new String[] {""},
				new String[] {""}, new String[] {"feed"}).getPlaylist());
		assertFalse(failed.isCancelled());
	}

	@Test
	public void loaderWritesAndReadsThePlaylistBack() throws Exception {
		Playlist playlist = podcast13877();
		// Repeat mode and current index are set before writing to check that they survive the
		// round trip as well as the items.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(1);
		Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
		writer.write(app, "saved.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "saved.json");
		// open reads only the header, and its timestamp must equal the one the writer recorded.
		assertEquals(writer.timestamp, loader.timestamp);
		Playlist read = loader.read(app);
		assertTrue(read.matches(playlist));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(1, read.getCurrentIndex());
		assertEquals(playlist.activityClassName, read.activityClassName);
		assertTrue(read.getItem(2).isStreamOnly());

		try {
			// Opening a missing file must throw FileNotFoundException, not return an empty loader.
			new Playlist.PlaylistLoader().open(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
			// The manager reports NOT_FOUND for it.
		}
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://host/a.mp3", "A", "about A", AudioItem.Source.LIVE_STREAM);
		item.artist = "artist";
		item.dateText = "Tue, 20 Oct 2026";
		item.duration = 61;
		// Writes the item into a Parcel and reads it back through CREATOR, as happens when it is
		// passed between components.
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed, because the write left the position at the end and
		// reading from there would find no data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameItem(item));
		assertEquals("about A", copy.description);
		assertEquals("artist", copy.artist);
		assertEquals("Tue, 20 Oct 2026", copy.dateText);
		assertEquals(61, copy.duration);
		assertTrue(copy.isStreamOnly());
	}

	@Test
	public void sameItemAndSamePlaylistRules() {
		Playlist playlist = podcast13877();
		assertFalse(playlist.isSamePlaylist(null));
		assertTrue(playlist.isSamePlaylist(podcast13877()));
		assertFalse(playlist.isSamePlaylist(new Playlist("other", null)));
		// Two empty items are never the same item, so placeholders don't match each other.
		assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
		assertFalse(playlist.getItem(0).isSameItem(null));
		assertFalse(AudioItem.isSame(null, playlist.getItem(0)));
		// Indexes outside 0..2 give null instead of throwing.
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(3));
		assertEquals(2, playlist.indexOf("http://localhost:8765/live"));
		// An empty item is found nowhere in the list, giving -1.
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
	}

	@Test
	public void advanceAndPreviousAtTheEnds() {
		Playlist playlist = podcast13877();
		// Starts at the last of three items (index 2).
		playlist.setCurrentIndex(2);
		// With repeat off, a manual advance past the end returns false and leaves the index at 2.
		assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS the same advance wraps from 2 to 0, and previous wraps from 0 back to 2.
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With repeat off again, previous at index 0 fails and stays at 0.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		// In shuffle, ten advances each land on a valid index that differs from the one before.
		for (int i = 0; i < 10; i++) {
			int before = playlist.getCurrentIndex();
			assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
			assertTrue(before != playlist.getCurrentIndex());
		}
	}
}
