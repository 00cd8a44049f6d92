/*
 * Drives the Podcast13875 activity under Robolectric on a fixed screen size, with AppHarness
 * standing in for the services and the episode URL made playable first. On first start the
 * activity expands its feed into three rows. The tests then use each row's context menu (stream,
 * download, play, delete, info, share), the refresh and repeat menu items, and a reflective
 * ringtone request. They check the views, the audio state, the files, the preferences and the
 * broadcasts. harness.drive() follows every step that starts work, and the assertions depend on
 * it.
 */
package com.mivorio.dev476632.app493617;

import static com.mivorio.dev476632.app493617.ServiceTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Podcast13875Test {

	/**
	 * Episode 3 is the first row, because the feed lists its episodes with the newest first.
	 */
	private static final String EPISODE_3 = "http://localhost:8765/episodes/episode-3.wav";

	private AppHarness harness;
	/**
	 * The controller is kept so that one test can take the activity through pause, stop and
	 * destroy.
	 */
	private ActivityController<Podcast13875> controller;
	private Podcast13875 activity;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		// Prepared through AppHarness before the activity is built, so the first row can be
		// played.
		AppHarness.playable(EPISODE_3);
		controller = Robolectric.buildActivity(Podcast13875.class).setup();
		activity = controller.get();
		harness.drive();
	}

	@Test
	public void theFeedIsExpandedAndListed() {
		assertTrue(harness.wasStarted(Podcast13875_PlaylistManager.getActionPrefix() + "action.EXPAND"));
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Episode 3: Autumn", AppHarness.rowText(activity, 0, R.id.episode_title));
		assertEquals("Episode 1: Spring", AppHarness.rowText(activity, 2, R.id.episode_title));
		assertEquals("Podcast 13875", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void refreshExpandsAgainAndSaves() throws Exception {
		// Deleting the saved playlist first means its presence afterwards proves that the refresh
		// saved it again.
		app().deleteFile("Podcast13875_playlist.json");
		// Clearing the recorded starts makes wasStarted reflect only the refresh, not the
		// expansion started during setup.
		harness.started.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		harness.drive();
		assertTrue(harness.wasStarted(Podcast13875_PlaylistManager.getActionPrefix() + "action.EXPAND"));
		assertTrue(app().getFileStreamPath("Podcast13875_playlist.json").exists());
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void streamPlaysTheEpisodeAndTheRowShowsIt() throws Exception {
		harness.select(activity, 0, "Stream");
		assertTrue(harness.audio.isPlaying());
		assertEquals(EPISODE_3, harness.audio.getCurrentItem().uri);
		assertTrue(harness.audio.isStreaming());
		assertEquals("Playing", AppHarness.rowText(activity, 0, R.id.episode_status));
		// Only the row that is playing shows a status; the other rows show an empty string.
		assertEquals("", AppHarness.rowText(activity, 1, R.id.episode_status));
	}

	@Test
	public void downloadStoresTheEpisodeThenPlayAndDeleteAreOffered() throws Exception {
		harness.select(activity, 0, "Download");
		assertEquals("Downloaded", AppHarness.rowText(activity, 0, R.id.episode_status));
		java.io.File file = new java.io.File(harness.cache.getFilePath(EPISODE_3));
		assertTrue(file.exists());
		// Once an episode is downloaded, its menu no longer offers Stream.
		assertNull(AppHarness.item(AppHarness.contextMenu(AppHarness.row(activity, 0)), "Stream"));

		// The downloaded file's path is prepared as playable, because playing from the cache uses
		// that path instead of the URL.
		AppHarness.playable(file.getPath());
		harness.select(activity, 0, "Play");
		assertTrue(harness.audio.isPlayingFromCache());

		harness.select(activity, 0, "Delete");
		assertFalse(file.exists());
		assertEquals("The downloaded file was deleted.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// After the delete, the menu offers Download again.
		assertNotNull(AppHarness.item(AppHarness.contextMenu(AppHarness.row(activity, 0)), "Download"));
	}

	@Test
	public void setAsRingtoneMakesTheEpisodeTheDefaultSound() throws Exception {
		// Setting the ringtone needs mounted external storage, so it is mounted before the
		// download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		harness.select(activity, 0, "Download");
		final List<String> results = new ArrayList<>();
		// Listens for both the success and the error broadcast, so a failure shows up in results
		// with its message instead of being lost.
		IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev476632.app493617.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each entry is the action plus the error message; a success is therefore recorded
				// with "null" after it.
				results.add(intent.getAction() + " " + intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE"));
			}
		}, filter);
		// The ringtone menu items are switched off, so the request is made as they would make it.
		Method setAsRingtone = Podcast13875.class.getDeclaredMethod("setAsRingtone", int.class, int.class);
		setAsRingtone.setAccessible(true);
		// Row 0 becomes the notification sound.
		setAsRingtone.invoke(activity, 0, RingtoneManager.TYPE_NOTIFICATION);
		harness.drive();
		assertEquals("[com.mivorio.dev476632.app493617.SetRingtoneService.RINGTONE_SET null]", results.toString());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION);
		// The default sound must now point at an entry under the external audio media store.
		assertTrue(String.valueOf(sound), sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void infoShowsTheEpisodesTitleAndDescription() throws Exception {
		harness.select(activity, 1, "Track info");
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Episode 2: Summer", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The second episode.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// A feed episode has no stream status, so the status view stays hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void shareSendsTheEpisodesLabel() throws Exception {
		harness.select(activity, 2, "Share");
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Row 2 is Episode 1, so the shared text names that episode and its artist and ends with
		// its URL.
		assertTrue(text, text.startsWith("Listening to Episode 1: Spring (Ben Guest, "));
		assertTrue(text, text.endsWith(") http://localhost:8765/episodes/episode-1.wav"));
	}

	@Test
	public void aRepeatModeMenuItemStoresTheMode() {
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		// The mode is stored by its enum name under REPEAT_MODE in the preferences file named
		// after SoundBoardActivity, and the current playlist is updated too.
		assertEquals("ALL_TRACKS", app().getSharedPreferences("com.mivorio.dev476632.app493617.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getPlaylist().repeatMode);
	}

	@Test
	public void theRepeatButtonCyclesThroughTheModes() {
		harness.assertRepeatButtonCycles(activity);
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStart() throws Exception {
		// Tearing down the first activity and driving the harness lets the playlist be saved
		// before a second activity starts.
		controller.pause().stop().destroy();
		harness.drive();
		harness.started.clear();
		activity = Robolectric.buildActivity(Podcast13875.class).setup().get();
		harness.drive();
		assertTrue(harness.wasStarted(Podcast13875_PlaylistManager.getActionPrefix() + "action.LOAD"));
		// With a saved file present, the new activity loads it instead of expanding the feed
		// again.
		assertFalse(harness.wasStarted(Podcast13875_PlaylistManager.getActionPrefix() + "action.EXPAND"));
		assertEquals("Episode 2: Summer", AppHarness.rowText(activity, 1, R.id.episode_title));
	}
}
