/*
 * Holds the process-wide objects the game reads through static getters: the application context, a
 * local broadcast manager, a preferences wrapper with one shared editor, and a lazily built bundle
 * of ads, analytics, statistics and config objects. onCreate stores the instance and context
 * first, because the lazy holder enums read getAppContext() and the stored instance when they are
 * first touched, so they depend on onCreate having run. It also keeps a bitmask of modified-state
 * flags shared across threads. The OnlineWorker singleton queues Runnables and drains them on a
 * background thread once a connectivity broadcast reports the device online.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayDeque;

public class CardGameApplication extends Application {
    public static boolean isSignedIn = false;

    /**
     * Reading any field of SolitaireLazyGlobals.INSTANCE loads the enum, so the first call here
     * runs the whole constructor below (Firebase, ads, statistics).
     */
    public static CardAppConfig getAppConfig()
    {
        return SolitaireLazyGlobals.INSTANCE.appConfig;
    }

    /**
     * Set to the application context in onCreate; it is null until then, and every lazy holder
     * here reads it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    @SuppressLint("StaticFieldLeak")
    private static CardGameApplication app;
    /**
     * Assigned in onCreate; getLbm also creates it on demand in case it is still null.
     */
    private static LocalBroadcastManager lbm;

    public static AdWhirlManager getAdWhirlManager() {
        return SolitaireLazyGlobals.INSTANCE.adWhirlManager;
    }

    private Tracker tracker;

    /** The Analytics tracker of the legacy screens. */
    synchronized public Tracker getDefaultTracker() {
        // Created on first request under the instance lock, so concurrent callers share a single
        // tracker.
        if (tracker == null) tracker = new Tracker(getPackageName());
        return tracker;
    }

    public static SolitaireStat getSolitaireStat() {
        return SolitaireLazyGlobals.INSTANCE.solitaireStat;
    }

    /**
     * Written only as the last step of the SolitaireLazyGlobals constructor. Because
     * getInterstitialAdManager checks it before touching INSTANCE, that getter returns null rather
     * than forcing initialization.
     */
    private static boolean isFullyInitialized;
    public static InterstitialAdManager getInterstitialAdManager() {
        if (!isFullyInitialized)
            return null;
        return SolitaireLazyGlobals.INSTANCE.interstitialAdManager;
    }

    /**
     * Referencing INSTANCE forces the lazy globals to load, so this builds them as a side effect.
     * A non-fatal report is filed if the context is still null. A null activity returns before
     * anything is touched.
     */
    public static void ensureGlobalsInitialized(Activity activity) {
        if (activity == null)
            return;
        AdWhirlUtil.NonFatalError.checkAndReportIf(SolitaireLazyGlobals.INSTANCE == null);
        AdWhirlUtil.NonFatalError.checkAndReportIf(context == null);
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * An enum holder, so the preferences wrapper and its single editor are created on the first
     * getAppPrefs or getAppPrefsEditor call. All callers then share that one editor.
     */
    private enum SolitaireLazyPrefs
    {
        INSTANCE;
        public final SolitairePreferences appPrefs = new SolitairePreferences(PreferenceManager.getDefaultSharedPreferences(getAppContext()));
        public final SharedPreferences.Editor appPrefsEditor = appPrefs.getRawPrefs().edit();
    }

    public static SolitairePreferences getAppPrefs()
    {
        return SolitaireLazyPrefs.INSTANCE.appPrefs;
    }

    public static SharedPreferences.Editor getAppPrefsEditor()
    {
        return SolitaireLazyPrefs.INSTANCE.appPrefsEditor;
    }

    public static LocalBroadcastManager getLbm() {
        if (lbm == null) {
            lbm = LocalBroadcastManager.getInstance(context);
        }
        return lbm;
    }

    public static class SolitairePreferences {
        final SharedPreferences prefs;

        SolitairePreferences(@NonNull SharedPreferences prefs)
        {
            this.prefs = prefs;
        }

        public @NonNull String getString(@NonNull String key, @NonNull String defaultValue)
        {
            // A stored null comes back as defaultValue, so callers always get a non-null string.
            String value = prefs.getString(key, defaultValue);
            if (value != null)
                return value;

            return defaultValue;
        }

        public int getInt(@NonNull String key, int defaultValue)
        {
            return prefs.getInt(key, defaultValue);
        }

        public long getLong(@NonNull String key, long defaultValue)
        {
            return prefs.getLong(key, defaultValue);
        }

        public boolean getBoolean(@NonNull String key, boolean defaultValue)
        {
            return prefs.getBoolean(key, defaultValue);
        }

        public boolean contains(@NonNull String key)
        {
            return prefs.contains(key);
        }

        public SharedPreferences getRawPrefs()
        {
            return prefs;
        }
    }

    public static class Defaults {
        /**
         * Replaced in onCreate by the resource flag R.bool.default_exit_button.
         */
        static boolean exitButtonEnabled            = true;
    }

    /**
     * The constructor runs once, on first access. Steps in order: start Firebase (errors ignored),
     * enable analytics and crash collection, build the ad manager and config, set the WebView
     * directory suffix, load config defaults, start the Audience Network SDK and the ad manager,
     * then create statistics and the interstitial manager.
     */
    private enum SolitaireLazyGlobals {
        INSTANCE;

        public final InterstitialAdManager interstitialAdManager;
        public final SolitaireStat solitaireStat;
        public final AdWhirlManager adWhirlManager;
        public final CardAppConfig appConfig;

        SolitaireLazyGlobals() {
            try {
                FirebaseApp.initializeApp(getAppContext());
            } catch (Throwable e)
            {
            }

            FirebaseAnalytics.getInstance(getAppContext()).setAnalyticsCollectionEnabled(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            adWhirlManager = new AdWhirlManager(getAppContext(), getAppContext().getString(R.string.adwhirlApplicationId));
            appConfig = new CardAppConfig();

            try {
                // Only on API 28+ and only when the process name differs from the package name, so
                // the main process keeps the default WebView directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !"com.quameto.android.solitaire.strategy".equals(Application.getProcessName())) {
                    WebView.setDataDirectorySuffix(Application.getProcessName()); //call setDataDirectorySuffix before any WebView instances are created, so secondary processes get their own WebView data directory
                }
            } catch (Throwable e) {
            }

            appConfig.loadDefaultValues();
            com.facebook.ads.AudienceNetworkAds.initialize(app);

            adWhirlManager.start();

            solitaireStat = new SolitaireStat(app);

            //enable vector drawables from resources on pre-lollipop devices
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

            interstitialAdManager = InterstitialAdManager.getInstance(adWhirlManager, "Interstitial", getAppContext());
            // The interstitial manager starts paused. isFullyInitialized is set only after every
            // final field is assigned, so getInterstitialAdManager never returns a partly built
            // object.
            interstitialAdManager.pause();
            isFullyInitialized = true;
        }
    }

    /**
     * Tags crash reports with the device id, turns collection on, and sends any reports queued
     * while collection was off.
     */
    public static void enableCrashlytics()
    {
        final Context appContext = getAppContext();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(DeviceInfoUtils.getDeviceId(appContext));
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.sendUnsentReports();
    }

    private void checkAppReplacingState() {
        Resources resources = getResources();
        if (resources == null) {
            // user replaced the app and it's updating
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate() {
        // Stored before super.onCreate and before anything else so the lazy holders can use the
        // instance and context.
        app = this;
        super.onCreate();
        context = getApplicationContext();
        lbm = LocalBroadcastManager.getInstance(context);

        checkAppReplacingState();

        // Below API 24, notifications left from an earlier run are cancelled at startup. Any
        // failure is swallowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Throwable throwable) {
            }
        }

        Defaults.exitButtonEnabled = getResources().getBoolean(R.bool.default_exit_button);

        {
                //initialize AsyncTask class on main thread
                try {
                    Class
                        .forName("android.os.AsyncTask");
                } catch (Throwable ignore) {
                }
        }

        turnOffExtraLogging();
    }

    private void turnOffExtraLogging()
    {

    }

    /**
     * A mutable int that serves both as a bitset and as the lock guarding it.
     */
    static final class StateMask {
        public int value = 0;
    }

    private static final StateMask modifiedStateMask = new StateMask();

    /**
     * Bits are only added here. For example, value 0b0001 with modifiedState 0b0100 becomes
     * 0b0101.
     */
    static void setModifiedState(int modifiedState) {
        synchronized (modifiedStateMask) {
            modifiedStateMask.value |= modifiedState;
        }
    }

    /**
     * Returns the flags that are set within the given mask and leaves them set.
     */
    static int getModifiedState(int preserveStateMask) {
        return modifiedStateMask.value & preserveStateMask;
    }

    /**
     * Under the lock, reports whether any masked bit was set and then clears those bits. With
     * value 0b0101 and mask 0b0100 it returns true and leaves 0b0001, so a second call returns
     * false.
     */
    static boolean consumeModifiedState(int clearStateMask) {
        synchronized (modifiedStateMask) {
            boolean result = (modifiedStateMask.value & clearStateMask) != 0;
            modifiedStateMask.value &= ~clearStateMask;
            return result;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Returns early while the globals are not fully built, so a trim callback never triggers
        // their initialization.
        if (getInterstitialAdManager() == null)
            return;

        try {
            // TRIM_MEMORY_COMPLETE and above call destroy(true). MODERATE up to COMPLETE call
            // destroy(false). Lower levels leave the ads alone, and thrown errors are only
            // reported.
            if (level >= TRIM_MEMORY_COMPLETE) {
                getInterstitialAdManager().destroy(true);
            } else if (level >= TRIM_MEMORY_MODERATE) {
                getInterstitialAdManager().destroy(false);
            }
        }
        catch (Throwable throwable)
        {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
        }
    }

    public static boolean isDemoAvailable() {
        return false;
    }

    // repeats postponed tasks execution once network connectivity is back
    public enum OnlineWorker {
        onlineWorker;

        /**
         * Guarded by its own monitor. listenerRegistered is guarded by the networkChangeReceiver
         * monitor instead.
         */
        private final ArrayDeque<Runnable> postponedTasks = new ArrayDeque<>();

        private boolean listenerRegistered;

        /**
         * Idempotent. The flag stops the receiver from being registered twice on the application
         * context.
         */
        private void registerOnlineListener() {
            synchronized (networkChangeReceiver) {
                if (listenerRegistered)
                    return;

                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                getAppContext().registerReceiver(networkChangeReceiver, filter);
                listenerRegistered = true;
            }
        }

        private void unregisterOnlineListener() {
            synchronized (networkChangeReceiver) {
                if (!listenerRegistered)
                    return;

                getAppContext().unregisterReceiver(networkChangeReceiver);
                listenerRegistered = false;
            }
        }

        private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any connectivity broadcast while still offline leaves the receiver registered.
                // Once online, it unregisters first and then drains the queue.
                if (DeviceInfoUtils.isOnline()) {
                    unregisterOnlineListener();
                    executePostponedTasksAsync();
                }
            }
        };

        /**
         * Runs the task synchronously on the calling thread when online. Otherwise it arms the
         * connectivity listener and returns false without running it.
         */
        private boolean executeIfOnline(Runnable runnable) {
            if (DeviceInfoUtils.isOnline()) {
                runnable.run();
                return true;
            }
            registerOnlineListener();
            return false;
        }

        /**
         * Only queues the task at the tail. It neither runs the task nor registers the listener.
         */
        public void postponeTask(Runnable runnable) {
            postponeTask(runnable, false);
        }

        public void postponeTask(Runnable runnable, boolean head) {
            synchronized (postponedTasks) {
                // Duplicate check uses equals, so the same Runnable instance is queued only once.
                if (postponedTasks.contains(runnable)) {
                    return;
                }
                if (head) {
                    postponedTasks.addFirst(runnable);
                } else {
                    postponedTasks.add(runnable);
                }
            }
        }

        public void executePostponedTasksAsync() {
            // Each call starts a new thread that polls tasks in order, taking the lock only to
            // poll and running each task outside the lock. If a task finds the device offline, it
            // is put back at the head so order is kept, and the thread stops. An empty queue ends
            // the thread at once.
            new Thread(() -> {
                while (true) {
                    Runnable runnable;
                    synchronized (postponedTasks) {
                        runnable = postponedTasks.poll();
                    }
                    if (runnable != null) {
                        if (!executeIfOnline(runnable)) {
                            postponeTask(runnable, true);
                            // armed again once the task is back: the listener may have fired before
                            registerOnlineListener();
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }, "Solitaire.PostponedTasks").start();
        }
    }
}
