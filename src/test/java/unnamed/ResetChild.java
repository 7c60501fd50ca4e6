package unnamed;

/** Run by ShellJobsTest in its own JVM (the reset ends the app): Device Setup, then, on a line from stdin, Menu › More › Tools › Reset all › Reset. */
public final class ResetChild {

	public static void main(String[] args) throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		// The parent reads the home folder from this line to count the record stores.
		System.out.println("RESET-HOME " + h.home);
		// Blocks until the parent has counted the stores.
		System.in.read();
		h.press(AppHarness.LSOFT, AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.FIRE, AppHarness.FIRE,
				AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.FIRE);
		h.send(AppHarness.FIRE);
		// Not under renderLock: after notifyDestroyed the main loop keeps it, waiting for a repaint.
		for (int i = 0; i < 200 && (Boolean) AppHarness.field(h.app, "running"); i++) {
			Thread.sleep(100);
		}
		// halt, as MicroEmulator's threads of the ended MIDlet keep the JVM alive
		Runtime.getRuntime().halt((Boolean) AppHarness.field(h.app, "running") ? 3 : 0);
	}
}
