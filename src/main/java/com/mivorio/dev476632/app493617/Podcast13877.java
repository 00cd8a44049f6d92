/*
 * Shows a podcast episode list in a RecyclerView and drives playback through two bound services:
 * an audio service that plays tracks and a cache service that downloads them and tracks their
 * states. onStart binds both services and registers four local broadcast receivers, and onStop
 * undoes all of it, so each visible session pairs them. The playlist is either built from resource
 * arrays or loaded and expanded by a playlist manager service, whose broadcasts replace the shared
 * playlist field, hand it to the audio service and refresh the adapter. Context menu actions,
 * permission callbacks and the track info dialogs pass state through shared pending fields.
 */
package com.mivorio.dev476632.app493617;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as the click handler for the transport buttons and as the adapter's episode click and
 * context menu listener; refreshAdapter passes this activity to the adapter three times, once as
 * context and once for each listener role.
 */
public class Podcast13877 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener {

    // Dialog identifiers
    private static final int PODCAST_DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism: PROCESSING
     * shows a spinner while metadata is fetched and TRACK_INFO shows the result. removeDialog on
     * PROCESSING makes the next showDialog build that dialog again from scratch.
     */
    private static final int PODCAST_DIALOG_TRACK_PROCESSING = 3;

    // Need handler for callbacks to the UI thread
    private final Handler handler = new Handler();

    // Service reference
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. audioServiceBinding is
     * set as soon as bindService is issued, so onStart does not bind a second time while a
     * connection is still pending, and onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * On connect, installs this playlist in the service when the service has none, or adopts the
     * service's instance when it holds the same playlist; a service busy with a different playlist
     * is left alone. It then starts a cache sync and plays any track requested by the launching
     * intent.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // audioService can still be null after this cast; the check below then skips all
            // playlist work and only the options menu is refreshed.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued, so this screen's
                // playlist can be installed without disturbing other playback.
                boolean init = curPlaylist == null || curPlaylist.size() == 0;

