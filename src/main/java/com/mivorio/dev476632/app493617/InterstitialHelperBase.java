/*
 * Static state shared by every helper, plus a receiver that watches playback state broadcasts.
 * When playback pauses while awaitingItem is set, the receiver saves the item carried by the
 * broadcast into currentItem and clears the flag. Only the first pause after the flag is set is
 * recorded.
 */
package com.mivorio.dev476632.app493617;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {
    static AudioItem currentItem;
    /**
     * While true, the next Paused broadcast overwrites currentItem; once that happens it stays
     * false until set again.
     */
    static boolean awaitingItem;
    static android.support.v4.content.LocalBroadcastManager broadcastManager;
    static AudioServiceReceiver audioServiceReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Other actions and null intents are ignored.
            if (intent != null && "com.mivorio.dev476632.app493617.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String state = intent.getStringExtra("com.mivorio.dev476632.app493617.extra.STATE");
                // The STATE extra must exactly name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused: {
                        // Remember the item that was playing when playback paused
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app493617.extra.CURRENT_ITEM");
                            // Clearing the flag stops later pauses from replacing the saved item.
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
