/*
 * Builds the main menu screen. onCreate starts a background thread that loads drawables, reads
 * notification extras, runs the once-per-process preference migration and syncs scores. At the
 * same time an AsyncLayoutInflater inflates one of two layouts, chosen by the "legacyStartupV4"
 * preference, and both paths push graphics through null-tolerant UI-thread methods, so either can
 * finish first. Google sign-in goes through the inner SignInClient, which tries silent sign-in
 * before the interactive flow and passes the pending TaskType through the activity intent to
 * onActivityResult. The nested ResizeableStartup view resizes everything from its own measured
 * size and fills the dashboard table from the static packagesStat map.
 */
package com.quameto.android.solitaires;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.adwhirl.util.DeviceInfoUtils;
import com.billingV3.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.quameto.android.solitaire.strategy.R;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Application main menu: play, help, options and Google Play Games buttons.
 */

public class StartupV2 extends SolitaireStubActivity implements AppDashboardStatsRequester.OnStatReceivedListener {

    /**
     * Request code for the achievements and leaderboards screens; onActivityResult has no case for
     * it, so whatever those screens return is ignored.
     */
    private final int RC_UNUSED = 5001;
    /**
     * onActivityResult checks the interactive sign-in result under this code and then runs the
     * task saved in the intent extra "taskToExecute".
     */
    private static final int RC_SIGN_IN = 516;
    /**
     * Returning under this code notifies AdEventReceiver that options closed and recreates the
     * activity if the layout preference was changed meanwhile.
     */
    private static final int RC_SETTINGS = 517;

    /**
     * Reloaded from preferences at every onCreate and static, so it is visible to every instance.
     * It picks the layout resource, which drawables the background thread loads, and how the
     * sign-in button is found.
     */
    public static boolean legacyStartup;
    /**
     * Static, so it survives recreate() and stays true until the process dies; it limits
     * checkJustUpdated to the first onCreate of a process.
     */
    private static boolean isWarmStart;
    /**
     * Set in initLabelsAndListeners and appended as the smaller second line of the title by
     * ResizeableStartup.tuneLayoutV4; it keeps its previous value, initially empty, when the
     * lookup throws.
     */
    private static CharSequence gameEdition = "";

    private CardGameApplication.SolitairePreferences prefs;
    private SharedPreferences.Editor editor;
    private final SignInClient signInClient = new SignInClient();
    /**
     * Set whenever the menu hands off to the game, options or help; onStop finishes the activity
     * only when this is set and the "fullExit" preference is also true.
     */
    private boolean finishScheduled;
    /**
     * Holds the intent extras only for launches flagged "StartFromNotification". When non-null,
     * the score sync ends in jumpGame, which forwards the bundle to the game and then clears it.
     */
    private Bundle startFromNotificationBundle;
    private Spanned whatsNewHtml;

    /**
     * These drawables are written by the background init thread and consumed on the UI thread.
     * updateGraphics clears each of the non-legacy ones after applying it, so a second call does
     * not apply it again.
     */
    Drawable logoTextDrawable;
    Drawable playGamesDrawable;
    Drawable fbDrawable;
    Drawable twitterDrawable;
    Drawable logoDrawable;
    Drawable gplusIconDrawable;
    Drawable achievementsIconDrawable;
    Drawable leaderboardsIconDrawable;
    Drawable moreAppsDrawable;

    private AppCompatImageView logoCards;
    private Uri appLinkData;
    private MaterialButton gplusButton;
    private MaterialButton leaderboardsButton;
    private MaterialButton achievementsButton;

    /**
     * Static cache of the latest dashboard stats per package name, filled by onStatReceived.
     * updateTable replays it after each relayout, so stats that arrived before the table existed
     * still appear.
     */
    static Map<String, AppDashboardStatsData> packagesStat = new HashMap<String, AppDashboardStatsData>();
    static ColorMatrix saturationMatrix = new ColorMatrix();

    /**
     * Action to run once a signed-in account exists: TaskUpdateUi only refreshes the sign-in
     * button text, and the other two open the Play Games achievements or leaderboards screen.
     */
    enum TaskType {TaskUpdateUi, TaskShowAchievements, TaskShowLeaderboards}

    /**
     * Wraps one lazily built GoogleSignInClient that requests the Games lite and Drive app-folder
     * scopes. It is built on the application context rather than the activity.
     */
    private class SignInClient {
        private GoogleSignInClient signInClientInstance;

        private GoogleSignInClient getClientInstance() {
            // Built on first use and reused by every later sign-in, silent sign-in and sign-out
            // call on this activity instance.
            if (signInClientInstance == null) {
                GoogleSignInOptions signInOptions =
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestScopes(Games.SCOPE_GAMES_LITE)
                                .requestScopes(Drive.SCOPE_APPFOLDER)
                                .build();

                signInClientInstance =
                        GoogleSignIn.getClient(CardGameApplication.getAppContext(), signInOptions);
            }
            return signInClientInstance;
        }

        Intent getSignInIntent() {
            return getClientInstance().getSignInIntent();
        }

        /**
         * Does nothing without Play services. With an account that already has the games scope,
         * the task runs at once. Otherwise the button text is refreshed and a silent sign-in is
         * tried. If that fails, the interactive flow starts only when executeAsSilentOnly is
         * false: onResume passes true so it never shows UI, while the button listeners pass false.
         */
        private void signInSilentlyOnly(boolean executeAsSilentOnly, final TaskType task) {
            if (!DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable())
                return;

            GoogleSignInAccount googleSignInAccount = getAccount();
            if (googleSignInAccount != null) {
                executeTaskAfterSignedIn(task);
                return;
            } else {
                updateSignInButtonText();
            }

            silentSignIn().addOnCompleteListener(
                    signInTask -> {
                        if (signInTask.isSuccessful()) {
                            executeTaskAfterSignedIn(task);
                        } else if (!executeAsSilentOnly) {
                            // The task is stored in the activity's own intent because
                            // onActivityResult only receives the request code; TaskType is an
                            // enum, so it travels as a Serializable extra.
                            getIntent().putExtra("taskToExecute", task);
                            startActivityForResult(getSignInIntent(), RC_SIGN_IN);
                        }
                    }
            );
        }

        Task<GoogleSignInAccount> silentSignIn() {
            return getClientInstance().silentSignIn();
        }

        Task<Void> signOut() {
            return getClientInstance().signOut();
        }

        /**
         * Counts an account only if it holds the Games lite scope and returns null otherwise. As a
         * side effect every call rewrites the global CardGameApplication.isSignedIn flag.
         */
        GoogleSignInAccount getAccount() {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(CardGameApplication.getAppContext());
            CardGameApplication.isSignedIn = GoogleSignIn.hasPermissions(account, Games.SCOPE_GAMES_LITE);
            return CardGameApplication.isSignedIn ? account : null;
        }

