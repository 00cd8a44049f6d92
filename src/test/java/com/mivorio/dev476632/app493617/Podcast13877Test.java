/*
 * Drives the Podcast13877 activity under Robolectric through AppHarness. It shows a fixed
 * three-item list built from resources with no feed expansion: two episodes and a live stream.
 * Both the episode URL and the live URL are made playable before the activity starts. The tests
 * cover the listing, the repeat button, playing an episode and then the stream, a download, and
 * the live stream's status dialog.
 */
package com.mivorio.dev476632.app493617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Podcast13877Test {

	/**
	 * Row 0 is this episode, and row 1's file sits beside it on the same host path.
	 */
	private static final String EPISODE_1 = "http://localhost:8765/podcast13877/episode-1.wav";
	private static final String LIVE = "http://localhost:8765/live";

	private AppHarness harness;
	private Podcast13877 activity;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.playable(EPISODE_1);
		// The live stream needs its own playable entry, because the test plays it after the
		// episode.
		AppHarness.playable(LIVE);
		activity = Robolectric.buildActivity(Podcast13877.class).setup().get();
		harness.drive();
	}

	@Test
	public void theFixedEpisodesAreListed() {
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("First episode", AppHarness.rowText(activity, 0, R.id.episode_title));
		assertEquals("Live stream", AppHarness.rowText(activity, 2, R.id.episode_title));
		// This list is fixed, so an EXPAND action must never be started.
		assertFalse(harness.wasStarted(Podcast13877_PlaylistManager.getActionPrefix() + "action.EXPAND"));
		assertEquals("Podcast 13877", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void theRepeatButtonCyclesThroughTheModes() {
		harness.assertRepeatButtonCycles(activity);
	}

	@Test
	public void anEpisodeAndTheLiveStreamPlay() throws Exception {
		harness.select(activity, 0, "Stream");
		assertTrue(harness.audio.isPlaying());
		assertEquals(EPISODE_1, harness.audio.getCurrentItem().uri);

		// The live stream is offered Play rather than Stream, and choosing it replaces the episode
		// that was playing.
		harness.select(activity, 2, "Play");
		assertTrue(harness.audio.isPlaying());
		assertEquals(LIVE, harness.audio.getCurrentItem().uri);
		assertEquals("Playing", AppHarness.rowText(activity, 2, R.id.episode_status));
	}

	@Test
	public void downloadStoresTheEpisode() throws Exception {
		harness.select(activity, 1, "Download");
		assertEquals("Downloaded", AppHarness.rowText(activity, 1, R.id.episode_status));
		// The cache path for the episode's URL must exist as a file after the download.
		assertTrue(new File(harness.cache.getFilePath("http://localhost:8765/podcast13877/episode-2.wav")).exists());
	}

	@Test
	public void infoOnTheLiveStreamShowsItsStatusPage() throws Exception {
		harness.select(activity, 2, "Track info");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		// For the live stream, the title line joins the row's title with the stream's own name.
		assertTrue(title, title.startsWith("Live stream") && title.endsWith("Live from the stand-in host"));
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		// The status text is built from the stream's status page: online state, current and
		// maximum listeners, peak listeners and bitrate.
		assertTrue(status, status.contains("The stream is online."));
		assertTrue(status, status.contains("Listeners: 12 of 30"));
		assertTrue(status, status.contains("Peak listeners: 40"));
		assertTrue(status, status.contains("Bitrate: 128 kbit/s"));
	}
}
