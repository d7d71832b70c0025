/*
 * Robolectric tests that drive the settings screens the way a user does. Each test opens the
 * headers activity, taps a header to reach a page, and taps rows in that page's RecyclerView. It
 * then checks the stored preferences, whether dependent preferences are enabled, the change flags
 * kept by CardGameApplication, toasts, started intents and written files. setUp resets
 * process-wide state before every test because that state outlives each test's application. After
 * each tap the helpers pump the main looper so posted work and fragment transactions finish before
 * the asserts, and waitFor adds real sleeps for work that completes off the main thread.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.solitaire.strategy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Fixes a portrait xxhdpi screen of 411 by 891 dp and renders with native graphics. Card sizes
 * derived from the screen are therefore the same on every run, and the pixel reads in the cardset
 * test see really drawn colours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * The current test's application, fetched again in setUp so that helpers and files always
     * refer to this test's instance.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the lazy prefs singleton outlives the test's application: point it at this one's prefs
        Class<?> lazy = Class.forName(CardGameApplication.class.getName() + "$SolitaireLazyPrefs");
        // The lazy prefs holder is an enum, so its single instance is its first enum constant; its
        // private fields are replaced by reflection.
        Object instance = lazy.getEnumConstants()[0];
        // Wraps this application's default shared preferences, and the editor is taken from the
        // same raw prefs. Writes made through getAppPrefsEditor therefore land where prefs()
        // reads.
        CardGameApplication.SolitairePreferences prefs =
                new CardGameApplication.SolitairePreferences(PreferenceManager.getDefaultSharedPreferences(app));
        set(lazy, instance, "appPrefs", prefs);
        set(lazy, instance, "appPrefsEditor", prefs.getRawPrefs().edit());
        // FileProvider keeps the previous test's external storage root
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is static, which is why it is read with a null target on the next line.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // as the process start does for the providers of the manifest (Robolectric creates none)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // Called with -1, which has every bit set, so change flags left by an earlier test cannot
        // leak into the exact flag comparisons below.
        CardGameApplication.consumeModifiedState(-1);
        // The cardset test later expects the requested index to return to this -1 once generation
        // is done.
        CardsetProvider.setRequestedCardsetIndex(-1);
        // Recomputes card sizes for this test's fixed screen, so the size comparisons start from
        // the same width each time.
        CardsParameters.cardsParameters.updateCardsMetrics();
    }

    /**
     * Reflective field write that also reaches private fields; for a static field the object
     * argument is ignored.
     */
    private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Runs everything already queued on the main looper. Without this, click handlers that post
     * work or commit fragments would not have run before the asserts.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds, pumping the looper between
     * checks. On timeout it returns quietly, so callers assert the condition themselves
     * afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
    }

    /**
     * Always goes through the application singleton, so it sees the prefs object that setUp
     * installed.
     */
    private CardGameApplication.SolitairePreferences prefs() {
        return CardGameApplication.getAppPrefs();
    }

    /** Opens Options as the main menu does and taps the header with the given title. */
    private SettingsActivityV2 openPage(String title) {
        // setup() takes the activity through create, start and resume, so the header list is
        // populated before it is searched.
        SettingsActivityV2 activity = Robolectric.buildActivity(SettingsActivityV2.class,
                new Intent(app, SettingsActivityV2.class)).setup().get();
        ListView list = activity.getListView();
        // Each header title is resolved against resources and compared with the requested title. A
        // fresh row view is built from the adapter just to pass to performItemClick.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(((PreferenceActivity.Header) list.getAdapter().getItem(i)).getTitle(app.getResources()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return activity;
            }
        // Reached only when no header carries the title, which fails the test with that title.
        throw new AssertionError("no header " + title);
    }

    private static SettingsFragment fragment(Activity activity) {
        // Assumes the page fragment is the first fragment in the manager; openPage leaves only
        // that page attached.
        return (SettingsFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row with the given title, as the user does. */
    private static void clickRow(Activity activity, String title) {
        // Only rows currently laid out are children, so a row scrolled off the screen is not found
        // and the method throws.
        RecyclerView list = fragment(activity).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            // contentEquals is used because getText returns a CharSequence that may not be a
            // String.
            if (t != null && title.contentEquals(t.getText())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Builds a single-pointer event whose down and event times are both now, with no meta state.
     * It is recycled after dispatch since obtain takes it from a pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test
    public void optionsShowHeadersAndEachPageWithItsRenamedKeys() {
        SettingsActivityV2 activity = openPage("Gameplay");
        // the "__all" keys are renamed, with their dependencies: Time limit follows Timed game
        assertNull(fragment(activity).findPreference("__alltimedGame"));
        // Time limit starts disabled because Timed game is off in fresh preferences.
        assertFalse(fragment(activity).findPreference("strategymaxTime").isEnabled());
        clickRow(activity, "Timed game");
        assertTrue(prefs().getBoolean("strategytimedGame", false));
        assertTrue(fragment(activity).findPreference("strategymaxTime").isEnabled());

        // Every other page must show more than two preferences; the page name is the failure
        // message.
        for (String page : new String[]{"Appearance", "Other options", "Backup and restore", "Advanced"})
            assertTrue(page, fragment(openPage(page)).getPreferenceScreen().getPreferenceCount() > 2);
    }

    @Test
    public void headerAndScrollToExtrasOpenThePageAtThePreference() {
        // Opens straight to a page by header extra and asks it to scroll to one preference. The
        // checks then show that the page opened and that both extras were consumed.
        Intent intent = new Intent(app, SettingsActivityV2.class).putExtra("header", "Other").putExtra("scrollTo", "strategyreviewRequestEnable");
        SettingsActivityV2 activity = Robolectric.buildActivity(SettingsActivityV2.class, intent).setup().get();
        idle();
        SettingsFragment fragment = fragment(activity);
        // powSave lives on the Other options page, so finding it proves the header extra chose
        // that page.
        assertNotNull(fragment.findPreference("powSave"));
        assertFalse(fragment.getArguments().containsKey("scrollTo"));
        assertNull(activity.getIntent().getStringExtra("header"));
    }

    @Test
    public void powerSaveDisablesItsDependentPreferences() {
        SettingsActivityV2 other = openPage("Other options");
        clickRow(other, "Power saving");
        assertTrue(prefs().getBoolean("powSave", false));
        assertFalse(fragment(other).findPreference("soundOn").isEnabled());
        // While power saving is on, the sound row's summary is replaced by the power-save text.
        assertEquals(app.getString(R.string.pref_disabledByPowerSave), fragment(other).findPreference("soundOn").getSummary());

        SettingsFragment appearance = fragment(openPage("Appearance"));
        // The Appearance page is opened after the toggle, so its disabled rows come from the
        // stored preference when the page is built and not only from the open page.
        for (String key : new String[]{"backgrSel", "newAnimationPref", "statusLine", "strategystatusLineColor", "noDim"})
            assertFalse(key, appearance.findPreference(key).isEnabled());

        // A second tap turns power saving off again and restores both the enabled state and the
        // original summary.
        clickRow(other, "Power saving");
        assertTrue(fragment(other).findPreference("soundOn").isEnabled());
        assertEquals(app.getString(R.string.pref_SoundSum), fragment(other).findPreference("soundOn").getSummary());
    }

    @Test
    public void changeHandlersFlagWhatTheGameMustRedo() {
        SettingsActivityV2 gameplay = openPage("Gameplay");
        clickRow(gameplay, "Left-handed layout");
        // Asserts the exact flag set that this one tap raises, starting from the cleared flags of
        // setUp.
        assertEquals(1024 | 32 | 64, CardGameApplication.getModifiedState(-1));

        SettingsActivityV2 other = openPage("Other options");
        // Flags are consumed before each tap so that only the next row's flags are measured.
        CardGameApplication.consumeModifiedState(-1);
        clickRow(other, "Classic menu");
        assertEquals(1024 | 64, CardGameApplication.getModifiedState(-1));
        clickRow(other, "Volume down closes ads");
        // This preference is kept in the ads library's own prefs, whose default here is true, so
        // false shows the tap stored it.
        assertFalse(AdWhirlManager.getPrefs().getBoolean("volDown4AD", true));

        SettingsActivityV2 advanced = openPage("Advanced");
        CardGameApplication.consumeModifiedState(-1);
        clickRow(advanced, "Keyboard control");
        assertEquals(128 | 64, CardGameApplication.getModifiedState(-1));
    }

    @Test
    public void cardSizeSpinnerChangesTheCardMetrics() throws Exception {
        SettingsActivityV2 activity = openPage("Appearance");
        CardsParameters cp = CardsParameters.cardsParameters;
        // The width before the change, compared after the larger size is chosen.
        int width = cp.getCardWidth();
        // the spinner lists the sizes left for this screen; pick the last (largest) as its drop-down does
        RecyclerView list = fragment(activity).getListView();
        android.widget.Spinner spinner = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View s = list.getChildAt(i).findViewById(R.id.spinner);
            // Keeps the last spinner found among the visible rows; the page is expected to hold
            // one.
            if (s != null) spinner = (android.widget.Spinner) s;
        }
        assertNotNull(spinner);
        spinner.setSelection(spinner.getAdapter().getCount() - 1);
        idle();
        // Choosing the last entry stores "1" as the card size correction.
        assertEquals("1", prefs().getString("cardsVCorrection", "0"));
        assertTrue(cp.getCardWidth() > width);
        // Masking with 4 | 2 and comparing to 4 | 2 requires both bits to be set, whatever other
        // flags were raised.
        assertTrue(CardGameApplication.getModifiedState(4 | 2) == (4 | 2));
        // the current cardset is generated again at the new size
        File sheet = new File(app.getFilesDir(), CardsParameters.getSavedSheetFileName(0, cp.getCardWidth(), cp.getCardHeight()));
        // Generation is awaited by polling rather than a single idle.
        waitFor(sheet::exists);
        assertTrue(sheet.exists());
    }

    /** Taps the colour row, picks red on the dialog's hue ring and saves it. */
    private static DialogFragment pickRed(Activity activity, String row) {
        clickRow(activity, row);
        DialogFragment dialogFragment = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        // The ring container's first child is the drawn ring. Its width must be non-zero, or the
        // touch coordinates below would all be zero.
        View ring = ((ViewGroup) dialogFragment.getDialog().findViewById(R.id.ring)).getChildAt(0);
        assertTrue(ring.getWidth() > 0);
        // the right edge of the hue ring is red
        float x = ring.getWidth() * 0.9f, y = ring.getHeight() / 2f;
        touch(ring, MotionEvent.ACTION_DOWN, x, y);
        touch(ring, MotionEvent.ACTION_UP, x, y);
        // OK saves the colour picked by the down and up touches and closes the dialog.
        dialogFragment.getDialog().findViewById(R.id.ok).performClick();
        idle();
        return dialogFragment;
    }

    @Test
    public void borderColourDialogSavesThePickedColourAndResetRestoresTheDefault() {
        SettingsActivityV2 activity = openPage("Appearance");
        DialogFragment dialogFragment = pickRed(activity, "Card border colour");
        // Opaque red is both stored and pushed into the card parameters straight away.
        assertEquals(0xFFFF0000, prefs().getInt("strategyborderColor", 0));
        assertEquals(0xFFFF0000, CardsParameters.cardsParameters.getBorderColor());
        // After saving, the dialog fragment is removed from the activity.
        assertFalse(dialogFragment.isAdded());

        clickRow(activity, "Card border colour");
        dialogFragment = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        // Reset stores the default from the integer resource instead of any picked colour.
        dialogFragment.getDialog().findViewById(R.id.reset).performClick();
        idle();
        int defaultColor = app.getResources().getInteger(R.integer.defaultDeckBorderColor);
        assertEquals(defaultColor, prefs().getInt("strategyborderColor", 0));
        assertEquals(defaultColor, CardsParameters.cardsParameters.getBorderColor());
    }

    private File backupFile(String name) {
        // The backup directory sits under external storage and is created if missing, so the
        // FileProvider root can map files in it.
        File dir = new File(Environment.getExternalStorageDirectory(), "Quameto_Backups");
        dir.mkdirs();
        return new File(dir, name);
    }

    private Uri uriOf(File file) {
        // The authority must match the provider declared for the app. setUp cleared the provider's
        // cache so that the root points at this test's external storage.
        return FileProvider.getUriForFile(app, "com.quameto.android.solitaire.strategy.fileprovider", file);
    }

    /** Taps Restore and answers the document picker with the given file. */
    private void restoreFrom(SettingsActivityV2 activity, File file) {
        clickRow(activity, "Restore settings");
        // Takes the picker intent the Restore row started and checks it is an open-document
        // request before answering it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker with a content URI for the file, as a document provider would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uriOf(file)));
        idle();
    }

    @Test
    public void pickedStatusLineColourShowsOnTheGameStatusLine() {
        org.robolectric.android.controller.ActivityController<StrategyGame> game =
                Robolectric.buildActivity(StrategyGame.class, CardGameActivity.getLaunchIntent()).setup();
        // The game is paused while settings change, so resume takes it through its resume path,
        // where the new colour must be picked up.
        game.pause();
        pickRed(openPage("Appearance"), "Status line colour");
        game.resume();
        idle();
        // The status line's private mColor field is read by reflection.
        assertEquals(0xFFFF0000, (int) org.robolectric.util.ReflectionHelpers.getField(game.get().findViewById(R.id.statusLine), "mColor"));
    }

    /** A new process: the install's id is read again from its preferences. */
    private static String deviceIdAfterRestart(Application app) {
        // Clearing the cached static id forces the next call to read the id from preferences
        // again.
        org.robolectric.util.ReflectionHelpers.setStaticField(DeviceInfoUtils.class, "deviceId", null);
        return DeviceInfoUtils.getDeviceId(app);
    }

    @Test
    public void backupWritesTheSettingsAndRestoreBringsThemBack() {
        // the id the servers are sent goes into the backup, and comes back with it on a fresh install
        String deviceId = deviceIdAfterRestart(app);
        // Known values are committed before the backup; they are changed afterwards so the restore
        // must bring them back.
        CardGameApplication.getAppPrefsEditor().putString("newAnimationPref", "1").putBoolean("powSave", false).commit();
        SettingsActivityV2 activity = openPage("Backup and restore");
        clickRow(activity, "Back up settings");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The create-document request suggests strategy.prf as the file name and carries an
        // initial location.
        assertEquals("strategy.prf", create.getStringExtra(Intent.EXTRA_TITLE));
        assertNotNull(create.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        File file = backupFile("strategy.prf");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uriOf(file)));
        idle();
        assertEquals(app.getString(R.string.BackedUpOK), ShadowToast.getTextOfLatestToast());
        assertTrue(file.length() > 0);

        CardGameApplication.getAppPrefsEditor().putString("newAnimationPref", "0").putBoolean("powSave", true).commit();
        // Clearing the id's own preferences makes a new id appear, which the next line checks.
        app.getSharedPreferences("PREF_UNIQUE_ID", 0).edit().clear().commit();
        assertNotEquals(deviceId, deviceIdAfterRestart(app));
        // Flags are consumed so the final assert sees only what the restore raised.
        CardGameApplication.consumeModifiedState(-1);
        restoreFrom(activity, file);
        assertEquals(app.getString(R.string.RestoredOK), ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs().getString("newAnimationPref", ""));
        assertFalse(prefs().getBoolean("powSave", true));
        assertEquals(deviceId, deviceIdAfterRestart(app));
        // Every bit of 449 must be set after the restore.
        assertEquals(449, CardGameApplication.getModifiedState(449));
    }

    @Test
    public void restoreRefusesAWronglyNamedFileOneWithoutTheUniqueIdAndOneOfOtherObjects() throws Exception {
        // Writes a map the way an object stream backup would, first under a different file name.
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("PREF_UNIQUE_ID", "device-1");
        backup.put("newAnimationPref", "1");
        File wrongName = backupFile("solitaire.prf");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(wrongName))) {
            out.writeObject(backup);
        }
        // The same map without the unique id is then written under the expected name.
        backup.remove("PREF_UNIQUE_ID");
        File noId = backupFile("strategy.prf");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(noId))) {
            out.writeObject(backup);
        }
        // Set to "0" so any accepted restore would show up as "1".
        CardGameApplication.getAppPrefsEditor().putString("newAnimationPref", "0").commit();
        SettingsActivityV2 activity = openPage("Backup and restore");

        restoreFrom(activity, wrongName);
        // A wrongly named file shows the wrong-file toast and then the restore error, which is the
        // latest toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.wrongFileSelected)));
        assertEquals(app.getString(R.string.RestoreError), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs().getString("newAnimationPref", ""));

        ShadowToast.reset();
        restoreFrom(activity, noId);
        // A correctly named file without the id fails with only the restore error.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.wrongFileSelected)));
        assertEquals(app.getString(R.string.RestoreError), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs().getString("newAnimationPref", ""));

        // a file of the backup's name that holds no settings map is not read into objects
        File list = backupFile("strategy.prf");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(list))) {
            out.writeObject(new java.util.ArrayList<>(java.util.Arrays.asList("PREF_UNIQUE_ID", "newAnimationPref")));
        }
        // Toasts are reset so the latest toast comes from this restore alone.
        ShadowToast.reset();
        restoreFrom(activity, list);
        assertEquals(app.getString(R.string.RestoreError), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs().getString("newAnimationPref", ""));
    }

    @Test
    public void resetToDefaultsAsksThenClearsEverythingAndRestarts() throws Exception {
        CardGameApplication.getAppPrefsEditor().putBoolean("powSave", true).commit();
        // An empty file in the files directory, which the confirmed reset must delete.
        new FileOutputStream(new File(app.getFilesDir(), "somefile")).close();
        SettingsActivityV2 activity = openPage("Backup and restore");
        clickRow(activity, "Reset to defaults");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Answering no leaves power saving stored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("powSave", false));

        clickRow(activity, "Reset to defaults");
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Answering yes removes the stored key, empties the files directory, starts StartupV2 and
        // finishes the settings activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().getRawPrefs().contains("powSave"));
        assertEquals(0, app.getFilesDir().listFiles().length);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartupV2.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private int appearanceChanges() {
        // A counter kept in the ads library's prefs for appearance changes. The tests compare it
        // modulo 3, so the check holds whether the counter kept counting or restarted at a
        // multiple of 3.
        return AdWhirlManager.getPrefs().getInt("adEventCount.on_changed_appearance", 0);
    }

    @Test
    public void cardsetGridShowsTheBuiltInPreviewsAndGeneratesThePickedCardset() throws Exception {
        SettingsActivityV2 settings = openPage("Appearance");
        int changes = appearanceChanges();
        clickRow(settings, "Cardset");
        assertEquals((changes + 1) % 3, appearanceChanges() % 3);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        RecyclerCardsetGrid grid = Robolectric.buildActivity(RecyclerCardsetGrid.class, intent).setup().get();
        idle();
        RecyclerView list = grid.findViewById(R.id.recycler_view);
        CardsetsViewAdapter adapter = (CardsetsViewAdapter) list.getAdapter();
        CardsParameters cp = CardsParameters.cardsParameters;
        int w = cp.getCardWidth(), h = cp.getCardHeight();
        // Only slots 0 and 5 have source sheets here; the zeros in between are never decoded.
        int[] sheets = {R.drawable.sourcecardset300x450, 0, 0, 0, 0, R.drawable.largecardset300x450};
        for (int slot : new int[]{0, 5}) {
            // the preview shows 10 of diamonds, queen of clubs, king of hearts of the 4 x 13 sheet
            Bitmap sheet = MyBitmap.decodeScaledResource(sheets[slot], w * 4, h * 13);
            Bitmap preview = adapter.itemList.get(slot).getImage();
            // Pairs of column and row on the sheet. Card 0, for example, is sampled at x = w + w/4
            // and y = 9h + 3h/4, and compared with the preview at x = w/4, y = 3h/4, since the
            // preview lays its three cards side by side.
            int[][] columnRow = {{1, 9}, {0, 11}, {2, 12}};
            for (int card = 0; card < 3; card++) {
                int expected = sheet.getPixel(columnRow[card][0] * w + w / 4, columnRow[card][1] * h + h * 3 / 4);
                int actual = preview.getPixel(card * w + w / 4, h * 3 / 4);
                // Only the top four bits of each colour channel are compared; alpha and small
                // scaling differences are ignored.
                assertEquals("cardset " + slot + " card " + card, expected & 0xF0F0F0, actual & 0xF0F0F0);
            }
        }
        // Cardset 5 is the selection before the tap, so tapping slot 0 is a real change.
        assertEquals(5, cp.getSelectedCardset());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> cp.getSelectedCardset() == 0);
        assertEquals(0, cp.getSelectedCardset());
        // Once the picked cardset is generated, the requested index returns to -1.
        assertEquals(-1, CardsetProvider.getRequestedCardsetIndex());
        assertTrue(new File(app.getFilesDir(), CardsParameters.getSavedSheetFileName(0, cp.getCardWidth(), cp.getCardHeight())).exists());
        idle();
        RecyclerViewHolders first = (RecyclerViewHolders) list.findViewHolderForAdapterPosition(0);
        // The mark appears on the newly selected first item after the looper runs.
        assertEquals(View.VISIBLE, first.markImage.getVisibility());
    }

    @Test
    public void pickedTableColourShowsOnTheGameTable() {
        org.robolectric.android.controller.ActivityController<StrategyGame> game =
                Robolectric.buildActivity(StrategyGame.class, CardGameActivity.getLaunchIntent()).setup();
        game.pause();
        SettingsActivityV2 settings = openPage("Appearance");
        int changes = appearanceChanges();
        clickRow(settings, "Table background");
        assertEquals((changes + 1) % 3, appearanceChanges() % 3);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        RecyclerBackgroundsGrid grid = Robolectric.buildActivity(RecyclerBackgroundsGrid.class, intent).setup().get();
        idle();
        RecyclerView list = grid.findViewById(R.id.recycler_view);
        // Tapping grid position 2 selects BACKGROUND_COLORS[1], as the next lines assert, and
        // closes the grid.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(grid.isFinishing());
        int colour = RecyclerBackgroundsGrid.BACKGROUND_COLORS[1];
        // Picking a plain colour turns the background image off.
        assertFalse(prefs().getBoolean("backgroundOn", true));
        assertEquals(colour, prefs().getInt("strategybackGroundColor", 0));

        game.resume();
        idle();
        android.graphics.drawable.LayerDrawable background =
                (android.graphics.drawable.LayerDrawable) game.get().getWindow().getDecorView().getBackground();
        // The table colour is the first layer of the window's background after the game resumes.
        assertEquals(colour, ((android.graphics.drawable.ColorDrawable) background.getDrawable(0)).getColor());
    }
}
