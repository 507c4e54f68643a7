/*
 * Runs SetRingtoneService on the test thread through Robolectric and checks two things: the local
 * broadcast it sends back, and the default sound it installs for the ringtone type. One case uses
 * a bundled asset and the other a file from a loopback HTTP server. setSound drives the service
 * and soundOf reads back whatever default the system now points to.
 */
package com.zallerel.republik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private String setSound(AudioItem item, String folder, int type) {
		// A one-element array lets the anonymous receiver hand the action back, since the local
		// variable it captures must stay effectively final.
		String[] received = new String[1];
		IntentFilter filter = new IntentFilter("com.zallerel.republik.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.zallerel.republik.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { received[0] = intent.getAction(); }
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra("com.zallerel.republik.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.zallerel.republik.SetRingtoneService.AUDIO_FOLDER", folder)
				.putExtra("com.zallerel.republik.SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs the service's work at once, so by the next line the broadcast has been
		// queued.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so received stays null until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Keeps the text after the last dot, so ".SetRingtoneService.RINGTONE_SET" gives
		// RINGTONE_SET; if neither action arrived, received[0] is null and this throws.
		return received[0].substring(received[0].lastIndexOf('.') + 1);
	}

	/** The bytes of the default sound of the type. */
	private byte[] soundOf(int type) throws Exception {
		// getActualDefaultRingtoneUri returns the URI currently set as the default for that type.
		try (InputStream in = context.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(context, type))) {
			return in.readAllBytes();
		}
	}

	@Test
	public void assetTrackBecomesTheRingtone() throws Exception {
		AudioItem item = new AudioItem("Morning", null, "morning.wav", AudioItem.TrackType.ASSET);
		assertEquals("RINGTONE_SET", setSound(item, "Audio419936", RingtoneManager.TYPE_RINGTONE));
		try (InputStream asset = context.getAssets().open("Audio419936/morning.wav")) {
			assertArrayEquals(asset.readAllBytes(), soundOf(RingtoneManager.TYPE_RINGTONE));
		}
	}

	@Test
	public void remoteFileBecomesTheAlarmAndAFailedDownloadIsAnError() throws Exception {
		byte[] sound = { 1, 2, 3, 4 };
		// Port 0 lets the system pick a free port, which getAddress().getPort() reads back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.sendResponseHeaders(200, sound.length);
			exchange.getResponseBody().write(sound);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			AudioItem item = new AudioItem("Tone", null, base + "/tone.mp3", AudioItem.TrackType.REMOTE_FILE);
			assertEquals("RINGTONE_SET", setSound(item, "Audio419936", RingtoneManager.TYPE_ALARM));
			assertArrayEquals(sound, soundOf(RingtoneManager.TYPE_ALARM));
			// The first insert is the new audio row, and an alarm sound must be flagged IS_ALARM
			// but not IS_RINGTONE.
			ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
			assertEquals("[true, false]", "[" + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) + ", "
					+ values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + "]");

			item.location = base + "/missing.mp3";
			// The server has no context for /missing.mp3, so it answers 404 and the service must
			// report ERROR.
			assertEquals("ERROR", setSound(item, "Audio419936", RingtoneManager.TYPE_NOTIFICATION));
			// A failed download must leave the notification default unset, so the URI stays null.
			assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		} finally {
			// Stopping with delay 0 closes the server at once, even when an assertion above has
			// failed.
			server.stop(0);
		}
	}
}
