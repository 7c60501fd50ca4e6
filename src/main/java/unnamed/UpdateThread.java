package unnamed;

/**
 * Thread that starts the controller once the canvas has
 * painted its first frames.
 */

final class UpdateThread extends Thread {
    private final GameScreen    screen;
        

    /**
     * Creates a new instance of this class.
     *
     * @param screen <code>GameScreen</code> instance
     */
    UpdateThread(GameScreen screen) {
        this.screen = screen;
    }


    /**
     * Update thread main task.
     */

    public final void run() {
        // The controller starts on this thread, not the paint thread, and only after the splash
        // frames are done.
        GameScreen.getController(screen).preInit();
    }
}
