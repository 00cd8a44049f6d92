/*
 * Stands in for the Android system so that IntentServices and local broadcasts can be tested
 * synchronously under Robolectric. reset clears statics that survive between tests. handle builds
 * a service and calls its onHandleIntent directly, then idles the main looper so that queued local
 * broadcasts reach the receivers. Recorders registered with record collect those broadcasts for
 * assertions. nextStarted reads the started-service queue, and serve and url give a loopback HTTP
 * server on a free port.
 */
package com.mivorio.dev476632.app493617;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the services under Robolectric: started intents are handed to their
 * service, and local broadcasts are delivered and recorded.
 */
final class ServiceTestSupport {

	private ServiceTestSupport() {
	}

	// Statics outlive a test in Robolectric's sandbox: drop the broadcast manager and the cache registry.
	static void reset() throws Exception {
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheRegistry");
	}

	/**
	 * Needs the exact declared field name; a missing one throws NoSuchFieldException back to the
	 * test.
	 */
	static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs everything queued on the main looper, including local broadcasts waiting for delivery.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The next started intent for the given service, skipping others.
	static Intent nextStarted(Class<?> service) {
		Intent intent;
		// Intents skipped on the way are consumed; when the queue is empty, an AssertionError is
		// thrown.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError("no start of " + service.getSimpleName());
	}

	// Creates the IntentService and runs its work for the intent, then delivers the broadcasts.
	static <T extends IntentService> T handle(Class<T> type, Intent intent) throws Exception {
		T service = Robolectric.buildService(type, intent).create().get();
		// onHandleIntent is protected, so it is called by reflection on the test thread instead of
		// on a worker thread.
		Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(service, intent);
		// Local broadcasts sent during the work are only queued, so idling here delivers them
		// before the caller checks its recorders.
		idle();
		return service;
	}

	static Recorder record(String... actions) {
		Recorder recorder = new Recorder();
		IntentFilter filter = new IntentFilter();
		// A receiver's filter must list every category the intent carries, so DEFAULT is added to
		// match broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
		return recorder;
	}

	static final class Recorder extends BroadcastReceiver {
		final List<Intent> intents = new ArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			intents.add(intent);
		}

		/**
		 * Searches from the newest backwards and returns null when no broadcast with that action
		 * arrived.
		 */
		Intent last(String action) {
			for (int i = intents.size() - 1; i >= 0; i--) {
				if (action.equals(intents.get(i).getAction())) {
					return intents.get(i);
				}
			}
			return null;
		}

		List<String> actions() {
			List<String> actions = new ArrayList<>();
			for (Intent intent : intents) {
				// Keeps only the text after the last dot; for example,
				// prefix.broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
			return actions;
		}
	}

	// A loopback HTTP server answering every path with the given body and content type.
	static HttpServer serve(String contentType, byte[] body) throws IOException {
		// Port 0 lets the system choose a free port; url reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Builds a URL on the server's actual port; the path should begin with a slash.
	 */
	static String url(HttpServer server, String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}
}
