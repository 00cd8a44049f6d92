/*
 * Marks one key of an audio cache file as downloaded on IntentService's single worker thread. It
 * loads the map from the file, records the key's path and DOWNLOADED state, then saves the map
 * back. On Android O and later each start command shows the low-importance notification and moves
 * the service to the foreground. A CANCEL action trips the current token and stops the service,
 * but unlike AudioCacheSaver it is still counted and passed on to be queued. The shared volatile
 * token is replaced for the load and again for the save, so a cancel reaches whichever step is
 * running. Results go out as SAVED, CANCELLED or ERROR local broadcasts carrying the request's
 * extras.
 */
package com.mivorio.dev476632.app493617;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Shared with AudioCacheSaver, so both services use one channel and one notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    private boolean foreground = false;
    // Requests started and not yet handled; guarded by this service's lock.
    private int pendingRequests;
    /**
     * Token of the load or save in progress; the worker writes it and the main thread reads it,
     * hence volatile.
     */
    private volatile CancelToken cancellation;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O, matching the version check in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Tells a load or save still running on the worker thread to stop. The field is read once,
        // as the worker may clear it in between.
        CancelToken token = cancellation;
        if (token != null) {
            token.cancel();
            cancellation = null;
        }
        // Removes the notification if the service is destroyed while still in the foreground.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each outcome sends its single broadcast and then leaves with break handling, yet still
        // reaches the pending-count decrement below.
        handling: {
            if (intent != null) {
                final String action = intent.getAction();
                // The constant is on the left of equals, so a null action matches nothing instead
                // of throwing.
                if ((AudioCacheUpdater.class.getName() + ".action.SET_DOWNLOADED").equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.AUDIO_CACHE_FILENAME");
                    String key = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.KEY");
                    String path = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.PATH");
                    // All three extras must be non-empty; otherwise no file is read and only ERROR
                    // is sent.
                    if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                        // Starts empty and is filled from the file by load.
                        AudioCacheMap cache = new AudioCacheMap();

                        // The worker keeps its own reference, since onDestroy clears the shared
                        // field.
                        CancelToken token = cancellation = new SimpleCancelToken();
                        try {
                            cache.load(this, filename, token);
                            if (token.isCancelled()) {
                                sendCancelled(intent);
                                // Cleared so that a later cancel does not trip the token of a load
                                // that has already finished.
                                cancellation = null;
                                break handling;
                            } else {
                                cancellation = null;
                            }
                        } catch (FileNotFoundException e) {
                            // A missing cache file is fine, the map just starts out empty
                        } catch (IOException e) {
                            // Any IOException other than a missing file ends the request with
                            // ERROR, and no save is attempted.
                            e.printStackTrace();
                            sendError(intent);
                            cancellation = null;
                            break handling;
                        }
                        // Once the cache file is loaded, the new file must be added
                        cache.setPath(key, path);
                        // These updates run even when the file was missing, so a new file holds
                        // just this one entry.
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // Now save everything out to disk in the audio cache file
                        if (filename != null && filename.length() > 0) {
                            // A fresh token for the save, because the load's token was cleared
                            // once loading ended.
                            token = cancellation = new SimpleCancelToken();
                            try {
                                cache.save(this, filename, token);
                                // Cancelled saves send CANCELLED rather than SAVED or ERROR.
                                if (token.isCancelled()) {
                                    sendCancelled(intent);
                                    break handling;
                                } else {
                                    cancellation = null;
                                }
                                Intent savedIntent = new Intent();
                                savedIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.SAVED");
                                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null) {
                                    savedIntent.putExtras(intent);
                                }
                                broadcastManager.sendBroadcast(savedIntent);
                                // Leaves before sendError, which is reached only when the save
                                // threw or the extras were missing.
                                break handling;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // If we execute here, we failed to save
                    }
                    sendError(intent);
                } else if ((AudioCacheUpdater.class.getName() + ".action.CANCEL").equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
        // Runs for every request that returns normally, including a null intent and ignored
        // actions, so the notification is dropped once no other request waits.
        synchronized (this) {
            // Also runs for queued CANCEL intents, which were counted in onStartCommand but do no
            // work here.
            if (--pendingRequests == 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    /**
     * Broadcasts CANCELLED with the request's extras copied in, so receivers can match the
     * broadcast to their request.
     */
    private void sendCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcasts ERROR in the same way, carrying the request's extras.
     */
    private void sendError(Intent intent) {
        Intent failIntent = new Intent();
        failIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast.ERROR");
        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            failIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(failIntent);
    }

    /**
     * Synchronized so that the counter and the foreground flag change under the same lock as the
     * decrement in onHandleIntent.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                // Display the notification and place the service in the foreground
                foreground = true;
                // Runs on each start; reusing the id replaces the earlier notification instead of
                // adding one.
                startForeground(notificationId, notification);
            }

            // A cancel action stops the running update and the service
            String action = intent.getAction();
            if (action != null && action.equals(AudioCacheUpdater.class.getName() + ".action.CANCEL")) {
                // The field is read once into a local, because the worker may clear it in between.
                CancelToken token = cancellation;
                if (token != null) {
                    token.cancel();
                }
                stopForeground(true);
                foreground = false;
                // The intent still falls through to the counter and to super below, so it is
                // counted and handed on like any other.
                stopSelf();
            }
        }
        // Null intents are counted too, and onHandleIntent decrements for them.
        pendingRequests++;
        return super.onStartCommand(intent, flags, startId);
    }
}
