/*
 * Manages a single recorder, created on the first start, and forwards track commands to it while
 * keeping the scene busy flag in step with recording. start must run before any other method,
 * since each of them uses the recorder.
 */
package unnamed;

/**
 * Starts, pauses and exports the GPS track recording.
 *
 */
public final class TrackController {
    private MainController context;
    private GameScreen settings;
    private GpxTrackRecorder recorder;
    public boolean active;

    public TrackController(MainController ctx, GameScreen prefs) {
        context = ctx;
        settings = prefs;
    }

    public final void start() {
        if (recorder == null) {
            recorder = new GpxTrackRecorder(context, settings);
        }
        LocationMapView view;
        (view = context.getMapScreen().getMapView()).trailX = new int[300];
        view.trailY = new int[300];
        view.trailCount = 0;

        active = true;
    }

    public final void clearTrack() {
        // Pauses only while the scene is busy, which startTracking sets.
        if (context.isSceneBusy()) stopTracking();
        recorder.reset();
        context.getMapScreen().getMapView().trailCount = 0;
    }

    public final void startTracking() {
        context.setSceneBusy(true);
        recorder.startRecording();
    }

    public final void stopTracking() {
        context.setSceneBusy(false);
        recorder.stopRecording();
    }

    /**
     * Only opens the save-as screen with a proposed name; the file itself is written through
     * exportTo.
     */
    public final void showTrack() {
        recorder.saveToFile();
    }

	public final void exportTo(String path) {
		recorder.exportTo(path);
	}
}
