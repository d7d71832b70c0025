/*
 * Keeps the state of server-driven review requests in app preferences and reports the user's
 * response to the server. A user action hides the request, serializes a ReviewRequestStatus with
 * Gson, stores it as the pending status and posts it on a background thread. That thread retries
 * every two minutes after errors other than IllegalArgumentException. Server commands either arm a
 * one-shot pending flag or hide the request, and launchReviewAction opens the store page chosen by
 * the store name.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;

import org.json.JSONObject;

public enum DrivenReviewsModel {
    drivenReviewsModel;

    String
    getPendingStatus() {
        // null means no status is waiting to be sent.
        return CardGameApplication.getAppPrefs().getRawPrefs().getString("reviewStatusPending", null);
    }

    void
    setPendingStatus( String status ) {
        CardGameApplication.getAppPrefsEditor().putString("reviewStatusPending", status).apply();
    }

    void
    sendPendingStatus() {
        sendPendingStatus(null);
    }

    void
    sendPendingStatus( String statusArg ) {
        // Without an argument the stored status is sent, for example one saved before a restart.
        String status = statusArg != null ? statusArg : getPendingStatus();
        if (status == null) return;
        new Thread(() -> {
            String pendingStatus = status;
            // The loop ends when a post succeeds, when the input is rejected, or when after a
            // failure the stored status has been cleared.
            while (pendingStatus != null) {
                try {
                    AdWhirlUtil.serverPost("https://api.cardgames.example/reviewRequestStatus", pendingStatus);
                    // The stored status is cleared only after a successful post, so an unsent one
                    // survives a restart; a newer one stored meanwhile stays for its own sender.
                    if (pendingStatus.equals(getPendingStatus())) setPendingStatus(null);
                    break;
                } catch (IllegalArgumentException ignore) {
                    // method usage/input data error, no need to retry
                    if (pendingStatus.equals(getPendingStatus())) setPendingStatus(null);
                    break;
                } catch (Throwable t) {
                    // probably, network issues
                    try { Thread.sleep(120000); } catch (Throwable ignore) { }
                    // The retry rereads the stored status, so a newer status replaces the old one,
                    // and a cleared one stops the thread.
                    pendingStatus = getPendingStatus();
                }
            }
        }, "Solitaire.Reviews").start();
    }

    /**
     * Processes a server command regarding review request(initiate (and allow) or disable).
     * @param cmd a {@link JSONObject} containing a server command
     */
    public
    void processReviewRequest( JSONObject cmd ) {
        // Commands without the key leave preferences untouched; true arms the pending flag, false
        // hides the request.
        if (!cmd.has("askForReview")) return;
        boolean requestReview;
        try {
            requestReview = cmd.getBoolean("askForReview");
            if (requestReview) {
                CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestPending", true).apply();
            } else {
                CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestVisible", false).apply();
            }
        } catch (Throwable t) {
            // A value that is not a boolean throws and is only reported.
            AdWhirlUtil.NonFatalError.collectReport(t);
        }
    }

    @Keep
    static
    class ReviewRequestStatus {
        final String game = "strategy";
        final String device_id;
        final int player_domain = 2;
        /**
         * Status code reported to the server.
         */
        final int status;
        String player_id;
        /**
         * Optional free text, e.g. user feedback text.
         */
        String status_text;

        ReviewRequestStatus( int status, String playerId, String status_text ) {
            device_id = DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext());
            this.status = status;
            this.player_id = playerId;
            // A null or empty text leaves status_text null, which Gson omits from the JSON by
            // default.
            if (status_text != null && !status_text.isEmpty()) this.status_text = status_text;
        }
    }

    void
    reportUserAction( Context context, final int status, final String status_text ) {
        // The request is hidden before the report is sent so it is not shown again.
        setReviewRequestVisibility(false);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // playerId stays null when no account is signed in.
        String playerId = account != null ? account.getId() : null;
        String statusJson = new Gson().toJson(new ReviewRequestStatus(status, playerId, status_text));
        // Stored before sending so that a failed send can be repeated later by
        // sendPendingStatus().
        setPendingStatus(statusJson);
        sendPendingStatus(statusJson);
    }

    void
    reportUserAction( Context context, final int status ) {
        reportUserAction(context, status, null);
    }

    void
    reportFeedback( Context context, String feedbackText ) {
        // Feedback is reported as status 2 with the text attached.
        reportUserAction(context, 2, feedbackText);
    }

    boolean
    isReviewRequestPending() {
        // Reading clears the flag, so true is returned only once for each server request.
        boolean pending = CardGameApplication.getAppPrefs().getBoolean("reviewRequestPending", false);
        if (pending) {
            CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestPending", false).apply();
        }
        return pending;
    }

    /**
     *
     * @return true if allowed, true by default
     */
    public boolean
    isReviewRequestAllowed() {
        return CardGameApplication.getAppPrefs().getBoolean("strategyreviewRequestEnable", true);
    }

    public
    void setReviewRequestVisibility( boolean visible ) {
        CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestVisible", visible).apply();
    }

    public
    boolean getReviewRequestVisibility() {
        return CardGameApplication.getAppPrefs().getBoolean("reviewRequestVisible", false);
    }

    public
    void launchReviewAction( Activity activity ) {
        String url;
        String productId = "com.quameto.android.solitaire.strategy";
        // Only the ".amzn" store gets its own scheme; every other name, listed or not, uses the
        // market URL, with the web store page as the fallback.
        switch (Utils.getStoreName()) {
        case ".amzn":
            url = "amzn://apps/android?p=" + productId;
            break;
        case ".gplay":
        case ".huaw":
        case ".smng":
        default:
            url = "market://details?id=" + productId;
            break;
        }
        Utils.openMarketWithAlternativeUrl(activity, url,
                "http://play.google.com/store/apps/details?id=" + productId);
    }

}