        void handleSignInClientError() {
            Toast.makeText(CardGameApplication.getAppContext(), R.string.gpgnotfound, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null task, for example when the intent extra is missing after the interactive sign-in,
     * does nothing. Otherwise the button text is refreshed first and TaskUpdateUi stops there. The
     * other tasks check the account again, because it may have lost the scope, and then request
     * the matching Play Games intent.
     */
    private void executeTaskAfterSignedIn(@Nullable TaskType task) {
        if (task == null) {
            return;
        }

        updateSignInButtonText();
        if (task == TaskType.TaskUpdateUi)
            return;

        final Context context = CardGameApplication.getAppContext();
        final GoogleSignInAccount googleSignInAccount = signInClient.getAccount();
        if (googleSignInAccount == null) {
            return;
        }

        Task<Intent> intentTask;
        switch (task) {
            case TaskShowAchievements:
                intentTask = Games.getAchievementsClient(
                        context, googleSignInAccount).getAchievementsIntent();
                break;
            case TaskShowLeaderboards:
                intentTask = Games.getLeaderboardsClient(
                        context, googleSignInAccount).getAllLeaderboardsIntent();
                break;
            default:
                return;
        }

        // A failed intent task, or an exception thrown while starting its result, is reported and
        // falls through to the "not found" toast. Only a successful start returns early.
        intentTask.addOnCompleteListener(
                completedTask -> {
                    try {
                        if (completedTask.isSuccessful()) {
                            startActivityForResult(completedTask.getResult(), RC_UNUSED);
                            return;
                        }
                    } catch (Throwable e) {
                        NonFatalError.collectReport(e);
                    }
                    signInClient.handleSignInClientError();
                });
    }

    private void doDeepLinkAction() {
        String uri = appLinkData.toString();
        String[] paths = uri.split("/");
        if (paths.length < 5) return;

        Utils.logAppEvent("Deep_link", uri);

        switch (paths[4]) {
            case "new_game":
            case "game":
                jumpGame();
                break;
            case "demo":
                if (CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch()) {
                    startDemo();
                }
                break;
            case "options":
                startOptions();
                // Marks the menu for finishing in onStop, subject to the "fullExit" preference.
                finishScheduled = true;
                break;
            case "help":
                Browser.showHelp(this);
                finishScheduled = true;
                break;
        }
    }

    /**
     * Used only for the legacy layout. Sizes scale with the shorter screen side divided by 320,
     * and portrait screens shrink further by 21.7/32. For example, 1080x1920 portrait gives 3.375
     * × 0.678 ≈ 2.289, so large ≈ 27.5 px, xlarge ≈ 41.2 px and xxlarge ≈ 48.1 px.
     */
    private void tuneLayout(View contentView) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        float basePadding = Math.min(dm.widthPixels, dm.heightPixels) / 320.0f;
        if (dm.widthPixels < dm.heightPixels) {
            basePadding *= 21.7f / 32.0f;
        }
        float large = basePadding * 12.0f;
        float xlarge = basePadding * 18.0f;
        float xxlarge = basePadding * 21.0f;

        View frame;

        frame = contentView.findViewById(R.id.gplusButton);
        setAdaptiveTextSize(frame, xlarge, 0, 0, 0, 0);
        frame = contentView.findViewById(R.id.quametoAppsButton);
        setAdaptiveTextSize(frame, xlarge, 0, 0, 0, 0);
        frame = contentView.findViewById(R.id.leaderboardsButton);
        setAdaptiveTextSize(frame, xlarge, 0.2f, 0.9f, 0, large);
        frame = contentView.findViewById(R.id.achievementsButton);
        setAdaptiveTextSize(frame, xlarge, 0.2f, 0.9f, 0, large);

        // The three main buttons get the largest text, 0.2 of its size as side padding, 0.3 as top
        // and bottom padding, and a corner radius of large.
        AppCompatButton b = contentView.findViewById(R.id.playButton);
        setAdaptiveTextSize(b, xxlarge, 0.2f, 0.2f, 0.30f, large);
        b = contentView.findViewById(R.id.optionsButton);
        setAdaptiveTextSize(b, xxlarge, 0.2f, 0.2f, 0.30f, large);
        b = contentView.findViewById(R.id.helpButton);
        setAdaptiveTextSize(b, xxlarge, 0.2f, 0.2f, 0.30f, large);
    }

    /**
     * Without Play services the Play Games views are hidden: the sign-in button becomes INVISIBLE
     * and keeps its space, while achievements and leaderboards become GONE and collapse. The
     * legacy layout also hides its divider lines and frame.
     */
    private void updatePlayServicesButtons(View contentView) {
        View gpgsViews[] = {
                contentView.findViewById(R.id.gplusButton),
                contentView.findViewById(R.id.leaderboardsButton),
                contentView.findViewById(R.id.achievementsButton),
        };
        if (!DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable()) {
            if(legacyStartup){
                contentView.findViewById(R.id.vertLine).setVisibility(View.GONE);
                contentView.findViewById(R.id.horLine).setVisibility(View.GONE);
                contentView.findViewById(R.id.gplusFrame).setVisibility(View.INVISIBLE);
            }
            gpgsViews[0].setVisibility(View.INVISIBLE);
            gpgsViews[1].setVisibility(View.GONE);
            gpgsViews[2].setVisibility(View.GONE);
        }
    }

    // very simplified, it doesn't manage word wrapping
    private void setAdaptiveTextSize(View v, float newSize, float ho1, float ho2, float ho3, float radius){

        // Fractions of the text size become pixel paddings: ho1 on the left, ho2 on the right and
        // ho3 on the top and bottom. For example, newSize 48 with ho1 0.2 rounds 9.6 to 10 px. The
        // view is then cast to TextView, so callers must pass a TextView subclass.
        int ho1i = Math.round(ho1 * newSize);
        int ho2i = Math.round(ho2 * newSize);
        int ho3i = Math.round(ho3 * newSize);

        v.setPadding(ho1i, ho3i, ho2i, ho3i);
        TextView tv = (TextView)v;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        // Uniform auto-size from 1 px up to newSize in 1 px steps, so the label shrinks to fit its
        // bounds rather than exceeding newSize.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 1, (int)newSize, 1, TypedValue.COMPLEX_UNIT_PX);
        if(v instanceof MaterialButton){
            MaterialButton b = (MaterialButton)v;
            // Icon size is 66/30 of the text size; for example, newSize 41.2 gives round(90.64) =
            // 91 px.
            b.setIconSize(Math.round(newSize * 66 / 30));
            b.setIconPadding(0);
            b.setCornerRadius(Math.round(radius));
        }
    }

    /**
     * Acts only on Android 11 (SDK R) when the adapter failure list is non-null. The failure is
     * reported even when the dialog is suppressed. "Hide" sets "skipStabilityWarning", and
     * checkJustUpdated removes that key on each version change, so the warning can return after an
     * update.
     */
    private void checkPendingFailures(){
        String failures = InterstitialAdapter.getFailedAdaptersVerboseList();
        if((Build.VERSION.SDK_INT == Build.VERSION_CODES.R) && (failures != null)){
            AdWhirlUtil.NonFatalError.collectReport("Non-empty adapters initialization failures list: " + failures);
            if(prefs.getBoolean("skipStabilityWarning", false)) return;
            new MyAlertDialogBuilder(this, true).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.init_failure_alert)
                    .setPositiveButton(R.string.settings, (dialog, id) ->{
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens the system app-details settings page for the Google Play services
                        // package.
                        Uri uri = Uri.fromParts("package", "com.google.android.gms", null);
                        intent.setData(uri);
                        startActivityForResult(intent, 0);
                    })
                    .setNegativeButton(R.string.send_to_support, (dialog, id) -> {
                        ContactUsActivity.start(this, false);
                    })
                    .setNeutralButton(R.string.hide, (dialog, id) -> {
                        CardGameApplication.getAppPrefsEditor().putBoolean("skipStabilityWarning", true).apply();
                    })
                    .show();
        }
    }

