// Stand-in for Google Mobile Ads (play-services-ads): the AdMob network's extras key.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
