/*
 * Asks for and records the user's privacy consent, keeping an integer status in app preferences
 * under "privacyConsentStatus". validateConsentStatus queries the consent SDK on a background
 * thread, maps its answer onto the stored status, and launches this activity when the status
 * becomes 1. The activity shows a non-cancelable dialog whose accept button stores 2. Each path
 * then calls updatePrivacyConsentFlags, which enables Crashlytics when the stored status is 0 or
 * 2.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.adwhirl.util.AdWhirlUtil;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.quameto.android.solitaire.strategy.R;

public class ConsentRequestActivity extends SolitaireStubActivity {

    static public Intent prepareIntent() {
        Intent intent = new Intent(CardGameApplication.getAppContext(), ConsentRequestActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward rather than stacking a second
        // consent screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public static void start(Context context) {
        context.startActivity(prepareIntent());
    }

    /**
     * Stores the status, refreshes the flags from the new value, and then closes the activity.
     */
    private void processConsentResponse(int response) {
        setPrivacyConsentStatus(response);
        updatePrivacyConsentFlags();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Spanned text = Html.fromHtml(getString(R.string.consent_prompt));
        Dialog dialog = new MyAlertDialogBuilder(this, R.style.SolitaireDialogThemeExtraWide)
                .setTitle(R.string.consent_title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.accept,
                        (dialogInterface, which) -> {
                            // Accepting stores 2 and finishes the activity. The SDK is then also
                            // marked PERSONALIZED, so the saved value and the SDK agree.
                            processConsentResponse(2);
                            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
                            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                            ConsentRequestActivity.updatePrivacyConsentFlags();
                        })
                .setOnDismissListener(dialogInterface -> finish()).show();

        // Without a dialog there is no message view to adjust.
        if (dialog == null) return;

        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView==null) return;
        // Makes links in the HTML prompt clickable.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        try {
            // Make the scrollbar of the enclosing scroll view always visible
            ViewParent p = messageView.getParent();
            // Walks up from the message view to the first NestedScrollView ancestor and keeps its
            // scrollbar from fading. Any failure here is ignored, so the dialog still shows.
            while (p != null) {
                if (p instanceof NestedScrollView) {
                    NestedScrollView scrollView = (NestedScrollView) p;
                    scrollView.setVerticalScrollBarEnabled(true);
                    scrollView.setVerticalScrollbarThumbDrawable(new ColorDrawable(0x40FFFFFF));
                    scrollView.setVerticalScrollbarTrackDrawable(new ColorDrawable(0x10FFFFFF));
                    scrollView.setScrollbarFadingEnabled(false);
                    break;
                }
                p = p.getParent();
            }
        } catch(Throwable th) {   }
    }

    private static int getPrivacyConsentStatus() {
        // Test runs report 2, so validateConsentStatus returns at once and Crashlytics is enabled.
        if (AdWhirlUtil.isRunningTest()) return 2;
        return CardGameApplication.getAppPrefs().getInt("privacyConsentStatus", 0);
    }
    public static void setPrivacyConsentStatus(int status) {
        CardGameApplication.getAppPrefsEditor().putInt("privacyConsentStatus", status).apply();
    }
    public static void updatePrivacyConsentFlags() {
        int status = getPrivacyConsentStatus();
        if (status == 0 || status == 2) {
            CardGameApplication.enableCrashlytics();
        }
    }

    /**
     * Statuses 2 and 3 are final, so no SDK request is made for them.
     */
    public static void validateConsentStatus(Context context) {
        final int savedConsentStatus = getPrivacyConsentStatus();
        if (savedConsentStatus == 2 || savedConsentStatus == 3) return;

        Thread newThread = new Thread(() -> {
            ConsentInformation.getInstance(context)
                    .requestConsentInfoUpdate(new String[]{context.getString(R.string.ADMOB_PUBLISHER_ID)}, new ConsentInfoUpdateListener(){
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // Outside the EEA the status becomes 0. Inside it, UNKNOWN moves a
                            // saved 0 to 1 and leaves a saved 1 as it is, so the dialog is asked
                            // for again. PERSONALIZED stores 2, and any other answer leaves the
                            // saved value unchanged.
                            if (!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                                setPrivacyConsentStatus(0);
                            } else if (consentStatus == ConsentStatus.UNKNOWN) {
                                if (savedConsentStatus == 0) setPrivacyConsentStatus(1);
                            } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                                setPrivacyConsentStatus(2);
                            }

                            // The status is re-read after the updates above, so a 1 from either
                            // the previous or the new value opens the dialog.
                            if (getPrivacyConsentStatus() == 1) {
                                ConsentRequestActivity.start(context);
                            }
                            updatePrivacyConsentFlags();
                        }
                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {  }
                    });
        }, "Solitaire.ConsentStatus");
        newThread.start();
    }
}
