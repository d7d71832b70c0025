/*
 * Shows Facebook Audience Network interstitials for one placement on behalf of an
 * InterstitialAdManager caller. initAd runs from the constructor and creates the InterstitialAd
 * only in the SDK's init callback, so show and preload return false until then. preload registers
 * this adapter as the load listener; onAdLoaded sets adLoaded, show consumes it, and dismissal
 * replaces the ad object with a fresh one for the same placement. Display, click, dismiss and
 * error events are reported to the caller.
 */
package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FBInterstitialAdapter extends InterstitialAdapter implements InterstitialAdListener {

    public static final String TAG = "Ads::Facebook";

    private final InterstitialAdManager _caller;
    private boolean isShowing;
    private InterstitialAd interstitialAd;
    /**
     * Set by onAdLoaded and cleared by show, show failure and dismissal; preload skips loading
     * while it is true.
     */
    boolean adLoaded;

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = null;
    }

    public FBInterstitialAdapter(Activity activity, Ration ration, InterstitialAdManager caller) {
        this._type = ration.type;
        this._caller = caller;
        this.adLoaded = false;

        initAd(activity, ration.key);
    }

    @Override
    public void initAd(Activity activity, String key) {
        setInitializationInProgress(true);

        AudienceNetworkAds.buildInitSettings(activity).withInitListener(
                initResult -> {
                    setInitializationInProgress(false);

                    interstitialAd = new InterstitialAd(activity, key);
                }).initialize();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        isShowing = false;
        adLoaded = false;

        // The ad is destroyed on dismiss, and a new one takes its place for the next preload.
        ad.destroy();
        // The new object has no listener until the next preload passes this adapter in its load
        // config.
        interstitialAd = new InterstitialAd(_caller.getActivity(), ad.getPlacementId());

        reportSuccess(_caller);
    }

    @Override
    public void onAdClicked(Ad ad) {
        _caller.reportClick(_type);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        // While isShowing is true, preload refuses to load; dismissal clears it.
        isShowing = true;
        _caller.reportShow(_type);
    }


    @Override
    public void onError(Ad ad, AdError error) {
        reportError(_caller, _type);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adLoaded = true;
    }

    @Override
    public boolean show() {
        if (interstitialAd == null) {
            return false;
        }

        // The SDK must report the ad as loaded and not invalidated, and either failing check also
        // resets adLoaded.
        if (!interstitialAd.isAdLoaded()) {
            adLoaded = false;
            return false;
        } else if (interstitialAd.isAdInvalidated()) {
            adLoaded = false;
            return false;
        }

        if (adLoaded) {
            try {
                interstitialAd.show();
            } catch (Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport("FB Ad show() failed", e);
                adLoaded = false;
                reportError(_caller, _type);
                return false;
            }

            adLoaded = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isAdLoaded() {
        if (interstitialAd == null) {
            return false;
        }

        // Either source counts here, whereas show needs both as well as an ad that is not
        // invalidated.
        return interstitialAd.isAdLoaded() || adLoaded;
    }

    @Override
    public boolean preload() {
        if (interstitialAd == null) {
            return false;
        }

        if (isShowing) {
            // No reload while the interstitial is showing
            return false;
        }

        if (adLoaded) {
            // Ad already loaded
            return false;
        }

        try {
            // This adapter is passed as the listener for the load, so its own callbacks receive
            // the result.
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(this).build());
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("loadAd() failed", e);
        }
        return true;
    }

}
