package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet as the host does, once per JVM: MicroEmulator's headless device with the
 * MIDlet on the system class loader (so tests reach the live objects), a fresh user.home, and the
 * stand-in server in-process on a free port behind http.proxyHost.
 */
public final class AppHarness {

	/** Key codes of MicroEmulator's default device. */
	public static final int LSOFT = -6, RSOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static AppHarness instance;

	public final File home;
	public final File run;
	public final int port;
	public final MainController app;
	public final GameScreen canvas;
	/** The first screen the app pushed after start-up. */
	public final EventAdapter firstScreen;

	private AppHarness() throws Exception {
		home = Files.createTempDirectory("lbs-home").toFile();
		run = new File(home, "run");
		run.mkdirs();
		// Port 0 picks a free port, which is closed again so the server can bind it.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		System.setProperty("java.awt.headless", "true");
		// Set before the device starts, so the file record store lands in the fresh temp home.
		System.setProperty("user.home", home.getPath());
		// With the proxy pointing at the in-process server, every HTTP request the app makes
		// reaches it whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("microedition.location.version", "1.0");
		System.setProperty("stubs.server.log", file("server.log"));
		System.setProperty("stubs.gps.route", file("gps-route.txt"));
		System.setProperty("stubs.sms.outbox", file("outbox.txt"));
		System.setProperty("stubs.pim.contacts", file("contacts.txt"));
		System.setProperty("stubs.camera.image", file("camera.png"));
		// The server is up before the MIDlet starts, so the first connection test can reach it.
		stubs.server.StandInServer.main(new String[] { String.valueOf(port), seed().getPath() });
		// The system class loader gives the MIDlet the test's classes, so casts to MainController
		// and field reads work.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
				"--impl", "org.microemu.cldc.file.FileSystem", "com.belrera.LbsClientMidlet" });
		// The MIDlet appears before its engine field is set, so both are waited for.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && field(MIDletBridge.getCurrentMIDlet(), "engine") != null);
		app = (MainController) field(MIDletBridge.getCurrentMIDlet(), "engine");
		canvas = (GameScreen) field(app, "canvas");
		waitFor("the first screen", () -> app.getTopScreen() != null);
		firstScreen = app.getTopScreen();
		// The once-per-session ad (after 5 s without input) would cover the screen under test.
		Field ad = MainController.class.getDeclaredField("adShown");
		ad.setAccessible(true);
		ad.setBoolean(app, true);
	}

	/** The running app, started on first use. */
	public static synchronized AppHarness get() throws Exception {
		// One app per JVM: all tests share its screens, stored records and server state.
		if (instance == null) {
			instance = new AppHarness();
		}
		return instance;
	}

	/** Presses and releases each key as MicroEmulator delivers it, and waits until the main loop has handled it. */
	public void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			// Settling after each key keeps presses from piling up in the app's queues before the
			// previous one is handled.
			send(keys[i]);
			settle();
		}
	}

	/** Waits until the main loop has handled every queued key press and release. */
	public void settle() throws Exception {
		// Both the key and touch queues must be empty.
		waitFor("the key queues", () -> ((Integer) field(app, "keyCount")) == 0 && ((Integer) field(app, "touchCount")) == 0);
	}

	/** Presses and releases a key as MicroEmulator delivers it, up to the app's key queue; does not wait for the main loop. */
	public void send(int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
		// The latch opens when MicroEmulator runs the callback queued after the press and release;
		// after 10 s the wait ends without error.
		CountDownLatch delivered = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(delivered::countDown);
		delivered.await(10, TimeUnit.SECONDS);
	}

	/** The screen on top, read between main-loop rounds. */
	public EventAdapter top() {
		synchronized (app.renderLock) {
			return app.getTopScreen();
		}
	}

	/** Waits (20 s at most) until the condition holds between main-loop rounds. */
	public void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Before app is assigned in the constructor there is no renderLock, so the harness
			// locks itself.
			synchronized (app != null ? app.renderLock : this) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			// The condition was just checked, so it gets one last look before the timeout is
			// raised.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Brings the app to the map: Device Setup (keys mapped, connection test) on a fresh home, else pops to the map (or puts it in place of the last screen). */
	public MapScreen toMap() throws Exception {
		if (top() instanceof DeviceSetupScreen) {
			ScriptStack keys = app.getScriptStack();
			// Waits for either the key-mapping step (value 21) or the working connection (jump
			// 26).
			waitFor("key mapping", () -> keys.peekValue() == 21 || keys.peekJump() == 26);
			if (keys.peekValue() == 21) {
				// Each soft key, fire and '1' is pressed three times.
				press(LSOFT, LSOFT, LSOFT, FIRE, FIRE, FIRE, RSOFT, RSOFT, RSOFT, '1', '1', '1');
			}
			waitFor("Connection working", () -> keys.peekJump() == 26);
			press(RSOFT);
		}
		if (top() instanceof StatusScreen && app.getScriptStack().peekJump() == 24) {
			press(RSOFT); // a finished progress box closes as the user closes it, ending its message session
		}
		synchronized (app.renderLock) {
			// Pops until the map is on top or only one screen is left; showMapScreen then covers
			// the case where the map was never on the stack.
			while (app.getTopScreen() != app.getMapScreen() && app.getPreviousScreen() != null) {
				app.popScreen();
			}
			if (app.getTopScreen() != app.getMapScreen()) {
				app.showMapScreen();
			}
		}
		return (MapScreen) top();
	}

	/** What the stand-in server kept (device reports, feedback, mails...). */
	public String serverLog() throws Exception {
		File log = new File(file("server.log"));
		// A missing log reads as empty.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
	}

	/** A file in the run folder (stand-ins' files: gps-route.txt, contacts.txt, outbox.txt, camera.png). */
	public String file(String name) {
		return new File(run, name).getPath();
	}

	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The seed: $LBS_SEED, else stubs/settings/server-seed.txt under the working dir or a parent. */
	private static File seed() {
		String env = System.getenv("LBS_SEED");
		if (env != null) {
			return new File(env);
		}
		// Walks up from the working dir, so tests find the seed whether run from the module or a
		// parent.
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File seed = new File(dir, "stubs/settings/server-seed.txt");
			if (seed.exists()) {
				return seed;
			}
		}
		throw new IllegalStateException("no stubs/settings/server-seed.txt above " + System.getProperty("user.dir") + "; set LBS_SEED");
	}
}
