/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. In onStart the screen binds to AudioService for playback and to
 * AudioCacheService for downloaded files and saved positions. It also registers local broadcast
 * receivers for player, downloader and cache events, and onStop undoes all of it. showTrack fills
 * the views for trackIndex. The service connections and receivers then keep the status text, seek
 * bar, play/pause buttons and menu items in step with what the services report. Saved positions
 * live in the cache service per track uri, so a track reopened later resumes from its last seek
 * bar position.
 */
package com.mivorio.dev476632.app493617;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast13877_Episode extends MivorioActivity
{
	/**
	 * Shared by every instance of the screen. When false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items, and the context menu leaves out its download-and-play and download
	 * entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Static, so one checker serves all instances; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Comes from Podcast13877_PlaylistManager, or from the bound service when no playlist is set
	 * yet. When the service holds the same playlist, its instance replaces this one so both share
	 * the current index.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen; -1 means none. It is restored from the saved
	 * "Track" value in onCreate and otherwise changes only inside showTrack, after the item at the
	 * new index is found.
	 */
	private int trackIndex = -1;
	private boolean showShare = true;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView statusView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ProgressBar downloadProgress;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioService audioService;
	private AudioCacheService audioCache;
	/**
	 * Replaced in onStart by the preference value; the play button and the context Play entry use
	 * it, while the context Stream entry forces STREAM.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	/**
	 * audioBound means the connection has delivered a service; audioBindRequested means
	 * bindService was called. onStart binds only when both are false, so a second onStart before
	 * the connection arrives does not bind twice.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	/**
	 * Same pairing for the cache service: bound after connection, binding from the bindService
	 * call until onStop clears both.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * Filled once in onCreate and used to label the analytics event sent by showTrack.
	 */
	int podcastId = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int text)
	{
		// -1 means no swatch color, so the controls and header keep their existing backgrounds and
		// only the text tint is applied.
		if(bg != -1)
		{
			toolbarColor = bg;
			// The controls bar and episode header are painted to match the toolbar; either view
			// may be absent, hence the null checks.
			LinearLayout layout = findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);

			layout = findViewById(R.id.episode_header);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(text);
	}

	/**
	 * Last toolbar background from the swatch; stays 0 until a swatch color other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Tint used for icons and text until a swatch or theme color replaces it.
	 */
	private int tintColor = -536870913;

	private void applyToolbarColor(int textColor)
	{
		// -1 asks for the theme's toolbar color instead. If the theme attribute does not resolve
		// (res is 0), tintColor keeps its previous value and that value is applied below.
		if(textColor == -1)
		{
			int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(res != 0)
			{
				textColor = ThemeUtils.getColorValue(ThemeUtils.resolveColor(this, res));
				tintColor = textColor;
			}
		}
		else
		{
			tintColor = textColor;
		}

		// SRC_IN keeps each icon's shape and alpha but replaces its pixels with tintColor, so both
		// play and pause icons match the text color.
		ImageView iconView = findViewById(R.id.play);
		if(iconView != null)
			iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		iconView = findViewById(R.id.pause);
		if(iconView != null)
			iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		// Every text view on the controls bar and header gets the same tint, including the date
		// and "x of y" track text set in showTrack.
		TextView textView = findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(tintColor);

		textView = findViewById(R.id.status_text);
		if(textView != null)
			textView.setTextColor(tintColor);

		textView = findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(tintColor);

		textView = findViewById(R.id.track_text);
		if(textView != null)
			textView.setTextColor(tintColor);

		textView = findViewById(R.id.date_text);
		if(textView != null)
			textView.setTextColor(tintColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast13877_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key; the result decides whether the
		// parent screen can be reached.
		return parentChecker.isAllowed(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Attached to the play button and, while nothing plays, to the whole buttons area, so a tap
	 * anywhere there starts playback in the preferred mode.
	 */
	private class PlayClickListener
			implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playerMode);

			// Analytics
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast13877");
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Attached to the pause button and, while playing, to the buttons area; pausePlayback does
	 * nothing unless this track is the one loaded in the service.
	 */
	private class PauseClickListener
			implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast13877_activity_title);

		// Replaces the music_controls stub with the episode_controls layout. With NO_ID the
		// inflated root keeps whatever id that layout gives it.
		ViewStub stub = findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if(stubView == null)
				stub.setVisibility(View.GONE);
		}

		// Long-pressing the play button, pause button or buttons area opens the menu built in
		// onCreateContextMenu.
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

		// Get the app ID
		if(podcastId == -1)
			podcastId = AppIds.getAppLabelId(this, "com.mivorio.dev476632.app493617.Podcast13877");

		// Restores the track index saved by onSaveInstanceState; -1 is stored when no track was
		// shown.
		if(savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if(playlist != null)
			{
				if(trackIndex != -1)
					showTrack(trackIndex);
			}
		}

		if(playlist != null)
		{
			if(trackIndex == -1)
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					// The caller passes the episode position in TRACK_INDEX; -1 or an index with
					// no item makes showTrack return without changing the screen.
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast13877_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
				}
			}
		}

		// Prepare the ad layout...
		findViewById(R.id.contentAdLayout);
		AdManager.loadBanner();

		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the tint from the theme until a swatch color arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			// Replaces the stored intent so that a later onStart reads the new TRACK_INDEX rather
			// than the old one.
			setIntent(intent);

			// The manager's playlist replaces the current one only when it has one; an index of -1
			// keeps the episode already shown.
			Playlist p = Podcast13877_PlaylistManager.getCurrentPlaylist();
			if(p != null)
				playlist = p;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if(index != -1)
				showTrack(index);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Order matters: playlist and track first, then preferences and binding, then receivers,
		// and updateProgress last so it sees all of them.
		if(playlist == null)
			playlist = Podcast13877_PlaylistManager.getCurrentPlaylist();

		if(playlist != null)
		{
			// A track already shown, or restored from saved state, takes priority over the intent
			// extra, so returning to the screen keeps the user's episode.
			if(trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
						showTrack(index);
				}
			}
		}

		// Load preferences
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The connection arrives later on the main thread. Until then audioService stays null and
		// every method that needs it takes its no-service path.
		if(!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app493617.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value this screen sets on the service in startPlayback and
			// checks in STATE_CHANGED broadcasts.
			intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so unbinding in onStop does not by itself
		// end it. BIND_IMPORTANT raises its priority while the screen is bound.
		if(!audioCacheBound && !audioCacheBinding)
		{
			audioCacheBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(audioCacheBound)
		{
			if(audioCache != null)
			{
				audioCache.changeFile("audio_cache.dat");
				audioCache.loadAndMerge("Podcast13877_cache.dat");
			}
		}

		// Register for audio service broadcasts
		if(audioReceiver == null)
		{
			// Local broadcasts only reach receivers in this process; STATE_CHANGED,
			// POSITION_CHANGED, TRACK_CHANGED and ERROR are handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app493617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app493617.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app493617.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app493617.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Register for downloader broadcasts
		if(downloaderReceiver == null)
		{
			// Download progress, cancel and error events drive the status text and progress bar
			// for the displayed track.
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Register for audio cache broadcasts
		if(audioCacheReceiver == null)
		{
			// Cache events cover loading of the cache files, download state, deletion and status
			// changes for single uris.
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// On a first start the service is not connected yet, so this returns early;
		// onServiceConnected calls updateProgress again once audioService is set.
		updateProgress();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Prepare the ad layout...
		findViewById(R.id.contentAdLayout);
		AdManager.loadBanner();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Runs before audioCache is set to null below, so the cache held at this point is the one
		// handed over for saving.
		AudioCacheService.requestSave(this, audioCache);

		// A bind still waiting for its connection is undone as well.
		if(audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if(audioCacheBound || audioCacheBinding)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCache = null;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Both views are looked up again on next use; progressUpdater also checks seekBar, so a
		// pending run after onStop does nothing.
		statusView = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept in fields so updateGotoTrackItem and updateMenuItems can change their
		// visibility later without rebuilding the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// showShare is true by default, so share is shown as an action with its icon; when false
		// the item is removed from the menu.
		if(showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoTrackItem != null)
		{
			// Visible only when the service holds this playlist, the playlist has a current index
			// and it differs from the episode on screen. Example: service on index 3 while the
			// screen shows index 1 makes it visible.
			if(playlist != null && audioService != null)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrent && (current != -1) && (current != trackIndex));
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// Download-related items need the feature flag, a bound cache and a playlist; otherwise
		// all three are hidden.
		if(downloadEnabled && audioCache != null && playlist != null)
		{
			String url = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// A track counts as downloadable only if it has a remote source and no cached copy.
			// Download then also needs an idle cache state, and cancel needs QUEUED or
			// DOWNLOADING.
			boolean canDownloadTrack = item != null && item.hasRemoteSource() && !audioCache.isDownloaded(url);
			if(downloadItem != null)
				downloadItem.setVisible(canDownloadTrack && isDownloadable(url));
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownloadTrack && isQueuedOrDownloading(url));
			if(deleteItem != null)
				deleteItem.setVisible(item != null && item.hasRemoteSource() && audioCache.isDownloaded(url));
		}
		else
		{
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		Intent intent;
		switch(item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.goto_current_track:
			{
				int resStr;
				// Jumps to the playlist's current index. A playlist with no current index (-1)
				// shows no_current_track, and no playlist shows error_no_playlist, both as long
				// toasts.
				if(playlist != null)
				{
					int current = playlist.getCurrentIndex();
					if(current != -1)
					{
						showTrack(current);
						return true;
					}
					resStr = R.string.no_current_track;
				}
				else
				{
					resStr = R.string.error_no_playlist;
				}

				Toast.makeText(this, resStr, Toast.LENGTH_LONG).show();
			}
			return true;

			case R.id.share:
			{
				// Name of the app/feed
				String title = getTitle().toString();

				// Name of the track and possibly host name
				String trackTitle = "";
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						trackTitle = audioItem.title;
						String hostName = audioItem.author;
						String guestName = audioItem.artist;
						String trackDate = audioItem.dateText;

						boolean hasHostName = hostName != null && hostName.length() > 0;
						boolean hasGuestName = guestName != null && guestName.length() > 0;
						boolean hasTrackDate = trackDate != null && trackDate.length() > 0;

						// Builds the parenthesised part from host, guest and parsed date, in that
						// order and comma separated. Example: title "Ep 5", host "Ann", guest "Bo"
						// and a parsable date give "Ep 5 (Ann, Bo, <short date>)". A date that
						// does not parse is dropped, but the brackets remain.
						if(hasHostName || hasGuestName || hasTrackDate)
						{
							trackTitle += " (";
							if(hasHostName)
							{
								trackTitle += hostName;
								if(hasGuestName)
								{
									trackTitle += ", " + guestName;
								}

								if(hasTrackDate)
								{
									Date date = DateParser.parse(trackDate);
									if(date != null)
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(hasGuestName)
							{
								trackTitle += guestName;
								if(hasTrackDate)
								{
									Date date = DateParser.parse(trackDate);
									if(date != null)
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(hasTrackDate)
							{
								Date date = DateParser.parse(trackDate);
								if(date != null)
									trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							trackTitle += ")";
						}

						// The item's uri is appended after a space, so the shared text carries the
						// link.
						trackTitle += " ";
						trackTitle += audioItem.uri;
					}

					// With a playlist but no item at trackIndex, trackTitle is still empty here,
					// so the shared text is built from an empty title.
					title = trackTitle;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
			}
			return true;

			case R.id.stop:
			{
				// STOP goes to the service only when it holds this playlist, so the menu cannot
				// stop another screen's playback.
				if(isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev476632.app493617.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;

			case R.id.rewind:
			{
				if(isPlaylistActive())
				{
					// Seeks the service to the start of whatever it is playing in this playlist.
					audioService.seekTo(0);

					// Resets the saved position of the playlist's current item, which can differ
					// from the episode on screen.
					if(audioCache != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
							audioCache.setProgress(audioItem.uri, 0);
					}

					// The seek bar and time text reset only when the displayed track is the one
					// loaded in the service.
					if(getSeekBar() != null)
					{
						if(isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
			}
			return true;

			case R.id.download:
			{
				// A bound cache is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
				// false starts the cache service to do the same.
				if(audioCache != null)
				{
					audioCache.downloadFile(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;

			case R.id.cancel_download:
			{
				// Cancel has no intent fallback: without a bound cache the tap does nothing.
				if(audioCache != null)
					audioCache.cancelDownload(getCurrentFileUrl());
			}
			return true;

			case R.id.delete:
			{
				// Delete works with or without a bound cache; the unbound path sends DELETE to the
				// service with the uri.
				if(audioCache != null)
				{
					audioCache.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The item ids 11 to 19 added below are the ones onContextItemSelected switches on.
		if(menu == null) return;

		// Set the menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache or a playlist the menu has only its header title.
		if(audioCache != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// The first branch covers remote tracks with no cached copy; the else branch covers
			// local, asset, stream-only and already downloaded tracks.
			if(item != null && item.hasRemoteSource() && !audioCache.isDownloaded(getCurrentFileUrl()))
			{
				if(downloadEnabled && isDownloadable(getCurrentFileUrl()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if(isQueuedOrDownloading(getCurrentFileUrl()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Stream is offered only when the cache reports a state outside the five listed
				// below. Example: NONE or QUEUED adds the Stream entry, while DOWNLOADING hides
				// it.
				boolean canStreamDifferently = true;
				String url = getCurrentFileUrl();
				if(audioCache != null)
				{
					CacheItem.CacheState state = audioCache.getState(url);
					if(state == CacheItem.CacheState.STREAMING
							|| state == CacheItem.CacheState.DOWNLOADING
							|| state == CacheItem.CacheState.DOWNLOADED
							|| state == CacheItem.CacheState.PLAYING
							|| state == CacheItem.CacheState.PAUSED)
						canStreamDifferently = false;
				}
				else
				{
					canStreamDifferently = false;
				}
				if(canStreamDifferently)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// isCurrentPlaying is true only when audioService is set, so the calls after &&
				// reach a non-null service.
				if(isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no service, isCurrentPlaying is false, so the condition short-circuits
				// before audioService is used and Play is always offered.
				if(audioService == null)
				{
					if(!isCurrentPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if(!isCurrentPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if(isCurrentPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Show rewind menu
			if(seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Show delete menu
			if(audioCache.isDownloaded(getCurrentFileUrl()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Skips an id that is already in the menu, so calling it twice for one id adds one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int labelId)
	{
		if(menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, labelId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch(item.getItemId())
		{
			// Case numbers match the ids added in onCreateContextMenu; any other id goes to the
			// superclass.
			case 11: // Download and play
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// A fresh request code keeps this PendingIntent from being matched with
						// one created earlier for another track.
						int requestCode = RequestCodes.next();

						// Create an intent for retrieving the track
						PendingIntent pendingIntent = Podcast13877.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						if(audioCache != null)
						{
							audioCache.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
						}
						else
						{
							// Without a bound cache the same request goes to the service as a
							// DOWNLOAD intent with AUTOPLAY true and the PendingIntent to run when
							// done.
							intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(intent);
						}

						// Analytics
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast13877");
					}
				}
			}
			return true;

			case 12: // Download
			{
				if(audioCache != null)
				{
					audioCache.downloadFile(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;

			case 13: // Cancel download
			{
				if(audioCache != null)
					audioCache.cancelDownload(getCurrentFileUrl());
			}
			return true;

			case 14: // Stream
			{
				// Streams even when the preference asks for download-first playback.
				startPlayback(PlaybackMode.STREAM);

				// Analytics
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast13877");
			}
			return true;

			case 15: // Play
			{
				startPlayback(playerMode);

				// Analytics
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast13877");
			}
			return true;

			case 16: // Pause
			{
				// Pause applies only when the displayed track is the one loaded in the service.
				if(isCurrentPlaying())
					pausePlayback();
			}
			return true;

			case 17: // Stop
			{
				if(isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev476632.app493617.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
			return true;

			case 18: // Rewind
			{
				// Same steps as the rewind option: service to zero, saved position of the
				// playlist's current item to zero, seek bar only for the loaded track.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);

					if(audioCache != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
							audioCache.setProgress(audioItem.uri, 0);
					}

					if(getSeekBar() != null)
					{
						if(isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
			}
			return true;

			case 19: // Delete
			{
				if(audioCache != null)
				{
					audioCache.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
			}
			return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * False when the cache is unbound; true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String url)
	{
		boolean queued = false;

		if(audioCache != null)
		{
			CacheItem.CacheState state = audioCache.getState(url);
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
				queued = true;
		}

		return queued;
	}

	/**
	 * True for every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including NONE;
	 * always false without a bound cache.
	 */
	private boolean isDownloadable(String url)
	{
		boolean downloadable = false;

		if(audioCache != null)
		{
			CacheItem.CacheState state = audioCache.getState(url);
			if(state != CacheItem.CacheState.QUEUED &&
			   state != CacheItem.CacheState.DOWNLOADING &&
			   state != CacheItem.CacheState.DOWNLOADED &&
			   state != CacheItem.CacheState.PLAYING)
				downloadable = true;
		}

		return downloadable;
	}

	private boolean isDownloading(String url)
	{
		boolean downloading = false;

		if(audioCache != null)
		{
			CacheItem.CacheState state = audioCache.getState(url);
			if(state == CacheItem.CacheState.DOWNLOADING)
				downloading = true;
		}

		return downloading;
	}

	/**
	 * Returns NONE when the cache is unbound, which showTrack treats as not downloading.
	 */
	private CacheItem.CacheState getCacheState(String url)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if(audioCache != null)
		{
			state = audioCache.getState(url);
		}
		return state;
	}

	/**
	 * Compares with the playlist's own current index, not with the service's index.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * A null or empty url never matches, so a missing extra cannot match the empty url used when
	 * no track is shown.
	 */
	private boolean isCurrentFile(String url)
	{
		return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
	}

	/**
	 * Despite the name, this is also true while paused or stopped: it only means the service holds
	 * this playlist and its index equals trackIndex.
	 */
	private boolean isCurrentPlaying()
	{
		if(audioService == null)
			return false;

		boolean playlistActive = isPlaylistActive();
		return playlistActive && audioService.currentIndex == trackIndex;
	}

	private boolean isPlaylistActive()
	{
		boolean playlistActive = false;
		if(audioService != null && playlist != null)
			playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
		return playlistActive;
	}

	private void pausePlayback()
	{
		if(isCurrentPlaying())
		{
			// The cache state is set to PAUSED before the PAUSE intent, so the status shown later
			// does not wait for the service.
			if(audioCache != null)
				audioCache.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);

			startService(new Intent("com.mivorio.dev476632.app493617.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private void startPlayback(PlaybackMode playerMode)
	{
		// Nothing happens without a playlist or for an index the playlist rejects.
		if(playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// With no connected service the playlist is not pushed here. The PLAY intent still starts
		// the service, and onServiceConnected pushes this playlist if the service has none or is
		// idle.
		if(audioService != null)
		{
			// Put the playlist on the audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setUiAttached(true);
		}

		Intent intent;
		AudioItem item = playlist.getItem(trackIndex);
		if(item != null)
		{
			int seekTo;
			// Local, asset and stream-only items play at once; only remote, non-stream-only items
			// go through the cache below.
			if(item.isLocal() || item.isAsset() || item.isStreamOnly())
			{
				intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);

				// Starts from the seek bar position and stores it as the saved progress, so
				// reopening the episode restores the same spot.
				seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev476632.app493617.extra.SEEK_TO", seekTo);
				if(audioCache != null)
					audioCache.setProgress(item.uri, seekTo);

				// Set status to playing
				setStatus(CacheItem.CacheState.PLAYING);

				startAudioService(intent);
			}
			else if(!item.isStreamOnly() && item.hasRemoteSource())
			{
				if(audioCache != null)
				{
					// Play the cached file if we have it
					if(audioCache.isDownloaded(item.uri))
					{
						intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);

						// Seek to the current seek bar position
						seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev476632.app493617.extra.SEEK_TO", seekTo);
						audioCache.setProgress(item.uri, seekTo);

						// Set status to playing
						CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
						if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
							if(audioService.isStreaming())
								state = CacheItem.CacheState.STREAMING;
						setStatus(state);

						startAudioService(intent);
					}
					else
					{
						// Without a cached copy, STREAM mode plays from the network at the seek
						// bar position.
						if(playerMode == PlaybackMode.STREAM)
						{
							intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);

							seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev476632.app493617.extra.SEEK_TO", seekTo);
							audioCache.setProgress(item.uri, seekTo);

							CacheItem.CacheState state = CacheItem.CacheState.STREAMING;

							// The reverse of the cached case: the status shows PLAYING if the
							// service already plays this file from the cache.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
								if(audioService.isPlayingFromCache())
									state = CacheItem.CacheState.PLAYING;

							// Otherwise, just start streaming
							setStatus(state);

							startAudioService(intent);
						}
						else
						{
							// Download the file first
							String url = item.uri;
							// Download-first mode. When the cache state rules out a download
							// (queued, downloading, downloaded or playing), nothing happens and no
							// message is shown.
							if(isDownloadable(url))
							{
								if(url != null && url.length() > 0)
								{
									// Stops with a toast when storage is unavailable, before any
									// progress is stored or a download starts.
									boolean canDownloadFile = CachePolicy.isStorageAvailable();
									if(!canDownloadFile)
									{
										// Issue error message and cancel
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										return;
									}

									// Save the position where we will start
									int currentPosition = getSeekPosition();
									audioCache.setProgress(item.uri, currentPosition);

									// The PendingIntent asks the cache to start playback of this
									// track once the file is in; a false result means the download
									// did not start.
									boolean rc = audioCache.startDownload(url, false, true, Podcast13877.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
									if(!rc)
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
				else
				{
					// Unable to access the cache
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar. Its units follow the seek bar's max; showTrack sets
	 * that max to duration * 1000, so a 240 s episode gives a max of 240000.
	 */
	private int getSeekPosition()
	{
		int seekTo = 0;
		if(getSeekBar() != null)
		{
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if(buttonsView != null)
		{
			// The whole buttons area acts as a toggle: pause while playing, play otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		// Exactly one of the two buttons is visible at a time.
		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * The seek bar is looked up only when the field is null; onStop clears it and updateProgress
	 * looks it up again.
	 */
	private SeekBar getSeekBar()
	{
		if(seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	private void setTotalTimeText(String text)
	{
		if(timeTotalView == null)
			timeTotalView = findViewById(R.id.time_total);
		if(timeTotalView != null)
			timeTotalView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if(timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setStatusText(String text)
	{
		if(statusView == null)
			statusView = findViewById(R.id.status_text);
		if(statusView != null)
		{
			statusView.setText(text);
		}
	}

	/**
	 * The text comes from the state's own getDisplayText, except for STOPPED and READY, which
	 * clear the status line.
	 */
	private void setStatus(CacheItem.CacheState state)
	{
		if(statusView == null)
			statusView = findViewById(R.id.status_text);
		if(statusView != null)
		{
			// Turn off status text for stopped and ready states
			if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusView.setText("");
			else
				statusView.setText(state.getDisplayText(this));
		}
	}

	/**
	 * The progress view is looked up lazily and may be missing from the layout.
	 */
	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private String getCurrentFileUrl()
	{
		// An empty string is returned when there is no playlist or no item at trackIndex; callers
		// compare urls with equals, so it matches only another empty string.
		String url = "";
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				url = item.uri;
		}
		return url;
	}

	private void resetSeekBar()
	{
		if(getSeekBar() != null)
			seekBar.setProgress(0);
		// The time text resets even when there is no seek bar.
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing while the cache is unbound; the cache connection calls it again once bound.
	 */
	private void updateStatus(String url)
	{
		if(audioCache != null)
		{
			CacheItem.CacheState state = audioCache.getState(url);
			setStatus(state);
		}
	}

	private void restoreProgress(String url)
	{
		if(audioCache != null)
		{
			int progress = audioCache.getProgress(url);
			// Only a positive saved position is applied; 0 leaves the seek bar and time text as
			// they were.
			if(progress > 0)
			{
				if(getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * The cache state wins unless it is NONE or the cache is unbound. Example: DOWNLOADED stays
	 * DOWNLOADED, while NONE with default PLAYING gives PLAYING.
	 */
	private CacheItem.CacheState cacheStateOr(String url, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if(audioCache != null)
			state = audioCache.getState(url);
		if(state == CacheItem.CacheState.NONE)
			state = defaultState;
		return state;
	}

	private void showTrack(int index)
	{
		// Returns before touching trackIndex, so an invalid index leaves the current episode and
		// views unchanged.
		if(playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(index);
		if(audioItem == null)
			return;

		trackIndex = index;

		String trackTitle = audioItem.title;
		String trackDescription = audioItem.description;

		String trackDateText = "";
		if(audioItem.dateText != null && audioItem.dateText.length() > 0)
		{
			// A parsable date becomes an abbreviated relative span against the current time, in
			// minutes granularity; a date that does not parse is shown as its raw text.
			Date date = DateParser.parse(audioItem.dateText);
			Date currentTime = new Date();
			if(date != null)
			{
				trackDateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				trackDateText = audioItem.dateText;
			}
		}

		TextView titleView = findViewById(R.id.title_text);
		if(titleView != null)
		{
			titleView.setText(trackTitle);
		}

		TextView textView = findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null)
		{
			// Shows a one-based position. Example: index 0 in a playlist of 12 passes 1 and 12 to
			// the x_of_y string.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = findViewById(R.id.date_text);
		if(trackDateText != null && trackDateText.length() > 0)
		{
			if(textView != null)
			{
				textView.setText(trackDateText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = findViewById(R.id.description_text);
		if(textView != null)
		{
			// A null description shows the no_description string instead.
			textView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));
		}

		// Artist info
		TextView artistHeadingView = findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistNameView = findViewById(R.id.artist_text);
		String artistName = "";
		if(artistName.length() > 0)
		{
			if(artistHeadingView != null)
				artistHeadingView.setVisibility(View.VISIBLE);
			if(artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);
			if(artistNameView != null)
			{
				artistNameView.setText(artistName);
				artistNameView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeadingView != null)
				artistHeadingView.setVisibility(View.GONE);
			if(artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			if(artistNameView != null)
				artistNameView.setVisibility(View.GONE);
		}

		// Status comes first. The download bar is hidden unless the cache reports DOWNLOADING,
		// then the saved position is restored.
		updateStatus(audioItem.uri);
		if(getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		restoreProgress(audioItem.uri);

		// The item duration is in seconds; 1800 gives a total text from formatDuration and a seek
		// bar max of 1800000. A duration of 0 or less leaves both as they were.
		if(audioItem.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
			if(getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}

		// Menu items and play state are updated after the views, since both depend on the new
		// trackIndex.
		updateGotoTrackItem();
		updateMenuItems();
		syncWithService();

		// Analytics
		getActivityTitleForAnalytics();
		// The category names the podcast by the label looked up for podcastId; the event label is
		// the track title.
		Analytics.trackEvent("Podcast (" + AppIds.getLabel(this, podcastId) + ")", "Show Track", trackTitle);
	}

	/**
	 * Applies the service's current playback state the way a STATE_CHANGED broadcast would, but
	 * without checking that the service holds this track.
	 */
	private void syncWithService()
	{
		if(audioService == null)
			return;

		updatePlayPauseButtons(audioService.isPlaying());

		// Change buttons...
		AudioService.PlaybackState state = audioService.getPlaybackState();
		CacheItem.CacheState cacheState;
		// Playing refreshes the seek bar and keeps the time shown; Paused makes the time blink;
		// Stopped resets the seek bar; Preparing shows buffering only for an uncached remote
		// track.
		if(state == AudioService.PlaybackState.Playing)
		{
			updateProgress();
			startBlinking();
			cacheState = cacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
			setStatus(cacheState);

		}
		else if(state == AudioService.PlaybackState.Paused)
		{
			stopBlinking();
			cacheState = CacheItem.CacheState.PAUSED;
			setStatus(cacheState);
		}
		else if(state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlinking();
			cacheState = cacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
			setStatus(cacheState);
		}
		else if(state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();
			if(playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null)
				{
					// Update status if not cached
					if(item.hasRemoteSource() && (audioCache == null || !audioCache.isDownloaded(item.uri)))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void updateProgress()
	{
		// The field is replaced on every call. With no seek bar or no service, the method returns
		// before setting the listener or the buttons.
		seekBar = findViewById(R.id.seekbar);
		if(seekBar == null)
			return;

		if(audioService == null)
			return;

		// The service must hold this playlist and be on the displayed index for its position to be
		// shown here.
		boolean isCurrentAndActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
									 && audioService.currentIndex == trackIndex;

		// Selected track is loaded in the player
		if(audioService.isPrepared() && isCurrentAndActive)
		{
			// The max comes from the service duration here, replacing the value showTrack derived
			// from the item.
			int duration = audioService.getDuration();
			seekBar.setMax(duration);

			int position = audioService.getPosition();
			if(position > 0)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			duration = audioService.getDuration();
			String durationText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
			setTotalTimeText(durationText);

			// Starts the once-a-second progressUpdater loop only while playing.
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			// Different or inactive track
			AudioItem item = null;
			if(playlist != null)
				item = playlist.getItem(trackIndex);
			if(audioCache != null && item != null)
			{
				int position = audioCache.getProgress(item.uri);
				if(position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
			{
				// Without a cache or item only the bar resets; the time text keeps its previous
				// value.
				seekBar.setProgress(0);
			}
		}

		// A new listener replaces the old one on each call, so only one is active.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
			{
				// fromTouch is true only for user drags, so the programmatic setProgress calls
				// from the updater and receivers do not seek the service.
				if(fromTouch && audioService != null)
				{
					boolean isCurrentAndActive = playlist != null
												 && playlist.isSamePlaylist(audioService.getPlaylist())
												 && audioService.currentIndex == trackIndex;

					// The service seeks only when it holds this track; otherwise the position is
					// just stored and startPlayback later begins from it.
					if(isCurrentAndActive)
						audioService.seekTo(progress);

					setCurrentTimeText(TimeFormatter.formatTime(progress));

					if(audioCache != null)
					{
						audioCache.setProgress(getCurrentFileUrl(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// The pause button shows only when the service plays this exact track.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentAndActive);
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends once seekBar is cleared, the service is gone, or it is neither playing
			// nor paused.
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrentAndActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
											 && audioService.currentIndex == trackIndex;
				if(isCurrentAndActive)
				{
					int position = audioService.getPosition();
					if(position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Reschedules only while playing, so a paused track gets one last update and the
				// loop stops until updateProgress starts it again.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void startAudioService(Intent intent)
	{
		// Starts the service before binding, so it keeps running after this screen unbinds.
		startService(intent);
		if(!audioBound)
		{
			// When not bound yet, the bind is recorded so onStart does not bind again;
			// onServiceConnected then refreshes the progress.
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateProgress();
		}
	}

	/**
	 * blinkRunner flips the current time's visibility on each run. The screen calls stopBlinking
	 * on pause, which starts the blinking, and startBlinking otherwise, which ends it and, once
	 * timeCurrentView has been looked up, leaves the time visible.
	 */
	private boolean blinkOn;

	private Runnable blinkRunner = new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				// blinkOn is flipped only after a visible change, so successive runs alternate
				// visible and invisible.
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	};

	private RepeatingTask blinkController = new RepeatingTask(blinkRunner);

	private void stopBlinking()
	{
		if(blinkController != null)
			blinkController.start();
	}

	private void startBlinking()
	{
		if(blinkController != null && timeCurrentView != null)
		{
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to AudioService, cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// If the binder's reference yields no service, the method returns without marking the
			// service bound.
			audioService = (AudioService) binder.serviceReference.get();
			if(audioService == null)
				return;
			audioBound = true;

			// Use the playlist that is already present...
			updateProgress();
			if(playlist != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				if(newPlaylist != null && newPlaylist.size() != 0)
				{
					// The same playlist on the service replaces the local instance, so its current
					// index matches the service.
					if(playlist.isSamePlaylist(newPlaylist))
					{
						playlist = newPlaylist;
					}
					else
					{
						// Another playlist is replaced only when the service is not preparing,
						// playing or paused, so other playback is never interrupted.
						if(newPlaylist.playbackState != AudioService.PlaybackState.Preparing
						   && newPlaylist.playbackState != AudioService.PlaybackState.Playing
						   && newPlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					// An empty or missing service playlist always gets this screen's playlist and
					// player type 2.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto item depends on the service, so the menu is rebuilt once connected.
				supportInvalidateOptionsMenu();

				// Check if we are paused and this track is the selected one
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if(item != null && item.isSameItem(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// With no local playlist, the service's playlist is adopted only for player type 2
				// and when this activity's class name equals activityClassName or contains
				// activityClassFragment. The track then shown is the service's current index.
				Playlist newPlaylist = audioService.getPlaylist();
				if(newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activityName = Podcast13877_Episode.this.getClass().getName();
					if(activityName.equals(newPlaylist.activityClassName)
					   || activityName.contains(newPlaylist.activityClassFragment))
					{
						playlist = newPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// audioBindRequested stays set here, so onStart does not bind again until onStop
			// clears both flags.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();
			// Marked bound even when the reference yields no instance, so onStart will not bind
			// again in that case.
			audioCacheBound = true;
			if(audioCache != null)
			{
				// The same two files are reloaded in onStart when already bound; the LOADED
				// receiver listens for exactly these names.
				audioCache.changeFile("audio_cache.dat");
				audioCache.loadAndMerge("Podcast13877_cache.dat");

				// Setup the UI
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						updateStatus(audioItem.uri);
						// When the service holds this track, updateProgress already shows its live
						// position, so the saved one is applied only otherwise.
						boolean usingServicePosition = false;
						if(audioService != null)
						{
							boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
							boolean isCurrentTrack = audioService.currentIndex == trackIndex;
							if(isCurrentPlaylist && isCurrentTrack)
							{
								usingServicePosition = true;
							}
						}
						if(!usingServicePosition)
						{
							restoreProgress(audioItem.uri);
						}
					}
					// Menu items are refreshed only when a playlist exists; without one the UI is
					// left as is.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;
			audioCache = null;
		}
	};

	private void updateGotoTrackItem()
	{
		if(gotoTrackItem != null)
		{
			boolean itemVisible = gotoTrackItem.isVisible();
			boolean itemVisibleChanged = false;

			// Shown only with a connected service and a shown track, while the service holds this
			// playlist and the playlist's current index differs from trackIndex.
			boolean showGotoTrack = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if(itemVisible != showGotoTrack)
			{
				gotoTrackItem.setVisible(showGotoTrack);
				itemVisibleChanged = true;
			}

			// The menu is rebuilt only when visibility actually changed, so repeated calls cost
			// nothing.
			if(itemVisibleChanged)
				supportInvalidateOptionsMenu();
		}
	}

	private void updateMenuItems()
	{
		// Recomputes the same visibility as onPrepareOptionsMenu, but the cancel item here depends
		// on DOWNLOADING alone rather than QUEUED or DOWNLOADING.
		if(audioCache != null && playlist != null)
		{
			String url = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownloadTrack = item != null && item.hasRemoteSource() && !audioCache.isDownloaded(url);
			boolean invalidate = false;

			if(downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean isDownloadable = canDownloadTrack && isDownloadable(url);
				if(visible != isDownloadable)
				{
					downloadItem.setVisible(isDownloadable);
					invalidate = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean isDownloading = canDownloadTrack && isDownloading(url);
				if(visible != isDownloading)
				{
					cancelDownloadItem.setVisible(isDownloading);
					invalidate = true;
				}
			}

			if(deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean isDownloaded = item != null && item.hasRemoteSource() && audioCache.isDownloaded(url);
				if(visible != isDownloaded)
				{
					deleteItem.setVisible(isDownloaded);
					invalidate = true;
				}
			}

			// One menu rebuild covers any number of changed items.
			if(invalidate)
				supportInvalidateOptionsMenu();
		}
		else
		{
			// With no cache or playlist all three items are hidden, and the menu is rebuilt only
			// if one was visible.
			boolean invalidate = false;

			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}

			if(invalidate)
				supportInvalidateOptionsMenu();
		}
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// State changes apply only for player type 2 and an item matching the playlist's
			// current item, when that current index is the displayed track.
			if("com.mivorio.dev476632.app493617.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				String playbackStateStr = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev476632.app493617.extra.CURRENT_ITEM");
				if(playerType == 2 &&
				   playlist != null &&
				   audioItem != null &&
				   playlist.getCurrentIndex() == trackIndex &&
				   audioItem.isSameItem(playlist.getCurrentItem()))
				{
					// valueOf requires the STATE extra to name a PlaybackState constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					// Change buttons...
					CacheItem.CacheState cacheState;
					if(playbackState == AudioService.PlaybackState.Playing)
					{
						updateProgress();
						startBlinking();
						cacheState = cacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
						setStatus(cacheState);
					}
					else if(playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						cacheState = CacheItem.CacheState.PAUSED;
						setStatus(cacheState);
					}
					else if(playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						cacheState = cacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
						setStatus(cacheState);
					}
					else if(playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if(playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if(item != null)
							{
								// Update status if not cached
								if(item.hasRemoteSource() && (audioCache == null || !audioCache.isDownloaded(item.uri)))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
					// Entering Playing can change which track is current, so the goto item is
					// rechecked.
					if(playbackState == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// A state change for another item or player resets this screen to its idle
					// look.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if("com.mivorio.dev476632.app493617.broadcast.POSITION_CHANGED".equals(intent.getAction()))
			{
				String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILE");
				// Compares the broadcast's FILE extra with the displayed track's uri.
				if(isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.mivorio.dev476632.app493617.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					if(audioCache != null)
					{
						// The saved position follows the service, so leaving and returning shows
						// the latest spot.
						audioCache.setProgress(filename, position);
					}
				}
			}
			else if("com.mivorio.dev476632.app493617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction()))
			{
			}
			else if("com.mivorio.dev476632.app493617.broadcast.TRACK_CHANGED".equals(intent.getAction()))
			{
				// TRACK_CHANGED arrives with the service's new index, and -1 when the extra is
				// missing.
				int index = intent.getIntExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", -1);
				// Follows the service when it moves to another track of this screen's playlist. An
				// index with no item leaves the screen unchanged, because showTrack returns early.
				if(index != trackIndex && isPlaylistActive())
					showTrack(index);
			}
			else if("com.mivorio.dev476632.app493617.broadcast.ERROR".equals(intent.getAction()))
			{
				// Errors are shown only while the service is bound, and they apply to whichever
				// track is displayed.
				if(audioService != null)
				{
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if("com.mivorio.dev476632.app493617.FileDownloader.broadcast.PROGRESS".equals(intent.getAction()))
			{
				String uri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if(uri != null && uri.length() > 0)
				{
					// Only progress for the displayed track's uri changes this screen.
					if (uri.equals(getCurrentFileUrl()))
					{
						long current = intent.getLongExtra("com.mivorio.dev476632.app493617.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev476632.app493617.extra.TOTAL_BYTES", 0);
						// With a known total the text shows bytes of total, and the bar shows
						// progress in units from toProgressUnits. Example: current below total
						// keeps the bar visible; once current reaches total it is hidden.
						if(total > 0)
						{
							setStatusText(TimeFormatter.formatDownloadProgress(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							// Update the download progress meter if there is one...
							int currentUnits = TimeFormatter.toProgressUnits(current);
							int totalUnits = TimeFormatter.toProgressUnits(total);
							if(downloadProgress == null)
								downloadProgress = findViewById(R.id.download_progress);
							if(downloadProgress != null)
							{
								downloadProgress.setMax(totalUnits);
								downloadProgress.setProgress(currentUnits);
								downloadProgress.setVisibility(currentUnits < totalUnits ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							// An unknown total (0) shows only the bytes received so far and leaves
							// the bar untouched.
							setStatusText(TimeFormatter.formatDownloadingBytes(context, current, context.getString(R.string.downloading_x_bytesize)));
						}
						// Each progress event rechecks the menu, which rebuilds it only when a
						// visibility changed.
						updateMenuItems();
					}
				}
			}
			else if("com.mivorio.dev476632.app493617.FileDownloader.broadcast.CANCELLED".equals(intent.getAction()))
			{
				String uri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if(uri != null && uri.length() > 0)
				{
					if(uri.equals(getCurrentFileUrl()))
					{
						// A cancelled download for this track clears the bar and updates the menu
						// to allow a new download.
						setStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if("com.mivorio.dev476632.app493617.FileDownloader.broadcast.ERROR".equals(intent.getAction()))
			{
				String uri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if(uri != null && uri.length() > 0)
				{
					if(uri.equals(getCurrentFileUrl()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE");
						// A non-empty message is shown in the error_message string; otherwise the
						// generic ERROR status text is used.
						if(errorMessage != null && errorMessage.length() > 0)
							setStatusText(context.getString(R.string.error_message, errorMessage));
						else
							setStatus(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if("com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILENAME");
				// Reacts only to the two cache files this screen loads; the cached state of this
				// track may have changed.
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast13877_cache.dat")))
					updateMenuItems();
			}
			else if("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADING".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				// A download starting for this track turns on its cancel item through
				// updateMenuItems.
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
					updateMenuItems();
			}
			else if("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction()) || "com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if(fromUri != null)
				{
					if(fromUri.length() > 0)
					{
						if(fromUri.equals(getCurrentFileUrl()))
						{
							hideDownloadProgress();
							updateMenuItems();
							setStatus(CacheItem.CacheState.DOWNLOADED);
							if(audioCache != null && playlist != null)
							{
								// The service position is stored with the DOWNLOADED state;
								// without a service the position sentinel -1 leads to setting only
								// the state.
								int position = audioService != null ? audioService.getPosition() : -1;
								if(position != -1)
									audioCache.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
								else
									audioCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if("com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if(fromUri != null)
				{
					if(fromUri.length() > 0)
					{
						if(fromUri.equals(getCurrentFileUrl()))
						{
							// Shows the deleted status for 4500 ms, then replaces it with the
							// playing or paused state, or with the cache's state for the track.
							setStatusText(context.getString(R.string.status_deleted));

							if(handler != null)
							{
								handler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										// Playing and paused take priority over the cache state
										// while the service is bound.
										if(audioService != null)
										{
											if(audioService.isPlaying())
												setStatus(CacheItem.CacheState.PLAYING);
											else if(audioService.isPaused())
												setStatus(CacheItem.CacheState.PAUSED);
											else if(audioCache != null)
												setStatus(audioCache.getState(getCurrentFileUrl()));
										}
										else if(audioCache != null)
										{
											setStatus(audioCache.getState(getCurrentFileUrl()));
										}

										// Update the menu/action items
										updateMenuItems();
									}
								}, 4500);
							}

							// The toast appears at once, while the status restore waits for the
							// delayed run.
							Toast.makeText(Podcast13877_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if("com.mivorio.dev476632.app493617.AudioCache.broadcast.CANCELLED".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if(fromUri != null)
				{
					if(fromUri.length() > 0)
					{
						if(fromUri.equals(getCurrentFileUrl()))
						{
							// A cache-side cancel for this track updates the status and menu but
							// leaves the download bar as it is.
							setStatus(CacheItem.CacheState.CANCELLED);

							// Update the menu/action items
							updateMenuItems();
						}
					}
				}
			}
			else if("com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if(fromUri != null)
				{
					if(fromUri.length() > 0)
					{
						if(fromUri.equals(getCurrentFileUrl()))
						{
							String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE");
							if(errorMessage != null && errorMessage.length() > 0)
								setStatusText(context.getString(R.string.error_message, errorMessage));
							else
								setStatus(CacheItem.CacheState.ERROR);

							// Update the menu/action items
							updateMenuItems();
						}
					}
				}
			}
			else if("com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
			{
				// Status changes carry the uri in the FILE extra, not FROM_URI as the other cache
				// events do.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILE");
				if(fromUri != null)
				{
					if(fromUri.length() > 0)
					{
						if(fromUri.equals(getCurrentFileUrl()))
						{
							String statusStr = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.STATUS");
							if(statusStr != null)
							{
								// valueOf requires STATUS to name a CacheState constant.
								CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusStr);
								setStatus(cacheState);

								// Update the menu/action items
								updateMenuItems();
							}
						}
					}
				}
			}
		}
	}
}
