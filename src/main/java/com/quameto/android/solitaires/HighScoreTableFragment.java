/*
 * Builds a high-score screen from stored preferences. initTable fills _scoresVector through
 * getScoresForGame, works out played and won counts, and appends TableRow views to _content using
 * column layout params captured in onViewCreated. A button row offers global leaderboards, for
 * signed-in users, and a reset. The reset confirmation runs clearStats, which for Klondike also
 * opens a bank dialog that clears the Vegas data. Every confirmed reset rebuilds the table by
 * emptying _content and calling initTable again, and the dialogs' visibility survives recreation
 * through onSaveInstanceState and onViewCreated.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.Task;
import com.quameto.android.solitaire.strategy.R;
import com.quameto.android.solitaires.CardGameApplication.SolitairePreferences;

import java.util.ArrayList;
import java.util.Vector;

/**
 * High scores table screen
 */
public class HighScoreTableFragment extends SolitaireStubFragment {
  /**
   * Every row is appended to this table; it is set in onViewCreated, so initTable must not run
   * before that.
   */
  private TableLayout _content;
  /**
   * Holds {score text, mode label} pairs; initTable recreates it and clears it once its rows are
   * drawn.
   */
  private Vector<String[]> _scoresVector;
  /**
   * Null until onViewCreated; addScoresToVector and initTable both read it.
   */
  private SolitairePreferences _prefs = null;
  /**
   * Taken from the layout's header views and reused for every row, so the columns line up.
   */
  private LayoutParams _col1Layout, _col2Layout, _col3Layout;
  private SaveGame saveGame = SaveGame.getInstance();
  /**
   * Both dialogs are kept so onSaveInstanceState can tell whether they are showing.
   */
  private Dialog bankClearDialog;
  private Dialog clearDialog;
  /**
   * Request code for the leaderboard activity started in onButton.
   */
  private final int RC_UNUSED = 5001;

  /**
   * The key is prefix + method + strTimed, e.g. "strategy" + "HiScoreVegasBy2" + "Timed" gives
   * "strategyHiScoreVegasBy2Timed". The Integer.MIN_VALUE default marks a missing key, so an
   * absent score adds no row. Vegas scores get a "$" prefix.
   */
  private void addScoresToVector(String prefix, String highScoreMethod, String strGame, String strTimed, String suffix) {
    int hiScore = _prefs.getInt(prefix + highScoreMethod + strTimed, Integer.MIN_VALUE);
    if (hiScore != Integer.MIN_VALUE) {
      if (highScoreMethod.contains("Vegas")) {
        _scoresVector.add(new String[]{"$" + hiScore, strGame + suffix});
      } else {
        _scoresVector.add(new String[]{Integer.toString(hiScore), strGame + suffix});
      }
    }
  }

  /**
   * The timed variant is added before the untimed one, so it appears first in the table; its label
   * gets the localized "timed" word in parentheses.
   */
  private void addScoresToVector(String prefix, String highScoreMethod, String strGame) {
    String timed = getString(R.string.timed);
    addScoresToVector(prefix, highScoreMethod, strGame, "Timed", "(" + timed + ")");
    addScoresToVector(prefix, highScoreMethod, strGame, "", "");
  }

  /**
   * The first true D flag wins. For Klondike this reads Standard and Vegas for deal-by 1 to 4,
   * each timed and untimed, so up to 16 rows.
   */
  private void getScoresForGame() {
    if (D.klondikeGame) {
      for (int i = 1; i <= 4; i++) {
        addScoresToVector("strategy", "HiScoreStandardBy" + i, getString(R.string.dealby) + " " + i);
        addScoresToVector("strategy", "HiScoreVegasBy" + i, getString(R.string.vegas) + " " + getString(R.string.dealby) + " " + i);
      }
    } else if (D.spideretteGame) {
      for (int i = 1; i <= 4; i++) {
        addScoresToVector("strategy", "HiScoreStandardBy" + i, "Suits: " + i);
      }
    } else if (D.spiderGame) {
      for (int i = 1; i <= 4; i++) {
        addScoresToVector("strategy", "HiScoreStandardBy" + i, "Suits: " + i);
      }
    } else if (D.gladiatorGame) {
      for (int i = 1; i <= 4; i++) {
        addScoresToVector("strategy", "HiScoreStandardBy" + i, getString(R.string.dealby) + " " + i);
      }
    } else {
      // The label is empty, so for this entry the label column shows only the timed suffix or
      // nothing.
      addScoresToVector("strategy", "HiScoreStandardBy1", "");
      addScoresToVector("strategy", "HiScoreSimpleBy1", getString(R.string.simple));
    }
  }

