/*
 * Stands in for the system around the app's services in a Robolectric test. The constructor mounts
 * storage, connects Wi-Fi, gives the shadow player every WAV asset with its length read from its
 * header, and creates AudioCacheService then AudioService, each once, with binds routed to them.
 * run and await then play the system's part: they drain the main looper and hand each started
 * service intent to the instance kept in running, skipping bind intents that Robolectric records
 * as starts. close must end each test, destroying every created service.
 */
package com.zallerel.republik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Makes Robolectric run the app as a device would: storage is mounted and Wi-Fi connected, the
 * media stack knows each asset track and its length, binding AudioService or AudioCacheService
 * reaches the one running instance, and every service intent the app starts is handed to a running
 * instance of its service.
 */
class Device {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One created controller per service class, keyed by class name; service() fills it on first
	 * use.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Intents registered for binding, which run() skips when Robolectric lists them as starts.
	 */
	private final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * Grows by one per delivered intent, so start ids run 1, 2, 3 across the Device's life.
	 */
	private int startId;

	Device() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Keys an asset source by its offset, matching the sources asset() builds.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Robolectric lists the assets' paths; a device lists the folders, whose files follow.
		for (String name : app.getAssets().list("")) {
			// A top-level .wav is a file, taken as its own path through one empty name; anything
			// else is listed as a folder, so only one level of folders is searched.
			for (String file : name.endsWith(".wav") ? new String[] {""} : app.getAssets().list(name)) {
				String path = file.isEmpty() ? name : name + "/" + file;
				if (path.endsWith(".wav")) {
					ShadowMediaPlayer.addMediaInfo(asset(path), new ShadowMediaPlayer.MediaInfo(wavMillis(path), 0));
				}
			}
		}
		// AudioService binds AudioCacheService as it starts.
		bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
		// Must follow the cache line: creating AudioService here makes it bind AudioCacheService,
		// whose binder must already be registered.
		bindable(new Intent("com.zallerel.republik.audio.action.START", null, app, AudioService.class), AudioService.class);
		// Any other bind, such as a play intent's, reaches AudioService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).get().onBind(null));
	}

	/** Binding the intent reaches the running service (the intent is no start, though Robolectric lists it as one). */
	private void bindable(Intent intent, Class<? extends Service> type) {
		// service(type) creates the service if none is running yet.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).get().onBind(intent));
		bindIntents.add(intent);
	}

	/** The media source an asset is known by, as the app hands it over (file descriptor and offset). */
	DataSource asset(String path) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	/** The length of a PCM WAV file: its data size over its byte rate. */
	private int wavMillis(String path) throws IOException {
		try (InputStream in = app.getAssets().open(path)) {
			// Reads the 44-byte canonical WAV header, little-endian as RIFF requires; offset 40
			// holds the data size and 28 the byte rate.
			ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
			// For example, 32000 data bytes at 16000 bytes a second give 2000 ms; 1000L keeps the
			// product in long, since 4,000,000 bytes times 1000 would overflow an int.
			return (int) (header.getInt(40) * 1000L / header.getInt(28));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> service(Class<T> type) {
		// The cast holds because the controller under a class's name was built from that class.
		return (ServiceController<T>) running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
	}

	/** Hands the started service intents to their services and runs the main looper until the condition holds (10 s at most). */
	boolean await(BooleanSupplier condition) {
		// At most 1000 rounds of run and a 10 ms sleep; the sleep gives worker threads real time,
		// an interrupt ends the wait, and the result is one last check.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			run();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		return condition.getAsBoolean();
	}

	/** Hands the started service intents to their services and runs the main looper until none is left. */
	void run() {
		// Idles first so posted work that starts services has run.
		shadowOf(Looper.getMainLooper()).idle();
		// Rereads the queue each round, so services started while handling an intent are delivered
		// too.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// filterEquals ignores extras, so a start matching a bind intent in action, data,
			// type, class and categories is dropped.
			if (bindIntents.stream().anyMatch(intent::filterEquals)) {
				continue;
			}
			try {
				// The component names the class; a class that cannot be found fails the test.
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Each command's posted work runs before the next intent is delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Ends the running services, whose workers would otherwise answer the next test. */
	void close() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
	}
}
