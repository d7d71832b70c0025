// Stand-in for Google Mobile Ads (play-services-ads): a mediation adapter's state (always ready).
package com.google.android.gms.ads.initialization;

/**
 * Empty, unlike the SDK's, which reports state, description and latency.
 */
public class AdapterStatus {
}
