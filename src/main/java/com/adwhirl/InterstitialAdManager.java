/*
 * Keeps one interstitial of a single placement loaded on a live activity and shows it on request.
 * The CONFIG_CHANGED receiver calls loadPlacement, which builds an AdPlacementInfo from the
 * placement's rations and starts preload. preload asks the placement for the next ration, creates
 * or reuses that network's adapter and starts a load. The adapters call back into reportShow,
 * reportSuccess and reportFail. All scheduling goes through one main-thread handler and the single
 * preloadRunnable, so removeCallbacks always cancels any pending retry before a new one is queued.
 */
package com.adwhirl;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.adapters.AdMobInterstitialAdapter;
import com.adwhirl.adapters.FBInterstitialAdapter;
import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one interstitial of a placement loaded on the bound activity and shows it on request.
 * Networks are picked through AdPlacementInfo; a failing network hands over to the next one, and
 * when every network has failed in a row the loading waits RETRY_DELAY_MS.
 */
public class InterstitialAdManager {

    public static final String TAG = "Ads::InterstitialManager";
    static final String SCREEN_SIZE_CHANGED = "com.quameto.solitaires.ScreenSize.changed";
    static final long RETRY_DELAY_MS = 60000;

    /**
     * The first getInstance call fixes the AdWhirlManager and placement; the arguments of later
     * calls are ignored.
     */
    private static InterstitialAdManager instance;

    private final AdWhirlManager adWhirlManager;
    private final String placementName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cached adapters, keyed by ration type, so each network has at most one adapter until destroy
     * clears the map.
     */
    private final Map<Integer, InterstitialAdapter> adapters = new HashMap<>();
    private AdPlacementInfo placement;
    private InterstitialAdapter currentAdapter;
    /**
     * A weak reference, so the manager never keeps a closed activity alive.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private boolean paused;
    /**
     * Counts failures since the last shown or closed ad; when it reaches the number of rations,
     * reportFail switches to the long retry delay.
     */
    private int failuresInRow;
    /**
     * Holds the SystemClock.elapsedRealtime value of the last shown ad, or -1 when none has been
     * shown yet.
     */
    private long lastAdShownTime = -1;
    /**
     * The last screen-size broadcast, kept so adapters created later can be given it.
     */
    private Intent lastScreenDimensions;

    private final Runnable preloadRunnable = this::preload;

    public static synchronized InterstitialAdManager getInstance(AdWhirlManager adWhirlManager, String placementName, Context context) {
        if (instance == null)
            instance = new InterstitialAdManager(adWhirlManager, placementName, context);
        return instance;
    }

