/*
 * Builds one Robolectric world for screen tests. The constructor clears shared state, runs
 * AsyncTasks on the calling thread, starts the podcast host, creates the cache and audio services
 * and registers their binders. drive then delivers each started service intent in turn. The row
 * helpers lay out a list so its rows and context menus can be used. Build the harness before any
 * screen starts, so that its binds find the registered binders.
 */
package com.mivorio.dev476632.app493617;

import static com.mivorio.dev476632.app493617.ServiceTestSupport.app;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the system's part around the screens under Robolectric: the audio and cache services run
 * and can be bound, every started service gets its intents, AsyncTasks run at once, and the
 * stand-in podcast host serves the feed.
 */
final class AppHarness {
	final AudioCacheService cache;
	final AudioService audio;
	final List<Intent> started = new ArrayList<>();

	AppHarness() throws Exception {
		ServiceTestSupport.reset();
		// The current playlists are static, so without clearing them a playlist from an earlier
		// test would carry over.
		ServiceTestSupport.clearStatic(Podcast13875_PlaylistManager.class, "currentPlaylist");
		ServiceTestSupport.clearStatic(Podcast13877_PlaylistManager.class, "currentPlaylist");
		// Runs each AsyncTask's background work on the thread that executes it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PodcastHost.start();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// A bind with one of these actions reaches this very instance, the one the tests inspect.
		bindable(AudioCacheService.class, cache.onBind(null), AudioCacheService.ACTION_START);
		audio = Robolectric.buildService(AudioService.class).create().get();
		bindable(AudioService.class, audio.onBind(null), AudioService.ACTION_START, AudioService.ACTION_PLAY);
	}

	// bindService with an intent of one of the actions connects to the binder.
	private static void bindable(Class<?> service, IBinder binder, String... actions) {
		for (String action : actions) {
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app(), service),
					new ComponentName(app(), service), binder);
		}
	}

	// Lets MediaPlayer load the uri, a one-minute track.
	static void playable(String uri) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	// Hands every started service its intent, until nothing more is started.
	void drive() throws Exception {
		// Idling first runs posted main-thread work, which may itself start services.
		idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			started.add(intent);
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioCacheService.class) {
				// The start id is the number of intents delivered so far, so each call gets a new,
				// rising id.
				cache.onStartCommand(intent, 0, started.size());
			} else if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, started.size());
			} else {
				// Any other started service is treated as an IntentService; an intent for another
				// kind of service fails the cast.
				ServiceTestSupport.handle(type.asSubclass(IntentService.class), intent);
			}
			// Handling one intent can start more, so the loop runs until none is left.
			idle();
		}
	}

	boolean wasStarted(String action) {
		for (Intent intent : started) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	// Taps a list's repeat button three times: one track, all tracks, then off again.
	void assertRepeatButtonCycles(Activity list) {
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			list.findViewById(R.id.indicator_repeat).performClick();
			org.junit.Assert.assertEquals(mode, audio.getPlaylist().repeatMode);
		}
	}

	// The list row at the position, laid out in a 720 px wide list.
	static View row(Activity screen, int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying out makes the RecyclerView bind view holders. A row outside the
		// 1000 px height has none, and findViewHolderForAdapterPosition then returns null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 720, 1000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	// The text a view of the row shows; "" when it is hidden.
	static String rowText(Activity screen, int position, int id) {
		TextView text = (TextView) row(screen, position).findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	// Long-presses the row, picks the titled item of its context menu and lets the services work.
	void select(Activity screen, int position, String title) throws Exception {
		android.view.MenuItem item = item(contextMenu(row(screen, position)), title);
		if (item == null) {
			throw new AssertionError("no " + title + " in the menu of row " + position);
		}
		screen.onContextItemSelected(item);
		drive();
	}

	// The context menu a long press on the view opens.
	static ContextMenuBuilder contextMenu(View view) {
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		view.createContextMenu(menu);
		return menu;
	}

	static android.view.MenuItem item(ContextMenuBuilder menu, CharSequence title) {
		for (int i = 0; i < menu.size(); i++) {
			// The match uses equals on the given title, so a String matches only a title that is a
			// String with the same text.
			if (title.equals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}
}
