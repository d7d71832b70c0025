/*
 * Drives StrategyGame under Robolectric with touches sent through GamesTest.touch, checking the
 * seeded deal, the move rules in drag and tap mode, undo, the clock, the win, and that a game
 * survives leaving, process restarts and settings changes. Every test starts from freshProcess:
 * pending saves are waited out, all prefs are wiped, the static GameStates data is replaced, and
 * the custom preset with WINNABLE_SEED is stored. play() then builds the activity and settle()
 * drains the main looper until animations and auto moves end. Moves animate, so drag settles
 * before returning, while tap leaves settling to the caller so that two taps can fall inside the
 * double-tap window.
 */
package com.quameto.android.solitaires;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.media.SoundPool;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;

import com.quameto.android.solitaire.strategy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The game screen as Play starts it: StrategyGame dealt from the stored seed and played with touches on the
 * card views, from the deal to the win, across leaving, restarts and settings changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class GameScreenTest {
    /** Stock from the top: 10 3 10 J 9 J 2 A ...; 8 descending piles hold it, so it can be won. */
    private static final long WINNABLE_SEED = 2;
    /** Stock from the top: 9♦ A♣ 5♥ ... */
    private static final long ACE_SECOND_SEED = 981776;

    /**
     * Kept so tests can pause, stop, destroy or resume the activity that play() last built.
     */
    private ActivityController<StrategyGame> controller;

    @Before
    public void freshProcess() {
        // The wait is called reflectively, and is skipped while no GameStates instance exists yet;
        // without it a save queued by the previous test could be written after the clear below and
        // be restored into this test's game.
        if (GameStates.instance != null)              // the last test's saves land before the wipe
            ReflectionHelpers.callInstanceMethod(GameStates.instance, "waitForEmptyUnsavedQueue");
        // commit() writes at once, so the activity built next reads empty prefs.
        CardGameApplication.getAppPrefsEditor().clear().commit();
        // Runs after the wipe so no static game state from the previous test is left for play() to
        // restore.
        restartProcess();
        // Tests that need another deal overwrite strategyseed before calling play().
        CardGameApplication.getAppPrefsEditor().putString("presetMode", "CUSTOM").putLong("strategyseed", WINNABLE_SEED).commit();
    }

    /** What a new process starts with: the static game state of GameStates unloaded. */
    private static void restartProcess() {
        // New objects replace the old ones, so nothing a previous activity still holds is reused
        // as the loaded state.
        GameStates.normalState = new GameStates.NormalState();
        GameStates.customPosState = new GameStates.CustomPosState();
        GameStates.movesParametersList = new ArrayList<>();
        GameStates.customPosMovesParametersList = new ArrayList<>();
        // The chained assignment sets all four static counters to zero.
        GameStates._score = GameStates._movesCount = GameStates._rotationsCount = GameStates._bankValueNew = 0;
    }

    private StrategyGame play() {
        // The launch intent starts the activity the way Play does, and setup() carries it through
        // create, start and resume.
        controller = Robolectric.buildActivity(StrategyGame.class, CardGameActivity.getLaunchIntent()).setup();
        // Lets the dealing animation finish, so the cards are in place before the first touch.
        settle(controller.get());
        return controller.get();
    }

    /** Runs the posted work and the card animations, auto-home included, to their end. */
    private static void settle(CardGameActivity a) {
        // At most 100 rounds of 100 ms, 10 s of looper time; when the limit is hit it returns
        // without failing.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // The i > 0 check forces at least two rounds, so work posted by the first round's
            // callbacks also runs even when both counters already read idle.
            if (a._animationsCount == 0 && !a._autoMoveInProgress && i > 0)
                return;
        }
    }

    /**
     * The touch point is the centre of the top card's screen rect, or the centre of the deck's own
     * rect when the deck is empty.
     */
    private static float[] centre(SolitaireDeckRef deck) {
        Rect r = new Rect();
        SolitaireCardRef top = deck.getTopCard();
        if (top != null)
            top._imageView.getScreenRect(r);
        else
            deck.getRect(r);
        return new float[]{r.centerX(), r.centerY()};
    }

    private static void drag(CardGameActivity a, SolitaireDeckRef from, SolitaireDeckRef to) {
        float[] p = centre(from), q = centre(to);
        GamesTest.touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // Four intermediate moves at 1/4 to 4/4 of the way; going from x = 100 to x = 300 they
        // land at 150, 200, 250 and 300.
        for (int i = 1; i <= 4; i++)
            GamesTest.touch(a, MotionEvent.ACTION_MOVE, p[0] + (q[0] - p[0]) * i / 4, p[1] + (q[1] - p[1]) * i / 4);
        GamesTest.touch(a, MotionEvent.ACTION_UP, q[0], q[1]);
        settle(a);
    }

    /**
     * No settle here, so a second tap right after it still counts as a quick follow-up; callers
     * idle or settle themselves.
     */
    private static void tap(CardGameActivity a, SolitaireDeckRef deck) {
        float[] p = centre(deck);
        GamesTest.touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
        GamesTest.touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
    }

    private static String stock(CardGameActivity a) {
        // The list's toString gives a string that is compared to tell one deal from another.
        return a.baseDeck._cards.toString();
    }

    private static String statusLine(CardGameActivity a) {
        // The status line text is read from the view's mText field by reflection.
        return ReflectionHelpers.getField(a.findViewById(R.id.statusLine), "mText");
    }

    private static String status(CardGameActivity a, int score, int moves) {
        // Built from the same format resource, with ACE_SECOND_SEED as the seed and the clock from
        // normalState.secCount, so it only matches games dealt from that seed.
        return a.getString(R.string.statusLineFormat, score, moves, ACE_SECOND_SEED, DateUtils.formatElapsedTime(GameStates.normalState.secCount));
    }

    /** The tableau pile for the greedy player: the smallest top not below the card, else an empty pile. */
    private static SolitaireDeckRef pileFor(CardGameActivity a, SolitaireCardRef card) {
        // An empty pile counts as top 99, higher than any card, so it is picked only when no
        // non-empty pile has a top at or above the card; for a 5 with tops 7, 9 and an empty pile,
        // the 7 is chosen. Returns null when nothing qualifies.
        SolitaireDeckRef best = null;
        for (SolitaireDeckRef pile : a.dealtDecks) {
            int top = pile._cards.isEmpty() ? 99 : pile.getTopCard()._value;
            if (top >= card._value && (best == null || top < (best._cards.isEmpty() ? 99 : best.getTopCard()._value)))
                best = pile;
        }
        return best;
    }

    @Test
    public void newDealComesFromTheSeedAndInitializesTheStatistics() {
        StrategyGame a = play();
        assertEquals(52, a.baseDeck._cards.size());
        SolitaireCardRef top = a.baseDeck.getTopCard();
        assertTrue(top._isFacedUp);
        // _value counts from 0 (the ace is 0 below), so 9 is the ten that starts WINNABLE_SEED's
        // stock.
        assertEquals(9, top._value);
        assertEquals(View.VISIBLE, top._imageView.getVisibility());
        assertSame(a.mainLayout, top._imageView.getParent());
        assertNotNull(CardsParameters.cardsParameters.getSheetByIndex(0));
        SolitaireStat stat = CardGameApplication.getSolitaireStat();
        assertTrue(stat.isGameInProgress());
        // strategyPlayed counts deals; fresh prefs make this first deal 1.
        assertEquals(1, CardGameApplication.getAppPrefs().getInt("strategyPlayed", 0));
        String deal = stock(a);

        // the new-game dialog's "same preset" result deals the same cards again, and counts a new game
        drag(a, a.baseDeck, a.dealtDecks[0]);
        a.showNewGameDialog();
        // The new-game dialog is started as an activity; its result is delivered back with
        // receiveResult using code 15085 and no data.
        Intent dialog = shadowOf(a).getNextStartedActivity();
        assertEquals(NewGameV3Dialog.class.getName(), dialog.getComponent().getClassName());
        shadowOf(a).receiveResult(dialog, 15085, null);
        settle(a);
        assertEquals(deal, stock(a));
        assertTrue(a.dealtDecks[0]._cards.isEmpty());
        assertEquals(0, a.gameStates.getAllMovesListSize());
        assertTrue(stat.isGameInProgress());
        assertEquals(2, CardGameApplication.getAppPrefs().getInt("strategyPlayed", 0));

        // another seed, another deal
        CardGameApplication.getAppPrefsEditor().putLong("strategyseed", ACE_SECOND_SEED).commit();
        // The same dialog result is replayed after the seed change; no settle is needed before
        // comparing the stock.
        shadowOf(a).receiveResult(dialog, 15085, null);
        assertNotEquals(deal, stock(a));
        // The stats text names the new seed.
        assertTrue(stat.getStringForDialogs(false).contains(String.valueOf(ACE_SECOND_SEED)));
    }

    @Test
    public void dragIsAcceptedOnlyWhereTheRulesAllowAndARefusedDropReturnsTheCards() {
        StrategyGame a = play();
        SolitaireCardRef ten = a.baseDeck.getTopCard();
        drag(a, a.baseDeck, a.homeDecks[0]);            // a 10 cannot go home
        assertSame(a.baseDeck, ten._deckRef);
        // The 10 drops onto an empty tableau pile and the move list gets one entry.
        drag(a, a.baseDeck, a.dealtDecks[3]);
        assertSame(a.dealtDecks[3], ten._deckRef);
        assertEquals(1, a.gameStates.getAllMovesListSize());
        // The card's layout position, to check that a refused drop puts it back exactly there.
        int x = ten._imageView._params.x, y = ten._imageView._params.y;

        drag(a, a.dealtDecks[3], a.dealtDecks[5]);      // tableau to tableau is refused
        assertSame(a.dealtDecks[3], ten._deckRef);
        assertEquals(x, ten._imageView._params.x);
        assertEquals(y, ten._imageView._params.y);
        assertEquals(1, a.gameStates.getAllMovesListSize());
        // Deck state 0 everywhere means no source or destination highlight is left after the
        // refused drop.
        for (SolitaireDeckRef deck : a._allDecks)
            assertEquals(0, deck.getDeckState());
    }

    @Test
    public void tapMovesPickASourceThenADestinationAndNothingInDragMode() {
        StrategyGame a = play();                        // tap mode is the default
        SolitaireCardRef ten = a.baseDeck.getTopCard();
        tap(a, a.baseDeck);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // no second tap: a single tap
        // As asserted here, the picked source reads 1, a pile offered for the card reads 2, and a
        // deck not offered reads 0.
        assertEquals(1, a.baseDeck.getDeckState());
        assertEquals(2, a.dealtDecks[2].getDeckState());
        assertEquals(0, a.homeDecks[0].getDeckState());
        tap(a, a.homeDecks[0]);                         // not offered: the selection is dropped
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(a.baseDeck, ten._deckRef);
        assertEquals(0, a.baseDeck.getDeckState());
        // The second tap follows at once with no idling, unlike the first attempt.
        tap(a, a.baseDeck);
        tap(a, a.dealtDecks[2]);                        // a quick tap elsewhere confirms the first
        settle(a);
        assertSame(a.dealtDecks[2], ten._deckRef);

        // Mode "0" is drag mode for the activity built next.
        CardGameApplication.getAppPrefsEditor().putString("cardsMovingMode", "0").commit();
        // The stored game is restored, so the stock top is now the 3 that followed the 10 in
        // WINNABLE_SEED.
        a = play();
        SolitaireCardRef three = a.baseDeck.getTopCard();
        tap(a, a.baseDeck);
        settle(a);
        tap(a, a.dealtDecks[2]);
        settle(a);
        // The tap pair moved nothing: the 3 stays on the stock and no deck is left selected.
        assertSame(a.baseDeck, three._deckRef);
        assertEquals(0, a.baseDeck.getDeckState());
    }

    @Test
    public void autoHomeFollowsAMoveAndUndoWalksBackMovesScoresAndCounters() {
        // This seed's stock starts 9♦ A♣, so moving the 9 uncovers the ace.
        CardGameApplication.getAppPrefsEditor().putLong("strategyseed", ACE_SECOND_SEED).commit();
        StrategyGame a = play();
        assertEquals(status(a, 0, 0), statusLine(a));
        SolitaireCardRef nine = a.baseDeck.getTopCard();
        drag(a, a.baseDeck, a.dealtDecks[0]);
        SolitaireCardRef ace = a.homeDecks[0].getTopCard();
        assertNotNull(ace);                             // A♣ went home after the move
        assertEquals(0, ace._value);
        // Two moves are counted: the drag and the ace's auto-home, the latter worth 10 points.
        assertEquals(2, GameStates._movesCount);
        assertEquals(10, GameStates._score);
        assertEquals(status(a, 10, 2), statusLine(a));

        // The first undo takes back only the auto-home: the ace returns to the stock, the count
        // drops to 1 and the score to 0.
        assertTrue(a.loadUndo());
        assertSame(ace, a.baseDeck.getTopCard());
        assertEquals(1, GameStates._movesCount);
        assertEquals(0, GameStates._score);
        // The second undo returns the 9, leaving the full 52-card stock.
        assertTrue(a.loadUndo());
        assertSame(nine, a.baseDeck.getTopCard());
        assertEquals(52, a.baseDeck._cards.size());
        assertEquals(0, GameStates._movesCount);
        assertEquals(status(a, 0, 0), statusLine(a));
        assertFalse(a.loadUndo());                      // nothing left to take back
    }

    @Test
    public void doubleTapSendsTheTopCardHomeButNotACardUnderIt() {
        // Drag mode, so single taps select nothing and only the double tap acts.
        CardGameApplication.getAppPrefsEditor().putLong("strategyseed", ACE_SECOND_SEED).putString("cardsMovingMode", "0").commit();
        StrategyGame a = play();
        SolitaireDeckRef pile = a.dealtDecks[0];
        drag(a, a.baseDeck, pile);
        a.loadUndo();                                   // the ace's auto-home is taken back
        SolitaireCardRef ace = a.baseDeck.getTopCard();
        drag(a, a.baseDeck, pile);
        drag(a, a.baseDeck, pile);                      // 9♦ A♣ 5♥ on the pile
        // Index 1 is the middle of 9♦ A♣ 5♥, with the 5♥ on top of the ace.
        assertEquals(1, pile._cards.indexOf(ace));
        // Horizontal middle of the ace and 4 px below its top edge, inside the strip of the ace
        // the 5♥ leaves showing, so the touches hit the covered card.
        float x = ace._imageView._params.x + a.cardWidth / 2f, y = ace._imageView._params.y + 4;
        // Two down/up pairs with no idling in between form a double tap on the ace.
        for (int i = 0; i < 2; i++) {
            GamesTest.touch(a, MotionEvent.ACTION_DOWN, x, y);
            GamesTest.touch(a, MotionEvent.ACTION_UP, x, y);
        }
        settle(a);
        assertSame(pile, ace._deckRef);

        // Undo removes the 5♥, making the ace the pile's top card.
        a.loadUndo();
        tap(a, pile);
        tap(a, pile);
        settle(a);
        assertEquals(D.HOME_DECK, ace._deckRef._deckType);
        // The ace going home scores 10, the same as its auto-home in the previous test.
        assertEquals(10, GameStates._score);
    }

    @Test
    public void doubleTapOnAStockDoesOnlyWhatTheGamesDoubleClickDoes() {
        PyramidGame g = GamesTest.start(PyramidGame.class);  // tap mode: the stock top's only place is the waste
        // The home takes every unnamed card; the stock is 2c 3c 4c bottom first, so 4c is on top.
        GamesTest.deal(g, g.homeDecks[0], g.dealtDecks[21], "5s", g.baseDeck, "2c 3c 4c");
        GamesTest.doubleTap(g, g.baseDeck);
        // A double tap moved just one card, as a single turn would.
        GamesTest.assertCards(g.baseDeck, "2c 3c");
        GamesTest.assertCards(g.openedBaseDeck, "4c");
        GamesTest.tap(g, g.baseDeck);                   // a single tap, once the double-tap time is over
        GamesTest.assertCards(g.openedBaseDeck, "4c 3c");
    }

    @Test
    public void theClockRunsWhileTheGameIsShownAndATimedWinScoresTheTimeLeft() {
        // Timed game; the bonus asserted below is 300 minus the seconds played.
        CardGameApplication.getAppPrefsEditor().putBoolean("strategytimedGame", true).putString("strategymaxTime", "5").commit();
        StrategyGame a = play();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        controller.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(100));   // away from the game: no time counts
        // Only the 40 s while the game was shown were counted.
        assertEquals(40, GameStates.normalState.secCount);
        // The static state is dropped, so the 40 s must come back from what was saved.
        restartProcess();
        a = play();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        // 40 restored seconds plus 21 more gives 61 s, shown as 01:01.
        assertTrue(statusLine(a).endsWith("01:01"));

        GamesTest.allHomeButKingOfSpades(a, a.dealtDecks[0]);
        GamesTest.doubleTap(a, a.dealtDecks[0]);
        assertTrue(CardGameApplication.getSolitaireStat().isGameSolved());
        FlutterGate.EndGameParams end = CardGameApplication.getSolitaireStat().getEndGameParams();
        assertEquals(61L, (long) ReflectionHelpers.getField(end, "time"));
        assertEquals(300L - 61, (long) ReflectionHelpers.getField(end, "timeBonus"));
        // Sending only the king of spades home scores 10, and the high score adds the bonus: 10 +
        // 239 = 249.
        assertEquals(10L, (long) ReflectionHelpers.getField(end, "score"));
        assertEquals(10 + 300 - 61, CardGameApplication.getAppPrefs().getInt("strategyHiScoreSimpleBy1Timed", 0));
        int seconds = GameStates.normalState.secCount;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));      // a won game's clock stops
        assertEquals(seconds, GameStates.normalState.secCount);
    }

    @Test
    public void playedFromDealToWin() {
        // Drag mode, so the tap pairs below act only as double taps.
        CardGameApplication.getAppPrefsEditor().putString("cardsMovingMode", "0").commit();
        StrategyGame a = play();
        // The stock is emptied onto piles with pileFor's greedy choice, which for this seed keeps
        // the cards on descending piles.
        while (!a.baseDeck._cards.isEmpty())
            drag(a, a.baseDeck, pileFor(a, a.baseDeck.getTopCard()));
        // Passes repeat until one pass moves nothing; the break leaves only the homes loop, so the
        // pass goes on with the next pile.
        for (boolean moved = true; moved; ) {
            moved = false;
            for (SolitaireDeckRef pile : a.dealtDecks)
                for (SolitaireDeckRef home : a.homeDecks)
                    if (pile.getTopCard() != null && a.isCardAcceptable(home, pile.getTopCard())) {
                        // Two taps without idling make a double tap, which sends the pile's top
                        // card home.
                        tap(a, pile);
                        tap(a, pile);
                        settle(a);
                        moved = true;
                        break;
                    }
        }
        for (SolitaireDeckRef home : a.homeDecks)
            assertEquals(13, home._cards.size());
        SolitaireStat stat = CardGameApplication.getSolitaireStat();
        assertTrue(stat.isGameSolved());
        assertEquals(1, CardGameApplication.getAppPrefs().getInt("strategyWon", 0));
        assertEquals(GameStates._score, CardGameApplication.getAppPrefs().getInt("strategyHiScoreSimpleBy1", 0));
        // 52 cards home at 10 points each give 520.
        assertEquals(520, GameStates._score);
        // The win opens the end page as a new activity.
        Intent endPage = shadowOf(a).getNextStartedActivity();
        assertEquals(FlutterActivityIntegrated.class.getName(), endPage.getComponent().getClassName());
        assertTrue(stat.getStringForDialogs(false).startsWith(a.getString(R.string.newHighScore, 520, GameStates._movesCount)));
        assertFalse(a.loadUndo());                      // a won game stays won
    }

    @Test
    public void noMovesLeftIsReported() {
        StrategyGame a = play();
        // The empty pile 0 takes the first card, and every later card goes onto it too.
        while (!a.baseDeck._cards.isEmpty())
            drag(a, a.baseDeck, a.dealtDecks[0]);      // everything on one pile, a 7 on top
        String shown = "";
        // Messages of all dialogs still showing are joined, so equality means exactly one, the
        // no-more-moves message, is up.
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing())
                shown += shadowOf((AlertDialog) dialog).getMessage();
        assertEquals(a.getString(R.string.noMoreMoves), shown);
        assertTrue(CardGameApplication.getSolitaireStat().isGameInProgress());
    }

    @Test
    public void aGameInProgressSurvivesLeavingAndAnAppRestart() {
        StrategyGame a = play();
        drag(a, a.baseDeck, a.dealtDecks[1]);
        drag(a, a.baseDeck, a.dealtDecks[1]);
        String piles = a.dealtDecks[1]._cards.toString(), rest = stock(a);
        // Destroying the activity and building a new one restores the game from what was saved.
        controller.pause().stop().destroy();           // back to the start screen, then Play again
        a = play();
        assertEquals(piles, a.dealtDecks[1]._cards.toString());
        assertEquals(rest, stock(a));

        // Stopped without destroy, then the statics are reset, so this restore must read the
        // stored state rather than memory.
        controller.pause().stop();
        restartProcess();
        a = play();
        assertEquals(piles, a.dealtDecks[1]._cards.toString());
        assertEquals(rest, stock(a));
        assertEquals(2, GameStates._movesCount);
        assertTrue(a.loadUndo());                       // the restored moves can be taken back
        // Undo of the second move leaves one card on pile 1.
        assertEquals(1, a.dealtDecks[1]._cards.size());
    }

    @Test
    public void customPositionMovesSurviveARestart() {
        // The stored custom position names the strategy game and this seed as its preset.
        CardGameApplication.getAppPrefsEditor().putString(PrefKeys.customPosition,
                "{\"game\":\"strategy\",\"preset\":" + ACE_SECOND_SEED + ",\"dealby\":1,\"vegas\":0}").commit();
        InitialGameState initial = new InitialGameState();
        initial.loadParams();
        GameStates states = new GameStates(initial);
        // switchMode(3) must succeed before the moves below are appended to the custom-position
        // list.
        assertTrue(states.switchMode(3));
        states.appendCompoundMoveToList(null);
        ArrayList<SolitaireAtomicMove> move = new ArrayList<>();
        move.add(new SolitaireAtomicMove(0, 51, true, 5, 0, true)); // the stock top to the first pile
        states.appendCompoundMoveToList(move);
        // The move list and the state are written to storage, where the restarted game must find
        // them.
        states.writeMoves();
        states.saveState();

        restartProcess();
        StrategyGame a = play();
        assertTrue(a.gameStates.isCustomPositionMode());
        assertEquals(1, a.gameStates.getAllMovesListSize());
        // Index 5 of _allDecks is the first pile, the deck the stored move named.
        assertEquals("[9♦]", a._allDecks[5]._cards.toString());
        assertTrue(a.loadUndo());
        assertEquals(52, a.baseDeck._cards.size());

        // moves in the custom position are counted, and undo takes back the last one's count
        drag(a, a.baseDeck, a.dealtDecks[0]);
        // The count after one move in the custom position, to check that undo returns exactly to
        // it.
        int afterFirst = GameStates._movesCount;
        drag(a, a.baseDeck, a.dealtDecks[0]);
        assertTrue(GameStates._movesCount > afterFirst);
        assertTrue(a.loadUndo());
        assertEquals(afterFirst, GameStates._movesCount);
    }

    @Test
    public void oldStyleLevelIsMigratedAndStoredAtOnce() {
        // Only the old-style level key is present, so loadParams must migrate it.
        CardGameApplication.getAppPrefsEditor().clear().putString("strategygameLevel", "5").commit();
        InitialGameState initial = new InitialGameState();
        initial.loadParams();
        assertEquals(PresetMode.DIFFICULTY, initial.presetMode);
        assertEquals(5, initial.difficultyLevel);
        // stored before anything else is saved, so the next start reads the same
        assertEquals("DIFFICULTY", CardGameApplication.getAppPrefs().getRawPrefs().getString("presetMode", null));
        assertEquals(5, CardGameApplication.getAppPrefs().getRawPrefs().getInt("difficultyLevel1To5", 0));
    }

    @Test
    public void soundsFollowTheSoundPreferenceChangedInSettings() throws InterruptedException {
        StrategyGame a = play();
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(SoundManager.class, "soundManager"), "soundHandler"), "soundPool");
        // The shadow of the game's SoundPool, reached through SoundManager's static instance by
        // reflection, records which sounds were played.
        ShadowSoundPool sounds = shadowOf(pool);
        // Polls in real time, up to 250 waits of 20 ms, until the shuffle sound is recorded.
        for (int i = 0; i < 250 && !sounds.wasResourcePlayed(R.raw.shuffle); i++)
            Thread.sleep(20);
        assertTrue(sounds.wasResourcePlayed(R.raw.shuffle));
        drag(a, a.baseDeck, a.dealtDecks[0]);
        for (int i = 0; i < 250 && !sounds.wasResourcePlayed(R.raw.put_card); i++)
            Thread.sleep(20);
        assertTrue(sounds.wasResourcePlayed(R.raw.put_card));

        // the settings screen turns sounds off and marks the preferences changed
        CardGameApplication.getAppPrefsEditor().putBoolean("soundOn", false).commit();
        // Marks the prefs changed so the resume below applies the new sound setting.
        CardGameApplication.setModifiedState(64);
        controller.pause().resume();
        // Cleared so only plays after the setting change are seen.
        sounds.clearPlayed();
        drag(a, a.baseDeck, a.dealtDecks[0]);
        // A fixed real-time wait long enough for a play to have been recorded, had the sound
        // played.
        Thread.sleep(200);
        assertFalse(sounds.wasResourcePlayed(R.raw.put_card));
    }

    @Test
    public void aLayoutSettingRebuildsTheTableWithTheGameKept() {
        StrategyGame a = play();
        drag(a, a.baseDeck, a.dealtDecks[0]);
        int right = a.dealtDecks[0]._originX;
        CardGameApplication.getAppPrefsEditor().putBoolean("strategyleftHanded", true).commit();
        // The modified state makes resume rebuild the table; settle then lets the new layout
        // finish.
        CardGameApplication.setModifiedState(32);
        controller.pause().resume();
        settle(controller.get());
        a = controller.get();
        assertTrue(a._isLeftHanded);
        // The piles are mirrored: with a 1000 px screen, 100 px cards and the pile at x 850, it
        // moves to 1000 - 850 - 100 = 50.
        assertEquals(a.screenWidth - right - a.cardWidth, a.dealtDecks[0]._originX);
        assertEquals(1, a.dealtDecks[0]._cards.size());
        assertEquals(1, a.gameStates.getAllMovesListSize());
    }
}
