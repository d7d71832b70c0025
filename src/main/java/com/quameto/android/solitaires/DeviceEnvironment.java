/*
 * A singleton enum that reports whether Play services and the Play Store are installed and
 * enabled, by asking the package manager for each package's ApplicationInfo through the
 * application context.
 */
package com.quameto.android.solitaires;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * What the device offers the app: Google Play services (sign-in, Play Games) and the Play Store.
 */
public enum DeviceEnvironment {
    deviceEnvironment;

    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public boolean isGooglePlayServicesAvailable() {
        return isPackageEnabled(PLAY_SERVICES_PACKAGE);
    }

    public boolean isGooglePlayStoreAvailable() {
        return isPackageEnabled(PLAY_STORE_PACKAGE);
    }

    private boolean isPackageEnabled(String packageName) {
        try {
            // Flags 0 ask for no extra data; a package that is absent throws NameNotFoundException
            // and counts as unavailable, while an installed but disabled one gives false through
            // info.enabled.
            ApplicationInfo info = CardGameApplication.getAppContext().getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
