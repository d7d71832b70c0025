/*
 * Base class for one ad network's interstitial, driven by InterstitialAdManager. Subclasses
 * implement loading, showing and destroying, and send results back through reportSuccess and
 * reportError. They also mark their SDK start-up with setInitializationInProgress. The static map
 * records when each adapter class began initializing, so getFailedAdaptersVerboseList can name the
 * classes that have been initializing for at least the timeout.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.adwhirl.InterstitialAdManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the interstitial adapters: one ad network, driven by the InterstitialAdManager.
 */
public abstract class InterstitialAdapter {

    // An SDK initialization still running after this long is listed as failed
    static final long INITIALIZATION_TIMEOUT_MS = 30000;
    /**
     * Keyed by the simple class name, so two instances of the same class share one entry: the
     * latest start time wins, and either instance's finish removes it. Insertion order keeps the
     * list in start order.
     */
    private static final Map<String, Long> initializationsInProgress = new LinkedHashMap<>();

    protected int _type;
    private boolean initializationInProgress;

    public abstract void destroy();

    public abstract void initAd(Activity activity, String key);

    public abstract boolean show();

    public abstract boolean isAdLoaded();

    public abstract boolean preload();

    public int getType() {
        return _type;
    }

    public void onScreenDimensionsChanged(Intent dimensions) {
    }

    public boolean isInitializationInProgress() {
        return initializationInProgress;
    }

    /**
     * The instance flag drives the 1-second retry in InterstitialAdManager.preload; the static map
     * only feeds the diagnostic list.
     */
    protected void setInitializationInProgress(boolean inProgress) {
        initializationInProgress = inProgress;
        synchronized (initializationsInProgress) {
            if (inProgress)
                initializationsInProgress.put(getClass().getSimpleName(), SystemClock.elapsedRealtime());
            else
                initializationsInProgress.remove(getClass().getSimpleName());
        }
    }

    /** The ad was shown and closed. */
    protected void reportSuccess(InterstitialAdManager caller) {
        caller.reportSuccess(this);
    }

    /** The ad failed to load or show. */
    protected void reportError(InterstitialAdManager caller, int type) {
        // Forwards the type it is given, which need not equal this adapter's _type.
        caller.reportFail(type);
    }

    /**
     * Adapters whose SDK initialization has not finished in time, or null when there are none.
     */
    public static String getFailedAdaptersVerboseList() {
        // Example: a class that started at 10000 ms, checked at 45500 ms, has 35500 ms elapsed,
        // which is at least 30000, so it is listed as "Name (initializing for 35s)".
        StringBuilder sb = new StringBuilder();
        long now = SystemClock.elapsedRealtime();
        synchronized (initializationsInProgress) {
            for (Map.Entry<String, Long> entry : initializationsInProgress.entrySet()) {
                long elapsed = now - entry.getValue();
                if (elapsed >= INITIALIZATION_TIMEOUT_MS) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(entry.getKey()).append(" (initializing for ").append(elapsed / 1000).append("s)");
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
