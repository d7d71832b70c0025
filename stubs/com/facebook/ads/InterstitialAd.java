// Stand-in for Facebook Audience Network: an interstitial that loads after a short delay and shows AudienceNetworkActivity.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdActivity;

public class InterstitialAd implements Ad {
    public static final long LOAD_DELAY_MS = 500;
    static final long VALIDITY_MS = 60 * 60 * 1000;

    private final Context context;
    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private long loadedAt = -1;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    /** Serves an ad for a well-formed placement id ("[TEST_TYPE#]N_N"), else fails with code 1002. */
    public void loadAd(InterstitialLoadAdConfig config) {
        if (destroyed)
            return;
        listener = config.listener;
        // After a fixed 500 ms, the load is decided only by a local check of the id's form, with
        // no request and no no-fill case. The real SDK fetches the ad from its servers.
        handler.postDelayed(() -> {
            if (placementId == null || !placementId.matches("([A-Z0-9_]+#)?\\d+_\\d+")) {
                if (listener != null)
                    listener.onError(this, new AdError(1002, "Invalid placement id: " + placementId));
                return;
            }
            loadedAt = SystemClock.elapsedRealtime();
            if (listener != null)
                listener.onAdLoaded(this);
        }, LOAD_DELAY_MS);
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0;
    }

    public boolean isAdInvalidated() {
        return loadedAt >= 0 && SystemClock.elapsedRealtime() - loadedAt > VALIDITY_MS;
    }

    /**
     * show() ignores isAdInvalidated, so an ad older than an hour still shows here.
     */
    public boolean show() {
        if (!isAdLoaded())
            return false;
        loadedAt = -1;
        final InterstitialAdListener shownListener = listener;
        AdActivity.start(context, AudienceNetworkActivity.class, "Audience Network test ad\n" + placementId, new AdActivity.Listener() {
            @Override
            public void onShown() {
                if (shownListener != null) shownListener.onInterstitialDisplayed(InterstitialAd.this);
            }

            @Override
            public void onClicked() {
                if (shownListener != null) shownListener.onAdClicked(InterstitialAd.this);
            }

            @Override
            public void onClosed() {
                if (shownListener != null) shownListener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    /** Drops the loaded ad and the listener; a destroyed ad loads no more. */
    @Override
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        loadedAt = -1;
        listener = null;
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }
}
