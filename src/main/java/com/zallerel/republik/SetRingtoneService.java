/*
 * Handles one intent at a time on the IntentService worker thread. The three extras pick the
 * track, its asset folder and the sound type. The source is opened as an asset or a URL stream,
 * and a MediaStore row is built. The bytes are then copied either through the MediaStore (Android
 * 10 and up) or to a file whose path is registered. The broadcast changes from ERROR to
 * RINGTONE_SET only when the copy and setting the default both succeed, and every intent ends in
 * exactly one broadcast.
 */
package com.zallerel.republik;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm (RingtoneManager type 1, 2 or 4). The
 * track (an asset of the playlist's folder, or a remote file) is copied to the shared Ringtones,
 * Notifications or Alarms directory, registered in the MediaStore as that kind of sound and made
 * the default for its type. The result goes out as a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Keys and actions are private; the tests reach the keys by the same literal strings.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.zallerel.republik.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.zallerel.republik.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.zallerel.republik.SetRingtoneService.RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = "com.zallerel.republik.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.zallerel.republik.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the type is the ringtone; a value other than 1, 2 or 4 goes to the
		// Ringtones directory with none of the IS_ flags set.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		// For folder "Audio419936" and location "morning.wav" this gives
		// "Audio419936/morning.wav"; a null or empty folder uses the location alone.
		String assetPath = folder == null || folder.isEmpty() ? item.location : folder + "/" + item.location;
		// The input stream is closed on every path; a malformed URL or a missing asset throws
		// IOException and ends in ERROR.
		try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.location).openStream()) {
			// Both the display name and the MIME lookup come from the last path segment:
			// ".../interview.mp3" gives "interview.mp3", extension "mp3", MIME "audio/mpeg".
			String fileName = Uri.parse(item.location).getLastPathSegment();
			String directoryType = getDirectoryType(type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the MediaStore makes the file in the shared directory.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = resolver.openOutputStream(uri);
			} else {
				// Before scoped storage the file is written to the shared directory and its path registered.
				File directory = Environment.getExternalStoragePublicDirectory(directoryType);
				// The result of mkdirs is not checked; a directory that cannot be made surfaces
				// when FileOutputStream throws FileNotFoundException, which is an IOException.
				directory.mkdirs();
				File file = new File(directory, fileName);
				// A row left from an earlier copy of the same file is replaced.
				resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = new FileOutputStream(file);
			}
			// Closing the output before setActualDefaultRingtoneUri means the sound is fully
			// written before it becomes the default.
			try (OutputStream copy = out) {
				byte[] buffer = new byte[8192];
				// read returns -1 only at the end of the stream, and each pass writes just the
				// bytes it read; a 3000-byte file read whole takes a single pass.
				for (int count; (count = in.read(buffer)) != -1; ) {
					copy.write(buffer, 0, count);
				}
			}
			// This writes the system setting for the type; without permission to write system
			// settings it throws a SecurityException, which the catch turns into ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = BROADCAST_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			Log.e("SetRingtoneService", "Unable to set the sound", e);
		}
		// Sent on success and failure alike, only to receivers in this app.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/**
	 * Maps 2 to Notifications, 4 to Alarms, and every other value, 1 included, to Ringtones.
	 */
	private static String getDirectoryType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
