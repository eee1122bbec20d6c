/*
 * Sets up process-wide state when the app starts. It loads native libraries, installs a crash
 * handler that logs and reports before handing off to the previous handler, binds the audio
 * playback service, and fills a table of helper objects that getSystemService serves by key before
 * falling back to the platform. It also keeps a playback sleep timer whose start time and selected
 * item are saved in Preferences, so recoverTimer can restart the remaining countdown after the
 * process is recreated. Static fields hold flags for which screen is showing and a cached screen
 * size, and location requests go to one shared BestLocationListener.
 */
package me.papa;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import me.papa.activity.SplashActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.analytics.FlurryAnalytics;
import me.papa.api.ApiHttpClient;
import me.papa.api.PersistentCookieStore;
import me.papa.cache.PaImageCache;
import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;
import me.papa.location.BestLocationListener;
import me.papa.push.PushIdCache;
import me.papa.service.ActionBarService;
import me.papa.service.AudioPlayControler;
import me.papa.service.AudioPlayService;
import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.service.MessageStore;
import me.papa.service.PreloadService;
import me.papa.service.PushService;
import me.papa.service.SensorController;
import me.papa.service.SensorService;
import me.papa.service.TagDetailStore;
import me.papa.store.AlbumStore;
import me.papa.store.ChannelStore;
import me.papa.store.FeedStore;
import me.papa.store.StagStore;
import me.papa.store.UserStore;
import me.papa.utils.CameraUtil;
import me.papa.utils.SaveReport;
import me.papa.utils.SendReport;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.wxapi.WechatShareUtil;

/**
 * Once onCreate has run, this object is the default uncaught-exception handler for every thread;
 * see uncaughtException.
 */
public class PapaApplication extends Application implements Thread.UncaughtExceptionHandler {
    /**
     * Set by the background thread started in onCreate, so anything that reads it before that
     * thread gets there sees 0.
     */
    public static int sMemoryClass;
    public static final String PACKAGE_NAME = "me.papa";

    /**
     * Values for setFeedResumeSourse; the field starts at 0, which equals RESUME_FROM_DEFAULT.
     */
    public static final int RESUME_FROM_DEFAULT = 0;
    public static final int RESUME_FROM_CAMERA = 1;
    public static final int RESUME_FROM_GALLERY = 2;

    static {
        // Runs once when the class is loaded, before onCreate. A missing library only prints a
        // stack trace, so the application still starts without it.
        try {
            System.loadLibrary("papa");
            System.loadLibrary("audio");
            System.loadLibrary("soundstretch");
        } catch (UnsatisfiedLinkError err) {
            err.printStackTrace();
        }
    }

    /**
     * A value of 0 means not measured yet; the getters below measure lazily when they see a value
     * of zero or less.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    /**
     * Set by screens through the static setters below; the feed holder, friends and message flags
     * have setters but no getters in this class.
     */
    private static boolean inHomePage = false;
    private static boolean inboxPage = false;
    private static boolean inRegisterPage = false;
    private static boolean needFetchTemplate = false;
    private static boolean inFeedHolderPage = false;
    private static boolean inFriendsPage = false;
    private static boolean inMessagePage = false;

    /**
     * The Timer is created lazily as a daemon in startTimer and reused. timerTask is the single
     * pending stop task and is replaced on each start.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Captured in onCreate before this object replaces it, so crashes still reach the platform's
     * handler.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private final BestLocationListener locationListener = new BestLocationListener();
    private boolean firstRun;
    /**
     * Filled in onCreate and cleared in onTerminate; getSystemService reads it.
     */
    private Map<String, Object> services;
    private int feedResumeSource = 0;

