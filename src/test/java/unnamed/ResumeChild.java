package unnamed;

/** Run by MapJobsTest in its own JVM (the fault it looks for closes the app): pause with the GPS on, a key resumes, then the session limit passes. */
public final class ResumeChild {

	public static void main(String[] args) throws Exception {
		final AppHarness h = AppHarness.get();
		MapScreen map = h.toMap();
		synchronized (h.app.renderLock) {
			map.startGps();
		}
		h.waitFor("the GPS on", () -> h.app.getLocationService().getState() != 0);
		synchronized (h.app.renderLock) {
			// A short limit, so it passes during the 1.5 s wait below.
			map.sessionLimit = 500;
			h.app.pause(); // as after ten idle minutes
		}
		h.send(AppHarness.FIRE); // a key resumes
		h.waitFor("the app resumed", () -> !h.app.isSuspended());
		// Gives the session limit time to pass after the resume.
		Thread.sleep(1500);
		// halt, as MicroEmulator's threads keep the JVM alive; 0 while the app still runs
		Runtime.getRuntime().halt(AccountSteps.shown(h).contains("closing down") ? 3 : 0);
	}
}
