/*
 * Shows AdMob interstitials for one ad unit key, keeping a separate interstitial wrapper for each
 * screen size. The constructor starts Mobile Ads initialization; its callback marks the adapter
 * initialized and picks the wrapper for the current screen, which starts the first load. Screen
 * dimension changes switch the active wrapper, creating and preloading one for a new size. show()
 * displays the active wrapper's ad, and each wrapper's listener forwards show, click, close and
 * failure events to the InterstitialAdManager caller. The nested InterstitialAd holds a loaded SDK
 * ad until its first full-screen event, so every shown ad has to be loaded again.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdMobInterstitialAdapter extends InterstitialAdapter {

    public static final String TAG = "Ads::Admob";

    /**
     * The caller receives show, click, success and error reports, and supplies the activity used
     * for loading and showing.
     */
    private final InterstitialAdManager _caller;
    private boolean isShowing;
    private InterstitialAd activeInterstitial;
    private final String key;

    private boolean isInitialized = false;
    /**
     * Most recent dimensions intent; its width and height extras decide which cached wrapper
     * becomes active.
     */
    Intent lastScreenIntent;

    /**
     * Keyed by the packed screenId from setInterstitialForCurrentScreen, so each screen size keeps
     * its own ad and load state.
     */
    final Map<Integer, InterstitialAd> loadedInterstitials = new HashMap<>();


    @Override
    public void destroy() {

    }

    /**
     * initAd runs from the constructor, so creating the adapter starts SDK initialization, and the
     * first load waits for its callback.
     */
    public AdMobInterstitialAdapter(Activity activity, Ration ration, InterstitialAdManager caller) {
        this._type = ration.type;
        this._caller = caller;
        this.key = ration.key;

        initAd(activity, key);
    }

    public void setInterstitialForCurrentScreen() {
        int width = 0;
        int height = 0;
        if (lastScreenIntent != null) {
            width = lastScreenIntent.getIntExtra("width", 0);
            height = lastScreenIntent.getIntExtra("height", 0);
        }

        // Falls back to the system display size when there is no intent or either extra is 0; if
        // that lookup throws, the zeros stay.
        if ((width == 0) || (height == 0)) {
            try {
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

                width = dm.widthPixels;
                height = dm.heightPixels;
            } catch (Throwable t) {
                // Ignore
            }
        }

        // Height goes in the upper 16 bits and width in the lower: portrait 1080x1920 gives
        // 1920*65536+1080 = 125830200, and landscape 1920x1080 gives 70780800, so each orientation
        // gets its own wrapper. A width of 65536 or more spills into the height bits.
        int screenId = (height << 16) + width;
        InterstitialAd interstitial = loadedInterstitials.get(screenId);

        if (interstitial == null) {
            interstitial = createNewInterstitial();
            loadedInterstitials.put(screenId, interstitial);
        }

        setActiveInterstitial(interstitial);
    }

    private InterstitialAd createNewInterstitial() {
        // Every callback except onAdLoaded clears isShowing, which lets preload run again, and
        // then reports the event to the caller.
        InterstitialAd.AdListener listener = new InterstitialAd.AdListener() {
            @Override
            public void onAdLoaded() {
                {
                    // Lists each cached wrapper with its response ID, or a placeholder when it
                    // holds no ad, and stores the list as a Crashlytics custom key for crash
                    // diagnosis.
                    StringBuilder sb = new StringBuilder();

                    for (Map.Entry<Integer, InterstitialAd> entry : loadedInterstitials.entrySet()) {
                        String screenId = String.valueOf(entry.getKey());
                        InterstitialAd interstitial = entry.getValue();
                        String adId;

                        if (interstitial.isLoaded()) {
                            adId = interstitial.getResponseInfo().getResponseId();
                        } else {
                            adId = "- EXPIRED -";
                        }

                        sb.append("screenId: ")
                                .append(screenId)
                                .append(", ID: ")
                                .append(adId)
                                .append(" ");
                    }

                    FirebaseCrashlytics.getInstance().setCustomKey("loaded_interstitial_ad_ids", sb.toString());
                }
            }

            @Override
            public void onAdOpened() {
                _caller.reportShow(_type);
                isShowing = false;
            }

            @Override
            public void onAdClosed() {
                isShowing = false;
                reportSuccess(_caller);
            }

            @Override
            public void onAdFailed(AdError error) {
                isShowing = false;

                error.toString();

                reportError(_caller, _type);
            }

            @Override
            public void onAdClicked() {
                isShowing = false;

                _caller.reportClick(_type);
            }


        };
        InterstitialAd ad = new InterstitialAd(_caller, listener);
        ad.setAdUnitId(key);
        return ad;
    }

    /**
     * Loads only when the wrapper is neither loading nor holding an ad, so returning to an earlier
     * screen size reuses that size's ad.
     */
    private void setActiveInterstitial(InterstitialAd interstitial) {
        this.activeInterstitial = interstitial;

        if (interstitial.isLoading() || interstitial.isLoaded()) {
            // NOP
        } else {
            preload();
        }
    }

    @Override
    public void initAd(Activity activity, String key) {

        // The flag stays set until the MobileAds initialization callback clears it.
        setInitializationInProgress(true);

        // AppLovin privacy settings are applied before initialization: consent granted and the
        // user not age-restricted.
        AppLovinPrivacySettings.setHasUserConsent(true, activity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, activity);

        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTestDeviceIds(Collections.singletonList("B3EEABB8EE11C2BE770B684D95219ECB"))
                .build();

        // The request configuration is set before initialize so later ad requests use it.
        MobileAds.setRequestConfiguration(requestConfiguration);

        // Initialization finishes asynchronously, and preload refuses until isInitialized is set
        // here, so this callback's call to setInterstitialForCurrentScreen starts the first load.
        MobileAds.initialize(activity, initializationStatus -> {

            setInitializationInProgress(false);

            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
            }

            isInitialized = true;

            setInterstitialForCurrentScreen();
        });
    }

    @Override
    public boolean show() {

        if (activeInterstitial == null) {
            return false;
        }

        // isShowing is set before show so that preload leaves the active ad alone while it is on
        // screen; if show throws, the flag is reset and an error reported.
        if (activeInterstitial.isLoaded()) {
            // Showing a loaded ad can still throw; report the failure and go on
            isShowing = true;
            try {
                activeInterstitial.show();
            } catch (Throwable e) {
                isShowing = false;
                AdWhirlUtil.NonFatalError.collectReport("Admob Ad show() failed", e);
                reportError(_caller, _type);
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean isAdLoaded() {
        if (activeInterstitial == null) {
            return false;
        }

        return activeInterstitial.isLoaded();
    }

    @Override
    public boolean preload() {
        // Each guard returns false without making a request: before SDK initialization, with no
        // active wrapper, while showing, or while a load is running or an ad is held.
        if (!isInitialized) {
            return false;
        }

        if (activeInterstitial == null) {
            return false;
        }

        if (isShowing) {
            return false;
        }

        if (activeInterstitial.isLoading() || activeInterstitial.isLoaded()) {
            return false;
        }

        // The request carries an empty extras bundle for the AdMob mediation adapter.
        Bundle bundle = new Bundle();

        _caller.getAdWhirlManager();

        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                .build();

        try {
            activeInterstitial.loadAd(request);
            return true;
        } catch (NoClassDefFoundError e) {
            AdWhirlUtil.NonFatalError.collectReport("Critical error on Admob Interstitial AD load", e);
            AdWhirlUtil.showCriticalAlert(_caller.getActivity(), e);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("AdmobIAD internal error", e);
        }

        return false;
    }

    @Override
    public void onScreenDimensionsChanged(Intent dimensions) {
        // The intent is saved before reselecting because setInterstitialForCurrentScreen reads its
        // extras.
        super.onScreenDimensionsChanged(dimensions);
        lastScreenIntent = dimensions;
        setInterstitialForCurrentScreen();
    }

    /**
     * Wraps the SDK's load-once interstitial: ad is non-null only between a successful load and
     * the first full-screen event, so isLoaded also means ready to show.
     */
    public static class InterstitialAd {
        private final InterstitialAdManager adManager;
        private final AdListener listener;
        private com.google.android.gms.ads.interstitial.InterstitialAd ad = null;
        private String key;
        private boolean isLoading = false;

        void setAdUnitId(String key) {
            this.key = key;
        }

        InterstitialAd(InterstitialAdManager adManager, AdListener listener) {
            this.adManager = adManager;
            this.listener = listener;
        }

        boolean isLoaded() {
            return (ad != null);
        }

        boolean isLoading() {
            return isLoading;
        }

        /**
         * Needs a loaded ad; callers check isLoaded first, since ad is null otherwise.
         */
        void show() {
            ad.show(adManager.getActivity());
        }

        ResponseInfo getResponseInfo() {
            return ad.getResponseInfo();
        }


        void loadAd(AdRequest request) {
            // With no activity the request is dropped with no callback and isLoading stays false,
            // so a later preload can try again.
            if (adManager.getActivity() == null) { return; }

            // Set before the SDK call so that a preload during the request sees a load in progress
            // and is refused.
            isLoading = true;

            com.google.android.gms.ads.interstitial.InterstitialAd.load(adManager.getActivity(), key, request, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                    ad = interstitialAd;
                    // Each full-screen event drops the ad and clears isLoading before notifying
                    // the listener, so the next preload asks for a fresh ad.
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            ad = null;
                            isLoading = false;

                            listener.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            ad = null;
                            isLoading = false;

                            listener.onAdFailed(adError);
                        }

                        @Override
                        public void onAdClicked() {
                            ad = null;
                            isLoading = false;

                            listener.onAdClicked();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            ad = null;
                            isLoading = false;

                            listener.onAdOpened();
                        }
                    });

                    isLoading = false;
                    listener.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load clears both flags, leaving the wrapper ready for another
                    // preload, and reports through onAdFailed.
                    ad = null;
                    isLoading = false;

                    listener.onAdFailed(loadAdError);
                }
            });
        }

        abstract static class AdListener {
            public abstract void onAdLoaded();
            public abstract void onAdOpened();
            public abstract void onAdClosed();
            public abstract void onAdFailed(AdError adError);
            public abstract void onAdClicked();
        }
    }
}
