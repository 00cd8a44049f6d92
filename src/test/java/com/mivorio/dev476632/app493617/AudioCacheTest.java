/*
 * Tests AudioCacheService and the IntentServices it starts against a local HttpServer. Each test
 * starts from ServiceTestSupport.reset with a fresh service and a recorder of its broadcasts. A
 * request goes in through onStartCommand, the worker intent it started is taken with nextStarted
 * and run with handle, and idle delivers what was posted to the main looper. A test that must act
 * while a worker is busy runs onHandleIntent on a thread of its own.
 */
package com.mivorio.dev476632.app493617;

import static com.mivorio.dev476632.app493617.ServiceTestSupport.app;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.handle;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.idle;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.nextStarted;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.record;
import static com.mivorio.dev476632.app493617.ServiceTestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * The episode's bytes as served, compared byte for byte with the cached file.
	 */
	private static final byte[] AUDIO = "RIFF-audio-bytes".getBytes();

	private HttpServer server;
	private AudioCacheService service;
	private ServiceTestSupport.Recorder broadcasts;

	@Before
	public void setUp() throws Exception {
		ServiceTestSupport.reset();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		broadcasts = record(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private Intent download(String uri) {
		Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		service.onStartCommand(intent, 0, 1);
		// The download itself is done by the FileDownloader the service starts. Its intent is
		// returned so that each test decides how to run it.
		return nextStarted(FileDownloader.class);
	}

	private String downloaded(String path) throws Exception {
		// Kept in the field so that tearDown stops it.
		server = ServiceTestSupport.serve("audio/mpeg", AUDIO);
		String uri = url(server, path);
		handle(FileDownloader.class, download(uri));
		return uri;
	}

	@Test
	public void downloadStoresTheFileAtItsCachePath() throws Exception {
		String uri = downloaded("/episodes/one.mp3");

		File file = new File(service.getFilePath(uri));
		// Checks both the path built from the uri and the one built from the item's stored file
		// name.
		assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
		// The list screens look the file up by the item's stored name.
		assertEquals(file.getPath(), service.getFilePath(service.getCacheItem(uri).fileName));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(uri));
		assertTrue(service.isDownloaded(uri));
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
		assertEquals(file.getPath(), broadcasts.last(AudioCacheService.BROADCAST_DOWNLOADED)
				.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// A second request finds the file in the cache and starts no download.
		Intent again = new Intent(AudioCacheService.ACTION_DOWNLOAD);
		again.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		service.onStartCommand(again, 0, 2);
		idle();
		assertNotNull(broadcasts.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
		// The service leaves the foreground even though it started no worker.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerEndsInErrorWithItsMessage() throws Exception {
		// The content type alone makes this download fail.
		server = ServiceTestSupport.serve("text/html; charset=utf-8", "<html>login</html>".getBytes());
		String uri = url(server, "/episodes/page.mp3");
		handle(FileDownloader.class, download(uri));

		assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
		Intent error = broadcasts.last(AudioCacheService.BROADCAST_ERROR);
		// EXTRA_FILE carries the uri, not a local path, so a listener can tell which download
		// failed.
		assertEquals("Unacceptable content-type.", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void aFailedTransferRemovesThePartialFile() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Promising 1000 bytes and closing after 100 ends the stream early, so the failure
			// comes mid-transfer rather than at the headers.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[100]);
			exchange.close();
		});
		server.start();
		String uri = url(server, "/episodes/short.mp3");
		handle(FileDownloader.class, download(uri));

		assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
		CountDownLatch sending = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// 3 MiB is promised and 1 MiB sent at once. The handler then waits up to 10 seconds
			// for the test before sending the rest, so the cancel always lands mid-transfer.
			exchange.sendResponseHeaders(200, 3 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1 << 20]);
				out.flush();
				sending.countDown();
				cancelled.await(10, TimeUnit.SECONDS);
				// Once the client has closed the connection this write throws, and the catch below
				// ignores that.
				out.write(new byte[2 << 20]);
			} catch (Exception ignored) {
				// The client went away.
			}
		});
		server.start();
		String uri = url(server, "/episodes/long.mp3");
		Intent request = download(uri);
		// The downloader is built by hand and runs on its own thread, because its onHandleIntent
		// blocks reading the body while the test cancels.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		assertTrue(sending.await(10, TimeUnit.SECONDS));

		service.cancelDownload(uri);
		// The CANCEL intent the service started goes through onStartCommand to this running
		// instance, the one whose worker is busy.
		downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
		// Releasing the handler lets it send the rest or fail on the closed connection, so the
		// worker is not left blocked in its read.
		cancelled.countDown();
		// The join waits at most 10 seconds; idle then delivers what the worker broadcast.
		worker.join(10000);
		idle();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getState(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertNull(broadcasts.last(AudioCacheService.BROADCAST_DOWNLOADED));
	}

	@Test
	public void aCancelForAnotherUriIsNoDownloadAndOneWithoutExtrasCancels() throws Exception {
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		ServiceTestSupport.Recorder results = record("com.mivorio.dev476632.app493617.FileDownloader.broadcast.ERROR",
				"com.mivorio.dev476632.app493617.FileDownloader.broadcast.CANCELLED");
		Intent other = new Intent("com.mivorio.dev476632.app493617.FileDownloader.action.CANCEL");
		other.putExtra(AudioCacheService.EXTRA_FROM_URI, "http://localhost/other.mp3");
		// Through onHandleIntent, a CANCEL naming a uri that is not being fetched broadcasts
		// nothing.
		downloader.onHandleIntent(other);
		// A CANCEL without extras, sent through onStartCommand, gives exactly one CANCELLED.
		downloader.onStartCommand(new Intent("com.mivorio.dev476632.app493617.FileDownloader.action.CANCEL"), 0, 1);
		idle();
		assertEquals(Arrays.asList("CANCELLED"), results.actions());
	}

	@Test
	public void deletingADownloadedFileBroadcastsDeletedAndClearsKeep() throws Exception {
		String uri = downloaded("/episodes/two.mp3");
		File file = new File(service.getFilePath(uri));

		Intent delete = new Intent(AudioCacheService.ACTION_DELETE);
		delete.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		service.onStartCommand(delete, 0, 2);
		// DELETED arrives asynchronously, so the test polls up to 100 times at 20 ms, two seconds
		// in all, and idles each time so that a posted broadcast is delivered.
		for (int i = 0; i < 100 && broadcasts.last(AudioCacheService.BROADCAST_DELETED) == null; i++) {
			Thread.sleep(20);
			idle();
		}

		assertEquals(uri, broadcasts.last(AudioCacheService.BROADCAST_DELETED)
				.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(file.exists());
		// Deleting also clears the item's keep flag.
		assertFalse(service.getCacheItem(uri).keep);
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void savedCacheLoadsBackAndAnotherFileMergesIn() throws Exception {
		// changeFile starts an AudioCacheLoader, which is run on the next line.
		service.changeFile("audio_cache.dat");
		handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		service.setProgressAndState("http://host/a.mp3", 42, CacheItem.CacheState.PAUSED);
		AudioCacheService.requestSave(app(), service);
		Intent save = nextStarted(AudioCacheSaver.class);
		// A change made while the save runs is still to be saved afterwards.
		Thread.sleep(2);
		service.setProgressAndState("http://host/c.mp3", 0, CacheItem.CacheState.STOPPED);
		handle(AudioCacheSaver.class, save);
		assertEquals("audio_cache.dat", broadcasts.last(AudioCacheService.BROADCAST_SAVED)
				.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		AudioCacheService.requestSave(app(), service);
		handle(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));

		// Another podcast's cache file, written by a map of its own.
		AudioCacheMap other = new AudioCacheMap();
		other.setKeep("http://host/b.mp3", true);
		other.setState("http://host/b.mp3", CacheItem.CacheState.DOWNLOADED);
		// Written by a separate map under another name, so the reload below has a second file to
		// merge.
		other.save(app(), "Podcast_cache.dat", new SimpleCancelToken());

		// The new service knows only what the files hold.
		ServiceTestSupport.reset();
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		broadcasts = record(AudioCacheService.BROADCAST_LOADED);
		restarted.changeFile("audio_cache.dat");
		handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		assertEquals(CacheItem.CacheState.PAUSED, restarted.getState("http://host/a.mp3"));
		assertEquals(42, restarted.getProgress("http://host/a.mp3"));

		// Merging loads a second file into the current cache. b.mp3 becomes downloaded, a.mp3
		// keeps its progress, and Podcast_cache.dat is not registered as a cache of its own.
		restarted.loadAndMerge("Podcast_cache.dat");
		handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		assertEquals(Arrays.asList("LOADED", "LOADED"), broadcasts.actions());
		assertTrue(restarted.isDownloaded("http://host/b.mp3"));
		assertEquals(42, restarted.getProgress("http://host/a.mp3"));
		assertTrue(AudioCacheService.getCache("audio_cache.dat").hasItem("http://host/b.mp3"));
		assertNull(AudioCacheService.getCache("Podcast_cache.dat"));
	}

	// Services that go away, as a CANCEL makes them, while their worker opens the cache file. The
	// saver also waits until its requests are started and records whether it is in the foreground.
	public static final class StoppedSaver extends AudioCacheSaver {
		/**
		 * Until the test counts this down, openFileOutput waits, for at most 10 seconds.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		final List<Boolean> foreground = new CopyOnWriteArrayList<>();
		boolean stop;

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			try {
				started.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Recorded when the worker opens the file, while the save is actually under way.
			foreground.add(!shadowOf(this).isForegroundStopped());
			if (stop) {
				// Destroying the service before the file is written is what makes the worker
				// report CANCELLED.
				onDestroy();
			}
			return super.openFileOutput(name, mode);
		}
	}

	public static final class StoppedUpdater extends AudioCacheUpdater {
		boolean duringLoad;

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// duringLoad picks when the service is destroyed: while the cache file is read, or
			// while it is written back.
			if (duringLoad) {
				onDestroy();
			}
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			if (!duringLoad) {
				onDestroy();
			}
			return super.openFileOutput(name, mode);
		}
	}

	@Test
	public void aServiceStoppedDuringItsWorkReportsCancelled() throws Exception {
		// An existing cache file, so the updater has one to read.
		new AudioCacheMap().save(app(), "audio_cache.dat", new SimpleCancelToken());
		ServiceTestSupport.Recorder results = record(AudioCacheSaver.class.getName() + ".broadcast.SAVED",
				AudioCacheSaver.class.getName() + ".broadcast.CANCELLED",
				AudioCacheUpdater.class.getName() + ".broadcast.SAVED",
				AudioCacheUpdater.class.getName() + ".broadcast.CANCELLED");
		Intent request = new Intent();
		request.putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
		// The saver finds its map by file name, so one must be registered.
		AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap());
		StoppedSaver saver = Robolectric.buildService(StoppedSaver.class).create().get();
		// Released before the request runs, so openFileOutput does not wait.
		saver.started.countDown();
		saver.stop = true;
		saver.onHandleIntent(request);

		Intent update = new Intent(AudioCacheUpdater.class.getName() + ".action.SET_DOWNLOADED");
		update.putExtra("com.mivorio.dev476632.app493617.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
		update.putExtra("com.mivorio.dev476632.app493617.extra.KEY", "http://host/a.mp3");
		update.putExtra("com.mivorio.dev476632.app493617.extra.PATH", "/cache/a.mp3");
		// The updater runs twice: destroyed once while loading and once while saving.
		for (boolean duringLoad : new boolean[] {true, false}) {
			StoppedUpdater updater = Robolectric.buildService(StoppedUpdater.class).create().get();
			updater.duringLoad = duringLoad;
			updater.onHandleIntent(update);
		}
		idle();
		// Three CANCELLED and no SAVED: one from the saver and two from the updater.
		assertEquals(Arrays.asList("CANCELLED", "CANCELLED", "CANCELLED"), results.actions());
	}

	@Test
	public void twoQueuedSavesBothRunInTheForeground() throws Exception {
		AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap());
		StoppedSaver saver = Robolectric.buildService(StoppedSaver.class).create().get();
		Intent request = new Intent();
		request.putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
		// Both requests are queued before the latch opens, so the worker waits on the first while
		// the second is pending.
		saver.onStartCommand(request, 0, 1);
		saver.onStartCommand(request, 0, 2);
		saver.started.countDown();
		// Polls up to 250 times at 20 ms, five seconds in all, until both saves reach
		// openFileOutput.
		for (int i = 0; i < 250 && saver.foreground.size() < 2; i++) {
			Thread.sleep(20);
		}
		// Both true means the service was still in the foreground when the second queued save ran.
		assertEquals(Arrays.asList(true, true), saver.foreground);
	}

	@Test
	public void loadingAMissingFileReportsAnError() throws Exception {
		service.changeFile("missing.dat");
		handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		// A missing file ends in ERROR and no LOADED.
		assertEquals("", broadcasts.last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertNull(broadcasts.last(AudioCacheService.BROADCAST_LOADED));
	}
}
