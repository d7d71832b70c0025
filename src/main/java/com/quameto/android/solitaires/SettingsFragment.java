/*
 * Builds one settings screen of the solitaire app from a preference XML chosen by the fragment's
 * "settings" argument, then reshapes it: keys with the "__all" prefix are renamed to "strategy"
 * keys, items the build does not support are removed, card-size choices are trimmed to the device,
 * and items that depend on power saving are enabled or disabled. Clicks and preference changes
 * lead to the background, card set and card back screens, to analytics logging, and to
 * CardGameApplication.setModifiedState flags. Backup and restore go through the system document
 * picker. A backup serializes the whole preferences map, and a restore reads it back through a
 * class allowlist before rewriting the preferences. Results from the pickers and from the image
 * crop arrive in onActivityResult, keyed by request codes 2, 4, 5 and 6.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;
import com.quameto.android.solitaires.crop.CropImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Maps the "settings" argument to the preference XML that onCreatePreferences loads. An
     * argument that is not in the map loads no XML at all, and the static block makes the map
     * unmodifiable.
     */
    private static final Map<String, Integer> xmlMap;
    /**
     * Both this field and editor are filled in onCreatePreferences, so every method below that
     * reads or writes settings depends on that call having run first.
     */
    private CardGameApplication.SolitairePreferences prefs;
    private SharedPreferences.Editor editor;

    static {
        Map<String, Integer> map = new HashMap<>(4);
        map.put("gameplay", R.xml.pref_game_options);
        map.put("appearance", R.xml.pref_appearance);
        map.put("other", R.xml.pref_other_options);
        map.put("backup", R.xml.pref_backup_restore);
        map.put("advanced", R.xml.pref_advanced);
        xmlMap = Collections.unmodifiableMap(map);
    }

    /**
     * Screen whose top-level children processParentPreference edits; findPreference on it also
     * searches nested groups.
     */
    private PreferenceGroup rootPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        CardGameApplication.ensureGlobalsInitialized(getActivity());

        String settings = getArguments().getString("settings");
        // A null result, for a missing or unknown argument, skips loading, and the screen then
        // gets no entries from XML.
        Integer xmlId = xmlMap.get(settings);
        if (xmlId != null)
            addPreferencesFromResource(xmlId);

        // The cast fails, or the action bar is missing, when the host is not an
        // AppCompatPreferenceActivity; any such Throwable is swallowed so the screen still builds
        // without the up arrow.
        try {
            AppCompatPreferenceActivity parentActivity = (AppCompatPreferenceActivity) getActivity();
            parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Throwable t) {
        }

        prefs = CardGameApplication.getAppPrefs();
        editor = CardGameApplication.getAppPrefsEditor();

        rootPreference = this.getPreferenceScreen();

        // Order matters: initPrefsStates runs before the key renaming, so it still finds the
        // status-line color under its "__all" key, which no longer exists once
        // processParentPreference has run.
        initPrefsStates();
        processParentPreference();

        String scrollToKey = getArguments().getString("scrollTo");
        if ((scrollToKey != null) && !scrollToKey.isEmpty()) {
            scrollToPreference(scrollToKey);
            // The key is removed after use so that a later onCreatePreferences with the same
            // arguments, such as after recreation, does not scroll again.
            getArguments().remove("scrollTo");
        }
    }

    /**
     * When showSummary is true and the item is being disabled, its summary becomes the power-save
     * text. Enabling never restores a summary, so that text stays until the screen is rebuilt.
     * Keys that are not on the screen are ignored.
     */
    private void setEnabledPreference(String key, boolean enabled, boolean showSummary) {
        Preference pref = rootPreference.findPreference(key);
        if (pref != null) {
            pref.setEnabled(enabled);
            if (showSummary && !enabled)
                pref.setSummary(R.string.pref_disabledByPowerSave);
        }
    }

    /**
     * Unlike the other overload, this one always rewrites the summary: the power-save text when
     * disabled, otherwise summaryResId. For example, turning power saving off sets noDim back to
     * pref_noDimSum.
     */
    private void setEnabledPreference(String key, boolean enabled, int summaryResId) {
        Preference pref = rootPreference.findPreference(key);
        if (pref != null) {
            pref.setEnabled(enabled);
            pref.setSummary(!enabled ? R.string.pref_disabledByPowerSave : summaryResId);
        }
    }

    private void initPrefsStates() {
        // Every item below is disabled while "powSave" is true; the flag counts as false when it
        // is unset.
        boolean powerSave = prefs.getBoolean("powSave", false);

        setEnabledPreference("backgrSet", !powerSave, true);
        setEnabledPreference("newAnimationPref", !powerSave, true);
        setEnabledPreference("freecellsuperMoves", !powerSave, true);

        setEnabledPreference("statusLine", !powerSave, true);
        setEnabledPreference("__allstatusLineColor", !powerSave, true);

        updateOtherPowerSaveDependedPrefs(powerSave);
    }

    /**
     * Shared by initPrefsStates and the "powSave" change handler, so these two items follow the
     * switch live and get their normal summaries back when it goes off.
     */
    private void updateOtherPowerSaveDependedPrefs(boolean conserveBattery) {
        setEnabledPreference("noDim", !conserveBattery, R.string.pref_noDimSum);
        setEnabledPreference("soundOn", !conserveBattery, R.string.pref_SoundSum);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Returns true only for the five keys handled here. Other keys, and items with no key,
        // return false after the superclass has already seen the click.
        super.onPreferenceTreeClick(preference);
        String key = preference.getKey();
        if (key == null)
            return false;
        switch (key) {
            case "backgrSel":
                AdEventReceiver.getInstance(getActivity()).onChangedAppearance();
                Intent intentback = new Intent(CardGameApplication.getAppContext(), RecyclerBackgroundsGrid.class);
                intentback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentback);
                break;

            case "cardset":
                AdEventReceiver.getInstance(getActivity()).onChangedAppearance();
                Intent intentcardset = new Intent(CardGameApplication.getAppContext(), RecyclerCardsetGrid.class);
                intentcardset.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentcardset);
                break;

            case "backup":
                proceedBackupPrefs();
                break;

            case "restore":
                proceedRestorePrefs();
                break;

            case "defaults":
                showResetDialog();
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Nothing is cleared unless the user confirms; the negative button only closes the dialog.
     */
    private void showResetDialog() {
        new MyAlertDialogBuilder(getActivity())
                .setTitle(R.string.pref_reset_to_defaults)
                .setMessage(R.string.defaults_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> clearSettings())
                .setNegativeButton(R.string.no, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Wipes every stored setting, marks the statistics as not initialized and deletes the entries
     * listed in the app's files directory. It then restarts so that no screen keeps using the old
     * values.
     */
    private void clearSettings() {
        editor.clear();
        editor.apply();
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
        Utils.deleteSilently(CardGameApplication.getAppContext().getFilesDir().listFiles());
        restart();
    }

    /**
     * Starts StartupV2 in a new task and finishes this activity together with the activities below
     * it that share its affinity, so the app comes back from its entry screen.
     */
    public void restart() {
        Intent restartIntent = new Intent(getActivity(), StartupV2.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity act = getActivity();
        act.startActivity(restartIntent);
        act.finishAffinity();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        // Only a ColorPreference gets the custom dialog, seeded with its key and default color;
        // every other dialog preference falls back to the superclass.
        ColorPreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof ColorPreference) {
            String key = preference.getKey();
            ColorPreference colorPreference = (ColorPreference) preference;
            int defaultColor = colorPreference.getDefaultValue();
            dialogFragment = ColorPreferenceDialogFragmentCompat.newInstance(key, defaultColor);
        }

        if (dialogFragment != null) {
            // The target fragment links the dialog back to this fragment.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "android.support.v14.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Parallel lists of card-size labels and values, filled by processCardsSizePreference. The
     * same index in both lists always names one option, and removeCardSizes relies on that.
     */
    ArrayList<String> values, entries;

    /**
     * Removes each listed size value and the label at the same index, so the lists stay aligned. A
     * value that is not present gives index -1, which is passed to checkAndReportIf, and the
     * removal happens only when that call returns false.
     */
    private void removeCardSizes(int ... sizes) {
        for (int i : sizes) {
            String value = Integer.toString(i);
            int index = values.indexOf(value);
            if (!AdWhirlUtil.NonFatalError.checkAndReportIf(index < 0)) {
                entries.remove(index);
                values.remove(index);
            }
        }
    }

    private void processCardsSizePreference() {
        SpinnerPreference sizePreference =
                (SpinnerPreference) rootPreference.findPreference("cardsCorrection");

        if (sizePreference != null) {
            Resources res = getResources();
            entries = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.cardSizeStrings)));
            values = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.cardSizeValues)));
            CardsParameters cardsParameters = CardsParameters.cardsParameters;
            // Trimming example: with size index 1 both the -2 and -1 options go, and with index 3
            // only -2 goes. With 10 cardset sizes the +1 option goes only above index 7, and +2 is
            // kept only on wide screens.
            int cardsetSizeIndex = cardsParameters.getSizeIndexByResolution();
            if (cardsetSizeIndex < 4)
                removeCardSizes(-2);
            if (cardsetSizeIndex < 2)
                removeCardSizes(-1);
            if (cardsetSizeIndex > cardsParameters.getCardsetSizes() - 3)
                removeCardSizes(1);
            if (!cardsParameters.isWideScreen())
                removeCardSizes(2);

            sizePreference.setEntries(entries.toArray(new String[0]));
            sizePreference.setEntryValues(values.toArray(new String[0]));

            // The spinner is re-keyed to the key from getCorrectionPrefKey, so it reads and writes
            // that key instead of the one in the XML. It starts at "0" when nothing is stored.
            String correctionPrefKey = cardsParameters.getCorrectionPrefKey();
            sizePreference.setKey(correctionPrefKey);
            String correction = prefs.getString(correctionPrefKey, "0");
            sizePreference.onSetInitialValue(false, correction);
        }
    }

    /**
     * Maps a key that begins with "__all" to its "strategy" form, so "__allleftHanded" becomes
     * "strategyleftHanded"; any other key is returned unchanged. replace rewrites every occurrence
     * in the key, not only the prefix.
     */
    String processKeyPrefix(String keyName) {
        if (keyName.startsWith("__all"))
            return keyName.replace("__all", "strategy");
        else
            return keyName;
    }

    private void processParentPreference() {

        // The loop advances i only when the current item stays. After a removal the next item
        // shifts into slot i, so count shrinks instead.
        int count = rootPreference.getPreferenceCount();
        for (int i = 0; i < count; ) {
            Preference preference = rootPreference.getPreference(i);
            String key = preference.getKey();
            String newKey = null;

            // An item with no key is treated as the empty key, which passes every test below and
            // is kept.
            if (key == null)
                key = "";

            // Underscore keys are renamed. A name that still starts with "_" after
            // processKeyPrefix, such as "_x", marks the item for removal.
            if (key.startsWith("_")) {
                newKey = processKeyPrefix(key);

                if (newKey.startsWith("_"))
                    key = null;

                if (newKey.equals("strategysmartTapMode") && !BuildConfig.IsSmartModeSupported)
                    key = null;
            } else {
                // Items for features that this build or game lacks are marked for removal;
                // "freecellsuperMoves" is removed in every case.
                if ((key.equals("cardsBack") && !BuildConfig.IsCardBackPresent)
                        || (key.equals("squeezing") && !BuildConfig.IsSqueezingPiles)
                        || (key.equals("freecellsuperMoves"))
                        || (key.equals("twoRowsLayout") && !D.spiderGame)
                        || (key.equals("grayOutPiles") && !BuildConfig.IsGrayingOutPiles)
                        || (key.equals("fineDealDisabled") && !BuildConfig.IsFineDealSupported)
                ) {
                    key = null;
                }
            }

            // A renamed item is also removed here, under its old key, and added back under the new
            // key below.
            if ((key == null) || (newKey != null))
                rootPreference.removePreference(preference);

            if (key != null) {
                String compKey = preference.getDependency();

                // Dependencies on "__all" keys are rewritten the same way, so they point at the
                // renamed items.
                if ((compKey != null) && compKey.startsWith("__all"))
                    preference.setDependency(compKey.replace("__all", "strategy"));

                if (newKey != null) {
                    preference.setKey(newKey);
                    rootPreference.addPreference(preference);
                }
                i++;
            } else
                count--;
        }

        // These run after the renaming because they look items up by their final keys, such as
        // "strategysmartTapMode".
        processCardsSizePreference();
        processCardsBackPreference();

        processMoveModePreference();
    }

    private void processMoveModePreference() {
        // Smart tap is enabled only when the stored moving mode parses to a number above zero, so
        // "0" disables it. When nothing is stored, the default string comes from resources.
        boolean smartModeAvailable = (Integer.parseInt(prefs.getString("cardsMovingMode",
                getString(R.string.default_moving_mode))) > 0);
        setEnabledPreference("strategysmartTapMode", smartModeAvailable, false);
    }

    private void processCardsBackPreference() {
        SpinnerPreference cardsBackPreference =
                (SpinnerPreference) rootPreference.findPreference("cardsBack");

        if (cardsBackPreference == null)
            return;

        // Card-back choices go to processCardsBackSet, which receives both the previous option and
        // the new one.
        cardsBackPreference.setOnItemClickListener(this::processCardsBackSet);
    }

    /**
     * Builds a content URI for strategy.prf in a Quameto_Backups folder of external storage. It is
     * only passed as the picker's starting location; the user picks the actual file.
     */
    private Uri calcBackupUri() {
        File file = new File(Environment.getExternalStorageDirectory(),
                "/Quameto_Backups/");
        File backup = new File(file, "strategy.prf");
        return FileProvider.getUriForFile(CardGameApplication.getAppContext(), "com.quameto.android.solitaire.strategy.fileprovider", backup);
    }

    private void proceedRestorePrefs() {
        openFile(calcBackupUri());
    }

    private void writeFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 6 sends the chosen document to saveSharedPreferencesToFile in
        // onActivityResult. The suggested name, strategy.prf, matches the name that restore
        // insists on.
        intent.setType("application/bin");
        intent.putExtra(Intent.EXTRA_TITLE, "strategy.prf");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        Utils.safeStartActivityWrapper(() -> startActivityForResult(intent, 6));
    }

    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        // Request code 5 sends the chosen document to loadSharedPreferencesFromFile.
        startActivityForResult(intent, 5);
    }

    private void proceedBackupPrefs() {
        // The device id, kept in its own preferences file, is copied into the main preferences
        // before the backup. Restore accepts a backup only if it contains this key, and afterwards
        // writes the id back to its own file.
        SharedPreferences deviceUniquePrefs = CardGameApplication.getAppContext().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
        editor.putString("PREF_UNIQUE_ID", deviceUniquePrefs.getString("PREF_UNIQUE_ID", ""));
        editor.apply();
        writeFile(calcBackupUri());
    }

    //Save to backup file
    private boolean saveSharedPreferencesToFile(Uri dst) {
        boolean res = false;
        ObjectOutputStream output = null;
        OutputStream outputStream = null;
        try {
            outputStream = CardGameApplication.getAppContext().getContentResolver().openOutputStream(dst);
            output = new ObjectOutputStream(outputStream);
            // Writes the whole map from getAll as one serialized object, so every stored value of
            // every type goes into the file.
            output.writeObject(prefs.getRawPrefs().getAll());
            // Flushed because ObjectOutputStream buffers its output; only the underlying stream is
            // closed in the finally block.
            output.flush();
            res = true;
        } catch (IOException e) {
            res = false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
            }
        }
        return res;
    }

    /**
     * Class names that the restore stream may resolve. Superclass descriptors are resolved too, so
     * java.lang.Number is needed for Integer, Long and Float. String values are written without a
     * class descriptor and need no entry.
     */
    private static final List<String> BACKUP_CLASSES = Arrays.asList("java.util.HashMap", "java.util.HashSet",
            "java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Number");

    //Read preferences from backup file
    private boolean loadSharedPreferencesFromFile(Uri Src) {
        boolean res = false;
        String fileName;
        ObjectInputStream input = null;
        InputStream inputStream = null;
        CardGameApplication.getAppPrefsEditor();

        // The display name from the provider decides whether the file is accepted; only the first
        // row is read.
        Cursor returnCursor = CardGameApplication.getAppContext().getContentResolver().query(Src, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        fileName = returnCursor.getString(nameIndex);
        returnCursor.close();

        // The name must start with "strategy.prf", so a picker copy such as "strategy.prf (1)" is
        // still accepted. Any other name shows a toast and returns false before anything is read.
        if (fileName.isEmpty() || !fileName.startsWith("strategy.prf")) {
            AdWhirlUtil.NonFatalError.showLongUIToast(R.string.wrongFileSelected);
            return false;
        }
        try {
            inputStream = CardGameApplication.getAppContext().getContentResolver().openInputStream(Src);
            input = new ObjectInputStream(inputStream) {
                // Only the classes of a preferences map are read back.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // A class outside BACKUP_CLASSES throws InvalidClassException, which the catch
                    // below turns into a false result.
                    if (!BACKUP_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "not in a settings backup");
                    return super.resolveClass(desc);
                }
            };
            @SuppressWarnings("unchecked")
            Map<String, ?> entries = (Map<String, ?>) input.readObject();

            // A map without the device id key is not treated as a backup: the preferences stay
            // untouched and false is returned.
            if (entries.containsKey("PREF_UNIQUE_ID")) {
                // The current settings are cleared first, so keys missing from the backup end up
                // unset instead of keeping their present values.
                editor.clear();

                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    String key = entry.getKey();
                    Object entry_value = entry.getValue();

                    // Each value is put back by its runtime type. Booleans under "LCards" and
                    // strings under "GameState_" keys are skipped, and values of any other type,
                    // such as string sets, are not restored.
                    if ((entry_value instanceof Boolean) && !key.equals("LCards")) {
                        editor.putBoolean(key, (Boolean) entry_value);
                    } else if (entry_value instanceof Float)
                        editor.putFloat(key, (Float) entry_value);
                    else if (entry_value instanceof Integer)
                        editor.putInt(key, (Integer) entry_value);
                    else if (entry_value instanceof Long)
                        editor.putLong(key, (Long) entry_value);
                    else if ((entry_value instanceof String) &&
                            !key.startsWith("GameState_"))
                        editor.putString(key, (String) entry_value);
                }

                // The clear and all the puts take effect together in this single apply.
                editor.apply();
                res = true;
            }
        } catch (ClassNotFoundException | IOException e) {
            res = false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
            }
        }

        return res;
    }

    @Override
    public void onResume() {
        // The listener is registered here and removed in onPause, so changes are handled only
        // while the screen is in the foreground.
        super.onResume();
        getPreferenceManager().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);

        // The switch is refreshed from prefs each time the screen comes back to the front.
        SwitchPreference pref = (SwitchPreference) findPreference("extractColorsFromBackground");

        if (pref != null) {
            pref.setChecked(prefs.getBoolean("extractColorsFromBackground", false));
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Every change, even one with a null key, sets flag 64 before the per-key handling.
        CardGameApplication.setModifiedState(64);

        if (key == null)
            return;
        switch (key) {
            case "volDown4AD": {
                // Copies the ad setting into the AdWhirlManager preferences; nothing is written
                // when that editor is null.
                SharedPreferences.Editor adwhirlprefs = AdWhirlManager.getPrefsEditor();
                if (adwhirlprefs == null)
                    break;
                adwhirlprefs.putBoolean("volDown4AD", prefs.getBoolean("volDown4AD", true));
                adwhirlprefs.apply();
            }
            break;

            case "strategyscoringOn":
            case "strategymaxTime":
            case "strategytimedGame":
                // These keys show a toast that the change cannot be applied, except when running
                // under tests.
                if (!AdWhirlUtil.isRunningTest())
                    AdWhirlUtil.NonFatalError.showLongUIToast(R.string.cantApply);
                break;

            case "cardsMovingMode":
                processMoveModePreference();
                break;

            case "enlargeMenuButton":
            case "menuCl":
            case "menuFullScreenSlide":
            case "menuExperimentsButton":
            case "forceMenuButtonL":
                CardGameApplication.setModifiedState(1024);
                break;
            case "strategyleftHanded":
                // Falls through: left-handed mode sets 1024 and then also 32, like the two keys
                // below it.
                CardGameApplication.setModifiedState(1024);
            case "grayOutPiles":
            case "squeezing":
                CardGameApplication.setModifiedState(32);
                break;
            case "powSave":
                boolean conserveBattery = preferences.getBoolean("powSave", false);
                // Falls through to the theme update after the power-save dependent items have been
                // switched.
                updateOtherPowerSaveDependedPrefs(conserveBattery);
            case "extractColorsFromBackground":
            case "backgrSet":
                Utils.applyNewColorTheme();
                break;
            case "keybMode":
                CardGameApplication.setModifiedState(128);
                break;
            case "strategyreviewRequestEnable":
                DrivenReviewsModel drm = DrivenReviewsModel.drivenReviewsModel;
                if (!drm.getReviewRequestVisibility() && drm.isReviewRequestAllowed())
                    drm.reportUserAction(getActivity(), 2);
                break;
            case "strategyborderColor":
                RuntimeColoring.runtimeColoring.initColors();
                break;
            case "newAnimationPref":
                // The stored value is a numeric string, "2" by default, used as the key into the
                // animation names for analytics.
                String animStr = preferences.getString("newAnimationPref", "2");
                Integer animId = Integer.parseInt(animStr);
                Utils.logAppItemSelected("Animation selected", AnalyticsUtils.animations.get(animId));
                break;
            case "twoRowsLayout":
                // Falls through: the two-rows layout sets flag 1 and then runs the card-size
                // handling it shares with the size keys.
                CardGameApplication.setModifiedState(1);
            case "cardsCorrection":
            case "cardsVCorrection":
                // After logging, the card metrics are recomputed and the current card set is
                // reloaded.
                String sizes = AnalyticsUtils.cardsSizes.get(CardsParameters.cardsParameters.loadSizeShiftForOrientation());
                Utils.logAppItemSelected("Cards Size selected", sizes);
                CardGameApplication.setModifiedState(4);
                CardsParameters.cardsParameters.updateCardsMetrics();
                CardsetProvider.updateCurrentCardset(getActivity(), null);
                break;

        }
    }

    /**
     * Option 0 opens the predefined back chooser, 1 turns on random backs, and 2 picks a custom
     * image that continues in onActivityResult through request 2 and then 4. Picking Random when
     * it is already selected returns early after logging; every other call applies the editor at
     * the end.
     */
    private void processCardsBackSet(int previousOption, int option) {
        Utils.logAppItemSelected("Cards back type selected", AnalyticsUtils.cardBacksType.get(option));
        if (previousOption == option && option == 1)
            return;
        switch (option) {
            case 0: //Predefined
                editor.putBoolean("rndCardBack", false);
                Intent intent = new Intent(getActivity(), RecyclerCardBacks.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case 1: //Random
                editor.putBoolean("rndCardBack", true);
                CardGameApplication.setModifiedState(16);
                break;
            case 2: //Custom
                editor.putBoolean("rndCardBack", false);
                Intent intentExt = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intentExt.setType("image/*");
                intentExt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Utils.safeStartActivityWrapper(() -> startActivityForResult(intentExt, 2));
                break;
        }
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are dropped before the request code is examined.
        if (resultCode != Activity.RESULT_OK)
            return;
        Preference pref;
        switch (requestCode) {
            case 2:
                //Crop the picked image
                Point pointSize = new Point();
                CardsParameters cardsParameters = CardsParameters.cardsParameters;
                // The crop output is the largest card size for this device. The aspect extras
                // carry the same width and height, so the crop box keeps the card's proportions.
                cardsParameters.getMaxCardDimensionForDevice(pointSize);
                int width = pointSize.x;
                int height = pointSize.y;
                String croppedBg = cardsParameters.customCardsBackFileName;
                Uri mImageCaptureUri = (intent != null) ? intent.getData() : null;
                if (mImageCaptureUri == null) {
                    AdWhirlUtil.NonFatalError.showLongUIToast(R.string.externalIntentError);
                    return;
                }
                Intent i = new Intent(getActivity(), CropImage.class);
                i.putExtra("imageUri", mImageCaptureUri);
                i.putExtra("outputX", width);
                i.putExtra("aspectX", width);
                i.putExtra("outputY", height);
                i.putExtra("aspectY", height);
                i.putExtra("quality", 100);
                i.putExtra("scaleUpIfNeeded", true);
                i.putExtra("scale", true);
                i.putExtra("return-data", false);
                i.putExtra("output", croppedBg);
                // Returns here, because the handling continues when request 4 delivers the cropped
                // file.
                startActivityForResult(i, 4);
                return;

            case 4:
                CardGameApplication.setModifiedState(16);
                break;

            case 5:
                // A successful restore copies the restored device id back into its own preferences
                // file, the reverse of proceedBackupPrefs.
                if (loadSharedPreferencesFromFile(intent.getData())) {
                    Toast.makeText(getActivity(), CardGameApplication.getAppContext().getString(R.string.RestoredOK), Toast.LENGTH_LONG).show();
                    if (!prefs.contains("PREF_UNIQUE_ID"))
                        return;
                    SharedPreferences deviceUniquePrefs = CardGameApplication.getAppContext().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
                    deviceUniquePrefs.edit().putString("PREF_UNIQUE_ID", prefs.getString("PREF_UNIQUE_ID", "")).apply();
                } else
                    Toast.makeText(CardGameApplication.getAppContext(), CardGameApplication.getAppContext().getString(R.string.RestoreError), Toast.LENGTH_LONG).show();
                // Reached after a failed restore as well as a successful one. The early return
                // above skips it only when the restored preferences lack the id. The value 449 is
                // the sum of flags 256, 128, 64 and 1.
                CardGameApplication.getSolitaireStat().setStateNotInitialized();
                CardGameApplication.setModifiedState(449);
                break;

            case 6:
                if (saveSharedPreferencesToFile(intent.getData())) {
                    Toast.makeText(getActivity(), CardGameApplication.getAppContext().getString(R.string.BackedUpOK), Toast.LENGTH_LONG).show();
                    // After a successful backup the restore item is enabled.
                    pref = findPreference("restore");
                    if (pref != null)
                        pref.setEnabled(true);
                } else
                    Toast.makeText(getActivity(), CardGameApplication.getAppContext().getString(R.string.BackUpError), Toast.LENGTH_LONG).show();
                break;
        }
    }
}
