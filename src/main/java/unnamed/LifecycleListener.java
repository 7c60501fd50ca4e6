package unnamed;

/**
 * Receives the GPS source's notifications. onUpdate is the controller's wake-up call after a
 * change; onUpdateFlags hands the change bits (1 validity changed, 2 new position, 4 state
 * changed) to the track recorder.
 */
public interface LifecycleListener {
    void onUpdate();

    /**
     * Bits can come together: 3 means validity changed and a new position.
     */
    void onUpdateFlags(int flags);
}
