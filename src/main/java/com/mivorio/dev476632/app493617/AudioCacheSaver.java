/*
 * Saves an audio cache map to its file on a background worker and reports the outcome by local
 * broadcast. On Android O and later, each start command shows a low-importance notification and
 * moves the service to the foreground. It then counts the request and hands it to IntentService,
 * which runs onHandleIntent for one request at a time on its worker thread. onHandleIntent looks
 * up the map by the filename extra, saves it under a fresh cancel token kept in a shared field,
 * and broadcasts SAVED, CANCELLED or ERROR. A CANCEL action instead trips the current token and
 * stops the service without queuing anything.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * Same channel id as AudioCacheUpdater, so both services post into one channel; creating a
     * channel whose id already exists does not add a second one.
     */
    private static String channelId = "audio_cache";
    /**
     * AudioCacheUpdater uses this same notification id.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    private boolean foreground = false;
    // Requests started and not yet handled; guarded by this service's lock.
    private int pendingRequests;
    /**
     * Token of the save in progress. It is volatile because the worker sets it while
     * onStartCommand and onDestroy read it on the main thread.
     */
    private volatile CancelToken cancellation;

    /**
     * The name given to super is used for the worker thread that IntentService creates.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; onStartCommand skips the foreground
        // notification on older versions too.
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
        // Trips the token so that a save still running on the worker can stop early.
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The filename both picks the map from AudioCacheService and names the file it is saved
        // to.
        String filename = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.FILENAME");

        AudioCacheMap cache = AudioCacheService.getCache(filename);

        // Set once a SAVED or CANCELLED broadcast went out; anything else is reported as an error
        boolean success = false;
        // A null map or a null or empty filename skips the save and falls through to the ERROR
        // broadcast.
        if (cache != null && filename != null && filename.length() > 0) {
            // The worker keeps its own reference, since onDestroy clears the shared field.
            CancelToken token = cancellation = new SimpleCancelToken();
            try {
                // A cancel does not surface as an exception; it is read from the token after save
                // returns.
                cache.save(this, filename, token);
                if (token.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast.CANCELLED");
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copies the request's extras, such as the filename, so receivers can tell
                        // which save finished.
                        cancelledIntent.putExtras(intent);
                    }
                    broadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        savedIntent.putExtras(intent);
                    }
                    broadcastManager.sendBroadcast(savedIntent);
                }
                success = true;
            } catch (IOException e) {
                // An IOException leaves success false, so the ERROR broadcast follows.
                e.printStackTrace();
            }
        }
        if (! success) {
            Intent failIntent = new Intent();
            failIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast.ERROR");
            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                failIntent.putExtras(intent);
            }
            broadcastManager.sendBroadcast(failIntent);
        }
        // Drops the notification once no other request waits. The next start command puts it back.
        synchronized (this) {
            // Example: two starts raise the count to 2. After the first request finishes it is 1
            // and the notification stays; after the second it is 0 and the notification is
            // removed.
            if (--pendingRequests == 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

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
                // Runs on every start, not only the first; the same id replaces the earlier
                // notification.
                startForeground(notificationId, notification);
            }

            // A cancel action stops the running save and the service
            String action = intent.getAction();
            if (action != null && action.equals(AudioCacheSaver.class.getName() + ".action.CANCEL")) {
                if (cancellation != null) {
                    cancellation.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
                // Not queued, so the cancel starts no save and sends no ERROR.
                return START_NOT_STICKY;
            }
        }
        // Any other intent goes to super, which queues it for onHandleIntent.
        pendingRequests++;
        return super.onStartCommand(intent, flags, startId);
    }
}
