/*
 * Connects the MIDlet lifecycle to a MainController. The first startApp creates and initializes
 * the controller, which calls back preInitCompleted to start it. Later startApp calls start it
 * directly and pass along whether a pause came in between. The flags are read and written under
 * stateLock, and pause and exit run while holding the controller's renderLock.
 */
package com.belrera;

import javax.microedition.midlet.MIDlet;

import unnamed.MainController;

public class LbsClientMidlet extends MIDlet {

    private MainController engine;
    private volatile boolean initialized;
    private final Object stateLock = new Object();
    private boolean pendingResume;
    private int running;

    public void startApp() {
        boolean initializedSnapshot;
        boolean pendingResumeSnapshot;

        synchronized (stateLock) {
            initializedSnapshot = initialized;
            pendingResumeSnapshot = pendingResume;
            // A second startApp with no pause in between, or one made during first initialization,
            // returns here, so the controller is not built or started twice.
            if (running > 0) {
                return;
            }
            running = 1;
        }

        if (!initializedSnapshot) {
            engine = new MainController(this);
            engine.initialize();
        } else {
            engine.start(pendingResumeSnapshot);
        }

        synchronized (stateLock) {
            pendingResume = false;
        }
    }

    /**
     * Called by {@link MainController} once its initialization is done;
     * marks the midlet initialized and hands over the pending resume flag.
     */
    public void preInitCompleted() {
        boolean pendingResumeSnapshot;

        synchronized (stateLock) {
            initialized = true;
            pendingResumeSnapshot = pendingResume;
        }
        engine.start(pendingResumeSnapshot);
    }

    /**
     * Records a pending resume when initialized, then notifies the engine.
     */
    public void pauseApp() {
        synchronized (stateLock) {
            // Before initialization completes, a pause leaves running at 1, so the next startApp
            // returns early instead of building a second controller.
            if (initialized) {
                pendingResume = true;
                running = 0;
            }
        }
        synchronized (engine.renderLock) {
            engine.pause();
        }
    }

    /**
     * Shuts down the {@link MainController}.
     */
    public void destroyApp(boolean bln) {
        synchronized (stateLock) {
            running = 0;
        }
        synchronized (engine.renderLock) {
            engine.exit();
        }
    }

    public boolean isInit() {
        synchronized (stateLock) {
            return initialized;
        }
    }
}
