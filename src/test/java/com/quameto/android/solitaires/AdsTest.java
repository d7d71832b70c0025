package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The AdWhirl interstitials as the game reaches them: the config seeded by CardAppConfig, loaded by
 * AdWhirlManager.start(), the game screen's events counted by AdEventReceiver, and the ad shown by
 * InterstitialAdManager through the AdMob or Audience Network adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static String seededConfig;
    private SharedPreferences prefs;
    private InterstitialAdManager manager;

    @Before
    public void setUp() {
        CardGameApplication.getAdWhirlManager();
        manager = CardGameApplication.getInterstitialAdManager();
        manager.destroy(true);
        prefs = AdWhirlManager.getPrefs();
        if (seededConfig == null)
            seededConfig = prefs.getString("config", null);
        SharedPreferences.Editor editor = prefs.edit().remove("IADHint");
        for (String key : prefs.getAll().keySet())
            if (key.startsWith("adEventCount."))
                editor.remove(key);
        editor.commit();
        // the clock starts over with each test while the manager keeps the time of its last ad
        while (manager.getSecFromLastAdShown() < 3600)
            idle(3600);
    }

    /**
     * The game, the app's preferences and the manager's time of its last ad outlive the test (the
     * clock starts over): leave the seeded config, no game in progress and no ad shown for the
     * classes run after.
     */
    @AfterClass
    public static void restoreState() throws Exception {
        AdWhirlManager.getPrefsEditor().putString("config", seededConfig).commit();
        CardGameApplication.getAdWhirlManager().start();
        idle(0);
        CardGameApplication.getAppPrefsEditor().clear().commit();
        GameStates.normalState = new GameStates.NormalState();
        Field lastAdShownTime = InterstitialAdManager.class.getDeclaredField("lastAdShownTime");
        lastAdShownTime.setAccessible(true);
        lastAdShownTime.setLong(CardGameApplication.getInterstitialAdManager(), -1);
    }

    /**
     * Stores the seeded config with the given hint, new-game period and mute period (left out when
     * negative; the admob key replaced when given) and loads it as a config change.
     */
    private void configure(int hint, int newGamePeriod, int mutePeriod, String admobKey) throws Exception {
        JSONObject config = new JSONObject(prefs.getString("config", null));
        JSONObject placement = config.getJSONObject("Interstitial");
        placement.put("hint", new JSONObject().put("providerId", hint));
        if (admobKey != null)
            placement.getJSONArray("rations").getJSONObject(0).put("key", admobKey);
        config.getJSONObject("app_config").getJSONObject("interstitial_ads")
                .put("interstitial_ads_enabled", true).put("on_start_app", 0).put("on_new_game", newGamePeriod).put("mute_period", mutePeriod);
        if (mutePeriod < 0)
            config.getJSONObject("app_config").getJSONObject("interstitial_ads").remove("mute_period");
        prefs.edit().putString("config", config.toString()).commit();
        CardGameApplication.getAdWhirlManager().start();
        idle(0);
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * Starts the game screen as the menu's Play does. Its first start caches the background and
     * themes the colours from it, which rebuilds the screen at the next resume: wait for that
     * and return the screen in use.
     */
    private static StrategyGame startGame() throws Exception {
        ActivityController<StrategyGame> controller = Robolectric.buildActivity(StrategyGame.class, CardGameActivity.getLaunchIntent()).setup();
        StrategyGame game = controller.get();
        for (int i = 0; i < 100 && !game.getFileStreamPath(MyCoordinatorLayout.getCustomBackgroundFileName(true)).exists()
                && !game.getFileStreamPath(MyCoordinatorLayout.getCustomBackgroundFileName(false)).exists(); i++) {
            idle(0);
            Thread.sleep(50);
        }
        controller.pause().resume();
        idle(0);
        game = (StrategyGame) CardGameActivity.getLastKnownGameInstance();
        shadowOf(game).getNextStartedActivity();
        return game;
    }

    /** New game through the game's dialog; returns the ad screen started after it, or null. */
    private static Intent newGame(StrategyGame game) {
        game.showNewGameDialog();
        Intent dialog = shadowOf(game).getNextStartedActivity();
        assertEquals(NewGameV3Dialog.class.getName(), dialog.getComponent().getClassName());
        shadowOf(game).receiveResult(dialog, 15086, null);
        return shadowOf(game).getNextStartedActivity();
    }

    /** The user closes the ad screen. */
    private static void closeAd(Activity ad) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button)
                child.performClick();
        }
        assertTrue(ad.isFinishing());
        idle(3);
    }

    private void dueNewGameShowsAdThrough(int network, Class<? extends AdActivity> screen) throws Exception {
        StrategyGame game = startGame();
        configure(network, 3, 0, null);
        idle(3); // the SDK starts and the ad loads
        assertTrue(manager.isAdLoaded());
        assertNull(newGame(game));
        assertNull(newGame(game));
        Intent ad = newGame(game);
        assertNotNull("third new game shows the ad", ad);
        assertEquals(screen.getName(), ad.getComponent().getClassName());

        Activity adScreen = Robolectric.buildActivity(screen, ad).setup().get();
        assertEquals(0, manager.getSecFromLastAdShown());
        closeAd(adScreen);
        // shown and closed, not tapped: no click is reported
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("ad clicked")));
        // after an ad the count starts over, and the same network loads the next one
        assertTrue(manager.isAdLoaded());
        assertNull(newGame(game));
        assertNull(newGame(game));
        assertNotNull(newGame(game));
    }

    @Test
    public void dueNewGameShowsAdMobInterstitial() throws Exception {
        dueNewGameShowsAdThrough(1, AdActivity.class);
    }

    @Test
    public void dueNewGameShowsAudienceNetworkInterstitial() throws Exception {
        dueNewGameShowsAdThrough(2, AudienceNetworkActivity.class);
    }

    @Test
    public void failingNetworkHandsOverToTheNext() throws Exception {
        StrategyGame game = startGame();
        configure(1, 1, 0, "not-an-ad-unit");
        idle(3);
        assertTrue(manager.isAdLoaded());
        Intent ad = newGame(game);
        assertNotNull(ad);
        assertEquals(AudienceNetworkActivity.class.getName(), ad.getComponent().getClassName());
    }

    @Test
    public void dueEventWaitsForLoadedAdAndMutePeriod() throws Exception {
        StrategyGame game = startGame();
        configure(1, 2, -1, null); // the config leaves the mute period out: the default's 90 s hold
        // due before any ad has loaded: nothing shown, and the event stays due
        assertNull(newGame(game));
        assertNull(newGame(game));
        idle(3);
        Intent ad = newGame(game);
        assertNotNull(ad);
        closeAd(Robolectric.buildActivity(AdActivity.class, ad).setup().get());

        // within the mute period a due event shows nothing; after it, the next one does
        assertNull(newGame(game));
        assertNull(newGame(game));
        idle(90);
        ad = newGame(game);
        assertNotNull(ad);
        closeAd(Robolectric.buildActivity(AdActivity.class, ad).setup().get());

        // interstitials switched off by the config: never shown
        JSONObject config = new JSONObject(prefs.getString("config", null));
        config.getJSONObject("app_config").getJSONObject("interstitial_ads").put("interstitial_ads_enabled", false);
        prefs.edit().putString("config", config.toString()).commit();
        CardGameApplication.getAdWhirlManager().start();
        idle(100);
        assertTrue(manager.isAdLoaded());
        assertNull(newGame(game));
        assertNull(newGame(game));
    }
}