    /**
     * Order matters here. Globals and preferences load first because legacyStartup decides the
     * theme and window flags, and those are applied before super.onCreate. The background thread
     * and the async inflater are then started without waiting for each other, and the code after
     * them runs immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        lifecycleBlockFor("onCreate", () -> {
            CardGameApplication.ensureGlobalsInitialized(this);
            ConsentRequestActivity.validateConsentStatus(this);
            prefs = CardGameApplication.getAppPrefs();
            editor = CardGameApplication.getAppPrefsEditor();
            // Read afresh so that a restart after the setting changes picks up the other layout.
            legacyStartup = loadLegacyStartupPref();
            RuntimeColoring.runtimeColoring.initColors(this);

            Window window = getWindow();
            // Before Android N the compat theme and a drawn background replace the default startup
            // theme.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                setTheme(R.style.AppStartupThemeCompat);
                window.setBackgroundDrawable(new StartupBackgroundDrawable());
            }
            if(!legacyStartup) {
                window.setNavigationBarColor(0x01ffffff);
            }
            // On Android P and later the non-legacy layout may extend into the display cutout on
            // short edges.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !legacyStartup) {
                window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            super.onCreate(savedInstanceState);
            // The deep-link URI is null for an ordinary launch; it is acted on only after the
            // background checks below pass.
            appLinkData = getIntent().getData();

            // This code frees the main thread of layout inflation.

            Thread parallelInit = new Thread(() -> {
                // Runs on the thread named "Solitaire.ParallelInit". Each drawable is loaded
                // before the UI-thread update is posted, and because the update methods tolerate
                // missing views or drawables, it does not matter whether inflation has finished
                // yet.
                Resources resources = StartupV2.this.getResources();
                // Non-Vector Drawables are both heavy to render and inflate.
                if(legacyStartup) {
                    logoTextDrawable = ContextCompat.getDrawable(StartupV2.this, R.drawable.startup_logo_text);
                    // Vector Drawables are very fast to inflate (unlike xml)
                    // But they still need to be inflated before UI linear resize passes.
                    playGamesDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_playgames, null);
                    fbDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_fb, null);
                    twitterDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_twitter, null);
                    moreAppsDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_moreapps, null);
                    // The layout may already be in place with the images still empty
                    runOnUiThread(() -> updateLegacyGraphics(getWindow().getDecorView()));
                } else {
                    gplusIconDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_game_controller, null);
                    achievementsIconDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_achievements, null);
                    leaderboardsIconDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_leaderboards, null);
                    logoDrawable = VectorDrawableCompat.create(resources, (D.freecellGame ? R.drawable.logo_freecell :
                            (D.spiderGame ? R.drawable.logo_spider : R.drawable.logo_solitaire)), null);
                    // Apply the loaded drawables on the UI thread
                    runOnUiThread(this::updateGraphics);
                }

                DrivenReviewsModel.drivenReviewsModel.sendPendingStatus();

                // Extras are kept only for notification launches; they are consumed later by
                // jumpGame.
                Intent intent = getIntent();
                if (intent != null && intent.getBooleanExtra("StartFromNotification", false)) {
                    startFromNotificationBundle = intent.getExtras();
                } else {
                    startFromNotificationBundle = null;
                }

                // checkJustUpdated runs only on the first init of the process, because isWarmStart
                // is static and is set right after.
                if (!isWarmStart)
                    checkJustUpdated();
                isWarmStart = true;

                PackageManager pm = getPackageManager();
                // If either network permission is missing, the error dialog is shown on the UI
                // thread and both the score sync and the deep-link handling are skipped.
                if (pm.checkPermission(Manifest.permission.INTERNET, getPackageName()) != PackageManager.PERMISSION_GRANTED ||
                        pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(this::showPermissionDialog); // don't show Dialog in background
                    return;
                }

                // The sync may itself call jumpGame for a notification launch; the deep-link
                // action below can launch further screens independently.
                syncScoresThenConditionalStartFromNotification();

                if (appLinkData != null) {
                    doDeepLinkAction();
                }
            }, "Solitaire.ParallelInit");
            parallelInit.start();

            // Inflation runs off the main thread and the callback runs on the main thread, where
            // the view is configured before it becomes the content view.
            AsyncLayoutInflater inflater = new AsyncLayoutInflater(this);
            inflater.inflate(legacyStartup ? R.layout.activity_startupv2 : R.layout.activity_startupv4, null, (view, resid, parent) -> {
                if(!legacyStartup) {
                    // Only the non-legacy layout caches these buttons; the legacy path looks up
                    // its views by id each time.
                    gplusButton = view.findViewById(R.id.gplusButton);
                    achievementsButton = view.findViewById(R.id.achievementsButton);
                    leaderboardsButton = view.findViewById(R.id.leaderboardsButton);
                }
                logoCards = view.findViewById(R.id.gameLogo);

                updatePlayServicesButtons(view);
                if (legacyStartup) {
                    tuneLayout(view);
                }
                initLabelsAndListeners(view);
                initBilling();
                // The freshly inflated view is passed because it is not the content view yet, so
                // an activity-level findViewById would miss it.
                updateSignInButtonText(view);

                if (legacyStartup) {
                    updateLegacyGraphics(view);
                } else {
                    updateGraphics();
                }
                // Content is set only after listeners, labels and graphics are in place, so the
                // first frame is already configured.
                setContentView(view);

                // Posted so the logo animation starts after the view has been attached and laid
                // out.
                view.post(() -> {
                    animateLogo(logoCards);
                });
            });
            final CommunicationTube communicationTube = CommunicationTube.communicationTube;
            communicationTube.restoreState();
            communicationTube.getRemoteMessagesAsync.run();
        });
    }

    /**
     * Called on each onResume; stats arrive asynchronously through onStatReceived for each package
     * in D.promotedProductsId.
     */
    private void sendForeignRequests() {
        final AppDashboardStatsRequester appDashboardStatsRequester = new AppDashboardStatsRequester();
        appDashboardStatsRequester.setStatReceivedListener(this);
        appDashboardStatsRequester.sendRequest(CardGameApplication.getAppContext(), D.promotedProductsId);
    }

    @Override
    public void onStatReceived(String packageName, AppDashboardStatsData appDashboardStatsData) {
        // The stats are stored first so that a later relayout can replay them. The immediate table
        // update does nothing while the table or its scale is missing.
        packagesStat.put(packageName, appDashboardStatsData);
        ResizeableStartup.updateTableForProduct(this, null, packageName, appDashboardStatsData);
    }

    /**
     * Each drawable is applied only when both it and its target view exist, and is then cleared.
     * Because the init thread and the inflater callback both call this, whichever runs second does
     * the remaining work and nothing is applied twice.
     */
    private void updateGraphics() {
        // This is ui-thread only code.
        // This method and fields used in the method are not thread-safe.
        if (gplusIconDrawable!=null && gplusButton!=null) {
            gplusButton.setIcon(gplusIconDrawable);
            gplusIconDrawable = null;
        }
        if (achievementsIconDrawable!=null && achievementsButton!=null) {
            achievementsButton.setIcon(achievementsIconDrawable);
            achievementsIconDrawable = null;
        }
        if (leaderboardsIconDrawable!=null && leaderboardsButton!=null) {
            leaderboardsButton.setIcon(leaderboardsIconDrawable);
            leaderboardsIconDrawable = null;
        }
        if(logoDrawable!=null && logoCards!=null) {
            logoCards.setImageDrawable(logoDrawable);
            logoDrawable = null;
        }
    }

    /** UI thread only; the legacy layout gets the images loaded so far, and nothing before it is in place. */
    private void updateLegacyGraphics(View view) {
        // Until the legacy layout is the content view, the decor view has no logoText and the call
        // returns. The inflater callback later applies whatever has loaded, and the thread's
        // posted call fills in images that were still null then.
        if (view.findViewById(R.id.logoText) == null)
            return;
        ((AppCompatImageView) view.findViewById(R.id.gplusFrame)).setImageDrawable(playGamesDrawable);
        ((AppCompatImageView) view.findViewById(R.id.facebookFrame)).setImageDrawable(fbDrawable);
        ((AppCompatImageView) view.findViewById(R.id.twitterFrame)).setImageDrawable(twitterDrawable);
        ((AppCompatImageView) view.findViewById(R.id.quametoAppsFrame)).setImageDrawable(moreAppsDrawable);
        ((ImageView) view.findViewById(R.id.logoText)).setImageDrawable(logoTextDrawable);
    }

    private boolean loadLegacyStartupPref() {
        // The preference is stored as a string: "1" selects the legacy layout, and a missing key
        // defaults to "0", the new layout.
        return prefs.getString("legacyStartupV4", "0").equals("1");
    }

    private void updateSignInButtonText() {
        updateSignInButtonText(null);
    }

    /**
     * Shows "sign out" when getAccount finds an account with the games scope, otherwise "sign in".
     * A null contentView means the lookup goes through the activity, which only works after
     * setContentView. In the new layout the call does nothing until gplusButton has been cached.
     */
    private void updateSignInButtonText(View contentView) {
        final int gplusBtnText;
        if (signInClient.getAccount() != null) {
            gplusBtnText = R.string.sign_out;
        } else {
            gplusBtnText = R.string.sign_in;
        }
        if (legacyStartup) {
            TextView v = (TextView) (contentView == null ? findViewById(R.id.gplusButton) : contentView.findViewById(R.id.gplusButton));
            if (v != null) v.setText(gplusBtnText);
        } else if (gplusButton != null) {
            gplusButton.setText(gplusBtnText);
        }
    }

