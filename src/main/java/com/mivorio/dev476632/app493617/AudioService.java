/*
 * Plays a playlist's tracks with one MediaPlayer at a time, using a bundled asset, a local file, a
 * downloaded cache file or the remote stream for each track. Start intents carry the commands. A
 * PLAY for a playlist the service does not hold is parked until a playlist manager reports it
 * through the static onPlaylistLoaded, which reaches the live instance on the main thread. Every
 * state change goes through setState, which mirrors the state into the playlist and the audio
 * cache, broadcasts it, and starts or stops the once-a-second position broadcasts. The cache
 * service is bound in onCreate and stays null until it connects.
 */
package com.mivorio.dev476632.app493617;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a track downloaded into the audio cache from its
 * file, any other one from its stream. Screens bind it and send it play, pause, stop, previous and
 * next intents; it tells them of its state, track and position by local broadcasts.
 */
public class AudioService extends Service {

	/**
	 * Preparing covers both a player preparing and a PLAY waiting for its playlist.
	 */
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	private static final String PREFIX = "com.mivorio.dev476632.app493617.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_FILE = PREFIX + "extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/**
	 * While Playing, the position is broadcast every 1000 ms.
	 */
	private static final int POSITION_INTERVAL_MS = 1000;
	/**
	 * Static and tied to the main looper, so the static callbacks from worker threads can reach
	 * the instance on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this service, so a newer
	 * instance is not cleared by an older one.
	 */
	private static AudioService instance;

	/**
	 * The kind of screen that drives the player; 2 is a podcast list and its episodes.
	 */
	public int playerType;
	public PlaybackState state = PlaybackState.Stopped;
	/**
	 * -1 means no track has been started.
	 */
	public int currentIndex = -1;

	private Playlist playlist;
	private AudioItem currentItem = AudioItem.empty();
	private String nowPlayingText;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer. Position, duration and seeking touch the
	 * player only while it is true.
	 */
	private boolean prepared;
	private boolean playingFromCache;
	private boolean uiAttached;
	/**
	 * A seek requested before preparation finishes. onPrepared applies it only when it is above 0.
	 */
	private int pendingSeek = -1;
	private LocalBroadcastManager broadcastManager;

