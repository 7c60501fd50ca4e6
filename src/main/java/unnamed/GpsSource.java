package unnamed;

// GpsSource — facade over a LocationSource. Lifecycle-aware abstraction; the
// concrete implementation is supplied by unnamed.LocationSource.

public final class GpsSource implements Runnable {
    private LifecycleListener listener;
    private LifecycleListener dataListener;
    private boolean supported;
    private boolean initialized;
    private boolean tracking;
    private boolean enabled;
    private boolean running;
    private LocationSink source;
    private int pendingFlags;
    private int state;
    private Object lock;
    public boolean ready;

    public GpsSource() {
        this.tracking = false;
        this.enabled = true;
        this.lock = new Object();
    }

    // Probes system properties for JSR-179 support and constructs a LocationSource
    // when it is available and enabled.
    public final void detectSupport() {
        try {
            String v = null;
            v = System.getProperty("com.sonyericsson.net.cellid");
            if (v == null) v = System.getProperty("Cell-ID");
            if (v == null) v = System.getProperty("com.nokia.mid.cellid");

            // The vendor cell-id properties are read but not used; only JSR-179 decides support.
            String jsr179 = System.getProperty("microedition.location.version");
            // Support requires a non-empty location version property; a missing property leaves
            // supported false.
            if (jsr179 != null && !jsr179.equals("")) {
                supported = true;
            } else {
                supported = false;
            }
            // initialized is left false if reading a property throws, and supported keeps its
            // prior value.
            initialized = true;
        } catch (Exception e) {
        }

        // Without support or when disabled, source stays null and every fix accessor becomes a
        // no-op.
        if (supported && enabled) {
            source = new LocationSource(this);
        }
    }

    public final void startTracking() {
        synchronized (lock) {
            // Repeated calls do not restart the source, but still set the state and dispatch flag
            // 4.
            if (!running) {
                if (source != null) {
                    try {
                        source.start();
                    } catch (SecurityException se) {
                        // The rethrow leaves running unchanged, so a later call will try to start
                        // the source again.
                        throw new SecurityException();
                    }
                }
                running = true;
            }
            // setState takes the same lock again; Java monitors are reentrant, so this does not
            // block.
            setState(1);
        }
    }

    // Stop source, clear running.
    // Uses the same rethrow contract as startTracking().
    public final void stopTracking() {
        synchronized (lock) {
            if (running) {
                if (source != null) {
                    try {
                        source.stop();
                    } catch (SecurityException se) {
                        throw new SecurityException();
                    }
                }
                running = false;
            }
            setState(0);
        }
    }

    public final void setListener(LifecycleListener l) {
        synchronized (lock) {
            listener = l;
        }
    }

    // second listener, notified with the change flags while the source has a fix
    public final void setDataListener(LifecycleListener l) {
        synchronized (lock) {
            dataListener = l;
        }
    }

    public final void dispatchUpdate(int flags) {
        LifecycleListener l;
        LifecycleListener dl;
        // accumulate flags and read the listener under the lock
        synchronized (lock) {
            // Flags are OR-ed until takeFlags clears them, so several updates collapse into one
            // bit set.
            pendingFlags |= flags;
            l = listener;
            dl = dataListener;
        }
        // dispatch outside the lock
        if (l != null) l.onUpdate();
        // dataListener is read under the lock and receives only this call's flags, not the
        // accumulated ones.
        if (dl != null && hasFix()) {
            dl.onUpdateFlags(flags);
        }
    }

    public final int takeFlags() {
        int f = 0;
        synchronized (lock) {
            // Read and clear happen under one lock so no flag set in between is lost.
            f = pendingFlags;
            pendingFlags = 0;
        }
        return f;
    }

    public final void getFix(double[] coords, long[] aux) {
        if (source != null) source.getFix(coords, aux);
    }

    // getPixelFix: spherical Mercator fix (metres) plus accuracy
    public final void getPixelFix(long[] out) {
        if (source != null) source.getPixelFix(out);
    }

    // does the source have a valid fix?
    public final boolean hasFix() {
        return source != null && source.hasFix();
    }

    // getState: 0 after stopTracking, 1 after startTracking
    public final int getState() {
        synchronized (lock) {
            return state;
        }
    }

    // setState: write new state and dispatch change flag 4 so listeners
    // can react to the state change.
    public final void setState(int st) {
        synchronized (lock) {
            state = st;
        }
        // Flag 4 is dispatched even if the state did not change.
        dispatchUpdate(4);
    }

    public final void run() {
        synchronized (lock) {
            LocationSink src = source;
        }
    }
}
