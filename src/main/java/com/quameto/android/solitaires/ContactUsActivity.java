/*
 * Hosts a contact dialog that lets the user send feedback in-app, send it by e-mail, or both, and
 * doubles as the entry point to a credits page. onCreate either shows the credits page and
 * finishes, or builds the dialog. The positive send path goes through sendShortMessage and
 * sendFeedback. The neutral path and a yes answer go through sendEmail, which builds a mailto
 * intent with a diagnostic subject and body. Every button or cancel path ends by finishing the
 * activity.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputEditText;
import com.quameto.android.solitaire.strategy.R;

import java.util.Locale;

public class ContactUsActivity extends SolitaireStubActivity
{
    public static Intent prepareIntent() {
        Intent intent = new Intent(CardGameApplication.getAppContext(), ContactUsActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public static Intent prepareLicensesIntent() {
        Intent intent = new Intent(CardGameApplication.getAppContext(), ContactUsActivity.class);
        // onCreate checks this boolean extra, keyed by FlutterHelper's class name, to show the
        // credits page instead of the dialog.
        intent.putExtra(FlutterHelper.class.getName(), true);
        return intent;
    }

    public static void start(Context context, boolean canBeAnonymous) {
        Intent intent = prepareIntent();
        intent.putExtra("canBeAnonymous", canBeAnonymous);
        context.startActivity(intent);
    }

    /**
     * Returns an empty string for a null field or null text, so callers never get null.
     */
    private String getMessage(@Nullable TextInputEditText messageContent) {
        if (null == messageContent)
            return "";
        Editable editable = messageContent.getText();
        return null != editable ? editable.toString() : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        lifecycleBlockFor("onCreate", () -> {
            super.onCreate(savedInstanceState);

            if (getIntent().getBooleanExtra(FlutterHelper.class.getName(), false)) {
                Utils.logAppEvent("FlutterShowCreditsPage");
                FlutterHelper.flutterHelper.showCreditsPage(this);
                finish();
                return;
            }

            View contact_us = getLayoutInflater().inflate(R.layout.contact_us_dialog, null);
            // Defaults to true, so an intent built without start still offers the anonymous send
            // button.
            boolean canBeAnonymous = getIntent().getBooleanExtra("canBeAnonymous", true);
            TextInputEditText messageContent = contact_us.findViewById(R.id.user_message);

            MyAlertDialogBuilder adb = new MyAlertDialogBuilder(this, null);
            adb.setTitle(R.string.pref_ContactUs)
                    .setView(contact_us)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .setNeutralButton(R.string.send_to_support, (dialog, which) -> {
                        sendEmail(getMessage(messageContent), false);
                        finish();
                    });

            if (canBeAnonymous) {
                adb.setMessage(R.string.contactUsMessage)
                        .setPositiveButton(R.string.send, (dialog, which) -> sendShortMessage(getMessage(messageContent)));
            }

            // If show returns null, no listener or layout change is applied and the method
            // returns.
            final AlertDialog contactAlert = adb.show();
            if (null == contactAlert)
                return;

            if (null != messageContent) {
                messageContent.setMovementMethod(LinkMovementMethod.getInstance());
                messageContent.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Enables the send button only while the message is non-empty.
                        updateButtons(contactAlert, charSequence.length() != 0);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }
            Window window = contactAlert.getWindow();
            if (null != window)
                window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            // Starts disabled because the field begins empty and onTextChanged has not fired yet.
            updateButtons(contactAlert, false);
        });
    }

    /**
     * Without a positive button set, the dialog still holds a hidden one, so getButton never
     * returns null here.
     */
    private void updateButtons(AlertDialog dialog, boolean enabled) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }

    /**
     * Asks whether to also e-mail a copy. Both answers report the feedback, and yes also sends the
     * e-mail.
     */
    private void sendShortMessage(String message) {
        new MyAlertDialogBuilder(this, null)
                .setTitle(R.string.pref_ContactUs)
                .setMessage(R.string.contactUsMessageCopyRequest)
                .setNegativeButton(R.string.no, (dialog, which) -> sendFeedback(message, false))
                .setPositiveButton(R.string.yes, (dialog, which) -> sendFeedback(message, true))
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    void sendFeedback(String message, boolean sendEmail) {
        DrivenReviewsModel.drivenReviewsModel.reportFeedback(this, message);
        if (sendEmail) {
            sendEmail(message, true);
        }
        finish();
    }

    /**
     * The subject is built from mail_subject with the app label and a version string; any failure
     * leaves it empty. With shortSubject, parentheses become brackets, so "App (x)" becomes "App
     * [x]". The body appends the device id as a reference. Subject and body are sent both in the
     * URI and as extras.
     */
    private void sendEmail(String message, boolean shortSubject) {
        String subject = "";
        try {
            CharSequence appName = getPackageManager().getApplicationLabel(getApplicationInfo());
            subject = String.format(Locale.US, getString(R.string.mail_subject), appName, "5.3.2507");
            if (shortSubject) {
                subject = subject.replace("(","[").replace(")","]");
            }
        } catch (Throwable th) {
            subject = "";
        }

        // Stays as this placeholder when Play services are unavailable or no account is signed in.
        String googleAccountId = "Not loged in";
        if (DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable()) {
            GoogleSignInAccount loggedAccount = GoogleSignIn.getLastSignedInAccount(this);
            if (null != loggedAccount)
                googleAccountId = loggedAccount.getId();
        }

        CardGameActivity lastKnownGame = CardGameActivity.getLastKnownGameInstance();
        String reportMessage = "Mail sent: " + message + ' ' + googleAccountId;
        // The report goes through the last game instance when one exists, otherwise straight to
        // the error collector.
        if (null != lastKnownGame) {
            lastKnownGame.collectReportWithDecks(reportMessage);
        } else {
            AdWhirlUtil.NonFatalError.collectReport(reportMessage);
        }
        String body = message + "\n\nref: " + DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext());
        String uriText = "mailto:support@vendor.example" + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
        Uri uri = Uri.parse(uriText);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws if no app handles the mailto intent; the user then sees a short
        // toast.
        try {
            startActivity(emailIntent);
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport("Unable to send e-mail", th);
            Toast.makeText(this, R.string.externalIntentError, Toast.LENGTH_SHORT).show();
        }
    }
}
