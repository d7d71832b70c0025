/*
 * Decides when the game screens show an interstitial. Each screen event increments a counter
 * stored in the AdWhirl preferences. Once a counter reaches its event's period, the receiver asks
 * InterstitialAdManager to show an ad, and resets the counter only when show() succeeds.
 * getInstance also binds the calling activity to the manager, which starts ad loading there.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.SharedPreferences;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;

/**
 * Counts the events the screens report and shows an interstitial when an event has come up as
 * many times as its period in CardAppConfig's interstitial ads config (0 = never), and no ad was
 * shown within the mute period. A due event stays due until an ad is shown for it.
 */
public class AdEventReceiver {

    private static AdEventReceiver instance;

    enum Event { on_start_app, on_new_game, on_win_game, on_closed_options, on_changed_appearance, on_share_result }

    /**
     * Binds the activity to the interstitial manager, which then loads ads on it.
     */
    public static synchronized AdEventReceiver getInstance(Activity activity) {
        if (instance == null)
            instance = new AdEventReceiver();
        InterstitialAdManager manager = CardGameApplication.getInterstitialAdManager();
        // Resumes when the manager is paused or bound to a different activity, so the latest
        // screen becomes the one that loads and shows ads.
        if (manager != null && activity != null && (manager.isPaused() || manager.getActivity() != activity))
            manager.resume(activity);
        return instance;
    }

    public boolean onStartApp() { return onEvent(Event.on_start_app); }
    public boolean onNewGame() { return onEvent(Event.on_new_game); }
    public boolean onWinGame() { return onEvent(Event.on_win_game); }
    public boolean onClosedOptions() { return onEvent(Event.on_closed_options); }
    public boolean onChangedAppearance() { return onEvent(Event.on_changed_appearance); }
    public boolean onShareResult() { return onEvent(Event.on_share_result); }

    private static int getPeriod(Event event, CardAppConfig.InterstitialAdsConfig config) {
        switch (event) {
            case on_start_app: return config.onStartAppPeriod;
            case on_new_game: return config.onNewGamePeriod;
            case on_win_game: return config.onWinGamePeriod;
            case on_closed_options: return config.onClosedOptionsPeriod;
            case on_changed_appearance: return config.onChangeAppearancePeriod;
            default: return config.onShareResultPeriod;
        }
    }

    /** Returns true when an interstitial was shown for this event. */
    private boolean onEvent(Event event) {
        CardAppConfig.InterstitialAdsConfig config = CardGameApplication.getAppConfig().getInterstitialAdsConfig();
        SharedPreferences prefs = AdWhirlManager.getPrefs();
        // Returns before counting when the AdWhirl preferences don't exist yet (no AdWhirlManager
        // built), so those events are not counted.
        if (config == null || prefs == null || !config.interstitialAdsEnabled || getPeriod(event, config) <= 0)
            return false;

        // counts survive restarts, so "every 3rd start" holds across launches
        String countKey = "adEventCount." + event.name();
        int count = prefs.getInt(countKey, 0) + 1;
        prefs.edit().putInt(countKey, count).apply();
        // Example with period 3: the first and second events store 1 and 2 and return false; the
        // third stores 3 and tries to show. If the ad is muted or not loaded, the count stays 3
        // and the fourth event tries again.
        if (count < getPeriod(event, config))
            return false;

        InterstitialAdManager manager = CardGameApplication.getInterstitialAdManager();
        // getSecFromLastAdShown is in seconds and is Long.MAX_VALUE when no ad has been shown, so
        // the first ad is never muted.
        if (manager == null || manager.getSecFromLastAdShown() < config.mutePeriodTime)
            return false;
        if (!manager.show())
            return false;
        prefs.edit().putInt(countKey, 0).apply();
        return true;
    }
}
