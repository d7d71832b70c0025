// Stand-in for the Google Mobile Ads Consent SDK's com.google.ads.consent.ConsentStatus (consent-library, not on Maven Central).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
