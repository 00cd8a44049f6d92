/*
 * Shows one podcast's episode list and drives playback, downloads and track info for it. onCreate
 * gets the playlist: it is either built at once from resource arrays or loaded and expanded by
 * Podcast13875_PlaylistManager, whose results come back through PlaylistManagerReceiver. onStart
 * binds AudioService and AudioCacheService and registers four local broadcast receivers; onStop
 * saves state and undoes all of it, so the two must stay paired. Once a service connects,
 * CacheSyncTask reconciles cache records with files on disk and with the player's state, and the
 * list adapter redraws from the cache service. Each episode context menu item carries its action
 * as group id and its list position as item id, and onContextItemSelected decodes them.
 */
package com.mivorio.dev476632.app493617;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click, episode-click and episode-menu listener for the PlaylistAdapter that
 * updateList creates (it passes this three times), so row taps and row context menus come back to
 * this activity.
 */
public class Podcast13875 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener {

    /**
     * Set when startRefreshAnimation is asked to spin before the refresh menu item exists.
     * onCreateOptionsMenu reads it to start the spinner once the item is found, and it is saved
     * and restored across recreation.
     */
    private boolean refreshSpinning;
    private int savedFlagsA = -536870913;
    private int savedFlagsB = -536870913;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller supplies the request code
     * (DownloadAndPlay takes a fresh one from RequestCodes.next()), because PendingIntents that
     * differ only in extras are matched as the same one and would share the first track's extras.
     */
    static PendingIntent buildPlayPendingIntent(Context c, Playlist playlist, int track, String title, int requestCode) {
		return PendingIntent.getService(c, requestCode, buildPlayIntent(c, playlist, track, title), 0);
	}

	/**
	 * -1 means not looked up yet; onCreate fills it once from AppIds, and both share paths use it
	 * for the fallback text when no track label can be built.
	 */
	int appLabelId = -1;

