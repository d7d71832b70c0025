/*
 * Drives the help browser, the Contact us dialog, the consent prompt and the high-score table
 * through Robolectric. Where the app builds its own intent for a screen, the test starts that
 * screen from it. GameServers is started once for the class and reset before every test, so
 * recorded reviews and server replies start empty each time. Tests move between screens by taking
 * the next started intent from a shadow activity or the shadow application and building the target
 * activity from it. Background work is waited on with await, which pumps the main looper between
 * short sleeps.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adwhirl.util.DeviceInfoUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.quameto.android.solitaire.strategy.R;
import com.quameto.standin.GameServers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Help, Contact us, Consent and the legacy high-score screen, each reached as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HelpContactTest {
    /**
     * The application context is used to build intents, read string resources and get the
     * package's launch intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The servers are started once for the whole class. The offline test stops them, so it must
     * start them again in its finally block or every later test would lose them.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
    }

    @Before
    public void resetServers() {
        // Server state is cleared before each test, so assertions such as a single recorded review
        // count only what the current test sent.
        GameServers.reset();
    }

    /**
     * Polls the condition up to 200 times, idling the main looper and sleeping 25 ms each round,
     * about 5 seconds at most. This lets background threads run and lets their posted callbacks
     * execute. It never fails on its own, so the caller's next assertion reports a timeout. The
     * final idle runs callbacks posted after the last check.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the class name of the next activity the given one started, and consumes that intent
     * from the shadow's queue. A missing intent gives the text "null" and an implicit intent gives
     * its toString, so an assertEquals against a class name still fails with a readable message.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName();
    }

    @Test
    public void helpFromStartupShowsTheAssetPagesAndRoutesTheirLinks() throws Exception {
        // StartupV2 is launched with the package's launcher intent, the same one the home screen
        // uses.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartupV2 startup = Robolectric.buildActivity(StartupV2.class, launch).setup().get();
        // The help button is looked up only after asynchronous startup work, so the test waits for
        // it to exist before clicking.
        await(() -> startup.findViewById(R.id.helpButton) != null);
        startup.findViewById(R.id.helpButton).performClick();
        // Help is started for a result, so it appears in the for-result queue, not the plain
        // started-activity queue.
        ShadowActivity.IntentForResult help = shadowOf(startup).getNextStartedActivityForResult();
        // The exact request code is pinned, so any change to it shows up here.
        assertEquals(65261, help.requestCode);
        // The help page is passed to Browser as an asset URL in the "url" extra.
        assertEquals("file:///android_asset/ENG/index.htm", help.intent.getStringExtra("url"));

        // Browser is built from the very intent the help button produced, so it receives exactly
        // the extras startup set.
        Browser browser = Robolectric.buildActivity(Browser.class, help.intent).setup().get();
        WebView web = browser.findViewById(R.id.view);
        assertEquals("file:///android_asset/ENG/index.htm", shadowOf(web).getLastLoadedUrl());
        assertEquals(context.getString(R.string.helpBut), browser.getTitle().toString());
        assertTrue(browser.getSupportActionBar().isShowing());
        // The WebViewClient routes links. Returning false lets the WebView load the URL itself;
        // returning true means Browser handled it by starting an activity.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An anchor inside the asset page stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/ENG/index.htm#rules"));
        // An actions-scheme link is handled inside the app, and the contact action opens
        // ContactUsActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, "actions://contact"));
        assertEquals(ContactUsActivity.class.getName(), started(browser));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.vendor.example/rules"));
        // started() has already consumed the contact intent, so the next queued intent is the one
        // for the web link.
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.vendor.example/rules", outside.getDataString());
    }

    @Test
    public void browserFetchesHttpPagesAndShowsTheErrorDialogWhenTheFetchFails() throws Exception {
        // For an http URL, Browser fetches the page itself and shows the reply through
        // loadDataWithBaseURL rather than loadUrl. That is why the test checks the last loaded
        // data.
        Intent page = new Intent(context, Browser.class).putExtra("url", "http://stat-server.example/stats?game=strategy");
        Browser browser = Robolectric.buildActivity(Browser.class, page).setup().get();
        WebView web = browser.findViewById(R.id.view);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Stats per deal"));

        // Stopping the servers makes the next fetch fail. The finally block restarts them whatever
        // the outcome, so the later tests still have servers.
        GameServers.stop();
        try {
            Intent failing = new Intent(context, Browser.class).putExtra("url", "https://stat-server.example/stats");
            Browser offline = Robolectric.buildActivity(Browser.class, failing).setup().get();
            // The error dialog appears only after the failed request returns from the background,
            // hence the wait.
            await(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView message = error.findViewById(android.R.id.message);
            assertTrue(message.getText().toString().contains(context.getString(R.string.helpAtConnectionError)));
            // Confirming the error closes Browser, which shows as isFinishing once the looper has
            // run the click.
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(offline.isFinishing());
        } finally {
            GameServers.start();
        }
    }

    /**
     * Opens the settings screen and scans the header list for the given id. It clicks that header
     * and returns the intent the click started. When no header matches it throws AssertionError
     * naming the id, so a removed header fails the test with a clear message.
     */
    private Intent settingsHeaderIntent(int headerId) {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivityV2.class).setup().get();
        ListView headers = settings.getListView();
        for (int i = 0; i < headers.getCount(); i++) {
            if (((PreferenceActivity.Header) headers.getItemAtPosition(i)).id == headerId) {
                shadowOf(headers).performItemClick(i);
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        throw new AssertionError("no settings header " + headerId);
    }

    /**
     * Reaches Contact us the way a user does, through the settings header. It returns the latest
     * dialog, which is the one ContactUsActivity shows when it is created.
     */
    private AlertDialog contactDialog() {
        Intent contact = settingsHeaderIntent(R.id.header_contact_us);
        Robolectric.buildActivity(ContactUsActivity.class, contact).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void contactUsSendToSupportMailsTheSubjectAndDeviceId() {
        AlertDialog dialog = contactDialog();
        ((TextInputEditText) dialog.findViewById(R.id.user_message)).setText("Cards look odd");
        // The neutral button sends the message by mail.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The mail intent is started from the application context, so it is read from the
        // application's shadow rather than the activity's.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support@vendor.example?subject="));
        String label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        // The subject is the app label, the version in parentheses and a fixed suffix, so a
        // version change must be matched in this expected string.
        assertEquals(label + " (5.3.2507): support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the user's text, a blank line, then a ref line carrying the device id.
        assertEquals("Cards look odd\n\nref: " + DeviceInfoUtils.getDeviceId(context), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactUsSendIsEnabledByTextAndReportsTheFeedback() throws Exception {
        AlertDialog dialog = contactDialog();
        TextInputEditText text = dialog.findViewById(R.id.user_message);
        // The positive button follows the message text. It is disabled while the text is empty,
        // enabled once text is typed, and disabled again when the text is cleared.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("More games please");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("More games please");
        // Sending opens a second dialog, held as copy. Pressing its negative button lets the
        // feedback go to the servers.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog copy = (AlertDialog) ShadowDialog.getLatestDialog();
        copy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !GameServers.reviews().isEmpty());
        List<JsonObject> reviews = GameServers.reviews();
        assertEquals(1, reviews.size());
        // Status 2 goes with a text message, while the review-button answer in ServersTest sends
        // status 1.
        assertEquals(2, reviews.get(0).get("status").getAsInt());
        assertEquals("More games please", reviews.get(0).get("status_text").getAsString());
        assertEquals(DeviceInfoUtils.getDeviceId(context), reviews.get(0).get("device_id").getAsString());
        // The pending status clears only after the reply is handled. Waiting for null first keeps
        // the assertion from racing the background send.
        await(() -> DrivenReviewsModel.drivenReviewsModel.getPendingStatus() == null);
        assertEquals(null, DrivenReviewsModel.drivenReviewsModel.getPendingStatus());
    }

    @Test
    public void consentPromptFromStartupStoresTheAcceptAndEnablesCrashReports() throws Exception {
        // a device in the EEA
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        Robolectric.buildActivity(StartupV2.class).setup();
        // The consent prompt is launched after startup's asynchronous checks. The test therefore
        // peeks at the queue without consuming it until the next started intent is
        // ConsentRequestActivity, then takes it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
            && ConsentRequestActivity.class.getName().equals(
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName()));
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConsentRequestActivity.class.getName(), prompt.getComponent().getClassName());
        // Showing the prompt already stores status 1 in the app preferences, before the user
        // answers.
        assertEquals(1, CardGameApplication.getAppPrefs().getInt("privacyConsentStatus", 0));

        ConsentRequestActivity activity = Robolectric.buildActivity(ConsentRequestActivity.class, prompt).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt cannot be cancelled, so only its buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        // Accepting changes the stored status from 1 to 2, sets the ads consent SDK to
        // PERSONALIZED and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, CardGameApplication.getAppPrefs().getInt("privacyConsentStatus", 0));
        assertEquals(com.google.ads.consent.ConsentStatus.PERSONALIZED,
            com.google.ads.consent.ConsentInformation.getInstance(context).getConsentStatus());
        assertTrue(activity.isFinishing());
        // Accepting also switches on crash reporting. The test sees this through a Crashlytics log
        // line that carries the device id.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Crashlytics").stream()
            .anyMatch(log -> log.msg.contains(DeviceInfoUtils.getDeviceId(context))));
    }

    @Test
    public void highScoreTableShowsTheStoredScoresWhenStartedWithItsExtras() {
        // The seeded keys begin with the "strategy" prefix that the intent passes. apply updates
        // the in-memory preferences at once, so the activity reads these values.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("strategyHiScoreStandardBy1", 1234)
            .putInt("strategyWon", 4).putInt("strategyPlayed", 11).apply();
        // The PREFIX extra selects which stored keys the table reads; it must match the seeded
        // keys.
        Intent intent = new Intent(context, HighScoreTable.class).putExtra("CGARun", true).putExtra("PREFIX", "strategy");
        HighScoreTable table = Robolectric.buildActivity(HighScoreTable.class, intent).setup().get();
        StringBuilder texts = new StringBuilder();
        collect(table.findViewById(R.id.tableContent), texts);
        assertTrue(texts.toString(), texts.toString().contains("1234"));
        // The stored values are 11 played and 4 won, but the expected line is formatted with 10, 4
        // and 40. So the table works from one game fewer than stored, and 4 won of 10 gives 40.
        assertTrue(texts.toString(), texts.toString().contains(String.format(context.getString(R.string.playedwon), 10, 4, 40)));
    }

    /**
     * Walks the tree depth-first and appends every TextView's text followed by a bar. This lets
     * assertions search the whole table as one string, and the failure message shows all the
     * texts.
     */
    private static void collect(android.view.View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }
}
