/*
 * Device and thread helpers: a lasting per-install id, a connectivity check, and ways to run code
 * on the main thread or report when it is not running there.
 */
package com.adwhirl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.quameto.android.solitaires.CardGameApplication;

import java.util.UUID;

public class DeviceInfoUtils {

    private static String deviceId;

    /**
     * A random id made on first use and kept for the life of the install, where settings' backup
     * reads it and their restore writes it back.
     */
    public static synchronized String getDeviceId(Context context) {
        // The id is cached in a static field after the first call; synchronization makes sure two
        // first callers don't create two different ids.
        if (deviceId == null) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            deviceId = prefs.getString("PREF_UNIQUE_ID", "");
            // An empty stored value means no id exists yet; the new UUID is written with apply,
            // which updates memory right away and writes to disk later.
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("PREF_UNIQUE_ID", deviceId).apply();
            }
        }
        return deviceId;
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        Context context = CardGameApplication.getAppContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no application context or no connectivity service.
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Creates a new handler on each call.
     */
    public static Handler getMainThreadHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Runs now on the main thread, else posts to it.
     */
    public static void executeOnMainLoop(Runnable runnable) {
        // On the main thread the runnable runs before this method returns; from any other thread
        // it runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            getMainThreadHandler().post(runnable);
    }

    public static void assertUIThread() {
        // Only reports a wrong thread; execution continues.
        AdWhirlUtil.NonFatalError.checkAndReportIf(Looper.myLooper() != Looper.getMainLooper(), "UI thread expected");
    }
}
