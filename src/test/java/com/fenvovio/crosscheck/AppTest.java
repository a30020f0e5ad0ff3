/*
 * Gives every test class the same harness. Before each test, the app's AsyncTasks are counted and
 * run one at a time on a single background thread. settle then pumps the main looper until that
 * count is zero and the looper is idle. Server runs the replacement backend in a separate JVM and
 * collects its output lines for assertions. serverError stands up a TLS server that always fails.
 * launch, sendMeldung and setFix drive the app the way a user or the device would.
 */
package com.fenvovio.crosscheck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the replacement server as its own process, waiting for the app's tasks,
 * starting the app and sending a report through the form.
 */
@RunWith(CrossCheckTestRunner.class)
public abstract class AppTest {
	/**
	 * Counts tasks that are queued or running. settle waits for this to reach zero.
	 */
	private static final AtomicInteger pendingTasks = new AtomicInteger();
	/**
	 * A single thread, so the app's tasks run in the order they were started and never overlap.
	 */
	private static final ExecutorService taskThread = Executors.newSingleThreadExecutor();

	/** AsyncTasks run one at a time on a real thread, as on a device, and are counted. */
	@Before
	public void countTasks() {
		// Runs before every test. A test that calls overrideExecutor again replaces this executor
		// for its own run.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted on submission, not when the task starts, so settle can't see zero between
			// the click and the task starting.
			pendingTasks.incrementAndGet();
			taskThread.execute(() -> {
				try {
					task.run();
				} finally {
					// Decremented in finally, so a task that throws still lowers the count.
					// Otherwise settle would wait out its whole 20 s limit.
					pendingTasks.decrementAndGet();
				}
			});
		});
	}

	/** The replacement server in stubs/server, new and empty, until closed. */
	public static final class Server implements AutoCloseable {
		private final Process process;
		/**
		 * Copy-on-write because the reader thread appends while test threads iterate in line().
		 */
		public final List<String> log = new CopyOnWriteArrayList<String>();

		private Server() throws Exception {
			String keystore = System.getProperty("keystore");
			// Starts a new JVM in single-file source mode, passing the keystore path and password.
			// Error output is merged into the same stream that is read below.
			process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/server/ReplacementServer.java", keystore, "crosscheck").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			// Startup lines up to the one starting with "listening" are kept, so a failed start
			// can be reported with what the server printed.
			while ((line = out.readLine()) != null && !line.startsWith("listening")) {
				log.add(line);
			}
			// A null line means the output ended before "listening", so the process stopped
			// without ever listening.
			assertTrue("replacement server did not start: " + log, line != null);
			// A daemon thread keeps reading the rest of the output into log. It does not keep the
			// test JVM alive.
			Thread reader = new Thread(() -> out.lines().forEach(log::add));
			reader.setDaemon(true);
			reader.start();
		}

		/** The first line of the server's output that starts with prefix, once it has come. */
		public String line(String prefix) throws InterruptedException {
			// Polls up to 500 times with a 10 ms pause, about 5 s in all, rescanning the whole log
			// each time.
			for (int wait = 0; wait < 500; wait++) {
				for (String line : log) {
					if (line.startsWith(prefix)) {
						return line;
					}
				}
				Thread.sleep(10);
			}
			// Gives "" on timeout rather than failing here. A caller's contains check then fails.
			return "";
		}

		public static Server start() throws Exception {
			return new Server();
		}

		@Override
		public void close() throws Exception {
			process.destroy();
			// Waits for the process to end, so the next test's server starts only after this one
			// is gone.
			process.waitFor();
		}
	}

	/** A server on the app's hosts that answers every request with a failure page, until closed. */
	public static AutoCloseable serverError() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Uses the same PKCS12 keystore and password that Server passes to the replacement server.
		keyStore.load(new FileInputStream(System.getProperty("keystore")), "crosscheck".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "crosscheck".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// Binds port 443 on loopback, so a Server still running at the same time would clash with
		// it.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			// Reads the request body in full before answering.
			exchange.getRequestBody().readAllBytes();
			byte[] page = "Internal Server Error".getBytes("UTF-8");
			// Status 500 with the exact body length, so the response is well formed but carries no
			// usable data.
			exchange.sendResponseHeaders(500, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		// stop(0) closes at once, without waiting for open exchanges.
		return () -> server.stop(0);
	}

	/** Runs the main looper until the app's background tasks and what they post are done. */
	public static void settle() throws InterruptedException {
		// Gives up silently after 20 s. The test's own assertions then show what did not finish.
		long end = System.currentTimeMillis() + 20000;
		do {
			// Advances the paused main looper's clock by 10 ms and runs what fell due. The sleep
			// then gives the task thread real time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while ((pendingTasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
		// A last idle runs whatever a task posted after the loop's final check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app as the launcher does. */
	public static CrossCheckActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup takes the activity through create, start, postCreate, resume and becomes visible,
		// so it is on screen when returned.
		return (CrossCheckActivity) Robolectric.buildActivity(CrossCheckActivity.class, launcher).setup().get();
	}

	/** The map on a map screen. */
	public static GoogleMap map(KarteActivity karte) {
		return ((SupportMapFragment) karte.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	/** Sends a report at lat/long (microdegrees) through the form, as a user does. */
	public static void sendMeldung(int lat, int lng) throws InterruptedException {
		// lat and long go in as int extras and the address is empty, which is what the form
		// expects from the map screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeldungActivity.class)
				.putExtra("lat", lat).putExtra("long", lng).putExtra("address", "");
		MeldungActivity form = Robolectric.buildActivity(MeldungActivity.class, intent).setup().get();
		form.findViewById(R.id.buttonSend).performClick();
		// Waits for the send task and its result, so the report is stored before the caller goes
		// on.
		settle();
	}

	/** The last known fix of a location provider, taken at time. */
	public static void setFix(String provider, double lat, double lng, long time) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(time);
		// Set on the shadow LocationManager, so getLastKnownLocation for that provider returns
		// this fix.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
				.setLastKnownLocation(provider, fix);
	}
}
