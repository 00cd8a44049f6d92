/*
 * Shows one episode from a shared podcast playlist and lets the user play it, pause it, seek in
 * it, download it or delete its offline copy. The screen binds to AudioService to send player
 * commands and to AudioCacheService for download state and saved positions. It also listens to
 * local broadcasts from both services and from the file downloader, which keep the seek bar,
 * status text, play/pause buttons and menu items in step. playlist and trackIndex pick the episode
 * on screen, and showTrack sets trackIndex and redraws the details. Binds and receivers are made
 * in onStart and undone in onStop, so both service fields are null while the activity is stopped
 * and each use checks them first.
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

/**
 * Podcast Episode activity
 */
@SuppressWarnings("ConstantConditions")
public class Podcast13875_Episode
        extends MivorioActivity {
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. Its only use is the delayed status restore after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Replaced in onCreate by applyToolbarColor(-1) and again when the toolbar swatch arrives. It
     * tints the play and pause icons and the time, status, track and date texts.
     */
    private int accentColor = -536870913;
    /**
     * Starts at -1 and is resolved in onCreate from the class name of Podcast13875. It is used as
     * the label of the Show Track analytics event.
     */
    int podcastId = -1;
    /**
     * Index in playlist of the episode on screen, with -1 for none yet. showTrack sets it only for
     * an index whose item exists, and the "Track" state key saves and restores it. Many checks
     * compare it with the service's current index to decide whether the controls mirror the live
     * player.
     */
    private int trackIndex = -1;
    /**
     * When true the share item is forced onto the toolbar with its own icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Used by the play button and the context menu's Play item. onStart overwrites it with the
     * default play mode from PodcastPreferences, so the STREAM initial value only holds before the
     * first onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // For manipulating playlist directly
    private Playlist playlist;

    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop. A null field means "not registered", and onStart relies on that to avoid
     * registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    // For sending commands to audio service
    private AudioService audioService;
    /**
     * Set only after onServiceConnected got a live service object. A null service reference leaves
     * it false.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, before any connection arrives. It stops onStart and
     * startPlaybackService from binding a second time while a connection is pending, and it makes
     * onStop unbind even if the connection never came.
     */
    private boolean audioBindRequested;

    // For saving or restoring episode positions
    private AudioCacheService cacheService;
    /**
     * Set in onServiceConnected before the reference is checked, so it can be true while
     * cacheService is still null.
     */
    private boolean cacheBound;
    /**
     * Set when the START intent is sent and the bind is requested. Together with cacheBound it
     * decides in onStart whether to bind again or only reload the cache files.
     */
    private boolean cacheStartRequested;

    // Seek bar for track
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Flipped by each tick of blinkController, so the current time text alternates between visible
     * and invisible while paused.
     */
    private boolean blinkVisible;

    // Buttons for play/pause
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Download action
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily from R.id.download_progress by the download progress and hide helpers.
     */
    private ProgressBar downloadProgress;

    // Settings to respect
    private static boolean downloadEnabled = true;

    // Toolbar effects
    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the playback controls, wires the buttons, resolves podcastId and applies the theme
     * accent colour. Loading the playlist from the playlist manager and showing the episode happen
     * in onStart, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        super.setToolbarTitle(R.string.Podcast13875_activity_title);

        // Inflate music controls included in activity
        ViewStub videoStub = findViewById(R.id.music_controls);
        if (videoStub != null) {
            videoStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares in
            // episode_controls instead of taking a new one.
            videoStub.setInflatedId(-1);
            if (videoStub.inflate() == null) {
                videoStub.setVisibility(View.GONE);
            }
        }

        // Both buttons share the listener objects declared further down. Registering them for
        // context menus means a long press opens the menu built in onCreateContextMenu.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The click listener of this container is set later by updatePlayPauseButtons, which
        // switches it between play and pause.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        if (podcastId == -1) {
            podcastId = AppIds.getAppLabelId(this, Podcast13875.class.getName());
        }

        // Bundle.getInt returns 0 if the key is missing, but onSaveInstanceState always writes
        // "Track". A restored index other than -1 is shown by onStart once the playlist has been
        // loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }

        // If the playlist has not been populated yet then pull from intent
        if ((playlist != null) && (trackIndex == -1)) {
            Intent triggerIntent = getIntent();
            if (triggerIntent != null) {
                int track = triggerIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast13875_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadBanner();

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor for the theme's toolbar colour, because the swatch colours
        // have not arrived yet.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadBanner();
    }

    /**
     * Called with colours taken from the toolbar image. A primary colour of -1, which is opaque
     * white as an ARGB int, leaves the backgrounds unchanged. The accent colour is passed on as
     * given, so an accent of -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // If the toolbar colour isn't white then save it for playback controls
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    /**
     * -1 selects the colour of the theme's toolbar_theme attribute. If that attribute resolves to
     * 0 the field keeps its previous value. Views are looked up again here rather than through the
     * cached fields, so tinting also works before those fields are filled. SRC_IN repaints each
     * icon in the accent colour while keeping the icon's own shape and alpha.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int defaultAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (defaultAttr != 0) {
                int defaultColor = ThemeUtils.resolveColor(this, defaultAttr);
                this.accentColor = ThemeUtils.getColorValue(defaultColor);
            }
        } else {
            this.accentColor = accentColor;
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(this.accentColor); }
        textView = findViewById(R.id.status_text);
        if (textView != null) { textView.setTextColor(this.accentColor); }
        textView = findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(this.accentColor); }
        textView = findViewById(R.id.track_text);
        if (textView != null) { textView.setTextColor(this.accentColor); }
        textView = findViewById(R.id.date_text);
        if (textView != null) { textView.setTextColor(this.accentColor); }
    }

    /**
     * Keeps the four items whose visibility depends on the cache state, so refreshMenuItems can
     * toggle them later without the Menu object. The references stay valid until the menu is
     * inflated again. The base class overload builds the rest of the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache items that we enable/disable depending on the download mode
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to item is visible only when the service holds this playlist, that playlist has a
     * current index, and the index differs from the shown one. For example, with episode 2 shown
     * and episode 5 playing it is visible; with episode 2 playing it is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only enable the current track item if there is a current track
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(active && (index != -1) && (index != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download appears for a remote episode that is not downloaded and whose cache state is
        // not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Cancel appears for a remote,
        // not-downloaded episode that is QUEUED or DOWNLOADING, so the two never show together.
        // Delete appears only for a remote episode that is downloaded.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String track = getCurrentTrackUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean downloadable = (audioItem != null) &&
                    audioItem.hasRemoteSource() &&
                    !cacheService.isDownloaded(track);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(track));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(track));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null) && audioItem.hasRemoteSource() && cacheService.isDownloaded(track));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            // The share text starts from the activity title. With a shown episode it becomes the
            // episode title, an optional parenthesised part, a space and the episode URI. That
            // whole text is passed to the listening_to string.
            case R.id.share:
                String url = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        title = currentItem.title;
                        String author = currentItem.author;
                        String subtitle = currentItem.artist;
                        String dateText = currentItem.dateText;
                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
                        boolean hasDate = (dateText != null) && (dateText.length() > 0);
                        Date date;

                        // Worked case: title T, author A, subtitle S and a parseable date give "T
                        // (A, S, <date>) uri". Subtitle and date alone give "T (S, <date>) uri". A
                        // date alone is written straight after the opening parenthesis, with no
                        // comma: "T (<date>) uri". A date that DateParser cannot parse is left
                        // out.
                        if (hasAuthor || hasSubtitle || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasSubtitle) title += ", " + subtitle;
                                if (hasDate) {
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubtitle) {
                                title += subtitle;
                                if (hasDate) {
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(dateText);
                                if (date != null) {
                                    title = title + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        url = title + currentItem.uri;
                        // title now holds the whole share text, ending with the episode URL.
                        // With no playlist or no episode shown, the activity title is shared on
                        // its own.
                        title = url;
                    }
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Runs only when the service is holding this playlist. It seeks the service to 0 and
            // stores 0 as the saved progress of the playlist's current item, which is the one
            // playing and can differ from the one shown. The seek bar and time text are reset only
            // when the shown episode is the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Restart this episode
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // The STOP command is sent as an intent to AudioService rather than as a call on the
            // bound object, and only while the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app493617.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Uses the bound cache service when there is one. Otherwise it starts
            // AudioCacheService with a DOWNLOAD intent carrying the URI and AUTOPLAY false, so the
            // download still begins before a bind has completed.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentTrackUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentTrackUrl());
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel works only through the bound cache service; this case does nothing while
            // cacheService is null.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;

            // Same pattern as download: a call on the bound cache service, or else a DELETE intent
            // carrying the URI.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentTrackUrl());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentTrackUrl());
                    startService(intent);
                }
                return true;

            // Shows the playlist's current index. The toast reads error_no_playlist when there is
            // no playlist, and no_current_track when the playlist's current index is -1.
            case R.id.goto_current_track:
                int resId = R.string.error_no_playlist;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    resId = R.string.no_current_track;
                }
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Add an item to the context menu unless it is already there
    private static void addContextMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * Items are only added when both the cache service and the playlist are present; otherwise the
     * menu shows just its header. The numeric ids 11 to 19 are the ones handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote episodes that are not yet downloaded. It offers download
            // options, cancel, streaming and the pause and stop controls for the playing track.
            if (item != null && item.hasRemoteSource() && !cacheService.isDownloaded(getCurrentTrackUrl())) {
                if (downloadEnabled && isDownloadable(getCurrentTrackUrl())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentTrackUrl())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentTrackUrl();
                CacheItem.CacheState state;
                // Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. For example, NONE or QUEUED offers Stream, and
                // DOWNLOADING does not.
                boolean streamable = (cacheService != null) &&
                        (state = cacheService.getState(url)) != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED;
                if (streamable) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered once the seek bar shows any position above 0, and Delete whenever
            // the shown episode is downloaded.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isDownloaded(getCurrentTrackUrl())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the numeric ids added in onCreateContextMenu. Cases that end with break instead of
     * return fall through to the Play analytics event after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones
                        // built from an equal intent, because Android matches PendingIntents on
                        // both the request code and the intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast13875.buildPlayPendingIntent(this, playlist,
                                trackIndex, currentItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentTrackUrl(), false, true, autoplayIntent);
                            break;
                        }
                        // With no bound cache service the same request is sent as an intent. The
                        // autoplay PendingIntent travels as an extra so the service can start
                        // playback when the file is ready.
                        intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentTrackUrl());
                        intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;

            case 12:
                // Download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentTrackUrl(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentTrackUrl());
                intent.putExtra("com.mivorio.dev476632.app493617.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case 13:
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;

            // Streams no matter what the preferred mode is; the episode is not saved.
            case 14:
                // Stream
                startPlayback(PlaybackMode.STREAM);
                break;

            case 15:
                // Play with the preferred mode
                startPlayback(playbackMode);
                break;

            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            // Both paths return true; the STOP intent is sent only while the service holds this
            // playlist.
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app493617.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;

            // Same steps as the options menu's rewind: the service seeks to 0, the saved progress
            // of the playing item becomes 0, and the controls reset only when the shown track is
            // the one playing.
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;

            case 19:
                // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentTrackUrl());
                    return true;
                }
                intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app493617.extra.FROM_URI", getCurrentTrackUrl());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached by download-and-play with an existing item, by Stream and by Play, so each of
        // these is recorded as a Play event.
        getActivityTitleForAnalytics();
        Analytics.track("Podcast Episode", "Play", "Podcast13875");
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13875_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    // Respond to click on play button
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.track("Podcast Episode", "Play", "Podcast13875");
        }
    }

    // Respond to click on pause button
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Built in field initialisers, so both listeners exist before onCreate assigns them to the
     * buttons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Connection to the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind completes. It seeds the seek bar and then settles which playlist
        // object both sides use, so the activity and the service agree on the current index.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The binder holds only a reference; if that reference yields null the connection is
            // ignored and audioServiceBound stays false.
            if (audioService == null) return;
            audioServiceBound = true;
            bindSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist and player type 2, the value this
                // screen also sends in every PLAYER_TYPE extra.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist so initialise to current
                    // View.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Service already has a playlist so use it instead
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist so use service's version so that
                        // position and selection are chosen
                        playlist = servicePlaylist;
                    } else {
                        // A different playlist is replaced only when the service is not preparing,
                        // playing or paused, so active playback started elsewhere keeps running.
                        if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing)
                                && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                            // Overwrite the service's playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu so the go-to item is worked out again with the service
                // now present.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the item shown here, the current time starts
                    // blinking at once instead of waiting for the next state broadcast.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // With no local playlist, the service's playlist is taken only when its player
                // type is 2 and its owning activity class name equals this class's name, or this
                // name contains its class fragment. The service's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    // Service is active - display current
                    if (audioService.getPlayerType() == 2) {
                        String activityName = Podcast13875_Episode.this.getClass().getName();
                        if (activityName.equals(servicePlaylist.activityClassName) ||
                                activityName.contains(servicePlaylist.activityClassFragment)) {
                            // Same class as playlist belongs to so use service's
                            // playlist
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Make sure that we are still using the same cache file
                cacheService.changeFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast13875_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the service is not playing this
                        // episode of this playlist. In that case bindSeekBar shows the live
                        // position instead.
                        if ((audioService == null) ||
                                ((!playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentIndex != trackIndex)))) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Start playback of current track
    private void startPlayback(PlaybackMode playbackMode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUiAttached(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                Intent intent;
                CacheItem.CacheState state;
                // Local files and bundled assets go straight to PLAY. The seek bar position is
                // stored as progress and passed as SEEK_TO, so playback starts where the bar is.
                if (item.isLocal() || item.isAsset()) {
                    // Play the file itself
                    intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app493617.extra.SEEK_TO", seekTo);
                    if (cacheService != null) cacheService.setProgress(item.uri, seekTo);
                    showCacheState(CacheItem.CacheState.PLAYING);
                    startPlaybackService(intent);
                } else if (!item.isStreamOnly() && item.hasRemoteSource()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            // Use cache file for playback
                            intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            state = CacheItem.CacheState.PLAYING;
                            // Playback from the cached file is labelled PLAYING, unless the
                            // service is already streaming this same URI, in which case the label
                            // stays STREAMING.
                            if ((audioService != null) &&
                                    isCurrentTrackUri(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            showCacheState(state);
                            startPlaybackService(intent);
                        } else if (playbackMode == PlaybackMode.STREAM) {
                            // Stream for playback only
                            intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("com.mivorio.dev476632.app493617.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.uri, progress);
                            state = CacheItem.CacheState.STREAMING;
                            // The reverse of the cached case: streaming is labelled STREAMING
                            // unless the service is already playing this URI from the cache.
                            if ((audioService != null) &&
                                    isCurrentTrackUri(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache()) {
                                state = CacheItem.CacheState.PLAYING;
                            }
                            showCacheState(state);

                            startPlaybackService(intent);
                        } else if (isDownloadable(item.uri)) {
                            // Download and play
                            String url = item.uri;
                            if ((url != null) && (url.length() > 0)) {
                                boolean externalAvailable = CachePolicy.isStorageAvailable();
                                if (externalAvailable) {
                                    // Save the current position before downloading
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    boolean success = cacheService.startDownload(url, false, true,
                                            Podcast13875.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                                    if (!success) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    // Start the audio service with a PLAY intent and set up a bind
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    // Pause playback of the current episode
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && isPlayingCurrentTrack()) {
            if (cacheService != null) {
                cacheService.setState(getCurrentTrackUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev476632.app493617.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    // Show the details of the given track
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parseable date is shown relative to now in minute steps with abbreviated month
                // and relative units. An unparseable date string is shown as it was received.
                if ((item.dateText != null) && (item.dateText.length() > 0)) {
                    Date date = DateParser.parse(item.dateText);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        dateText = item.dateText;
                    }
                }

                // Display title and other meta-data
                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                String displayText;
                textView = findViewById(R.id.track_text);
                // The position text uses the 1-based index, so index 0 of a 12-item playlist is
                // passed to x_of_y as 1 and 12.
                if ((trackIndex != -1) && (playlist != null)) {
                    displayText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(displayText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the no_description text; an empty one is
                    // shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }
                // subtitle is set to an empty string here, so the else branch runs and the artist
                // heading, rule and text are hidden.
                String subtitle = "";
                TextView labelView = findViewById(R.id.artist_heading);
                View ruleView = findViewById(R.id.artist_line);
                textView = findViewById(R.id.artist_text);
                if (subtitle.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(subtitle);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                updateCacheStatus(item.uri);
                // Any bar left from another episode's download is hidden unless this episode is
                // DOWNLOADING.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreDownloadProgress(item.uri);
                // Only a positive duration sets the total text and seek bar maximum. The maximum
                // is duration times 1000, so a duration of 1800 gives a maximum of 1800000.
                int duration = item.duration;
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }

                refreshGotoTrackItem();
                refreshMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                Analytics.track("Podcast (" + AppIds.getLabel(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    // Bind this activity to the AudioService
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast13875_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // There is a playlist to display
            int trackIndex = this.trackIndex;
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent triggerIntent = getIntent();
                if (triggerIntent != null) {
                    int track = triggerIntent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio bind uses a START intent with BIND_AUTO_CREATE but no startService, so this
        // bind alone only keeps the service alive while the screen is bound.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app493617.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it outlives this screen.
        // BIND_IMPORTANT raises its priority while bound. If it is already bound, only the two
        // cache files are reloaded.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app493617.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            int options = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheServiceConnection, options);
        } else if (cacheBound && (cacheService != null)) {
            // Reload the cache files
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast13875_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev476632.app493617.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev476632.app493617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev476632.app493617.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev476632.app493617.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev476632.app493617.broadcast.ERROR");
            // LocalBroadcastManager delivers only within this process. Adding CATEGORY_DEFAULT
            // lets broadcasts that carry that category match the filter, while broadcasts without
            // categories still match.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter =
                    new IntentFilter("com.mivorio.dev476632.app493617.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev476632.app493617.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter =
                    new IntentFilter("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADING");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }

        // Display current value within the seekbar
        bindSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current track index so that the same episode is shown again
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Unbind from the service so that it can decide when to shutdown
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        // A bind still waiting for its connection is undone as well.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        // Stop listening for broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // These two views are dropped so the lazy getters look them up again. bindSeekBar finds
        // the seek bar afresh on every call, and progressUpdater stops once the field is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Handle system back button
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Make sure that getIntent returns the new intent
            setIntent(intent);
            // Make sure we have the right playlist
            Playlist workingPlaylist = Podcast13875_PlaylistManager.getCurrentPlaylist();
            if (workingPlaylist != null) {
                playlist = workingPlaylist;
            }
            // Show the right track
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) showTrack(track);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcasts from AudioService
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app493617.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app493617.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app493617.extra.CURRENT_ITEM");
                if ((playerType != 2) ||
                        (playlist == null) ||
                        (item == null) ||
                        (playlist.getCurrentIndex() != trackIndex) ||
                        !item.isSameItem(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }
                // The STATE extra must name an AudioService.PlaybackState constant, since
                // Enum.valueOf throws on null or on an unknown name.
                AudioService.PlaybackState viewState = AudioService.PlaybackState.valueOf(state);
                updatePlayPauseButtons(viewState == AudioService.PlaybackState.Playing);
                if (viewState == AudioService.PlaybackState.Playing) {
                    // Set position for current track
                    bindSeekBar();
                    stopBlinking();
                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                    // The status shows the cache's own state for the URI, such as STREAMING or
                    // DOWNLOADED, and falls back to PLAYING only when the cache reports NONE.
                    cacheState = getCacheStateOrDefault(getCurrentTrackUrl(), cacheState);
                    showCacheState(cacheState);
                } else if (viewState == AudioService.PlaybackState.Paused) {
                    // Blink the current playback position while paused
                    startBlinking();
                    showCacheState(CacheItem.CacheState.PAUSED);
                } else if (viewState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlinking();
                    CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
                    cacheState = getCacheStateOrDefault(getCurrentTrackUrl(), cacheState);
                    showCacheState(cacheState);
                } else if (viewState == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if ((currentItem != null) &&
                                currentItem.hasRemoteSource() &&
                                ((cacheService == null) || !cacheService.isDownloaded(currentItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }

                viewState = AudioService.PlaybackState.valueOf(state);
                if (viewState == AudioService.PlaybackState.Playing) {
                    refreshGotoTrackItem();
                }
            } else if ("com.mivorio.dev476632.app493617.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILE");
                if (isCurrentTrackUri(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app493617.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.broadcast.TRACK_CHANGED".equals(action)) {
                // Followed only while the service holds this playlist and only when the new index
                // differs from the shown one, so the screen tracks the player as it moves through
                // this playlist.
                int track = intent.getIntExtra("com.mivorio.dev476632.app493617.extra.TRACK_INDEX", -1);
                // The track is redrawn only when the playing index differs from the shown one.
                // Only a track change in this screen's playlist is followed.
                if (track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev476632.app493617.broadcast.ERROR".equals(action)) {
                if (audioService != null) showCacheState(CacheItem.CacheState.ERROR);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcasts from AudioCacheService
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast13875_cache.dat")) {
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app493617.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        hideDownloadProgress();
                        refreshMenuItems();
                        showCacheState(CacheItem.CacheState.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            if (audioService != null) {
                                int position = audioService.getPosition();
                                if (position != -1) {
                                    cacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            } else {
                                cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        // The deleted message stays for 4500 ms before the runnable puts back a
                        // status read from the player, or else from the cache, and rechecks the
                        // menu. The runnable reads the service fields at run time, so it copes
                        // with a stop in between.
                        setStatusText(context.getString(R.string.status_deleted));
                        // Allow the user to see the delete message
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheState(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheState(cacheService.getState(getCurrentTrackUrl()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheState(cacheService.getState(getCurrentTrackUrl()));
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500);
                        }
                        CharSequence toastMessage = context.getString(R.string.downloaded_file_deleted);
                        Toast toast = Toast.makeText(Podcast13875_Episode.this, toastMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        String errorMessage =
                                intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILE");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentTrackUrl())) {
                        String status = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must name a CacheItem.CacheState constant, since
                            // Enum.valueOf throws on an unknown name.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            showCacheState(state);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcasts from FileDownloader
    // This class is listening directly to downloads requested by the user in the Episode View.
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app493617.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        long progressBytes =
                                intent.getLongExtra("com.mivorio.dev476632.app493617.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app493617.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows progress of total and the bar uses
                        // values converted by toProgressUnits. The bar hides once progress reaches
                        // the maximum. With a total of 0 only the bytes received so far are shown.
                        if (totalBytes > 0) {
                            String progressText = TimeFormatter.formatDownloadProgress(context, progressBytes,
                                    totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(progressText);
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int max = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressText = TimeFormatter.formatDownloadingBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusText(progressText);
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app493617.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        String errorMessage =
                                intent.getStringExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Internal
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Blink the current time while playback is paused
    private void startBlinking() {
        if (blinkController != null) blinkController.start();
    }

    // Stop blinking and leave the current time visible
    private void stopBlinking() {
        // Stops the task only once the time view has been looked up, and then forces the text
        // visible so a blink does not leave it hidden.
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current time between visible and invisible. blinkVisible records the
     * value to apply next.
     */
    private RepeatingTask blinkController = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the view up only while the field is null; onStop and bindSeekBar both reset or replace
     * the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
        return seekBar;
    }

    // Show the "go to current track" item only when another track of this playlist is playing
    private void refreshGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = (audioService != null) && (trackIndex != -1) &&
                    isPlaylistActive() && !isCurrentTrack();
            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Enable or disable the menu items related to cache state
    private void refreshMenuItems() {
        boolean invalidate = false;
        if ((cacheService != null) && (playlist != null)) {
            String track = getCurrentTrackUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean downloadable = (audioItem != null) &&
                    audioItem.hasRemoteSource() &&
                    !cacheService.isDownloaded(track);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(track);

                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(track);

                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = (audioItem != null) && audioItem.hasRemoteSource() && cacheService.isDownloaded(track);

                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            // Forces onPrepareOptionsMenu() to be called by the system
            supportInvalidateOptionsMenu();
        }
    }

    // Update the controls to match the audio service's current state
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                bindSeekBar();
                stopBlinking();
                showCacheState(getCacheStateOrDefault(getCurrentTrackUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                showCacheState(getCacheStateOrDefault(getCurrentTrackUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ((currentItem != null) &&
                            currentItem.hasRemoteSource() &&
                            ((cacheService == null) || !cacheService.isDownloaded(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateCacheStatus(String url) {
        if (cacheService != null) {
            showCacheState(cacheService.getState(url));
        }
    }

    /**
     * STOPPED and READY clear the status line; any other state shows its display text.
     */
    private void showCacheState(CacheItem.CacheState cacheState) {
        if (statusText == null) { statusText = findViewById(R.id.status_text); }
        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getDisplayText(this));
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) { currentTimeText = findViewById(R.id.time_current); }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) { totalTimeText = findViewById(R.id.time_total); }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) { statusText = findViewById(R.id.status_text); }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding container does the
     * matching action. For example, playing=true hides play, shows pause and makes the container
     * pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the saved progress for the URI from the cache service. A positive value moves the seek
     * bar and time text there, while 0 or less leaves them unchanged.
     */
    private void restoreDownloadProgress(String filename) {
        if (cacheService != null) {
            int restoredProgress = cacheService.getProgress(filename);
            if ((restoredProgress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(restoredProgress);
                setCurrentTimeText(TimeFormatter.formatTime(restoredProgress));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) seekTo = seekBar.getProgress();
        return seekTo;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
     * require a non-empty incoming URI before comparing, so that empty value never matches a
     * broadcast.
     */
    private String getCurrentTrackUrl() {
        String currentTrack = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrack = item.uri;
            }
        }
        return currentTrack;
    }

    private CacheItem.CacheState getCacheState(String filename) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getState(filename);
        }
        return status;
    }

    /**
     * True only while the service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the local playlist's current index with trackIndex, without asking the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isCurrentTrackUri(String filename) {
        return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentTrackUrl());
    }

    /**
     * Uses the service's current index rather than the playlist's, so it matches the track the
     * player actually has loaded.
     */
    private boolean isPlayingCurrentTrack() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
    }

    /**
     * False without a cache service. Otherwise any state other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING allows a download: CANCELLED or ERROR gives true, while QUEUED gives
     * false.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null) return false;

        CacheItem.CacheState status = cacheService.getState(filename);
        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED) &&
                status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null) return false;
        CacheItem.CacheState cacheState = cacheService.getState(filename);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) return false;
        CacheItem.CacheState cacheState = cacheService.getState(filename);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE counts as no answer: with no cache service, or with a URI the cache reports as NONE,
     * the given default is returned.
     */
    private CacheItem.CacheState getCacheStateOrDefault(String path, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState;
        if (cacheService != null) {
            cacheState = cacheService.getState(path);
        } else {
            cacheState = CacheItem.CacheState.NONE;
        }
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * Finds the seek bar again on each call. When the service has this track of this playlist
     * prepared, the bar takes the service's duration and position, and a repeating update starts
     * if it is playing. Otherwise it shows the saved progress. The change listener is replaced on
     * every call.
     */
    private void bindSeekBar() {
        // Update Seekbar
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = false;
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                samePlaylist = true;
            }
            boolean sameTrack = (audioService.currentIndex == trackIndex);
            boolean active = audioService.isPrepared();
            if (active && samePlaylist && sameTrack) {
                // Stream is active and it is playing the current track
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // The total time uses the service's duration and falls back to "0:00" when it is
                // unknown or 0.
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-per-second update loop; progressUpdater posts itself again
                    // only while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {

                // Set seekbar to the previously saved progress position
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((cacheService != null) && (item != null)) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache service or no item the bar returns to 0 but the time text
                    // keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            // Add listener to detect changes to seek position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags act here. The service seeks only when it is playing this
                    // track of this playlist, but the time text and saved progress update either
                    // way, so the next play starts from the dragged position.
                    if (fromTouch) {
                        if (audioService != null) {
                            // Seek only if this track is the one being played
                            if (playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentTrackUrl(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });

            // The pause button shows only when the service is playing this exact track of this
            // playlist.
            updatePlayPauseButtons(audioService.isPlaying() && samePlaylist && sameTrack);
        }
    }

    private void resetSeekBar() {
        if (getSeekBar() != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Call to update the seekBar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean active = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.currentIndex == trackIndex);
                    if (active) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
