/*
 * Runs as an IntentService: onHandleIntent takes intents one at a time on the worker thread and
 * dispatches LOAD, EXPAND or SAVE. Every step records a PlaylistStatus through setStatus, which
 * sets the volatile field and also commits the status to shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. Results go out as local
 * broadcasts. A successful load or expansion first replaces the static currentPlaylist, which
 * later EXPAND and SAVE intents use as their input, so one of these (or setCurrentPlaylist) has to
 * come first. onDestroy marks a pending or running loader or expander as cancelled, and
 * onHandleIntent checks for that after the work returns.
 */
package com.mivorio.dev476632.app493617;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the Podcast13875 playlist on a worker thread, as
 * Podcast13877_PlaylistManager does for Podcast13877, and reports by local broadcasts.
 */
public class Podcast13875_PlaylistManager extends IntentService {

    /**
     * Broadcast actions sent through the local broadcast manager. Every broadcast here also adds
     * CATEGORY_DEFAULT, so receivers filter on the action string together with that category.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.ERROR";
    /**
     * LOADED carries the filename and the playlist id, and NOT_LOADED carries the status and the
     * filename. The error broadcast carries the status plus whichever of filename and id were
     * known.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * onHandleIntent matches these with equals. An intent with any other action is ignored and
     * leaves the status unchanged.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.action.SAVE";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app493617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app493617.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app493617.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read as a long. When the extra is missing, onHandleIntent falls back to
     * ONE_DAY_IN_MILLISECONDS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app493617.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app493617.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app493617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev476632.app493617.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app493617.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app493617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 1000 × 3600 × 24 = 86,400,000 ms. This is the maximum playlist age used when a load intent
     * carries no max-age extra.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 1000 * 3600 * 24;
    /**
     * Preferences file holding the single "STATUS" key. saveStatus writes it and readStatus reads
     * it.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager";
    /**
     * Shared by every instance of the service and read by the static accessors. It is replaced
     * only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the value persisted under "STATUS". Broadcasts report this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The expander and loader are kept in fields so that onDestroy, which runs on the main thread,
     * can cancel the object the worker thread is using. volatile makes each thread see the other's
     * writes.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * IntentService uses the name passed here for its worker thread.
     */
    public Podcast13875_PlaylistManager() {
        super("Podcast13875_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast13875_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the saved playlist only if it opens, is neither cancelled nor failed, and is within
     * maxAgeMillis; otherwise it returns null. A stale file, a missing file or a read error leaves
     * its reason in status. A cancelled or failed open leaves status as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // A new loader for each load replaces the one stored in the field, which onDestroy and
        // onHandleIntent both inspect.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before opening, so the time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                // A cancelled or failed open does not touch the status, so it stays LOADING.
                // Example: after a failed, uncancelled open, onHandleIntent sends NOT_LOADED with
                // EXTRA_STATUS set to LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    playlist = null;
                } else {
                    long age = now - playlistLoader.timestamp;
                    // A max age of 0 or less disables the check. A negative age (timestamp ahead
                    // of now) counts as stale. Example: a max age of 86,400,000 and a file saved
                    // 90,000,000 ms ago gives STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Called on the worker thread before onHandleIntent publishes the playlist
                        // and sends LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every ACTION_ and BROADCAST_ string of this class starts with this prefix, followed by
     * "action." or "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev476632.app493617.Podcast13875.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE uses, without changing the status,
     * sending a broadcast or notifying AudioService.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Every call therefore
     * ends in either BROADCAST_SAVED or BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // "".equals is used so that a null filename fails the check instead of throwing.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader from any earlier load, so onDestroy and a cancel act on this
            // writer from now on.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            // The loader is built around the playlist to write, so write needs only the context
            // and the filename.
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets (and persists) the status.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the value is persisted, so a broadcast sent right after this
        // call reports the new value.
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // MODE_PRIVATE keeps the file to this app. readStatus opens the same file by the same
        // name.
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the static status checks see the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Load and save failures pass the filename and expansion failures pass the source id. A null
     * argument adds no extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read when the broadcast is sent, so callers set it before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The static checks read the persisted status, so they reflect the last value written by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a successful load, a successful expansion or setCurrentPlaylist assigns it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first because IntentService starts its worker thread there.
        super.onCreate();
        // Must be set before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop an unfinished load, but never interrupt a save
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Only this shared state tells the loader about the cancel. onHandleIntent then sees
            // isCancelled after loadPlaylist returns and broadcasts CANCELLED_LOADING.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whatever the status.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        // Called last, after the cancel flags are set, because IntentService's onDestroy stops the
        // worker's looper.
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing filename moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are rejected as stale.
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel in onDestroy wins over the outcome. A playlist read successfully is
                    // then not published to currentPlaylist.
                    if (((playlistLoader != null) && (playlistLoader.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, fileName);
                                // The id is read from the playlist just loaded, so receivers can
                                // match it against the one getCurrentPlaylist returns.
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                // EXPANDING is persisted first, so isLoading and isSaving both report true for the
                // whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist last published by a load or an expansion.
                // With none, ERROR_EXPANDING is broadcast with no filename and no id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Only the id and title go to the constructor. The source's author,
                            // image URL, description and link are copied onto the expander before
                            // expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] fileElements = resources.getStringArray(filesResId);
                                String[] titleElements = resources.getStringArray(titlesResId);
                                String[] descriptionElements = resources.getStringArray(descriptionsResId);
                                String[] trackTypeElements = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                // Runs synchronously on the worker thread, so a cancel from
                                // onDestroy can arrive while it is still running.
                                playlist = playlistExpander.expand(fileElements, titleElements, descriptionElements, trackTypeElements).getPlaylist();
                            }
                        }
                    }
                    // A cancel takes priority even when expand returned a playlist. That playlist
                    // is dropped and currentPlaylist keeps the source.
                    if ((this.playlistExpander != null) && (playlistExpander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notified with the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, for the same reason as after a load.
                            currentPlaylist = playlist;
                            // Unlike LOADED, this broadcast carries only the playlist id and no
                            // filename.
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);

                        }
                        // Runs after the EXPANDED broadcast, so listeners see the expansion before
                        // the saved or error broadcast.
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist, which is now also currentPlaylist.
                            // Example: with a valid filename the status goes EXPANDED, SAVING,
                            // then SAVED. With a null filename it goes straight from EXPANDED to
                            // ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Reached when expand gave no playlist or no resources were available. The
                        // error names the source id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is SAVING even before validation. savePlaylist overwrites it with
                // ERROR_SAVING for a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                // Saves the playlist last published by a load or an expansion, or set through
                // setCurrentPlaylist. When that is null, savePlaylist reports ERROR_SAVING with
                // the given filename.
                Playlist playlistToSave = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, fileName);
            }
        }
    }
}
