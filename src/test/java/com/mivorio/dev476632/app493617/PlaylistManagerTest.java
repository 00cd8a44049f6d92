/*
 * Exercises the two playlist manager services side by side, looping each test over both of them.
 * Each pass registers a recorder for that manager's broadcasts. It builds an intent for the
 * manager's action prefix and runs it synchronously through ServiceTestSupport.handle. It then
 * checks the order of the broadcasts, their extras, and the manager's static current playlist. The
 * managers keep their playlist in static state, so publish sets it before an action, and the
 * current callable reads it afterwards.
 */
package com.mivorio.dev476632.app493617;

import static com.mivorio.dev476632.app493617.ServiceTestSupport.app;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.handle;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The two playlist managers are twins: each case runs against both.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys share this one fixed namespace for both managers, while action and broadcast
	 * names use each manager's own prefix.
	 */
	private static final String EXTRA = "com.mivorio.dev476632.app493617.PlaylistManager.extra.";

	/**
	 * Bundles what a test needs from one manager: the service class to run, its action prefix, and
	 * a reader for its static current playlist.
	 */
	private static final class Manager {
		final Class<? extends IntentService> type;
		final String prefix;
		/**
		 * A Callable rather than a value, so the assertion reads the playlist as it stands after
		 * the action has been handled.
		 */
		final Callable<Playlist> current;

		Manager(Class<? extends IntentService> type, String prefix, Callable<Playlist> current) {
			this.type = type;
			this.prefix = prefix;
			this.current = current;
		}
	}

	/**
	 * The loops in every test visit these entries in this order, so the first manager's files and
	 * broadcasts come before the second's.
	 */
	private final Manager[] managers = {
			new Manager(Podcast13875_PlaylistManager.class, Podcast13875_PlaylistManager.getActionPrefix(),
					Podcast13875_PlaylistManager::getCurrentPlaylist),
			new Manager(Podcast13877_PlaylistManager.class, Podcast13877_PlaylistManager.getActionPrefix(),
					Podcast13877_PlaylistManager::getCurrentPlaylist),
	};

	@Before
	public void setUp() throws Exception {
		// Clears the static broadcast manager and cache registry so recorders from an earlier test
		// don't receive this test's broadcasts.
		ServiceTestSupport.reset();
	}

	/**
	 * The recorder only matches these five full action names, so broadcasts from the other
	 * manager's prefix are not listed by actions().
	 */
	private ServiceTestSupport.Recorder recorder(Manager manager) {
		String broadcast = manager.prefix + "broadcast.";
		return record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_SAVED",
				broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
	}

	/**
	 * Builds an explicit intent aimed at the manager class; the action is prefix + "action." +
	 * name, e.g. prefix + "action.SAVE".
	 */
	private Intent action(Manager manager, String action, String fileName) {
		Intent intent = new Intent(manager.prefix + "action." + action, null, app(), manager.type);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		return intent;
	}

	/**
	 * A LOAD intent for playlist.json carrying the maximum file age in milliseconds that the
	 * manager will still accept.
	 */
	private Intent load(Manager manager, long maxAge) {
		Intent intent = action(manager, "LOAD", "playlist.json");
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * Each manager has its own static setter, so the class decides which one receives the
	 * playlist.
	 */
	private void publish(Manager manager, Playlist playlist) {
		if (manager.type == Podcast13875_PlaylistManager.class) {
			Podcast13875_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Podcast13877_PlaylistManager.setCurrentPlaylist(playlist);
		}
	}

	@Test
	public void saveThenLoadBroadcastsTheLoadedPlaylist() throws Exception {
		for (Manager manager : managers) {
			ServiceTestSupport.Recorder broadcasts = recorder(manager);
			Playlist playlist = AudioServiceTest.podcast13877();
			publish(manager, playlist);
			handle(manager.type, action(manager, "SAVE", "playlist.json"));
			// Clearing the in-memory playlist before loading makes sure the final check sees a
			// playlist read back from the file, not the one saved.
			publish(manager, null);
			// 86400000 ms is one day, far older than a file written moments earlier, so the load
			// is expected to succeed.
			handle(manager.type, load(manager, 86400000L));

			assertEquals(manager.type.getSimpleName(), "[PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.actions().toString());
			assertEquals(playlist.id, broadcasts.last(manager.prefix + "broadcast.PLAYLIST_LOADED")
					.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertTrue(manager.current.call().matches(playlist));
		}
	}

	@Test
	public void aStaleOrMissingFileIsNotLoaded() throws Exception {
		for (Manager manager : managers) {
			ServiceTestSupport.Recorder broadcasts = recorder(manager);
			// With no file written yet, even a zero maximum age must report NOT_FOUND rather than
			// STALE.
			handle(manager.type, load(manager, 0L));
			assertEquals("NOT_FOUND", broadcasts.last(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED")
					.getStringExtra(EXTRA + "STATUS"));

			new Playlist.PlaylistLoader(AudioServiceTest.podcast13877()).write(app(), "playlist.json");
			// Sleeping 5 ms makes the freshly written file older than the 1 ms limit used next, so
			// the load reports STALE.
			Thread.sleep(5);
			handle(manager.type, load(manager, 1L));
			assertEquals("STALE", broadcasts.last(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED")
					.getStringExtra(EXTRA + "STATUS"));
			// Deleting the file lets the second manager's pass start again from NOT_FOUND.
			app().deleteFile("playlist.json");
		}
	}

	@Test
	public void expandFetchesTheFeedAndSaves() throws Exception {
		// Started once before the loop; a second start call returns at once because the server
		// already exists.
		PodcastHost.start();
		for (Manager manager : managers) {
			ServiceTestSupport.Recorder broadcasts = recorder(manager);
			// The template carries only the id, with a null title; the expansion is expected to
			// fill in the episodes while keeping the same playlist identity.
			Playlist template = new Playlist("Podcast13875/podcast_playlist_0", null);
			publish(manager, template);
			Intent expand = action(manager, "EXPAND", "expanded.json");
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast13875_track_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast13875_track_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast13875_track_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast13875_track_types);
			// With saving requested, PLAYLIST_SAVED must follow PLAYLIST_EXPANDED, and the file
			// must then read back equal to the expanded playlist.
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			handle(manager.type, expand);

			assertEquals(manager.type.getSimpleName(), "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.actions().toString());
			Playlist expanded = manager.current.call();
			assertEquals(3, expanded.size());
			assertTrue(expanded.isSamePlaylist(template));
			Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
			saved.open(app(), "expanded.json");
			assertTrue(saved.read(app()).matches(expanded));
			app().deleteFile("expanded.json");
		}
	}
}
