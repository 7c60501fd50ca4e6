package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

// LocationSource — JSR-179 (javax.microedition.location) implementation of
// LocationSink. Owns the LocationProvider that updates come from and keeps a
// cached (longitude, latitude, accuracy, timestamp, validity) snapshot that
// GpsSource.getFix and friends read.

public final class LocationSource implements LocationSink, LocationListener {
    private final Object lock = new Object();
    private GpsSource owner;
    private LocationProvider provider;
    private double longitude;
    private double latitude;
    private double accuracy;          // accuracy (metres) from last update
    private long timestamp;
    private boolean valid;

    public LocationSource(GpsSource owner) {
        this.owner = owner;
    }

    // acquire a LocationProvider and attach this object as listener.
    public final void start() {
        try {
            synchronized (lock) {
                valid = false;
                Criteria criteria = new Criteria();
                criteria.setHorizontalAccuracy(Criteria.NO_REQUIREMENT);
                criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
                // No accuracy requirement on either axis lets any available provider satisfy the
                // criteria.
                provider = LocationProvider.getInstance(criteria);
                // An interval of -1 asks the provider for its default update interval, timeout and
                // max age.
                provider.setLocationListener(this, -1, -1, -1);
            }
        } catch (SecurityException se) {
            // The original exception is replaced by a fresh SecurityException with no message;
            // GpsSource.startTracking relies only on the type.
            throw new SecurityException();  // surface as SecurityException for GpsSource
        } catch (Exception e) {
            // swallow other errors
        }
    }

    // detach listener, reset provider, zero out cached fix
    public final void stop() {
        try {
            synchronized (lock) {
                if (provider != null) {
                    provider.setLocationListener(null, -1, -1, -1);
                    // Cached position is cleared along with the provider, so getFix after stop
                    // reports (0, 0).
                    provider.reset();
                }
                valid = false;
                longitude = 0;
                latitude = 0;
                provider = null;
            }
        } catch (SecurityException se) {
            throw new SecurityException();
        } catch (Exception e) {
            // swallow
        }
    }

    // JSR-179 callback. Pull coords + accuracy out of the Location,
    // stash them under lock, compute a bitmask of what changed (1=validity,
    // 2=position) and forward to GpsSource.dispatchUpdate.
    public final void locationUpdated(LocationProvider prov, Location loc) {
        double newLon = 0;
        double newLat = 0;
        boolean nowValid = false;
        int changeFlags = 0;

        synchronized (lock) {
            QualifiedCoordinates qc = loc.getQualifiedCoordinates();
            if (qc != null) {
                newLon = qc.getLongitude();
                newLat = qc.getLatitude();
                // JSR-179 gives horizontal + vertical accuracy separately; combine via sqrt(h² + v²)
                float hAcc = qc.getHorizontalAccuracy();
                float vAcc = qc.getVerticalAccuracy();
                if (Float.isNaN(vAcc)) vAcc = 0;
                // Example: horizontal 30 m and vertical 40 m give 50 m. An unknown (NaN) vertical
                // accuracy counts as 0; a NaN horizontal accuracy makes the result NaN.
                accuracy = Math.sqrt(hAcc * hAcc + vAcc * vAcc);
                // A fix at exactly (0, 0) is always treated as invalid even if the provider marks
                // it valid.
                if (newLon != 0 || newLat != 0) {
                    nowValid = loc.isValid();
                } else {
                    nowValid = false;  // ignore zero-island fixes
                }
            }

            // Bit 1 is set only when validity flips, not on every update.
            if (nowValid != valid) changeFlags |= 1;

            if (newLon != longitude || newLat != latitude) changeFlags |= 2;

            longitude = newLon;
            latitude = newLat;

            // The timestamp only advances while the owner reports ready; otherwise getFix returns
            // the previous one.
            if (owner.ready) timestamp = loc.getTimestamp();

            valid = nowValid;
        }

        // Dispatch happens after the lock is released so GpsSource can call hasFix without nesting
        // this lock inside its own.
        if (changeFlags > 0) owner.dispatchUpdate(changeFlags);
    }

    public final void providerStateChanged(LocationProvider prov, int newState) {
    }

    // getPixelFix: fill caller's 3-long buffer with spherical Mercator coords (metres) + accuracy.
    public final void getPixelFix(long[] out) {
        double lon = 0;
        double lat = 0;
        synchronized (lock) {
            lon = longitude;
            lat = latitude;
        }
        double[] pixel = new double[2];
        pixel[0] = 0;
        pixel[1] = 0;
        double[] proj = pixel;
        // Longitude in degrees times earth radius times pi/180. Example: 1 degree gives about
        // 111319 m.
        proj[0] = lon * 6378137.0 * 0.017453292519943295;
        double latRad = lat * 0.017453292519943295;
        // Mercator y = R * ln(tan(lat/2 + pi/4)). Latitude 0 gives 0; at +/-90 degrees the tangent
        // diverges.
        proj[1] = 6378137.0 * AccountClient.naturalLog(Math.tan(latRad * 0.5 + 0.7853981633974483));
        // Adding 0.5 before the cast rounds non-negative values; negative values still truncate
        // toward zero.
        out[0] = (long)(pixel[0] + 0.5);
        out[1] = (long)(pixel[1] + 0.5);
        out[2] = (long)(accuracy + 0.5);
    }

    // getFix: coords[0]=longitude, coords[1]=latitude, meta[0]=timestamp.
    public final void getFix(double[] coords, long[] meta) {
        double lon = 0;
        double lat = 0;
        long ts = 0;
        synchronized (lock) {
            lon = longitude;
            lat = latitude;
            ts = timestamp;
        }
        coords[0] = lon;
        coords[1] = lat;
        meta[0] = ts;
    }

    /**
     * The validity flag is read under the same lock the callback writes it with.
     */
    public final boolean hasFix() {
        synchronized (lock) {
            return valid;
        }
    }
}
