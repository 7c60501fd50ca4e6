/*
 * Checks that settings persist, that a server notice shows once per version, that Reset all
 * deletes every record store, and that LoadController reports error texts. The reset test runs
 * ResetChild in its own JVM and counts .rs files under that child's home before and after. The
 * notice test feeds a notice through the stubs.server.notice property and sends feedback twice.
 * The error test builds a LoadController with no app and sets each code in turn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** App settings, reset, server notices, and the error messages of LoadController. */
public class ShellJobsTest {

	@Test
	public void settingsAreSavedAndTakeEffectWhenLoaded() throws Exception {
		AppHarness h = AppHarness.get();
		MapScreen map = h.toMap();
		h.press(AppHarness.LSOFT);
		synchronized (h.app.renderLock) {
			h.app.handleCommand(88);
		}
		// map cache 500 KB, refresh every minute, map follows GPS; save
		h.press(AppHarness.RIGHT, AppHarness.DOWN, AppHarness.DOWN, AppHarness.LEFT, AppHarness.DOWN, AppHarness.DOWN,
				AppHarness.FIRE, AppHarness.LSOFT);
		// Backs out of the settings form and the menu.
		h.press(AppHarness.RSOFT, AppHarness.RSOFT);
		synchronized (h.app.renderLock) {
			TileCache cache = (TileCache) AppHarness.field(map, "tileCache");
			try {
				// a fresh start: defaults, then the saved record
				map.setIdleDelay(120000);
				map.setLowPower(false);
				cache.initialize(100, 150000);
				assertTrue(map.loadSettings());
				// 60000 ms is the one-minute refresh chosen in the form.
				assertEquals(60000, map.getIdleDelay());
				assertEquals(2, AppHarness.field(map, "navMode"));
				// 500000 bytes is the 500 KB cache chosen in the form.
				assertEquals(500000, AppHarness.field(cache, "byteBudget"));
			} finally {
				// Defaults are saved again so later tests load the usual settings.
				map.setIdleDelay(120000);
				map.setLowPower(false);
				map.setLoadLimit(150000);
				map.saveSettings();
				map.loadSettings();
			}
		}
	}

	@Test
	public void infoNoticeIsShownOncePerVersion() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		int version = (Integer) AppHarness.field(h.app, "messageVersion");
		// The notice carries the current version before the bar, so the app shows it once.
		System.setProperty("stubs.server.notice", version + "|Version two is out.");
		try {
			assertSame(h.app.getMessageScreen(), sendFeedback(h));
			assertEquals("<s2><p>Version two is out.</p><s2>", String.valueOf((char[]) AppHarness.field(h.top(), "body")));
			h.press(AppHarness.RSOFT);
			h.toMap();
			// The version has moved on, so the same notice no longer opens the message screen.
			assertNotEquals(h.app.getMessageScreen(), sendFeedback(h));
			h.press(AppHarness.RSOFT);
		} finally {
			System.clearProperty("stubs.server.notice");
		}
		// Showing the notice advanced the stored version by one.
		assertEquals(version + 1, AppHarness.field(h.app, "messageVersion"));
	}

	/** Sends an empty feedback (a MetaServlet request) and returns the screen on top once the reply is handled. */
	private static EventAdapter sendFeedback(AppHarness h) throws Exception {
		h.press(AppHarness.LSOFT);
		synchronized (h.app.renderLock) {
			h.app.handleCommand(165);
		}
		// The number of parts split on the marker grows with each new feedback logged.
		int before = h.serverLog().split("feedback from").length;
		h.press(AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.FIRE);
		h.waitFor("the feedback reply", () -> {
			try {
				// Both conditions are needed: the log proves the server got the request, and idle
				// shows the reply was handled.
				return h.serverLog().split("feedback from").length > before
						&& h.app.getLoadController().getState() == LoadController.STATE_IDLE;
			} catch (Exception e) {
				return false;
			}
		});
		return h.top();
	}

	@Test
	public void resetAllDeletesEveryStoreAndEnds() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "unnamed.ResetChild").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line;
			// Skips the child's output up to its home marker line.
			while ((line = out.readLine()) != null && !line.startsWith("RESET-HOME ")) {
			}
			// 11 is the length of "RESET-HOME ", leaving only the path.
			File suites = new File(line.substring(11), ".microemulator");
			assertTrue(stores(suites) > 0);
			// Keeps reading the child's output so a full pipe cannot block it.
			new Thread(() -> {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception e) {
				}
			}).start();
			// The newline releases the child's System.in.read, which starts the reset.
			p.getOutputStream().write('\n');
			p.getOutputStream().flush();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			// The child halts with 0 only when the app stopped running.
			assertEquals("the app ended", 0, p.exitValue());
			assertEquals(0, stores(suites));
		} finally {
			p.destroyForcibly();
		}
	}

	private static int stores(File dir) {
		int n = 0;
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Recurses into folders and counts only files ending in .rs.
			n += files[i].isDirectory() ? stores(files[i]) : files[i].getName().endsWith(".rs") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void errorCodesGiveTheirMessages() {
		LoadController link = new LoadController(null);
		// 999 stands for any code without its own text, which gives "Unknown error.".
		int[] codes = { 500, 501, 600, 700, 400, 401, 300, 301, 302, 999 };
		String[] starts = { "Communication with the server failed!", "You did not allow application to connection to the server!",
				"Client application error.", "Out of memory.", "Internal server error.", "Internal server database error.",
				"External server error.", "External server connection error.", "Communication with the OpenStreetMap server failed!",
				"Unknown error." };
		String[] info = new String[2];
		for (int i = 0; i < codes.length; i++) {
			link.setError(codes[i], "MSG: " + codes[i]);
			// getErrorInfo returns the code and fills info with the message and the detail passed
			// to setError.
			assertEquals(codes[i], link.getErrorInfo(info));
			assertTrue(codes[i] + ": " + info[0], info[0].startsWith(starts[i]));
			assertEquals("MSG: " + codes[i], info[1]);
			assertEquals(LoadController.STATE_ERROR, link.getState());
		}
	}
}
