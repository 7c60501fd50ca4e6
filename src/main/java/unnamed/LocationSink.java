package unnamed;

/**
 * The location provider behind GpsSource. start and stop may throw SecurityException when the
 * user refuses location access.
 */
public interface LocationSink {
    void start();

    void stop();

    /** Fills lonLat with longitude and latitude in degrees and ts[0] with the fix time. */
    void getFix(double[] lonLat, long[] ts);

    /** Fills xyAcc with x and y in metres and the accuracy in metres. */
    void getPixelFix(long[] xyAcc);

    boolean hasFix();
}
