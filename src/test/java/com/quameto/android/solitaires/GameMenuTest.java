/*
 * Robolectric tests for StrategyGame's menu: the bottom-sheet menu with its CommunicationTube
 * message panel, NewGameV3Dialog started for a result, and the scores table. Each test builds the
 * game, clicks views by id, and reads what happened from started intents, result codes and the
 * app's preferences. setUp resets the static state that outlives activities, through reflection
 * where needed: the dialog cache, its view model's prefsLoaded flag, the tube's queue and seen
 * list, sign-in, and the stat server. finishInGame hands the dialog's result back to the game
 * explicitly, and the seed the game then deals is what the deal tests compare.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.quameto.android.solitaire.strategy.R;
import com.quameto.standin.GameServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The game screen's menu (issue 4): the communication panel, the new-game dialog, the scores table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class GameMenuTest {
    /**
     * Set by startGame, or by the first test through StartupV2, and read by every helper below.
     */
    private StrategyGame game;

    @Before
    public void setUp() throws Exception {
        GameServers.stop(); // no stat server: no rating change unless a test sets one
        NewGameV3Dialog.resetDialogCache();
        // The view model's prefsLoaded flag is static; it is reset through reflection so each
        // dialog loads its options afresh instead of keeping an earlier test's.
        setStatic(NewGameV3Dialog.NewGameV3ViewModel.class, "prefsLoaded", false);
        // The tube is a singleton; emptying its message queue and seen list keeps earlier tests'
        // messages and seen ids from deciding what the panel shows.
        CommunicationTube tube = CommunicationTube.communicationTube;
        ((Map<?, ?>) field(CommunicationTube.class, "messageQueue").get(tube)).clear();
        ((Collection<?>) field(CommunicationTube.class, "seenList").get(tube)).clear();
        // Static sign-in flag; only the global-scores test sets it to true.
        CardGameApplication.isSignedIn = false;
    }

    // ------------------------------------------------------------ menu and its panel

    @Test
    public void playOpensGameWhoseMenuShowsTheTubeMessageUntilDismissed() {
        // Launches StartupV2 as the launcher would, then waits until both the play button and the
        // tube's first message exist, since both arrive asynchronously.
        Activity startup = Robolectric.buildActivity(StartupV2.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(() -> startup.findViewById(R.id.playButton) != null && CommunicationTube.communicationTube.getFirstMessage() != null);
        startup.findViewById(R.id.playButton).performClick();
        idle();
        Intent play = shadowOf(startup).getNextStartedActivity();
        game = Robolectric.buildActivity(StrategyGame.class, play).setup().get();

        game.findViewById(R.id.menuButton).performClick();
        idle();
        View group = game.findViewById(R.id.notificationGroup);
        assertEquals(View.VISIBLE, group.getVisibility());
        // Opening the menu shows the notification group with the tube's tip among the frame's
        // texts.
        assertTrue(texts(game.findViewById(R.id.notificationFrame)).contains("Tip: Undo takes back"));

        game.findViewById(R.id.dismissButton).performClick();
        idle();
        assertFalse(texts(game.findViewById(R.id.notificationFrame)).contains("Tip: Undo"));
        // The dismissal is saved asynchronously, so the test waits for the seen-ids preference to
        // contain the message's id.
        waitFor(() -> CardGameApplication.getAppPrefs().getRawPrefs().getString("notification_seen_ids", "").contains("-tip-menu-undo"));

        game.onBackPressed(); // Back collapses the sheet first, the game stays
        idle();
        assertFalse(game.isFinishing());
        assertEquals(View.VISIBLE, game.findViewById(R.id.menuButtonFrame).getVisibility());
        assertEquals(View.GONE, group.getVisibility());
    }

    @Test
    public void panelDropsExpiredAndOverDurationMessagesAndStopsAtTheShowLimit() {
        // Ten seconds in the past, so that with durationLimit 5 the timed message counts as over
        // its duration when the menu opens.
        long longAgo = System.currentTimeMillis() - 10_000;
        // The stored queue is a JSON object keyed by message id, holding an expired message, one
        // past its duration and one limited to a single show; only "once" may be displayed.
        CardGameApplication.getAppPrefsEditor().putString("notifications_queue", "{"
                + message("old", "\"expiresOn\":\"2000-01-01\"") + ","
                + message("timed", "\"durationLimit\":5,\"firstShowTime\":" + longAgo) + ","
                + message("once", "\"showsLimit\":1") + "}").apply();
        CommunicationTube.communicationTube.restoreState(); // as StartupV2 does on its start thread
        startGame();

        openMenu();
        assertEquals("text once", texts(game.findViewById(R.id.notificationFrame)).trim());
        // The dropped messages are recorded as seen; "once" is not yet, because it still has its
        // one show when the menu first opens.
        waitFor(() -> CardGameApplication.getAppPrefs().getRawPrefs().getString("notification_seen_ids", "").contains("timed"));
        String seen = CardGameApplication.getAppPrefs().getRawPrefs().getString("notification_seen_ids", "");
        assertTrue(seen, seen.contains("old") && !seen.contains("once"));

        game.onBackPressed();
        openMenu(); // shown once: now dropped, the next message shows
        assertFalse(texts(game.findViewById(R.id.notificationFrame)).contains("text once"));
        waitFor(() -> CardGameApplication.getAppPrefs().getRawPrefs().getString("notification_seen_ids", "").contains("once"));
    }

    @Test
    public void menuItemsOpenSettingsAndHelp() {
        startGame();
        // Settings starts SettingsActivityV2 and collapses the menu; Help starts Browser with a
        // url ending in /index.htm.
        menuItem(R.id.menuSettings);
        assertEquals(SettingsActivityV2.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertFalse(menuExpanded());
        menuItem(R.id.menuHelp);
        Intent help = shadowOf(game).getNextStartedActivity();
        assertEquals(Browser.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url"), help.getStringExtra("url").endsWith("/index.htm"));
    }

    // ------------------------------------------------------------ new-game dialog

    @Test
    public void dealAndReplayResultsAreDealtByTheGame() {
        startGame();
        long firstSeed = game.gameStates.getSeed();
        NewGameV3Dialog dialog = openNewGame();
        dialog.findViewById(R.id.buttonGameDeal).performClick();
        // The deal button must finish the dialog with 15086; the seed the game then deals must
        // differ from the first one and fall in 1..200000.
        long dealt = finishInGame(dialog, 15086);
        assertNotEquals(firstSeed, dealt);
        assertTrue(dealt >= 1 && dealt <= 200000); // a random deal is a preset the dialog can show and step

        dialog = openNewGame();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonReplay).getVisibility());
        dialog.findViewById(R.id.buttonReplay).performClick();
        // Replay must finish with 15085, and the game must deal the same seed again.
        assertEquals(dealt, finishInGame(dialog, 15085));
    }

    @Test
    public void presetNumberIsCheckedSteppedWithRepeatAndDealtByNumber() {
        startGame();
        NewGameV3Dialog dialog = openNewGame();
        dialog.findViewById(R.id.radioPresetByNumber).performClick();
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pickerFrame).getVisibility());
        EditText picker = dialog.findViewById(R.id.editPreset);
        // Out-of-range numbers are shown in the pink accent colour; the asserts compare the text
        // colour with it.
        int error = ContextCompat.getColor(dialog, R.color.colorAccentPink);

        // 0 is below the range and shown as an error; 200000, the top, is accepted.
        type(picker, "0");
        assertEquals(error, picker.getCurrentTextColor());
        type(picker, "200000");
        assertNotEquals(error, picker.getCurrentTextColor());
        type(picker, "");                       // emptying is refused and shown as an error
        assertEquals("200000", picker.getText().toString());
        assertEquals(error, picker.getCurrentTextColor());
        type(picker, "x");                      // not a number: refused
        assertEquals("200000", picker.getText().toString());

        View up = dialog.findViewById(R.id.presetUp), down = dialog.findViewById(R.id.presetDown);
        // Up from 200000 wraps to 1, and down from 1 wraps back to 200000.
        up.performClick();                      // wraps past the top
        assertEquals("1", picker.getText().toString());
        down.performClick();                    // and past the bottom
        assertEquals("200000", picker.getText().toString());
        type(picker, "500");
        // Holding down from 500 while the looper clock advances by INITIAL_DELAY plus two
        // REPEAT_INTERVALs must give three steps in all, 500 to 497.
        touch(down, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(AutoRepeatTouchListener.INITIAL_DELAY + 2 * AutoRepeatTouchListener.REPEAT_INTERVAL, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(down, MotionEvent.ACTION_UP);
        idle();
        assertEquals("497", picker.getText().toString());

        dialog.findViewById(R.id.buttonGameDeal).performClick();
        assertEquals(497, finishInGame(dialog, 15085));
        // Dealing by number stores presetMode CUSTOM.
        assertEquals("CUSTOM", CardGameApplication.getAppPrefs().getString("presetMode", ""));
    }

    @Test
    public void anOutOfRangeNumberKeepsTheLastPresetAndIncrementalCountsOn() {
        startGame();
        long seed = game.gameStates.getSeed();
        NewGameV3Dialog dialog = openNewGame();
        dialog.findViewById(R.id.radioPresetByNumber).performClick();
        idle();
        // 0 is out of range; the deal below applies the open picker's value, which is refused, so
        // the game keeps its seed and incremental mode deals seed + 1.
        type(dialog.findViewById(R.id.editPreset), "0");
        dialog.findViewById(R.id.radioIncremental).performClick();
        idle();
        assertTrue(((MaterialButton) dialog.findViewById(R.id.radioIncremental)).isChecked());
        dialog.findViewById(R.id.buttonGameDeal).performClick(); // the open picker's value is applied: refused
        assertEquals(seed + 1, finishInGame(dialog, 15086));
    }

    @Test
    public void optionsFoldAndUnfoldAndAreRemembered() {
        startGame();
        NewGameV3Dialog dialog = openNewGame();
        View fold = dialog.findViewById(R.id.buttonGameOptions);
        fold.performClick();
        // Advances the looper clock by one second so the fold's delayed work runs before
        // visibility is checked; the expanded state is stored under the game prefix strategy plus
        // optionsSectionExpanded.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, dialog.findViewById(R.id.scrollable).getVisibility());
        assertFalse(CardGameApplication.getAppPrefs().getBoolean("strategyoptionsSectionExpanded", true));
        fold.performClick();
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.scrollable).getVisibility());
        assertTrue(CardGameApplication.getAppPrefs().getBoolean("strategyoptionsSectionExpanded", false));
    }

    @Test
    public void ratingWarningCancelsOrDealsAndCanBeTurnedOff() throws Exception {
        startGame();
        // Reflection puts a delta_if_lost value into the stat's data, so dealing shows the rating
        // warning with that number instead of the deal group.
        Object data = field(SolitaireStat.class, "solitaireStatData").get(CardGameApplication.getSolitaireStat());
        field(data.getClass(), "delta_if_lost").set(data, "-12.5"); // the stat server's answer to the deal

        NewGameV3Dialog dialog = openNewGame();
        dialog.findViewById(R.id.buttonGameDeal).performClick();
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.warningGroup).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dealGroup).getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.warningText)).getText().toString().contains("-12.5"));
        dialog.findViewById(R.id.cancelDeal).performClick();
        // Cancelling from the warning finishes the dialog with RESULT_CANCELED and deals nothing.
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

        dialog = openNewGame();
        dialog.findViewById(R.id.buttonGameDeal).performClick();
        idle();
        // Ticking the disable box and then confirming deals with 15086 and stores noRatingWarning
        // as true.
        dialog.findViewById(R.id.checkDisableWarning).performClick();
        dialog.findViewById(R.id.confirmDeal).performClick();
        finishInGame(dialog, 15086);
        assertTrue(CardGameApplication.getAppPrefs().getBoolean("noRatingWarning", false));
    }

    @Test
    public void reviewPanelSendsTheAnswerAndOpensTheStore() {
        // A pending review request makes the dialog show its review group.
        CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestPending", true).apply();
        startGame();
        NewGameV3Dialog dialog = openNewGame();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.reviewGroup).getVisibility());
        dialog.findViewById(R.id.button_review_action).performClick();
        // After one second of looper clock the group must be hidden, a store page for the strategy
        // package started, and a pending status containing "status":1 recorded.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, dialog.findViewById(R.id.reviewGroup).getVisibility());
        assertTrue(shadowOf(dialog).getNextStartedActivity().getDataString().contains("id=com.quameto.android.solitaire.strategy"));
        assertFalse(DrivenReviewsModel.drivenReviewsModel.getReviewRequestVisibility());
        assertTrue(DrivenReviewsModel.drivenReviewsModel.getPendingStatus().contains("\"status\":1"));
    }

    @Test
    public void storedDifficultyModeBecomesRandomSoTheDialogReopensAfterReplay() {
        // A stored DIFFICULTY mode is rewritten to RANDOM when the game starts, and the dialog
        // offers no difficulty button.
        CardGameApplication.getAppPrefsEditor().putString("presetMode", "DIFFICULTY").apply();
        startGame();
        assertEquals("RANDOM", CardGameApplication.getAppPrefs().getString("presetMode", ""));
        NewGameV3Dialog dialog = openNewGame();
        assertNull(dialog.findViewById(R.id.radioByDifficulty));
        dialog.findViewById(R.id.buttonReplay).performClick();
        finishInGame(dialog, 15085);
        dialog = openNewGame(); // the cached view model, its options already inflated
        assertTrue(((MaterialButton) dialog.findViewById(R.id.radioRandomPreset)).isChecked());
    }

    // ------------------------------------------------------------ scores table

    @Test
    public void scoresShowPlayedWonAndHighScoresAndResetClearsThem() {
        startGame();
        // With 5 played stored, the table shows 4, and 2 won out of 4 prints as 50%.
        CardGameApplication.getAppPrefsEditor().putInt("strategyPlayed", 5).putInt("strategyWon", 2) // played runs one ahead
                .putInt("strategyHiScoreStandardBy1", 640).apply();
        menuItem(R.id.menuScores);
        View table = game.findViewById(R.id.tableContent);
        String shown = texts(table);
        assertTrue(shown, shown.contains("Played: 4, won: 2 (50%)") && shown.contains("640"));

        Button global = buttonWithText(table, game.getString(R.string.globalScores));
        assertEquals(View.GONE, global.getVisibility()); // no Play Games scores in this edition
        assertFalse(global.isEnabled());
        // Reset asks for confirmation in an AlertDialog; its positive button must clear the stats
        // keys, toast norecords and drop 640 from the table.
        buttonWithText(table, game.getString(R.string.pref_ResetSt)).performClick();
        idle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(CardGameApplication.getAppPrefs().contains("strategyHiScoreStandardBy1"));
        assertFalse(CardGameApplication.getAppPrefs().contains("strategyPlayed"));
        assertEquals(game.getString(R.string.norecords), ShadowToast.getTextOfLatestToast());
        assertFalse(texts(table).contains("640"));
    }

    @Test
    public void globalScoresOpenThePlayGamesLeaderboardsWhenSignedIn() {
        startGame();
        // Writes a player id into the gms_signin_standin preferences and sets isSignedIn, so the
        // global scores button is enabled and opens the Leaderboards page.
        game.getSharedPreferences("gms_signin_standin", 0).edit().putString("id", "player1").commit();
        CardGameApplication.isSignedIn = true;
        menuItem(R.id.menuScores);
        Button global = buttonWithText(game.findViewById(R.id.tableContent), game.getString(R.string.globalScores));
        assertTrue(global.isEnabled());
        global.performClick();
        idle();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals("com.google.android.gms.games.GamesStandInActivity", next.getComponent().getClassName());
        assertEquals("Leaderboards", next.getStringExtra("page"));
    }

    // ------------------------------------------------------------ helpers

    private void startGame() {
        // Uses the game's own launch intent and idles once so the screen is ready for the menu.
        game = Robolectric.buildActivity(StrategyGame.class, CardGameActivity.getLaunchIntent()).setup().get();
        idle();
    }

    private void openMenu() {
        // Opens the menu and asserts that the bottom sheet really expanded, so a later failure
        // cannot come from a closed menu.
        game.findViewById(R.id.menuButton).performClick();
        idle();
        assertTrue(menuExpanded());
    }

    private boolean menuExpanded() {
        return ((BottomSheetMenu) game.findViewById(R.id.menuSheet)).isExpanded();
    }

    private void menuItem(int id) {
        openMenu();
        game.findViewById(id).performClick();
        idle();
    }

    private NewGameV3Dialog openNewGame() {
        menuItem(R.id.menuNewGame);
        // The dialog must be started for result with GameStates._score as curScore; -1 as the
        // default makes a missing extra fail.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(NewGameV3Dialog.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(GameStates._score, request.intent.getIntExtra("curScore", -1));
        NewGameV3Dialog dialog = Robolectric.buildActivity(NewGameV3Dialog.class, request.intent).setup().get();
        // The dialog inflates its buttons asynchronously, so the test waits until both the deal
        // button and the random-preset option exist.
        waitFor(() -> dialog.findViewById(R.id.buttonGameDeal) != null && dialog.findViewById(R.id.radioRandomPreset) != null);
        return dialog;
    }

    /** Checks the dialog's result, hands it to the game as Android would, and returns the seed the game dealt. */
    private long finishInGame(NewGameV3Dialog dialog, int expectedResult) {
        idle();
        assertTrue(dialog.isFinishing());
        assertEquals(expectedResult, shadowOf(dialog).getResultCode());
        // receiveResult passes the code to the game as an activity result; the intent only names
        // the dialog and no data is sent.
        shadowOf(game).receiveResult(new Intent(game, NewGameV3Dialog.class), expectedResult, null);
        idle();
        return game.gameStates.getSeed();
    }

    private static String message(String id, String limits) {
        // Builds one queue entry "id":{...} with version 1, a remote source, the given limit
        // fields and one English text localization reading "text <id>"; limits is inserted as is,
        // so it must be valid JSON members.
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"version\":1,\"source\":\"remote\"," + limits
                + ",\"localizations\":[{\"language\":\"eng\",\"format\":\"text\",\"content\":\"text " + id + "\"}]}";
    }

    /** Replaces the field's text as typing does (through its filters, against its current text). */
    private static void type(EditText field, String text) {
        field.getText().replace(0, field.length(), text);
    }

    private static void touch(View view, int action) {
        // Down time and event time are both now, at the view's centre; the event is recycled once
        // dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Button buttonWithText(View root, String text) {
        // Depth-first search for the first Button whose text equals the given text; returns null
        // when none matches.
        if (root instanceof Button && text.contentEquals(((Button) root).getText()))
            return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = buttonWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Joins the text of every TextView in the tree in depth-first order, each followed by a
     * newline, so tests can search one string.
     */
    private static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView)
            sb.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
        return sb.toString();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Idles and then sleeps 20 ms, up to 200 times (about 4 seconds), and then asserts, so a
        // condition that is never met fails with "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on cls itself, not inherited ones; access is
        // forced open for the tests.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // A null receiver works only for a static field.
        field(cls, name).set(null, value);
    }
}