    @Override
    public void onStop() {
        lifecycleBlockFor("onStop", () -> {
            super.onStop();

            // Both conditions are needed: a scheduled hand-off alone does not close the menu
            // unless the "fullExit" preference is on.
            if (finishScheduled && prefs.getBoolean("fullExit", false)) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        lifecycleBlockFor("onResume", () -> {
            super.onResume();

            // Hides the progress indicator that jumpGame shows, so it is gone when the user comes
            // back to the menu.
            View progressBar = findViewById(R.id.startProgress);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            sendForeignRequests();
            if (DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable())
                signInClient.signInSilentlyOnly(true, TaskType.TaskUpdateUi);

            checkPendingFailures();
            AdEventReceiver.getInstance(this);

            NewGameView.newGameView.ensureInflatedLayout(findViewById(android.R.id.content));
        });
    }

    /**
     * When signed in, the snapshot is loaded first, high scores are synced and written back, and
     * only then does a notification launch jump into the game. Without a signed-in account the
     * jump happens immediately, and with no notification bundle there is no jump at all.
     */
    private void syncScoresThenConditionalStartFromNotification() {
        if (DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable()
                && signInClient.getAccount() != null) {
            SaveGame sg = SaveGame.getInstance();
            sg.init();
            sg.loadFromSnapshotAsyncThen(() -> {
                sg.syncHiScores();
                sg.writeSnapshot();
                if (startFromNotificationBundle != null) jumpGame();
            });
        } else if (startFromNotificationBundle != null) jumpGame();
    }

    /**
     * Returns early without the Play Store. Otherwise the purchases-state singleton is requested
     * and the returned instance is discarded.
     */
    private void initBilling() {
        if(!DeviceEnvironment.deviceEnvironment.isGooglePlayStoreAvailable()) return;
        UserPurchasesState.getInstance();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        lifecycleBlockFor("onActivityResult", () -> {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case RC_SIGN_IN:
                    // On success the pending task is read back from the activity intent where
                    // signInSilentlyOnly stored it; a missing extra yields null, which
                    // executeTaskAfterSignedIn ignores.
                    if (GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful()) {
                        TaskType task = (TaskType) getIntent().getSerializableExtra("taskToExecute");
                        executeTaskAfterSignedIn(task);
                    } else {
                        signInClient.handleSignInClientError();
                    }
                    break;
                // returning from settings
                case RC_SETTINGS:
                    AdEventReceiver.getInstance(this).onClosedOptions();
                    // Compares the freshly read preference with the static flag and rebuilds the
                    // activity only when they differ.
                    if (legacyStartup != loadLegacyStartupPref()) restart();
                    break;
            }
        });
    }

    private void showPermissionDialog() {
        // Shows managed dialog 302, which onCreateDialog builds as the permissions error.
        showDialog(300 + 2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 300 + 2:
                // Dialog 302 has a single button, and that button finishes the activity.
                MyAlertDialogBuilder noInternetDialog = new MyAlertDialogBuilder(this, true);
                noInternetDialog.setTitle(R.string.error)
                        .setMessage(R.string.permissions_error)
                        .setPositiveButton(R.string.finish_but,
                                (dialog, whichButton) -> StartupV2.this.finish()
                        );
                return noInternetDialog.create();
            case 300 + 3:
                // Dialog 303 shows whatsNewHtml with an OK button that only dismisses it.
                MyAlertDialogBuilder changesDialog = new MyAlertDialogBuilder(this, null);
                changesDialog.setTitle(R.string.whatsNew)
                        .setMessage(whatsNewHtml)
                        .setPositiveButton(R.string.okBut, null);
                return changesDialog.create();
            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * Discards the managed dialogs so they are rebuilt on the next showDialog; called before
     * opening help or options.
     */
    private void removeDialogs() {
        removeDialog(300);
        removeDialog(302);
        removeDialog(303);
    }

    /**
     * prev is 0 on a first install and 2507 once this migration has completed. For example, prev
     * 1500 deletes the .stat files, migrates "tapMode", clears the stability flag and stores 2507.
     * If anything throws, it is reported and the version is not saved, so the steps are tried
     * again on the next process start.
     */
    private void checkJustUpdated() {
        int prev;
        try {
            prev = prefs.getInt("version", 0);
            switch (prev) {
                case 2507:
                    return;
                case 32:
                    CardsParameters.cardsParameters.groupDeleteCachedBacks();
                    break;
            }

            // This also covers a first install (prev 0).
            if (prev < 1796) deleteStatFiles();

            boolean firstLaunch = (prev == 0);
            if (firstLaunch && !D.spiderGame){
                editor.putBoolean("extractColorsFromBackground", true).apply();
            }

            if(prefs.contains("tapMode")){
                // Converts the old boolean key into the string key "cardsMovingMode" ("1" for
                // true, "0" for false) and removes the old key; both edits are committed by the
                // apply at the end.
                editor.putString("cardsMovingMode", prefs.getBoolean("tapMode", true) ? "1" : "0");
                editor.remove("tapMode");
            }

            if(!prefs.contains("strategysmartTapMode")){
                // Only written when absent: a first launch takes the resource default, while an
                // upgrade gets false.
                editor.putBoolean("strategysmartTapMode", firstLaunch ? getResources().getBoolean(R.bool.default_smart_tap_mode) : false);
            }

            // Re-enables the Android 11 stability warning that checkPendingFailures shows after
            // each version change.
            editor.remove("skipStabilityWarning");

            editor.putInt("version", 2507).apply();
        } catch(Throwable e) {
            NonFatalError.collectReport("checkJustUpdated() failed", e);
        }
    }

    /**
     * Deletes every file in the app's files directory whose name ends in ".stat".
     */
    private void deleteStatFiles() {
        File[] files = getFilesDir().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".stat");
            }
        });

        Utils.deleteSilently(files);
    }

    /**
     * Posts to the UI thread because callers include the background init thread and the snapshot
     * callback. It launches the game with the notification extras (null for a normal start) and
     * clears them, so a later jump cannot replay them.
     */
    private void jumpGame() {
        runOnUiThread(() -> {
            View progressBar = findViewById(R.id.startProgress);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            launchActivity(CardGameActivity.getLaunchIntent(), startFromNotificationBundle);
            startFromNotificationBundle = null;
            finishScheduled = true;
        });
    }

    private void initLabelsAndListeners(View contentView) {
        AppCompatButton playBut = contentView.findViewById(R.id.playButton);
        AppCompatButton helpBut = contentView.findViewById(R.id.helpButton);
        final AppCompatButton optionsBut = contentView.findViewById(R.id.optionsButton);

        try {
            // Reads the "com.igcmobile.FullTitle" meta-data, falling back to the label resource. A
            // resource id of 0 uses the package manager's label instead, and any failure,
            // including missing meta-data, leaves gameEdition unchanged.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            int resId = appInfo.metaData.getInt("com.igcmobile.FullTitle", appInfo.labelRes);
            gameEdition = resId == 0 ? getPackageManager().getApplicationLabel(appInfo) : getString(resId);
        } catch (Throwable e) {
            // omit fail to determine game  edition
        }

        final TextView versionText = contentView.findViewById(R.id.versionText);
        String ver;
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable e) {
            NonFatalError.collectReport(e);
            ver = "???";
        }
        // The version text is left empty when running under tests.
        versionText.setText(AdWhirlUtil.isRunningTest() ? "" : ver);
        // A long press copies the device id, plus the player id when signed in, to the clipboard,
        // shows a toast and reports the text. It returns false, so the event is not consumed.
        versionText.setOnLongClickListener( view -> {
            String deviceId = "DeviceID: " + DeviceInfoUtils.getDeviceId(this);
            if(DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable()) {
                GoogleSignInAccount account = signInClient.getAccount();
                if (account != null) {
                    deviceId += ", PlayerID: " + account.getId();
                }
            }
            Utils.setClipboard(deviceId);
            Toast.makeText(this, getText(R.string.copied), Toast.LENGTH_LONG).show();
            NonFatalError.collectReport("DeviceID is copied to the clipboard, " + deviceId);
            return false;
        });


