package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStandInActivity;
import com.quameto.android.solitaire.strategy.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The main menu (StartupV2) as the launcher starts it, its buttons, links and the Play Games score sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class StartupTest {
    /**
     * The application context, set anew for every test; the package manager, clipboard and
     * connectivity services are all reached through it.
     */
    private Context context;

    /**
     * Clears the app preferences but keeps version 2507. After upgradeMigratesTheTapModeOnce the
     * migration leaves version at 2507, so a start at that value is treated as a current install;
     * that test sets an older version on purpose.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The lazy prefs and these statics outlive a test within this class.
        CardGameApplication.getAppPrefsEditor().clear().putInt("version", 2507).commit();
        CardGameApplication.isSignedIn = false;
        // Reset to false here; only highScoresRoundTripThroughTheSnapshot sets it true, and only
        // before its last start of the menu.
        setStatic(StartupV2.class, "isWarmStart", false);
        // Dropping the cached instance means a test never begins with the SaveGame an earlier test
        // built.
        setStatic(SaveGame.class, "S_mInstance", null);
    }

    /**
     * Writes a static field by reflection, whether private or not. The null receiver is valid only
     * for static fields, and a misspelt name throws NoSuchFieldException, which fails the test in
     * setUp.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Play services present, as on a user's phone: the menu then offers sign-in. */
    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        // Only a package record is added to the shadow package manager; no services code is
        // installed or run.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Polls at most 100 times, idling the main looper and sleeping 20 ms between checks, so it
     * gives up after roughly 2 seconds. A timeout returns quietly, leaving the failure to the
     * caller's asserts. The last idle runs whatever the work that met the condition has posted.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the menu as the launcher (or a link / notification) does and waits for its layout. */
    private StartupV2 startMenu(Intent intent) throws InterruptedException {
        // A null intent stands for the launcher's own start of this package.
        if (intent == null) intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, resume and visible; the play button is
        // then polled for, since the layout may appear only after that.
        StartupV2 menu = Robolectric.buildActivity(StartupV2.class, intent).setup().get();
        waitFor(() -> menu.findViewById(R.id.playButton) != null);
        return menu;
    }

    /**
     * getNextStartedActivity removes the oldest recorded intent, so each call uses up one start.
     * The one-slot array lets the polling lambda hand out the value it took. The result is null if
     * nothing starts within waitFor's limit.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The same for starts made with startActivityForResult, which come with their request code.
     */
    private static ShadowActivity.IntentForResult nextStartedForResult(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        return started[0];
    }

    @Test
    public void playStartsTheGame() throws Exception {
        StartupV2 menu = startMenu(null);
        menu.findViewById(R.id.playButton).performClick();
        Intent game = nextStarted(menu);
        assertEquals(StrategyGame.class.getName(), game.getComponent().getClassName());
        // The progress indicator stays visible once the game has been launched.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.startProgress).getVisibility());
    }

    @Test
    public void helpOpensTheHelpPages() throws Exception {
        StartupV2 menu = startMenu(null);
        menu.findViewById(R.id.helpButton).performClick();
        ShadowActivity.IntentForResult help = nextStartedForResult(menu);
        assertEquals(Browser.class.getName(), help.intent.getComponent().getClassName());
        assertEquals("file:///android_asset/ENG/index.htm", help.intent.getStringExtra("url"));
        // The asset listing proves the help link points at a page that ships with the app.
        assertTrue(Arrays.asList(context.getAssets().list("ENG")).contains("index.htm"));
    }

    @Test
    public void optionsOpenSettingsAndALayoutChangeRecreatesTheMenu() throws Exception {
        ActivityController<StartupV2> controller = Robolectric.buildActivity(StartupV2.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        StartupV2 menu = controller.get();
        waitFor(() -> menu.findViewById(R.id.playButton) != null);
        // The default layout has the sign-in button but no Facebook frame; the frame is what tells
        // the legacy layout apart below.
        assertNotNull(menu.findViewById(R.id.gplusButton));
        assertNull(menu.findViewById(R.id.facebookFrame));

        menu.findViewById(R.id.optionsButton).performClick();
        ShadowActivity.IntentForResult options = nextStartedForResult(menu);
        assertEquals(SettingsActivityV2.class.getName(), options.intent.getComponent().getClassName());

        // Back without a change: the same menu stays.
        shadowOf(menu).receiveResult(options.intent, Activity.RESULT_CANCELED, null);
        assertFalse(StartupV2.legacyStartup);

        // The legacy layout chosen in the settings: the menu is rebuilt with activity_startupv2.
        CardGameApplication.getAppPrefsEditor().putString("legacyStartupV4", "1").commit();
        // The result is again cancelled, so only the stored preference differs: the menu reads the
        // layout choice on its return from settings, not from the result code.
        shadowOf(menu).receiveResult(options.intent, Activity.RESULT_CANCELED, null);
        // controller.get() is read on every poll rather than the old menu reference.
        waitFor(() -> controller.get().findViewById(R.id.facebookFrame) != null);
        assertTrue(StartupV2.legacyStartup);
        assertNotNull(controller.get().findViewById(R.id.facebookFrame));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, for the buttons' bounds
    public void signInThenAchievementsLeaderboardsAndTheVersionCopy() throws Exception {
        installPlayServices();
        StartupV2 menu = startMenu(null);
        TextView signIn = menu.findViewById(R.id.gplusButton);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(menu.getString(R.string.sign_in), signIn.getText().toString());
        // Checked both before and after sign-in, because the button's text changes from sign-in to
        // sign-out and the row is laid out again.
        assertWholeAndApart(menu, R.id.gplusButton, R.id.achievementsButton, R.id.leaderboardsButton);

        signInThroughStandIn(menu);
        assertEquals(menu.getString(R.string.sign_out), signIn.getText().toString());
        assertTrue(CardGameApplication.isSignedIn);
        // Waits for the relayout caused by the new label before the bounds are measured again.
        waitFor(() -> !menu.getWindow().getDecorView().isLayoutRequested());
        assertWholeAndApart(menu, R.id.gplusButton, R.id.achievementsButton, R.id.leaderboardsButton);

        menu.findViewById(R.id.achievementsButton).performClick();
        ShadowActivity.IntentForResult page = nextStartedForResult(menu);
        assertEquals(GamesStandInActivity.class.getName(), page.intent.getComponent().getClassName());
        // Both the achievements and the leaderboards page are started with request code 5001.
        assertEquals(5001, page.requestCode);
        menu.findViewById(R.id.leaderboardsButton).performClick();
        assertEquals(5001, nextStartedForResult(menu).requestCode);

        // The long press on the version copies the device and player ids.
        assertEquals("5.3.2507", ((TextView) menu.findViewById(R.id.versionText)).getText().toString());
        // The version text ends in 2507, the same number setUp stores as the version.
        menu.findViewById(R.id.versionText).performLongClick();
        String copied = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // Only the prefix and the trailing player id are fixed; the device id in between is
        // whatever the device reports.
        assertTrue(copied, copied.startsWith("DeviceID: ") && copied.endsWith(
                ", PlayerID: " + GoogleSignIn.getLastSignedInAccount(context).getId()));

        // A second press signs out.
        signIn.performClick();
        // Sign-out completes later, so the label is polled back to sign-in before the account is
        // checked.
        waitFor(() -> signIn.getText().toString().equals(menu.getString(R.string.sign_in)));
        assertEquals(menu.getString(R.string.sign_in), signIn.getText().toString());
        assertNull(GoogleSignIn.getLastSignedInAccount(context));
    }

    /** Each view lies whole inside the window, clear of the others. */
    private static void assertWholeAndApart(Activity menu, int... ids) {
        // Each rect comes from the view's position in the window plus its size. An empty rect
        // fails, as does one crossing the window edge. Each rect is tested against all earlier
        // ones, so three views take 3 overlap checks. Views whose edges only touch pass, since
        // Rect.intersects needs a shared interior.
        View window = menu.getWindow().getDecorView();
        java.util.List<Rect> seen = new java.util.ArrayList<>();
        for (int id : ids) {
            View view = menu.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            Rect r = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
            assertTrue(r.toShortString(), !r.isEmpty() && new Rect(0, 0, window.getWidth(), window.getHeight()).contains(r));
            for (Rect other : seen)
                assertFalse(r + " over " + other, Rect.intersects(r, other));
            seen.add(r);
        }
    }

    /** The sign-in button opens the sign-in screen; its Accept comes back to the menu. */
    private static void signInThroughStandIn(StartupV2 menu) throws Exception {
        menu.findViewById(R.id.gplusButton).performClick();
        ShadowActivity.IntentForResult request = nextStartedForResult(menu);
        assertEquals(SignInStandInActivity.class.getName(), request.intent.getComponent().getClassName());
        // receiveResult below finds this request by its intent, so the menu gets its answer under
        // code 516.
        assertEquals(516, request.requestCode);
        SignInStandInActivity screen = Robolectric.buildActivity(SignInStandInActivity.class, request.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof Button && "Accept".contentEquals(((Button) root.getChildAt(i)).getText()))
                root.getChildAt(i).performClick();
        // Passes the screen's result code and data back to the menu as if the screen had finished;
        // the idle lets the menu's sign-in handling run.
        shadowOf(menu).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutNetworkPermissionsOnlyFinishIsOffered() throws Exception {
        // Only ACCESS_NETWORK_STATE stays requested and granted; every other permission the app
        // requests drops out of its package info.
        PackageInfo self = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        self.requestedPermissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE};
        self.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};

        // Even a start from a notification goes no further.
        StartupV2 menu = startMenu(new Intent(context, StartupV2.class).putExtra("StartFromNotification", true));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(menu.getString(R.string.permissions_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // With the negative button hidden, closing the app is the only choice the dialog leaves.
        assertEquals(View.GONE, ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Nothing was started, not even the game that a notification start would otherwise launch.
        assertNull(shadowOf(menu).getNextStartedActivity());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the looper is idled
        // before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aLinkToTheGameReachesTheMenuWhichStartsTheGame() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.vendor.example/strategy/game"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the link as the system would, through the manifest's intent filters.
        // MATCH_DEFAULT_ONLY accepts only filters that carry the DEFAULT category.
        ResolveInfo target = context.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(StartupV2.class.getName(), target.activityInfo.name);
        // Robolectric starts whatever class the intent names, so the resolved component is set on
        // the link explicitly.
        StartupV2 menu = startMenu(link.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        assertEquals(StrategyGame.class.getName(), nextStarted(menu).getComponent().getClassName());
    }

    @Test
    public void deepLinkOptionsOpensSettings() throws Exception {
        StartupV2 menu = startMenu(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://cardgames.vendor.example/strategy/options"), context, StartupV2.class));
        // The options path leads straight to settings, started for result like the options button.
        ShadowActivity.IntentForResult options = nextStartedForResult(menu);
        assertEquals(SettingsActivityV2.class.getName(), options.intent.getComponent().getClassName());
    }

    @Test
    public void notificationStartHandsItsExtrasToTheGame() throws Exception {
        StartupV2 menu = startMenu(new Intent(context, StartupV2.class)
                .putExtra("StartFromNotification", true).putExtra("Option", 3).putExtra("Index", 7));
        // The game intent must carry Option 3 and Index 7 unchanged; a dropped extra would read as
        // the default 0 and fail.
        Intent game = nextStarted(menu);
        assertEquals(StrategyGame.class.getName(), game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("Option", 0));
        assertEquals(7, game.getIntExtra("Index", 0));
    }

    @Test
    public void dashboardOffersTheInstallOfPromotedApps() throws Exception {
        StartupV2 menu = startMenu(null);
        // The last cell of the product row is polled until it shows the get label, because the
        // dashboard fills in after the menu is up.
        TextView get = menu.findViewById(R.id.tableProduct2Total);
        waitFor(() -> menu.getString(R.string.apps_get).contentEquals(get.getText()));
        View table = menu.findViewById(R.id.startupDashboard);
        assertEquals(View.VISIBLE, table.getVisibility());
        assertTrue(table.getTop() > 0 && table.getBottom() < menu.findViewById(R.id.playButton).getTop());
        assertEquals(menu.getString(R.string.apps_get), get.getText().toString());

        get.performClick();
        Uri store = nextStarted(menu).getData();
        // The store link carries the promoted package as id and the campaign as referrer;
        // getQueryParameter decodes the value before the comparison.
        assertEquals("com.quameto.android.freecell", store.getQueryParameter("id"));
        assertEquals("utm_source=startup&utm_medium=strategy", store.getQueryParameter("referrer"));
    }

    @Test
    public void upgradeMigratesTheTapModeOnce() throws Exception {
        // An install at version 32 with the old tapMode set to false and the stability flag set,
        // which this start has to migrate.
        CardGameApplication.getAppPrefsEditor().putInt("version", 32).putBoolean("tapMode", false)
                .putBoolean("skipStabilityWarning", true).commit();
        startMenu(null);
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        waitFor(() -> prefs.getInt("version", 0) == 2507);
        assertEquals(2507, prefs.getInt("version", 0));
        // tapMode false becomes cardsMovingMode "0", and both old keys are removed.
        assertEquals("0", prefs.getString("cardsMovingMode", ""));
        assertFalse(prefs.contains("tapMode"));
        assertFalse(prefs.contains("skipStabilityWarning"));
        // An upgraded install starts with smart tap off; a first launch takes the resource default.
        assertFalse(prefs.getBoolean("strategysmartTapMode", true));
    }

    @Test
    public void highScoresRoundTripThroughTheSnapshot() throws Exception {
        installPlayServices();
        // Signs in first, because the account id names the snapshot folder read below.
        signInThroughStandIn(startMenu(null));
        // Local scores written after sign-in, for the next start to merge into the cloud snapshot.
        CardGameApplication.getAppPrefsEditor().putInt("strategyHiScoreSimpleBy1", 1234)
                .putInt("strategyHiScoreStandardBy1Timed", 300).putInt("strategyPlayed", 9).commit();

        // The next start of the menu loads the snapshot, merges the scores and writes it back.
        startMenu(null);
        File file = new File(context.getFilesDir(), "gms_snapshots/"
                + GoogleSignIn.getLastSignedInAccount(context).getId() + "/strategyHighScores2");
        waitFor(file::exists);
        // Reopens the snapshot through the Games client, decodes it as UTF-8 JSON and takes its
        // HiScores object. The keys lose the strategy prefix: strategyHiScoreSimpleBy1 is stored
        // as HiScoreSimpleBy1.
        JSONObject cloud = new JSONObject(new String(Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .open("strategyHighScores2", false, 3).getResult().getData().getSnapshotContents().readFully(), "UTF-8"))
                .getJSONObject("HiScores");
        assertEquals(1234, cloud.getInt("HiScoreSimpleBy1"));
        assertEquals(300, cloud.getInt("HiScoreStandardBy1Timed"));
        assertEquals(9, cloud.getInt("Played"));

        // On a fresh install of the same player: the best score comes back, a count is taken as is.
        setStatic(SaveGame.class, "S_mInstance", null);
        // A warm start over fresh preferences holding 50 and 900. The merge keeps the higher score
        // each time, 1234 from the cloud and 900 from the device, while Played takes the cloud's
        // 9.
        setStatic(StartupV2.class, "isWarmStart", true);
        CardGameApplication.getAppPrefsEditor().clear().putInt("version", 2507)
                .putInt("strategyHiScoreSimpleBy1", 50).putInt("strategyHiScoreStandardBy1Timed", 900).commit();
        startMenu(null);
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        // Played reaching 9 marks the merge as done before the scores are read.
        waitFor(() -> prefs.getInt("strategyPlayed", 0) == 9);
        assertEquals(1234, prefs.getInt("strategyHiScoreSimpleBy1", 0));
        assertEquals(900, prefs.getInt("strategyHiScoreStandardBy1Timed", 0));
        assertEquals(9, prefs.getInt("strategyPlayed", 0));
    }

    @Test
    public void postponedTasksRunOnceTheNetworkIsBack() throws Exception {
        // With no active network, the worker has to keep its tasks queued.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        CardGameApplication.OnlineWorker worker = CardGameApplication.OnlineWorker.onlineWorker;
        worker.postponeTask(task);
        // The same task is queued twice; the check further down expects a single run.
        worker.postponeTask(task);
        worker.executePostponedTasksAsync();
        // Gives a background run time to happen if one were started; none may happen.
        Thread.sleep(200);
        assertEquals(0, runs.get());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what prompts the worker to run its postponed tasks.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> runs.get() > 0);
        // Waits a little longer so that a second run of the duplicate task, if there were one,
        // would be counted.
        Thread.sleep(100);
        assertEquals(1, runs.get());
    }
}
