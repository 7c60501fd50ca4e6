package unnamed;

import com.belrera.LbsClientMidlet;

/**
 * Device and session information. The device settings below are stored in the "device-settings"
 * record by MainController (loadDeviceSettings / saveDeviceSettings, in this order); init()
 * probes the phone when no record was found. Key codes start at 0 (unmapped), which makes the
 * Device Setup screen map them.
 */
public final class Clock {
    /**
     * Shared by all the static methods; getScreenWidth and getScreenHeight need a Clock to have
     * been built first.
     */
    private static GameScreen screen;

    private static String deviceName;
    private static String deviceIdText;
    private static String locale;
    private static String vendor;
    private static String model;
    private static int leftSoftKey;
    private static int fireKey;
    private static int rightSoftKey;
    private static int backKey;
    private static int deleteKey;
    private static int screenMode;
    private static int layout;
    private static boolean touchEnabled;
    private static boolean soundEnabled;
    private static boolean gpsSupported;
    private static boolean rotated;
    private static int usageFlags;

    /** The device id handed out by the device lookup; it is the client id of every request. */
    private static int deviceId;
    private static String platform;
    private static String customName;
    private static String distributor;
    private static int registrationState;
    private static int sessionCount;
    private static int freeMemory;
    private static int totalMemory;
    private static String lastReport;
    /** Tracking id handed out by the ad service; the next ad request sends it back. */
    private static int trackingId;
    /** Map layer byte from server record 71, sent with tile requests, stored as "map-version". */
    private static int mapVersion;

    public Clock(LbsClientMidlet midlet, GameScreen canvas) {
        // All state is static, so the last Clock built sets the screen for every caller.
        screen = canvas;
    }

    /**
     * Probes the phone: platform, vendor and model, locale, location API and touch support.
     */
    public final void init() {
        platform = System.getProperty("microedition.platform");
        // A phone without the property gives an empty name, so the parsing below still works.
        deviceName = platform != null ? platform : "";
        // "Nokia6300/05.00": the leading letters name the vendor, the rest up to '/' the model.
        String name = deviceName;
        int slash = name.indexOf('/');
        if (slash >= 0) {
            name = name.substring(0, slash);
        }
        int i = 0;
        // A name with no digit is all vendor with an empty model; one starting with a digit has an
        // empty vendor.
        while (i < name.length() && !Character.isDigit(name.charAt(i))) {
            i++;
        }
        vendor = name.substring(0, i);
        model = name.substring(i);
        // Null when the phone reports no locale.
        locale = System.getProperty("microedition.locale");
        String location = System.getProperty("microedition.location.version");
        // An empty version string counts as no location API.
        gpsSupported = location != null && location.length() > 0;
        touchEnabled = screen.hasPointerEvents();
        // Zero means unmapped, so Device Setup asks for these four keys again.
        leftSoftKey = 0;
        fireKey = 0;
        rightSoftKey = 0;
        backKey = 0;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static void setDeviceName(String value) {
        deviceName = value;
    }

    public static String getDeviceIdText() {
        return deviceIdText;
    }

    public static void setDeviceIdText(String value) {
        deviceIdText = value;
    }

    public static String getLocale() {
        return locale;
    }

    public static void setLocale(String value) {
        locale = value;
    }

    public static String getVendor() {
        return vendor;
    }

    public static void setVendor(String value) {
        vendor = value;
    }

    public static String getModel() {
        return model;
    }

    public static void setModel(String value) {
        model = value;
    }

    public static int getLeftSoftKey() {
        return leftSoftKey;
    }

    public static void setLeftSoftKey(int keyCode) {
        leftSoftKey = keyCode;
    }

    public static int getFireKey() {
        return fireKey;
    }

    public static void setFireKey(int keyCode) {
        fireKey = keyCode;
    }

    public static int getRightSoftKey() {
        return rightSoftKey;
    }

    public static void setRightSoftKey(int keyCode) {
        rightSoftKey = keyCode;
    }

    public static int getBackKey() {
        return backKey;
    }

    public static void setBackKey(int keyCode) {
        backKey = keyCode;
    }

    public static int getDeleteKey() {
        return deleteKey;
    }

    public static void setDeleteKey(int keyCode) {
        deleteKey = keyCode;
    }

    public static int getScreenMode() {
        return screenMode;
    }

    public static void setScreenMode(int mode) {
        screenMode = mode;
    }

    public static int getLayout() {
        return layout;
    }

    public static void setLayout(int value) {
        layout = value;
    }

    public static boolean isTouchEnabled() {
        return touchEnabled;
    }

    public static void setTouchEnabled(boolean value) {
        touchEnabled = value;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean value) {
        soundEnabled = value;
    }

    /** True when the phone has the location API (JSR-179); gates every GPS feature. */
    public static boolean isGpsSupported() {
        return gpsSupported;
    }

    public static void setGpsSupported(boolean value) {
        gpsSupported = value;
    }

    /** Inverts the orientation expected from the display's shape. */
    public static boolean isRotated() {
        return rotated;
    }

    public static void setRotated(boolean value) {
        rotated = value;
    }

    public static int getUsageFlags() {
        return usageFlags;
    }

    public static void setUsageFlags(int flags) {
        usageFlags = flags;
    }

    public static int getDeviceId() {
        return deviceId;
    }

    /** Sets the device id and its stored text form. */
    public static void setDeviceId(int id) {
        deviceId = id;
        // The text form is kept in step here; setDeviceIdText alone leaves deviceId unchanged.
        deviceIdText = String.valueOf(id);
    }

    /** The client id written after the header bytes 2, 2, 2, 26 of every request. */
    public static int getClientId() {
        // The same value as getDeviceId.
        return deviceId;
    }

    /** Opaque client string sent with the account requests: the stored device name. */
    public static String getClientToken() {
        // The same value as getDeviceName, so setDeviceName changes it too.
        return deviceName;
    }

    /** The probed platform name, or null when the phone was not probed this run. */
    public static String getPlatform() {
        return platform;
    }

    public static String getCustomName() {
        return customName;
    }

    public static String getDistributor() {
        return distributor;
    }

    public static int getRegistrationState() {
        return registrationState;
    }

    public static int getSessionCount() {
        return sessionCount;
    }

    public static int getScreenWidth() {
        // Read live from the canvas, not from the stored settings.
        return screen.getWidth();
    }

    public static int getScreenHeight() {
        return screen.getHeight();
    }

    public static int getFreeMemory() {
        return freeMemory;
    }

    public static void setFreeMemory(int kilobytes) {
        freeMemory = kilobytes;
    }

    public static int getTotalMemory() {
        return totalMemory;
    }

    public static void setTotalMemory(int kilobytes) {
        totalMemory = kilobytes;
    }

    public static void setLastReport(String value) {
        lastReport = value;
    }

    public static int getTrackingId() {
        return trackingId;
    }

    /**
     * Zero until set.
     */
    public static void setTrackingId(int id) {
        trackingId = id;
    }

    public static int getMapVersion() {
        return mapVersion;
    }

    public static void setMapVersion(int version) {
        mapVersion = version;
    }
}
