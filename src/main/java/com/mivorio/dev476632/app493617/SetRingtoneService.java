/*
 * Handles one intent at a time on the IntentService worker. It reads the episode, its playlist
 * folder and the sound type from the extras, copies the audio into the public folder for that
 * type, registers it in MediaStore and makes it the system default. From Android 10 the MediaStore
 * row is inserted first and the bytes are written through its uri. Before that, the file is
 * written directly and then registered by its path. Every request ends in exactly one local
 * broadcast.
 */
package com.mivorio.dev476632.app493617;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an episode into the ringtones, notifications or alarms folder and makes it the default
 * sound of that type. It broadcasts RINGTONE_SET, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev476632.app493617.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means a phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// Any type but notification or alarm, TYPE_ALL for one, lands in the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the row names its folder, and the audio is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, AudioCacheMap.fileNameFor(item.uri));
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(item, folder, getContentResolver().openOutputStream(sound));
			} else {
				File target = new File(Environment.getExternalStoragePublicDirectory(directory),
						AudioCacheMap.fileNameFor(item.uri));
				// If the folder cannot be made, the FileOutputStream throws FileNotFoundException,
				// which is reported as ERROR.
				target.getParentFile().mkdirs();
				copy(item, folder, new FileOutputStream(target));
				// The path is stored only after the copy, so the row is inserted for a file that
				// was fully written.
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// Without a MediaStore row, the file's own uri becomes the default sound.
				if (sound == null) {
					sound = Uri.fromFile(target);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result.setAction(PREFIX + "RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			result.setAction(PREFIX + "ERROR");
			result.putExtra("com.mivorio.dev476632.app493617.extra.ERROR_MESSAGE", e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
		// Once open() succeeds, both streams are closed in reverse order, whether the copy
		// finishes or throws.
		try (InputStream in = open(item, folder); OutputStream out = target) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}

	// The episode's audio: a bundled asset (under the playlist's folder), a local file or a url.
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The asset "ep1.mp3" in folder "show" opens as "show/ep1.mp3"; with a null or empty
			// folder the uri is used as it stands.
			return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
		}
		if (item.isLocal()) {
			return new FileInputStream(item.uri);
		}
		return new URL(item.uri).openStream();
	}
}
