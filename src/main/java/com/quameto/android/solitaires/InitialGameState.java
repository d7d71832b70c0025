package com.quameto.android.solitaires;

import android.content.SharedPreferences.Editor;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.quameto.android.solitaires.CardGameApplication.SolitairePreferences;

/**
 * Keeps all the initial parameters for a new game round,
 * stored in and loaded from the preferences.
 */
public class InitialGameState {
  public int dealBy;
  public long seed;
  public boolean isVegas;
  public boolean pyramidSimple;
  // LEGACY means the old-style preferences still have to be migrated.
  PresetMode presetMode;
  public int difficultyLevel;

  /**
   * Migrates the old-style preferences to a {@link PresetMode}. Performs one-off migration,
   * so that from now on the old-style preferences are not used.
   *
   * @return the migrated difficulty level
   */
  public int migratePresetModesFromLegacy() {
    final SolitairePreferences prefs = CardGameApplication.getAppPrefs();
    final Editor editor = CardGameApplication.getAppPrefsEditor();
    // The old level was kept as a string; with no value it counts as level 3.
    int oldPresetModeNdx = Integer.parseInt(prefs.getString("strategygameLevel", "3"));
    boolean incSeed = prefs.getBoolean("strategyincSeed", false);

    // The old keys are removed at once so the migration runs only once.
    editor.remove("strategygameLevel").remove("strategyincSeed").apply();
    int migratedNdx = difficultyLevel;
    // Old index 0 meant random and 6 meant custom; both become level 3, and incremental keeps the
    // current level.
    boolean random_mode = oldPresetModeNdx == 0;
    boolean custom_mode = oldPresetModeNdx == 6;

    if (incSeed) {
      presetMode = PresetMode.INCREMENTAL;
    } else if (random_mode) {
      presetMode = PresetMode.RANDOM;
      migratedNdx = 3;
    } else if (custom_mode) {
      presetMode = PresetMode.CUSTOM;
      migratedNdx = 3;
    } else {
      presetMode = PresetMode.DIFFICULTY;
      migratedNdx = oldPresetModeNdx;
    }
    difficultyLevel = migratedNdx;
    editor.putString("presetMode", presetMode.name());
    // Applied at once, as the old keys are already gone.
    editor.putInt("difficultyLevel1To5", difficultyLevel).apply();

    return migratedNdx;
  }

  public void enforceRandomPresetMode() {
    Editor ed = CardGameApplication.getAppPrefsEditor();
    presetMode = PresetMode.RANDOM;
    ed.putString("presetMode", presetMode.name()).apply();
  }

  public void storeParams() {
    final Editor ed = CardGameApplication.getAppPrefsEditor();
    ed.putString("strategydealBy", Integer.toString(dealBy));

    ed.putString("presetMode", presetMode.name());

    ed.putInt("difficultyLevel1To5", difficultyLevel);

    ed.putBoolean("strategyscoringVegas", isVegas);
    if (D.pyramidGame || D.spiderGame) {
      ed.putBoolean("pyramidsimple", pyramidSimple);
    }
    ed.putLong("strategyseed", seed);
    ed.apply();
  }

  public void loadParams() {
    final SolitairePreferences prefs = CardGameApplication.getAppPrefs();

    try {
      String presetModeName = prefs.getString("presetMode", PresetMode.LEGACY.name());
      // An unknown stored name makes valueOf throw, which is reported and falls back to LEGACY
      // migration.
      presetMode = PresetMode.valueOf(presetModeName);
    } catch (Throwable throwable) {
      NonFatalError.collectReport(throwable);
      presetMode = PresetMode.LEGACY;
    }

    if (presetMode != PresetMode.LEGACY) {
      difficultyLevel = prefs.getInt("difficultyLevel1To5", 3);
    } else {
      difficultyLevel = migratePresetModesFromLegacy();
    }
    // Keep the INCREMENTAL level within 1..5.
    if (presetMode == PresetMode.INCREMENTAL) {
      if (difficultyLevel < 1 || difficultyLevel > 5) {
        difficultyLevel = 3;
      }
    }
    // Any other level outside 1..5 is reported and reset.
    if (difficultyLevel < 1 || difficultyLevel > 5) {
      NonFatalError.collectReport("difficultyLevel out of bounds: " + difficultyLevel);
      difficultyLevel = 3;
    }

    // dealBy is stored as a string, so a non-numeric value makes parseInt throw.
    dealBy = Integer.parseInt(prefs.getString("strategydealBy", "1"));
    // Vegas scoring is read only for Klondike and is false for other games.
    isVegas = D.klondikeGame ? prefs.getBoolean("strategyscoringVegas", false) : false;
    pyramidSimple = D.pyramidGame || D.spiderGame ? prefs.getBoolean("pyramidsimple", true) : true;
    seed = prefs.getLong("strategyseed", 1);
  }

}