    /**
     * Ringtone request held across the write-settings screen or the permission dialog. -1 in
     * either field means nothing is pending; the dialog handlers, onActivityResult and
     * onRequestPermissionsResult reset both to -1 when the flow ends.
     */
    private int pendingRingtoneType = -1;
	private int pendingRingtoneItem = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	/**
	 * Builds the AudioService PLAY command for one track. Player type 2 is the same value this
	 * activity writes into audioService.playerType elsewhere. The playlist id is added only for a
	 * non-null playlist, and a null or empty title is left out. The intent also carries a
	 * PendingIntent that asks the playlist manager to load Podcast13875_playlist.json, giving the
	 * service a way to request that load.
	 */
	private static Intent buildPlayIntent(android.content.Context c, Playlist playlist, int track, String title) {
		Intent intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PLAY", null, c, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", track);
		intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYLIST_MANAGER_PREFIX", Podcast13875_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev476632.app493617.extra.TITLE", title);
		}

		Intent loadIntent = Podcast13875_PlaylistManager.createLoadIntent(c, "Podcast13875_playlist.json");
		// A fresh request code keeps this load PendingIntent from being matched to an earlier one
		// with the same intent.
		PendingIntent pendingLoadIntent = PendingIntent.getService(c, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return intent;
	}

	/**
	 * Set when the bind completes and cleared only in onDestroy; it is null until the first
	 * connection, so the handlers check it before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBindRequested marks a bindService call whose connection may not have arrived yet.
	 * Together with serviceBound it stops onStart from binding twice and tells onStop that an
	 * unbind is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * On connect, an empty service is given this screen's playlist, and a service already holding
	 * the same playlist lends its instance to this screen; a service holding a different non-empty
	 * playlist is left alone. Then a cache sync runs and any pending auto-play starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder sb = (ServiceBinder) service;
			audioService = (AudioService) sb.serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this screen's playlist outright and is marked as having a
				// UI attached.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUiAttached(true);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Using the service's instance keeps the current index and playback state
					// shown here identical to what is playing.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setUiAttached(true);

					// Make sure the adapter has the updated playlist as well
					PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
					if (pa != null) {
						pa.setPlaylist(servicePlaylist);
					}
				}

				// A sync runs on each connect, since which item is current is only known once the
				// service is bound.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// A track index from the launching intent wins over the plain autoPlay flag. Both
				// are cleared afterwards, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					playTrack(0);
					autoPlay = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean isCacheBound;
	private boolean cacheBindRequested;
	/**
	 * On connect, the cache service is pointed at the shared audio_cache.dat with this screen's
	 * Podcast13875_cache.dat merged in, the adapter gets the service so rows can show cache state,
	 * and a sync runs.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder sb = (ServiceBinder) service;
			cacheService = (AudioCacheService) sb.serviceReference.get();
			isCacheBound = true;

			// The order is: select audio_cache.dat, then merge Podcast13875_cache.dat into it.
			// onStart repeats the same pair when the cache is still bound.
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast13875_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setUiAttached(true);
			}

			// The adapter may not exist yet if no playlist has been shown; updateList hands it
			// cacheService itself when it creates the adapter later.
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setCacheObserver(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isCacheBound = false;
			cacheObserver = null;
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setCacheObserver(null);
			}
		}
	};

	/**
	 * The sync started last; onStop cancels it with interruption and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the player's state, off the main thread. doInBackground returns a Boolean that
	 * onPostExecute unboxes to decide whether the list needs redrawing on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// onStop clears the fields on the main thread, so the loop keeps the services it started with.
			AudioService audioService = Podcast13875.this.audioService;
			AudioCacheService cacheService = Podcast13875.this.cacheService;
			boolean updatesMade = false;
			// With no playlist or no cache service nothing is checked and the result is false, so
			// onPostExecute leaves the list as it is.
			if (playlist != null && cacheService != null) {
				// When caching is disabled checkFiles is false, so every fileExists test below is
				// false: kept items lose keep and DOWNLOADED items drop to NONE.
				boolean checkFiles = CachePolicy.isCachingEnabled();
				boolean requeue = CachePolicy.isBackgroundLoadingEnabled();
				// Stays AudioItem.empty() unless this is the service's playlist, so isSameItem
				// finds no current item for another playlist.
				AudioItem currentItem = AudioItem.empty();
				int n;
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist)
					{
						currentItem = audioService.getCurrentItem();
					}

					n = playlist.size();
					// isCancelled is tested on each step, so cancel(true) from onStop ends the
					// loop between items.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameItem(currentItem);
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);

							// A kept item whose file is missing loses keep; a kept item whose file
							// exists is left unchanged and does not count as an update.
							if (cacheItem.keep) {
								// Check if the file is actually there
								boolean fileExists = checkFiles &&
										cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(cacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									cacheService.setKeep(uri, false);
									updatesMade = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check if the file is actually there
								boolean fileExists = checkFiles &&
										cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(cacheService.getFilePath(cacheItem.fileName)).exists();
								// A DOWNLOADED item that is not kept becomes kept when its file
								// exists and falls back to NONE when it does not. Either way
								// updatesMade becomes true.
								if (fileExists) {
									cacheService.setKeep(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								updatesMade = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Requeueing happens only when background loading is enabled, and live
							// streams and items without a remote source are never sent to
							// downloadFile.
							if (requeue && state == CacheItem.CacheState.QUEUED) {
								// Requeue items that have been queued, but aren't being downloaded
								if (item.hasRemoteSource() && !item.source.isLiveStream()) {
									cacheService.downloadFile(item.uri, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Mark this track as stopped, if it's not the current item or the playlist isn't the current playlist
								if (!isCurrentPlaylist || !isCurrentItem) {
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);

									updatesMade = true;
								}
							}
						}
						// The item current in the service takes its state from the player:
						// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
						// player leaves it unchanged. This runs even for items the cache service
						// has no record of.
						if (isCurrentPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									updatesMade = true;
								} else {
									cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									updatesMade = true;
								}
							} else if (audioService.isPaused()) {
								cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								updatesMade = true;
							}
						}
					}
				} else {
					// With no bound player only the file checks run; play states are left alone
					// because nothing says which item is current.
					n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.keep) {
								// Check if the file is actually there
								boolean fileExists = checkFiles &&
										cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(cacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									cacheService.setKeep(uri, false);
									updatesMade = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check if the file is actually there
								boolean fileExists = checkFiles &&
										cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(cacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									cacheService.setKeep(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								updatesMade = true;
							}
						}
					}
				}
			}
			return updatesMade;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updatesMade = (Boolean) result;
			// A cancelled task never touches the adapter, and a run with no updates does not
			// redraw it.
			if (!isCancelled() && updatesMade) {
				if (recyclerView != null) {
					PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Ids for showDialog and onCreateDialog: TRACKINFO shows the gathered details,
	 * GETTINGTRACKINFO is the progress dialog whose onPrepareDialog starts the fetch.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTINGTRACKINFO = 3;
	private String statusText;
	private SeekBar seekBar;
	/**
	 * Copies the service position into the seek bar and the current-time label, then reposts
	 * itself after 1000 ms while the service is playing; once playback stops the chain ends. A
	 * position of -1 goes to the bar unchanged but is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							// The time view is looked up once and cached in currentTimeView;
							// POSITION_CHANGED broadcasts use the same lazy lookup.
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							String positionText = TimeFormatter.formatTime(position);
							currentTimeView.setText(positionText);
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Cached lookup of R.id.track_title; onStop and playTrack clear it so the next setStatusText
	 * finds the view again.
	 */
	private TextView trackTitleView;
	/**
	 * Contents of the track info dialog, kept as fields so onSaveInstanceState can store them and
	 * onCreate restore them while the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
	 * view only while it is set, and onSaveInstanceState captures the scroll offset only then.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and reapplied
	 * after the description text is set.
	 */
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched. Null means no fetch is running or the user cancelled
	 * it, which the live-stream callback checks before showing results.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Controls whether the Download and DownloadAndPlay entries appear in the context menu.
	 */
	private static boolean showDownloadOptions = true;
	TrackInfoTask trackInfoTask;

	/**
	 * Uri that isNewBadHtml compares against; onCreate restores it and onSaveInstanceState stores
	 * it.
	 */
	volatile String lastBadHtml;

	/**
	 * Gates for the SetAsRingtone, SetAsNotificationSound and SetAsAlarmSound context actions;
	 * onContextItemSelected ignores each action while its flag is false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * showShareItem adds and allows the per-episode Share entry; showShareMenu keeps the toolbar
	 * share action, pinned as always shown, or removes it from the menu.
	 */
	private boolean showShareItem = true;
	private boolean showShareMenu = true;

	/**
	 * Builds share text of the form title (artist, album, date) uri and wraps it in the
	 * listening_to string. Only non-empty parts are included, and the date is parsed by DateParser
	 * and formatted as an abbreviated date for the current locale. Example: title Ep 1, artist
	 * Ann, no album and a date text give Ep 1 (Ann, date) followed by a space and the uri. With no
	 * title only the uri is used; with a null item the format argument is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String songText = item.title;
			if (songText != null && songText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.dateText;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					songText += " (";
					if (hasArtist) {
						songText += artist;
						if (hasAlbum) {
							songText += ", " + album;
						}
						if (hasYear) {
							Date d = DateParser.parse(year);
							String dateText = DateUtils.formatDateTime(this,
									d.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);

							songText += ", " + dateText;
						}
					} else if (hasAlbum) {
						songText += album;
						if (hasYear) {
							Date d = DateParser.parse(year);
							String dateText = DateUtils.formatDateTime(this,
									d.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);

							songText += ", " + dateText;
						}
					} else if (hasYear) {
						Date d = DateParser.parse(year);
						String dateText = DateUtils.formatDateTime(this,
								d.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);

						// With neither artist nor album the date follows the opening parenthesis
						// directly, with no comma.
						songText += dateText;
					}
					songText += ")";
				}
				// songText is non-empty here because the title was, so one space always separates
				// it from the uri.
				if (songText.length() > 0) songText += " ";

					label = songText + item.uri;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					label = item.uri;
				}
			}
		}

		label = getString(R.string.listening_to, label);

		return label;
	}

	/**
	 * Only the write-settings screen is handled. On return, if writing settings is now allowed and
	 * a request is pending, the flow continues to the storage permission step; if it is still not
	 * allowed, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					// Do write settings
					if (pendingRingtoneType != -1 &&
							pendingRingtoneItem != -1) {
						setAsRingtoneOrPermission(pendingRingtoneType, pendingRingtoneItem);
					}
				} else {
					pendingRingtoneType = -1;
					pendingRingtoneItem = -1;
				}
				break;
			default:
				// Do nothing
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when already granted,
	 * sets the sound at once and clears the pending fields. The permission request code is the
	 * context group id (1, 2 or 3), which onRequestPermissionsResult switches on to pick the
	 * ringtone type. When the system says a rationale is due, a dialog is shown first and OK
	 * starts the request.
	 */
	private void setAsRingtoneOrPermission(int type, int item) {
		pendingRingtoneType = type;
		pendingRingtoneItem = item;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String title = getString(R.string.file_save_permission_request);
				showPermissionRationale(title,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRingtoneType holds the same value as type here,
										// so the request code again names the kind of sound.
										ActivityCompat.requestPermissions(Podcast13875.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Do cleanup
										pendingRingtoneType = -1;
										pendingRingtoneItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingRingtoneItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
			switch (type) {
				case ContextGroups.SetAsRingtone:
					setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case ContextGroups.SetAsNotificationSound:
					setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ContextGroups.SetAsAlarmSound:
					setAsRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Do cleanup
			pendingRingtoneType = -1;
			pendingRingtoneItem = -1;
		}
	}

	/**
	 * The UI work is posted to handler, which was created on the main thread, so it runs there
	 * whichever thread the fetch callback uses. It drops the progress dialog, builds the title
	 * from the item plus any stream description, builds listener and bitrate lines from stream
	 * metadata, and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clearing these first marks the fetch as finished, so cancelling the progress dialog
		// afterwards finds no task to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_GETTINGTRACKINFO);

					String shoutcast = "";
					// No metadata, or the shared empty instance, gives a plain title and an empty
					// stream section, which onPrepareDialog then hides.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						if (metadata.getDescription().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 is shown as offline and any other value as online; the
						// next lines add current, unique, peak and maximum listeners and the
						// bitrate.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :  R.string.metadata_status_offline);
						shoutcast += newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked by this method, so those dialog sections
					// stay hidden for info gathered here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);

					// The analytics label records whether the uri differed from lastBadHtml.
					boolean newHtml = isNewBadHtml(item.uri);
					String result = newHtml ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logAction("Podcast", "Show Track Info", result);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing by
	 * back or touch outside goes to cancelListener instead.
	 */
	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener positiveListener,
										 DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, positiveListener)
						.setNegativeButton(android.R.string.cancel, positiveListener)
						.setOnCancelListener(cancelListener)
						.create();
		dialog.show();
	}

	/**
	 * Builds the per-episode menu. Each entry's group id is its ContextGroups action and its item
	 * id the list position, which onContextItemSelected decodes. Remote, non-local items that are
	 * not downloaded get download and stream controls; other items get play controls and Delete
	 * once downloaded. Share and Info are added for any valid position.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service the menu holds only Share and Info, because the other
			// entries depend on cache state.
			if (cacheService == null) {
				// We have no cache service, forget the rest
			} else if (item != null && item.hasRemoteSource() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
				if (showDownloadOptions) {
					CacheItem.CacheState state = cacheService.getState(item.uri);
					// Download entries appear only while the item is not queued, downloading,
					// downloaded or playing; DownloadAndPlay is also withheld while the item is
					// streaming.
					boolean notDownloaded = state != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					if (notDownloaded) {
						if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(ContextGroups.DownloadAndPlay, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(ContextGroups.Download, position, 0, R.string.audio_context_menu_download);
					}
				}

				if (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(ContextGroups.CancelDownload, position, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState streamState = cacheService.getState(item.uri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				if (streamState != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING) {
					menu.add(ContextGroups.Stream, position, 0, R.string.audio_context_menu_stream);
				}

				// Pause, Stop and Rewind for the current track use the service's live state; other
				// tracks get Rewind only when the cache holds a saved position above zero.
				boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentItem(position);
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(ContextGroups.Pause, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(ContextGroups.Stop, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(ContextGroups.Rewind, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(ContextGroups.Rewind, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentItem(position);
				// This branch reads the state stored on the playlist, which syncPlaylistToService
				// copies from the service, rather than asking the service directly.
				AudioService.PlaybackState state = playlist.playbackState;
				// No online or cached version, just play as normal
				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(ContextGroups.Play, position, 0, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(ContextGroups.Pause, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(ContextGroups.Stop, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(ContextGroups.Rewind, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(ContextGroups.Rewind, position, 0, R.string.audio_context_menu_rewind);
				}

				if (item != null && cacheService.isDownloaded(item.uri)) {
					menu.add(ContextGroups.Delete, position, 0, R.string.audio_context_menu_delete);
				}
			}

			if (showShareItem) {
				menu.add(ContextGroups.Share, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(ContextGroups.Info, position, 0, R.string.audio_context_menu_track_info);
		}
	}

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and unregistered and nulled in onStop, so a stop and start pair
     * never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheObserver;

	/**
	 * Whether the track resources describe a playlist the manager must expand. It chooses between
	 * loading through the manager and building the playlist locally in onCreate, decides whether
	 * onStop saves the playlist, and is kept across recreation.
	 */
	private boolean playlistExpandable;
    private boolean autoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
	/**
	 * Updated from the toolbar swatch only when a color other than -1 arrives.
	 */
	private int toolbarColor;

	/**
	 * Created with the activity on the main thread, so runnables posted by showTrackInfo and the
	 * fetch error paths run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Toggles the current-time view between visible and invisible on each run; blinkVisible holds
	 * the visibility to apply on the next run.
	 */
	private boolean blinkVisible = false;
	private RepeatingTask blinkController = new RepeatingTask(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				int visibility = View.INVISIBLE;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Sets up the list, restores dialog and refresh state, then gets a playlist. If the manager is
     * idle, an expandable playlist is requested through a LOAD command whose result arrives in
     * PlaylistManagerReceiver, while a plain one is built at once from the track arrays. If the
     * manager is already loading, only the refresh flags and the spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast13875_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppIds.getAppLabelId(this);
        }

		// True when recreation happened in the middle of an info fetch; it turns the load's
		// maximum age down to 0.
		boolean waitingOnTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				waitingOnTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        if (intent != null) {
			// -1 means no track was requested; the value is consumed either on service connect or
			// in updateList.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }

		autoPlay = false;
		if (!Podcast13875_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast13875_track_types,
					R.array.Podcast13875_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The LOAD command carries a maximum age of one day on a fresh start, and 0 while
				// track info is showing or being fetched; the manager interprets the value.
				long maxAge = !showingTrackInfo && !waitingOnTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				Intent loadIntent = new Intent("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.action.LOAD", null, this, Podcast13875_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.FILENAME",	"Podcast13875_playlist.json");
				loadIntent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// A non-expandable playlist is built synchronously from the four track resource
				// arrays and shown at once, with manual expansion and the stored repeat mode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Podcast13875/podcast_playlist_0";
				expander = expander.withTracks(this,
								R.array.Podcast13875_track_files,
								R.array.Podcast13875_track_titles,
								R.array.Podcast13875_track_descriptions,
								R.array.Podcast13875_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = repeatModeDefault();
				expander.episodeActivity = "com.mivorio.dev476632.app493617.Podcast13875_Episode";

				playlist = expander.build();
				updateList();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start;
			// after recreation the restored value stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast13875_track_types,
						R.array.Podcast13875_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast13875_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadBanner();

		// The display rotation at creation is recorded in lastRotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
    }

	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadBanner();
	}

	/**
	 * -1 means no color was found, so the previous toolbarColor is kept.
	 */
	@Override protected void onToolbarSwatchReady(int primary, int primaryDark) {
		if (primary != -1) {
			toolbarColor = primary;
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast13875_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast";
    }

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request codes 1 to 3 come from setAsRingtoneOrPermission; on a grant the stored item is set
	 * as the matching sound type, and a denial does nothing more. Other codes go to the
	 * superclass. The pending request is cleared after the switch in every case.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {

		switch (requestCode) {
			case ContextGroups.SetAsRingtone:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ContextGroups.SetAsNotificationSound:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ContextGroups.SetAsAlarmSound:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Do cleanup
		pendingRingtoneType = -1;
		pendingRingtoneItem = -1;
	}

    /**
     * Binds the audio service, and starts and binds the cache service, unless a bind is already
     * connected or pending; when the cache is still bound its files are reloaded instead. It then
     * registers the four local receivers. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // PLAYER_TYPE 2 matches the value this activity writes into audioService.playerType.
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app493617.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		if (!isCacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.START", null,
											getApplicationContext(),
											AudioCacheService.class);
			// The cache service is started as well as bound, so its life is not tied to this bind
			// alone.
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (isCacheBound && cacheService != null) {
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast13875_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app493617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app493617.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app493617.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app493617.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
        }

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app493617.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
		saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
		}
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
     * services (including binds still pending), asks the cache service to save, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
		if (playlistExpandable && !Podcast13875_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // A bind still waiting for its connection is undone as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

		// The adapter stops observing the cache before the service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheObserver(null);
		}

		// Runs before the unbind below so cacheService is still the bound instance; it is null if
		// the bind never completed.
		AudioCacheService.requestSave(this, cacheService);
		if (isCacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			isCacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and clears pendingTrackItem, so a late result from a
     * live-stream fetch returns early in its callback.
     */
    @Override
    public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private boolean needRefreshAction;

	@Override protected void onUserLeaveHint() {

	}

    /**
     * Saves the info dialog contents, the pending fetch item, the refresh flags and the status
     * text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }

	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * The final call goes to the superclass's three-argument overload with the same inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// When refresh is wanted, the item is captured so a spinner requested earlier through
		// refreshSpinning can start now; otherwise the item is removed and refreshMenuItem
		// cleared.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for the ids handled here; shuffle ids, repeat ids without a playlist and
     * unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
				{
					String label = "";
					// Prefers the service's now-playing text, dropped when it equals no_track,
					// followed by the current item's uri. Without a service track it builds the
					// label from the playlist's current item, and with neither it falls back to
					// the app label.
					if (audioService != null && audioService.hasCurrentTrack())
					{
						label = audioService.getNowPlayingText();
						if (label != null && label.length() > 0 && !label.equals(getString(R.string.no_track))) {
							label = getString(R.string.listening_to, label);
						} else {
							label = "";
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (label.length() > 0) label += " ";
								label += currentItem.uri;
						}
					} else if (playlist == null || playlist.getCurrentIndex() == -1) {
						label = "";
					} else {
						AudioItem currentItem = playlist.getCurrentItem();
						label = buildTrackLabel(currentItem);
					}

					if (label.length() == 0) {
						label = getString(R.string.listening_to, AppIds.getLabel(this, appLabelId));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, label);
					startActivity(shareIntent);

					handled = true;
				}
                break;
			case R.id.refresh:
				// The list position is saved before expansion replaces the playlist, so updateList
				// can scroll back to it.
				saveListPosition();

				expandPlaylist();
				{
					String action = "Refresh";

					buildEventName();
					getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", action, "Podcast13875");

					Analytics.logAction("Podcast", action, null);
				}
				handled = true;
				break;
			// Opens the episode screen for the playing track only when this playlist is the
			// service's and has a current index; otherwise a toast explains there is no current
			// track. The playlist is published through setCurrentPlaylist before the screen
			// starts.
			case R.id.goto_current_track:
				Intent intent = null;
				if (playlist != null && audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isSamePlaylist && currentIndex != -1) {
						intent = new Intent(this, Podcast13875_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);

						// Make sure it has an updated copy of the playlist
						Podcast13875_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}

				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

            case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				// Not handled here; passed on to the superclass
				break;
			// Each repeat id is handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
        }

		return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * One Toast is reused for repeat messages, with its text replaced on each show.
	 */
	private Toast toast;
	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE,
	 * which repeatModeDefault reads back; commit writes synchronously. A null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app493617.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Handles the player control buttons and the repeat indicator; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		Intent intent = null;
		int id = v.getId();
		if (id == R.id.play) {
			// Hands this playlist to the service and plays its current index, or 0 when there is
			// no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
				startService(intent);
				String action = "Play";

				buildEventName();
				getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", action, "Podcast13875");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, the service moves to the previous track;
			// otherwise only the local playlist index moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			String message;
			if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each. A
			// missing playlist counts as OFF, so the first tap chooses ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * True when a service is bound and holds the same playlist as this screen; it does not check
	 * that anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * One checker shared by all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAllowed(this, "material");
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Before Android M the setting needs no runtime grant, so the result is true; from M on it
	 * comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than 0
	 * counts.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != 0;
	}

	/**
	 * Ringtone setting requires external storage in the mounted state; read-only or absent storage
	 * fails this check.
	 */
	private static boolean isExternalStorageMounted() {
		String storageStatus = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageStatus);
	}

	private static String buildEventName() {
		String result = "Podcast".toLowerCase() + "_event";

		return result;
	}

	@Override
	public String getParentClassNamesArray()[] {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields and hides a section's
	 * heading, line and text when its value is empty. For the progress dialog, starts the fetch
	 * for pendingTrackItem: live streams read remote metadata, assets are read through an asset
	 * descriptor and other items are read locally, and each result comes back through
	 * showTrackInfo.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}


				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// scrolling at once would be limited by the old content height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTINGTRACKINFO) {
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				// A live stream whose uri equals lastBadHtml skips the remote fetch and shows the
				// dialog with empty metadata.
				if (item.source.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;

						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							public void onTrackInfo(StreamMetadata metadata) {
								if (pendingTrackItem == null) {
									// The user cancelled the operation
									return;
								}

								showTrackInfo(item, metadata);
							}
						};

						trackInfoTask = new RemoteTrackInfoTask(callback);
						((RemoteTrackInfoTask) trackInfoTask).execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoTask.Listener callback =
							new TrackInfoTask.Listener() {
								public void onTrackInfo(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};
					// Asset uris are relative to the playlist folder when it has one: folder pod
					// and uri a.mp3 open pod/a.mp3.
					if (item.isAsset()) {
						trackInfoTask = new AssetTrackInfoTask(callback);
						try {
							String assetFileName = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);
							((AssetTrackInfoTask) trackInfoTask).execute(assetFileDescriptor);
						} catch (IOException e) {
							// A missing asset clears the fetch state and replaces the progress
							// dialog with an error message.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										removeDialog(DIALOG_GETTINGTRACKINFO);
										AlertDialog ad = new AlertDialog.Builder(Podcast13875.this)
												.setMessage(getString(R.string.failed_to_get_track_info))
												.create();

										ad.show();
									}
								});
							}
						}
					} else {
						trackInfoTask = new LocalTrackInfoTask(callback);
						((LocalTrackInfoTask) trackInfoTask).execute(item.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is replaced with an error message and
				// the failure is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override public void run() {
							removeDialog(DIALOG_GETTINGTRACKINFO);

							AlertDialog ad = new AlertDialog.Builder(Podcast13875.this)
									.setMessage(getString(R.string.failed_to_get_track_info))
									.create();

							ad.show();
						}
					});
				}
				Analytics.logAction("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	private TextView currentTimeView;

	/**
	 * Each dialog is created once per id and reused by showDialog until removeDialog, while its
	 * content is refreshed in onPrepareDialog on every show. The info view inflated here is kept
	 * in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_TRACKINFO) {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			dialog = builder.create();
		} else if (id == DIALOG_GETTINGTRACKINFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and clears pendingTrackItem, so a
			// result that still arrives is ignored by the live-stream callback.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTINGTRACKINFO);
					}
				}
			});

			dialog = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * True for any non-null uri other than lastBadHtml; a null uri counts as not new, and while
	 * lastBadHtml is null every non-null uri is new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ignores negative positions. Otherwise publishes the playlist to the manager and hands the
	 * episode screen start to AdManager, which runs the starter around its interstitial.
	 */
	@Override public void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast13875_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// Make sure it has an updated copy of the playlist
		Podcast13875_PlaylistManager.setCurrentPlaylist(playlist);

		ActivityStarterRunnable runner = new ActivityStarterRunnable(this, intent);
		AdManager.showInterstitial(this, runner);
	}

	/**
	 * The item id carries the list position and the group id selects the action, as set in
	 * onCreateEpisodeContextMenu. An id of -1 is not one of these items.
	 */
	@Override public boolean onContextItemSelected (MenuItem item) {
		int menuPosition = item.getItemId();
		if (menuPosition == -1) {
			return super.onContextItemSelected(item);
		}
		// Set by the actions that begin playback, so one Play event is logged after the switch.
		boolean streamStarted = false;

		AudioItem trackItem;
		Intent intent = null;
		switch (item.getGroupId()) {
			case ContextGroups.Stream:
			case ContextGroups.Play:
				// Both go through playTrack, which resumes from the cached position when the cache
				// has one.
				playTrack(menuPosition);
				streamStarted = true;
				break;
			case ContextGroups.Download:
				if (playlist != null) {
					trackItem = playlist.getItem(menuPosition);
					if (trackItem != null) {
						// Live streams and items without a remote source cannot be downloaded;
						// break leaves the switch with nothing done.
						if (!trackItem.hasRemoteSource() || trackItem.source.isLiveStream()) break;
						// Without a bound cache service the download is sent as a service command
						// with AUTOPLAY false.
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", false);
							startService(intent);
						} else
						{
							cacheService.downloadFile(trackItem.uri, false);
						}
					}
				}
				break;
			case ContextGroups.CancelDownload:
				if (playlist != null && cacheService != null) {
					trackItem = playlist.getItem(menuPosition);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case ContextGroups.DownloadAndPlay:
				if (playlist != null) {
					trackItem = playlist.getItem(menuPosition);
					if (trackItem != null) {
						if (!trackItem.hasRemoteSource() || trackItem.source.isLiveStream()) break;
						String trackTitle = trackItem.title;
						// A fresh request code per press keeps each track's play PendingIntent
						// distinct.
						int requestCode = RequestCodes.next();
						PendingIntent pendingPlay = buildPlayPendingIntent(this, playlist, menuPosition, trackTitle, requestCode);
						if (pendingPlay != null) {
							// pendingPlay goes with the download request; without a bound service
							// it travels in the command as AUTOPLAY_INTENT with AUTOPLAY true.
							if (cacheService != null) {
								cacheService.startDownload(trackItem.uri, false, true, pendingPlay);
							} else {
								intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(intent);
							}
							streamStarted = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case ContextGroups.Pause:
				// Pause and Stop act only on the current track of the playlist the service holds;
				// for any other row they do nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(menuPosition)) {
					audioService.playerType = 2;
					audioService.setUiAttached(true);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case ContextGroups.Stop:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(menuPosition)) {
					audioService.playerType = 2;
					audioService.setUiAttached(true);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case ContextGroups.Delete:
				if (playlist != null) {
					trackItem = playlist.getItem(menuPosition);
					if (trackItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", trackItem.uri);

							startService(intent);
						} else
						{
							cacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;
			case ContextGroups.Info:
				if (playlist != null) {
					trackItem = playlist.getItem(menuPosition);
					if (trackItem != null) {
						// The item is stored before showDialog because onPrepareDialog reads
						// pendingTrackItem to choose and start the fetch.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTINGTRACKINFO);
					}
				}
				break;
			case ContextGroups.Rewind:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// For the playing track the service seeks to 0 and the saved progress is
					// cleared; for any other track only the saved progress is cleared. The list is
					// redrawn when either happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(menuPosition)) {
						audioService.playerType = 2;
						audioService.setUiAttached(true);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getFileName(menuPosition), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getFileName(menuPosition), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case ContextGroups.SetAsRingtone:
				// When writing settings is not allowed, the request first goes through the system
				// screen, and onActivityResult continues the flow.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setAsRingtoneOrPermission(ContextGroups.SetAsRingtone, menuPosition);
					} else {
						requestWriteSettingsPermission(ContextGroups.SetAsRingtone, menuPosition);
					}
				}
				break;
			case ContextGroups.SetAsNotificationSound:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setAsRingtoneOrPermission(ContextGroups.SetAsNotificationSound, menuPosition);
					} else {
						requestWriteSettingsPermission(ContextGroups.SetAsNotificationSound, menuPosition);
					}

				}
				break;
			case ContextGroups.SetAsAlarmSound:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setAsRingtoneOrPermission(ContextGroups.SetAsAlarmSound, menuPosition);
					} else {
						requestWriteSettingsPermission(ContextGroups.SetAsAlarmSound, menuPosition);
					}
				}
				break;
			case ContextGroups.Share:
				// The label comes from buildTrackLabel, with the app label as fallback; a missing
				// item or playlist shows a toast instead.
				if (showShareItem) {
					String label = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuPosition);
						if (audioItem != null) {
							label = buildTrackLabel(audioItem);
							if (label.length() == 0) {
								label = getString(R.string.listening_to, AppIds.getLabel(this, appLabelId));
							}

							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, label);
							sendIntent.setType("text/plain");
							intent = sendIntent;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (streamStarted) {
			buildEventName();
			getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast13875");
		}

		return true;
	}

	/**
	 * goto_current_track is visible only while the service holds this playlist and it has a
	 * current index; supportInvalidateOptionsMenu calls rerun this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isSamePlaylist && currentIndex != -1) {
					enable = true;
				}
			}
			item.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Group ids for context menu items; each value must stay unique because onContextItemSelected
	 * switches on it.
	 */
	static final class ContextGroups {
		static final int DownloadAndPlay = 11;
		static final int Download = 12;
		static final int CancelDownload = 13;
		static final int Stream = 14;
		static final int Play = 15;
		static final int Pause = 16;
		static final int Stop = 17;
		static final int Rewind = 18;
		static final int Delete = 19;


		/**
		 * These three also serve as storage-permission request codes and are mapped to ringtone
		 * types in setAsRingtoneOrPermission and onRequestPermissionsResult.
		 */
		static final int SetAsRingtone = 1;
		static final int SetAsNotificationSound = 2;
		static final int SetAsAlarmSound = 3;

		static final int Share = 4;
		static final int Info = 6;
	}

	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder result = Playlist.PlaybackOrder.SEQUENTIAL;

		if (result == null) {
			if (playlist != null) {
				result = playlist.playbackOrder;
			} else if (audioService != null) {
				result = audioService.getPlaybackOrder();
			} else {
				result = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Reacts to player broadcasts for this screen: STATE_CHANGED redraws the list,
	 * POSITION_CHANGED moves the seek bar and time label when a seek bar exists, and ERROR shows
	 * its message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// The same-playlist test runs before the action is read, so position and error updates
			// from another playlist's playback are dropped as well.
			boolean isSamePlaylist = isPlayingCurrentPlaylist();
			if (!isSamePlaylist) return;

			if ("com.mivorio.dev476632.app493617.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app493617.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev476632.app493617.broadcast.POSITION_CHANGED".equals(action)) {
 				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app493617.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String positionText = TimeFormatter.formatTime(seekPosition);
						currentTimeView.setText(positionText);
					}
				}
            } else if ("com.mivorio.dev476632.app493617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app493617.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev476632.app493617.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app493617.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev476632.app493617.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for type 1 (TYPE_RINGTONE), that the device has telephony;
	 * each failure shows a toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtone(int item, int which) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && which == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev476632.app493617.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev476632.app493617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev476632.app493617.SetRingtoneService.RINGTONE_TYPE", which);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			// Only the three ringtone types are passed from this activity; any other value throws
			// here.
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * Stores the request, then asks the user. OK opens the system write-settings screen for this
	 * package with WRITE_SETTINGS_REQUEST_CODE, handled in onActivityResult; Cancel or dismissal
	 * drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int item) {
		pendingRingtoneType = type;
		pendingRingtoneItem = item;

		String title = getString(R.string.write_settings_permission_request);
		showPermissionRationale(title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev476632.app493617"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Do cleanup
								pendingRingtoneType = -1;
								pendingRingtoneItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneItem = -1;
					}
				});
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, apply the stored repeat mode and
	 * order, sync it to the service and redraw; LOADED also saves it back and EXPANDED stops the
	 * spinner. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced, so the service takes
				// the new one only if it held this screen's list or had none.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = repeatModeDefault();
				Playlist.PlaybackOrder orderMode = getShuffleMode();

				Playlist savedPlaylist = Podcast13875_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = orderMode;
					syncPlaylistToService(playlist);
					updateList();
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from the track resources.
				expandPlaylist();
			} else if ("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = repeatModeDefault();
				Playlist.PlaybackOrder orderMode = getShuffleMode();

				Playlist savedPlaylist = Podcast13875_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = orderMode;
					syncPlaylistToService(playlist);
					updateList();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// The mode setRepeatMode stored last; OFF until one is chosen.
	Playlist.RepeatMode repeatModeDefault() {
		// valueOf throws if the stored name is not a RepeatMode constant.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev476632.app493617.SoundBoardActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * STATUS_CHANGE redraws the rows, DELETED shows a toast only when the uri belongs to this
	 * playlist, LOADED for either cache file starts a new sync and redraws, and ERROR shows a
	 * non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOf(uri);
				}
			} else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					int index = playlist.indexOf(uri);
					if (index != -1) {
						Toast.makeText(Podcast13875.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILENAME");
				// Only the two cache files this screen selects and merges in cacheConnection and
				// onStart trigger a sync.
				if (filename != null &&
					(	filename.equals("audio_cache.dat") ||
						filename.equals("Podcast13875_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast13875.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Set once in onCreate; its adapter stays null until updateList creates it, which is why
	 * handlers check the adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Playlist playlist;

	/**
	 * If the refresh item exists its spinner view is set now; otherwise refreshSpinning records
	 * the request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * refreshSpinning is cleared even when no menu item exists, so a pending spinner request is
	 * dropped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * The playlist is handed to the manager with setCurrentPlaylist first, then the SAVE command
	 * names Podcast13875_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.action.SAVE", null, this, Podcast13875_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.FILENAME", "Podcast13875_playlist.json");
		Podcast13875_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Publishes a playlist built from an expander with no tracks added as the manager's current
	 * one, then sends EXPAND with the four resource arrays and asks for a save afterwards. The
	 * result arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast13875_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Podcast13875/podcast_playlist_0";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.playbackOrder = getShuffleMode();
		// Repeat starts OFF here; the receiver applies the stored repeat mode when the expanded
		// playlist arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeActivity = "com.mivorio.dev476632.app493617.Podcast13875_Episode";

		Podcast13875_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13875_track_files);
		intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13875_track_titles);
		intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13875_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13875_track_types);
		intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.FILENAME", "Podcast13875_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist and cache
	 * service, then restores the saved scroll position. With a bound service, a pending auto-play
	 * starts only in the cases tested below.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast13875));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
				if (cacheService != null) {
					pa.setCacheObserver(cacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				// Check again if audioService is already playing this track
				if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so playback starts when the service is preparing,
					// or when it is paused on a different playlist.
					if(audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlay) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlay = false;
			}
		}
	}

	/**
	 * Sets the playlist's current index, reads the item through the adapter, and when both the
	 * item and the service exist sends PLAY with the index. If the service is not bound yet, it
	 * binds again with the same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUiAttached(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				// Resume from the saved position
				int progress = cacheService.getProgress(item.uri);
				// Only a progress of 0 or more is sent as SEEK_TO.
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev476632.app493617.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Clearing the cached title view makes the next setStatusText look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The text is kept in statusText as well, so onSaveInstanceState can store it and onCreate
	 * show it again.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Gives the service the new playlist. If the service holds a different playlist by identity,
	 * it returns and changes nothing. Otherwise the service's playback state is copied onto the
	 * new playlist, and when contents differ the current track is carried over. Example: service
	 * index 3 still pointing at the playing item keeps 3; an index of -1 with the playing item at
	 * position 5 of the new list gives 5.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// matches compares the service list with this screen's playlist field,
				// isSamePlaylist with the new list; a service list that matches skips the
				// carry-over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index no longer points at its playing item, the item is
					// searched in the new list by item and then by uri; an index that stays
					// invalid is not applied.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied even when the carry-over was skipped, so the context menu's play-state
				// checks see the service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the list
	 * there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playback state name and current track index
	 * when a playlist exists; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row the position is -1 and is stored as 0, so
			// restoreListPosition scrolls to the top.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