        // Focuses Play first so keyboard or D-pad users start on it.
        playBut.requestFocus();
        playBut.setOnClickListener( view -> {
            jumpGame();
        });

        // With a demo available on a touch device the help button becomes the tour button;
        // otherwise it opens help.
        if ( CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch() ) {
            helpBut.setText(R.string.tour_button);
            helpBut.setOnClickListener( view -> {
                startDemo();
            });
        }
        else {
            helpBut.setOnClickListener( (view) -> {
                removeDialogs();
                Browser.showHelp(this);
            });
        }
        optionsBut.setOnClickListener( (view) -> {
            removeDialogs();
            startOptions();
        });
    }

    private void startDemo() {
        // Removes the "demo_already_shown" preference and then starts the game the same way the
        // Play button does.
        editor.remove("demo_already_shown").apply();
        jumpGame();
    }

    private void startOptions() {
        Intent i = new Intent(this, SettingsActivityV2.class);
        // The result comes back to onActivityResult under RC_SETTINGS.
        startActivityForResult(i, RC_SETTINGS);
    }

    /**
     * Ignored during pre-launch tests and without Play services. If not signed in, it allows an
     * interactive sign-in that only refreshes the UI; if signed in, it signs out and refreshes the
     * button text once sign-out succeeds.
     */
    public void gplusButtonListener(View v) {
        if (Utils.isPrelaunchTest()) {
            return;
        }
        if (NonFatalError.checkAndReportIf(!DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable()))
            return;


        GoogleSignInAccount googleSignInAccount = signInClient.getAccount();
        if (googleSignInAccount == null) {
            signInClient.signInSilentlyOnly(false, TaskType.TaskUpdateUi);
        } else {
            signInClient.signOut().addOnSuccessListener(
                    aVoid -> executeTaskAfterSignedIn(TaskType.TaskUpdateUi)
            );
        }

    }

    public void facebookButtonListener(View v){
        // The current package name is appended as the id query parameter of the external page.
        Utils.startExternalIntentByUrl(this, "http://ext.cardgames.example/facebook?id=" + getPackageName(), true);
    }

    public void twitterButtonListener(View v){
        Utils.startExternalIntentByUrl(this, "http://ext.cardgames.example/twitter?id=" + getPackageName(), true);
    }

    public void quametoAppsButtonListener(View v) {
        // Amazon store gets its own deep link, all others go to the Play developer page
        String storeName = Utils.getStoreName();
        // On the store reported as ".amzn" the store's own app-list link is opened; otherwise a
        // market URI is used, with the web developer page as the alternative URL.
        Utils.openMarketWithAlternativeUrl(this,
                storeName.equals(".amzn") ? "amzn://apps/android?p=com.quameto.android.solitaire.strategy&showAll=1"
                        : "market://dev?id=YOUR_DEVELOPER_ID",
                "http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
    }

    public void leaderboardsButtonListener(View v) {
        if (Utils.isPrelaunchTest()) {
            return;
        }
        if (NonFatalError.checkAndReportIf(!DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable()))
            return;
        // Interactive sign-in is allowed here, so a user without an account is sent through
        // sign-in before the leaderboards open.
        signInClient.signInSilentlyOnly(false, TaskType.TaskShowLeaderboards);
    }

    public void achievementsButtonListener(View v) {
        if (Utils.isPrelaunchTest()) {
            return;
        }
        if (NonFatalError.checkAndReportIf(!DeviceEnvironment.deviceEnvironment.isGooglePlayServicesAvailable()))
            return;
        // Same flow as leaderboards, ending on the achievements screen.
        signInClient.signInSilentlyOnly(false, TaskType.TaskShowAchievements);
    }

    /**
     * The update time comes from the APK file's modification time and falls back to a fixed
     * calendar constant. The install time comes from firstInstallTime and falls back to the update
     * time, so neither field is left null.
     */
    public static void queryApkTimes(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String app_id = ctx.getPackageName();

        D.apkUpdateTime = GetApkUpdateTime(pm, app_id);
        if (D.apkUpdateTime == null) D.apkUpdateTime = new GregorianCalendar(2008, 9, 24, 18, 45).getTime();
        D.apkInstallTime = GetApkInstallTime(pm, app_id);
        if (D.apkInstallTime == null) D.apkInstallTime = D.apkUpdateTime;
    }

    /**
     * Returns null when the APK file does not exist or the lookup throws; a throwable is reported
     * first.
     */
    private static Date GetApkUpdateTime(PackageManager packageManager, String strPackageName) {
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(strPackageName, 0);
            File fr = new File(appInfo.sourceDir);
            if (fr.exists()) {
                return new Date(fr.lastModified());
            }
        } catch (Throwable t) {
            NonFatalError.collectReport(t);
            return null;
        }
        return null;
    }

    private static Date GetApkInstallTime(PackageManager packageManager, String strPackageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(strPackageName, 0);
            return new Date(packageInfo.firstInstallTime);
        } catch (Throwable t) {
            NonFatalError.collectReport(t);
            return null;
        }
    }

    /**
     * Recreates without a transition animation; onCreate then runs again and reloads the layout
     * preference.
     */
    public void restart() {
        overridePendingTransition(0, 0);
        recreate();
    }

    /**
     * Over 800 ms the progress s goes from 0 to 1: the scale grows from 0.85 to 1 and the rotation
     * falls from 15 degrees to 0. At s = 0.5 the zoom is 0.925 and the angle 7.5. The view is made
     * visible just before the animation starts.
     */
    private void animateLogo(ImageView target) {
        if(target == null) return;
        ValueAnimator start = ValueAnimator.ofFloat(0, 1);
        start.setDuration(800);
        start.addUpdateListener(state -> {
            float s = (Float)(state.getAnimatedValue());
            float zoom = 0.85f + 0.15f * s;
            float angle = 15 * (1 - s);
            target.setRotation(angle);
            target.setScaleX(zoom);
            target.setScaleY(zoom);
        });
        target.setVisibility(View.VISIBLE);
        start.start();
    }

    /**
     * ConstraintLayout subclass placed in the new layout. Each real size change posts tuneLayoutV4
     * on its parent. The static kTable keeps the latest screen scale so that stats arriving later
     * can be laid out at the same size.
     */
    public static class ResizeableStartup extends ConstraintLayout {
        /**
         * Stays -1 until the first tuneLayoutV4, and updateTableForProduct does nothing while it
         * is not positive.
         */
        static double kTable = -1.0;
        /**
         * Keyed by drawable resource id; weak references let drawables that are no longer used be
         * collected.
         */
        static final SparseArray<WeakReference<Drawable>> drawablePool = new SparseArray(8);
        public ResizeableStartup(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ResizeableStartup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Receives this view's size and the parent root view. The root's tag must agree with the
         * computed orientation, or nothing is done for that size.
         */
        private void tuneLayoutV4(View contentView, int width, int height){
            boolean isPortrait = (height > width);
            Object layoutTag = contentView.getTag();
            // We can't rely on screen orientation flag of activity,
            // because layout resize may happens before activity stop.
            // So detect mismatch from layout tag.
            if(isPortrait != "portrait".equals(layoutTag)) return;
            Resources resources = getResources();
            PaintDrawable drawableTable = new PaintDrawable();

            float [] roundCorners;
            AppCompatTextView title = contentView.findViewById(R.id.logoText);
            // The title is the uppercased app title, a newline, then gameEdition; the span halves
            // the text after the newline, so the edition is shown at half size.
            String titleString = contentView.getContext().getString(R.string.solitaireTitle).toUpperCase();
            titleString += "\n";
            SpannableString titleSpannable = new SpannableString(titleString + gameEdition);
            TableLayout table = contentView.findViewById(R.id.startupDashboard);

            titleSpannable.setSpan(new RelativeSizeSpan(0.5f),
                    titleString.length(), titleSpannable.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            title.setText(titleSpannable);

            // The reference design is 800x1338 in portrait and 1338x800 in landscape, and the
            // smaller ratio wins. For example, 1080x2160 portrait gives min(2160/1338 ≈ 1.614,
            // 1080/800 = 1.35) = 1.35, and the same screen in landscape also gives 1.35.
            double widthScale, heightScale;
            if(isPortrait) {
                heightScale = height / 1338.0;
                widthScale = width / 800.0;
            } else {
                widthScale = width / 1338.0;
                heightScale = height / 800.0;
            }
            double screenScale = Math.min(heightScale, widthScale);

            // Screen adaptive scaling is good idea, but in some conditions it raises
            // talkback and/or accessibility concerns. In particular a navagation button,
            // that is the smallest valid clickable item by android default design,
            // shouldn't be scaled below the default size if is requested by OS.
            double buttonScale = Math.max(screenScale * 96, 48 * (getResources().getDisplayMetrics().density)) / 96;

            // buttonScale keeps a 96-unit button at least 48 dp. For example, screenScale 0.4 at
            // density 2 gives max(38.4, 96)/96 = 1.0, so the buttons stay 96 px.
            float cornerRadius1, cornerRadius2;
            // The stroke is never thinner than 1 px; screenScale 1.35 gives 2 px.
            int strokeWidth = Math.max(1, (int)(screenScale * 2));

            if(isPortrait) {
                // Portrait rounds all four corners of the table background. In landscape only the
                // last four radii (bottom-right and bottom-left, in PaintDrawable order) are
                // rounded.
                roundCorners = new float[]{
                        cornerRadius1 = (float)(screenScale * 30),
                        cornerRadius1,
                        cornerRadius1,
                        cornerRadius1,
                        cornerRadius1,
                        cornerRadius1,
                        cornerRadius1,
                        cornerRadius1
                };

                // Arguments of -1 leave that layout field unchanged; only the given sizes and
                // margins are scaled.
                setViewMetrics(contentView.findViewById(R.id.topButtonsGuide1), screenScale, -1, -1, 42, -1, 150, -1);
                setViewMetrics(contentView.findViewById(R.id.topButtonsGuide3), screenScale, -1, -1, -1, -1, -1, 150);
                MaterialButton b = contentView.findViewById(R.id.gplusButton);
                // The Play Games buttons use buttonScale rather than screenScale so that they
                // respect the minimum touch size.
                layoutButtonCommon(b, buttonScale, -1, 26, -1, -1);
                b = contentView.findViewById(R.id.achievementsButton);
                layoutButtonCommon(b, buttonScale, -1, 26, -1, -1);
                b = contentView.findViewById(R.id.leaderboardsButton);
                layoutButtonCommon(b, buttonScale, -1, 26, -1, -1);
                setViewMetrics(table, screenScale, 790, 220, 42, -1, -1, -1);
                setViewMetrics(title, screenScale, -1, -1, 60, -1, -1, -1);
                b = contentView.findViewById(R.id.playButton);
                layoutButtonCommonPortrait(b, screenScale, strokeWidth, resources, R.drawable.ic_menu_new_game);
                b = contentView.findViewById(R.id.helpButton);
                layoutButtonCommonPortrait(b, screenScale, strokeWidth, resources, R.drawable.ic_achievements);
                b = contentView.findViewById(R.id.optionsButton);
                layoutButtonCommonPortrait(b, screenScale, strokeWidth, resources, R.drawable.ic_menu_settings);
                // The D.spiderGame variant uses its own logo size and a fixed icon tint on the
                // Play button.
                if (D.spiderGame) {
                    setViewMetrics(contentView.findViewById(R.id.gameLogo), screenScale, 483, 360, 40, 54, -1, -1);
                    ((MaterialButton)contentView.findViewById(R.id.playButton)).setIconTint(ColorStateList.valueOf(0xffffffff));
                } else {
                    setViewMetrics(contentView.findViewById(R.id.gameLogo), screenScale, 420, -1, 40, 54, -1, -1);
                }
            } else {
                roundCorners = new float[]{0, 0, 0, 0,
                        cornerRadius2 = (float)(screenScale * 30),
                        cornerRadius2,
                        cornerRadius2,
                        cornerRadius2
                };
                // In landscape the three Play Games buttons each get their own top padding, and
                // the main buttons use the common button layout with a 40-unit corner radius.
                setViewMetrics(contentView.findViewById(R.id.gplusButton), buttonScale, -1, -1, 24, -1, -1, -1);
                MaterialButton b = contentView.findViewById(R.id.gplusButton);
                layoutButtonCommon(b, buttonScale,  -1, 28, -1, -1);
                b = contentView.findViewById(R.id.achievementsButton);
                layoutButtonCommon(b, buttonScale,  -1, -1, 26, -1);
                b = contentView.findViewById(R.id.leaderboardsButton);
                layoutButtonCommon(b, buttonScale,  -1, -1, 18, -1);

                setViewMetrics(table, screenScale, 814, 220, -1, -1, -1, -1);
                b = contentView.findViewById(R.id.playButton);
                layoutButtonCommon(b, screenScale, 40, 45, -1, strokeWidth);
                b = contentView.findViewById(R.id.helpButton);
                layoutButtonCommon(b, screenScale, 40, 45, -1, strokeWidth);
                b = contentView.findViewById(R.id.optionsButton);
                layoutButtonCommon(b, screenScale, 40, 45, -1, strokeWidth);

                // These margins use widthScale, so the horizontal spacing follows the width even
                // when the height limits screenScale.
                setViewMetrics(contentView.findViewById(R.id.playButton), widthScale, -1, -1, -1, -1, 36, -1);
                setViewMetrics(contentView.findViewById(R.id.helpButton), widthScale, -1, -1, -1, -1, 36, -1);
                setViewMetrics(contentView.findViewById(R.id.optionsButton), widthScale, -1, -1, -1, -1, 36, 36);

                View logo = contentView.findViewById(R.id.gameLogo);
                if (D.spiderGame)
                    setViewMetrics(logo, screenScale, 483, 360, -1, -1, 56, -1);
                else
                    setViewMetrics(logo, screenScale, 358, 321, -1, -1, 56, -1);

                // When D.freecellGame is set, the title is placed after the logo and the logo
                // after the achievements button, in a packed chain with bias 0, which pulls the
                // group to the start.
                if(D.freecellGame) {
                    ConstraintLayout.LayoutParams l = (LayoutParams) title.getLayoutParams();
                    l.startToEnd = R.id.gameLogo;
                    l.endToEnd = R.id.startupRoot;
                    l.setMarginStart((int) (110 * widthScale));
                    title.setLayoutParams(l);

                    ConstraintLayout.LayoutParams lyt = (LayoutParams) logo.getLayoutParams();
                    lyt.startToEnd = R.id.achievementsButton;
                    lyt.endToStart = R.id.logoText;
                    lyt.horizontalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED;
                    lyt.horizontalBias = 0;
                    logo.setLayoutParams(lyt);
                }
            }
            // The title size is 130 units rounded up; at scale 1.35 that is 175.5, which becomes
            // 176 px.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(130 * screenScale));
            drawableTable.setCornerRadii(roundCorners);
            if(D.spiderGame) {
                drawableTable.setTint(0x631b1c6a);
                contentView.findViewById(R.id.playButton).setBackgroundTintList(ColorStateList.valueOf(0xb300c664));
                ColorStateList middleTintList = ColorStateList.valueOf(0x542164a3);
                contentView.findViewById(R.id.helpButton).setBackgroundTintList(middleTintList);
                ((MaterialButton)contentView.findViewById(R.id.helpButton)).setStrokeColorResource(R.color.startupTextCommon);
                contentView.findViewById(R.id.optionsButton).setBackgroundTintList(middleTintList);
                ((MaterialButton)contentView.findViewById(R.id.optionsButton)).setStrokeColorResource(R.color.startupTextCommon);
            } else {
                drawableTable.setTint(0x76052206);
            }
            table.setBackground(drawableTable);
            // kTable must be set before updateTable, because updateTableForProduct returns early
            // while kTable is not positive.
            layoutTable(table, screenScale);
            kTable = screenScale;
            // If no activity can be found for the view, updateTable reports it and returns without
            // filling the table.
            updateTable(getActivityForView(contentView), contentView);
            AppCompatTextView label;
            View line = contentView.findViewById(R.id.tableLineDivider);
            setViewMetrics(line, screenScale, -1, -1, 62, -1, 26, 26);
            ViewGroup.MarginLayoutParams lyt = (ViewGroup.MarginLayoutParams) line.getLayoutParams();
            // The divider is exactly one stroke width tall, matching the button outlines.
            lyt.height = strokeWidth;
            line.setLayoutParams(lyt);
            line.setVisibility(VISIBLE);
            label = contentView.findViewById(R.id.copyrightText);
            layoutFooterTextLabel(label, screenScale);
            label = contentView.findViewById(R.id.versionText);
            layoutFooterTextLabel(label, screenScale);

            contentView.requestLayout();
            contentView.setVisibility(VISIBLE);
        }

        /**
         * Negative arguments leave a field as it is. Positive values are multiplied by scale and
         * truncated; for example, 790 at 1.35 gives 1066. The view's layout params must be
         * MarginLayoutParams.
         */
        private static void setViewMetrics(View v, double scale, int width, int height, int top, int bottom, int startMargin, int endMargin) {
            ViewGroup.MarginLayoutParams lyt = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            if(width >= 0)             lyt.width = (int)(width * scale);
            if(height >= 0)            lyt.height = (int)(height * scale);
            if(top >= 0)               lyt.topMargin = (int)(top * scale);
            if(bottom >= 0)            lyt.bottomMargin = (int)(bottom * scale);
            if(startMargin >= 0)       lyt.setMarginStart((int)(startMargin * scale));
            if(endMargin >= 0)         lyt.setMarginEnd((int)(endMargin * scale));

            v.setLayoutParams(lyt);
        }

        /**
         * The footer text is 24 units rounded up. The alpha byte of the current color is replaced
         * with 0xb0 while its RGB part is kept.
         */
        private void layoutFooterTextLabel(AppCompatTextView view, double scale){
            int color;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(24 * scale));
            color = view.getCurrentTextColor();
            color = (color & 0x00ffffff) | (0xb0 << 24);
            view.setTextColor(color);
            setViewMetrics(view, scale, -1, -1, -1, 8, 16, 16);
        }

        /**
         * Always sets a 60-unit icon, a 96-unit minimum width, a 96-unit height and a 60-unit
         * bottom margin. Negative round, textSize, vOffset1 or strokeWidth values are skipped;
         * strokeWidth is already in pixels.
         */
        private void layoutButtonCommon(MaterialButton b, double scale,
                                        int round, int textSize, int vOffset1, int strokeWidth
        ) {
            b.setIconSize((int) (60 * scale));
            int w = (int) (96 * scale);
            b.setMinWidth(w);
            b.setMinimumWidth(w);
            if(round >= 0) b.setCornerRadius((int) (round * scale));
            if(textSize >= 0) b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(textSize * scale));
            if(strokeWidth >= 0) b.setStrokeWidth(strokeWidth);
            if(vOffset1 >= 0) b.setPadding(0, (int) (vOffset1 * scale), 0, 0);

            setViewMetrics(b, scale, -1, 96, -1, 60, -1, -1);
        }

        /**
         * Portrait main buttons get a fixed 230x150-unit box, zero side margins, a 30-unit corner
         * radius and 20 units of top padding.
         */
        private void layoutButtonCommonPortrait(MaterialButton b, double scale,
                                                int strokeWidth, Resources res, @DrawableRes int iconResource
        ) {
            b.setIconSize((int) (64 * scale));
            b.setCornerRadius((int) (30 * scale));
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(32 * scale));
            b.setStrokeWidth(strokeWidth);
            b.setPadding(0, (int) (20 * scale), 0, 0);

            setViewMetrics(b, scale, 230, 150, -1, 60, 0, 0);
        }



        /**
         * Walks rows and cells until getChildAt returns null past the last child. The header row
         * and the first column use 24-unit text and the rest 30; header cells are 52 units tall
         * and the rest 48. Cells after the first column must be MaterialButtons. The unscaled
         * paddings 8 and 6 are multiplied by scale when applied.
         */
        private void layoutTable(TableLayout view, double scale){

            int cellPadding = (int) (10 * scale);
            view.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            for (int rowNo = 0; ; ++rowNo) {
                TableRow row = (TableRow) view.getChildAt(rowNo);
                if(row == null) break;
                for (int cellNo = 0; ; ++cellNo) {
                    TextView control = (TextView) row.getChildAt(cellNo);
                    if(control == null) break;
                    int textSize = (rowNo == 0 || cellNo == 0) ? 24 : 30;
                    int height = (rowNo == 0) ? 52 : 48;
                    // The first column gets explicit text padding; other cells are icon buttons.
                    int padding = 0;
                    if(cellNo == 0){
                        padding = (int)(16 * scale);
                        control.setPadding(padding, 0, padding, 0);
                    } else {
                        MaterialButton btn = (MaterialButton) control;
                        switch (rowNo) {
                            case 0:
                                padding = 8;
                                btn.setIconSize((int) (40 * scale));
                                btn.setIconPadding((int) (padding * scale));
                                break;
                            case 1:
                                padding = 6;
                                btn.setIconSize((int) (16 * scale));
                                btn.setIconPadding((int) (padding * scale));
                                break;
                            case 2:
                                btn.setIconSize((int) (100 * scale));
                                btn.setIconPadding(0);
                                break;
                        }
                    }
                    control.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(textSize * scale));
                    setViewMetrics(control, scale, -1, height, -1, -1, -1, -1);
                }
            }
        }

        /**
         * The table is looked up from the activity when none is passed. The call returns without a
         * table, before the first layout (kTable), or without stats. The package's index in
         * D.promotedProductsId picks the row, and a package not in the list is ignored. An index
         * of 3 or more is reported, its ids stay 0, and it goes on to the cell check below.
         */
        static void updateTableForProduct(Activity activity, TableLayout table,
                                          String packageName, AppDashboardStatsData stats) {
            int iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START, buttonGravity, productNo;
            MaterialButton titleView, ratingView, solvedView, totalView;

            if (table == null) table = activity.findViewById(R.id.startupDashboard);
            if (table == null) return;
            if (kTable <= 0) return;
            if (stats == null) stats = packagesStat.get(packageName);
            if (stats == null) return;

            for (productNo = 0; productNo < D.promotedProductsId.length; ++productNo) {
                if (D.promotedProductsId[productNo].equals(packageName)) break;
            }
            if (productNo == D.promotedProductsId.length) return;

            int titleID=0, ratingID=0, solvedID=0, totalID=0;
            switch (productNo) {
                case 0:
                    titleID = R.id.tableProduct1Title;
                    ratingID = R.id.tableProduct1Rating;
                    solvedID = R.id.tableProduct1Solved;
                    totalID = R.id.tableProduct1Total;
                    break;
                case 1:
                    titleID = R.id.tableProduct2Title;
                    ratingID = R.id.tableProduct2Rating;
                    solvedID = R.id.tableProduct2Solved;
                    totalID = R.id.tableProduct2Total;
                    break;
                case 2:
                    titleID = R.id.tableProduct3Title;
                    ratingID = R.id.tableProduct3Rating;
                    solvedID = R.id.tableProduct3Solved;
                    totalID = R.id.tableProduct3Total;
                    break;
                default:
                    NonFatalError.collectReport("Too many apps to promote (max 3): " + (1 + productNo));
            }

            ratingView = table.findViewById(ratingID);
            solvedView = table.findViewById(solvedID);
            totalView = table.findViewById(totalID);
            titleView = table.findViewById(titleID);

            if (ratingView == null || solvedView == null || totalView == null || titleView == null) {
                NonFatalError.collectReport("Error in table layout, unable to access cells");
                return;
            }

            // When D.spiderGame is not set, the third row's title is relabeled "Spider" with its
            // own icon.
            if(!D.spiderGame && productNo == 2){
                titleView.setText("Spider");
                titleView.setIconResource(R.drawable.ic_spider_app);
            }

            // All four cells share one click handler that either installs or opens the app. Only
            // the title is focusable when the app is installed, and only the solved cell when it
            // is not.
            boolean forInstall = (stats.appState == AppDashboardStatsData.STATE_NOT_INSTALLED);

            View.OnClickListener clickListener = (v) -> tableClickListener(activity, packageName, forInstall);
            titleView.setOnClickListener(clickListener);
            titleView.setFocusable(!forInstall);
            ratingView.setOnClickListener(clickListener);
            solvedView.setOnClickListener(clickListener);
            solvedView.setFocusable(forInstall);
            totalView.setOnClickListener(clickListener);

            int pad, largePad;
            String rating, solved, total;
            pad = (int) (16 * kTable);
            largePad = (int) (64 * kTable);

            // Not installed: a centered "get" offer with an external-link icon. Installed: rating,
            // played count and solve percentage, aligned to the start. Any other state shows
            // dashes.
            switch (stats.appState) {
                case AppDashboardStatsData.STATE_NOT_INSTALLED:
                    // Not installed: offer to get the app
                    buttonGravity = Gravity.CENTER;
                    solvedView.setIcon(getCachedDrawable(activity, R.drawable.ic_open_external));
                    total = CardGameApplication.getAppContext().getString(R.string.apps_get);
                    totalView.setTextColor(0xff027fd3);
                    rating = "";
                    solved = "";
                    ratingView.setIcon(null);
                    ratingView.setPadding(0, 0, 0, 0);
                    solvedView.setPadding(0, 0, 0, 0);
                    totalView.setPadding(0, 0, 0, 0);
                    break;
                case AppDashboardStatsData.STATE_INSTALLED:
                    // Installed: show the app statistics
                    if (stats.rating == Integer.MIN_VALUE) {
                        rating = "–";
                    } else {
                        rating = String.valueOf(stats.rating);
                    }
                    if (stats.totalPlayed < 1) {
                        total = "0";
                    } else {
                        total = String.valueOf(stats.totalPlayed);
                    }
                    if (stats.totalPlayed < 1 || stats.totalSolved < 1) {
                        solved = "0%";
                    } else {
                        // Integer percentage: 37 solved out of 120 played gives 3700 / 120 = 30,
                        // shown as "30%". A played count below 1 never reaches this division.
                        solved = String.valueOf(100 * stats.totalSolved / stats.totalPlayed) + "%";
                    }
                    buttonGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    iconGravity = MaterialButton.ICON_GRAVITY_START;
                    // The sign of the trend picks the up or down icon. With an icon the start
                    // padding shrinks from 64 to 42 units, so the number shifts to make room.
                    if (stats.ratingTrend != 0) {
                        ratingView.setIcon(getCachedDrawable(activity, stats.ratingTrend > 0 ? R.drawable.ic_rating_up : R.drawable.ic_rating_down));
                        if(D.spiderGame)
                            ratingView.setIconTint(ColorStateList.valueOf(stats.ratingTrend > 0 ? 0xff8bb864 : 0xffea8045));
                        ratingView.setPaddingRelative((int) (kTable * 42), 0, pad, 0);
                    } else {
                        ratingView.setIcon(null);
                        ratingView.setPaddingRelative(largePad, 0, pad, 0);
                    }
                    solvedView.setPaddingRelative(largePad, 0, pad, 0);
                    solvedView.setIcon(null);
                    totalView.setPaddingRelative(largePad, 0, pad, 0);
                    break;
                default:
                    buttonGravity = Gravity.CENTER;
                    solvedView.setIcon(null);
                    rating = "–";
                    solved = "–";
                    total = "–";
                    ratingView.setIcon(null);
                    ratingView.setPadding(0, 0, 0, 0);
                    solvedView.setPadding(0, 0, 0, 0);
                    totalView.setPadding(0, 0, 0, 0);
                    break;
            }

            titleView.setPaddingRelative(pad, 0, pad, 0);
            ratingView.setText(rating);
            solvedView.setText(solved);
            totalView.setText(total);
            titleView.setGravity(buttonGravity);
            ratingView.setGravity(buttonGravity);
            solvedView.setGravity(buttonGravity);
            totalView.setGravity(buttonGravity);
            titleView.setIconGravity(iconGravity);
            ratingView.setIconGravity(iconGravity);
            solvedView.setIconGravity(iconGravity);
            totalView.setIconGravity(iconGravity);

            table.requestLayout();
        }

        /**
         * Taps are ignored during pre-launch tests and for the package id hard-coded here;
         * otherwise the tap is logged as a download or an open and dispatched.
         */
        private static void tableClickListener(Activity activity, String packageName, boolean forInstall) {
            if(Utils.isPrelaunchTest()) return;
            if("com.quameto.android.solitaire.strategy".equals(packageName)) return;

            Utils.logAppEvent(forInstall ? "Download" : "Open", packageName);
            if(forInstall) {
                installApp(activity, packageName);
            } else {
                runApp(packageName);
            }
        }

        /**
         * Launches through the application context; any exception, including one for a package
         * without a launch intent, is reported as "App not found".
         */
        private static void runApp(String packageName){
            Context context = CardGameApplication.getAppContext();
            try {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                context.startActivity(intent);
            } catch (Exception e){
                NonFatalError.collectReport("App not found");
            }
        }

        private static void installApp(Activity activity, String packageName) {
            // The referrer is appended to the package name, so the id parameter of both store URLs
            // carries the tracking suffix; the web URL is passed first and the market URI second.
            packageName += "&referrer=utm_source%3Dstartup%26utm_medium%3Dstrategy";
            String userParametrisedMarketId = "http://play.google.com/store/apps/details" + "?id=" + packageName;
            String userAgnosticMarketId = "market://details" + "?id=" + packageName;
            Utils.openMarketWithAlternativeUrl(activity, userParametrisedMarketId, userAgnosticMarketId);
        }

        /**
         * Replays every cached stats entry into the table and then shows the table. A null
         * activity is reported and stops the update before anything is touched.
         */
        private static void updateTable(Activity activity, View root) {
            if (NonFatalError.checkAndReportIf(activity == null)) return;
            TableLayout table = root.findViewById(R.id.startupDashboard);
            for (Map.Entry<String, AppDashboardStatsData> entry : packagesStat.entrySet()) {
                updateTableForProduct(activity, table, entry.getKey(), entry.getValue());
            }
            if(NonFatalError.checkAndReportIfNot(table != null)){
                table.setVisibility(VISIBLE);
            }
        }

        /**
         * A live cached drawable is cloned from its constant state; otherwise the vector resource
         * is inflated again. The newest instance replaces the pool entry, so the cache holds only
         * as long as some instance is still referenced elsewhere.
         */
        static Drawable getCachedDrawable(Context context, @DrawableRes int resourceId){
            SparseArray<WeakReference<Drawable>> pool = drawablePool;
            WeakReference<Drawable> ref = pool.get(resourceId);
            Drawable d = null;
            if(ref != null) d = ref.get();
            Drawable newInstace = (d == null ? VectorDrawableCompat.create(context.getResources(), resourceId, null)
                                            : d.getConstantState().newDrawable());
            if(newInstace != null) pool.put(resourceId, new WeakReference<>(newInstace));
            return newInstace;
        }

        /**
         * Zero sizes and repeated sizes are ignored, and the parent must be a ConstraintLayout
         * with a resolvable activity. The relayout is posted so it runs after the current layout
         * pass, and any throwable it raises is reported instead of crashing.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            if(w == 0 || h == 0) return;
            if(oldh == h && oldw == w) return;

            View parent = (View) (getParent());
            if(!(parent instanceof ConstraintLayout)) return;
            Activity activity = getActivityForView(this);
            if(activity == null) return;

            post(() -> {
                try {
                    tuneLayoutV4(parent, w, h);
                } catch (Throwable e) {
                    NonFatalError.collectReport("tuneLayout unexpected failure", e);
                }
            });

        }
    }

}
