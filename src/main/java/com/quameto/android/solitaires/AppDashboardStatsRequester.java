/*
 * For each package id, sendRequest chooses one of two paths. A package the PackageManager does not
 * know gets a not-installed result posted to the main thread. An installed one gets an ordered
 * broadcast, and fromResult turns its final result into data. Every result reaches the listener
 * through deliver on the main looper, one call per package, not necessarily in the order of
 * packageIds.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Collects the dashboard line of each promoted app: an app that is not installed is offered for
 * install; an installed one is asked for its rating and played/solved totals by an ordered
 * broadcast, and shows dashes when it does not answer.
 */
public class AppDashboardStatsRequester {
    static final String ACTION_REQUEST_STATS = "com.quameto.solitaires.DASHBOARD_STATS";

    public interface OnStatReceivedListener {
        void onStatReceived(String packageName, AppDashboardStatsData appDashboardStatsData);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStatReceivedListener listener;

    public void setStatReceivedListener(OnStatReceivedListener listener) {
        this.listener = listener;
    }

    public void sendRequest(Context context, String[] packageIds) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : packageIds) {
            boolean installed;
            try {
                pm.getPackageInfo(packageName, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            if (!installed) {
                AppDashboardStatsData data = new AppDashboardStatsData();
                data.appState = AppDashboardStatsData.STATE_NOT_INSTALLED;
                // The result is posted rather than delivered at once, so a not-installed app also
                // reaches the listener on the main thread, after sendRequest returns, just like
                // the broadcast answers.
                mainHandler.post(() -> deliver(packageName, data));
                continue;
            }
            Intent request = new Intent(ACTION_REQUEST_STATS).setPackage(packageName);
            // The initial result is RESULT_CANCELED with no extras. If no receiver in the target
            // app sets a result, fromResult gets exactly that and reports the unknown state. The
            // final receiver runs on mainHandler.
            context.sendOrderedBroadcast(request, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    deliver(packageName, fromResult(getResultCode(), getResultExtras(false)));
                }
            }, mainHandler, Activity.RESULT_CANCELED, null, null);
        }
    }

    static AppDashboardStatsData fromResult(int resultCode, Bundle extras) {
        AppDashboardStatsData data = new AppDashboardStatsData();
        // Any result other than RESULT_OK, or missing extras, leaves the defaults: state unknown
        // and rating Integer.MIN_VALUE. Missing keys fall back the same way, so extras holding
        // only played=5 give rating MIN_VALUE, trend 0, played 5 and solved 0.
        if (resultCode != Activity.RESULT_OK || extras == null) return data;
        data.appState = AppDashboardStatsData.STATE_INSTALLED;
        data.rating = extras.getInt("rating", Integer.MIN_VALUE);
        data.ratingTrend = extras.getInt("ratingDelta", 0);
        data.totalPlayed = extras.getInt("played", 0);
        data.totalSolved = extras.getInt("won", 0);
        return data;
    }

    private void deliver(String packageName, AppDashboardStatsData data) {
        // The listener is read at delivery time, so one set after sendRequest but before the
        // answers arrive still gets them. With no listener set, results are dropped.
        if (listener != null) listener.onStatReceived(packageName, data);
    }
}
