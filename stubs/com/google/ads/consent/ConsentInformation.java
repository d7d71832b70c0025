// Stand-in for the Google Mobile Ads Consent SDK's com.google.ads.consent.ConsentInformation (consent-library, not on Maven Central).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the user's consent status in the SDK's own preferences. With no consent server here, the
 * request location is taken from the device locale's country: in the EEA, or unknown when the
 * locale names none. Listeners are called on the main thread, as the SDK does.
 */
public class ConsentInformation {
    private static final String PREFERENCES_FILE_KEY = "mobileads_consent";
    private static final String CONSENT_STATUS_KEY = "consent_status";
    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
        "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL",
        "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "CH");
    private static final String IN_EEA_OR_UNKNOWN_KEY = "is_request_in_eea_or_unknown";
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    /** All state lives in the SDK's preferences, so every instance of an app sees the same. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs().getString(CONSENT_STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs().edit().putString(CONSENT_STATUS_KEY, consentStatus.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return prefs().getBoolean(IN_EEA_OR_UNKNOWN_KEY, true);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (publisherIds == null || publisherIds.length == 0) {
            main.post(() -> listener.onFailedToUpdateConsentInfo("No publisher ids"));
            return;
        }
        // The publisher ids are only checked for emptiness and never used further, unlike the SDK,
        // which sends them with its request to the consent server.
        String country = Locale.getDefault().getCountry().toUpperCase(Locale.US);
        prefs().edit().putBoolean(IN_EEA_OR_UNKNOWN_KEY, country.isEmpty() || EEA_COUNTRIES.contains(country)).commit();
        ConsentStatus status = getConsentStatus();
        main.post(() -> listener.onConsentInfoUpdated(status));
    }
}
