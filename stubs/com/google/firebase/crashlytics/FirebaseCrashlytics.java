// Stand-in for Firebase Crashlytics: keeps the user id and custom keys; reports go to the log while enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    /**
     * Starts disabled here, while Crashlytics collects by default unless the manifest turns it
     * off.
     */
    private boolean collectionEnabled;
    private String userId;
    private final Map<String, String> customKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void sendUnsentReports() {
        if (collectionEnabled) Log.i("Crashlytics", "reports sent for " + userId + " " + customKeys);
    }
}