  /**
   * The column number picks colour and size: 0 gives primary_text_dark at 16dip, 1 gives accent at
   * 12dip, 2 gives colorPrimary at 18dip. Any other value falls to accent at 18dip.
   */
  private TextView createColumnText(String str, int columnNumber) {
    AppCompatTextView textView = new AppCompatTextView(getActivity());
    textView.setText(str);

    @ColorRes int colorId;
    switch (columnNumber) {
      case 0:
        colorId = android.R.color.primary_text_dark;
        break;
      case 2:
        colorId = R.color.colorPrimary;
        break;
      default:
        colorId = R.color.colorAccent;
    }
    textView.setTextColor(ContextCompat.getColor(getActivity(), colorId));

    switch (columnNumber) {
      case 0:
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 16.0);
        break;
      case 1:
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12.0);
        break;
      default:
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 18.0);
    }
    return textView;
  }

  /**
   * Row types: 0 is a plain row with a bold score column; 1 puts the global-scores and reset
   * buttons ahead of the columns, with 16dp padding above and below; 2 is the header row, with
   * bottom padding only. Null columns are skipped.
   */
  private void createTableRow(int gamebuttonRowType, TextView col1, TextView col2, TextView col3,
                              String tag) {
    TableRow tr = new TableRow(getActivity());
    if (gamebuttonRowType == 1) {
      final CardAppConfig.FeaturesConfig featuresConfig = CardGameApplication.getAppConfig().getFeaturesConfig();
      AppCompatButton button = new AppCompatButton(getActivity());
      button.setText(R.string.globalScores);
      button.setTag(tag);
      // Sign-in state and the feature flag are read only when the row is built, so they change
      // only when the table is rebuilt.
      button.setEnabled(CardGameApplication.isSignedIn);
      button.setVisibility(featuresConfig.gPlusEnabled ? View.VISIBLE : View.GONE);
      button.setOnClickListener(onClickListener);
      tr.addView(button);
      button = new AppCompatButton(getActivity());
      button.setText(R.string.pref_ResetSt);
      button.setTag(tag);
      button.setOnClickListener(clearListener);
      tr.addView(button);
    }

    if (col1 != null)
      tr.addView(col1, _col1Layout);

    if (col2 != null) {
      // Setting the padding in raw pixels keeps 60 px on the right at every density.
      col2.setPadding(0, 0, 60, 0);
      col2.setGravity(Gravity.END);
      if (gamebuttonRowType == 0) col2.setTypeface(Typeface.DEFAULT_BOLD);
      tr.addView(col2, _col2Layout);
    }

    if (col3 != null)
      tr.addView(col3, _col3Layout);

    tr.setMinimumHeight(30);

    // Converts 16dp to pixels for the current density, e.g. 32 px at density 2.0.
    int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    if (gamebuttonRowType == 2) {
      tr.setPadding(0, 0, 0, paddingDp);
    } else if (gamebuttonRowType == 1) {
      tr.setPadding(0, paddingDp, 0, paddingDp);
    }

    _content.addView(tr);
  }

  private final View.OnClickListener onClickListener = (v) -> {
    onButton();
  };

  private final View.OnClickListener clearListener = (v) -> {
    onButtonClear();
  };

  /**
   * Returns silently when not signed in or when there is no last signed-in account. Otherwise it
   * starts the all-leaderboards intent once the task succeeds; with no failure listener, a failed
   * task does nothing.
   */
  private void onButton() {
    if (!CardGameApplication.isSignedIn) {
      return;
    }

    final Context appContext = CardGameApplication.getAppContext();
    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(appContext);

    if (account == null) {
      return;
    }

    LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(appContext, account);

    // get the intent
    Task<Intent> intentTask = leaderboardsClient.getAllLeaderboardsIntent();
    intentTask.addOnSuccessListener((intent) -> startActivityForResult(intent, RC_UNUSED));
  }

  private void onButtonClear() {
    // Kept in the field so onSaveInstanceState can detect the open dialog.
    clearDialog = showClearDialog();
  }

  private void removeTimedAndNotTimed(Editor editor, String key) {
    // Clears both variants of a key, matching the "Timed" suffix that addScoresToVector reads.
    editor.remove(key).remove(key + "Timed");
  }

  /**
   * Resets the save game, then drops the Standard and Simple scores for deal-by 1 to 4 and the
   * played and won counters. Vegas scores stay; they are removed only through the bank dialog
   * opened for Klondike. After the snapshot loads asynchronously, it writes the snapshot and pops
   * the back stack; a failure, such as a fragment with no activity, is reported as non-fatal.
   */
  private void clearStats() {
    saveGame = SaveGame.getInstance();
    saveGame.init();
    if (D.klondikeGame) {
      bankClearDialog = showClearBankDialog();
    }

    Editor editor = CardGameApplication.getAppPrefsEditor();
    for (int i = 1; i <= 4; i++) {
      removeTimedAndNotTimed(editor, "strategyHiScoreStandardBy" + i);
      removeTimedAndNotTimed(editor, "strategyHiScoreSimpleBy" + i);
      editor.remove("strategyPlayed").remove("strategyWon");
    }
    editor.apply();
    saveGame.loadFromSnapshotAsyncThen(() -> {
      saveGame.writeSnapshot(true);
      try {
        getActivity().getFragmentManager().popBackStack();
      } catch (Throwable e) {
        NonFatalError.collectReport(e);
      }
    });
  }

  /**
   * Removes the Vegas high scores, then switches GameStates to mode 0. Only when the stored params
   * are Vegas does it rewrite the bank; either branch switches back to the saved mode.
   */
  private void clearBankValue() {
    InitialGameState initialGameState = new InitialGameState();
    initialGameState.loadParams();
    GameStates gameStates = new GameStates(initialGameState);

    //reset the stored Vegas high scores and bank value
    Editor editor = CardGameApplication.getAppPrefsEditor();
    int i, mode = 0;

    for (i = 1; i <= 4; i++) {
      removeTimedAndNotTimed(editor, "strategyHiScoreVegasBy" + i);
    }
    editor.apply();

    mode = gameStates.getCurrentMode();
    gameStates.switchMode(0, false);
    if (initialGameState.isVegas) {
      gameStates.loadMoves();
      ArrayList<GameStates.MoveParameters> movesList = gameStates.getCurrentMovesList();
      if (movesList != null && !movesList.isEmpty()) {
        //set bank values from the scores of the moves list
        for (GameStates.MoveParameters move : movesList) {
          move._bankValueNew = (move._score);
          GameStates._bankValueNew = (move._score);

          if (GameStates._bankValueNew == 208) {
            GameStates._bankValueNew = (0);
          }
        }
        gameStates.writeMoves();
      } else {
        // With a missing or empty moves list, the bank is set to -52.
        GameStates._bankValueNew = (-52);
      }

      gameStates.storeCurrentBank(GameStates._bankValueNew);
      gameStates.saveState();
    } else {
      gameStates.switchMode(mode, false);
      return;
    }
    gameStates.switchMode(mode, false);
  }

  private void clearSnapshot() {
    if (!CardGameApplication.isSignedIn) {
      return;
    }
    // Runs only for signed-in users; the bank dialog calls it on both Yes and No.
    saveGame.writeSnapshot(true);
  }

  /**
   * Yes clears the snapshot and the bank and then rebuilds the table; No only writes the snapshot.
   */
  private Dialog showClearBankDialog() {
    MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity(), null);
    builder.setMessage(R.string.clearBank);
    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
      clearSnapshot();
      clearBankValue();
      _scoresVector = null;
      _content.removeAllViews();
      initTable();
    });
    builder.setNegativeButton(R.string.no, (dialog, which) -> {
      clearSnapshot();
    });
    builder.create();
    return builder.show();
  }

  /**
   * Yes runs clearStats and then rebuilds the table at once, before the asynchronous back-stack
   * pop; No just closes the dialog.
   */
  private Dialog showClearDialog() {
    final MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity(), null);
    builder.setMessage(getString(R.string.pref_ResetStConfirm));
    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
      clearStats();
      _scoresVector = null;
      _content.removeAllViews();
      initTable();
    });

    builder.setNegativeButton(R.string.no, null);
    builder.create();
    return builder.show();
  }

  @Override
  public void onPause() {
    super.onPause();
    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.hiscoretable, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle state) {
    _prefs = CardGameApplication.getAppPrefs();

    // Hide the toolbar.
    Toolbar toolbar = view.findViewById(R.id.solitaireToolbar);
    if (toolbar != null) {
      toolbar.setVisibility(View.GONE);
    }

    DisplayMetrics dm = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    // The gradient radius is 0.75 of the shorter screen side, e.g. 1080x2160 gives 810 px.
    int minDim = Math.min(dm.widthPixels, dm.heightPixels);

    // Fit the radial highlight width on screen. Gotta do it at run time.
    GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getActivity(),
            R.drawable.scores_back_light);
    if (drawable != null) {
      drawable.setGradientRadius(minDim * 0.75f);
      View hsLayout = view.findViewById(R.id.highscoresLayout);
      hsLayout.setBackgroundDrawable(drawable);
    }

    // The header views' params are reused by createTableRow for every added row.
    _col1Layout = view.findViewById(R.id.tableName).getLayoutParams();
    _col2Layout = view.findViewById(R.id.tableScore).getLayoutParams();
    _col3Layout = view.findViewById(R.id.tableOptions).getLayoutParams();

    _content = view.findViewById(R.id.tableContent);
    initTable();

    // On a recreated fragment the dialog fields are null, so new dialogs are built from the saved
    // flags; a retained instance re-shows its existing dialog.
    if (state != null) {
      if (state.getBoolean("clear_dialog_showing", false)) {
        if (clearDialog != null) {
          clearDialog.show();
        } else {
          clearDialog = showClearDialog();
        }
      }
      if (state.getBoolean("bank_dialog_showing", false)) {
        if (bankClearDialog != null) {
          bankClearDialog.show();
        } else {
          bankClearDialog = showClearBankDialog();
        }
      }
    }
  }

  private void initTable() {
    _scoresVector = new Vector<>();
    TextView column2, column3, column1;

    // gameName stays null if the label lookup throws; the error is reported and the table still
    // builds.
    String gameName = null;
    try {
      ComponentName componentName = getActivity().getComponentName();
      gameName = (String) getActivity().getPackageManager().getActivityInfo(componentName, 0).applicationInfo.loadLabel(getActivity().getPackageManager());
    } catch (Throwable e) {
      NonFatalError.collectReport(e);
    }

    getScoresForGame();

    int won = _prefs.getInt("strategyWon", 0);
    // The stored played count is reduced by 1, so the default of 1 gives 0. A count below won is
    // raised to won, which keeps the percentage at 100 or less.
    int played = _prefs.getInt("strategyPlayed", 1) - 1;
    if (played < won) {
      played = won;
    }

    // Integer division truncates: 2 won out of 3 played gives 66.
    int prc = (played > 0) ? won * 100 / played : 0;

    String gameScoresStatString = String.format(getString(R.string.playedwon), played, won, prc);

    int multiWon = _prefs.getInt("strategymultiWin", 0);
    if (multiWon > 0) {
      gameScoresStatString += String.format(getString(R.string.multiPlayedWons), multiWon);
    }

    int scoresTotal = _scoresVector.size();
    column1 = createColumnText(getString(R.string.game), 2);
    column2 = createColumnText(getString(R.string.score), 2);
    column3 = createColumnText(getString(R.string.options), 2);

    // Header row, styled as column 2.
    createTableRow(2, column1, column2, column3, null);

    // With no scores and no games played, only a toast appears and the method returns, so the
    // button row is never added.
    if (scoresTotal == 0) {
      if (played <= 0) {
        Toast.makeText(getActivity(), R.string.norecords, Toast.LENGTH_LONG).show();
        return;
      }

      column1 = createColumnText(gameName, 0);
      createTableRow(0, column1, null, null, null);
      column1 = createColumnText(gameScoresStatString, 1);
      createTableRow(0, column1, null, null, null);
    } else {
      column1 = createColumnText(gameName, 0);
      createTableRow(0, column1, null, null, null);

      for (int i = 0; i < scoresTotal; i++) {
        String[] strings = _scoresVector.get(i);

        // The stats text goes only in the first score row; later rows get a blank first column.
        if (i == 0)
          column1 = createColumnText(gameScoresStatString, 1);
        else
          column1 = createColumnText("", 1);
        column2 = createColumnText(strings[0], 0);
        column3 = createColumnText(strings[1], 0);

        createTableRow(0, column1, column2, column3, null);
      }
      createTableRow(0, createColumnText("", 1), null, null, null); //blank row
      _scoresVector.clear();
    }

    column2 = createColumnText("", 1);
    column3 = createColumnText("", 1);
    // The "strategy" tag is set on both buttons, but neither listener reads it.
    createTableRow(1, null, column2, column3, "strategy");

    createTableRow(0, createColumnText("", 1), null, null, null);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Each showing dialog is flagged and dismissed here; onViewCreated reopens it from the flag.
    if (clearDialog != null && clearDialog.isShowing()) {
      outState.putBoolean("clear_dialog_showing", true);
      clearDialog.dismiss();
    }
    if (bankClearDialog != null && bankClearDialog.isShowing()) {
      outState.putBoolean("bank_dialog_showing", true);
      bankClearDialog.dismiss();
    }
  }
}
