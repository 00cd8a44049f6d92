/*
 * Exercises the episode screens end to end. A list screen is launched, a row is tapped, and the
 * episode activity that the tap asks for is built from the intent it started. AppHarness exposes
 * the audio player and the cache through its audio and cache fields, and it is driven after each
 * step so queued work and broadcasts land before the assertions. Tests press the screen's buttons,
 * menu items and context-menu items, or send local broadcasts, then read back visible texts,
 * player state and cache contents. Two tests loop to run the same steps against both list screens.
 */
package com.mivorio.dev476632.app493617;

import static com.mivorio.dev476632.app493617.ServiceTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EpisodeTest {

	private static final String EPISODE_3 = "http://localhost:8765/episodes/episode-3.wav";
	private static final String SECOND = "http://localhost:8765/podcast13877/episode-2.wav";

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		// Only these two URIs are made playable here; the live stream and the cached files are set
		// up by the tests that need them.
		AppHarness.playable(EPISODE_3);
		AppHarness.playable(SECOND);
	}

	// Starts the list screen, taps the row and starts the episode screen the tap asks for.
	private Activity open(Class<? extends Activity> list, int position) throws Exception {
		return openScreen(list, position).get();
	}

	/**
	 * Returns the controller so a caller can move the episode screen through its lifecycle later,
	 * as the blink test does with pause and stop.
	 */
	private ActivityController<? extends Activity> openScreen(Class<? extends Activity> list, int position) throws Exception {
		Activity listScreen = Robolectric.buildActivity(list).setup().get();
		harness.drive();
		// The tap only asks for an activity, and the shadow records that intent for the next line
		// to read.
		AppHarness.row(listScreen, position).performClick();
		Intent episode = shadowOf(listScreen).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(episode.getComponent().getClassName()).asSubclass(Activity.class), episode).setup();
		harness.drive();
		return screen;
	}

	private static boolean menuItemVisible(Activity screen, int id) {
		return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
	}

	private static String text(Activity screen, int id) {
		TextView view = (TextView) screen.findViewById(id);
		// Hidden views read as empty, so an absent field and blank text compare the same; the
		// second podcast's episode, for one, has no date and gives "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void anEpisodeFromEachListShowsItsDetails() throws Exception {
		Activity autumn = open(Podcast13875.class, 0);
		assertEquals("Episode 3: Autumn", text(autumn, R.id.title_text));
		assertEquals("1 of 3", text(autumn, R.id.track_text));
		assertFalse(text(autumn, R.id.date_text).isEmpty());
		assertEquals("The third episode.", text(autumn, R.id.description_text));

		Activity second = open(Podcast13877.class, 1);
		assertEquals("Second episode", text(second, R.id.title_text));
		assertEquals("2 of 3", text(second, R.id.track_text));
		assertEquals("", text(second, R.id.date_text));
		assertEquals("The second episode of Podcast 13877.", text(second, R.id.description_text));

		// A track change in another playlist leaves the episode shown.
		harness.audio.setPlaylist(new Playlist("other", "Other"));
		// Index 2 would be another episode, so an unchanged title shows that the screen ignored a
		// change for a playlist it is not showing.
		Intent changed = new Intent(AudioService.BROADCAST_TRACK_CHANGED);
		// IntentFilter matching needs every category on the intent to be in the filter, so this
		// broadcast reaches only receivers whose filters list the default category, like the
		// receiver in the download test.
		changed.addCategory(Intent.CATEGORY_DEFAULT);
		changed.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", 2);
		LocalBroadcastManager.getInstance(app()).sendBroadcast(changed);
		harness.drive();
		assertEquals("Second episode", text(second, R.id.title_text));
	}

	@Test
	public void playStartsTheTrackAndPositionsAreSaved() throws Exception {
		Activity screen = open(Podcast13875.class, 0);
		screen.findViewById(R.id.play).performClick();
		harness.drive();
		assertTrue(harness.audio.isPlaying());
		assertEquals(EPISODE_3, harness.audio.getCurrentItem().uri);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Sent as the player would, naming the file and a position of 30000 ms.
		Intent position = new Intent(AudioService.BROADCAST_POSITION_CHANGED);
		position.addCategory(Intent.CATEGORY_DEFAULT);
		position.putExtra(AudioService.EXTRA_FILE, EPISODE_3);
		position.putExtra(AudioService.EXTRA_SEEK_POSITION, 30000);
		LocalBroadcastManager.getInstance(app()).sendBroadcast(position);
		harness.drive();
		// 30000 ms reads as 0:30 in the time text, and the same value ends up as the file's stored
		// progress in the cache.
		assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:30", text(screen, R.id.time_current));
		assertEquals(30000, harness.cache.getProgress(EPISODE_3));
	}

	@Test
	public void downloadShowsProgressThenDownloadedAndDeleteRemovesIt() throws Exception {
		final Activity screen = open(Podcast13877.class, 1);
		final List<String> progress = new ArrayList<>();
		// The receiver runs on each progress broadcast and records the status text at that moment,
		// so the test sees text that is gone once the download has finished.
		IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(text(screen, R.id.status_text));
			}
		}, filter);

		shadowOf(screen).clickMenuItem(R.id.download);
		harness.drive();
		// The list of statuses doubles as the failure message, showing everything seen.
		assertTrue(progress.toString(), progress.get(0).startsWith("Downloading "));
		assertEquals("Downloaded", text(screen, R.id.status_text));
		// The file must now exist at the path the cache reports for the episode URI.
		File file = new File(harness.cache.getFilePath(SECOND));
		assertTrue(file.exists());

		// Delete is reached through the context menu on the buttons view and found by its title.
		MenuItem delete = AppHarness.item(AppHarness.contextMenu(screen.findViewById(R.id.buttons)), "Delete");
		screen.onContextItemSelected(delete);
		harness.drive();
		assertFalse(file.exists());
		assertEquals("Deleted", text(screen, R.id.status_text));
		assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelOfAQueuedDownloadReachesTheCacheService() throws Exception {
		Activity screen = open(Podcast13875.class, 0);
		// This only records the start of the download service, and the harness is not driven
		// afterwards, so the entry is still queued when cancel is chosen below.
		shadowOf(screen).clickMenuItem(R.id.download);
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(CacheItem.CacheState.QUEUED, harness.cache.getState(EPISODE_3));

		// While the episode is queued, the context menu offers Cancel download.
		MenuItem cancel = AppHarness.item(AppHarness.contextMenu(screen.findViewById(R.id.buttons)), "Cancel download");
		assertNotNull(cancel);
		screen.onContextItemSelected(cancel);
		// Cancelling starts the download service again, with the cancel action and the episode URI
		// as the extra.
		Intent sent = shadowOf(app()).getNextStartedService();
		assertEquals("com.mivorio.dev476632.app493617.FileDownloader.action.CANCEL", sent.getAction());
		assertEquals(EPISODE_3, sent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	public void playOnTheLiveStreamStartsThePlayerOnItsUrl() throws Exception {
		// The live URL needs its own media info, because the third row of this list plays it.
		AppHarness.playable("http://localhost:8765/live");
		Activity screen = open(Podcast13877.class, 2);
		screen.findViewById(R.id.play).performClick();
		harness.drive();
		assertTrue(harness.audio.isPlaying());
		assertEquals("http://localhost:8765/live", harness.audio.getCurrentItem().uri);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void downloadAndPlayModePlaysTheCachedFileAfterTheDownload() throws Exception {
		// The default play mode preference sets up the path where play downloads the episode and
		// then plays the cached copy.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cached files play as well.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Pass 0 opens the first row of the first list and pass 1 the second row of the second
		// list; the activity's simple name labels any failing assertion.
		for (int podcast = 0; podcast < 2; podcast++) {
			Activity screen = podcast == 0 ? open(Podcast13875.class, 0) : open(Podcast13877.class, 1);
			screen.findViewById(R.id.play).performClick();
			harness.drive();
			String name = screen.getClass().getSimpleName();
			assertTrue(name, harness.audio.isPlaying());
			assertTrue(name, harness.audio.isPlayingFromCache());
			// The current item still reports the episode URI, even though playback comes from the
			// cache.
			assertEquals(name, podcast == 0 ? EPISODE_3 : SECOND, harness.audio.getCurrentItem().uri);
			// Delete appears in the toolbar once the file has been downloaded.
			assertTrue(name, menuItemVisible(screen, R.id.delete));
		}
	}

	@Test
	public void pausingBlinksTheTimeAndTheStatusFollowsPlayback() throws Exception {
		for (int podcast = 0; podcast < 2; podcast++) {
			ActivityController<? extends Activity> controller = podcast == 0
					? openScreen(Podcast13875.class, 0) : openScreen(Podcast13877.class, 1);
			Activity screen = controller.get();
			String name = screen.getClass().getSimpleName();
			View time = screen.findViewById(R.id.time_current);
			screen.findViewById(R.id.play).performClick();
			harness.drive();
			assertTrue(name, harness.audio.isPlaying());
			// After 1600 ms of play the time must still be shown, because it blinks only while
			// paused.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
			assertEquals(name, View.VISIBLE, time.getVisibility());

			screen.findViewById(R.id.pause).performClick();
			harness.drive();
			assertTrue(name, harness.audio.isPaused());
			boolean hidden = false;
			// Four 500 ms ticks cover 2 s. The blink phase is not pinned down, so the test only
			// needs the time hidden at one of the ticks.
			for (int tick = 0; tick < 4; tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				hidden |= time.getVisibility() == View.INVISIBLE;
			}
			assertTrue(name, hidden);
			assertEquals(name, "Paused", text(screen, R.id.status_text));

			screen.findViewById(R.id.play).performClick();
			harness.drive();
			assertTrue(harness.audio.isPlaying());
			// Once playing again, the time must be visible at every tick.
			for (int tick = 0; tick < 4; tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				assertEquals(name, View.VISIBLE, time.getVisibility());
			}
			assertEquals(name, "Streaming", text(screen, R.id.status_text));
			shadowOf(screen).clickMenuItem(R.id.stop);
			harness.drive();
			// After stop the status view is either hidden or blank, and text() reads both as
			// empty.
			assertEquals(name, "", text(screen, R.id.status_text));
			// Pausing and stopping this screen moves it out of the foreground before the next pass
			// opens the other list's episode.
			controller.pause().stop();
		}
	}
}