    /**
     * Hands the playback service binder to MediaController. Disconnect does nothing, so
     * MediaController keeps whatever binder it was last given.
     */
    private ServiceConnection musicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MediaController.getInstance().setMusicBinder(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }

    };

    /**
     * Runs on the Timer thread when the countdown ends. It marks the play list as stopped by the
     * timer, pauses and resets playback, then zeroes both saved timer values so recoverTimer finds
     * no running timer on the next start.
     */
    private void stopPlaybackOnTimer() {
        PlayListController.getInstance().setTimerStop(true);
        MediaController mc = MediaController.getInstance();
        mc.pause();
        mc.resetPlayTime();
        mc.updatePlayTimerState();
        Preferences.getInstance().savePlayTimerSelectedItem(0);
        Preferences.getInstance().savePlayTimerStartTime(0);
    }

    /**
     * Reports a first run only when the preferences flag is still true and the settings file did
     * not exist beforehand. After a reinstall that kept app data, the file exists, so the result
     * is false. Because the flag is cleared here, a second call also returns false.
     */
    private boolean checkFirstRun() {
        boolean firstRun = false;
        // checked before the preferences are written, which may create the file
        boolean settingFileExists = new File("/data/data/me.papa/shared_prefs/me.papa_preferences.xml").exists();
        boolean firstRunProp = Preferences.getInstance().getFirstRun();
        if (firstRunProp) {
            Preferences.getInstance().saveFirstRun(false);
        }

        if (!settingFileExists && firstRunProp) {
            firstRun = true;
        }
        return firstRun;
    }

    public static int getScreenHeight() {
        if (screenHeight <= 0) {
            screenHeight = ViewUtils.getScreenHeightPixels();
        }
        return screenHeight;
    }

    public static int getScreenWidth() {
        if (screenWidth <= 0) {
            screenWidth = ViewUtils.getScreenWidthPixels();
        }
        return screenWidth;
    }

    public static boolean isInHomePage() {
        return inHomePage;
    }

    public static boolean isInRegisterPage() {
        return inRegisterPage;
    }

    public static boolean isInboxPage() {
        return inboxPage;
    }

    public static boolean isNeedFetchTemplate() {
        return needFetchTemplate;
    }

    public static void setInHomePage(boolean in) {
        inHomePage = in;
    }

    public static void setInFeedHolderPage(boolean in) {
        inFeedHolderPage = in;
    }

    public static void setInFriendsPage(boolean in) {
        inFriendsPage = in;
    }

    public static void setInMessagePage(boolean in) {
        inMessagePage = in;
    }

    public static void setInRegisterPage(boolean in) {
        inRegisterPage = in;
    }

    public static void setInboxPage(boolean in) {
        inboxPage = in;
    }

    public static void setNeedFetchTemplate(boolean res) {
        needFetchTemplate = res;
    }

    public static void setScreenHeight(int screenHeight) {
        PapaApplication.screenHeight = screenHeight;
    }

    public static void setScreenWidth(int screenWidth) {
        PapaApplication.screenWidth = screenWidth;
    }

    /**
     * Builds a launcher intent for SplashActivity and broadcasts the launcher's install-shortcut
     * action. The "duplicate" extra set to false asks the launcher not to add a second copy.
     */
    public void addShortcut(Context ctx, int icon, int title) {
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(ctx, icon);
        Intent componentIntent = new Intent();
        componentIntent.setAction(Intent.ACTION_MAIN);
        componentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        componentIntent.setComponent(new ComponentName(this, SplashActivity.class));

        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, componentIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getText(title));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        ctx.sendBroadcast(shortcutIntent);
    }

    /**
     * Cancels only the pending task; the Timer thread stays alive for reuse. Clearing both saved
     * values stops recoverTimer from restarting the countdown.
     */
    public void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        Preferences.getInstance().savePlayTimerSelectedItem(0);
        Preferences.getInstance().savePlayTimerStartTime(0);
    }

    public void clearLastKnownLocation() {
        this.locationListener.clearLastKnownLocation();
    }

    public int getFeedResumeSourse() {
        return feedResumeSource;
    }

    public boolean getIsFirstRun() {
        return firstRun;
    }

    public Location getLastKnownLocation() {
        return this.locationListener.getLastKnownLocation();
    }

    /**
     * Custom keys are checked first, so a key equal to a platform service name would shadow it.
     * Names that are not in the map, such as LOCATION_SERVICE, fall through to the platform.
     */
    @Override
    public Object getSystemService(String name) {
        if (services.containsKey(name)) {
            return services.get(name);
        }
        return super.getSystemService(name);
    }

    /**
     * Returns a boolean which indicates whether the given location is
     * reasonable. This is used to filter bad location.
     */
    public boolean isLocationValid(Location location) {
        return this.locationListener.isLocationValid(location);
    }

    @Override
    public void onCreate() {
        // The handler and AppContext are set before any helper is built, so a crash while
        // constructing the services below is logged and reported.
        super.onCreate();

        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        AppContext.setContext(this.getApplicationContext());
        services = new HashMap<String, Object>();
        services.put(Configure.Configer, new Configure(this));
        services.put("me.papa.service.AuthHelper", new AuthHelper(this));
        services.put("me.papa.service.userstore", new UserStore());
        services.put("me.papa.service.feedstore", new FeedStore());
        services.put("me.papa.service.stagstore", new StagStore());
        // One cookie store instance is both registered and passed to ApiHttpClient, so both share
        // the same cookies.
        PersistentCookieStore cookieStore = new PersistentCookieStore(this);
        services.put("me.papa.api.PersistentCookieStore", cookieStore);
        services.put("me.papa.api.ApiHttpClient", new ApiHttpClient(cookieStore));
        services.put("me.papa.Preferences", new Preferences(this));
        services.put("me.papa.service.ActionBarTransparentService", new ActionBarService(this));
        services.put("me.papa.service.customObjectMapper", new CustomObjectMapper(this));
        services.put("me.papa.service.pushService", new PushService(this));
        services.put("me.papa.MediaController", new MediaController(this));
        services.put("me.papa.SENSOR_CONTROLLER", new SensorController(this));
        services.put("me.papa.SensorService", new SensorService(this));
        services.put("me.papa.AudioPlayControler", new AudioPlayControler(this));
        services.put("me.papa.service.PushCache", new PushIdCache());
        services.put("me.papa.service.ChannelDetailStore", new ChannelStore());
        services.put("me.papa.service.albumStore", new AlbumStore());
        services.put(TagDetailStore.TAGDETAILSTORE_SERVICE, new TagDetailStore());
        services.put("me.papa.service.messagestore", new MessageStore());

        // Measured eagerly here, so later getter calls normally skip the lazy measurement.
        setScreenWidth(ViewUtils.getScreenWidthPixels());
        setScreenHeight(ViewUtils.getScreenHeightPixels());

        // Runs after the services map is filled. It must run only once per process because it
        // clears the first-run flag.
        firstRun = checkFirstRun();

        // Slower setup runs off the main thread so onCreate can return quickly. Nothing waits for
        // it, so code that reads sMemoryClass or relies on the shortcut cannot assume this thread
        // has finished.
        new Thread(new Runnable() {

            @Override
            public void run() {
                CameraUtil.initialize(AppContext.getContext());
                PaImageCache.getInstance();
                sMemoryClass = Utils.getMemoryClass(AppContext.getContext());
                if (getIsFirstRun()) { // 安装后第一次运行应用，添加桌面快捷方式
                    if (!Utils.hasShortCut(AppContext.getContext())) {
                        addShortcut(AppContext.getContext(),
                                R.drawable.papa_icon,
                                R.string.app_name);
                    }
                }

                new WechatShareUtil(null).initCreateWechatShare();
            }
        }).start();

        setNeedFetchTemplate(true);
        // Binding with BIND_AUTO_CREATE creates the service and delivers the binder to
        // musicServiceConnection. startService keeps the service running on its own, independent
        // of the binding.
        Intent intent = new Intent().setClass(this, AudioPlayService.class);
        bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
        PreloadService.preloadService();

        // set analytics
        AnalyticsManager.setAnalyticsLogger(new FlurryAnalytics());
        // Called last, so the MediaController and Preferences entries it relies on are already
        // registered.
        recoverTimer();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Once the map is cleared, getSystemService returns only platform services.
        services.clear();
        AppContext.setContext(null);
    }

    /**
     * Rebuilds the sleep timer from saved values. For example, item 2 (30 minutes) started 10
     * minutes ago gives rTime = 20 minutes, so startTimer runs with 1,200,000 ms. Had it started
     * 40 minutes ago, rTime would be negative and cancelTimer would clear the saved state. An item
     * number outside 0 to 4 leaves duration at 0, which also leads to cancelTimer.
     */
    public void recoverTimer() {
        long timerStartTime = Preferences.getInstance().getPlayTimerStartTime();
        if (timerStartTime > 0) {
            long duration = 0l;
            switch (Preferences.getInstance().getPlayTimerSelectedItem()) {
                case 0: //0'
                    duration = 0 * 60 * 1000;
                    break;
                case 1: //15'
                    duration = 15 * 60 * 1000;
                    break;
                case 2: //30'
                    duration = 30 * 60 * 1000;
                    break;
                case 3: //45'
                    duration = 45 * 60 * 1000;
                    break;
                case 4: //60'
                    duration = 60 * 60 * 1000;
                    break;
            }

            long now = System.currentTimeMillis();
            long rTime = timerStartTime + duration - now;
            if (rTime > 0) {
                startTimer(now, rTime);
            } else {
                cancelTimer();
            }
        }
    }

    /**
     * Unregisters the shared listener from the platform LocationManager, which stops updates for
     * every observer, not only one.
     */
    public void removeLocationUpdates() {
        this.locationListener.unregister((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Removes the observer first, then stops updates altogether.
     */
    public void removeLocationUpdates(Observer observer) {
        this.locationListener.deleteObserver(observer);
        this.removeLocationUpdates();
    }

    /**
     * Registers with the useAllProvider flag set to true and returns the shared listener so the
     * caller can read it.
     */
    public BestLocationListener requestLocationUpdates(Observer observer) {
        this.locationListener.addObserver(observer);
        this.locationListener.register((LocationManager) this.getSystemService(Context.LOCATION_SERVICE), true);
        return this.locationListener;
    }

    public BestLocationListener requestLocationUpdates(boolean useAllProvider) {
        this.locationListener.register((LocationManager) this.getSystemService(Context.LOCATION_SERVICE), useAllProvider);
        return this.locationListener;
    }

    public void setFeedResumeSourse(int feedResumeSourse) {
        this.feedResumeSource = feedResumeSourse;
    }

    /**
     * 启动后台播放定时器
     */
    public void startTimer(long startTime, long duration) {
        // A daemon Timer does not keep the process alive on its own.
        if (timer == null) {
            timer = new Timer(true);
        }
        // Cancels any earlier countdown so that only one stop task is ever pending.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                stopPlaybackOnTimer();
            }
        };
        // Fires once, duration milliseconds from now; startTime does not affect when it fires.
        timer.schedule(timerTask, duration);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The crash is saved locally and a report is sent. The 500 ms sleep gives the report time
        // to go out before the previous handler receives the exception.
        SaveReport.crashLog(ex);
        SendReport.crashReport(ex);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        defaultExceptionHandler.uncaughtException(thread, ex);
    }
}
