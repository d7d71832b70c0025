// Stand-in for the Google Mobile Ads Consent SDK's com.google.ads.consent.ConsentInfoUpdateListener (consent-library, not on Maven Central).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
