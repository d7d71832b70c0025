// Stand-in for Google Mobile Ads (play-services-ads): SDK setup.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Reports completion on the main thread, with this SDK as the only adapter, ready. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The context goes unused; the SDK would start its services with it before reporting.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(
                () -> Collections.singletonMap(MobileAds.class.getName(), new AdapterStatus())));
    }
}