    private InterstitialAdManager(AdWhirlManager adWhirlManager, String placementName, Context context) {
        this.adWhirlManager = adWhirlManager;
        this.placementName = placementName;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadPlacement();
            }
        }, new IntentFilter(AdWhirlManager.CONFIG_CHANGED));
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores the intent before forwarding it, so adapters created after this broadcast
                // still receive the latest dimensions in getAdapter.
                lastScreenDimensions = intent;
                for (InterstitialAdapter adapter : adapters.values())
                    adapter.onScreenDimensionsChanged(intent);
            }
        }, new IntentFilter(SCREEN_SIZE_CHANGED));

        Context appContext = context.getApplicationContext();
        // Lifecycle tracking is only set up when the context resolves to an Application; otherwise
        // a destroyed activity is not noticed here.
        if (appContext instanceof Application)
            ((Application) appContext).registerActivityLifecycleCallbacks(new ActivityWatcher());

        loadPlacement();
    }

    /**
     * Rebuilds the placement from the current config, releasing old adapters while keeping the
     * bound activity and the paused flag.
     */
    private void loadPlacement() {
        destroy(false);
        // Cleared first, so an absent section or an empty ration list leaves the placement null,
        // and preload then does nothing.
        placement = null;
        JSONObject section = adWhirlManager.getPlacementConfig(placementName);
        if (section == null)
            return;
        AdPlacementInfo info = new AdPlacementInfo(section.optJSONArray("rations"), section.optJSONObject("hint"));
        if (info.getRationsList().isEmpty())
            return;
        placement = info;
        failuresInRow = 0;
        preload();
    }

    public AdWhirlManager getAdWhirlManager() {
        return adWhirlManager;
    }

    /** The bound activity while it is alive, else null. */
    public Activity getActivity() {
        // Finishing or destroyed activities count as gone, so ads are never loaded or shown on
        // them.
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return null;
        return activity;
    }

    /** Stops loading ads. */
    public void pause() {
        paused = true;
        // Cancels any pending delayed preload; loaded adapters are kept and can still be shown
        // after resume.
        handler.removeCallbacks(preloadRunnable);
    }

    /** Binds the activity that shows the ads and starts loading. */
    public void resume(Activity activity) {
        // A null activity keeps the one already bound.
        if (activity != null)
            activityRef = new WeakReference<>(activity);
        paused = false;
        preload();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Releases the loaded ads; complete also unbinds the activity and pauses the manager.
     */
    public void destroy(boolean complete) {
        // An adapter that throws during destroy is reported, and the loop moves on so the
        // remaining adapters are still released.
        for (InterstitialAdapter adapter : adapters.values()) {
            try {
                adapter.destroy();
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
            }
        }
        adapters.clear();
        currentAdapter = null;
        if (complete) {
            pause();
            activityRef = new WeakReference<>(null);
        }
    }

    public boolean isAdLoaded() {
        return currentAdapter != null && currentAdapter.isAdLoaded();
    }

    /**
     * Shows the loaded ad; when none is ready, starts loading one and returns false.
     */
    public boolean show() {
        if (paused || getActivity() == null)
            return false;
        // If the ad is loaded but the adapter's show() fails, the code falls through and starts a
        // new load.
        if (isAdLoaded() && currentAdapter.show())
            return true;
        preload();
        return false;
    }

    /** Seconds since an ad was last shown; Long.MAX_VALUE when none was. */
    public long getSecFromLastAdShown() {
        if (lastAdShownTime < 0)
            return Long.MAX_VALUE;
        // Integer division truncates, so for example 1999 ms gives 1 second; elapsedRealtime keeps
        // counting while the device sleeps.
        return (SystemClock.elapsedRealtime() - lastAdShownTime) / 1000;
    }

    /**
     * Makes sure the current network has an ad loaded or loading.
     */
    public boolean preload() {
        // Cancels any queued retry, so a direct call and a scheduled one don't both run.
        handler.removeCallbacks(preloadRunnable);
        if (paused || placement == null || getActivity() == null)
            return false;
        if (currentAdapter == null) {
            // The lambda receives the hinted network when it is not among the rations, and only
            // reports it.
            Ration ration = placement.getNextRation(failedHint -> AdWhirlUtil.NonFatalError.collectReport("Hinted network not configured: " + failedHint));
            currentAdapter = getAdapter(ration);
            if (currentAdapter == null) {
                // A network whose adapter can't be created counts as a failure, so reportFail
                // moves on to the next ration or waits.
                reportFail(ration.type);
                return false;
            }
        }
        if (currentAdapter.isAdLoaded())
            return false;
        boolean started = currentAdapter.preload();
        // an SDK still initializing can't load yet: ask again shortly
        if (!started && currentAdapter.isInitializationInProgress())
            handler.postDelayed(preloadRunnable, 1000);
        return started;
    }

    /**
     * Returns the cached adapter for the ration type; otherwise it builds one for the supported
     * networks and returns null when the type is unsupported or construction throws.
     */
    private InterstitialAdapter getAdapter(Ration ration) {
        InterstitialAdapter adapter = adapters.get(ration.type);
        if (adapter != null)
            return adapter;
        try {
            switch (ration.type) {
                case AdWhirlUtil.NETWORK_TYPE_ADMOB:
                    // getActivity is non-null here because preload checked it just before calling.
                    adapter = new AdMobInterstitialAdapter(getActivity(), ration, this);
                    break;
                case AdWhirlUtil.NETWORK_TYPE_FACEBOOK:
                    adapter = new FBInterstitialAdapter(getActivity(), ration, this);
                    break;
                default:
                    AdWhirlUtil.NonFatalError.collectReport("Unsupported ad network: " + ration);
                    return null;
            }
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Unable to create adapter for " + ration, t);
            return null;
        }
        if (lastScreenDimensions != null)
            adapter.onScreenDimensionsChanged(lastScreenDimensions);
        adapters.put(ration.type, adapter);
        return adapter;
    }

    public void reportShow(int type) {
        Log.d(TAG, "ad shown, network " + type);
        // Showing an ad starts the mute period that AdEventReceiver measures with
        // getSecFromLastAdShown, and resets the failure streak.
        lastAdShownTime = SystemClock.elapsedRealtime();
        failuresInRow = 0;
    }

    public void reportClick(int type) {
        Log.d(TAG, "ad clicked, network " + type);
    }

    /** The ad was shown and closed: load the next one from the same network. */
    public void reportSuccess(InterstitialAdapter adapter) {
        failuresInRow = 0;
        // Posted rather than called directly, so the next preload runs on the main thread after
        // the adapter's callback has returned.
        handler.post(preloadRunnable);
    }

    /** The network failed: hand over to the next one, or wait when all have failed in a row. */
    public void reportFail(int type) {
        Log.d(TAG, "ad failed, network " + type);
        // currentAdapter is only dropped when the failing type matches it; the streak still grows
        // for any reported type.
        if (currentAdapter != null && currentAdapter.getType() == type)
            currentAdapter = null;
        failuresInRow++;
        handler.removeCallbacks(preloadRunnable);
        // Example with two rations: the first failure makes the count 1 and triggers an immediate
        // preload of the next ration. The second failure makes it 2, which is at least 2, so the
        // count resets and the next try comes after 60000 ms.
        if (placement != null && failuresInRow >= placement.getRationsList().size()) {
            failuresInRow = 0;
            handler.postDelayed(preloadRunnable, RETRY_DELAY_MS);
        } else {
            handler.post(preloadRunnable);
        }
    }

    /**
     * Only the destroy event matters here; the other callbacks are empty.
     */
    private class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityDestroyed(Activity activity) {
            // the adapters keep the activity: release them with it
            if (activity == activityRef.get())
                destroy(true);
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    }
}
