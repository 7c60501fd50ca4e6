/*
 * Coordinates a map client's screens, input, network replies, GPS fixes and pause/resume cycle.
 * The constructor and preInit build every screen and service. start() then pushes the first screen
 * and launches an ad-fetch thread and a main-loop thread. Platform callbacks only record key
 * codes, pointer coordinates, refresh tasks, errors and GPS fixes under small locks. mainLoop
 * drains them one per pass under renderLock and forwards them to the top of a seven-slot screen
 * stack, while also polling the LoadController and routing finished responses by type, mostly to
 * the screen just below the top. pause() stops the loop and arms timers, and resume() cancels them
 * and starts a fresh loop thread.
 */
package unnamed;

import com.belrera.Config;
import com.belrera.LbsClientMidlet;
import java.io.ByteArrayInputStream;
import com.belrera.util.IdleTimer;
import com.belrera.util.ObjectCache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that the same object is the body of every main-loop thread, and
 * Refreshable so that initStorage can queue this controller through queueRefresh. preInit
 * registers it as the GPS source listener, which delivers fixes to onUpdate.
 */
public final class MainController implements Refreshable, LifecycleListener, Runnable {

    /**
     * Reference to the MIDlet for platform operations.
     */
    private LbsClientMidlet midlet;
    /**
     * The main canvas for rendering.
     */
    private GameScreen canvas;
    /**
     * Record-store wrapper shared with the map and favourite screens; its records field also
     * supplies the phone number read by getCountryCode.
     */
    private RecordStoreHelper settingsStore;
    /**
     * The main map screen.
     */
    private MapScreen mapScreen;
    /**
     * Built from the current view's main menu in updateViewMenus and pushed for command 63. pause
     * and maybeShowAd pop it when it is on top.
     */
    private MenuScreen menuScreen;
    /**
     * Option list filled from the current view's sub menu in updateViewMenus. Like the menu
     * screen, it is closed rather than restored by pause and before an ad.
     */
    private OptionListForm infoScreen;
    /**
     * Initialised in preInit; treated as a transient overlay that pause and maybeShowAd pop when
     * it is the top screen.
     */
    private HelpForm aboutScreen;
    /**
     * The communication gateway.
     */
    private LoadController networkLink;
    /**
     * Soft key layout and commands.
     */
    private ScriptStack touchLayout;
    /**
     * Ad and hint player. mainLoop animates it only while its updateFlag is 2, and its session is
     * started, finished or reset around network work, server messages and error dialogs.
     */
    private AdPlayer messageBox;
    /**
     * Device information helper. Its init runs in preInit only when no stored device settings were
     * loaded, so a first launch probes the phone itself.
     */
    private Clock phoneInfo;
    /**
     * The device setup screen shown at startup.
     */
    private DeviceSetupScreen splashScreen;
    /**
     * Shows error or info messages.
     */
    public MessageScreen alertForm;
    /**
     * Started near the end of preInit and handed out through getIdleTimer.
     */
    private IdleTimer idleTimer;
    /**
     * Fetches advertisements.
     */
    private AdFetcher updateWorker;
    /**
     * Created and given its sender in preInit after the GPS objects, so it exists before start
     * runs.
     */
    private SmsController loginScreen;
    /**
     * Handles GPS in the application.
     */
    private GpsSource gpsManager;
    /**
     * Handles tracking functionality.
     */
    private TrackController tracker;
    /**
     * Holds cached items, projects, a mode and a version. preInit sizes its record arrays and
     * value cache before loading it. Mode 2 makes start restart GPS, and clearPendingAction drops
     * its projects.
     */
    private SettingsStore tileCache;
    /**
     * Receives most list, message and location replies from dispatchMessage. preInit sets its
     * refreshing flag when cached items were already loaded.
     */
    private DataLoader dataSync;
    /**
     * Its isSignedIn result gates the social commands in handleCommand, and it handles response
     * types 13 to 19 and 40 in dispatchMessage.
     */
    private AccountClient permissions;
    /**
     * Whether the main loop keeps running.
     */
    private volatile boolean running;
    /**
     * Queued actions (1 repaint, 2 refresh, 3 orientation).
     */
    private int[] actionQueue = new int[50];
    /**
     * Number of queued actions.
     */
    private int actionCount;
    /**
     * Synchronization object for the actionQueue.
     */
    private Object queueLock = new Object();
    /**
     * Task polled after a timeout.
     */
    private Refreshable pendingTask;
    /**
     * Time pendingTask was scheduled or last fired. mainLoop resets it after each firing, so the
     * task repeats every taskTimeout ms until cancelPoll.
     */
    private long taskStartTime;
    /**
     * Interval in ms between notifyChanged calls on pendingTask; set only by schedulePoll.
     */
    private long taskTimeout;
    /**
     * Synchronization object for the polled task.
     */
    private final Object taskLock = new Object();
    /**
     * Pending key presses.
     */
    private int[] keyQueue = new int[4];
    /**
     * Pending key releases.
     */
    private int[] touchQueue = new int[4];
    /**
     * Number of valid entries at the front of keyQueue, at most four; the oldest entry is always
     * in slot 0.
     */
    private int keyCount;
    /**
     * Number of valid key releases at the front of touchQueue, at most four.
     */
    private int touchCount;
    /**
     * The pending repeated key.
     */
    private int pendingCommand;
    /**
     * Whether the repeated key has been handled.
     */
    private boolean commandPending;
    /**
     * Guards keyQueue and keyCount between the platform event thread that queues presses and
     * mainLoop that takes them.
     */
    private Object keyLock = new Object();
    /**
     * Guards the single repeated-key slot. Unlike the press and release queues it holds one value,
     * so only the newest repeat survives until mainLoop reads it.
     */
    private Object commandLock = new Object();
    /**
     * Guards touchQueue and touchCount, which hold key releases queued by queueKeyReleased.
     */
    private Object touchLock = new Object();
    /**
     * Synchronization object for pointer presses.
     */
    private Object motionLock = new Object();
    /**
     * Synchronization object for pointer drags.
     */
    private Object dragLock = new Object();
    /**
     * Synchronization object for pointer releases.
     */
    private Object releaseLock = new Object();
    /**
     * Key code for the left soft key.
     */
    public static int leftSoftKey = -6;
    /**
     * Key code for fire/select.
     */
    public static int fireKey = 8;
    /**
     * Key code for the right soft key.
     */
    public static int rightSoftKey = -7;
    /**
     * Key code for the back button.
     */
    public static int backKey = -8;
    /**
     * Activity timestamp for idle tracking.
     */
    public long lastActivityTime = System.currentTimeMillis();
    /**
     * Stack of active screens.
     */
    private EventAdapter[] screenStack = new EventAdapter[7];
    /**
     * Current depth of the screen stack.
     */
    private int stackSize;
    /**
     * Guards suspended; it is written only through setSuspended from pause and resume.
     */
    private Object suspendLock = new Object();
    /**
     * True between pause and resume; read by other code through isSuspended.
     */
    private volatile boolean suspended;
    /**
     * Stores the application start time.
     */
    private long startTime;
    /**
     * Last accepted GPS fix: x and y, a third value returned by getGpsFixInfo, and a fourth slot
     * onUpdate never copies. Long.MAX_VALUE in the first two slots means no fix has been accepted
     * yet.
     */
    private long[] gpsFix = new long[]{Long.MAX_VALUE, Long.MAX_VALUE, 0L, 0L};
    /**
     * Buffer for GPS data updates.
     */
    private long[] gpsFixBuffer = new long[]{Long.MAX_VALUE, Long.MAX_VALUE, 0L, 0L};
    /**
     * Status flags taken from the GPS source on each update. takeGpsStatus returns them once and
     * resets them to zero.
     */
    private int gpsStatus;
    /**
     * Guards gpsFix and gpsStatus. onUpdate writes them on the GPS side, and the getters copy them
     * under the same lock so x and y always come from the same fix.
     */
    private final Object gpsLock = new Object();
    /**
     * Tasks to refresh.
     */
    private Refreshable[] pendingTasks = new Refreshable[20];
    /**
     * Number of tasks in pendingTasks. Each queued task adds one action 2 to actionQueue, and a
     * single action 2 runs all pending tasks at once.
     */
    private int pendingTaskCount;
    /**
     * Configured views.
     */
    public ServiceTemplate[] views;
    /**
     * Index of the active view.
     */
    public int viewIndex;
    /**
     * Code of the last network error or reported error. The network error branch passes it to the
     * data or network listener.
     */
    private int errorCode;
    /**
     * First line of the error dialog built by showPendingError and showLastError; written under
     * errorLock.
     */
    private String errorLine1;
    /**
     * Second line of the same error dialog; written together with the first line under errorLock.
     */
    private String errorLine2;
    /**
     * One-byte out-parameter for takeChunk that receives the response type dispatched by
     * dispatchMessage.
     */
    private byte[] commandBuffer = new byte[1];
    /**
     * Chooses the network listener callback after a cancel: false leads to onCancel, true to
     * onSelect. Each cancel path sets it just before cancelling.
     */
    private boolean exitRequested;
    /**
     * Guards errorState, errorCode and both error lines. reportError, the network error branch and
     * handlePendingError all use them.
     */
    private Object errorLock = new Object();
    /**
     * Set by reportError from any thread. mainLoop checks it at four points per pass, so an error
     * dialog appears soon after whichever stage reported it.
     */
    private volatile boolean errorPending;
    /**
     * 1 while a reported error waits for its dialog to be dismissed; command 24 sets it back to 0.
     */
    private int errorState;
    /**
     * Listener of the request started by sendRequest. It is told when the link closes after a
     * transfer, fails with an error code, or is cancelled.
     */
    private SelectionListener networkListener;
    /**
     * Preferred over networkListener for error codes. Every abort path calls its onRefresh and
     * then clears it.
     */
    private TickListener dataListener;
    /**
     * Indicates whether offline mode is allowed.
     */
    private boolean offlineAllowed = true;
    /**
     * Version of the last shown server message.
     */
    private int messageVersion = 0;
    /**
     * Set by command 55. While true, incoming type 5 messages are ignored.
     */
    private boolean offlineRequested;
    /**
     * Set when a type 5 message is shown and cleared by command 55. While set, mainLoop stops
     * polling the network link entirely.
     */
    private boolean messageSeen;
    /**
     * When true, command 24 pops two screens instead of one. Every multi-screen pop and replace
     * method clears it.
     */
    public boolean exitOnBack;
    /**
     * Created in pause to run the GPS stop task after mapScreen.autoSaveInterval ms; resume
     * cancels and clears it.
     */
    private Timer gpsTimer;
    /**
     * Created in pause to run task 3 after mapScreen.sessionLimit ms; onTimer saves and exits for
     * task 3 on GPS devices.
     */
    private Timer retryTimer;
    /**
     * Time of the last periodic map redraw. mainLoop asks for a redraw every 30 seconds, and the
     * heartbeat task also moves this time.
     */
    private long lastRefreshTime = System.currentTimeMillis();
    /**
     * Repeating 60-second task created at most once per pause. resume cancels it and sets the
     * field to null so the next pause creates a new one.
     */
    private Timer heartbeatTimer;
    /**
     * Time of the last user input or ad check. The gap between it and the current time decides
     * when maybeShowAd is tried.
     */
    public long lastTouchTime = System.currentTimeMillis();
    /**
     * Number of ads shown.
     */
    private int adCount;
    /**
     * Makes saveDeviceSettings run only at the first qualifying ad check of a session.
     */
    private boolean saveDone;
    /**
     * Once true, maybeShowAd shows nothing more. It is set when an ad or the premium notice is
     * shown, or when opening the store fails.
     */
    public boolean adShown;
    /**
     * Guards userActive and lastTouchTime, which markUserActive writes from input handlers and
     * mainLoop reads as a pair.
     */
    public final Object activityLock = new Object();
    /**
     * Set by markUserActive and never cleared here; no ad check happens until some input has been
     * seen.
     */
    private volatile boolean userActive;
    /**
     * Coordinates of the latest pointer press. A newer press overwrites one mainLoop has not read
     * yet, so only the newest is delivered.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Coordinates of the latest drag. Intermediate positions between two loop passes are lost and
     * only the newest is delivered.
     */
    private int dragX;
    private int dragY;
    /**
     * Coordinates of the latest pointer release, overwritten the same way as presses and drags.
     */
    private int releaseX;
    private int releaseY;
    /**
     * Touch handling support on device.
     */
    private boolean pointerEnabled;
    /**
     * Flag indicating if pointer motion events are supported.
     */
    private boolean pointerMotionEnabled;
    /**
     * True means no unread press. queuePointerPressed clears it, and mainLoop sets it back after
     * copying the coordinates.
     */
    private boolean pointerPending = true;
    /**
     * True means no unread drag; it is cleared by queuePointerDragged and set again by mainLoop.
     */
    private boolean dragPending = true;
    /**
     * True means no unread release; it is cleared by queuePointerReleased and set again by
     * mainLoop.
     */
    private boolean releasePending = true;
    /**
     * Whether the last pointer press hit the soft key panel.
     */
    private boolean inMapArea;
    /**
     * Last key press timestamp.
     */
    private long lastKeyTime;
    /**
     * Time repeating began for the current hold. Once more than repeatLimit ms have passed since
     * then, held-key events come twice as often.
     */
    private long lastSlowTime;
    /**
     * Interval in ms between held-key events before the speed-up; halved once the hold passes
     * repeatLimit.
     */
    private int repeatDelay;
    /**
     * Delay in ms after the press before a held key starts repeating.
     */
    private int repeatRate;
    /**
     * Repeat time in ms after which held-key events speed up; setKeyRepeat always sets it to 3000.
     */
    private int repeatLimit;
    /**
     * True until the initial delay of the current hold has passed. setKeyRepeat sets it to true
     * again, but nothing in mainLoop does.
     */
    private boolean firstRepeat = true;
    /**
     * Set by a key press and cleared by a release, so held-key events only follow a press mainLoop
     * has seen.
     */
    private boolean keyHeld;
    /**
     * Chooses the screen openPendingAction pushes: 1 a GeoSearchScreen, 2 and 4 a NearbyScreen in
     * modes 5 and 11, 3 a PlaceScreen. clearPendingAction sets it to 0.
     */
    public int pendingAction;
    /**
     * Selection copied into place screens as returnIndex and into the search screen as its
     * selectedIndex.
     */
    public int selectedIndex;
    /**
     * Item copied into place screens as selectedIndex. It is set to 1 for new place screens and
     * lowered by one when command 181 rebuilds from a PoiEditor.
     */
    public int selectedItem;
    /**
     * Paging state copied into place and nearby screens so a rebuilt screen reopens at the same
     * position. Commands 163 and 201 reset this group to start -1, page 0, level 0, flags 0, mode
     * 1.
     */
    public int pendingStart;
    public int pendingEnd;
    public int pendingMode;
    public int pendingLevel;
    public int pendingFlags;
    /**
     * Set by requestRefresh and cleared by clearPendingAction; both also reset the current view.
     */
    public boolean refreshRequested;
    /**
     * Time of the last network poll; mainLoop polls the link at most once every 50 ms.
     */
    private long lastPollTime;
    /**
     * Time of the last sendRequest. A request still busy more than 120 seconds after it is failed
     * by mainLoop.
     */
    private long lastMessageTime;
    /**
     * Shared 2000-byte output buffer created in preInit; outStream writes into it.
     */
    public ByteArrayOutputStream outBuffer;
    public DataOutputStream outStream;
    private boolean gpsRestartNeeded;
    /**
     * Guards sceneBusy. While busy, mainLoop's ten-minute idle pause is postponed instead of
     * taken.
     */
    public final Object sceneLock = new Object();
    public boolean sceneBusy;
    /**
     * Synchronization lock for the main loop.
     */
    public final Object renderLock = new Object();
    public int gameState;
    public char[] dialogText;
    /**
     * When true, saveAndExit skips saving settings, map settings and favourites.
     */
    public boolean mapSaved;
    public Menu textInput;
    public int menuIndex;
    public char[] titleBuffer;
    /**
     * Camera capture URL for device access.
     */
    public static String videoCaptureUrl = "capture://video";
    /**
     * True when the device-settings record was read. When false, preInit runs phoneInfo.init and
     * the setup screen is shown first.
     */
    private boolean settingsLoaded;
    /**
     * Result of loading the account settings in loadAllSettings.
     */
    private boolean permissionsOk;
    /**
     * Result of loading tileCache in loadAllSettings.
     */
    private boolean storageReadyFlag;
    public int dialogId;
    /**
     * Copy of tileCache.version taken once in preInit.
     */
    public static byte tileZoom;
    /**
     * Canvas buffer width captured once in preInit; it does not follow later orientation changes.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Values captured once in preInit for other classes; they are not updated when GPS or the map
     * position changes later.
     */
    public static String countryCode;
    public static String latitudeText;
    public static String longitudeText;
    public static String platformName;