	// A PLAY for a playlist the service does not hold waits here until its manager loads it.
	private String awaitedPlaylistId;
	private int awaitedTrack;
	private int awaitedSeek;
	private PendingIntent playlistLoadIntent;

	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this runs, and after a disconnect, cacheService is null, so every use checks
			// it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable posts itself again only while Playing, so it stops after the first run
			// in any other state.
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		nowPlayingText = getString(R.string.no_track);
		// BIND_AUTO_CREATE creates the cache service if needed. The binding is undone in
		// onDestroy.
		bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// The updater is cancelled and the player released before unbinding, so no callback runs
		// against a released player.
		mainHandler.removeCallbacks(positionUpdater);
		releasePlayer();
		unbindService(cacheConnection);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one with an unknown action, does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without the extra, the previous player type is kept.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null) {
				setNowPlayingText(title);
			}
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				playlistLoadIntent = loadIntent;
			}
			// A playlist id that differs from the held playlist's id, or any id while none is
			// held, parks the request. Without an id, the held playlist is played.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(playlistId, track, seekTo);
			} else {
				play(track, seekTo);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// previous() moves the playlist's index, and the track at the new index then starts
			// from the beginning.
			if (playlist != null && playlist.previous()) {
				startTrack(playlist.getCurrentIndex(), -1);
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
				startTrack(playlist.getCurrentIndex(), -1);
			}
		}
		// After being killed, the service is not restarted on its own.
		return START_NOT_STICKY;
	}

	// The playlist's manager is asked to load it; onPlaylistLoaded then plays the track.
	private void awaitPlaylist(String playlistId, int track, int seekTo) {
		awaitedPlaylistId = playlistId;
		awaitedTrack = track;
		awaitedSeek = seekTo;
		// The state is set to Preparing first, so screens show waiting while the playlist loads.
		setState(PlaybackState.Preparing);
		sendLoadIntent();
	}

	private void sendLoadIntent() {
		if (playlistLoadIntent != null) {
			try {
				playlistLoadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				broadcastError(e.toString());
			}
		}
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist it loaded. An awaited
	 * playlist starts playing; a newer copy of the held one replaces it, on the same track.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Posting moves the work to the main thread, where all of the service's state is changed.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null) {
					service.adoptPlaylist(loaded);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager, on its worker thread, once it expanded the given playlist. With
	 * no screen attached to keep it current, an awaited or held copy is loaded again.
	 */
	public static void onPlaylistExpanded(final Playlist source) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only a playlist the service holds or awaits triggers the reload, and only while
				// no screen is attached.
				if (service != null && source != null && !service.uiAttached
						&& (source.isSamePlaylist(service.playlist) || (source.id != null && source.id.equals(service.awaitedPlaylistId)))) {
					service.sendLoadIntent();
				}
			}
		});
	}

	private void adoptPlaylist(Playlist loaded) {
		// The awaited playlist takes priority: it is adopted and the parked track is played with
		// its seek.
		if (loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
			awaitedPlaylistId = null;
			setPlaylist(loaded);
			play(awaitedTrack, awaitedSeek);
		} else if (loaded != playlist && loaded.isSamePlaylist(playlist)) {
			int index = loaded.indexOf(currentItem);
			// If the current track is missing from the new copy, its index and currentIndex are
			// left unchanged.
			if (index != -1) {
				loaded.setCurrentIndex(index);
				currentIndex = index;
			}
			loaded.playbackState = state;
			playlist = loaded;
		}
	}

	/**
	 * Plays a track: a paused current track resumes, one already playing goes on, any other one
	 * starts. -1 stands for the current track, or the first.
	 */
	private void play(int track, int seekTo) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (track == -1) {
			// For example, with currentIndex 3 in a valid range, track 3 plays. With currentIndex
			// -1, track 0 plays.
			track = playlist.isValidIndex(currentIndex) ? currentIndex : 0;
		}
		// The same prepared, not-stopped track is not restarted: it is only sought and, if paused,
		// resumed.
		if (track == currentIndex && prepared && playlist.getItem(track) != null
				&& playlist.getItem(track).isSameItem(currentItem) && state != PlaybackState.Stopped) {
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(track, seekTo);
	}

	private void startTrack(int track, int seekTo) {
		AudioItem item = playlist.getItem(track);
		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		// The old player is released and the old item's cache state reset before currentItem is
		// replaced. Otherwise the old track would keep a playing state in the cache.
		releasePlayer();
		setCacheState(currentItem, PlaybackState.Stopped);
		playlist.setCurrentIndex(track);
		currentIndex = track;
		currentItem = item;
		pendingSeek = seekTo;
		setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
		Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
		changed.addCategory(Intent.CATEGORY_DEFAULT);
		changed.putExtra(EXTRA_TRACK_INDEX, track);
		broadcastManager.sendBroadcast(changed);

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				// Both 0 and -1 start from the beginning without a seek.
				if (pendingSeek > 0) {
					mp.seekTo(pendingSeek);
				}
				pendingSeek = -1;
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onTrackEnded();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				failTrack(getString(R.string.error_playing_track, currentItem.title));
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		// This Preparing state is not passed to the cache, because setCacheState ignores it.
		setState(PlaybackState.Preparing);
		try {
			setDataSource(item);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A source that cannot be opened, for example a missing asset, stops playback and
			// broadcasts the error.
			failTrack(getString(R.string.error_playing_track, item.title));
		}
	}

	// A downloaded file from the cache, a bundled asset or a local file, else the stream itself.
	private void setDataSource(AudioItem item) throws IOException {
		playingFromCache = false;
		if (item.isAsset()) {
			// Asset paths are relative to the playlist's folder. For example, folder "music" and
			// uri "a.mp3" open "music/a.mp3".
			String path = playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri;
			try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			}
		} else if (item.isLocal()) {
			player.setDataSource(item.uri);
		} else if (item.hasRemoteSource() && cacheService != null && cacheService.isDownloaded(item.uri)
				&& new File(cacheService.getFilePath(item.uri)).exists()) {
			playingFromCache = true;
			player.setDataSource(cacheService.getFilePath(item.uri));
		} else {
			player.setDataSource(item.uri);
		}
	}

	private void failTrack(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(message);
	}

	// At the end of a track: one repeating track starts again, else the playlist moves on or stops.
	private void onTrackEnded() {
		if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			// Repeat of one track starts the same index again from the start.
			startTrack(currentIndex, -1);
		} else if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
			startTrack(playlist.getCurrentIndex(), -1);
		} else {
			// When advance reports no next track, playback stops and the player is freed.
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	private void pause() {
		// Only a playing track is paused. While Preparing, the request is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			// The position is sent before the state change, while prepared is still true, so
			// screens receive the position where playback paused.
			broadcastPosition();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// Clearing the awaited id keeps a playlist that loads later from starting playback after
		// the stop.
		awaitedPlaylistId = null;
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		mainHandler.removeCallbacks(positionUpdater);
		// Cleared before release so that no getter calls into a released player.
		prepared = false;
		playingFromCache = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist mirrors the state so that code holding only the playlist can read it.
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		setCacheState(currentItem, newState);
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcastManager.sendBroadcast(intent);
		// Any scheduled updater is removed first, so at most one position loop runs.
		mainHandler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			mainHandler.post(positionUpdater);
		}
	}

	// The cache's state of a remote track follows its playback, for the screens that show it.
	private void setCacheState(AudioItem item, PlaybackState playbackState) {
		// Only remote and live-stream items with a uri are mirrored, and Preparing never is.
		// Playing maps to PLAYING from a cache file or STREAMING otherwise, Paused to PAUSED, and
		// anything else to STOPPED.
		if (cacheService != null && !item.uri.isEmpty() && (item.hasRemoteSource() || item.isStreamOnly())
				&& playbackState != PlaybackState.Preparing) {
			cacheService.setState(item.uri, playbackState == PlaybackState.Playing
					? (playingFromCache ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING)
					: playbackState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_TITLE, text);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition() {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The position is -1 when no track is prepared, for example after playback stops.
		intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
		intent.putExtra(EXTRA_FILE, currentItem.uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// The service's currentIndex and current item are left as they are. The playlist takes on
		// the service's current state.
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	// A screen is driving the service; it keeps the service's playlist current itself.
	public void setUiAttached(boolean attached) {
		// While attached, onPlaylistExpanded does not ask for a reload.
		uiAttached = attached;
	}

	public int getPlayerType() {
		return playerType;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	// Never null: AudioItem.empty() when there is no track.
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem.uri != null && !currentItem.uri.isEmpty();
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	// The current track is loaded in the player.
	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		// Remote or live tracks that are not played from a cache file count as streaming, but only
		// once prepared.
		return prepared && !playingFromCache && (currentItem.hasRemoteSource() || currentItem.isStreamOnly());
	}

	public boolean isPlayingFromCache() {
		return prepared && playingFromCache;
	}

	// In milliseconds; -1 when no track is loaded.
	public int getPosition() {
		// prepared implies a live player, so the player is never null here.
		return prepared ? player.getCurrentPosition() : -1;
	}

	// In milliseconds; -1 when no track is loaded.
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			broadcastPosition();
		} else {
			// The value is kept for onPrepared, which skips values of 0 or below.
			pendingSeek = ms;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist, the repeat mode is dropped.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		// Without a playlist, the order reads as SEQUENTIAL.
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * These getters return the action strings that screens put in their start intents.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
