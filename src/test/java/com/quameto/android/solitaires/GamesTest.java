/*
 * Plays thirteen games other than Strategy under Robolectric, one test each: start builds the
 * activity, deal sets a position, and drag, tap and doubleTap send MotionEvents to the card area
 * before assertCards checks deck contents. Positions are written in short names ("10h", "~Qs" for
 * face down) that name, take and run translate to and from card objects. Most tests end with
 * allHomeButKingOfSpades and wins, which check the last move ends the game and counts the win. The
 * helpers are package-visible statics that GameScreenTest uses too. Prefs are cleared before and
 * after every test, once GameStates' unsaved queue has emptied, so no saved game leaks into the
 * next start.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.quameto.android.solitaire.strategy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The thirteen games other than Strategy, each started as the host starts an activity, played through
 * touches on the card area: a legal move, an illegal one, and the win.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    /** The prefs outlive a test: no saved game may be restored into the next game started. */
    @Before
    @After
    public void noSavedGame() throws Exception {
        // The queue is a private static field, read by reflection.
        Field queue = GameStates.class.getDeclaredField("unsavedStatesQueue");
        queue.setAccessible(true);
        // Waits up to 100 × 20 ms = 2 s of real time for queued saves to be written before the
        // wipe.
        for (int i = 0; i < 100 && !((Collection<?>) queue.get(null)).isEmpty(); i++)
            Thread.sleep(20);
        CardGameApplication.getAppPrefsEditor().clear().commit();
    }

    @Test
    public void klondike() {
        // The stock turns three cards per tap.
        CardGameApplication.getAppPrefsEditor().putString("strategydealBy", "3").commit();
        KlondikeGame g = start(KlondikeGame.class);
        SolitaireDeckRef[] t = g.dealtDecks;
        // Unnamed cards go to t[6]; the stock holds four face-down diamonds with the 5d on top.
        deal(g, t[6], t[0], "~5c Ah 9h", t[1], "10s", t[2], "9d", t[3], "10d", g.baseDeck, "~2d ~3d ~4d ~5d");
        // 9h goes on 10s; the ace it uncovers goes home by itself, and 5c turns up
        drag(g, t[0], t[1]);
        assertCards(t[1], "10s 9h");
        assertCards(t[0], "5c");
        assertEquals(D.HOME_DECK, cardNamed(g, "Ah")._deckRef._deckType);
        drag(g, t[2], t[3]);
        assertCards(t[3], "10d");
        assertCards(t[2], "9d");
        // the stock deals by 3; tapped when empty it takes the waste back
        tap(g, g.baseDeck);
        // One tap moved the top three, 5d then 4d then 3d, face up onto the waste.
        assertCards(g.openedBaseDeck, "5d 4d 3d");
        // The second tap deals the last card, 2d, and the third, on the empty stock, turns the
        // whole waste back face down in its first order.
        tap(g, g.baseDeck);
        tap(g, g.baseDeck);
        assertCards(g.baseDeck, "~2d ~3d ~4d ~5d");

        allHomeButKingOfSpades(g, t[6]);
        wins(g, () -> doubleTap(g, t[6]));
    }

    @Test
    public void freeCell() {
        FreeCellGame g = start(FreeCellGame.class);
        SolitaireDeckRef[] t = g.dealtDecks, c = g.freeCellDecks;
        // all cells taken and no empty cascade: one card moves at a time, so 9h goes alone and Jd refuses it
        deal(g, g.baseDeck, t[0], "10s 9h", t[1], "Jd", t[2], "2c", t[3], "2d", t[4], "2h", t[5], "2s", t[6], "3c", t[7], "3d",
                c[0], "4c", c[1], "4d", c[2], "4h", c[3], "4s");
        drag(g, t[0], t[1]);
        assertCards(t[1], "Jd");
        assertCards(t[0], "10s 9h");
        // with free cells the run moves as a super move, one card at a time through the cells
        deal(g, g.baseDeck, t[0], "10s 9h 8c", t[1], "Jd");
        drag(g, t[0], t[1]);
        assertCards(t[1], "Jd 10s 9h 8c");
        assertCards(t[0], "");
        // a run let go over a free cell leaves all but its top card
        drag(g, t[1], c[0]);
        assertCards(c[0], "8c");
        assertCards(t[1], "Jd 10s 9h");
        // a card let go right on its place still sends the ace it uncovers home
        deal(g, g.baseDeck, t[0], "Ah 5c");
        settle(g);
        drag(g, t[0], c[0]);
        assertCards(c[0], "5c");
        assertEquals(D.HOME_DECK, cardNamed(g, "Ah")._deckRef._deckType);

        allHomeButKingOfSpades(g, t[0]);
        wins(g, () -> doubleTap(g, t[0]));
    }

    @Test
    public void pyramid() {
        PyramidGame g = start(PyramidGame.class);
        assertNotNull(g.findViewById(R.id.K));
        assertNotNull(g.findViewById(R.id.R6o));
        SolitaireDeckRef[] p = g.dealtDecks;
        SolitaireDeckRef home = g.homeDecks[0];
        // The home takes the 48 unnamed cards; four cards are left in play.
        deal(g, home, p[21], "8h", p[22], "5s", p[23], "6c", g.baseDeck, "7d");
        // 8 + 6 is 14, not 13, so the pair stays.
        drag(g, p[21], p[23]);
        assertCards(p[23], "6c");
        assertCards(p[21], "8h");
        // 8 + 5 makes 13, so both cards leave and the home reaches 50.
        drag(g, p[21], p[22]);
        assertCards(p[21], "");
        assertCards(p[22], "");
        assertEquals(50, home._cards.size());
        // the last pair clears the pyramid
        wins(g, () -> drag(g, g.baseDeck, p[23]));
        assertEquals(52, home._cards.size());
    }

    @Test
    public void pyramidGolf() {
        PyramidGolfGame g = start(PyramidGolfGame.class);
        SolitaireDeckRef[] p = g.dealtDecks;
        SolitaireDeckRef home = g.homeDecks[0];
        // The home gets every unnamed card and then 7h as its top card, so the stock is empty.
        deal(g, home, home, "7h", p[0], "2d", p[21], "8s", p[22], "10s");
        // A 10 is not next to 7 in rank, so the tap leaves it in place.
        tap(g, p[22]);
        assertCards(p[22], "10s");
        // The 8 is one above the 7, so the tap sends it home.
        tap(g, p[21]);
        assertCards(p[21], "");
        assertSame(home, cardNamed(g, "8s")._deckRef);
        // stock empty and 10s fits no more: the game is stuck
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Only the face-down Qh is in the stock, and it fits on the Jd on the home.
        deal(g, home, home, "Jd", g.baseDeck, "~Qh");
        wins(g, () -> tap(g, g.baseDeck));
    }

    @Test
    public void yukon() {
        YukonGame g = start(YukonGame.class);
        SolitaireDeckRef[] t = g.dealtDecks;
        // any face-up card moves with the cards above it
        deal(g, g.baseDeck, t[0], "~3c 9h 4s", t[1], "10s", t[2], "9c", t[3], "10c");
        // The 9h moves with the 4s lying on it.
        drag(g, t[0], t[1]);
        assertCards(t[1], "10s 9h 4s");
        assertCards(t[0], "3c");
        // 9c onto 10c is refused, both being black.
        drag(g, t[2], t[3]);
        assertCards(t[3], "10c");

        allHomeButKingOfSpades(g, t[0]);
        wins(g, () -> doubleTap(g, t[0]));
    }

    @Test
    public void busyAces() {
        BusyAcesGame g = start(BusyAcesGame.class);
        // Two decks of 52 cards.
        assertEquals(104, g.allCards.length);
        SolitaireDeckRef[] t = g.dealtDecks;
        // builds down in suit, one card at a time
        deal(g, g.baseDeck, t[0], "10h", t[1], "9h", t[2], "9d", t[3], "10d 9h");
        drag(g, t[1], t[0]);
        assertCards(t[0], "10h 9h");
        drag(g, t[2], t[0]);
        assertCards(t[0], "10h 9h");
        assertCards(t[2], "9d");
        // One tap turns a single stock card.
        tap(g, g.baseDeck);
        assertEquals(1, g.openedBaseDeck._cards.size());

        allHomeButKingOfSpades(g, t[0]);
        wins(g, () -> doubleTap(g, t[0]));
    }

    @Test
    public void eastHeaven() {
        EastHeavenGame g = start(EastHeavenGame.class);
        SolitaireDeckRef[] t = g.dealtDecks;
        // only an ordered run of alternate colours moves: 3c leaves Jh behind and Qs refuses it
        deal(g, g.baseDeck, t[0], "~5c 10d 9s", t[1], "Jc", t[2], "Jh 3c", t[3], "Qs");
        drag(g, t[0], t[1]);
        assertCards(t[1], "Jc 10d 9s");
        assertCards(t[0], "5c");
        drag(g, t[2], t[3]);
        assertCards(t[3], "Qs");
        assertCards(t[2], "Jh 3c");
        int stock = g.baseDeck._cards.size();
        tap(g, g.baseDeck);
        // One tap deals seven cards off the stock, and every pile ends with a face-up top.
        assertEquals(stock - 7, g.baseDeck._cards.size());
        for (SolitaireDeckRef d : t)
            assertTrue(d.getTopCard()._isFacedUp);

        allHomeButKingOfSpades(g, t[0]);
        wins(g, () -> doubleTap(g, t[0]));
    }

    @Test
    public void fifteenPuzzle() {
        FifteenPuzzleGame g = start(FifteenPuzzleGame.class);
        assertNull(g.homeDecks);
        SolitaireDeckRef[] d = g.dealtDecks;
        // d[0] gets three fives and d[3] the fourth, which is to be moved.
        List<Object> spec = new ArrayList<>(Arrays.asList(d[0], "5c 5d 5h", d[3], "5s"));
        // Every rank but the five, index 4, fills a deck with its four cards; i runs 1, 2, 5, 6
        // and on to 14, so d[3] holds the single 5s and d[4] stays empty. For v = 0 d[1] gets "Ac
        // Ad Ah As", for v = 2 d[5] gets the threes.
        for (int v = 0, i = 1; v < 13; v++)
            if (v != 4) {
                spec.addAll(Arrays.asList(d[i], String.join(" ", run('c', v, v), run('d', v, v), run('h', v, v), run('s', v, v))));
                i += i == 2 ? 3 : 1;
            }
        // All 52 cards are named, so the stock receives none.
        deal(g, g.baseDeck, spec.toArray());
        // a deck takes only its own value, and four at most
        drag(g, d[3], d[1]);
        assertCards(d[1], "Ac Ad Ah As");
        assertCards(d[3], "5s");
        // The fourth five completes d[0], the last deck to be made full, and wins.
        wins(g, () -> drag(g, d[3], d[0]));
        assertCards(d[0], "5c 5d 5h 5s");
    }

    @Test
    public void queenie() {
        QueenieGame g = start(QueenieGame.class);
        SolitaireDeckRef[] t = g.dealtDecks;
        // Unlike Yukon, no face-down card is under 9h, so t[0] is empty after the move.
        deal(g, g.baseDeck, t[0], "9h 4s", t[1], "10s", t[2], "9c", t[3], "10c");
        drag(g, t[0], t[1]);
        assertCards(t[1], "10s 9h 4s");
        drag(g, t[2], t[3]);
        assertCards(t[3], "10c");
        int stock = g.baseDeck._cards.size();
        tap(g, g.baseDeck);
        // As in East Heaven, one stock tap deals seven cards.
        assertEquals(stock - 7, g.baseDeck._cards.size());

        allHomeButKingOfSpades(g, t[0]);
        wins(g, () -> doubleTap(g, t[0]));
    }

    @Test
    public void russianCell() {
        RussianCellGame g = start(RussianCellGame.class);
        SolitaireDeckRef[] t = g.dealtDecks;
        // builds down in suit: 9d does not go on 10c
        deal(g, g.baseDeck, t[0], "~3c 9h 4s", t[1], "10h", t[2], "9d", t[3], "10c");
        drag(g, t[0], t[1]);
        assertCards(t[1], "10h 9h 4s");
        assertCards(t[0], "3c");
        drag(g, t[2], t[3]);
        assertCards(t[3], "10c");
        // The 9d that fits on no pile goes to the first free cell on a double tap.
        doubleTap(g, t[2]);
        assertCards(g.freeCellDecks[0], "9d");

        allHomeButKingOfSpades(g, t[0]);
        wins(g, () -> doubleTap(g, t[0]));
    }

    @Test
    public void selectiveCastle() {
        SelectiveCastleGame g = start(SelectiveCastleGame.class);
        SolitaireDeckRef[] t = g.dealtDecks, h = g.homeDecks;
        // tableaux build down in any suit; auto-home leaves the first card home to the player
        deal(g, g.baseDeck, t[0], "5h", t[1], "6s", t[2], "Kd", t[3], "Qc", t[4], "6h Jh");
        drag(g, t[3], t[2]);
        assertCards(t[2], "Kd Qc");
        for (SolitaireDeckRef home : h)
            assertCards(home, "");
        // the first card home sets the rank every home starts with
        drag(g, t[0], h[0]);
        assertCards(h[0], "5h");
        drag(g, t[1], h[1]);
        assertCards(h[1], "");
        assertCards(t[1], "6s");
        // then cards go home by themselves
        drag(g, t[4], t[2]);
        assertCards(h[0], "5h 6h");
        // homes build up: with aces first, a king does not go home onto an ace
        deal(g, g.baseDeck, t[0], "As", t[1], "Ks");
        drag(g, t[0], h[0]);
        assertCards(h[0], "As");
        assertCards(t[1], "Ks");

        allHomeButKingOfSpades(g, t[0]);
        wins(g, () -> doubleTap(g, t[0]));
    }

    @Test
    public void stoneWall() {
        StoneWallGame g = start(StoneWallGame.class);
        SolitaireDeckRef[] t = g.dealtDecks;
        // The reserve holds 4h then 8d, with 8d on top.
        deal(g, g.baseDeck, t[0], "~5c 10d 9s", t[1], "Jc", t[2], "Jh 3c", t[3], "Qs", g.openedBaseDeck, "4h 8d");
        drag(g, t[0], t[1]);
        assertCards(t[1], "Jc 10d 9s");
        assertCards(t[0], "5c");
        drag(g, t[2], t[3]);
        assertCards(t[3], "Qs");
        // a double tap on the reserve puts its top card at the bottom
        doubleTap(g, g.openedBaseDeck);
        assertCards(g.openedBaseDeck, "8d 4h");

        allHomeButKingOfSpades(g, t[0]);
        wins(g, () -> doubleTap(g, t[0]));
    }

    @Test
    public void twoWays() {
        TwoWaysGame g = start(TwoWaysGame.class);
        // Two decks, 104 cards.
        assertEquals(104, g.allCards.length);
        SolitaireDeckRef[] t = g.dealtDecks, h = g.homeDecks;
        // one up or down in any suit, king and ace next to each other
        deal(g, g.baseDeck, t[0], "~10c 7h", t[1], "8s", t[2], "5d", t[3], "9c", g.openedBaseDeck, "Ac",
                h[0], "Kd", h[1], "5h", h[2], "5h", h[3], "5c", h[4], "5c");
        drag(g, t[0], t[1]);
        assertCards(t[1], "8s 7h");
        assertCards(t[0], "10c");
        drag(g, t[2], t[3]);
        assertCards(t[3], "9c");
        // Ac goes onto Kd, as king and ace count as neighbours.
        drag(g, g.openedBaseDeck, h[0]);
        assertCards(h[0], "Kd Ac");
        tap(g, g.baseDeck);
        assertEquals(1, g.openedBaseDeck._cards.size());

        // h[0] takes every unnamed card and h[1] only Qh; the king of spades on t[0] is the last
        // card out.
        deal(g, h[0], h[1], "Qh", t[0], "Ks");
        wins(g, () -> doubleTap(g, t[0]));
        // All 104 cards end on the two homes named.
        assertEquals(104, h[0]._cards.size() + h[1]._cards.size());
    }

    // ---------------------------------------------------------------- helpers

    static <T extends CardGameActivity> T start(Class<T> cls) {
        // Built without a launch intent, then settled so the deal is in place.
        T g = Robolectric.buildActivity(cls).setup().get();
        settle(g);
        return g;
    }

    /** Lets the card animations, and the moves chained to their ends, run out. */
    static void settle(CardGameActivity g) {
        // At least two rounds, then as long as animations or a chained visual move run, up to 40
        // rounds of 250 ms, 10 s of looper time.
        for (int i = 0; i < 40 && (i < 2 || g._animationsCount > 0 || g.visualMoveTransaction.inProgress()); i++)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** A won game but for one move: the homes hold every card but the king of spades, which lies on last. */
    static void allHomeButKingOfSpades(CardGameActivity g, SolitaireDeckRef last) {
        List<Object> spec = new ArrayList<>();
        // Home i gets suit "cdhs" at i % 4, ace to king, except the last home stops at the queen;
        // with four homes that is full clubs, diamonds, hearts, and spades up to the queen.
        for (int i = 0; i < g.homeDecks.length; i++)
            spec.addAll(Arrays.asList(g.homeDecks[i], run("cdhs".charAt(i % 4), 0, i == g.homeDecks.length - 1 ? 11 : 12)));
        spec.addAll(Arrays.asList(last, "Ks"));
        // Cards left over, such as the second deck in two-deck games, go to the stock.
        deal(g, g.baseDeck, spec.toArray());
    }

    /** The game is in progress before the move and won after it, and the win is counted. */
    static void wins(CardGameActivity g, Runnable lastMove) {
        assertTrue(g.checkGameInProgress());
        lastMove.run();
        assertFalse(g.checkGameInProgress());
        // Prefs are cleared before each test, so the counter the win raises must read exactly 1.
        assertEquals(1, CardGameApplication.getAppPrefs().getInt("strategyWon", 0));
    }

    static SolitaireCardRef cardNamed(CardGameActivity g, String name) {
        // A copy of allCards, so take removes only from the copy; with two decks the first
        // matching card is returned.
        return take(new ArrayList<>(Arrays.asList(g.allCards)), name);
    }

    /**
     * A position: every deck is emptied, the cards not named go to rest, then each deck given gets its
     * cards, bottom first ("10h ~Qs": ten of hearts, then the queen of spades face down).
     */
    static void deal(CardGameActivity g, SolitaireDeckRef rest, Object... spec) {
        // The groups are added as well as _allDecks, and some are null in games that lack them,
        // such as homes in the fifteen puzzle.
        List<SolitaireDeckRef> decks = new ArrayList<>(Arrays.asList(g._allDecks));
        for (SolitaireDeckRef[] group : new SolitaireDeckRef[][]{{g.baseDeck, g.openedBaseDeck}, g.homeDecks, g.dealtDecks, g.freeCellDecks})
            if (group != null)
                decks.addAll(Arrays.asList(group));
        for (SolitaireDeckRef d : decks)
            if (d != null)
                d._cards.clear();
        List<SolitaireCardRef> free = new ArrayList<>(Arrays.asList(g.allCards));
        List<SolitaireCardRef> placed = new ArrayList<>();
        // First pass: every named card leaves the free list before any card is placed, so rest
        // gets exactly the cards not named. An unknown or already used name fails with take's
        // AssertionError.
        for (int i = 0; i < spec.length; i += 2)
            for (String name : ((String) spec[i + 1]).split(" "))
                if (!name.isEmpty())
                    placed.add(take(free, name.replace("~", "")));
        for (SolitaireCardRef c : free)
            add(rest, c, rest._deckType != 0 || !g._isBackPresent);
        // Second pass: k walks placed in the same order as the first pass, so each name gets the
        // card taken for it, face down when it starts with "~".
        for (int i = 0, k = 0; i < spec.length; i += 2)
            for (String name : ((String) spec[i + 1]).split(" "))
                if (!name.isEmpty())
                    add((SolitaireDeckRef) spec[i], placed.get(k++), !name.startsWith("~"));
        // Every deck lays out its new cards again.
        for (SolitaireDeckRef d : decks)
            if (d != null)
                d.lineUpCards();
        g.wasteCardsAndUpdateDecksSelections();
        // Selections are updated and an empty move in progress is set up, so the next touch starts
        // from a clean state.
        g.createEmptyMoveInProgress();
    }

    private static void add(SolitaireDeckRef deck, SolitaireCardRef c, boolean up) {
        // Sets both the face-up flag and how the card is shown, and state 0 clears any selection
        // the card had.
        c._isFacedUp = c._shownFacedUp = up;
        c.setCardState(0);
        deck.addCard(c);
    }

    private static SolitaireCardRef take(List<SolitaireCardRef> free, String name) {
        for (SolitaireCardRef c : free)
            if (name(c).equals(name)) {
                // Removing while iterating is fine here because the method returns at once.
                free.remove(c);
                return c;
            }
        throw new AssertionError("no card " + name);
    }

    static String name(SolitaireCardRef c) {
        // _value indexes the ranks and _suit the letters "cdhs": value 9 with suit 2 is "10h".
        return "A 2 3 4 5 6 7 8 9 10 J Q K".split(" ")[c._value] + "cdhs".charAt(c._suit);
    }

    /** The cards of a suit from rank index `from` to `to`, e.g. run('h', 0, 12) is the whole suit. */
    static String run(char suit, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int v = from; v <= to; v++)
            sb.append(v == from ? "" : " ").append("A 2 3 4 5 6 7 8 9 10 J Q K".split(" ")[v]).append(suit);
        return sb.toString();
    }

    static void assertCards(SolitaireDeckRef deck, String names) {
        StringBuilder sb = new StringBuilder();
        for (SolitaireCardRef c : deck._cards)
            sb.append(sb.length() == 0 ? "" : " ").append(c._isFacedUp ? "" : "~").append(name(c));
        assertEquals(names, sb.toString());
    }

    static void touch(CardGameActivity g, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state, and the event is recycled
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        g.mainLayout.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Top left corner of where a card put on the deck would lie (its top card, or its place). */
    private static int[] spot(SolitaireDeckRef deck) {
        SolitaireCardRef top = deck.getTopCard();
        // The top card's layout position, or the deck's origin when it is empty.
        return top == null ? new int[]{deck._originX, deck._originY} : new int[]{top._imageView._params.x, top._imageView._params.y};
    }

    /** Touches the top card of one deck (the game picks the run) and drags the run's first card onto another deck. */
    static void drag(CardGameActivity g, SolitaireDeckRef from, SolitaireDeckRef to) {
        int[] a = spot(from), b = spot(to);
        // Touch down at the middle of the source's top card.
        touch(g, MotionEvent.ACTION_DOWN, a[0] + g.cardWidth / 2f, a[1] + g.cardHeight / 2f);
        // The drop point is the destination spot shifted by the game's _dragShiftsX and
        // _dragShiftsY.
        float x = b[0] + g._dragShiftsX, y = b[1] + g._dragShiftsY;
        // One move halfway and one at the target, then release there.
        touch(g, MotionEvent.ACTION_MOVE, (a[0] + x) / 2, (a[1] + y) / 2);
        touch(g, MotionEvent.ACTION_MOVE, x, y);
        touch(g, MotionEvent.ACTION_UP, x, y);
        settle(g);
    }

    /** Taps the top card of a deck, or its place when empty. */
    static void tap(CardGameActivity g, SolitaireDeckRef deck) {
        touchUp(g, deck);
        settle(g);
    }

    static void doubleTap(CardGameActivity g, SolitaireDeckRef deck) {
        // Two down/up pairs with no settle between them, so the second falls inside the double-tap
        // window.
        touchUp(g, deck);
        touchUp(g, deck);
        settle(g);
    }

    private static void touchUp(CardGameActivity g, SolitaireDeckRef deck) {
        int[] a = spot(deck);
        // Down and up at the same point, the middle of the top card or of the empty deck's place.
        touch(g, MotionEvent.ACTION_DOWN, a[0] + g.cardWidth / 2f, a[1] + g.cardHeight / 2f);
        touch(g, MotionEvent.ACTION_UP, a[0] + g.cardWidth / 2f, a[1] + g.cardHeight / 2f);
    }
}
