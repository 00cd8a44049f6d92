package com.mivorio.dev476632.app493617;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service the podcast screens bind, start and listen to.
 */
public class AudioService extends Service {

	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