                if (init) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUiAttached(true);
                } else {
                    // Use the current playlist if it matches this one
                    if (playlist.isSamePlaylist(curPlaylist)) {
                        // Replaces the local playlist with the service's own instance, so the
                        // current index and playback state shown by the list rows are the ones the
                        // service updates while playing.
                        playlist = curPlaylist;
                        audioService.playerType = 2;
                        audioService.setUiAttached(true);
                        PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
                        if (ad != null) {
                            ad.setPlaylist(curPlaylist);
                        }
                    }
                }

                // Each connection starts a new cache sync, so cache rows pick up the service's
                // current item and its play or pause state.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // An AutoPlayTrack index from the launching intent takes precedence over
                // startPlayOnConnect; both are cleared after use so a later reconnect does not
                // start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnConnect = false;
                } else {
                    if (startPlayOnConnect) {
                        playTrack(0);
                        startPlayOnConnect = false;
                    }
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called if the service crashes.
            audioServiceBound = false;
        }
    };

    // Cache service reference
    private AudioCacheService audioCacheService;
    /**
     * cacheStarted is set when onStart issues startService and bindService, cacheBound once the
     * connection arrives; onStop unbinds when either is set and clears both, along with the
     * service reference.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * On connect, points the cache service at the shared cache file, merges in this screen's own
     * cache file, wires the adapter to observe cache changes and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // onStart repeats this same pair of calls when the service is already bound, so both
            // cache files are reloaded on every start, not just on the first connection.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast13877_cache.dat");

            // setUiAttached is re-asserted only when the service plays this playlist, leaving
            // playback started from another screen untouched.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUiAttached(true);
                }
            }

            // recyclerView is assigned in onCreate, before onStart can bind anything, so it is
            // non-null by the time a connection arrives; the adapter may still be missing, hence
            // the check.
            PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
            if (ad != null) {
                ad.setCacheObserver(audioCacheService);
            }

            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called if the service crashes.
            cacheBound = false;
            // Besides the flag, drops the listener and detaches the adapter from the lost service
            // so list rows stop asking it for states.
            cacheListener = null;

            PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
            if (ad != null) {
                ad.setCacheObserver((AudioCacheApi) null);
            }
        }
    };

    // Listens to cache item status changes
    private AudioCacheApi cacheListener;

    // Brings the cache states of the playlist items up to date
    private CacheSyncTask cacheTask;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Set while the activity is recreated for a configuration change
    private boolean configurationChanging;

    // Pending permission request
    private int pendingRequestGroup = -1;
    /**
     * Hold the ringtone action (1 ringtone, 2 notification, 3 alarm) and its list position across
     * the write-settings screen and the runtime permission prompt; -1 means nothing is pending,
     * and the result handlers reset both when the request finishes or is declined.
     */
    private int pendingRequestItem = -1;

    // List view and layout manager
    protected RecyclerView recyclerView;
    /**
     * saveListState reads the first fully visible row from it and restoreScrollPosition scrolls it
     * back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the inflated menu contains a refresh item; showRefreshAction swaps its view
     * for a spinner and hideRefreshAction restores it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks for track 0 to play once the service connects; onCreate clears it, and
     * onServiceConnected and refreshAdapter clear it again after use.
     */
    private boolean startPlayOnConnect;

    // Have we asked to expand playlist data?
    private boolean needRefresh;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * then shows the spinner. It is kept in the instance state so the spinner survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the track type and file arrays say the playlist can be expanded by the manager; it
     * decides whether onCreate loads the JSON file, whether onStop saves the playlist and whether
     * onRestart resumes ads.
     */
    private boolean playlistExpandable;

    // Track information display
    boolean showingTrackInfo;
    /**
     * Cached contents of the track info dialog, filled by fillTrackInfo and written to and
     * restored from the instance state, so a recreated activity can rebuild the dialog without
     * running the metadata task again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description; captured in onSaveInstanceState, applied in
     * onPrepareDialog and reset to 0 each time a new item's info is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched: onContextItemSelected sets it before showing the
     * spinner, onPrepareDialog reads it to start the task, and onSaveInstanceState keeps it so a
     * recreated activity marks the info as still pending.
     */
    AudioItem pendingTrackItem;

    // Sound playlist
    private Playlist playlist;

    // Update progress
    private SeekBar seekBar;
    /**
     * Looked up lazily because the view may be absent from the layout; every update checks for
     * null, so time updates are then skipped.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop set it back to null so the next use
     * finds the view again.
     */
    private TextView titleView;

    // Last bad HTML document selected for long-press
    volatile String lastBadHtml;

    // Decides whether the parent activity can be reached
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Stays -1 until onCreate resolves it through AppIds; used for the fallback share text when no
     * track can be described.
     */
    int appLabelId = -1;
    /**
     * The last text passed to setStatusText; saved and restored with the instance state so an
     * error message outlives recreation.
     */
    private String statusText;

    // Used to periodically turn the time display on and off
    private boolean blinkFlag = false;
    /**
     * Each run toggles the elapsed-time view's visibility and flips blinkFlag, so two runs make
     * one full on-off cycle; nothing happens while the view has not been found.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkFlag ? View.VISIBLE : View.INVISIBLE);
                blinkFlag = !blinkFlag;
            }
        }
    });

    // Used to periodically update the current position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Needs both the service and the seek bar; onStop sets seekBar to null, which ends the
            // update cycle on its next run.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the duration is unknown: the bar still receives -1 and
                // the text shows 0:00 rather than a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    // We don't know the duration
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // Reschedules itself only while the service is playing, so the loop ends on the
                // first run after playback pauses or stops.
                if (audioService.isPlaying()) {
                    // Look again in a second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Player type, read from the preferences
    private PlaybackMode playerType = PlaybackMode.STREAM;

    // Use for short status messages so that multiple quick presses don't cause multiple displays
    private Toast toast = null;

    // Flag masks with the 0x20000000 bit cleared
    private int unsetFlags = -536870913;
    private int unsetFlagsAlt = -536870913;

    // Ringtone lock
    private boolean ringtoneAllowed = false;

    // Notification lock
    private boolean notificationAllowed = false;

    // Alarm lock
    private boolean alarmAllowed = false;

    // Share in the context menu
    private boolean shareEnabled = true;

    // Share visible
    private boolean shareMenuVisible = true;

    // Download lock
    private static boolean downloadMenuEnabled = true;

    // Display rotation when the activity was created
    private int displayRotation = -1;

    // Intent options
    private int autoPlayTrack = -1;

    /**
     * Create a PendingIntent to play a track using the supplied Playlist, index and unique request code.
     * @param context Source context.
     * @param playlist Playlist containing the track.
     * @param index Index of the episode in the playlist.
     * @param title Optional text, if null the default will be used.
     * @param requestCode Unique request code.
     * @return PendingIntent containing Intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // With flags 0, getService returns any existing PendingIntent whose request code and
        // intent match, keeping that one's old extras; a fresh code from RequestCodes.next() keeps
        // each download's track index and title apart.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Create an Intent to play a track using the supplied Playlist and index.
     * @param context Source context.
     * @param playlist Playlist containing the track.
     * @param index Index of the episode in the playlist.
     * @param title Optional text, if null the default will be used.
     * @return Intent to issue to the AudioService.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        // Targets AudioService directly with the play action, the track index and player type 2,
        // the same value this class assigns to audioService.playerType everywhere.
        Intent intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // The playlist id is optional; with a null playlist only the index and the other
            // extras are sent.
            intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast13877_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app493617.extra.TITLE", title);
        }

        // Attaches a separate PendingIntent that asks the playlist manager to load this screen's
        // JSON file, so whoever receives the play intent can reload the playlist; it takes its own
        // request code so it cannot collide with the outer PendingIntent.
        Intent loadIntent = Podcast13877_PlaylistManager.createLoadIntent(context, "Podcast13877_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Describe the supplied track.
     * @param audioItem Track to describe.
     * @return Description.
     */
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (album, artist, date) uri" from whichever parts are non-empty, or the bare
        // uri when there is no title, and wraps the text in listening_to. Example: title "Ep 1",
        // artist "Host", no album or date gives "Ep 1 (Host) " followed by the uri.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Use the details
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.dateText;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The parentheses are opened only when at least one detail exists, so a bare title
                // yields "title uri" with no empty "()".
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are kept as text on the item and are parsed before being
                            // formatted as an abbreviated locale date.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(
                                    this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(
                                    this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    } else {
                        // With only a date there is no leading comma, giving "Ep 1 (date)".
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += DateUtils.formatDateTime(
                                    this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                // title is non-empty on this branch, so a single space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title += " ";
                }

                text = title + audioItem.uri;

            } else {
                // Use the filename
                String fname = audioItem.uri;
                // A null or empty uri leaves text as the empty string, so the result is
                // listening_to with an empty argument.
                if (fname != null && fname.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        String result = getString(R.string.listening_to, text);

        return result;
    }

    /**
     * Check for the WRITE_EXTERNAL_STORAGE permission.
     * @param requestGroup Group denoting requested action.
     * @param requestItem Item identifier.
     */
    private void requestRingtonePermission(int requestGroup, int requestItem) {
        // Stores the request first, so the rationale dialog and onRequestPermissionsResult can
        // still find the item after the asynchronous prompt returns.
        pendingRequestGroup = requestGroup;
        pendingRequestItem = requestItem;

        // Callers reach this after canWriteSettings passed or after returning from the
        // write-settings screen; this step adds the external storage permission check before the
        // sound is set.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that an explanation should
            // be shown; its OK button issues the same request with pendingRequestGroup as the
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to user why this permission is required
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group (1, 2 or 3) doubles as the request code, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Podcast13877.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button abandon the request by clearing both
                                // pending fields.
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                    }
                };

                showPermissionDialog(message, selectListener, cancelListener);
                return;
            }

            // No rationale needed, so the prompt is shown directly; the pending fields stay set
            // until onRequestPermissionsResult reads and resets them.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestGroup);
            return;
        }

        // Permission OK, do it now...
        switch (requestGroup) {
            // Already granted: groups 1, 2 and 3 map to ringtone, notification and alarm; any
            // other group does nothing.
            case 1:
                setAsRingtone(requestItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(requestItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(requestItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared here only on the immediate path; the asynchronous paths clear them in their own
        // callbacks.
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    /**
     * Show the track information dialog for the supplied item.
     * @param audioItem Audio item that the information relates to.
     * @param streamMetadata Stream metadata, may be empty.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // Called from the metadata task's listener; clearing the task and pending item first means
        // a later onSaveInstanceState no longer saves the item as pending. The dialog work is
        // posted to the handler so it runs on the main thread.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Callback the UI thread
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing the spinner makes the next showDialog for it
                    // create a fresh dialog through onCreateDialog.
                    removeDialog(PODCAST_DIALOG_TRACK_PROCESSING);
                    fillTrackInfo(audioItem, streamMetadata);
                    // Each newly shown item starts at the top of its description.
                    trackInfoScrollY = 0;

                    // Display it
                    showingTrackInfo = true;
                    showDialog(PODCAST_DIALOG_TRACK_INFO);

                    // The analytics label says whether the uri differs from lastBadHtml; a null
                    // uri also counts as invalid.
                    Analytics.logEvent("Podcast", "Show Track Info",
                            isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fill in the track information fields from the item and its stream metadata.
     * @param item Audio item.
     * @param streamMetadata Stream metadata, may be null or empty.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata streamMetadata) {
        String shoutcast;
        // The != test against StreamMetadata.empty() compares identity, not equals; any other
        // non-null metadata object takes the statistics branch.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // A non-empty stream description is appended after a blank line, e.g. "Morning show",
            // two line separators, then "Live news".
            trackInfoTitle = streamMetadata.getDescription().length() > 0
                    ? item.title + nl + nl + streamMetadata.getDescription()
                    : item.title;

            // Builds the listener statistics block line by line: online or offline from status,
            // then current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(streamMetadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners,
                    streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            // Failed to get metadata
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked here, so after fillTrackInfo onPrepareDialog hides
        // those three sections and shows only title, statistics and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Display a permission dialog.
     * @param message  Message to display.
     * @param selectListener Listener that performs an action based on user selection.
     * @param cancelListener Listener that performs an action if the dialog is cancelled.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener selectListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share selectListener, which tells them apart by its which argument;
        // dismissing with back or an outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, selectListener)
                .setNegativeButton(android.R.string.cancel, selectListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Check if the supplied html is not the same as one that previously returned an error.
     * @param html String representing the HTML.
     * @return True if it is valid (or not previously tried).
     */
    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so such a live item never starts a remote fetch and its
        // analytics label reads invalid.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Check if the cached file behind the supplied path exists.
     * @param path Cache path of the item.
     * @return True if the file exists.
     */
    private boolean isCachedFile(String path) {
        // Resolves the cache key to a file path through the cache service and checks the file on
        // disk; false while the service is unbound or the path is null or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Request permission to write settings (i.e. set sound).
     * @param requestGroup Group denoting requested action.
     * @param requestItem Item identifier.
     */
    private void requestWriteSettingsPermission(int requestGroup, int requestItem) {
        // Used when Settings.System.canWrite is false: the OK button opens the system
        // write-settings screen with request code 50, and onActivityResult then continues to the
        // storage permission step.
        pendingRequestGroup = requestGroup;
        pendingRequestItem = requestItem;

        // Explain to user why this permission is required
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app493617"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
            }
        };

        showPermissionDialog(message, selectListener, cancelListener);
    }

    /**
     * Hand the supplied playlist to the audio service, keeping the current track and player state.
     * @param newPlaylist Playlist to hand over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Installs newPlaylist in the service while keeping the service's current track and
        // playback state when it already holds the same playlist; a service busy with an unrelated
        // playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers pass the playlist field itself as newPlaylist, so this compares the
                // service's playlist with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist keeps it, and nothing is installed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefers the service playlist's current index; if that is -1 or no longer
                    // points at the service's current item, the item is looked up in the new
                    // playlist, first as an item and then by uri. Example: index -1 with current
                    // item X at position 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // Only a valid index is copied; otherwise the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service had a playlist and the early return did not fire, so
                // list rows show the live playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, installing newPlaylist directly with
            // player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Set the repeat mode and optionally show a message.
     * @param repeatMode New repeat mode.
     * @param message Message to show, may be null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the local playlist, then stores its enum name under
        // REPEAT_MODE so getRepeatMode gives it to the next built or loaded playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev476632.app493617.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // getRepeatMode reads the same preferences file and key, so both must change
                // together.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, here the main thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) { // string not empty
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
     * Display the supplied text.
     * @param text String to display.
     */
    private void setStatusText(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState still keeps the
        // message.
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Start playing the item at the supplied index and use a starting point if provided by the cache.
     * @param index Index of the item to play in the playlist.
     */
    private void playTrack(int index) {

        // Sets the local current index first, then takes the item from the adapter at the same
        // position; nothing is sent when the adapter, the item or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (ad != null) {
            audioItem = (AudioItem) ad.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // Hands this playlist to the service on every play, replacing whatever it held before.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUiAttached(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A saved cache position of 0 or more is sent as SEEK_TO so playback resumes
                // there; a negative value sends nothing. Example: 90000 resumes at 1:30, and 0
                // restarts from the beginning.
                int msecPosition = audioCacheService.getProgress(audioItem.uri);
                if (msecPosition >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.SEEK_TO", msecPosition);
                }
            }
            startService(intent);

            // Forces setStatusText to look the title view up again on its next call.
            titleView = null;

            // If the service is not bound yet, binds with the same intent so onServiceConnected
            // runs once it is up.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the supplied item as a ringtone, notification sound or alarm sound.
     * @param index Index of item in the playlist.
     * @param type Ringtone type.
     */
    private void setAsRingtone(int index, int type) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream and,
        // for ringtones, a phone radio; each failure shows a long toast and stops. On success the
        // work goes to SetRingtoneService with the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {

                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds are
                    // still allowed on devices without a phone radio.
                    if (!hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app493617.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev476632.app493617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app493617.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the name of the ringtone type as a String.
     * @param type Ringtone type constant.
     * @return Type name as String.
     */
    private String ringtoneTypeName(int type) {
        // Unknown types throw IllegalArgumentException; the callers in this class pass only the
        // three RingtoneManager constants that requestGroup 1 to 3 map to.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * Calculate event name.
     * @return Name of the analytics event.
     */
    private static String getEventName() {
        // Lower-cases the fixed name, giving "podcast_event".
        String trackingName = "Podcast";
        return trackingName.toLowerCase() + "_event";
    }

    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast13877_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task, closing the activities above it
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // Publishes the playlist through the manager's static holder so the episode screen can
        // read the same object.
        Podcast13877_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen starts from the runnable after any interstitial ad has been handled.
        AdManager.showInterstitial(this, new ActivityStarterRunnable(this, intent));
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // Builds the menu with the action code as group id and the list position as item id, the
        // encoding that onContextItemSelected decodes. Cache-dependent entries appear only while
        // the cache service is bound.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrent = true;
                // Remote, non-local items that are not downloaded yet get download and stream
                // controls; every other item takes the local branch below.
                if (audioItem != null && audioItem.hasRemoteSource() && !audioItem.isLocal()
                        && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.CacheState state;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; state is read once inside the expression. "Download and
                        // play" is further hidden while streaming.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is in progress.
                    if (audioCacheService != null
                            && audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = audioItem.uri;
                    CacheItem.CacheState state;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (state = audioCacheService.getState(uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent means the service plays this playlist and this row is its current
                    // item; only then do pause, stop and rewind act on the live player.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentItem(position)) {
                        isCurrent = false;
                    }
                    // isCurrent implies audioService is non-null, so these calls cannot see null.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        // For other rows, rewind appears when the cache holds a positive saved
                        // position, which the rewind action then resets to 0.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentItem(position)) {
                        isCurrent = false;
                    }
                    // The local branch reads playlist.playbackState, which syncServicePlaylist
                    // copies from the service, instead of asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is shown for every row except the current one while it is playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // audioItem may be null on this branch, since a null item fails the remote
                    // test above, so it is checked before asking about downloads.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share and track info are added whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13877_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" key.
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when opening the write-settings screen; if writing is now
        // allowed and a request is pending, continue with the storage permission step, otherwise
        // drop the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestGroup != -1 && pendingRequestItem != -1) {
                    requestRingtonePermission(pendingRequestGroup, pendingRequestItem);
                }
            } else {
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Button handler
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, with player type
            // 2; it does nothing until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    // setPlaylist runs before the intent so the index refers to this list and not
                    // to one from another screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast13877");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist;
                // otherwise they just move the local selection and redraw the list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE relative to getPlaybackOrder and picks
                // the matching message text.
                Playlist.PlaybackOrder shuffleMode = getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL;
                String s = getString(shuffleMode == Playlist.PlaybackOrder.SHUFFLE
                        ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, treating a missing playlist
                // as OFF, and shows a toast naming the new mode.
                Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu entries are added with the action as group id and the list position as item
        // id. An item id of -1 is passed to the parent.
        int menuPosition = item.getItemId();
        if (menuPosition == -1) {
            // Failed to map the index to a view ID, delegate to Android
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 are gated by their allowed flags, which start false, and pass through the
        // write-settings check before the storage step.
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case 1: // Set as ringtone
                if (ringtoneAllowed) {
                    // With write access, go straight to the storage permission step; otherwise ask
                    // for write access first, carrying the same group and position.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, menuPosition);
                    } else {
                        requestWriteSettingsPermission(1, menuPosition);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, menuPosition);
                    } else {
                        requestWriteSettingsPermission(2, menuPosition);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, menuPosition);
                    } else {
                        requestWriteSettingsPermission(3, menuPosition);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            // describeTrack wraps its text in listening_to; the app label fallback
                            // covers an empty result.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppIds.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        // Queue the task to display track information
                        pendingTrackItem = audioItem;
                        // The spinner's onPrepareDialog reads pendingTrackItem and starts the
                        // metadata fetch, so it must be set before showDialog.
                        showDialog(PODCAST_DIALOG_TRACK_PROCESSING);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    // Local items and live streams have nothing to download, so they are skipped.
                    if (audioItem != null && audioItem.hasRemoteSource() && !audioItem.source.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one that carries another track index.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(
                                this, playlist, menuPosition, audioItem.title, requestCode);

                        if (pendingIntent != null) {
                            // A bound service queues the download directly; otherwise a DOWNLOAD
                            // intent starts the service with the uri, the autoplay flag and this
                            // PendingIntent.
                            if (audioCacheService != null) {
                                // Add a request to the async service queue
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Send the async service request
                                Intent intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast13877");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.hasRemoteSource() && !audioItem.source.isLiveStream()) {
                        // Same as download-and-play but without autoplay or a PendingIntent.
                        if (audioCacheService != null) {
                            // Queue the download
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            // Send the async service request
                            Intent intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: // Stream
            // Stream and play both go through playTrack, which resumes from any position saved in
            // the cache.
            case 15: // Play
                playTrack(menuPosition);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast13877");
                break;

            case 16: // Pause
                // Pause and stop act only when the row is the current item of this playlist in the
                // service; other rows are ignored without feedback.
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(menuPosition))) {
                    audioService.playerType = 2;
                    audioService.setUiAttached(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(menuPosition))) {
                    audioService.playerType = 2;
                    audioService.setUiAttached(true);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Rewind
                // This local shadows the field of the same name and only decides whether the list
                // is redrawn.
                boolean needRefresh = false;
                if (audioService != null && playlist != null) {
                    // For the current row the player seeks to 0 and the saved position resets; for
                    // other rows only the saved position resets, so their next play starts from
                    // the beginning.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(menuPosition)) {
                        audioService.playerType = 2;
                        audioService.setUiAttached(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFileName(menuPosition), 0);
                        }

                        needRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFileName(menuPosition), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh) {
                        // Cause the item to be updated with the cached progress
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent while the service is unbound, and
                        // directly otherwise.
                        if (audioCacheService == null) {
                            // Delete the file from the cache
                            Intent intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Not handled, let the parent process the option
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their preconditions failed and nothing happened.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; the receivers registered in onStart use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast13877_activity_title);

        // Many methods later use recyclerView without a null check, so this lookup is expected to
        // succeed. A fixed size lets adapter changes skip resizing the list view itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve the value on first use
        if (appLabelId == -1) {
            appLabelId = AppIds.getAppLabelId(this);
        }

        // Returning from a configuration change
        boolean trackInfoPending;
        // Restores the track info fields, status text and refresh flags; a saved pending item also
        // counts as pending info, which makes maxAge below 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setStatusText stores the same text again and shows it if the title view can
                // already be found.
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check for an incoming intent
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack index waits in the field until the service connects or
            // refreshAdapter runs with a bound service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayOnConnect = false;

        // When no load is in progress, decides the playlist source from the track type and file
        // arrays; otherwise only recomputes the flags on a fresh start and shows progress while
        // the manager is expanding.
        if (!Podcast13877_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast13877_track_types,
                    R.array.Podcast13877_track_files);

            if (playlistExpandable) {
                // Playlist source can be expanded
                needRefresh = true;

                // Maximum age of the saved playlist, in milliseconds
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;

                // Load the playlist asynchronously
                Intent loadIntent = new Intent("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.action.LOAD",
                        null, this, Podcast13877_PlaylistManager.class);
                // Results arrive as playlist manager broadcasts handled by PlaylistManagerReceiver
                // once onStart has registered it. maxAge is one day (86,400,000 ms), or 0 while
                // track info is showing or pending.
                loadIntent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.FILENAME",
                        "Podcast13877_playlist.json");
                loadIntent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                // Send the async service request
                startService(loadIntent);
            } else {
                // Playlist has fixed contents
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same storage key and episode activity, so both paths
                // describe the same playlist.
                expander.storageKey = "Podcast13877/podcast_playlist_1";
                Playlist.PlaylistExpander tracks = expander.withTracks(this,
                        R.array.Podcast13877_track_files,
                        R.array.Podcast13877_track_titles,
                        R.array.Podcast13877_track_descriptions,
                        R.array.Podcast13877_track_types);
                // Fixed playlists take the saved repeat mode here, while loaded and expanded ones
                // receive it in PlaylistManagerReceiver.
                tracks.expandMode = Playlist.ExpandMode.MANUAL;
                tracks.playbackOrder = getPlaybackOrder();
                tracks.repeatMode = getRepeatMode();
                tracks.episodeActivity = "com.mivorio.dev476632.app493617.Podcast13877_Episode";
                playlist = tracks.build();
                // onCreate runs before any service is bound, so refreshAdapter skips its auto-play
                // step here and the index waits for onServiceConnected.
                refreshAdapter();
            }

        } else {
            // On a fresh start while the manager is still loading, both flags are recomputed;
            // after recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                // First run, update the track types
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast13877_track_types,
                    R.array.Podcast13877_track_files);
            }

            // The playlist service is still working, tell the user that the app is updating
            boolean expandingPlaylist = Podcast13877_PlaylistManager.isExpanding(this);
            if (expandingPlaylist) {
                showRefreshAction();
            }
        }

        // Adjust the volume on/off keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadBanner();

        // Remember the display rotation
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
    }

    /**
     * Display a dialog.
     * @param id Dialog ID.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case PODCAST_DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its sections and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later save no longer
                            // restores the dialog as open.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Track info closed
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Track info was cancelled
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PODCAST_DIALOG_TRACK_PROCESSING:
                // An indeterminate spinner; cancelling it while a task runs cancels the task and
                // removes the dialog, so the next request builds it afresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // Cancel the task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PODCAST_DIALOG_TRACK_PROCESSING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater MI = getMenuInflater();
        MI.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, share is pinned as an always-visible action with its icon; otherwise the
        // item is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMI = menu.findItem(R.id.share);

            if (shareMI != null) {
                shareMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMI != null) {
                    shareMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMI.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist needs refreshing; a progress request made
        // before the menu existed is shown now.
        if (needRefresh) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }

        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(MI, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadBanner();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the pending item and the service reference before
        // the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            break;

        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            // Shuffle items are reported as unhandled and go to the base class.
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat items need a playlist; without one they fall through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            // Opens the episode screen for the current track only when the service plays this
            // playlist and an index is set, the same rule onPrepareOptionsMenu uses for
            // visibility.
            boolean isPlaying = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist != null ? playlist.getCurrentIndex() : -1;
            if (isPlaying && index != -1) {
                intent = new Intent(this, Podcast13877_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", index);
                Podcast13877_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.refresh:
            // The list position is saved before expansion replaces the adapter contents, and
            // refreshAdapter scrolls back to it afterwards.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast13877");
            Analytics.logEvent("Podcast", "Refresh", null);
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;

        case R.id.share:
            String txt = "";
            // With a track in the service, shares its now-playing text, skipping the no_track
            // placeholder, followed by the item uri; otherwise describes the selected item, then
            // falls back to the app label. Example: "Ep 1" with uri u gives listening_to("Ep 1"),
            // a space, then u.
            if (audioService != null && audioService.hasCurrentTrack()) {
                // Playing something, can send the track information
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    txt = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    txt += txt.length() > 0 ? " " : "";
                    txt += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Send the selected item
                txt = describeTrack(playlist.getCurrentItem());
            }
            if (txt.length() == 0) {
                txt = getString(R.string.listening_to, AppIds.getLabel(this, appLabelId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, txt);
            startActivity(intent);
            break;

        default:
            handled = false;
            break;
        }

        // Unhandled items fall through to the base class; handled ones skip it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, playback state and current track to this activity's
        // preferences each time the screen leaves the foreground.
        saveListState();

        configurationChanging = false;
    }

    /**
     * Set up the contents of the loaded dialog.
     * @param id Dialog identifier.
     * @param dialog Dialog to set up.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case PODCAST_DIALOG_TRACK_INFO:
                // Fills the view only while the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                View categoryHeading;
                View categoryLine;
                TextView categoryText;

                // Title always exists
                categoryText = trackInfoView.findViewById(R.id.title_text);
                if (categoryText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    categoryText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each of the five optional sections (artist, album, year, statistics,
                // description) shows its heading, divider and text when its field is non-empty and
                // hides all three otherwise.
                categoryHeading = trackInfoView.findViewById(R.id.artist_heading);
                categoryLine = trackInfoView.findViewById(R.id.artist_line);
                categoryText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (categoryText != null) {
                        categoryText.setText(trackInfoArtist);
                        categoryText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.GONE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (categoryText != null) {
                        categoryText.setVisibility(View.GONE);
                    }
                }

                categoryHeading = trackInfoView.findViewById(R.id.album_heading);
                categoryLine = trackInfoView.findViewById(R.id.album_line);
                categoryText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (categoryText != null) {
                        categoryText.setText(trackInfoAlbum);
                        categoryText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.GONE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (categoryText != null) {
                        categoryText.setVisibility(View.GONE);
                    }
                }

                categoryHeading = trackInfoView.findViewById(R.id.year_heading);
                categoryLine = trackInfoView.findViewById(R.id.year_line);
                categoryText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (categoryText != null) {
                        categoryText.setText(trackInfoYear);
                        categoryText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.GONE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (categoryText != null) {
                        categoryText.setVisibility(View.GONE);
                    }
                }

                categoryHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                categoryLine = trackInfoView.findViewById(R.id.shoutcast_line);
                categoryText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (categoryText != null) {
                        categoryText.setText(trackInfoShoutcast);
                        categoryText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.GONE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (categoryText != null) {
                        categoryText.setVisibility(View.GONE);
                    }
                }

                categoryHeading = trackInfoView.findViewById(R.id.description_heading);
                categoryLine = trackInfoView.findViewById(R.id.description_line);
                categoryText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (categoryText != null) {
                        categoryText.setText(trackInfoDescription);
                        categoryText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would use the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (categoryHeading != null) {
                        categoryHeading.setVisibility(View.GONE);
                    }
                    if (categoryLine != null) {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (categoryText != null) {
                        categoryText.setVisibility(View.GONE);
                    }
                }
                break;

            case PODCAST_DIALOG_TRACK_PROCESSING:
                // Chooses a fetch by item kind: live streams get remote metadata unless their uri
                // failed before, assets are read through an asset file descriptor and other items
                // through a local task; each listener calls showTrackInfo.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {

                    if (audioItem.source.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            // Get stream metadata
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata streamMetadata) {
                                    showTrackInfo(audioItem, streamMetadata);
                                }
                            });
                            infoTask = task;
                            task.execute(audioItem.uri);
                            // Returns at once; the spinner stays up until showTrackInfo removes
                            // it.
                            return;
                        }

                        // Metadata previously failed, show the item without it
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackItem = audioItem;

                    // Get file metadata
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamMetadata streamMetadata) {
                            showTrackInfo(audioItem, streamMetadata);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = audioItem.uri;
                            String assetsSubfolder = playlist.folder;
                            // Assets in a playlist folder are opened as folder/uri, e.g. folder
                            // "ep" and uri "a.mp3" give "ep/a.mp3"; a null or empty folder uses
                            // the uri alone.
                            if (assetsSubfolder != null && !"".equals(assetsSubfolder)) {
                                filename = assetsSubfolder + "/" + filename;
                            }
                            // openFd throws an IOException for a missing asset and also for an
                            // asset stored compressed in the package.
                            task.execute(getAssets().openFd(filename));

                        } catch (IOException e) {
                            // On failure the dialog still opens, showing only what the item itself
                            // provides, without metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // Close the progress dialog and show what is known
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PODCAST_DIALOG_TRACK_PROCESSING);
                                        fillTrackInfo(audioItem, StreamMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(PODCAST_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                    infoTask = task;
                    task.execute(audioItem.uri);
                    return;
                }

                // A null pending item just closes the spinner on the main thread and logs an error
                // event.
                if (handler != null) {
                    // Close the progress dialog on the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PODCAST_DIALOG_TRACK_PROCESSING);
                        }
                    });
                }

                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index; supportInvalidateOptionsMenu after connects and loads reruns this check.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean current = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                current = isPlaying && index != -1;
            }
            item.setVisible(current);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the ringtone groups 1 to 3 set by requestRingtonePermission; a
        // grant applies the stored position with the matching type, a denial does nothing, and
        // other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every result, including codes handled by the base class.
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads resume only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; the next onPause clears the flag.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate treat track info as pending after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog so onPrepareDialog can restore it; when the
        // dialog is closed no offset is written and it restores as 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so preference changes take effect when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!audioServiceBound && !audioServiceBinding) {
            // The START action binds without asking for playback; BIND_AUTO_CREATE creates the
            // service if needed and keeps it alive while bound.
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev476632.app493617.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to cache service
        if (!cacheBound && !cacheStarted) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority to match this activity.
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast13877_cache.dat");
        }

        // Receive messages from the cache service
        if (audioCacheReceiver == null) {
            // Cache broadcasts: status changes and completed loads redraw the list, while
            // deletions and errors show toasts, all in AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Receive messages from the audio service
        if (audioServiceReceiver == null) {
            // Audio broadcasts; the receiver drops them all unless the service plays this
            // playlist.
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

        // Receive messages from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app493617.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receive messages from the playlist manager service
        if (playlistReceiver == null) {
            // Playlist manager broadcasts drive the playlist swap after a load or expansion and
            // stop the refresh spinner on expansion errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written back through the manager unless it is already saving.
        if (playlistExpandable && !Podcast13877_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache refresh
        if (cacheTask != null) {
            // Cancelling sets isCancelled, which ends the background loop early and skips the
            // redraw in onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop the media service, or a bind still waiting for its connection
        if (audioServiceBound || audioServiceBinding) {
            // Unbinds even while the connection is still pending, since bindService was issued in
            // either case.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Stop observing cache item status changes
        PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
        if (ad != null) {
            ad.setCacheObserver((AudioCacheApi) null);
        }

        // Write the cache to disk
        AudioCacheService.requestSave(this, audioCacheService);

        // Stop the cache service
        if (cacheBound || cacheStarted) {
            // audioCacheService is cleared only here, after requestSave above has used it.
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Stop receiving service messages
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Views are dropped so the next start looks them up again; a null seekBar also stops
        // progressUpdater.
        titleView = null;

        seekBar = null;
        // Hiding the spinner also clears progressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int docColor) {
        // A colour of -1 is ignored and the previous value kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Show the refresh progress, or remember to show it once the action exists.
     */
    private void showRefreshAction() {
        // Swaps the refresh item for an indeterminate progress view if the menu exists; otherwise
        // records the request in progressWhenReady so onCreateOptionsMenu shows it later.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Hide the refresh progress.
     */
    private void hideRefreshAction() {
        // Clearing the action view brings back the plain refresh icon.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {

        // Asks the manager to rebuild the playlist from the resource arrays and save it to the
        // JSON file; the spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        Intent intent = new Intent("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast13877_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Podcast13877/podcast_playlist_1";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeActivity = "com.mivorio.dev476632.app493617.Podcast13877_Episode";
        // A playlist built from the expander settings alone is published through the manager's
        // shared holder before the EXPAND request is sent.
        Podcast13877_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast13877_track_files);
        intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast13877_track_titles);
        intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast13877_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast13877_track_types);

        intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.FILENAME", "Podcast13877_playlist.json");

        intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the async service request
        startService(intent);

        showRefreshAction();
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // Publishes the current playlist through the manager's shared holder just before sending
        // SAVE with the JSON filename.
        Intent intent = new Intent("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.action.SAVE", null,
                this, Podcast13877_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.FILENAME", "Podcast13877_playlist.json");
        Podcast13877_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tell the list adapter that something has changed.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use or points the existing one at the new playlist and
        // cache service, then scrolls to the saved row and handles any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as both listeners, plus the cache
            // service, which is still null if it has not connected yet.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast13877));
        } else {
            PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
            if (ad != null) {
                ad.setPlaylist(playlist);
                if (audioCacheService != null) {
                    ad.setCacheObserver(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        // Start playing the requested track
        if (playlist != null && audioService != null) {
            // An auto-play index plays only if the service is stopped, or paused on a different
            // playlist, so this playlist's paused track is not interrupted; the index is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without auto-play, only a startPlayOnConnect request plays track 0, under the
                // same rule.
                if (!startPlayOnConnect) {
                    return;
                }
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            startPlayOnConnect = false;
        }
    }

    /**
     * Return the repeat mode that setRepeatMode stored last.
     * @return Repeat mode, OFF until one is chosen.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev476632.app493617.SoundBoardActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Return the playback order.
     * @return Playback order.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                // Maintain the existing mode
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                // Use this as the default
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Return to the previous position in the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    /**
     * Save the list view information.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, returned when no row is fully visible, e.g. for an empty list, is stored as
        // 0.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);

                if (playlist != null) {
                    // Also stores the playback state name and current index alongside the scroll
                    // row.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Check if the audio service has this playlist loaded.
     * @return True if the audio service uses this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Used to route previous and next and to filter audio broadcasts.
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Check if it is OK to modify the system environment.
     * @return True if it is OK.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // WRITE_SETTINGS became a special permission in API 23 (M); on earlier versions the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Check for the presence of a phone radio.
     * @return True if a phone radio is installed.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;

        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE means no voice
        // radio, e.g. a Wi-Fi-only tablet.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Check if the media storage (SD Card) is mounted.
     * @return True if the media is OK for writing to.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Receives messages from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Status changes redraw every row, since the broadcast is not matched to a single
            // item.
            if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && playlist != null) {
                    playlist.indexOf(filename);
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {

                    // A deletion shows a toast only when the uri belongs to this playlist.
                    boolean isCurrent = playlist != null && playlist.indexOf(filename) != -1;
                    if (isCurrent) {
                        Toast.makeText(Podcast13877.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED".equals(action)) {

                String fname = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILENAME");
                if (fname == null) {
                    return;
                }

                // After either cache file finishes loading, starts a new sync task and redraws so
                // rows show the merged states.
                if (fname.equals("audio_cache.dat") || fname.equals("Podcast13877_cache.dat")) {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast13877.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only handle messages for this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev476632.app493617.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.mivorio.dev476632.app493617.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev476632.app493617.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the seek bar and the elapsed time; the bar is null after
                // onStop, so late broadcasts are skipped.
                if (seekBar != null) {
                    int position =
                         intent.getIntExtra("com.mivorio.dev476632.app493617.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    // Display elapsed time
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }

            } else if ("com.mivorio.dev476632.app493617.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors replace the title text through setStatusText, which also keeps them
                    // for the instance state.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives messages from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for either result
            if (!"com.mivorio.dev476632.app493617.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev476632.app493617.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // startPlayerWithNewPlaylist is true only when the service is bound and holds no
                // playlist or one matching the current field, checked before the field is
                // replaced.
                boolean startPlayerWithNewPlaylist = false;
                boolean okToPlay = true;

                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    okToPlay = true;
                    boolean notUsed = audioServicePlaylist != null && !audioServicePlaylist.isSamePlaylist(playlist);
                    if (notUsed) {
                        // Don't start a new playlist automatically
                        okToPlay = false;
                    }
                    startPlayerWithNewPlaylist = okToPlay;
                }

                // The saved repeat mode and playback order are read first and then applied to the
                // loaded playlist, overriding whatever it carried.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaybackOrder order = getPlaybackOrder();

                // Update the global playlist with the one loaded on the background thread
                Playlist serialisedPlaylist = Podcast13877_PlaylistManager.getCurrentPlaylist();

                if (serialisedPlaylist != null) {
                    // The manager's static holder carries the result; a null holder leaves the
                    // current playlist and menu untouched.
                    playlist = serialisedPlaylist;

                    // Cache last used values
                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;

                    // Add the track listing to the player
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Loaded playlists are saved back at once; expanded ones skip this here
                    // because expandPlaylist already set SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (startPlayerWithNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist
                expandPlaylist();

            } else if ("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same swap as for a loaded playlist, without saving; the refresh spinner is
                // hidden afterwards even when the holder was null.
                boolean startPlayerWithNewPlaylist = false;
                boolean okToPlay = true;

                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    okToPlay = true;
                    boolean notUsed = audioServicePlaylist != null && !audioServicePlaylist.isSamePlaylist(playlist);
                    if (notUsed) {
                        // Don't start a new playlist automatically
                        okToPlay = false;
                    }
                    startPlayerWithNewPlaylist = okToPlay;
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaybackOrder order = getPlaybackOrder();

                // Update the global playlist with the one loaded on the background thread
                Playlist serialisedPlaylist = Podcast13877_PlaylistManager.getCurrentPlaylist();

                if (serialisedPlaylist != null) {
                    playlist = serialisedPlaylist;

                    // Cache last used values
                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;

                    // Add the track listing to the player
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (startPlayerWithNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stop the progress display
                hideRefreshAction();

            } else if ("com.mivorio.dev476632.app493617.Podcast13877.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev476632.app493617.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status name is unknown; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Stop the progress display
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items up to date in the background.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // onStop clears the fields on the main thread, so the loop keeps the services it started with.
            AudioService audioService = Podcast13877.this.audioService;
            AudioCacheService audioCacheService = Podcast13877.this.audioCacheService;
            // Records any state write so onPostExecute redraws only when something changed.
            boolean changed = false;

            // Check the items that can have a cache status
            if (playlist != null && audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean loadInBackground = CachePolicy.isBackgroundLoadingEnabled();

                if (audioService != null) {
                    // mightBePlaying means the service holds this playlist; its current item then
                    // marks the one row whose state mirrors the player.
                    boolean mightBePlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another list, an empty item is compared instead, so
                    // no row matches as playing.
                    AudioItem mightBePlayingAudioItem = mightBePlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;

                            boolean itemMightBePlaying = item.isSameItem(mightBePlayingAudioItem);

                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                // Kept entries stay kept only while caching is enabled and the
                                // file is on disk; otherwise keep is cleared.
                                if (cacheItem.keep) {
                                    boolean allowed = cachingEnabled && isCachedFile(cacheItem.fileName);
                                    if (!allowed) {
                                        // Remove the item from the cache persistence list
                                        audioCacheService.setKeep(filename, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Ensure that the file still exists in the cache
                                    boolean allowed = cachingEnabled && isCachedFile(cacheItem.fileName);
                                    // A downloaded entry is marked kept if its file exists, or
                                    // reset to NONE if not; either outcome counts as a change.
                                    if (allowed) {
                                        audioCacheService.setKeep(filename, true);
                                    } else {
                                        audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState s = cacheItem.state;
                                // With background loading enabled, queued remote non-live items go
                                // to downloadFile; rows marked PLAYING or STREAMING that are not
                                // the player's current item are set to STOPPED.
                                if (loadInBackground && s == CacheItem.CacheState.QUEUED) {

                                    // Queue the download
                                    if (item.hasRemoteSource() && !item.source.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }

                                } else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING)
                                        && (!mightBePlaying || !itemMightBePlaying)) {
                                    audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the service's current item continues: it becomes STREAMING or
                            // PLAYING while playing and PAUSED while paused, and is left alone
                            // otherwise.
                            if (!mightBePlaying || !itemMightBePlaying) {
                                continue;
                            }

                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setState(filename, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded checks run, and play states
                    // are not touched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                if (cacheItem.keep) {
                                    if (cachingEnabled && isCachedFile(cacheItem.fileName)) {
                                        // Already in cache
                                        continue;
                                    }
                                    audioCacheService.setKeep(filename, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Ensure that the file still exists in the cache
                                    if (cachingEnabled && isCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setKeep(filename, true);
                                    } else {
                                        audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread after doInBackground; it redraws only if the task was not
            // cancelled and something changed.
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
