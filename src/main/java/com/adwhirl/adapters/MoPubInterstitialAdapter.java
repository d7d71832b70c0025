/*
 * Wraps a MoPub interstitial so an InterstitialADManager can preload it, show it, check it and
 * destroy it, and hears back about its events. The constructor picks the ad-unit key from the
 * ration and then creates the MoPub object through initAd, with this adapter as its listener.
 * MoPub callbacks report shows, clicks and failures to the caller, tagged with the ration's type.
 * A failure or a dismissal also asks the caller to preload the next ad. isShowing is set when an
 * ad is shown and cleared when it is dismissed, and while it is set preload refuses to load.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.util.Log;

import com.adwhirl.InterstitialADManager;
import com.adwhirl.obj.Ration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class MoPubInterstitialAdapter extends InterstitialAdapter implements
		MoPubInterstitial.InterstitialAdListener {
	public static final String TAG = "MoPubIntersitial";

	private MoPubInterstitial interstitialAd;
	public WeakReference<Activity> _activity;
	private InterstitialADManager _caller;
	private boolean isShowing;
	boolean adLoaded;
	private int _type;

	public MoPubInterstitialAdapter(Activity activity, Ration ration,
			InterstitialADManager caller) {

		this._activity = new WeakReference<Activity>(activity);
		this._caller = caller;

		String androidKey = ration.key;
		try {
			int desiredWidth;
			// Displays wider than 1023 px look for a 1024-wide alternative and all others look for
			// a 480-wide one. For example, displayWidth 800 selects 480.
			if (_caller.displayWidth > 1023) {
				desiredWidth = 1024;
			} else {
				desiredWidth = 480;
			}
			if (ration.alternatives != null && ration.alternatives.length() > 0) {
				for (int i = 0; i < ration.alternatives.length(); i++) {
					JSONObject o = ration.alternatives.getJSONObject(i);
					// The first alternative whose width equals desiredWidth supplies the key. With
					// no match, the ration's own key stays.
					if ((o != null) && (desiredWidth == o.getInt("width"))) {
						androidKey = o.getString("key");
						break;
					}
				}
			}
		} catch (JSONException e) {
			// A malformed alternative ends the search, and androidKey keeps whatever value it held
			// when the exception was thrown.
			Log.e(TAG, "JSONException in parsing ration.alternatives JSON.", e);
		}

		initAd(activity, androidKey);

		this._type = ration.type;

		adLoaded = false;
	}

	@Override
	public void initAd(Activity activity, String publisherId) {
		AdapterLog.d(TAG, "initIAD");

		this._activity = new WeakReference<Activity>(activity);

		// An existing MoPub object is reused, so a later initAd call only rebinds the activity and
		// the listener and ignores the new publisherId.
		if (interstitialAd == null) {
			interstitialAd = new MoPubInterstitial(activity, publisherId);
		}

		interstitialAd.setInterstitialAdListener(this);
	}

	@Override
	public boolean show() {
		if (interstitialAd == null) {
			AdapterLog.e(TAG, "IAD is null");
			return false;
		}
		if (!interstitialAd.isReady()) {
			AdapterLog.e(TAG, "IAD not ready");
			return false;
		}

		try {
			interstitialAd.show();
		} catch (Exception e) {
			AdapterLog.e(TAG, "IAD internal error");
			e.printStackTrace();
			adLoaded = false;
			return false;
		}

		adLoaded = false;
		return true;
	}

	@Override
	public boolean isAdLoaded() {
		boolean status = false;
		if (interstitialAd == null) {
			AdapterLog.e(TAG, "IAD is null");
		} else {
			status = interstitialAd.isReady();
		}
		return status;
	}

	@Override
	public boolean preload() {
		AdapterLog.d(TAG, "preloadIAD");

		if (interstitialAd == null) {
			AdapterLog.e(TAG, "FB_IAD is null");
			return false;
		}
		if (isShowing) {
			AdapterLog.e(TAG, "IAD is showing");
			return false;
		}
		if (adLoaded) {
			AdapterLog.e(TAG, "IAD already loaded");
			return false;
		}

		// Exceptions thrown by load are only printed and true is still returned. Load failures
		// that happen later arrive through onInterstitialFailed.
		try {
			interstitialAd.load();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public int getType() {
		return _type;
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		AdapterLog.d(TAG, "IAD loaded");
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial,
			MoPubErrorCode errorCode) {
		AdapterLog
				.e(TAG, String.format("IAD onError: %s", errorCode.toString()));
		// Something happened and we should failover to the next ad unit
		_caller.reportFail(_type);
		_caller.preloadNextAD();
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		isShowing = true;
		_caller.reportShow(_type);
		AdapterLog.d(TAG, "IAD displayed");
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		_caller.reportClick(_type);
		AdapterLog.d(TAG, "IAD clicked");
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		AdapterLog.d(TAG, "IAD closed");
		isShowing = false;
		_caller.reportSuccess();
		_caller.preloadNextAD();
	}

	@Override
	public void destroy() {
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		// With the field nulled, later calls to show, isAdLoaded and preload all return false
		// instead of touching a destroyed object.
		interstitialAd = null;
	}
}
