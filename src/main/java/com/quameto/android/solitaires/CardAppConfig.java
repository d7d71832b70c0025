/*
 * Holds the app's configuration in groups for interstitial ads, multiplayer, local notifications,
 * banners and features. loadDefaultValues first seeds stored preferences with the bundled config
 * and fills every group from resources and constants. A local broadcast of
 * com.quameto.adwhirl.config.changed runs loadConfigValues, which rebuilds each group found in the
 * AdWhirl manager's application JSON, and then announces com.quameto.solitaires.config.changed.
 * Each update builds a new group object and swaps the reference, so callers holding an earlier
 * object keep its values.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAppConfig {

    /**
     * All periods start at 0 and interstitialAdsEnabled at true; loadFromJSONObject overwrites
     * only the keys present, so loading defaults first and then JSON layers one over the other.
     */
    static class InterstitialAdsConfig
    {
        public boolean interstitialAdsEnabled = true;
        public int onStartAppPeriod;
        public int onNewGamePeriod;
        public int onWinGamePeriod;
        public int onClosedOptionsPeriod;
        public int onChangeAppearancePeriod;
        public int onShowSolutionPeriod;
        public int onShareResultPeriod;
        int onMultiplayFinishPeriod;
        public int mutePeriodTime;
        boolean videoEnabled;

        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            // Throws JSONException if "interstitial_ads" is absent, which is why loadConfigValues
            // checks for it first.
            JSONObject interstitialAdsJSON = jsonObject.getJSONObject("interstitial_ads");
            if (interstitialAdsJSON.has("on_start_app")) {
                onStartAppPeriod = interstitialAdsJSON.getInt("on_start_app");
            }
            if (interstitialAdsJSON.has("on_new_game")) {
                onNewGamePeriod = interstitialAdsJSON.getInt("on_new_game");
            }
            if (interstitialAdsJSON.has("on_win_game")) {
                onWinGamePeriod = interstitialAdsJSON.getInt("on_win_game");
            }
            if (interstitialAdsJSON.has("on_closed_options")) {
                onClosedOptionsPeriod = interstitialAdsJSON.getInt("on_closed_options");
            }
            if (interstitialAdsJSON.has("on_changed_appearance")) {
                onChangeAppearancePeriod = interstitialAdsJSON.getInt("on_changed_appearance");
            }
            if (interstitialAdsJSON.has("on_show_solution")) {
                onShowSolutionPeriod = interstitialAdsJSON.getInt("on_show_solution");
            }
            if (interstitialAdsJSON.has("on_share_result")) {
                onShareResultPeriod = interstitialAdsJSON.getInt("on_share_result");
            }
            // org.json treats "multiplay.on_finish" as one literal key, not a nested path.
            if (interstitialAdsJSON.has("multiplay.on_finish")) {
                onMultiplayFinishPeriod = interstitialAdsJSON.getInt("multiplay.on_finish");
            }
            if (interstitialAdsJSON.has("mute_period")) {
                mutePeriodTime = interstitialAdsJSON.getInt("mute_period");
            }
            if (interstitialAdsJSON.has("video_enabled")) {
                videoEnabled = interstitialAdsJSON.getBoolean("video_enabled");
            }
            if (interstitialAdsJSON.has("interstitial_ads_enabled")) {
                interstitialAdsEnabled = interstitialAdsJSON.getBoolean("interstitial_ads_enabled");
            }
        }

        void loadDefaults() {
            Context appContext = CardGameApplication.getAppContext();
            // The resource string must be a JSON object with a top-level "interstitial_ads"
            // object.
            String defaultConfig = appContext.getString(R.string.InterstitialAdsDefaultJSON);
            try {
                JSONObject jsonObject = new JSONObject(defaultConfig);
                loadFromJSONObject(jsonObject);
            } catch (Throwable throwable) {
                AdWhirlUtil.NonFatalError.collectReport("loadDefaults. Failed to parse default JSON", throwable);
            }

        }
    }

    static class MultiplayConfig
    {
        public boolean enabled;

        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject multiplayJSON = jsonObject.getJSONObject("Multiplay");
            // A missing "Enabled" throws, which aborts loadConfigValues before any later group is
            // replaced.
            enabled = multiplayJSON.getBoolean("Enabled");
        }

        void loadDefaults() {
            Context appContext = CardGameApplication.getAppContext();
            // parseBoolean yields true only for "true" in any letter case; anything else disables
            // multiplayer.
            enabled = Boolean.parseBoolean(appContext.getString(R.string.multiplayEnabled));
        }
    }

    static class CardGameActivityConfig
    {
        public boolean advertisementBannersEnabled;

        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject cardGameActivityJSON = jsonObject.getJSONObject("CardGameActivity");
            advertisementBannersEnabled = cardGameActivityJSON.getBoolean("AdvertisementBanners");
        }

        void loadDefaults() {
            advertisementBannersEnabled = true;
        }
    }

    static class LocalNotificationsConfig
    {
        public boolean enabled;
        public int daysOfInactivity;

        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject localNotificationsJSON = jsonObject.getJSONObject("LocalNotifications");
            enabled = localNotificationsJSON.getBoolean("EnableNotifications");
            daysOfInactivity = localNotificationsJSON.getInt("DaysOfInactivity");
        }

        void loadDefaults()
        {
            enabled = true;
            daysOfInactivity = 7;
        }
    }

    static class FeaturesConfig
    {
        boolean gameLevelEnabled;
        public boolean gPlusEnabled;

        void loadDefaults()
        {
            // Depends only on which game flags in D are set; gPlusEnabled simply mirrors
            // gameLevelEnabled.
            gameLevelEnabled = D.klondikeGame || D.freecellGame || D.pyramidGame;
            gPlusEnabled = gameLevelEnabled;
        }

        void loadFromJSONObject(JSONObject jsonObject)
        {
            // The JSON is ignored, so this always equals the defaults.
            loadDefaults();
        }
    }

    private MultiplayConfig multiplayConfig;
    private LocalNotificationsConfig localNotificationsConfig;
    private CardGameActivityConfig cardGameActivityConfig;
    private InterstitialAdsConfig interstitialAdsConfig;
    private FeaturesConfig featuresConfig;

    public CardAppConfig()
    {

        BroadcastReceiver onConfigChangedBR = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reloads before rebroadcasting, so listeners of the solitaires intent read the
                // new groups.
                loadConfigValues();
                broadcastConfigChange();
            }
        };

        CardGameApplication.getLbm().registerReceiver(onConfigChangedBR,
                new IntentFilter("com.quameto.adwhirl.config.changed"));
    }

    public InterstitialAdsConfig getInterstitialAdsConfig() { return interstitialAdsConfig; }
    public LocalNotificationsConfig getLocalNotificationsConfig() { return localNotificationsConfig; }
    public CardGameActivityConfig getCardGameActivityConfig() { return cardGameActivityConfig; }
    public FeaturesConfig getFeaturesConfig() { return featuresConfig; }

    private void broadcastConfigChange()
    {
        Log.d("CardAppConfig", "Broadcasting config change");
        Intent intent = new Intent("com.quameto.solitaires.config.changed");
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    private void loadConfigValues()
    {
        AdWhirlManager adWhirlManager = CardGameApplication.getAdWhirlManager();
        // Without a manager or a stored application config, every group keeps its current object.
        if (adWhirlManager == null)
        {
            Log.e("CardAppConfig", "loadConfigValues. Adwhirl Manager is NULL");
            return;
        }
        try
        {
            String applicationConfigJSON = adWhirlManager.getApplicationConfigJSON();
            if (applicationConfigJSON == null)
            {
                Log.d("CardAppConfig", "loadConfigValues. application config is null");
                return;
            }
            JSONObject jsonObject = new JSONObject(applicationConfigJSON);

            // Groups absent from the JSON keep their previous objects; interstitial ads alone
            // start from defaults before the JSON overlay.
            if (jsonObject.has("interstitial_ads"))
            {
                InterstitialAdsConfig adsConfig = new InterstitialAdsConfig();
                adsConfig.loadDefaults();
                adsConfig.loadFromJSONObject(jsonObject);
                this.interstitialAdsConfig = adsConfig;
            }
            if (jsonObject.has("Multiplay"))
            {
                MultiplayConfig matchConfig = new MultiplayConfig();
                matchConfig.loadFromJSONObject(jsonObject);
                this.multiplayConfig = matchConfig;
            }
            if (jsonObject.has("LocalNotifications"))
            {
                LocalNotificationsConfig config = new LocalNotificationsConfig();
                config.loadFromJSONObject(jsonObject);
                this.localNotificationsConfig = config;
            }
            if (jsonObject.has("CardGameActivity"))
            {
                CardGameActivityConfig cardGameActivityConfig = new CardGameActivityConfig();
                cardGameActivityConfig.loadFromJSONObject(jsonObject);
                this.cardGameActivityConfig = cardGameActivityConfig;
            }
            // Features are rebuilt on every successful parse, even though they only take defaults.
            FeaturesConfig featuresConfig = new FeaturesConfig();
            featuresConfig.loadFromJSONObject(jsonObject);
            this.featuresConfig = featuresConfig;
        }
        catch (Throwable throwable)
        {
            // Groups assigned before a failure stay updated, while the ones after it keep their
            // old values.
            AdWhirlUtil.NonFatalError.collectReport("loadConfigValues in troubles", throwable);
        }
    }

    void loadDefaultValues()
    {
        // Runs first so a stored config exists before the groups are filled.
        adwhirlCheckConfig();
        InterstitialAdsConfig interstitialAdsConfig = new InterstitialAdsConfig();
        interstitialAdsConfig.loadDefaults();
        this.interstitialAdsConfig = interstitialAdsConfig;

        MultiplayConfig multiplayConfig = new MultiplayConfig();
        multiplayConfig.loadDefaults();
        this.multiplayConfig = multiplayConfig;

        LocalNotificationsConfig localNotificationsConfig = new LocalNotificationsConfig();
        localNotificationsConfig.loadDefaults();
        this.localNotificationsConfig = localNotificationsConfig;

        CardGameActivityConfig cardGameActivityConfig = new CardGameActivityConfig();
        cardGameActivityConfig.loadDefaults();
        this.cardGameActivityConfig = cardGameActivityConfig;

        FeaturesConfig featuresConfig = new FeaturesConfig();
        featuresConfig.loadDefaults();
        this.featuresConfig = featuresConfig;

    }

    // Stores the bundled config, with ad ids filled in, if none is saved yet
    private void adwhirlCheckConfig()
    {
        final SharedPreferences prefs = AdWhirlManager.getPrefs();
        if (!prefs.contains("config"))
        {
            final Context context = CardGameApplication.getAppContext();
            String jsonStr = context.getString(R.string.rawConfig);

            // Each pattern escapes $ for the regex and pairs by index with resIds; because
            // replaceAll also gives $ and backslash special meaning in the replacement, resource
            // values must not contain them.
            final String[] params =  new String[]{"\\$ID_ADMOB\\$","\\$NID_ADMOB\\$","\\$NID_ADMOB_IAD\\$","\\$ID_FB\\$","\\$NID_FB\\$"};
            final int[] resIds =  new int[]{R.string.ID_ADMOB,R.string.NID_ADMOB,R.string.NID_ADMOB_IAD,R.string.ID_FB,R.string.NID_FB};

            for (int i=0; i < params.length; i++)
            {
                jsonStr = jsonStr.replaceAll(params[i], context.getString(resIds[i]));
            }

            // Written once, with its fixed configversion value, only when no "config" key exists;
            // apply saves to disk in the background.
            prefs.edit().
                    putString("config", jsonStr).
                    putInt("configversion", 480).
                    apply();
        }
    }
}
