/*
 * Reads a saved audio cache file into a new AudioCacheMap on the IntentService worker thread. On
 * success it hands the map to AudioCacheService before it broadcasts the result. onDestroy cancels
 * a load in progress through the shared token. Every request, even one without a file name, ends
 * in exactly one local broadcast that carries the request's extras.
 */
package com.mivorio.dev476632.app493617;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file on the IntentService worker thread and registers the loaded map with
 * AudioCacheService. It reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile CancelToken cancellation;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CancelToken token = cancellation;
        if (token != null) {
            // Cancelling stops load between entries, and the request then ends as CANCELLED.
            token.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        // A missing or empty file name skips loading and reports ERROR.
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap();
            CancelToken token = new SimpleCancelToken();
            cancellation = token;
            try {
                cache.load(this, fileName, token);
                if (token.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Registered first, so the service finds the map when LOADED arrives.
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // Other read errors, including unreadable JSON that load wraps in IOException,
                // leave the result as ERROR.
                e.printStackTrace();
            }
            cancellation = null;
        }
        // The result becomes the action's suffix, for example AudioCacheLoader.class.getName() +
        // ".broadcast.LOADED".
        Intent resultIntent = new Intent(AudioCacheLoader.class.getName() + ".broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied back so receivers can match the result to their request.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
