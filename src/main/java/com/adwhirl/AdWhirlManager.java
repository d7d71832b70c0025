/*
 * Keeps the ad configuration that was last stored as one JSON string and hands out its
 * per-placement sections. The constructor opens the preferences file and stores it in a static
 * field, so the static getters and other classes see the file of the most recently built manager.
 * start() then parses the stored string and, only when parsing succeeds, sends CONFIG_CHANGED
 * through the local broadcast manager. InterstitialAdManager listens for that broadcast and
 * rebuilds its placement from getPlacementConfig.
 */
package com.adwhirl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.util.AdWhirlUtil;

import org.json.JSONObject;

/**
 * Holds the AdWhirl configuration: one JSON stored in the AdWhirl preferences under "config",
 * with a section per placement ({"rations": [...], "hint": {...}}) and the application config
 * under "app_config".
 */
public class AdWhirlManager {

    public static final String TAG = "Ads::AdWhirlManager";
    public static final String CONFIG_CHANGED = "com.quameto.adwhirl.config.changed";

    /**
     * Shared by every manager instance and replaced on each construction; it stays null until the
     * first manager exists.
     */
    private static SharedPreferences prefs;

    private final Context context;
    private JSONObject config;

    public AdWhirlManager(Context context, String appId) {
        this.context = context;
        prefs = context.getSharedPreferences("adwhirl." + appId, Context.MODE_PRIVATE);
    }

    /** Null until a manager is created. */
    public static SharedPreferences getPrefs() {
        return prefs;
    }

    /** Null until a manager is created. */
    public static SharedPreferences.Editor getPrefsEditor() {
        // Each call makes a fresh editor, so edits are not shared between callers.
        return prefs == null ? null : prefs.edit();
    }

    /**
     * Loads the stored configuration and tells its users that it changed.
     */
    public void start() {
        String json = prefs.getString("config", null);
        if (json == null) {
            Log.w(TAG, "no stored config");
            return;
        }
        try {
            // If the JSON fails to parse, the previously loaded config is kept, and no broadcast
            // is sent.
            config = new JSONObject(json);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Invalid stored AdWhirl config", t);
            return;
        }
        Log.d(TAG, "config loaded, version " + prefs.getInt("configversion", 0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CONFIG_CHANGED));
    }

    /** The application config JSON, or null when none is loaded. */
    public String getApplicationConfigJSON() {
        JSONObject appConfig = config == null ? null : config.optJSONObject("app_config");
        return appConfig == null ? null : appConfig.toString();
    }

    /** The section of a placement, or null. */
    JSONObject getPlacementConfig(String placementName) {
        // Returns null both before start() has loaded anything and when the placement has no
        // object section.
        return config == null ? null : config.optJSONObject(placementName);
    }
}
