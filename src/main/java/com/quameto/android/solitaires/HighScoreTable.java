/*
 * Shows a solitaire game's local statistics as a table built in code. The table holds high scores
 * read from shared preferences, games played and won, a button for the Google Play leaderboards
 * and a button to reset statistics. initTable collects scores through getScoresForGame into
 * _scoresVector and then appends rows through createTableRow and createColumnText. The first build
 * happens in the sign-in callbacks, because the leaderboard button's enabled state comes from
 * mSignedIn. Reset runs through a confirmation dialog that calls clearStats, which deletes
 * preference keys under the chosen game prefix and, when signed in, rewrites the saved-game
 * snapshot. The activity finishes on every pause and also after a successful sign-in has synced
 * scores.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.quameto.android.solitaire.strategy.R;

import java.util.Vector;

public class HighScoreTable extends BaseGameActivity {

    public static int xmltype;
    /**
     * A static, mutable field; onCreate compares it with "arena" to set ARENA.
     */
    public static String PREFIX = "strategy";

    /**
     * This id is passed to showDialog and removeDialog for the reset confirmation that
     * onCreateDialog builds.
     */
    private final int CLEAR_STATE_DIALOG = 1;

    boolean ARENA;

    TableLayout _content;
    /**
     * Holds pairs of {score text, row label}. addScoresToVector fills it, and each initTable call
     * replaces it with a new vector.
     */
    Vector<String[]> _scoresVector;
    SharedPreferences _prefs;
    /**
     * These layout params are taken from the header views in the XML layout, so rows built in code
     * line up with those columns.
     */
    ViewGroup.LayoutParams _col1Layout;
    ViewGroup.LayoutParams _col2Layout;
    ViewGroup.LayoutParams _col3Layout;
    Context ctx;
    Spinner gameModeSpinner;
    /**
     * Holds the preference-key prefix of the game being reset. It is set from the clicked button's
     * tag before the dialog opens and read by clearStats.
     */
    private String _prefix;
    SaveGame saveGame;

    AlertDialog.Builder ad;
    AlertDialog dialog;
    /**
     * Comes from the launching intent's "CGARun" extra. The reset button is enabled only when this
     * is true.
     */
    private boolean clearEnabled;
    /**
     * Pixel text size of the most recent TextView made by createColumnText. Button rows are sized
     * from it, so it depends on which views were created just before.
     */
    float textHeight;

    final int RC_RESOLVE = 5000, RC_UNUSED = 5001;
    boolean mSignedIn = false;
    /**
     * onCreate replaces this default with the real pixel height of the display.
     */
    private int SCREEN_HEIGHT = 320;

    /**
     * Reads the int at key prefix+highScoreMethod+timedText and appends its text and label when
     * the key exists. Integer.MIN_VALUE is the default that marks a missing key, so a stored 0
     * still appears. For example, prefix "klondike", method "HiScoreVegasBy1" and timedText
     * "Timed" read "klondikeHiScoreVegasBy1Timed", and a stored 250 becomes "$250".
     */
    void addScoresToVector(String prefix, String highScoreMethod, String tablePrefix, String timedText, String timedTextFullEnd) {
        int hiScore;
        hiScore = _prefs.getInt(prefix + highScoreMethod + timedText, Integer.MIN_VALUE);
        if (hiScore != Integer.MIN_VALUE) {
            String[] sa;
            // Any method name containing "Vegas" is shown as a dollar amount.
            if (highScoreMethod.contains("Vegas"))
                sa = new String[]{"$" + Integer.toString(hiScore), tablePrefix + timedTextFullEnd};
            else
                sa = new String[]{Integer.toString(hiScore), tablePrefix + timedTextFullEnd};
            _scoresVector.add(sa);
        }
    }

    void addScoresToVector(String prefix, String highScoreMethod, String tablePrefix) {
        // The timed variant is added first, so for each method the timed row comes before the
        // untimed row.
        addScoresToVector(prefix, highScoreMethod, tablePrefix, "Timed", "(" + getString(R.string.timed) + ")");
        addScoresToVector(prefix, highScoreMethod, tablePrefix, "", "");
    }

    /**
     * tableMethod comes from the activity's meta-data and decides which key families are read. An
     * unrecognised value adds no scores.
     */
    void getScoresForGame(String prefix, String tableMethod) {
        if (tableMethod.equals("HiScoreCommon")) {
            addScoresToVector(prefix, "HiScoreStandardBy1", "");
            addScoresToVector(prefix, "HiScoreSimpleBy1", String.format("" + getString(R.string.simple), ""));
        } else if (tableMethod.equals("HiScoreGladiator")) {
            // Covers deal counts 1 to 4, since the loop bound of 5 is exclusive.
            for (int i = 1; i < 5; i++)
                addScoresToVector(prefix, "HiScoreStandardBy" + Integer.toString(i), String.format(getString(R.string.dealby) + " %d ", i));
        } else if (tableMethod.equals("HiScoreKlondike")) {
            for (int i = 1; i < 5; i++) {
                // For each deal count, the Standard entries come before the Vegas entries, and
                // each method contributes a timed row and then an untimed row.
                addScoresToVector(prefix, "HiScoreStandardBy" + Integer.toString(i), String.format(getString(R.string.dealby) + " %d ", i));
                addScoresToVector(prefix, "HiScoreVegasBy" + Integer.toString(i), String.format(getString(R.string.vegas) + " " + getString(R.string.dealby) + " %d ", i));
            }
        } else if (tableMethod.equals("HiScoreSpiderette")) {
            // Here i is the suit count, and it still selects HiScoreStandardBy keys.
            for (int i = 1; i < 5; i++)
                addScoresToVector(prefix, "HiScoreStandardBy" + Integer.toString(i), String.format("Suits: %d ", i));
        }
    }

    /**
     * type 0 gives white 16dip text, type 1 gives yellow 12dip text, and any other type gives
     * light-green 18dip text, which the type-2 header uses.
     */
    TextView createColumnText(String text, int type) {
        TextView textView = new TextView(this);

        textView.setText(text);
        textView.setTextColor(type == 0 ? Color.WHITE : type == 1 ? Color.YELLOW : 0xffa5ffa5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (type == 0 ? 16 : type == 1 ? 12 : 18));

        textHeight = textView.getTextSize();

        return textView;
    }

    /**
     * Type 1 rows begin with the leaderboard button and the reset button, both tagged with prefix.
     * Type 0 rows make the score column bold. Null columns are skipped, so a row can hold a single
     * cell.
     */
    void createTableRow(int type, TextView col1, TextView col2, TextView col3, String prefix) {
        TableRow row = new TableRow(this);

        if (type == 1) {
            CardAppConfig.FeaturesConfig featuresConfig = CardGameApplication.getAppConfig().getFeaturesConfig();
            Button but = new Button(new ContextThemeWrapper(HighScoreTable.this, R.style.ButtonDarkGreen), null, R.style.ButtonDarkGreen);
            but.setText(getString(R.string.globalScores));
            but.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 14.00);
            but.setTag(prefix);
            but.setPadding(0, 0, 0, 0);
            but.setGravity(Gravity.CENTER);
            but.setEllipsize(TextUtils.TruncateAt.END);
            but.setMaxLines(1);
            but.setIncludeFontPadding(false);
            // Whether the button is enabled is fixed when the row is built, so the table must be
            // rebuilt after sign-in changes for the button to follow. The button is removed from
            // layout when gPlusEnabled is off.
            but.setEnabled(mSignedIn);
            but.setVisibility(featuresConfig.gPlusEnabled ? View.VISIBLE : View.GONE);
            but.setOnClickListener(globalScoresListener);
            row.setPadding(0, 0, 60, 0);
            // Screens at most 320 px or at least 800 px tall get a fixed width of 100 px and a
            // height of three text heights. The cast truncates before the multiply, so textHeight
            // 30.5 gives 90. Other screen heights use the button's default size.
            if (SCREEN_HEIGHT <= 320) {
                row.addView(but, 100, (int) textHeight * 3);
            } else if (SCREEN_HEIGHT >= 800) {
                row.addView(but, 100, (int) textHeight * 3);
            } else {
                row.addView(but);
            }

            Button butClear = new Button(new ContextThemeWrapper(HighScoreTable.this, R.style.ButtonDarkGreen), null, R.style.ButtonDarkGreen);
            butClear.setText(getString(R.string.pref_ResetSt));
            butClear.setEllipsize(TextUtils.TruncateAt.END);
            butClear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 14.00);
            butClear.setTag(prefix);
            butClear.setPadding(10, 0, 10, 0);
            butClear.setGravity(Gravity.CENTER);
            butClear.setMaxLines(1);
            butClear.setIncludeFontPadding(false);
            butClear.setEnabled(clearEnabled);
            butClear.setOnClickListener(clearListener);
            row.setPadding(0, 0, 60, 0);
            if (SCREEN_HEIGHT <= 320) {
                row.addView(butClear, 100, (int) textHeight * 3);
            } else if (SCREEN_HEIGHT >= 800) {
                row.addView(butClear, 100, (int) textHeight * 3);
            } else {
                row.addView(butClear);
            }
        }

        if (col1 != null) row.addView(col1, _col1Layout);
        if (col2 != null) {
            col2.setGravity(Gravity.RIGHT);
            if (type == 0)
                col2.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(col2, _col2Layout);
        }
        if (col3 != null) row.addView(col3, _col3Layout);
        row.setMinimumHeight(30);
        _content.addView(row);
    }

    View.OnClickListener globalScoresListener = new View.OnClickListener() {
        public void onClick(View v) {
            onButton(v);
        }
    };

    View.OnClickListener clearListener = new View.OnClickListener() {
        public void onClick(View v) {
            onButtonClear(v);
        }
    };

    void onButton(View v) {
        if (mSignedIn) {
            Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, RC_UNUSED);
        }
    }

    void onButtonClear(View v) {
        // The tag set in createTableRow carries the game's prefix into clearStats through _prefix.
        _prefix = (String) v.getTag();
        showDialog(CLEAR_STATE_DIALOG);
    }

    /**
     * For klondike, this first opens a second dialog about the Vegas bank. In every case it then
     * removes the standard and simple scores for deals 1 to 4, plus the Played and Won counts, and
     * commits at once. The bank dialog answers later, so its buttons act after that commit,
     * reusing the same editor.
     */
    public void clearStats() {
        final SharedPreferences.Editor editor = _prefs.edit();

        if (_prefix.equals("klondike")) {
            MyAlertDialogBuilder result;
            result = new MyAlertDialogBuilder(new ContextThemeWrapper(ctx, R.style.GreenHolo));

            String msg = ctx.getString(R.string.clearBank);
            result.setMessage(msg);
            result.setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    for (int i = 1; i < 5; i++) {
                        // Vegas keys are set to 0 rather than removed, and only when they already
                        // exist. They therefore remain as "$0" rows after the rebuild.
                        if (_prefs.contains(String.format(_prefix + "HiScoreVegasBy%d", i))) {
                            editor.putInt(String.format(_prefix + "HiScoreVegasBy%d", i), 0);
                        }
                        if (_prefs.contains(String.format(_prefix + "HiScoreVegasBy%dTimed", i))) {
                            editor.putInt(String.format(_prefix + "HiScoreVegasBy%dTimed", i), 0);
                        }
                    }

                    editor.commit();
                    clearSnapshot();

                    CardGameActivity.CLEAR_BANK = true;
                    // Rebuilds the table again so the zeroed bank appears, since the confirmation
                    // dialog rebuilt it before this answer arrived.
                    _scoresVector = null;
                    _content.removeAllViews();
                    initTable();

                    dialog.dismiss();
                }
            });
            result.setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    clearSnapshot();
                    dialog.dismiss();
                }
            }).create();
            dialog = result.show();

            final int dividerId = getResources().getIdentifier("titleDivider",
                    "id", "android");
            // The null check lets themes without a title divider pass unchanged.
            View divider = dialog.findViewById(dividerId);
            if (divider != null) {
                divider.setVisibility(View.INVISIBLE);
            }
        }
        for (int i = 1; i < 5; i++) {
            editor.remove(String.format(_prefix + "HiScoreStandardBy%dTimed", i));
            editor.remove(String.format(_prefix + "HiScoreStandardBy%d", i));
            editor.remove(String.format(_prefix + "HiScoreSimpleBy%dTimed", i));
            editor.remove(String.format(_prefix + "HiScoreSimpleBy%d", i));
            editor.remove(String.format(_prefix + "Played"));
            editor.remove(String.format(_prefix + "Won"));
        }

        editor.commit();

        // For klondike, the bank dialog's buttons refresh the snapshot instead, and both of its
        // answers do so.
        if (!_prefix.equals("klondike"))
            clearSnapshot();
    }

    /**
     * Runs only when signed in. It loads the snapshot and then calls writeSnapshot(true), the same
     * first step that onSignInSucceeded takes. saveGame is assigned only in onSignInSucceeded, so
     * the mSignedIn guard keeps it from being used before that.
     */
    private void clearSnapshot() {
        if (mSignedIn) {
            saveGame.loadFromSnapshotAsyncThen(() -> saveGame.writeSnapshot(true));
        }
    }

    /**
     * Builds and shows the reset confirmation without checking id. OK runs clearStats and then
     * rebuilds the table. Both buttons call removeDialog so the cached dialog is discarded and the
     * next showDialog builds a new one with current text.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        View titleView = factory.inflate(R.layout.title, null);
        TextView dialogTitle = (TextView) titleView.findViewById(R.id.title);
        MyAlertDialogBuilder result;
        result = new MyAlertDialogBuilder(new ContextThemeWrapper(HighScoreTable.this, R.style.GreenHolo));

        String msg = "";
        dialogTitle.setText(getTitle());
        result.setCustomTitle(titleView);

        msg = getString(R.string.pref_ResetStConfirm);

        result.setMessage(msg);
        result.setPositiveButton(getString(R.string.okBut), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                clearStats();
                // The rows must be cleared first, because initTable appends to _content and would
                // otherwise duplicate every row.
                _scoresVector = null;
                _content.removeAllViews();
                removeDialog(CLEAR_STATE_DIALOG);
                initTable();
            }
        });
        result.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                removeDialog(CLEAR_STATE_DIALOG);
            }
        }).create();
        AlertDialog dialog;
        dialog = result.show();

        final int dividerId = getResources().getIdentifier("titleDivider",
                "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setVisibility(View.INVISIBLE);
        }
        return dialog;

    }

    /**
     * Every pause finishes the activity, including the one caused by opening the leaderboard
     * screen, so it is never resumed from the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // combined client flags for the game helper
        setRequestedClients(11);
        enableDebugLog(false);
        mSignedIn = false;
        super.onCreate(savedInstanceState);
        CardGameApplication application = (CardGameApplication) getApplication();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("HighScoreTable");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        ctx = this;
        ARENA = PREFIX.equals("arena");
        setContentView(R.layout.hiscoretable);
        TextView dialogTitle = (TextView) findViewById(R.id.title);
        dialogTitle.setText(getTitle());

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // createTableRow compares this pixel height against 320 and 800 to size its buttons.
        SCREEN_HEIGHT = metrics.heightPixels;

        _col1Layout = findViewById(R.id.tableName).getLayoutParams();
        _col2Layout = findViewById(R.id.tableScore).getLayoutParams();
        _col3Layout = findViewById(R.id.tableOptions).getLayoutParams();

        _content = (TableLayout) findViewById(R.id.tableContent);

        _prefs = PreferenceManager.getDefaultSharedPreferences(HighScoreTable.this);

        // Sign-in starts here only if an earlier session stored signedIn as true. initTable is not
        // called in onCreate; the table is built from onSignInFailed or onSignInSucceeded.
        boolean gamesEnabled = _prefs.getBoolean("signedIn", false);
        if (gamesEnabled) {
            beginUserInitiatedSignIn();
        }
    }

    /**
     * Reads the game prefix and CGARun from the launching intent, and HiScoreMetod and the app
     * label from the package manager. It then appends a header, the game name, the played/won
     * text, the score rows and the button row to _content.
     */
    private void initTable() {
        String selectedPrefix, tableMethod;

        _scoresVector = new Vector<String[]>();
        Boolean noRecords = true;

        clearEnabled = getIntent().getBooleanExtra("CGARun", false);
        selectedPrefix = getIntent().getStringExtra("PREFIX");

        tableMethod = null;
        String gameName = null;
        try {
            ComponentName cn = getComponentName();
            ActivityInfo info = getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
            // If the lookup fails, tableMethod and gameName stay null.
            tableMethod = info.metaData.getString("HiScoreMetod");
            ActivityInfo labelInfo = getPackageManager().getActivityInfo(cn, 0);
            gameName = (String) labelInfo.applicationInfo.loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getScoresForGame(selectedPrefix, tableMethod);

        // add played, won
        int played, won;
        String wlTxtField;

        won = _prefs.getInt(selectedPrefix + "Won", 0);
        played = _prefs.getInt(selectedPrefix + "Played", 0);
        // The stored played count is lowered by one and then raised to at least won. Played 10
        // with Won 4 gives 9 played and 44%, and Played 3 with Won 3 gives 2 raised to 3 and 100%.
        played = played != 0 ? played - 1 : 0;
        if (played < won) played = won;

        // Integer division truncates, so 2 won out of 3 played shows 66.
        int percentageWon = played > 0 ? won * 100 / played : 0;

        wlTxtField = String.format(getString(R.string.playedwon), played, won, percentageWon);
        int multiWin;

        multiWin = _prefs.getInt(selectedPrefix + "multiWin", 0);
        // The multiplayer win count is appended only when it is positive.
        if (multiWin > 0) {
            wlTxtField += String.format(getString(R.string.multiPlayedWons), multiWin);
        }

        int range = _scoresVector.size();

        createTableRow(2, createColumnText(getString(R.string.game), 2),
                createColumnText(getString(R.string.score), 2),
                createColumnText(getString(R.string.options), 2),
                null);

        // With no scores but some games played, the stats get their own row and the buttons
        // follow. Otherwise the stats share the first score row and the buttons come after a
        // spacer. With no scores and no plays, the else branch still adds the name and the
        // buttons.
        if (range == 0 && played > 0) {
            createTableRow(0, createColumnText(gameName, 0), null, null, null);
            createTableRow(0, createColumnText(wlTxtField, 1), null, null, null);
            createTableRow(1, null, createColumnText("", 1), createColumnText("", 1), selectedPrefix);
            createTableRow(0, createColumnText("", 1), null, null, null);
            noRecords = false;
        } else {
            noRecords = false;
            createTableRow(0, createColumnText(gameName, 0), null, null, null);
            for (int j = 0; j < range; j++) {
                String[] scoreEntry = _scoresVector.get(j);
                // Only the first score row carries the played/won text in column one.
                createTableRow(0, j == 0 ? createColumnText(wlTxtField, 1) : createColumnText("", 1),
                        createColumnText(scoreEntry[0], 0), createColumnText(scoreEntry[1], 0),
                        null);
            }
            createTableRow(0, createColumnText("", 1), null, null, null);
            createTableRow(1, null, createColumnText("", 1), createColumnText("", 1), selectedPrefix);
        }

        if (range > 0) {
            noRecords = false;
            createTableRow(0, createColumnText("", 1), null, null, null);
            // The vector is emptied once its rows are added, and the dialog handlers also set it
            // to null before the next rebuild.
            _scoresVector.clear();
        }

        if (noRecords) {
            Toast.makeText(HighScoreTable.this, R.string.norecords, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the table with the leaderboard button disabled.
     */
    public void onSignInFailed() {
        mSignedIn = false;
        initTable();
    }

    public void onSignInSucceeded() {
        // mSignedIn must be set before initTable so the leaderboard button is built enabled.
        // saveGame is created and initialised afterwards, before any snapshot work.
        mSignedIn = true;
        initTable();
        saveGame = SaveGame.getInstance();
        saveGame.init();
        // The snapshot is emptied, refilled from the local high scores, then the screen closes.
        saveGame.loadFromSnapshotAsyncThen(() -> {
            saveGame.writeSnapshot(true);
            saveGame.syncHiScores();
            saveGame.writeSnapshot();
            finish();
        });
    }

    /**
     * Results, including RC_UNUSED from the leaderboard screen, are only passed on to the base
     * activity.
     */
    public void onActivityResult(int requestCode, int responseCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

    }

    protected void onResume() {
        super.onResume();
    }
}