    /**
     * Creates main controller for the application.
     *
     * @param midlet the J2ME MIDlet instance for platform integration
     */
    public MainController(LbsClientMidlet midlet) {
        // Builds objects in dependency order: the canvas first, because almost every other object
        // takes it; the link before the map screen and the clients that use it; tileCache before
        // the data loader. Any exception is swallowed, which leaves the remaining fields null.
        try {
            startTime = System.currentTimeMillis();
            this.midlet = midlet;
            canvas = new GameScreen(midlet, this);
            settingsStore = new RecordStoreHelper();
            menuScreen = new MenuScreen(this, canvas);
            infoScreen = new OptionListForm(this, canvas);
            aboutScreen = new HelpForm(this, canvas);
            networkLink = new LoadController(this);
            mapScreen = new MapScreen(this, canvas, settingsStore, networkLink);
            touchLayout = new ScriptStack(canvas);
            messageBox = new AdPlayer(this, canvas);
            phoneInfo = new Clock(midlet, canvas);
            alertForm = new MessageScreen(this, canvas);
            idleTimer = new IdleTimer();
            tileCache = new SettingsStore(this);
            permissions = new AccountClient(this, networkLink);
            dataSync = new DataLoader(this, tileCache, networkLink);
        } catch (Exception e) {
        }
    }

    public final void initialize() {
        canvas.initialize();
    }

    /**
     * Performs pre-initialization setup.
     */
    public final void preInit() {
        // Must run after the constructor and before start. It loads settings, sizes the layouts,
        // builds the views and the optional GPS objects, and ends by telling the MIDlet that
        // pre-initialisation finished.
        try {
            // The record arrays and value cache are created before loadAllSettings, so
            // tileCache.load has somewhere to put its data.
            tileCache.records = new ItemRecord[100];
            tileCache.altRecords = new ItemRecord[100];
            tileCache.valueMap = new ObjectCache(500);
            loadAllSettings();
            // Without stored device settings, the device helper probes the phone itself.
            if (!settingsLoaded) {
                phoneInfo.init();
            }
            outBuffer = new ByteArrayOutputStream(2000);
            outStream = new DataOutputStream(outBuffer);
            // Layout is computed after the settings load, so the stored screen mode and rotation
            // flags apply to it.
            canvas.updateLayout();
            touchLayout.init();
            messageBox.init();
            mapScreen.init();
            mapScreen.loadVersion();
            mapScreen.loadSettings();
            mapScreen.loadFavourites();
            menuScreen.init();
            aboutScreen.init();
            idleTimer.start();
            // Pointer capability is cached here. mainLoop drains pointer presses and releases only
            // when pointerEnabled is set, and drags only when pointerMotionEnabled is set.
            pointerEnabled = canvas.hasPointerEvents();
            pointerMotionEnabled = canvas.hasPointerMotionEvents();
            // Two views, or three when GPS is supported. viewIndex starts at 1, so the second view
            // is current until the page view changes it.
            int viewCount = 2;
            if (Clock.isGpsSupported()) {
                viewCount = 3;
            }
            views = new ServiceTemplate[viewCount];
            views[0] = new MapOnlyServiceTemplate(this);
            views[0].initText();
            views[1] = new SocialServiceTemplate(this);
            viewIndex = 1;
            views[1].initText();
            if (Clock.isGpsSupported()) {
                views[2] = new TrackerHelpPage(this);
                views[2].initText();
            }
            // When cached items were already loaded, the data loader is marked as refreshing and
            // the social view rebuilds its sub menu.
            if (tileCache.items != null && tileCache.items.length > 0) {
                dataSync.refreshing = true;
                ServiceTemplate view = getCurrentView();
                if (view instanceof SocialServiceTemplate) {
                    ((SocialServiceTemplate) view).refreshSubMenu();
                }
            }
            // The setup screen is needed when settings are missing, when a non-touch device has no
            // left soft key code, or for a specific distributor string together with a known
            // platform and device id 1. start tests the negation of this same condition, so the
            // two tests must change together.
            if (!settingsLoaded || !canvas.hasPointerEvents() && leftSoftKey == 0
                    || Clock.getDistributor() != null && Clock.getDistributor().equals("GetJar")
                    && Clock.getPlatform() != null && Clock.getDeviceId() == 1) {
                splashScreen = new DeviceSetupScreen(this, canvas);
                splashScreen.init();
            }
            // The GPS source gets this controller as its listener, and detectSupport runs before
            // the tracker is created.
            if (Clock.isGpsSupported()) {
                gpsManager = new GpsSource();
                gpsManager.setListener(this);
                gpsManager.detectSupport();
            }
            if (Clock.isGpsSupported()) {
                tracker = new TrackController(this, canvas);
                tracker.start();
            }
            loginScreen = new SmsController(this);
            loginScreen.initSender();
            // Snapshot values for other classes. The latitude and longitude getters need
            // gpsManager and mapScreen, which exist by this point.
            tileZoom = tileCache != null ? tileCache.version : 0;
            screenWidth = canvas.getBufferWidth();
            screenHeight = canvas.getBufferHeight();
            countryCode = getCountryCode();
            latitudeText = getLatitudeText();
            longitudeText = getLongitudeText();
            platformName = getPlatformName();
            // The ad fetcher is created last; start runs it on its own thread.
            updateWorker = new AdFetcher(this);
        } catch (Exception e) {
        }

        // Placed outside the try, so the MIDlet hears of completion even when a step above threw.
        midlet.preInitCompleted();
    }

    /**
     * Records user input time.
     */
    public final void markUserActive() {
        // Both fields change together under activityLock, so mainLoop never sees the flag without
        // its matching time.
        synchronized (activityLock) {
            userActive = true;
            lastTouchTime = System.currentTimeMillis();
        }
    }

    /**
     * Alerts the user once that new invitations or messages have arrived.
     */
    public final void notifyUser() {
        // Vibrates for 500 ms.
        Display.getDisplay(midlet).vibrate(500);
    }

