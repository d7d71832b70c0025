// Stand-in for Facebook Audience Network: the full-screen ad page (the Google stand-in's plain page).
package com.facebook.ads;

import com.google.android.gms.ads.AdActivity;

public class AudienceNetworkActivity extends AdActivity {
}
