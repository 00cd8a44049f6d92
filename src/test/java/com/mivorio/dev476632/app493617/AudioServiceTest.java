/*
 * Drives AudioService under Robolectric. Each test hands it the podcast playlist, delivers start
 * commands straight to onStartCommand, then idles the main looper so preparation, completion and
 * broadcasts run. A recorder opened after the service is created collects the state, error and
 * track-change broadcasts. The tests read the state sequence from that recorder and check it
 * against the service's own getters. The shadow media player gives every registered track a 1000
 * ms length, so moving the looper clock past that length is what makes a track finish.
 */
package com.mivorio.dev476632.app493617;

import static com.mivorio.dev476632.app493617.ServiceTestSupport.app;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.handle;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.idle;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.nextStarted;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String ONE = "http://localhost:8765/podcast13877/episode-1.wav";
	private static final String TWO = "http://localhost:8765/podcast13877/episode-2.wav";

	private AudioService service;
	private ServiceTestSupport.Recorder broadcasts;

	@Before
	public void setUp() throws Exception {
		ServiceTestSupport.reset();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Robolectric does not bind services by itself. Registering the cache service's binder
		// under its component name makes a bindService call for AudioCacheService receive this
		// instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
		for (String uri : new String[] {ONE, TWO, "http://localhost:8765/live"}) {
			// MediaInfo(1000, 0) means a 1000 ms duration with no preparation delay, and the tests
			// below count on both.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		service = Robolectric.buildService(AudioService.class).create().get();
		idle();
		// The recorder starts only after the service is created and idled, so states() begins with
		// the first command a test sends.
		broadcasts = record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
				AudioService.BROADCAST_TRACK_CHANGED);
	}

	/**
	 * Builds the playlist from the Podcast13877 resource arrays and storage key. The tests treat
	 * index 2 as its last track, with ONE and TWO at indexes 0 and 1.
	 */
	static Playlist podcast13877() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app());
		expander.storageKey = "Podcast13877/podcast_playlist_1";
		return expander.withTracks(app(), R.array.Podcast13877_track_files, R.array.Podcast13877_track_titles,
				R.array.Podcast13877_track_descriptions, R.array.Podcast13877_track_types).build();
	}

	/**
	 * Delivers a command the way the system would, with startId 1, then idles so the work it
	 * queues has run before the caller asserts. Player type 2 comes back in the state broadcast,
	 * and commands that name no track pass -1.
	 */
	private void send(String action, int track) {
		Intent intent = new Intent(action, null, app(), AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, track);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	/**
	 * Keeps only the state-change broadcasts, in the order they were received, and returns the
	 * state name from each.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts.intents) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return states;
	}

	@Test
	public void playPauseAndStopMoveThroughTheStates() {
		Playlist playlist = podcast13877();
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 1);

		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		Intent playing = broadcasts.last(AudioService.BROADCAST_STATE_CHANGED);
		assertEquals(2, playing.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		AudioItem item = playing.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
		assertEquals(TWO, item.uri);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertTrue(service.isStreaming());
		assertEquals("Second episode", service.getNowPlayingText());

		send(AudioService.ACTION_PAUSE, -1);
		assertTrue(service.isPaused());
		// Resuming with PLAY on the same track adds only Playing, with no second Preparing.
		send(AudioService.ACTION_PLAY, 1);
		assertTrue(service.isPlaying());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
		send(AudioService.ACTION_STOP, -1);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAtTheEndFollowsTheRepeatMode() {
		Playlist playlist = podcast13877();
		service.setPlaylist(playlist);
		// Index 2 is the last track, so the first NEXT has nowhere to go under the playlist's
		// default repeat mode.
		send(AudioService.ACTION_PLAY, 2);
		send(AudioService.ACTION_NEXT, -1);
		assertEquals(2, service.currentIndex);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the same NEXT wraps to index 0, and the track-change broadcast carries
		// that index.
		send(AudioService.ACTION_NEXT, -1);
		assertEquals(0, service.currentIndex);
		assertEquals(ONE, service.getCurrentItem().uri);
		assertEquals(0, broadcasts.last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackRepeatsItOrMovesOn() {
		Playlist playlist = podcast13877();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0);
		// Track 0 lasts 1000 ms, so 1500 ms passes its end once, and ONE_TRACK restarts it instead
		// of moving on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(0, service.currentIndex);
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// The restart began near 1000 ms, so its end falls within this next second. With repeat
		// now OFF, the service moves to track 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, service.currentIndex);
		assertTrue(service.isPlaying());
		send(AudioService.ACTION_NEXT, -1);
		// NEXT reaches the last track; 1500 ms covers its 1000 ms length, and with repeat off
		// playback ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(service.isStopped());
		// There are four Preparing and Playing pairs: the first play, the repeat of track 0, the
		// move to track 1 and the NEXT to track 2, followed by Stopped.
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
				"Preparing", "Playing", "Stopped"), states());
	}

	@Test
	public void aTrackThatFailsToLoadBroadcastsAnError() {
		// The shadow player throws this IOException when ONE is set as a data source, so preparing
		// track 0 fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new IOException("unreachable"));
		service.setPlaylist(podcast13877());
		send(AudioService.ACTION_PLAY, 0);

		// The message joins a fixed prefix with the title of the track that failed.
		assertEquals("Unable to play First episode",
				broadcasts.last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isStopped());
	}

	@Test
	public void playOfAnUnknownPlaylistPlaysOnceItsManagerLoadsIt() throws Exception {
		Playlist saved = podcast13877();
		// The playlist is written to a file and never given to the service, so the service knows
		// it only by its id.
		new Playlist.PlaylistLoader(saved).write(app(), "Podcast13877_playlist.json");

		Intent play = new Intent(AudioService.ACTION_PLAY, null, app(), AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app(), 7,
				Podcast13877_PlaylistManager.createLoadIntent(app(), "Podcast13877_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		idle();
		// Without the playlist the service waits in Preparing until the manager has run.
		assertTrue(service.isPreparing());

		// Runs the manager with the intent it was started with. After that the service holds the
		// same playlist and plays track 1.
		handle(Podcast13877_PlaylistManager.class, nextStarted(Podcast13877_PlaylistManager.class));
		assertTrue(service.isPlaying());
		assertTrue(saved.isSamePlaylist(service.getPlaylist()));
		assertEquals(TWO, service.getCurrentItem().uri);
	}
}