    /**
     * Starts the application or resumes it.
     *
     * @param resuming true when resuming a paused application
     */
    public final void start(boolean resuming) {
        try {
            // When resuming, resume runs under renderLock, so it waits for any main-loop pass
            // still finishing before it starts a new loop thread.
            if (resuming) {
                synchronized (renderLock) {
                    resume();
                }
                return;
            }
            // running is set before any thread starts, because mainLoop returns at once when it is
            // false.
            running = true;
            views[viewIndex].ensureMenus();
            // Keeps the title image visible for at least two seconds after construction. For
            // example, 700 ms elapsed gives a 1300 ms sleep, and 2500 ms elapsed gives none.
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime < 2000L) {
                try {
                    Thread.sleep(2000L - elapsedTime);
                } catch (InterruptedException ex) {
                }
            }
            canvas.releaseTitleImage();
            // The inverse of the setup test in preInit. The map screen comes first when settings
            // exist, the device has touch or a left soft key code, and the distributor case does
            // not apply; otherwise the splashScreen that preInit created for those cases is shown.
            if (settingsLoaded && (canvas.hasPointerEvents() || leftSoftKey != 0)
                    && (Clock.getDistributor() == null || !Clock.getDistributor().equals("GetJar")
                    || Clock.getPlatform() == null || Clock.getDeviceId() != 1)) {
                pushScreen(mapScreen);
            } else {
                pushScreen(splashScreen);
            }
            // The retry count is reset before the fetch thread starts.
            updateWorker.setRetryCount(0);
            Thread workerThread = new Thread(updateWorker);
            workerThread.start();
            Thread mainLoop = new Thread(this);
            mainLoop.start();
            // A stored tracking mode of 2 restarts GPS at launch.
            if (Clock.isGpsSupported() && tileCache.mode == 2) {
                mapScreen.startGps();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the application.
     */
    public final void exit() {
        try {
            // Clearing running makes the loop stop at its next check; the platform is then asked
            // to destroy the MIDlet.
            running = false;
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Pauses the application state.
     */
    public final void pause() {
        try {
            // Suspension is flagged and running cleared first, so the loop returns at its next
            // check while the pause screen is drawn below.
            setSuspended(true);
            running = false;
            EventAdapter currentScreen = getTopScreen();
            // These three forms are transient overlays and are closed rather than restored after
            // the pause.
            if (currentScreen instanceof OptionListForm || currentScreen instanceof HelpForm
                    || currentScreen instanceof MenuScreen) {
                popScreen();
            }
            // Pushes 0 onto each of the three soft key stacks to blank the keys; resume pops them
            // back in the same order.
            touchLayout.pushValue(0);
            touchLayout.pushFrame(0);
            touchLayout.pushJump(0);
            touchLayout.render();
            canvas.resetPauseCounter(0);
            canvas.drawPauseScreen();
            canvas.flushRegion(1);
            // When GPS is active and the auto-save interval is not negative, tracking is stopped
            // after that interval and the application exits after sessionLimit. The third
            // RefreshTask argument uses the same numbers as onTimer's cases.
            if (Clock.isGpsSupported() && gpsManager != null && gpsManager.getState() != 0
                    && mapScreen.autoSaveInterval > -1L) {
                if (gpsTimer == null) {
                    gpsTimer = new Timer();
                }
                gpsTimer.schedule(new RefreshTask(this, this, 1), mapScreen.autoSaveInterval);
                // Cleared here and set by onTimer case 1, so resume restarts tracking only if the
                // stop actually ran during this pause.
                gpsRestartNeeded = false;
                if (retryTimer == null) {
                    retryTimer = new Timer();
                }
                retryTimer.schedule(new RefreshTask(this, this, 3), mapScreen.sessionLimit);
            }
            // At most one heartbeat exists per pause. resume cancels it and sets the field to null
            // so the next pause schedules a new one.
            if (heartbeatTimer == null) {
                heartbeatTimer = new Timer();
                heartbeatTimer.schedule(new RefreshTask(this, this, 2), 60000L, 60000L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resumes the application after a pause.
     */
    public final void resume() {
        try {
            // Resume mirrors pause: it cancels the heartbeat, the GPS stop timer and the session
            // timer, restores the soft keys, and starts a new main-loop thread.
            setSuspended(false);
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
            }
            heartbeatTimer = null;
            // A fresh activity time stops the ten-minute idle check from pausing again right after
            // resume.
            lastActivityTime = System.currentTimeMillis();
            touchLayout.popValue();
            touchLayout.popFrame();
            touchLayout.popJump();
            touchLayout.render();
            // The top screen is told to repaint fully because the pause screen covered it.
            getTopScreen().invalidate(true);
            canvas.flushRegion(1);
            if (Clock.isGpsSupported()) {
                if (gpsTimer != null) {
                    gpsTimer.cancel();
                    gpsTimer = null;
                }
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer = null;
                }
                // GPS restarts only if the stop timer fired during the pause. A SecurityException
                // from a denied permission is ignored, and the background flag is then not set.
                if (gpsRestartNeeded && gpsManager != null) {
                    try {
                        gpsManager.startTracking();
                        messageBox.setBackground(true);
                    } catch (SecurityException ex) {
                    }
                }
            }
            // A new thread is needed because the previous loop returned once running was cleared.
            running = true;
            Thread mainThread = new Thread(this);
            mainThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the background task.
     */
    public final void run() {
        // Body of each main-loop thread; start and resume each create a new thread on this object.
        mainLoop();
    }

    /**
     * Main loop - runs continuously until the application pauses or exits.
     */
    private void mainLoop() {
        // Each pass handles, in order: one queued action, the polled task, the network link, key
        // presses, key releases, the repeated key, held keys, pointer press, drag and release, the
        // idle pause, the map update, ad animation, the periodic redraw and the ad check. The
        // whole pass holds renderLock.
        while (running) {
            synchronized (renderLock) {
                // running is checked again inside the lock, because pause may have cleared it
                // while this thread waited for renderLock.
                if (!running) {
                    return;
                }
                if (errorPending) {
                    handlePendingError();
                }
                // Only one queued action runs per pass, so a burst of requests is spread over
                // several passes.
                int queueCount;
                synchronized (queueLock) {
                    queueCount = actionCount;
                }
                if (queueCount > 0) {
                    runQueuedAction();
                }
                if (errorPending) {
                    handlePendingError();
                }
                Refreshable pollTask;
                long pollTimeout;
                synchronized (taskLock) {
                    pollTask = pendingTask;
                    pollTimeout = taskTimeout;
                }
                // The polled task fires once more than taskTimeout ms have passed. For example, a
                // 1000 ms task scheduled at time t fires near t+1000, t+2000 and so on. continue
                // skips the rest of that pass.
                if (pollTask != null && System.currentTimeMillis() - taskStartTime > pollTimeout) {
                    pollTask.notifyChanged();
                    taskStartTime = System.currentTimeMillis();
                    continue;
                }
                // The link is polled at most every 50 ms, and not at all while a type 5 server
                // message is on screen.
                if (System.currentTimeMillis() - lastPollTime > 50L && !messageSeen) {
                    switch (networkLink.getState()) {
                        case LoadController.STATE_BUSY:
                            // A request still busy more than 120 s after sendRequest is failed
                            // through the link with code 500.
                            if (System.currentTimeMillis() - lastMessageTime > 120000L) {
                                networkLink.fail(500, "MSG: 500-10");
                            }
                            break;
                        case LoadController.STATE_LOADING_FINISHED: {
                            // The type byte is zeroed before takeChunk so that a stale type cannot
                            // be dispatched. Type 41 is dispatched even without data, because it
                            // only clears tiles.
                            commandBuffer[0] = 0;
                            byte[] responseData = networkLink.takeChunk(commandBuffer);
                            if (responseData != null || commandBuffer[0] == 41) {
                                dispatchMessage(commandBuffer[0], responseData);
                            }
                            break;
                        }
                        case LoadController.STATE_TAKE_FINISHED:
                            // The link is reset before the listener is told, so the listener can
                            // start a new request from onClose.
                            networkLink.reset();
                            if (networkListener != null) {
                                networkListener.onClose();
                            }
                            break;
                        case LoadController.STATE_ERROR:
                            // The code and both lines are read under errorLock, because
                            // reportError writes the same fields from other threads.
                            synchronized (errorLock) {
                                String[] errorMessages = new String[2];
                                errorCode = networkLink.getErrorInfo(errorMessages);
                                errorLine1 = errorMessages[0];
                                errorLine2 = errorMessages[1];
                            }
                            networkLink.reset();
                            // A data listener takes precedence; the network listener is told only
                            // when no data listener is set.
                            if (dataListener != null) {
                                dataListener.onRefreshAt(errorCode);
                            } else if (networkListener != null) {
                                networkListener.onSelectIndex(errorCode);
                            }
                            break;
                        default:
                            break;
                    }
                    lastPollTime = System.currentTimeMillis();
                }
                if (errorPending) {
                    handlePendingError();
                }
                int key;
                synchronized (keyLock) {
                    // Takes the oldest key from slot 0 and moves the rest up.
                    if (keyCount > 0) {
                        key = keyQueue[0];
                        keyCount--;
                        System.arraycopy(keyQueue, 1, keyQueue, 0, keyCount);
                    } else {
                        key = Integer.MAX_VALUE;
                    }
                }
                // Integer.MAX_VALUE means the queue was empty, and 0 is ignored. Soft keys and
                // fire are not delivered as presses; they act when released instead.
                if (key != Integer.MAX_VALUE && key != 0) {
                    if (key != leftSoftKey && key != fireKey && key != rightSoftKey && stackSize > 0) {
                        screenStack[stackSize - 1].onKeyPressed(key);
                    }
                    // A press starts held-key timing: lastKeyTime is the reference point for the
                    // first repeat delay.
                    lastKeyTime = System.currentTimeMillis();
                    keyHeld = true;
                    lastActivityTime = System.currentTimeMillis();
                }
                synchronized (touchLock) {
                    if (touchCount > 0) {
                        key = touchQueue[0];
                        touchCount--;
                        System.arraycopy(touchQueue, 1, touchQueue, 0, touchCount);
                    } else {
                        key = Integer.MAX_VALUE;
                    }
                }
                // Releases are mapped as follows. The left and right soft keys send the commands
                // on top of their soft key stacks, fire sends the centre command, and every other
                // key is delivered as a plain release.
                if (key != Integer.MAX_VALUE && key != 0) {
                    if (key == leftSoftKey) {
                        if (stackSize > 0) {
                            screenStack[stackSize - 1].onCommand(touchLayout.peekValue());
                        }
                    } else if (key == rightSoftKey) {
                        if (stackSize > 0) {
                            screenStack[stackSize - 1].onCommand(touchLayout.peekJump());
                        }
                    } else if ((key == fireKey && key != GameScreen.KEY_NUM5 || canvas.getGameAction(key) == GameScreen.FIRE && key != GameScreen.KEY_NUM5)
                            && key != 97 && key != 106) {
                        if (stackSize > 0) {
                            screenStack[stackSize - 1].onCommand(touchLayout.peekFrame());
                        }
                    } else {
                        if (stackSize > 0) {
                            screenStack[stackSize - 1].onKeyReleased(key);
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                    keyHeld = false;
                    lastActivityTime = System.currentTimeMillis();
                }
                synchronized (commandLock) {
                    // A repeat is consumed once: commandPending being true means nothing new has
                    // arrived since the last read.
                    if (!commandPending) {
                        key = pendingCommand;
                        commandPending = true;
                    } else {
                        key = Integer.MAX_VALUE;
                    }
                }
                if (key != Integer.MAX_VALUE && key != 0) {
                    if (key != leftSoftKey && key != fireKey && key != rightSoftKey && stackSize > 0) {
                        screenStack[stackSize - 1].onKeyRepeated(key);
                    }
                    lastActivityTime = System.currentTimeMillis();
                }
                // readKeyStates returns the game keys currently held; a non-zero value while
                // keyHeld is set drives auto-repeat.
                key = canvas.readKeyStates();
                if (key != 0 && keyHeld) {
                    // The first repeat waits repeatRate ms after the press. After that, a held key
                    // fires every repeatDelay ms, or every repeatDelay/2 once more than
                    // repeatLimit ms have passed since repeating began. For example, rate 500,
                    // delay 200 and limit 3000 give events at about 700, 900, 1100 ms and, from
                    // about 3.5 s into the hold, every 100 ms.
                    if (firstRepeat) {
                        if (System.currentTimeMillis() - lastKeyTime > repeatRate) {
                            lastKeyTime = System.currentTimeMillis();
                            lastSlowTime = lastKeyTime;
                            firstRepeat = false;
                        }
                    } else {
                        long elapsed = System.currentTimeMillis() - lastKeyTime;
                        long elapsed2 = System.currentTimeMillis() - lastSlowTime;
                        if (elapsed2 > repeatLimit) {
                            if (elapsed > repeatDelay >> 1) {
                                lastKeyTime = System.currentTimeMillis();
                                if (stackSize > 0) {
                                    screenStack[stackSize - 1].onKeyHeld(key);
                                }
                            }
                        } else if (elapsed > repeatDelay) {
                            lastKeyTime = System.currentTimeMillis();
                            if (stackSize > 0) {
                                screenStack[stackSize - 1].onKeyHeld(key);
                            }
                        }
                    }
                    lastActivityTime = System.currentTimeMillis();
                }
                // A press inside the soft key panel rectangle becomes a soft key command and sets
                // inMapArea, which stops the following drags from being forwarded. A press
                // anywhere else goes to the top screen.
                if (pointerEnabled) {
                    int pointerTouchX = 0;
                    int pointerTouchY = 0;
                    boolean wasPending;
                    synchronized (motionLock) {
                        wasPending = pointerPending;
                        if (!wasPending) {
                            pointerTouchX = pointerX;
                            pointerTouchY = pointerY;
                            pointerPending = true;
                        }
                    }
                    if (!wasPending) {
                        MenuPanel touchPanelRect = touchLayout.getRenderer();
                        if (pointerTouchX >= touchPanelRect.left && pointerTouchX <= touchPanelRect.right
                                && pointerTouchY >= touchPanelRect.top && pointerTouchY <= touchPanelRect.bottom) {
                            inMapArea = true;
                            // In landscape the panel is split by y: at or below itemsTop gives the
                            // left command, between centerY and centerBottom the centre one, and
                            // up to lastRow the right one.
                            if (canvas.isLandscapeMode()) {
                                if (pointerTouchY >= touchPanelRect.itemsTop) {
                                    if (stackSize > 0) {
                                        screenStack[stackSize - 1].onCommand(touchLayout.peekValue());
                                    }
                                } else if (pointerTouchY >= touchPanelRect.centerY
                                        && pointerTouchY <= touchPanelRect.centerBottom) {
                                    if (stackSize > 0) {
                                        screenStack[stackSize - 1].onCommand(touchLayout.peekFrame());
                                    }
                                } else if (pointerTouchY <= touchPanelRect.lastRow && stackSize > 0) {
                                    screenStack[stackSize - 1].onCommand(touchLayout.peekJump());
                                }
                            } else if (pointerTouchX <= touchPanelRect.itemsBottom) {
                                if (stackSize > 0) {
                                    screenStack[stackSize - 1].onCommand(touchLayout.peekValue());
                                }
                            } else if (pointerTouchX >= touchPanelRect.leftColumnX
                                    && pointerTouchX <= touchPanelRect.rightX) {
                                if (stackSize > 0) {
                                    screenStack[stackSize - 1].onCommand(touchLayout.peekFrame());
                                }
                            } else if (pointerTouchX >= touchPanelRect.rightX && stackSize > 0) {
                                screenStack[stackSize - 1].onCommand(touchLayout.peekJump());
                            }
                        } else {
                            inMapArea = false;
                            if (stackSize > 0) {
                                screenStack[stackSize - 1].onPointerPressed(pointerTouchX, pointerTouchY);
                            }
                        }
                        lastActivityTime = System.currentTimeMillis();
                    }
                }
                if (pointerMotionEnabled) {
                    int dragTouchX = 0;
                    int dragTouchY = 0;
                    boolean dragWasPending;
                    synchronized (dragLock) {
                        dragWasPending = dragPending;
                        if (!dragWasPending) {
                            dragTouchX = dragX;
                            dragTouchY = dragY;
                            dragPending = true;
                        }
                    }
                    if (!dragWasPending) {
                        // Drags are dropped while the last press landed on the soft key panel.
                        if (!inMapArea && stackSize > 0) {
                            screenStack[stackSize - 1].onPointerDragged(dragTouchX, dragTouchY);
                        }
                        lastActivityTime = System.currentTimeMillis();
                    }
                }
                if (pointerEnabled) {
                    int releaseTouchX = 0;
                    int releaseTouchY = 0;
                    boolean releaseWasPending;
                    synchronized (releaseLock) {
                        releaseWasPending = releasePending;
                        if (!releaseWasPending) {
                            releaseTouchX = releaseX;
                            releaseTouchY = releaseY;
                            releasePending = true;
                        }
                    }
                    if (!releaseWasPending) {
                        if (stackSize > 0) {
                            screenStack[stackSize - 1].onPointerReleased(releaseTouchX, releaseTouchY);
                        }
                        lastActivityTime = System.currentTimeMillis();
                    }
                }
                if (errorPending) {
                    handlePendingError();
                }
                // Pause after ten idle minutes unless a scene is busy
                if (System.currentTimeMillis() - lastActivityTime > 600000L) {
                    synchronized (sceneLock) {
                        // A busy scene restarts the idle clock instead of pausing.
                        if (sceneBusy) {
                            lastActivityTime = System.currentTimeMillis();
                        } else {
                            // pause runs on this thread while renderLock and sceneLock are held;
                            // the loop then returns instead of checking running again.
                            pause();
                            return;
                        }
                    }
                }
                // The map screen gets a per-pass update only while it is the top screen.
                if (stackSize > 0 && screenStack[stackSize - 1] == mapScreen) {
                    ((MapScreen) screenStack[stackSize - 1]).update();
                }
                if (messageBox.updateFlag == 2) {
                    key = messageBox.getState();
                    if (key != 0) {
                        // State 5 clears the player at once; any other non-zero state steps to the
                        // next frame every 500 ms.
                        if (key == 5) {
                            messageBox.clearState(0);
                            messageBox.setDirty(true);
                        } else if (System.currentTimeMillis() - messageBox.getLastChangeTime() > 500L) {
                            messageBox.advanceFrame();
                            messageBox.setDirty(true);
                        }
                    }
                    // The player is redrawn and the canvas flushed only when something marked it
                    // dirty.
                    if (messageBox.isDirty()) {
                        messageBox.setDirty(false);
                        messageBox.closeOrUpdate();
                        canvas.flushRegion(1);
                    }
                }
                long currentMillis = System.currentTimeMillis();
                // Every 30 seconds the map is asked to redraw.
                if (currentMillis - lastRefreshTime > 30000L) {
                    mapScreen.requestRedraw();
                    lastRefreshTime = System.currentTimeMillis();
                }
                boolean recentActivity;
                long lastActivity;
                synchronized (activityLock) {
                    recentActivity = userActive;
                    lastActivity = lastTouchTime;
                }
                // The ad check needs some input to have been seen, then 5 s without input before
                // the first ad, or 5 minutes once an ad has been shown. For example, adCount 0
                // with the last input 6 s ago qualifies, while adCount 1 needs more than 300 s.
                if (recentActivity && (adCount == 0 && currentMillis - lastActivity > 5000L
                        || adCount > 0 && currentMillis - lastActivity > 300000L)) {
                    // Device settings are saved once, at the first qualifying ad check.
                    if (!saveDone) {
                        saveDone = true;
                        saveDeviceSettings();
                    }
                    boolean noEvents = false;
                    // No ad is tried while key presses are queued or the canvas is changing size.
                    synchronized (keyLock) {
                        if (keyCount == 0) {
                            noEvents = true;
                        }
                    }
                    if (noEvents && !canvas.isSizeChanging()) {
                        maybeShowAd();
                    }
                    // lastTouchTime moves forward, so the next check waits a full interval again
                    // whether or not an ad appeared.
                    synchronized (activityLock) {
                        lastTouchTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Adds a key press to the queue.
     *
     * @param keyCode The key code.
     */
    public final void queueKeyPressed(int keyCode) {
        // Called from the platform event thread. Up to four presses are held; when the queue is
        // full the oldest is dropped and the new one goes last, so with A B C D queued, pressing E
        // leaves B C D E.
        synchronized (keyLock) {
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = keyCode;
            } else {
                System.arraycopy(keyQueue, 1, keyQueue, 0, keyQueue.length - 1);
                keyQueue[keyCount - 1] = keyCode;
            }
        }
    }

    /**
     * Sets the repeated key.
     *
     * @param keyCode The key code.
     */
    public final void queueKeyRepeated(int keyCode) {
        synchronized (commandLock) {
            // Only the newest repeat is kept, and clearing commandPending marks it unread for
            // mainLoop.
            pendingCommand = keyCode;
            commandPending = false;
        }
    }

    /**
     * Adds a key release to the queue.
     *
     * @param code The key code.
     */
    public final void queueKeyReleased(int code) {
        synchronized (touchLock) {
            // Same four-slot, drop-oldest queue as queueKeyPressed, but for releases.
            if (touchCount < touchQueue.length) {
                touchQueue[touchCount++] = code;
            } else {
                System.arraycopy(touchQueue, 1, touchQueue, 0, touchQueue.length - 1);
                touchQueue[touchCount - 1] = code;
            }
        }
    }

    /**
     * Stores the pointer press coordinates.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    public final void queuePointerPressed(int x, int y) {
        synchronized (motionLock) {
            // A newer press overwrites an unread one; clearing pointerPending marks it for the
            // next loop pass.
            pointerX = x;
            pointerY = y;
            pointerPending = false;
        }
    }

    /**
     * Stores the drag coordinates.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    public final void queuePointerDragged(int x, int y) {
        synchronized (dragLock) {
            // A newer drag overwrites an unread one; clearing dragPending marks it for the next
            // loop pass.
            dragX = x;
            dragY = y;
            dragPending = false;
        }
    }

    /**
     * Stores the release coordinates.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    public final void queuePointerReleased(int x, int y) {
        synchronized (releaseLock) {
            // A newer release overwrites an unread one; clearing releasePending marks it for the
            // next loop pass.
            releaseX = x;
            releaseY = y;
            releasePending = false;
        }
    }

    /**
     * Dispatches a command.
     *
     * @param command the command id
     */
    public final void handleCommand(int command) {
        canvas.readKeyStates();
        canvas.readKeyStates();
        // Most commands push a new screen, replace the top screen so that closing the new one
        // returns below it, or pop and then act. Cases that break instead of returning end the
        // method the same way.
        switch (command) {
            case 1: {
                // Opens a service screen over the current screen, showing the current view's main
                // menu.
                ServiceScreen serviceScreen = new ServiceScreen(this, canvas);
                serviceScreen.setPage(getCurrentView().getMainMenu());
                serviceScreen.init();
                pushScreen(serviceScreen);
                return;
            }
            case 3:
                popScreen();
                return;
            case 5:
                popScreen();
                mapScreen.zoomIn(1);
                return;
            case 6:
                popScreen();
                mapScreen.zoomOut(1);
                return;
            case 7:
                popScreen();
                mapScreen.centerOnGps();
                return;
            case 11: {
                // From here on, most new screens replace the top screen instead of stacking on it,
                // so closing them skips the screen that issued the command.
                HelpScreen helpScreen = new HelpScreen(this, canvas);
                helpScreen.init();
                replaceScreen(helpScreen);
                return;
            }
            case 14:
                abortNetworkRequest();
                return;
            case 15:
                popScreen();
                showPremiumAd();
                return;
            case 16:
                popScreen();
                mapScreen.resetPosition();
                return;
            case 18: {
                ComposeScreen composeScreen = new ComposeScreen(this, canvas);
                composeScreen.messageType = 1;
                composeScreen.init();
                replaceScreen(composeScreen);
                return;
            }
            case 24:
                // Dismisses the error dialog. errorState and any pending flag are cleared under
                // the lock so the same error is not shown again. With exitOnBack set, the screen
                // below is popped as well.
                synchronized (errorLock) {
                    if (errorState == 1) {
                        errorState = 0;
                        errorPending = false;
                    }
                }
                if (exitOnBack) {
                    exitOnBack = false;
                    popTwoScreens();
                    return;
                }
                popScreen();
                return;
            case 25: {
                GeoSearchScreen searchScreen = new GeoSearchScreen(this, canvas, networkLink);
                searchScreen.mode = 1;
                searchScreen.init();
                replaceScreen(searchScreen);
                return;
            }
            case 27: {
                AboutScreen about = new AboutScreen(this, canvas);
                about.init();
                replaceScreen(about);
                return;
            }
            case 28: {
                TermsScreen terms = new TermsScreen(this, canvas);
                terms.init();
                replaceScreen(terms);
                return;
            }
            case 29: {
                FavouriteEditScreen editScreen = new FavouriteEditScreen(this, canvas, settingsStore);
                editScreen.mode = 3;
                editScreen.action = 0;
                editScreen.init();
                replaceScreen(editScreen);
                return;
            }
            case 30: {
                PageView pageView = new PageView(this, canvas);
                pageView.setPages(views);
                pageView.setPageIndex(viewIndex);
                pageView.init();
                replaceScreen(pageView);
                return;
            }
            case 31:
            // 31 and 69 open the same account form in mode 1.
            case 69: {
                AccountFormScreen form = new AccountFormScreen(this, canvas);
                form.setMode(1);
                form.init();
                replaceScreen(form);
                return;
            }
            case 32: {
                AccountFormScreen form = new AccountFormScreen(this, canvas);
                form.setMode(2);
                form.init();
                replaceScreen(form);
                return;
            }
            case 34: {
                FavouriteEditScreen editScreen = new FavouriteEditScreen(this, canvas, settingsStore);
                editScreen.mode = 1;
                editScreen.init();
                replaceScreen(editScreen);
                return;
            }
            case 38:
                return;
            case 40:
                // Social commands check sign-in first. When signed out, the top screen is replaced
                // with the connection dialog.
                if (permissions.isSignedIn()) {
                    InviteComposeScreen infoForm = new InviteComposeScreen(this, canvas);
                    infoForm.configure(1, null);
                    infoForm.init();
                    replaceScreen(infoForm);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 47:
                if (permissions.isSignedIn()) {
                    ProfileScreen profile = new ProfileScreen(this, canvas, networkLink);
                    profile.focusIndex = 5;
                    profile.mode = 1;
                    profile.pendingLoad = true;
                    profile.init();
                    replaceScreen(profile);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 48:
                if (permissions.isSignedIn()) {
                    popScreen();
                    mapScreen.startSearchAt(51);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 54:
                popScreen();
                // Opens an upgrade link built from the device id, then saves and exits through
                // openUrlAndExit. String concatenation runs left to right, so the trailing numbers
                // are appended as digits, not added.
                openUrlAndExit("http://vendor.example/pro/dl?upgrade&id=" + Clock.getDeviceId() + "&t=" + 26 + "&v=" + 2 + 2 + 2);
                return;
            case 55:
                popScreen();
                // Stops further type 5 messages from being shown and lets mainLoop poll the
                // network again.
                offlineRequested = true;
                messageSeen = false;
                return;
            case 58:
                replaceWithConnectionDialog(false, 2);
                return;
            case 61: {
                popScreen();
                MapView details = new MapView(this, canvas);
                details.init();
                pushScreen(details);
                return;
            }
            case 63:
                pushScreen(menuScreen);
                return;
            case 64:
                if (permissions.isSignedIn()) {
                    MessageComposer composer = new MessageComposer(this, canvas);
                    composer.setType(1);
                    composer.init();
                    replaceScreen(composer);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 75:
                // Shows a fixed donation notice. The last two setHighlight values are command ids
                // handled in this switch; here 24 closes the dialog.
                alertForm.setTitle("Support UNICEF".toCharArray());
                alertForm.setBody("<s2><p>Support UNICEF. Donate 20 kr. by sending the text message DONATE to 1231.</p><s2><p>The UNICEF mobil service is hosted by UNICEF Denmark, Sundkaj 9,1., 2100 KBH \u00d8, tel: 35 27 38 00. Costs: 20 kr. plus sms. Only danish phone numbers can use this service.</p><s2>".toCharArray());
                alertForm.setHighlight(0, 0, 24);
                alertForm.init();
                replaceScreen(alertForm);
                return;
            case 78:
                popScreen();
                // After the pop, the new top screen receives the command itself; 85, 107, 115 and
                // 150 follow the same pattern.
                screenStack[stackSize - 1].onCommand(78);
                return;
            case 79:
                popScreen();
                return;
            case 84:
                popScreen();
                mapScreen.clearRoute();
                return;
            case 85:
                popScreen();
                screenStack[stackSize - 1].onCommand(85);
                return;
            case 86:
                popScreen();
                mapScreen.resetCache();
                return;
            case 87:
                popScreen();
                // Confirmation before a full reset: command 89 deletes every record store and
                // exits, while command 3 only closes the dialog.
                alertForm.setTitle("Info".toCharArray());
                alertForm.setBody("<s2><p>All application settings will be reset completely! The application will exit subsequently.</p><s2>".toCharArray());
                alertForm.setHighlight(0, 89, 3);
                alertForm.init();
                pushScreen(alertForm);
                return;
            case 88: {
                SettingsScreen settings = new SettingsScreen(this, canvas);
                settings.init();
                replaceScreen(settings);
                return;
            }
            case 89:
                popScreen();
                deleteAllRecords();
                return;
            case 90: {
                AccountFormScreen form = new AccountFormScreen(this, canvas);
                form.setMode(4);
                form.init();
                replaceScreen(form);
                return;
            }
            case 91: {
                AccountFormScreen form = new AccountFormScreen(this, canvas);
                form.setMode(5);
                form.init();
                replaceScreen(form);
                return;
            }
            case 92:
            case 93:
                // 92 and 93 show the same configured dialog, entry 8 of the Config title and text
                // tables, with its height fitted to the text.
                alertForm.autoHeight = true;
                alertForm.setTitle(Config.dialogTitles[8]);
                alertForm.setBody(Config.dialogTexts[8]);
                alertForm.init();
                replaceScreen(alertForm);
                return;
            case 94: {
                NearbyScreen nearby = new NearbyScreen(this, canvas, networkLink);
                nearby.init();
                replaceScreen(nearby);
                return;
            }
            case 95:
                tracker.startTracking();
                popScreen();
                return;
            case 96:
                tracker.stopTracking();
                popScreen();
                return;
            case 97:
                popScreen();
                disableOffline(false);
                return;
            case 98:
                popScreen();
                return;
            case 99:
                mapScreen.stopGps(true);
                return;
            case 103:
                if (permissions.isSignedIn()) {
                    LocationSettingsScreen locationSettings = new LocationSettingsScreen(this, canvas);
                    locationSettings.init();
                    replaceScreen(locationSettings);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 104:
                if (permissions.isSignedIn()) {
                    FriendsScreen friends = new FriendsScreen(this, canvas);
                    friends.mode = 1;
                    friends.init();
                    friends.needsRefresh = true;
                    // When options are stored, the friends list opens with its pending requests
                    // shown.
                    if (getSettingsStore().options.length > 0) {
                        friends.showPendingRequests = true;
                    }
                    replaceScreen(friends);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 106: {
                // Opens the screen that matches the type of the object selected on the map.
                // PoiItem categories 200 and 201 open the editor in modes 9 and 10 with a load on
                // show; any other category uses mode 1.
                Object selected = getMapScreen().selectedObject;
                if (selected instanceof PoiItem) {
                    PoiEditor editor = new PoiEditor(this, canvas);
                    PoiItem label = (PoiItem) selected;
                    if (label.category == 200) {
                        editor.mode = 9;
                        editor.pendingLoad = true;
                    } else if (label.category == 201) {
                        editor.mode = 10;
                        editor.pendingLoad = true;
                    } else {
                        editor.mode = 1;
                    }
                    editor.target = label;
                    editor.init();
                    replaceScreen(editor);
                    return;
                }
                if (selected instanceof ProjectData) {
                    PlaceScreen placeScreen = new PlaceScreen(this, canvas, networkLink);
                    placeScreen.mode = 2;
                    placeScreen.place = (ProjectData) selected;
                    placeScreen.selectedIndex = 0;
                    placeScreen.returnIndex = 0;
                    placeScreen.init();
                    replaceScreen(placeScreen);
                    return;
                }
                if (selected instanceof SessionInfo) {
                    // A session linked to a project (extra > 0) opens that project's place screen.
                    // It uses the cached project with the same total, or a stub built from the
                    // session fields that loads when shown. Otherwise the session's profile opens.
                    SessionInfo session = (SessionInfo) selected;
                    if (session.extra > 0) {
                        ProjectData[] projects = tileCache.projects;
                        boolean found = false;
                        if (projects != null) {
                            for (int i = 0; i < projects.length; i++) {
                                if (projects[i].total == session.extra) {
                                    PlaceScreen placeScreen = new PlaceScreen(this, canvas, networkLink);
                                    placeScreen.mode = 8;
                                    placeScreen.place = projects[i];
                                    placeScreen.selectedIndex = 0;
                                    selectedItem = 1;
                                    placeScreen.returnIndex = selectedItem;
                                    placeScreen.init();
                                    replaceScreen(placeScreen);
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            PlaceScreen placeScreen = new PlaceScreen(this, canvas, networkLink);
                            placeScreen.mode = 8;
                            ProjectData place = new ProjectData();
                            place.total = session.extra;
                            place.title = session.label;
                            place.mode = session.level;
                            place.version = session.start;
                            place.count = session.end;
                            placeScreen.place = place;
                            placeScreen.selectedIndex = 0;
                            selectedItem = 1;
                            placeScreen.returnIndex = selectedItem;
                            placeScreen.loadOnShow = true;
                            placeScreen.init();
                            replaceScreen(placeScreen);
                        }
                        break;
                    }
                    ProfileScreen profile = new ProfileScreen(this, canvas, networkLink);
                    profile.mode = 3;
                    profile.location = session;
                    profile.init();
                    replaceScreen(profile);
                    return;
                }
                if (selected instanceof Favourite) {
                    alertForm.autoHeight = true;
                    Favourite favourite = (Favourite) selected;
                    alertForm.setTitle("Details".toCharArray());
                    alertForm.setBody(("<s2><ul>Name:<s4><ji>" + String.valueOf(favourite.name) + "</ji></ul><br>"
                            + "<s2><ul>Type:<s4><ji>Favourite</ji></ul><br><s2>").toCharArray());
                    alertForm.init();
                    replaceScreen(alertForm);
                    return;
                }
                break;
            }
            case 107:
                popScreen();
                screenStack[stackSize - 1].onCommand(107);
                return;
            case 108:
                openPendingAction();
                return;
            case 109:
                clearPendingAction();
                popScreen();
                return;
            case 111:
                // Sent to the screen below the top without popping anything.
                screenStack[stackSize - 2].onCommand(111);
                return;
            case 113: {
                NearbyPlacesScreen places = new NearbyPlacesScreen(this, canvas, networkLink);
                places.mode = 1;
                places.selection = 1;
                places.pageIndex = pendingEnd;
                places.init();
                replaceScreen(places);
                return;
            }
            case 115:
                popScreen();
                screenStack[stackSize - 1].onCommand(115);
                return;
            case 116: {
                // Resets the ad player session and, when the screen below is an account form, asks
                // it for the password.
                messageBox.resetSession();
                EventAdapter previous = getPreviousScreen();
                if (previous instanceof AccountFormScreen) {
                    ((AccountFormScreen) previous).requestPassword();
                    return;
                }
                break;
            }
            case 117: {
                AccountFormScreen form = new AccountFormScreen(this, canvas);
                form.setMode(3);
                form.init();
                replaceScreen(form);
                return;
            }
            case 119:
                if (permissions.isSignedIn()) {
                    FriendRequestScreen requests = new FriendRequestScreen(this, canvas);
                    requests.mode = 1;
                    if (getSettingsStore().options.length > 0) {
                        requests.selectedIndex = 1;
                    }
                    requests.init();
                    replaceScreen(requests);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 120:
            case 206:
                if (permissions.isSignedIn()) {
                    MessageListScreen messages = new MessageListScreen(this, canvas);
                    messages.init();
                    replaceScreen(messages);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 121:
                if (permissions.isSignedIn()) {
                    MessageScreen2 messageScreen = new MessageScreen2(this, canvas);
                    messageScreen.init();
                    replaceScreen(messageScreen);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 139: {
                EventAdapter previous = getPreviousScreen();
                if (previous instanceof RecipientPicker) {
                    ((RecipientPicker) previous).proceed();
                    return;
                }
                break;
            }
            case 140:
                return;
            case 148:
                tracker.showTrack();
                return;
            case 149:
                tracker.clearTrack();
                popScreen();
                return;
            case 150:
                popScreen();
                screenStack[stackSize - 1].onCommand(150);
                return;
            case 151:
                popScreen();
                return;
            case 152:
                if (permissions.isSignedIn()) {
                    PoiEditor editor = new PoiEditor(this, canvas);
                    editor.mode = 2;
                    editor.init();
                    replaceScreen(editor);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 153: {
                popTwoScreens();
                EventAdapter top = getTopScreen();
                if (top instanceof PoiEditor) {
                    ((PoiEditor) top).reload();
                    return;
                }
                break;
            }
            case 155:
                clearPendingAction();
                // Goes back three levels when more than three screens exist, two with exactly
                // three, and otherwise one. clearPendingAction runs first so the revealed screens
                // see no pending action.
                if (stackSize > 3) {
                    popThreeScreens();
                    return;
                }
                if (stackSize == 3) {
                    popTwoScreens();
                    return;
                }
                popScreen();
                return;
            case 160: {
                TrackerScreen trackerScreen = new TrackerScreen(this, canvas);
                trackerScreen.init();
                replaceScreen(trackerScreen);
                return;
            }
            case 161:
                popScreen();
                return;
            case 162: {
                NearbyScreen nearby = new NearbyScreen(this, canvas, networkLink);
                nearby.mode = 7;
                nearby.init();
                replaceScreen(nearby);
                return;
            }
            case 163:
            case 201: {
                // Opens a fresh place list. The shared paging fields are reset and copied into the
                // screen, so later rebuilds in command 181 start from the same values.
                PlaceScreen placeScreen = new PlaceScreen(this, canvas, networkLink);
                placeScreen.mode = 1;
                selectedItem = 1;
                pendingStart = -1;
                pendingEnd = 0;
                pendingLevel = 0;
                pendingFlags = 0;
                pendingMode = 1;
                placeScreen.returnIndex = selectedIndex;
                placeScreen.selectedIndex = selectedItem;
                placeScreen.moreIndex = pendingStart;
                placeScreen.page = pendingEnd;
                placeScreen.previousIndex = pendingLevel;
                placeScreen.addPlaceIndex = pendingFlags;
                placeScreen.refreshIndex = pendingMode;
                placeScreen.init();
                placeScreen.loadOnShow = true;
                replaceScreen(placeScreen);
                return;
            }
            case 165: {
                FeedbackForm poiScreen = new FeedbackForm(this, canvas);
                poiScreen.init();
                replaceScreen(poiScreen);
                return;
            }
            case 171: {
                ComposeScreen composeScreen = new ComposeScreen(this, canvas);
                composeScreen.messageType = 2;
                composeScreen.init();
                replaceScreen(composeScreen);
                return;
            }
            case 181: {
                // Rebuilds the screen below the top from its saved state and replaces both with
                // it, so the top dialog and the stale copy disappear together. If the screen below
                // is none of the listed types, nothing more happens.
                messageBox.resetSession();
                EventAdapter previous = getPreviousScreen();
                if (previous instanceof FriendsScreen) {
                    FriendsScreen friends = new FriendsScreen(this, canvas);
                    friends.mode = 1;
                    friends.selectedIndex = ((FriendsScreen) previous).savedSelection - 1;
                    friends.init();
                    replaceTwoScreens(friends);
                    return;
                }
                if (previous instanceof FriendRequestScreen) {
                    FriendRequestScreen requests = new FriendRequestScreen(this, canvas);
                    requests.mode = 1;
                    if (getSettingsStore().options.length > 0) {
                        requests.selectedIndex = 1;
                    }
                    requests.init();
                    requests.replyPending = ((FriendRequestScreen) previous).replyPending;
                    replaceTwoScreens(requests);
                    return;
                }
                if (previous instanceof NearbyPlacesScreen) {
                    PlaceScreen placeScreen = new PlaceScreen(this, canvas, networkLink);
                    placeScreen.mode = 2;
                    placeScreen.place = ((NearbyPlacesScreen) previous).currentPlace;
                    placeScreen.selectedIndex = ((NearbyPlacesScreen) previous).pageMode;
                    placeScreen.returnIndex = 1;
                    placeScreen.init();
                    replaceTwoScreens(placeScreen);
                    return;
                }
                if (previous instanceof PoiEditor) {
                    if (getThirdScreen() instanceof PlaceScreen) {
                        PlaceScreen placeScreen = new PlaceScreen(this, canvas, networkLink);
                        placeScreen.mode = 1;
                        // The selection moves back by one before the place screen two levels down
                        // is rebuilt in place of three screens.
                        selectedItem--;
                        placeScreen.returnIndex = selectedIndex;
                        placeScreen.selectedIndex = selectedItem;
                        placeScreen.moreIndex = pendingStart;
                        placeScreen.page = pendingEnd;
                        placeScreen.previousIndex = pendingLevel;
                        placeScreen.addPlaceIndex = pendingFlags;
                        placeScreen.refreshIndex = pendingMode;
                        placeScreen.init();
                        replaceThreeScreens(placeScreen);
                    }
                    return;
                }
                if (previous instanceof PhotoScreen) {
                    PhotoScreen oldPhoto = (PhotoScreen) previous;
                    PhotoScreen photo = new PhotoScreen(this, canvas, networkLink);
                    photo.mode = 1;
                    photo.pictureSet = oldPhoto.pictureSet;
                    photo.ownerId = oldPhoto.ownerId;
                    photo.image = oldPhoto.image;
                    // The image moves to the new photo screen and the old screen's reference is
                    // cleared, so only one screen holds it.
                    oldPhoto.image = null;
                    photo.pictureData = oldPhoto.pictureData;
                    photo.slot = oldPhoto.slot;
                    photo.pictureIndex = oldPhoto.pictureIndex;
                    photo.pageIndex = pendingEnd;
                    photo.photoData = oldPhoto.photoData;
                    photo.init();
                    replaceTwoScreens(photo);
                    return;
                }
                break;
            }
            case 183: {
                FriendRequestScreen requests = new FriendRequestScreen(this, canvas);
                requests.mode = 1;
                if (getSettingsStore().options.length > 0) {
                    requests.selectedIndex = 1;
                }
                requests.init();
                replaceScreen(requests);
                return;
            }
            case 184:
                popScreen();
                return;
            case 189:
                if (permissions.isSignedIn()) {
                    FriendsScreen friends = new FriendsScreen(this, canvas);
                    friends.mode = 3;
                    friends.init();
                    replaceScreen(friends);
                    return;
                }
                showConnectionDialog(false);
                return;
            case 194: {
                NearbyScreen nearby = new NearbyScreen(this, canvas, networkLink);
                nearby.mode = 1;
                nearby.init();
                replaceScreen(nearby);
                return;
            }
            case 196:
                showPremiumOnly();
                return;
            case 197:
                popScreen();
                return;
            case 198:
                popScreen();
                openStoreAndExit();
                return;
            case 203:
                popScreen();
                saveAndExit();
                return;
            case 205: {
                AreaSaveScreen contacts = new AreaSaveScreen(this, canvas);
                contacts.init();
                replaceScreen(contacts);
                return;
            }
            default:
                // Any other positive command goes to the screen below the top, if one exists.
                if (command > 0 && stackSize - 2 >= 0) {
                    screenStack[stackSize - 2].onCommand(command);
                }
                break;
        }
    }

    /**
     * Pushes a screen onto the stack and shows it.
     */
    public final void pushScreen(EventAdapter display) {
        // The previous top is hidden but kept on the stack. The stack array has seven slots.
        if (stackSize > 0) {
            screenStack[stackSize - 1].hide();
        }
        screenStack[stackSize++] = display;
        display.show();
    }

    /**
     * Closes the current form.
     */
    public final void popScreen() {
        // Removing the only remaining screen leaves the stack empty, with nothing shown.
        if (stackSize > 1) {
            stackSize--;
            screenStack[stackSize].hide();
            screenStack[stackSize] = null;
            screenStack[stackSize - 1].show();
        } else if (stackSize == 1) {
            stackSize--;
            screenStack[stackSize].hide();
            screenStack[stackSize] = null;
        }
    }

    /**
     * Replaces the top form with the given one.
     */
    public final void replaceScreen(EventAdapter display) {
        // The screen below is invalidated but not shown again. Only the new screen gets show().
        // With zero or one screen on the stack, nothing is removed and the new screen is pushed on
        // top; a single screen is hidden first, as pushScreen does.
        if (stackSize > 1) {
            stackSize--;
            screenStack[stackSize].hide();
            screenStack[stackSize] = null;
            screenStack[stackSize - 1].invalidate(false);
        } else if (stackSize == 1) {
            screenStack[0].hide();
        }
        screenStack[stackSize++] = display;
        display.show();
    }

    /**
     * Replaces the top two forms with the given one.
     */
    public final void replaceTwoScreens(EventAdapter display) {
        exitOnBack = false;
        // The second screen is invalidated and dropped from the count without hide; the new screen
        // takes its slot. For example, [A,B,C] becomes [A,new]. With one or no screen, the new one
        // is simply added on top.
        if (stackSize > 1) {
            stackSize--;
            screenStack[stackSize].hide();
            screenStack[stackSize] = null;
            screenStack[stackSize - 1].invalidate(false);
            stackSize--;
        }
        screenStack[stackSize++] = display;
        display.show();
    }

    /**
     * Replaces the top three forms with the given one.
     *
     * @param selectedScreen the selected screen
     */
    private void replaceThreeScreens(EventAdapter selectedScreen) {
        exitOnBack = false;
        // For example, [A,B,C,D] becomes [A,new]: D is hidden, C is invalidated, and C and B are
        // dropped without hide.
        if (stackSize > 1) {
            stackSize--;
            screenStack[stackSize].hide();
            screenStack[stackSize] = null;
            screenStack[stackSize - 1].invalidate(false);
            stackSize -= 2;
        }
        screenStack[stackSize++] = selectedScreen;
        selectedScreen.show();
    }

    /**
     * Closes the current and the previous form.
     */
    public final void popTwoScreens() {
        exitOnBack = false;
        // Acts only with more than two screens. [A,B,C] becomes [A] and A is shown; B is dropped
        // without hide.
        if (stackSize > 2) {
            stackSize--;
            screenStack[stackSize].hide();
            screenStack[stackSize] = null;
            stackSize--;
            screenStack[stackSize - 1].show();
        }
    }

    /**
     * Closes the top three forms.
     */
    private void popThreeScreens() {
        exitOnBack = false;
        // Acts only with more than three screens. [A,B,C,D] becomes [A]; only D is hidden, and A
        // is shown.
        if (stackSize > 3) {
            stackSize--;
            screenStack[stackSize].hide();
            screenStack[stackSize] = null;
            stackSize -= 2;
            screenStack[stackSize - 1].show();
        }
    }

    public final MenuScreen getMenuScreen() {
        return menuScreen;
    }

    public final HelpForm getHelpForm() {
        return aboutScreen;
    }

    /**
     * Returns the alert screen.
     */
    public final MessageScreen getMessageScreen() {
        return alertForm;
    }

    public final OptionListForm getOptionListForm() {
        return infoScreen;
    }

    /**
     * Returns the tracking controller.
     */
    public final TrackController getTrackController() {
        return tracker;
    }

    /**
     * Updates the menus from the current view.
     */
    public final void updateViewMenus() {
        // Both menus are rebuilt from the view at viewIndex, so this must follow any change of
        // viewIndex.
        menuScreen.setMenu(getCurrentView().getMainMenu());
        infoScreen.setOptionList(getCurrentView().getSubMenu());
        infoScreen.init();
    }

    /**
     * Returns the soft key layout.
     */
    public final ScriptStack getScriptStack() {
        return touchLayout;
    }

    public final AdPlayer getAdPlayer() {
        return messageBox;
    }

    /**
     * Returns the ad fetcher.
     */
    public final AdFetcher getAdFetcher() {
        return updateWorker;
    }

    /**
     * Returns the current view.
     */
    public final ServiceTemplate getCurrentView() {
        return views[viewIndex];
    }

    public final MapScreen getMapScreen() {
        return mapScreen;
    }

    public final DataLoader getDataLoader() {
        return dataSync;
    }

    public final LoadController getLoadController() {
        return networkLink;
    }

    public final RecordStoreHelper getRecordStoreHelper() {
        return settingsStore;
    }

    public final SettingsStore getSettingsStore() {
        return tileCache;
    }

    public final AccountClient getAccountClient() {
        return permissions;
    }

    public final SmsController getSmsController() {
        return loginScreen;
    }

    public final IdleTimer getIdleTimer() {
        return idleTimer;
    }

    public final GpsSource getLocationService() {
        return gpsManager;
    }

    /**
     * Sends a request and remembers its listener.
     */
    public final void sendRequest(SelectionListener listener, byte[] data, String path) {
        // The timestamp starts the 120-second busy limit checked in mainLoop. The listener is
        // replaced, so only one request listener exists at a time.
        lastMessageTime = System.currentTimeMillis();
        this.networkListener = listener;
        networkLink.startFetch(data, path);
    }

    /**
     * Dispatches parsed server responses.
     */
    private void dispatchMessage(byte type, byte[] data) {
        // Runs on the main-loop thread with the type returned by takeChunk. Screen-specific
        // replies go to the screen at stackSize-2, the one under the top, and only when it has the
        // expected type; otherwise they are dropped. Any exception is swallowed.
        try {
            switch (type) {
                case 3:
                    mapScreen.loadTiles(data);
                    break;
                case 4: {
                    DataInputStream stream = null;
                    try {
                        stream = new DataInputStream(new ByteArrayInputStream(data));
                        int version = stream.readInt();
                        // the title is read but not shown
                        stream.readUTF();
                        // The message is shown only if its version is at least messageVersion,
                        // which then becomes version+1. Showing version 7 sets it to 8, so a
                        // second copy of 7 is skipped.
                        if (version >= messageVersion) {
                            messageVersion = version + 1;
                            messageBox.finishSession();
                            alertForm.setTitle("Info".toCharArray());
                            alertForm.setBody(("<s2><p>" + stream.readUTF() + "</p><s2>").toCharArray());
                            alertForm.init();
                            pushScreen(alertForm);
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                    return;
                }
                case 5:
                    // A read failure leaves kind 0 and empty text, and the dialog still appears.
                    // Kind 2 offers only command 54; other kinds also offer 55.
                    if (!offlineRequested) {
                        messageSeen = true;
                        messageBox.finishSession();
                        byte kind = 0;
                        String text = "";
                        DataInputStream stream = null;
                        try {
                            stream = new DataInputStream(new ByteArrayInputStream(data));
                            kind = stream.readByte();
                            text = stream.readUTF();
                        } catch (Exception e) {
                        } finally {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (Exception e) {
                            }
                        }
                        alertForm.setTitle("Info".toCharArray());
                        alertForm.setBody(text.toCharArray());
                        if (kind == 2) {
                            alertForm.setHighlight(0, 54, 0);
                        } else {
                            alertForm.setHighlight(0, 54, 55);
                        }
                        alertForm.init();
                        pushScreen(alertForm);
                        break;
                    }
                    return;
                case 6: {
                    // Delivered only when the screen under the top is a GeoSearchScreen.
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof GeoSearchScreen) {
                        ((GeoSearchScreen) screen).onResponse(data);
                    }
                    break;
                }
                case 7:
                    dataSync.handleCounter(data);
                    break;
                case 8:
                    dataSync.handleDeleteResult(data);
                    break;
                case 9:
                    dataSync.onLocationSent();
                    break;
                case 11:
                    dataSync.handleConnections(data);
                    break;
                case 12:
                    dataSync.onMessageSent();
                    break;
                case 13:
                    permissions.onUserNameChecked(data);
                    break;
                case 14:
                    permissions.onRegistrationStarted(data);
                    break;
                case 15:
                    permissions.onAccountUpdated(data);
                    break;
                case 16:
                    permissions.onAccountDeleted(data);
                    break;
                case 17:
                    permissions.onSignIn(data);
                    break;
                case 18:
                    permissions.onSignOut(data);
                    break;
                case 19:
                    permissions.onPasswordResetRequested(data);
                    break;
                case 26:
                case 27:
                    dataSync.refresh();
                    break;
                case 28:
                    dataSync.handleListUpdate(data);
                    break;
                case 29:
                    dataSync.handleReply(data);
                    break;
                case 30:
                    dataSync.handleUpdate(data);
                    break;
                case 31: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof NearbyScreen) {
                        ((NearbyScreen) screen).onResponse(data);
                    }
                    break;
                }
                case 33: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof NearbyScreen) {
                        ((NearbyScreen) screen).onDetailResponse(data);
                    }
                    break;
                }
                case 36:
                    dataSync.handleMessages(data);
                    break;
                case 38:
                    dataSync.onSettingsSent();
                    break;
                case 39:
                    dataSync.handleFullUpdate(data);
                    break;
                case 40:
                    permissions.onAccountCreated(data);
                    break;
                case 41:
                    mapScreen.clearTiles();
                    break;
                case 42: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onResponse(data);
                    }
                    break;
                }
                case 43: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PlaceScreen) {
                        ((PlaceScreen) screen).onResponse(data);
                    } else if (screen instanceof NearbyPlacesScreen) {
                        ((NearbyPlacesScreen) screen).onResponse(data);
                    }
                    break;
                }
                case 44: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof FeedbackForm) {
                        ((FeedbackForm) screen).proceed();
                    }
                    break;
                }
                case 45: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof ProfileScreen) {
                        ((ProfileScreen) screen).onProfileResponse(data);
                    }
                    break;
                }
                case 46: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof ProfileScreen) {
                        ((ProfileScreen) screen).onSaveResponse(data);
                    }
                    break;
                }
                case 47: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PlaceScreen) {
                        ((PlaceScreen) screen).onDetailResponse(data);
                    }
                    break;
                }
                case 48: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PlaceScreen) {
                        ((PlaceScreen) screen).onItemResponse(data);
                    }
                    break;
                }
                case 49: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PlaceScreen) {
                        ((PlaceScreen) screen).onStatusResponse(data);
                    }
                    break;
                }
                case 50: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PhotoScreen) {
                        ((PhotoScreen) screen).parsePictureList(data);
                    }
                    break;
                }
                case 51: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof MessageComposer) {
                        ((MessageComposer) screen).addComment();
                    }
                    break;
                }
                case 52: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onStatusResponse(data);
                    }
                    break;
                }
                case 53: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof MessageComposer) {
                        ((MessageComposer) screen).addEvent();
                    }
                    break;
                }
                case 54: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PhotoScreen) {
                        ((PhotoScreen) screen).onPictureSaved(data);
                    }
                    break;
                }
                case 55: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof NearbyPlacesScreen) {
                        ((NearbyPlacesScreen) screen).proceed();
                    }
                    break;
                }
                case 56: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onListResponse(data);
                    }
                    break;
                }
                case 58: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onUpdateResponse(data);
                    }
                    break;
                }
                case 59: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onSaveResponse(data);
                    }
                    break;
                }
                case 60: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onDetailResponse(data);
                    }
                    break;
                }
                case 61: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onItemResponse(data);
                    }
                    break;
                }
                case 62:
                    dataSync.handleLocationReply(data);
                    break;
                case 63: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof ProfileScreen) {
                        ((ProfileScreen) screen).onDescriptionResponse(data);
                    }
                    break;
                }
                case 64: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PhotoScreen) {
                        ((PhotoScreen) screen).onImageLoaded(data);
                    }
                    break;
                }
                case 65: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PlaceScreen) {
                        ((PlaceScreen) screen).onListResponse(data);
                    }
                    break;
                }
                case 66: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof NearbyScreen) {
                        ((NearbyScreen) screen).onListResponse(data);
                    }
                    break;
                }
                case 67: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof NearbyScreen) {
                        ((NearbyScreen) screen).onStatusResponse(data);
                    }
                    break;
                }
                case 68: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof NearbyScreen) {
                        ((NearbyScreen) screen).onItemResponse(data);
                    }
                    break;
                }
                case 69: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onChangeResponse(data);
                    }
                    break;
                }
                case 70: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PoiEditor) {
                        ((PoiEditor) screen).onInfoResponse(data);
                    }
                    break;
                }
                case 71: {
                    DataInputStream stream = null;
                    try {
                        stream = new DataInputStream(new ByteArrayInputStream(data));
                        // The map version is read as an unsigned byte, so 0xFF becomes 255 rather
                        // than -1. The current request is then aborted, the player session
                        // finished and the map cache reset.
                        Clock.setMapVersion(stream.readByte() & 0xff);
                        mapScreen.saveVersion();
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                    abortRequest();
                    messageBox.finishSession();
                    mapScreen.resetCache();
                    break;
                }
                case 72: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof PhotoScreen) {
                        ((PhotoScreen) screen).onImageReceived(data);
                    }
                    break;
                }
                case 73: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof AreaSaveScreen) {
                        ((AreaSaveScreen) screen).onMapData(data);
                    }
                    break;
                }
                case 74: {
                    EventAdapter screen = screenStack[stackSize - 2];
                    if (screen instanceof AreaSaveScreen) {
                        ((AreaSaveScreen) screen).onPoiData(data);
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the running network request.
     */
    private void abortNetworkRequest() {
        // exitRequested is cleared first, so the network listener always gets onCancel here. A
        // data listener is told onRefresh and then dropped.
        exitRequested = false;
        System.currentTimeMillis();
        networkLink.cancel();
        if (networkListener != null) {
            if (!exitRequested) {
                networkListener.onCancel();
            } else {
                networkListener.onSelect();
            }
        }
        if (dataListener != null) {
            dataListener.onRefresh();
            dataListener = null;
        }
    }

    /**
     * Records an error to be shown by the main loop.
     */
    public final void reportError(int code, String line1, String line2) {
        // Callable from any thread; handlePendingError shows the dialog later on the main loop. A
        // newer report overwrites one that has not been shown yet.
        synchronized (errorLock) {
            errorState = 1;
            errorCode = code;
            errorLine1 = line1;
            errorLine2 = line2;
            errorPending = true;
        }
    }

    /**
     * Saves the settings and the map, then exits.
     */
    private void saveAndExit() {
        try {
            // Shows a closing hint, then saves unless mapSaved is set, handling queued left soft
            // key and pointer input between the steps.
            messageBox.label = "Info".toCharArray();
            messageBox.setHint("<s2><p>Saving map and closing down...</p><s2>".toCharArray());
            messageBox.startSession();
            if (!mapSaved) {
                processPendingInput();
                saveSettings();
                processPendingInput();
                mapScreen.saveSettings();
                processPendingInput();
                mapScreen.saveFavourites();
                processPendingInput();
            }
            // Same cancel sequence as abortRequest. exitRequested is true, so the network listener
            // gets onSelect, and the data listener gets onRefresh.
            if (networkLink.getState() != LoadController.STATE_IDLE) {
                exitRequested = true;
                System.currentTimeMillis();
                networkLink.cancel();
                if (networkListener != null) {
                    if (!exitRequested) {
                        networkListener.onCancel();
                    } else {
                        networkListener.onSelect();
                    }
                }
                if (dataListener != null) {
                    dataListener.onRefresh();
                    dataListener = null;
                }
            }
            processPendingInput();
            // GPS stops last, just before the MIDlet is destroyed.
            mapScreen.stopGps(false);
            processPendingInput();
            midlet.destroyApp(true);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the latest GPS fix and status.
     */
    public final void onUpdate() {
        // Runs as the GPS listener. The position is copied only when a fix exists and status bit 2
        // is set; otherwise only the status changes and gpsFix keeps the last good fix. For
        // example, status 3 with a fix copies x, y and the third value, while status 1 does not.
        if (Clock.isGpsSupported()) {
            boolean fixed = gpsManager.hasFix();
            int status = gpsManager.takeFlags();
            if (!fixed || (status & 2) == 0) {
                synchronized (gpsLock) {
                    gpsStatus = status;
                }
                return;
            }
            // The fix is read into the buffer outside gpsLock and copied under it, so the lock is
            // held only for the copy.
            gpsManager.getPixelFix(gpsFixBuffer);
            synchronized (gpsLock) {
                gpsFix[0] = gpsFixBuffer[0];
                gpsFix[1] = gpsFixBuffer[1];
                gpsFix[2] = gpsFixBuffer[2];
                gpsStatus = status;
            }
        }
    }

    /**
     * The change flags go to the track recorder; the controller reads the source in onUpdate.
     */
    public final void onUpdateFlags(int flags) {
    }

    /**
     * Returns and clears the GPS status.
     */
    public final int takeGpsStatus() {
        // Read-and-clear: a second call with no update in between returns 0.
        if (Clock.isGpsSupported()) {
            int value;
            synchronized (gpsLock) {
                value = gpsStatus;
                gpsStatus = 0;
            }
            return value;
        }
        return 0;
    }

    /**
     * Returns whether GPS has a fix.
     */
    public final boolean hasGpsFix() {
        if (Clock.isGpsSupported()) {
            return gpsManager.hasFix();
        }
        return false;
    }

    /**
     * Copies the last GPS position.
     */
    public final void getGpsPosition(long[] data) {
        // The array needs at least two slots; without GPS support it is left unchanged. Before the
        // first accepted fix, both values are Long.MAX_VALUE.
        if (Clock.isGpsSupported()) {
            synchronized (gpsLock) {
                data[0] = gpsFix[0];
                data[1] = gpsFix[1];
            }
        }
    }

    /**
     * Returns the third value of the last fix.
     */
    public final int getGpsFixInfo() {
        if (Clock.isGpsSupported()) {
            synchronized (gpsLock) {
                // The stored long is narrowed to int.
                return (int) gpsFix[2];
            }
        }
        return 0;
    }

    /**
     * Returns the GPS state.
     */
    public final int getGpsState() {
        if (Clock.isGpsSupported()) {
            return gpsManager.getState();
        }
        return 0;
    }

    public final void setGpsMode(int mode) {
        if (Clock.isGpsSupported()) {
            gpsManager.setState(mode);
        }
    }

    /**
     * Replaces the startup screen with the map screen.
     */
    public final void showMapScreen() {
        // Swaps the top screen for the map screen, or pushes the map screen onto an empty stack.
        // It then drops the setup screen reference and restarts the ad-check clock.
        EventAdapter activeUi = mapScreen;
        if (stackSize > 0) {
            stackSize--;
            screenStack[stackSize].hide();
            screenStack[stackSize] = null;
        }
        screenStack[stackSize++] = activeUi;
        activeUi.show();
        splashScreen = null;
        synchronized (activityLock) {
            lastTouchTime = System.currentTimeMillis();
        }
    }

    /**
     * Enqueues a deferred refresh action.
     */
    public final void queueRefresh(Refreshable task) {
        // Adds the task plus one action 2. When pendingTasks (20 slots) is full, the oldest task
        // is dropped. When actionQueue (50 slots) is full, the whole request is ignored, task
        // included.
        synchronized (queueLock) {
            if (actionCount < 50) {
                if (pendingTaskCount < pendingTasks.length) {
                    pendingTasks[pendingTaskCount++] = task;
                    actionQueue[actionCount++] = 2;
                } else {
                    System.arraycopy(pendingTasks, 1, pendingTasks, 0, pendingTaskCount - 1);
                    pendingTaskCount--;
                    pendingTasks[pendingTaskCount++] = task;
                    actionQueue[actionCount++] = 2;
                }
            }
        }
    }

    /**
     * Schedules a task to be refreshed after a timeout.
     */
    public final void schedulePoll(Refreshable nextTask, int timeout) {
        // Only one polled task exists; scheduling another replaces it and restarts its timer.
        synchronized (taskLock) {
            pendingTask = nextTask;
            taskTimeout = timeout;
            taskStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Clears the polled task, if any.
     */
    public final void cancelPoll() {
        synchronized (taskLock) {
            pendingTask = null;
        }
    }

    /**
     * Enqueues a full repaint request.
     */
    public final void queueRepaint() {
        // Ignored when 50 actions are already queued.
        synchronized (queueLock) {
            if (actionCount < 50) {
                actionQueue[actionCount++] = 1;
            }
        }
    }

    /**
     * Enqueues an orientation change.
     */
    public final void queueOrientationChange() {
        // Ignored when 50 actions are already queued.
        synchronized (queueLock) {
            if (actionCount < 50) {
                actionQueue[actionCount++] = 3;
            }
        }
    }

    /**
     * Relayouts the screens when the orientation changed and repaints.
     */
    public final void applyOrientation() {
        // A rebuild happens when the saved size and the canvas mode disagree: saved width at most
        // height while the canvas is landscape, or wider than tall while it is not. Both branches
        // of the rotation test give the same answer. For example, a saved 240x320 with landscape
        // mode triggers a rebuild.
        synchronized (canvas.paintLock) {
            boolean sizeChanged = false;
            if (canvas.getSavedWidth() <= canvas.getSavedHeight()) {
                if (Clock.isRotated()) {
                    if (canvas.isLandscapeMode()) {
                        sizeChanged = true;
                    }
                } else if (canvas.isLandscapeMode()) {
                    sizeChanged = true;
                }
            } else if (Clock.isRotated()) {
                if (!canvas.isLandscapeMode()) {
                    sizeChanged = true;
                }
            } else if (!canvas.isLandscapeMode()) {
                sizeChanged = true;
            }
            if (sizeChanged) {
                canvas.refresh();
                canvas.updateLayout();
                touchLayout.onResize();
                messageBox.stopAnimation();
                mapScreen.onResize();
                menuScreen.onResize();
                infoScreen.onResize();
            }
            // Soft keys and both top screens are redrawn even when no rebuild was needed.
            touchLayout.render();
            if (getPreviousScreen() != null) {
                getPreviousScreen().invalidate(true);
            }
            getTopScreen().invalidate(true);
            canvas.resetPauseCounter(0);
            canvas.drawPauseScreen();
            canvas.setRepaintPending(true);
            canvas.setWaiting(false);
            canvas.flushRegion(1);
        }
    }

    /**
     * Runs the last queued action.
     */
    private void runQueuedAction() {
        // Takes the most recently queued action, not the oldest: with [1,3] queued, 3 runs first.
        int action;
        synchronized (queueLock) {
            action = actionQueue[--actionCount];
        }
        switch (action) {
            case 1:
                canvas.flushRegion(1);
                synchronized (canvas.paintLock) {
                    canvas.setRepaintPending(true);
                }
                return;
            case 2:
                // Every pending task runs in queue order while queueLock is held, so new queue
                // requests wait until they finish. Later action 2 entries then find no tasks.
                synchronized (queueLock) {
                    for (int i = 0; i < pendingTaskCount; i++) {
                        if (pendingTasks[i] != null) {
                            pendingTasks[i].notifyChanged();
                        }
                    }
                    pendingTaskCount = 0;
                }
                return;
            case 3:
                // Same as applyOrientation, except that the pause screen is not drawn.
                synchronized (canvas.paintLock) {
                    boolean sizeChanged = false;
                    if (canvas.getSavedWidth() <= canvas.getSavedHeight()) {
                        if (Clock.isRotated()) {
                            if (canvas.isLandscapeMode()) {
                                sizeChanged = true;
                            }
                        } else if (canvas.isLandscapeMode()) {
                            sizeChanged = true;
                        }
                    } else if (Clock.isRotated()) {
                        if (!canvas.isLandscapeMode()) {
                            sizeChanged = true;
                        }
                    } else if (!canvas.isLandscapeMode()) {
                        sizeChanged = true;
                    }
                    if (sizeChanged) {
                        canvas.refresh();
                        canvas.updateLayout();
                        touchLayout.onResize();
                        messageBox.stopAnimation();
                        mapScreen.onResize();
                        menuScreen.onResize();
                        infoScreen.onResize();
                    }
                    touchLayout.render();
                    if (getPreviousScreen() != null) {
                        getPreviousScreen().invalidate(true);
                    }
                    getTopScreen().invalidate(true);
                    canvas.setRepaintPending(true);
                    canvas.setWaiting(false);
                    canvas.flushRegion(1);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Opens the given URL and exits the application.
     *
     * @param destination Network destination address.
     */
    private void openUrlAndExit(String destination) {
        try {
            // The exit happens only if platformRequest does not throw.
            midlet.platformRequest(destination);
            saveAndExit();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the specified url.
     */
    public final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Aborts the current request and notifies the given listener.
     */
    public final void abortAndNotify(TickListener genericDataListener) {
        // While a request runs, the given listener is stored, the link cancelled and the network
        // listener told onSelect; the data listener then gets onRefresh and is cleared. When the
        // link is idle, the listener is told directly. Either way it receives onRefresh once.
        if (networkLink.getState() != LoadController.STATE_IDLE) {
            dataListener = genericDataListener;
            exitRequested = true;
            System.currentTimeMillis();
            networkLink.cancel();
            if (networkListener != null) {
                if (!exitRequested) {
                    networkListener.onCancel();
                } else {
                    networkListener.onSelect();
                }
            }
            if (dataListener != null) {
                dataListener.onRefresh();
                dataListener = null;
            }
        } else {
            genericDataListener.onRefresh();
            dataListener = null;
        }
    }

    /**
     * Aborts the current request, but stays on the page.
     */
    public final void abortRequest() {
        // exitRequested true means the network listener gets onSelect; any data listener is left
        // untouched.
        if (networkLink.getState() != LoadController.STATE_IDLE) {
            exitRequested = true;
            System.currentTimeMillis();
            networkLink.cancel();
            if (networkListener != null) {
                if (!exitRequested) {
                    networkListener.onCancel();
                } else {
                    networkListener.onSelect();
                }
            }
        }
    }

    /**
     * Clears the request listener.
     */
    public final void removeSelectionListener(SelectionListener listener) {
        // Clears the listener whichever listener is passed in.
        networkListener = null;
    }

    /**
     * Clears the data listener.
     */
    public final void removeTickListener(TickListener listener) {
        // Clears the listener whichever listener is passed in.
        this.dataListener = null;
    }

    /**
     * Shows a reported error, if any.
     */
    private void handlePendingError() {
        int state;
        // errorPending is cleared even when errorState is 0, so after command 24 a leftover flag
        // shows nothing.
        synchronized (errorLock) {
            state = errorState;
            errorPending = false;
        }
        if (state == 1) {
            messageBox.resetSession();
            showPendingError();
        }
    }

    /**
     * Shows the last error message.
     */
    public final void showPendingError() {
        String msg1;
        String msg2;
        // Both lines are copied under errorLock, then the dialog, closed by command 24, is pushed
        // on top.
        synchronized (errorLock) {
            msg1 = errorLine1;
            msg2 = errorLine2;
        }
        messageBox.state = 0;
        alertForm.setTitle("Error".toCharArray());
        alertForm.setBody(("<s2><p>" + msg1 + "</p>" + "<s2><p>" + msg2 + "</p><s2>").toCharArray());
        alertForm.setHighlight(0, 0, 24);
        alertForm.init();
        pushScreen(alertForm);
    }

    /**
     * Shows the last error message.
     */
    public final void showLastError() {
        String msg1;
        String msg2;
        // Builds the same dialog as showPendingError from the stored lines.
        synchronized (errorLock) {
            msg1 = errorLine1;
            msg2 = errorLine2;
        }
        messageBox.state = 0;
        alertForm.setTitle("Error".toCharArray());
        alertForm.setBody(("<s2><p>" + msg1 + "</p>" + "<s2><p>" + msg2 + "</p><s2>").toCharArray());
        alertForm.setHighlight(0, 0, 24);
        alertForm.init();
        pushScreen(alertForm);
    }

    /**
     * Asks whether to switch to offline mode.
     */
    public final void askOfflineMode() {
        messageBox.state = 0;
        alertForm.setTitle("Question".toCharArray());
        alertForm.setBody("<s2><p>Do you want swicth to offline mode?</p><s2>".toCharArray());
        // Command 97 calls disableOffline; 98 only closes the dialog.
        alertForm.setHighlight(0, 97, 98);
        alertForm.init();
        pushScreen(alertForm);
    }

    /**
     * Disallows offline mode.
     */
    private void disableOffline(boolean offline) {
        // Clears offlineAllowed for the rest of the session; nothing in this class sets it back.
        offlineAllowed = false;
    }

    /**
     * Checks if offline mode is allowed.
     */
    public final boolean isOfflineAllowed() {
        return offlineAllowed;
    }

    /**
     * Updates the current view.
     */
    public final void refreshCurrentView() {
        views[viewIndex].reset();
    }

    /**
     * Sets the key repeat timing.
     */
    public final void setKeyRepeat(int delay, int rate, int limit) {
        // Setting firstRepeat makes the next hold wait for the new initial delay before repeating.
        repeatDelay = delay;
        repeatRate = rate;
        repeatLimit = 3000;
        firstRepeat = true;
    }

    /**
     * Deletes all record stores and exits.
     */
    private void deleteAllRecords() {
        // Deletes every record store of the suite, the device settings included, then destroys the
        // MIDlet. A record store error stops the loop, but the application still exits.
        try {
            String[] list;
            try {
                if ((list = RecordStore.listRecordStores()) != null) {
                    for (int i = 0; i < list.length; i++) {
                        if (list[i] != null) {
                            RecordStore.deleteRecordStore(list[i]);
                        }
                    }
                }
            } catch (RecordStoreException ex) {
            }
            midlet.destroyApp(true);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the screen for the pending action.
     */
    private void openPendingAction() {
        // Values other than 1 to 4 open nothing.
        if (pendingAction == 1) {
            GeoSearchScreen searchScreen = new GeoSearchScreen(this, canvas, networkLink);
            searchScreen.mode = 2;
            searchScreen.selectedIndex = selectedIndex;
            searchScreen.init();
            pushScreen(searchScreen);
        } else if (pendingAction == 2) {
            NearbyScreen chartForm = new NearbyScreen(this, canvas, networkLink);
            chartForm.mode = 5;
            chartForm.moreIndex = pendingStart;
            chartForm.page = pendingEnd;
            chartForm.focus = 0;
            chartForm.init();
            pushScreen(chartForm);
        } else if (pendingAction == 4) {
            NearbyScreen chartForm = new NearbyScreen(this, canvas, networkLink);
            chartForm.mode = 11;
            chartForm.resultKind = 3;
            chartForm.moreIndex = pendingStart;
            chartForm.page = pendingEnd;
            chartForm.focus = 0;
            chartForm.init();
            pushScreen(chartForm);
        } else if (pendingAction == 3) {
            PlaceScreen imagesForm = new PlaceScreen(this, canvas, networkLink);
            imagesForm.mode = 1;
            imagesForm.returnIndex = selectedIndex;
            imagesForm.selectedIndex = selectedItem;
            imagesForm.moreIndex = pendingStart;
            imagesForm.page = pendingEnd;
            imagesForm.previousIndex = pendingLevel;
            imagesForm.addPlaceIndex = pendingFlags;
            imagesForm.refreshIndex = pendingMode;
            imagesForm.init();
            imagesForm.loadOnShow = false;
            pushScreen(imagesForm);
        }
    }

    /**
     * Marks the view as needing a refresh.
     */
    public final void requestRefresh(boolean canceled) {
        refreshRequested = true;
        refreshCurrentView();
    }

    /**
     * Clears the pending action.
     */
    public final void clearPendingAction() {
        // Also clears the map overlay and the cached projects that the session branches of command
        // 106 search.
        pendingAction = 0;
        refreshRequested = false;
        refreshCurrentView();
        mapScreen.clearOverlay();
        tileCache.projects = null;
    }

    /**
     * Returns the top screen.
     */
    public final EventAdapter getTopScreen() {
        return stackSize > 0 ? screenStack[stackSize - 1] : null;
    }

    /**
     * Returns the previous form.
     */
    public final EventAdapter getPreviousScreen() {
        // Returns null when fewer than two screens are stacked.
        return stackSize - 2 >= 0 ? screenStack[stackSize - 2] : null;
    }

    /**
     * Returns the form below the previous one.
     */
    public final EventAdapter getThirdScreen() {
        return stackSize - 3 >= 0 ? screenStack[stackSize - 3] : null;
    }

    /**
     * Replaces the top form with the connection dialog.
     */
    private void replaceWithConnectionDialog(boolean selected, int flags) {
        // The arguments do not change the dialog; it always uses variant 2 and replaces the top
        // screen.
        WelcomeScreen dialog = new WelcomeScreen(this, canvas);
        dialog.variant = 2;
        dialog.init();
        replaceScreen(dialog);
    }

    /**
     * Sends the center soft key command to the top screen.
     */
    public final void pressCenterSoftKey() {
        // Same effect as releasing the fire key in mainLoop.
        if (stackSize > 0) {
            screenStack[stackSize - 1].onCommand(touchLayout.peekFrame());
        }
    }

    /**
     * Shows the connection dialog.
     */
    public final void showConnectionDialog(boolean push) {
        WelcomeScreen dialog = new WelcomeScreen(this, canvas);
        dialog.variant = 2;
        dialog.init();
        if (push) {
            pushScreen(dialog);
            return;
        }
        replaceScreen(dialog);
    }

    /**
     * Loads all persisted settings.
     */
    private boolean loadAllSettings() {
        // All three loads run even when an earlier one fails. The combined result is returned,
        // while preInit relies on the settingsLoaded field.
        boolean existing = false;
        try {
            settingsLoaded = loadDeviceSettings();
            permissionsOk = permissions.loadSettings();
            storageReadyFlag = tileCache.load();
            existing = settingsLoaded && permissionsOk && storageReadyFlag;
        } catch (Exception ex) {
        }
        return existing;
    }

    /**
     * Saves all persisted settings.
     */
    public final void saveSettings() {
        try {
            saveDeviceSettings();
            permissions.saveSettings();
            tileCache.save();
        } catch (Exception e) {
        }
    }

    /**
     * Loads device settings from storage.
     */
    private boolean loadDeviceSettings() {
        // The read order must match saveDeviceSettings exactly: five strings, seven ints, four
        // booleans, then the message version, usage flags, a boolean and a long. A missing record
        // or any read error returns false, and values already read stay in place.
        boolean success = false;
        try {
            byte[] stored;
            if ((stored = RecordStoreHelper.readRecord("device-settings")) != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(stored);
                DataInputStream dis = new DataInputStream(bis);
                Clock.setDeviceName(dis.readUTF());
                Clock.setDeviceIdText(dis.readUTF());
                // The device id is stored as text; text that is not numeric throws, and the whole
                // load then returns false.
                Clock.setDeviceId(Integer.parseInt(Clock.getDeviceIdText()));
                Clock.setLocale(dis.readUTF());
                Clock.setVendor(dis.readUTF());
                Clock.setModel(dis.readUTF());
                Clock.setLeftSoftKey(dis.readInt());
                Clock.setFireKey(dis.readInt());
                Clock.setRightSoftKey(dis.readInt());
                Clock.setBackKey(dis.readInt());
                Clock.setDeleteKey(dis.readInt());
                Clock.setScreenMode(dis.readInt());
                Clock.setLayout(dis.readInt());
                Clock.setTouchEnabled(dis.readBoolean());
                Clock.setSoundEnabled(dis.readBoolean());
                Clock.setGpsSupported(dis.readBoolean());
                Clock.setRotated(dis.readBoolean());
                // The key codes mainLoop compares against come from the stored settings.
                leftSoftKey = Clock.getLeftSoftKey();
                fireKey = Clock.getFireKey();
                rightSoftKey = Clock.getRightSoftKey();
                backKey = Clock.getBackKey();
                messageVersion = dis.readInt();
                Clock.setUsageFlags(dis.readInt());
                Config.savedFlag = dis.readBoolean();
                Config.savedTimestamp = dis.readLong();
                success = true;
            }
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * Writes the device settings to the record store.
     */
    private void saveDeviceSettings() {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // Null strings are written as empty strings, so the reader always finds five UTF
            // fields.
            if (Clock.getDeviceName() != null) {
                dos.writeUTF(Clock.getDeviceName());
            } else {
                dos.writeUTF("");
            }
            if (Clock.getDeviceIdText() != null) {
                dos.writeUTF(Clock.getDeviceIdText());
            } else {
                dos.writeUTF("");
            }
            if (Clock.getLocale() != null) {
                dos.writeUTF(Clock.getLocale());
            } else {
                dos.writeUTF("");
            }
            if (Clock.getVendor() != null) {
                dos.writeUTF(Clock.getVendor());
            } else {
                dos.writeUTF("");
            }
            if (Clock.getModel() != null) {
                dos.writeUTF(Clock.getModel());
            } else {
                dos.writeUTF("");
            }
            dos.writeInt(Clock.getLeftSoftKey());
            dos.writeInt(Clock.getFireKey());
            dos.writeInt(Clock.getRightSoftKey());
            dos.writeInt(Clock.getBackKey());
            dos.writeInt(Clock.getDeleteKey());
            dos.writeInt(Clock.getScreenMode());
            dos.writeInt(Clock.getLayout());
            dos.writeBoolean(Clock.isTouchEnabled());
            dos.writeBoolean(Clock.isSoundEnabled());
            dos.writeBoolean(Clock.isGpsSupported());
            dos.writeBoolean(Clock.isRotated());
            dos.writeInt(messageVersion);
            dos.writeInt(Clock.getUsageFlags());
            dos.writeBoolean(Config.savedFlag);
            dos.writeLong(Config.savedTimestamp);
            dos.flush();
            byte[] settings = bos.toByteArray();
            // Writes the single device-settings record that loadDeviceSettings reads.
            RecordStoreHelper.writeRecord(settings, 0, settings.length, "device-settings");
        } catch (Exception ex) {
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Passes tile data to the map screen.
     */
    public final void storeTile(byte[] buffer, int offset, int length) {
        mapScreen.loadTilesRange(buffer, offset, length);
    }

    public final void setSceneBusy(boolean enabled) {
        // While true, mainLoop's ten-minute idle check postpones the pause.
        synchronized (sceneLock) {
            sceneBusy = enabled;
        }
    }

    public final boolean isSceneBusy() {
        boolean current;
        synchronized (sceneLock) {
            current = sceneBusy;
        }
        return current;
    }

    /**
     * Shows an advertisement once, unless a startup or status screen is on top.
     */
    private void maybeShowAd() {
        // Needs a non-empty stack whose top is not a setup, service or status screen. Then at most
        // one ad is shown: adShown blocks later ones and adCount makes later checks wait five
        // minutes. Nothing is pushed unless the fetcher has a non-empty URL. With an excluded top,
        // only the idle clock restarts.
        EventAdapter baseScreen = getTopScreen();
        if (!(baseScreen instanceof DeviceSetupScreen) && !(baseScreen instanceof ServiceScreen)
                && !(baseScreen instanceof StatusScreen) && stackSize != 0) {
            if (adShown) {
                return;
            }
            adShown = true;
            adCount++;
            if (updateWorker.getUrl() != null && !updateWorker.getUrl().equals("")) {
                // Menu overlays are closed first so the ad is pushed over the screen beneath them.
                if (baseScreen instanceof OptionListForm || baseScreen instanceof HelpForm
                        || baseScreen instanceof MenuScreen) {
                    popScreen();
                }
                AdScreen adScreen = new AdScreen(this, canvas);
                adScreen.adText = updateWorker.getTitle();
                adScreen.url = updateWorker.getUrl();
                adScreen.imageData = updateWorker.getImageData();
                adScreen.adType = 1;
                adScreen.init();
                pushScreen(adScreen);
                return;
            }
            return;
        }
        synchronized (activityLock) {
            lastTouchTime = System.currentTimeMillis();
        }
    }

    /**
     * Shows the premium version advertisement.
     */
    private void showPremiumAd() {
        if (Clock.getVendor() != null) {
            Clock.getVendor().equals("Nokia");
        }
        // Marks an ad as shown so maybeShowAd stays quiet. The dialog offers command 198 to open
        // the store and exit, or 203 to save and exit.
        adShown = true;
        alertForm.setTitle("Ad".toCharArray());
        alertForm.setBody("<s4><p>Get the premium version of <b>META friend locator</b>.</p><s2><p>The premium version is ad-free and has some extra content layers like wikipedia, twitter etc.</p><s4>".toCharArray());
        alertForm.setHighlight(0, 198, 203);
        alertForm.init();
        pushScreen(alertForm);
    }

    /**
     * Opens the store page and exits.
     */
    private void openStoreAndExit() {
        // The application saves and exits even when the request fails.
        try {
            midlet.platformRequest("http://store.ovi.mobi/content/49284");
        } catch (Exception e) {
            adShown = true;
        }
        saveAndExit();
    }

    /**
     * Handles a timer event (1 stop GPS, 2 heartbeat, 3 exit).
     */
    public final void onTimer(int selected) {
        // Runs on a timer thread and shares queueLock with the queued actions. 1 stops tracking
        // and sets gpsRestartNeeded so resume restarts it; 2 redraws the pause screen and moves
        // the redraw clock; 3 saves and exits on GPS devices.
        synchronized (queueLock) {
            if (selected == 1) {
                if (Clock.isGpsSupported() && gpsManager != null) {
                    System.out.println("stop gps");
                    gpsManager.stopTracking();
                    mapScreen.updateScaleBar();
                    canvas.flushRegion(1);
                    gpsRestartNeeded = true;
                }
                if (gpsTimer != null) {
                    gpsTimer = null;
                }
            } else if (selected == 2) {
                canvas.drawPauseScreen();
                canvas.flushRegion(1);
                lastRefreshTime = System.currentTimeMillis();
            } else if (selected == 3 && Clock.isGpsSupported()) {
                saveAndExit();
            }
        }
    }

    /**
     * Returns whether the application is suspended.
     */
    public final boolean isSuspended() {
        boolean current;
        synchronized (suspendLock) {
            current = suspended;
        }
        return current;
    }

    private void setSuspended(boolean freeze) {
        synchronized (suspendLock) {
            suspended = freeze;
        }
    }

    /**
     * Returns the stored phone number without its leading '+'.
     */
    private String getCountryCode() {
        // Returns the stored phone number after a leading '+' when it is longer than two
        // characters: '+4512' gives '4512', while '+1' or '4512' gives an empty string.
        MapRecord info;
        if ((info = settingsStore.records) != null && info.phone != null) {
            String code = "";
            try {
                String codeWithPlus;
                if ((codeWithPlus = String.valueOf(info.phone)).length() > 2 && codeWithPlus.charAt(0) == '+') {
                    code = codeWithPlus.substring(1, codeWithPlus.length());
                }
            } catch (Exception e) {
            }
            return code;
        }
        return "";
    }

    /**
     * Returns the latitude from GPS or the map center.
     */
    private String getLatitudeText() {
        // A GPS reading of exactly 0,0 counts as no fix. The map centre is converted instead, and
        // element 0 of the converted pair is returned.
        if (Clock.isGpsSupported() && gpsManager != null) {
            double[] coordinates = new double[2];
            long[] timestamp = new long[1];
            gpsManager.getFix(coordinates, timestamp);
            if (coordinates[0] == 0.0 && coordinates[1] == 0.0) {
                String latitude = "";
                try {
                    double[] lonLat = new double[]{0.0, 0.0};
                    AdPlayer.toLatLon(mapScreen.getMapXCoord(), mapScreen.getMapYCoord(), lonLat);
                    latitude = String.valueOf(lonLat[0]);
                } catch (Exception e) {
                }
                return latitude;
            }
            return String.valueOf(coordinates[0]);
        }
        return "";
    }

    /**
     * Returns the longitude from GPS or the map center.
     */
    private String getLongitudeText() {
        // Uses the same fallback as getLatitudeText, returning element 1 of the GPS pair or of the
        // converted map centre.
        if (Clock.isGpsSupported() && gpsManager != null) {
            double[] coordinates = new double[2];
            long[] timestamp = new long[1];
            gpsManager.getFix(coordinates, timestamp);
            if (coordinates[0] == 0.0 && coordinates[1] == 0.0) {
                String longitude = "";
                try {
                    double[] lonLat = new double[]{0.0, 0.0};
                    AdPlayer.toLatLon(mapScreen.getMapXCoord(), mapScreen.getMapYCoord(), lonLat);
                    longitude = String.valueOf(lonLat[1]);
                } catch (Exception e) {
                }
                return longitude;
            }
            return String.valueOf(coordinates[1]);
        }
        return "";
    }

    /**
     * Returns the platform name.
     */
    private static String getPlatformName() {
        // Prefers the platform name held by Clock. Otherwise it uses the microedition.platform
        // system property, or an empty string if that is missing or unreadable.
        if (Clock.getPlatform() == null) {
            try {
                String platform;
                if ((platform = System.getProperty("microedition.platform")) == null) {
                    platform = "";
                }
                return platform;
            } catch (Exception exception) {
                return "";
            }
        }
        if (Clock.getPlatform() != null) {
            return Clock.getPlatform();
        }
        return "";
    }

    /**
     * Shows a dialog indicating the action belongs to the premium version.
     */
    public final void showPremiumOnly() {
        alertForm.setTitle("Info".toCharArray());
        alertForm.setBody(("<s4><p>Only available in the premium version.</p>" + "<s4><s2><p>The premium version is ad-free and has some extra content layers like wikipedia, twitter etc.</p>" + "<s4><s2><p>Available in Nokia OVI Store.</p><s4>").toCharArray());
        // Command 198 opens the store and exits; 197 only closes the dialog.
        alertForm.setHighlight(0, 198, 197);
        alertForm.init();
        pushScreen(alertForm);
    }

    /**
     * Handles pending left soft key input while shutting down.
     */
    private void processPendingInput() {
        // A lighter form of mainLoop's input handling, used between save steps in saveAndExit.
        // Only a left soft key release or a press on the left part of the soft key panel acts.
        int key;
        synchronized (touchLock) {
            if (touchCount > 0) {
                key = touchQueue[0];
                touchCount--;
            } else {
                key = Integer.MAX_VALUE;
            }
        }
        if (key != Integer.MAX_VALUE && key != 0) {
            if (key == leftSoftKey && stackSize > 0) {
                screenStack[stackSize - 1].onCommand(touchLayout.peekValue());
            }
            keyHeld = false;
            lastActivityTime = System.currentTimeMillis();
        }
        if (pointerEnabled) {
            int pointerTouchX = 0;
            int pointerTouchY = 0;
            boolean wasPending;
            synchronized (motionLock) {
                wasPending = pointerPending;
                if (!wasPending) {
                    pointerTouchX = pointerX;
                    pointerTouchY = pointerY;
                    pointerPending = true;
                }
            }
            if (!wasPending) {
                MenuPanel touchPanelRect = touchLayout.getRenderer();
                if (pointerTouchX >= touchPanelRect.left
                        && pointerTouchX <= touchPanelRect.right
                        && pointerTouchY >= touchPanelRect.top
                        && pointerTouchY <= touchPanelRect.bottom) {
                    inMapArea = true;
                    if (canvas.isLandscapeMode()) {
                        if (pointerTouchY >= touchPanelRect.itemsTop && stackSize > 0) {
                            screenStack[stackSize - 1].onCommand(touchLayout.peekValue());
                        }
                    } else if (pointerTouchX <= touchPanelRect.itemsBottom && stackSize > 0) {
                        screenStack[stackSize - 1].onCommand(touchLayout.peekValue());
                    }
                }
                lastActivityTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Opens the screen for the object selected on the map.
     */
    public final void openSelectedObject() {
        // Promotes the map's pending object to the selected one and hides its info, then opens the
        // same screens as command 106. Most are pushed, but a session linked to a project replaces
        // the top screen.
        this.mapScreen.selectedObject = this.mapScreen.pendingObject;
        Object data = this.mapScreen.selectedObject;
        this.mapScreen.hideInfo();

        if (data instanceof PoiItem) {
            PoiEditor editor = new PoiEditor(this, canvas);
            PoiItem label = (PoiItem) data;
            if (label.category == 200) {
                editor.mode = 9;
                editor.pendingLoad = true;
            } else if (label.category == 201) {
                editor.mode = 10;
                editor.pendingLoad = true;
            } else {
                editor.mode = 1;
            }
            editor.target = label;
            editor.init();
            pushScreen(editor);
            return;
        }
        if (data instanceof ProjectData) {
            PlaceScreen imagesForm = new PlaceScreen(this, canvas, networkLink);
            imagesForm.mode = 2;
            imagesForm.place = (ProjectData) data;
            imagesForm.selectedIndex = 0;
            imagesForm.returnIndex = 0;
            imagesForm.init();
            pushScreen(imagesForm);
            return;
        }
        if (data instanceof SessionInfo) {
            SessionInfo obj = (SessionInfo) data;
            if (obj.extra <= 0) {
                ProfileScreen profile = new ProfileScreen(this, canvas, networkLink);
                profile.mode = 3;
                profile.location = obj;
                profile.init();
                pushScreen(profile);
                return;
            }
            ProjectData[] projects = this.tileCache.projects;
            boolean found = false;
            if (projects != null) {
                for (int i = 0; i < projects.length; i++) {
                    if (projects[i].total == obj.extra) {
                        PlaceScreen form = new PlaceScreen(this, canvas, networkLink);
                        form.mode = 8;
                        form.place = projects[i];
                        form.selectedIndex = 0;
                        selectedItem = 1;
                        form.returnIndex = selectedItem;
                        form.init();
                        replaceScreen(form);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                PlaceScreen form = new PlaceScreen(this, canvas, networkLink);
                form.mode = 8;
                ProjectData place = new ProjectData();
                place.total = obj.extra;
                place.title = obj.label;
                place.mode = obj.level;
                place.version = obj.start;
                place.count = obj.end;
                form.place = place;
                form.selectedIndex = 0;
                selectedItem = 1;
                form.returnIndex = selectedItem;
                form.loadOnShow = true;
                form.init();
                replaceScreen(form);
            }
        } else if (data instanceof Favourite) {
            alertForm.autoHeight = true;
            Favourite favourite = (Favourite) data;
            alertForm.setTitle("Details".toCharArray());
            alertForm.setBody(("<s2><ul>Name:<s4><ji>" + String.valueOf(favourite.name) + "</ji></ul><br>"
                    + "<s2><ul>Type:<s4><ji>Favourite</ji></ul><br><s2>").toCharArray());
            alertForm.init();
            pushScreen(alertForm);
        }
    }

    public final void handleSelection(int selectedId) {
    }

    /**
     * Finds a writable storage root and prepares the cache folders.
     */
    public final void initStorage(boolean deleteExisting) {
        // Tries storage roots in order: the private file directory property, two fixed roots, then
        // each root listed by the registry. The first root that accepts a written test file and
        // holds the meta, meta/map and meta/poi folders wins. Existing map and poi folders are
        // emptied of files. After ten failed attempts storageRoot stays null.
        int attempt = 0;
        boolean ready = false;
        Enumeration roots = FileSystemRegistry.listRoots();
        while (!ready) {
            FileConnection fc = null;
            try {
                if (attempt == 0) {
                    Config.storageRoot = System.getProperty("fileconn.dir.private");
                } else if (attempt == 1) {
                    Config.storageRoot = "file:///e:/";
                } else if (attempt == 2) {
                    Config.storageRoot = "file:///SDCard/";
                } else if (roots.hasMoreElements()) {
                    Config.storageRoot = "file:///" + (String) roots.nextElement();
                } else {
                    // Setting attempt to 10 makes the loop end at the next failure.
                    attempt = 10;
                }
                String root = Config.storageRoot;
                FileConnection testConnection = null;
                DataOutputStream dos = null;
                try {
                    // The root is opened first, then a test file is created and written to prove
                    // the root is writable. Any failure is rethrown so the outer catch moves on to
                    // the next root.
                    testConnection = (FileConnection) Connector.open(root);
                    testConnection = (FileConnection) Connector.open(Config.storageRoot + "test");
                    if (!testConnection.exists()) {
                        testConnection.create();
                    }
                    dos = testConnection.openDataOutputStream();
                    dos.writeUTF("test");
                    dos.flush();
                } catch (Exception e) {
                    throw new Exception(e.getMessage());
                } finally {
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        if (testConnection != null) {
                            testConnection.close();
                        }
                    } catch (Exception e) {
                    }
                }
                fc = (FileConnection) Connector.open(Config.storageRoot + "meta");
                if (!fc.exists()) {
                    fc.mkdir();
                }
                if (fc != null) {
                    fc.close();
                }
                fc = (FileConnection) Connector.open(Config.storageRoot + "meta/map");
                if (!fc.exists()) {
                    fc.mkdir();
                } else {
                    deleteFiles(Config.storageRoot + "meta/map");
                }
                if (fc != null) {
                    fc.close();
                }
                fc = (FileConnection) Connector.open(Config.storageRoot + "meta/poi");
                if (!fc.exists()) {
                    fc.mkdir();
                } else {
                    deleteFiles(Config.storageRoot + "meta/poi");
                }
                ready = true;
            } catch (Exception e) {
                Config.storageRoot = null;
                if (++attempt > 9) {
                    break;
                }
            } finally {
                try {
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        // When deleteExisting is set, the map and poi folders are emptied once more after the
        // search.
        if (deleteExisting && Config.storageRoot != null) {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(Config.storageRoot + "meta/map");
                if (fc.exists()) {
                    deleteFiles(Config.storageRoot + "meta/map");
                }
                if (fc != null) {
                    fc.close();
                }
                fc = (FileConnection) Connector.open(Config.storageRoot + "meta/poi");
                if (!fc.exists()) {
                    fc.mkdir();
                } else {
                    deleteFiles(Config.storageRoot + "meta/poi");
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Queued so that notifyChanged() runs on the main loop and lets the waiting screen continue.
        queueRefresh(this);
    }

    /**
     * Deletes the files in the given folder.
     */
    private static void deleteFiles(String folder) {
        // Lists all entries, hidden ones included, and deletes plain files only; subfolders are
        // kept.
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(folder + "/");
            Enumeration files = fc.list("*", true);
            while (files.hasMoreElements()) {
                String name = (String) files.nextElement();
                fc = (FileConnection) Connector.open(folder + "/" + name);
                if (!fc.isDirectory()) {
                    fc.delete();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lets the previous screen continue once storage is ready.
     */
    public final void notifyChanged() {
        // Runs from the action queue after initStorage and lets the screen under the top continue,
        // depending on its type.
        EventAdapter tempForm = screenStack[stackSize - 2];
        if (tempForm instanceof SaveAsScreen) {
            ((SaveAsScreen) tempForm).onSaveComplete();
            return;
        }
        if (tempForm instanceof AreaSaveScreen) {
            ((AreaSaveScreen) tempForm).onStorageChecked();
        }
    }
}
