// Stand-in for Google Mobile Ads (play-services-ads): an interstitial that loads after a short delay and shows AdActivity.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import java.util.UUID;

public class InterstitialAd {
    public static final long LOAD_DELAY_MS = 500;

    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString());
    private FullScreenContentCallback callback = new FullScreenContentCallback() { };
    private boolean shown;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Serves an ad for a well-formed ad unit id ("ca-app-pub-N/N"), else fails with code 1 (invalid request). */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // Makes no network request and ignores context and request: after 500 ms the id's form
        // alone decides, so ca-app-pub-1/2 loads and ca-app-pub-x fails.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (adUnitId == null || !adUnitId.matches("ca-app-pub-\\d+/\\d+"))
                loadCallback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id: " + adUnitId));
            else
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
        }, LOAD_DELAY_MS);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** An ad shows once. */
    public void show(Activity activity) {
        if (shown || activity == null) {
            callback.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 0, shown ? "The ad has already been shown" : "No activity"));
            return;
        }
        shown = true;
        // In place of a served ad, the local AdActivity shows the text Test Ad and the unit id.
        AdActivity.start(activity, AdActivity.class, "Test Ad\n" + adUnitId, new AdActivity.Listener() {
            @Override
            public void onShown() {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }

            @Override
            public void onClicked() {
                callback.onAdClicked();
            }

            @Override
            public void onClosed() {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
