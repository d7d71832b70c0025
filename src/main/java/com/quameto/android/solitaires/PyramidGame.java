/*
 * Runs a pyramid solitaire on top of CardGameActivity. Twenty-eight cards are dealt into a
 * seven-row pyramid of one-card decks, and the rest stay in a stock that is turned onto a waste
 * deck, with a single home deck collecting every removed card. Cards leave play when two values
 * sum to 11 or when a card of value 12 is exposed. wastePairsAndKings does this whenever
 * wasteCardsAndUpdateDecksSelections runs, which this class triggers after the deal and after each
 * stock double-click. updateDeckEnabledStates unlocks a pyramid deck once both decks covering it
 * are empty, the stock can be recycled twice via GameStates._rotationsCount, and hint labels
 * beside the home deck flash the king or value pair just removed.
 */
package com.quameto.android.solitaires;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayList;

public class PyramidGame extends CardGameActivity {

    /**
     * Row y of the pyramid holds y decks, so seven rows give 1+2+...+7 = 28 decks.
     */
    final private int DEALT_DECKS_ROW = 7;      // дьяльт деков в ряду
    /**
     * Width of the bottom row in decks, used to fit seven cards plus eight gaps across the screen.
     */
    final private int DEALT_DECKS_COLUMN = 7;   // дьяльт деков в колоне

    /**
     * Static, so one Handler is shared by every instance; it only schedules clearHints to fade
     * highlight overlays out.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Fourteen labels filled by createHintsLayout: index 0 is the king label, 1-6 the value-pair
     * labels, and index i+7 is the highlight overlay for label i.
     */
    private TextView[] hintsArray;
    /**
     * Null until the first createHintsLayout call, which inflates it; later calls see it set and
     * only reposition the views.
     */
    private View hintFrame;
    private View hintOverlay;

    /**
     * Sets the sizes the base class reads: 28 pyramid decks (7 * 4 equals 1+2+...+7), one home
     * deck and 4 suits of 13 values, 52 cards.
     */
    public PyramidGame() {
        DEALT_DECKS = DEALT_DECKS_ROW * 4; // 28
        HOME_DECKS = 1;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
        _isBackPresent = false;     // < обратная сторона всех карт неизвестна
        twistAnimationOnClick = true;
    }

    @Override
    public void onCreateDecks() {

        // промежутки между колодами зависят от размеров экрана и карт
        DECKS_GAP_X = (screenWidth - cardWidth * DEALT_DECKS_COLUMN) / (DEALT_DECKS_COLUMN + 1);
        // Gaps share the width left by seven cards, capped at a third of a card; e.g. width 1080
        // and card 120 give (1080 - 840) / 8 = 30, below the cap of 40.
        if (DECKS_GAP_X > cardWidth / 3)
            DECKS_GAP_X = cardWidth / 3;

		// Row step is the height left after a 60*kY band and one card, split over seven rows, but
		// never more than half a card, so pyramid rows always overlap.
		DECKS_GAP_Y = Math.min(
                (int) ((screenHeight - (60 * kY) - cardHeight) / (double) (DEALT_DECKS_ROW)),
                cardHeight/2);

        // локальные переменные для обновления коифигурации
        int deckStartX = this.cardWidth;
        final int leftMargin = DECKS_GAP_X;

        // Filled below: the home deck at index 0 and the pyramid decks at indices 0-27.
        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
        baseDeck = new SolitaireDeckRef(leftMargin, 1, D.BASE_DECK, this);
        baseDeck.setDeckDirections(0, 0, 0.1F, 0);
        baseDeck.setDeckAttribute(1);
        // enable click and drag, do not accept cards, disable auto
        baseDeck._deckEnabled = true;
        baseDeck._dragEnabled = true;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;
        baseDeck.allowLeftHanded();
        allDecks.add(baseDeck);

        // The waste starts at the stock's right edge (leftMargin + cardWidth) plus 1.2 gaps.
        openedBaseDeck = new SolitaireDeckRef((int) (deckStartX + leftMargin + DECKS_GAP_X * 1.2), 1, D.IMPR_BASE_DECK, this);
        openedBaseDeck.setDeckAttribute(D.CORNERED_DECK);
        // enable click, drag and accept cards, disable auto
        openedBaseDeck._deckEnabled = true;
        openedBaseDeck._dragEnabled = true;
        openedBaseDeck._acceptsCards = true;
        openedBaseDeck._autoHomeEnabled = false;
        openedBaseDeck.allowLeftHanded();
        allDecks.add(openedBaseDeck);

        // The home deck mirrors the stock, one margin in from the right edge.
        SolitaireDeckRef deck = new SolitaireDeckRef(screenWidth - cardWidth - leftMargin, 1, D.HOME_DECK, this);
        deck.setDeckDirections(0, 0, -0.1F, 0);
        deck.setDeckAttribute(17);
        deck._deckEnabled = true;
        deck._dragEnabled = false;
        deck._acceptsCards = false;
        deck._autoHomeEnabled = false;
        deck.allowLeftHanded();
        allDecks.add(deck);
        homeDecks[0] = deck;

        // пирамида: в ряду y ровно y колод, всего 7 рядов
        for (int y = 1; y <= DEALT_DECKS_ROW; y++) {
            // x counts up from 0, so the x != y test ends row y after y decks; x <
            // DEALT_DECKS_COLUMN never stops it first because y is at most 7.
            for (int x = 0; x < DEALT_DECKS_COLUMN && x != y; x++) {
                // Each row starts half a pitch (card plus gap) further left than the row above,
                // which centres it; for row 1 this is screenWidth/2 + gap/2 - (card+gap)/2, about
                // screenWidth/2 - cardWidth/2.
                int screenX = screenWidth / 2 + DECKS_GAP_X / 2 + (cardWidth + DECKS_GAP_X) * x - y * ((cardWidth + DECKS_GAP_X) / 2);
                int screenY = DECKS_GAP_Y * y + DECKS_GAP_Y / 3;
                // Triangular numbering, top down: row 1 is index 0, row 2 is 1-2, row 7 is 21-27;
                // updateDeckEnabledStates depends on this order.
                int arrayIndex = (y - 1) * y / 2 + x;

                deck =  new SolitaireDeckRef(screenX, screenY, D.DEALT_DECK, this);
                deck.setDeckDirections(0, 3, 0, 14);         // draw up top
                // enable click, drag and accept cards, disable auto
                deck._deckEnabled = true;
                deck._dragEnabled = true;
                deck._acceptsCards = true;
                deck._autoHomeEnabled = false;
                allDecks.add(deck);
                dealtDecks[arrayIndex] = deck;
            }
        }

    }

    /**
     * Moves the top 28 stock cards into the pyramid in index order, so the apex gets the first
     * card and the bottom row the last seven, and returns the last card moved. During a fine deal
     * each card's animation starts 20% of MOVE_DURATION after the previous one; otherwise all
     * start together.
     */
    @Override
    public SolitaireCardRef dealCardsToDecks() {
        long timeShift = 0;
        int timeShiftDelta = fineDealInProgress ? (int) (D.MOVE_DURATION * 0.2) : 0;
        SolitaireCardRef lastCard = null;

        for (int i=0; i<DEALT_DECKS; i++) {
            lastCard = baseDeck.getTopCard();
            lastCard.setAnimationTimeShift(timeShift);
            baseDeck.moveCard(lastCard, dealtDecks[i], false);

            // Indices 21-27 are row 7, which nothing covers; the upper rows are left to
            // updateDeckEnabledStates.
            if (i > 20) {   // нижний ряд пирамиды (последние 7 колод) доступен сразу
                dealtDecks[i]._dragEnabled = true;
                dealtDecks[i]._acceptsCards = true;
            }

            timeShift += timeShiftDelta;
        }

        return lastCard;
    }

    /**
     * Removes any kings or pairs the deal exposed before recording an empty move as the start of
     * play.
     */
    @Override
    public void afterDealCardsFinished() {
        wasteCardsAndUpdateDecksSelections();
        createEmptyMoveInProgress();    // new dealing action
    }

    /**
     * Recycles the waste into the stock at most twice. Taking the top card each time moves the
     * waste back in reverse, so the stock regains its earlier order. With an empty waste or after
     * two rotations nothing happens.
     */
    @Override
    public void onEmptyBaseClick() {

        // только 2 круга!
        if (GameStates._rotationsCount < 2 && openedBaseDeck._cards.size() != 0) {
            GameStates._rotationsCount++;

            while (true) {
                SolitaireCardRef c = openedBaseDeck.getTopCard();
                if (c == null)
                    break;
                openedBaseDeck.moveCard(c, baseDeck);
            }

            finaliseMove(false);
            super.onEmptyBaseClick();
        }

        return;
    }

    /**
     * For a pyramid deck, picks the card of the face-up run on top that a drag should start from;
     * cards of other decks are returned unchanged. Returns null when the deck's top card is face
     * down.
     */
    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {

        SolitaireDeckRef deck = card._deckRef;
        if (deck._deckType != D.DEALT_DECK)
            return card;

        // ищем первую открытую снизу карту
        int eldest = deck._cards.size()-1;                          // индекс старшей в массиве с открытыми картами
        int youngest = -1;                                          // индекс младшей
        // Walks down from the top while cards are face up, leaving youngest at the lowest face-up
        // index; e.g. two face-up cards give youngest 0 and eldest 1.
        for (int i=eldest; i>=0 && deck._cards.get(i)._isFacedUp; i--)
            youngest = i;

        if (youngest < 0) {
            return null;
        }

        SolitaireCardRef bottomCard = null;
        // Returns the lowest card of the run that another enabled, accepting deck would take; the
        // top card is returned without that test.
        for (int i = youngest; i<=eldest; i++) {
            bottomCard = deck._cards.get(i);

            if (i == eldest) {
                return bottomCard;
            }

            // проверка на возможность бросить карту на другую колоду
            for (SolitaireDeckRef dst : _allDecks) {
                if (dst != deck && dst._acceptsCards && dst._deckEnabled && isCardAcceptable(dst, bottomCard)) {
                    return bottomCard;
                }
            }
        }

        return bottomCard;
    }

    /**
     * Returns index of the first card in src, starting at startIndex, that dst accepts, or -1
     */

    @Override
    public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src, int startIndex) {

        int eldestIndex = src._cards.size()-1;

        try {
            for (int i = startIndex; i <= eldestIndex; i++) {
                if (dst.isCardAcceptable(src._cards.get(i)))
                    return i;
            }

        } catch (Throwable x) {
            // Any exception during the scan is reported together with the deck state and treated
            // as no match.
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + src + ", dst:" + dst);
        }

        return -1;
    }

    /**
     * make adjustments depending on virtual screen height
     */

    @Override
    public void applyVerticalDecksOffset() {
        super.applyVerticalDecksOffset();
        // The hint views are positioned from the home deck, so they are placed after super has
        // moved the decks.
        createHintsLayout();
    }

    /**
     * Locks each pyramid deck in rows 1-6 while either deck covering it in the next row still
     * holds a card, and unlocks it once both are empty. For index a at row y, column x, the
     * covering decks are a+y and a+y+1; e.g. the apex 0 is covered by 1 and 2, and deck 4 (row 3,
     * column 1) by 7 and 8. Row 7 keeps the flags set by dealCardsToDecks.
     */
    private void updateDeckEnabledStates() {

        for (int y=1; y<= 6; y++) {
            // The x < 6 bound never applies, since x < y <= 6.
            for (int x = 0; x < 6 && x != y; x++) {
                int a = (y - 1) * y / 2 + x;
                if (dealtDecks[a + y]._cards.size() != 0 ||
                    dealtDecks[a + y + 1]._cards.size() != 0) {
                    dealtDecks[a]._dragEnabled = false;
                    dealtDecks[a]._acceptsCards = false;
                }
                else {
                    dealtDecks[a]._dragEnabled = true;
                    dealtDecks[a]._acceptsCards = true;
                    dealtDecks[a].invalidateDeck();
                }
            }
        }

    }

    /**
     * вынимает из колод карты, составляющие пару, и королей
     */

    private void wastePairsAndKings() {
        boolean found;

        // Each pass removes at most one king or pyramid pair and then rescans from the start,
        // because a removal can unlock decks above; the loop ends when a pass finds nothing or the
        // waste pair is taken.
        while (true) {
            // Runs before every scan so that newly uncovered decks count as drag-enabled in the
            // king test.
            updateDeckEnabledStates();
            found = false;

            // ищем королей и пары по всем колодам; после каждого хода поиск начинается заново
            for (SolitaireDeckRef deck : _allDecks) {
                if (deck._deckType == D.HOME_DECK) {
                    continue;
                }

                // ищем королей
                SolitaireCardRef card = deck.getTopCard();
                // Value 12 is handled as a king, worth 10 points; the test covers every non-home
                // deck with dragging enabled.
                if (card != null && deck.getTopCard()._value == 12 && deck._dragEnabled) {
                    // король сверху доступной колоды - убираем его в home
                    highlightHint(0);
                    deck.moveCard(deck.getTopCard(), homeDecks[0]);
                    addScores(10);
                    found = true;
                    break;
                }

                // ищем пару
                if (deck._deckType == D.DEALT_DECK && deck._cards.size() == 2) {
                    card = deck.getTopCard();
                    selectHint(card);
                    deck.moveCard(card, homeDecks[0]);
                    deck.moveCard(deck.getTopCard(), homeDecks[0]);
                    addScores(20);
                    found = true;
                    break;
                }
            }

            // Runs after every pass, whether or not it found anything, and its return ends the
            // loop even if more pairs remain.
            if (openedBaseDeck._cards.size() >= 2) {
                if (openedBaseDeck.getTopCard()._value + openedBaseDeck._cards.get(openedBaseDeck._cards.size() - 2)._value == 11) {
                    // две верхние карты открытой колоды составляют пару - снимаем в кучу и более не запускаемся
                    selectHint(openedBaseDeck.getTopCard());
                    openedBaseDeck.moveCard(openedBaseDeck.getTopCard(), homeDecks[0]);
                    openedBaseDeck.moveCard(openedBaseDeck.getTopCard(), homeDecks[0]);
                    addScores(20);
                    return;
                }
            }

            if (!found)
                return;
        }
    }

    @Override
    public void wasteCardsAndUpdateDecksSelections() {
        // Refreshes the stock's attribute, removes the automatic pairs and kings, then lets the
        // base class update selections on the final layout.
        refreshBaseDeckAttribute();
        wastePairsAndKings();
        super.wasteCardsAndUpdateDecksSelections();
    }

    @Override
    public boolean isBaseRevertAllowed() {
        // _rotationsCount only reaches 2 through onEmptyBaseClick, so turning the stock back is
        // refused after the second recycle.
        return GameStates._rotationsCount != 2;
    }


    @Override
    public boolean isGameFinished() {
        // Normally all 52 cards must reach home; in pyramidSimple mode the stock and waste count
        // too, so the sum reaches 52 once the pyramid decks are empty.
        if (!initialGameState.pyramidSimple) {
            return homeDecks[0]._cards.size() == CARDS_COUNT;
        }
        else {
            return homeDecks[0]._cards.size() + openedBaseDeck._cards.size() + baseDeck._cards.size() == CARDS_COUNT;
        }
    }

    private void selectHint(SolitaireCardRef card)
    {
        // Value v and 11 - v share label min(v, 11 - v) + 1, e.g. 8 and 3 both light label 4;
        // value 12 matches no case and lights nothing.
        switch (card._value)
        {
            case 11:
            case 0:
                highlightHint(1);
                break;
            case 10:
            case 1:
                highlightHint(2);
                break;
            case 9:
            case 2:
                highlightHint(3);
                break;
            case 8:
            case 3:
                highlightHint(4);
                break;
            case 7:
            case 4:
                highlightHint(5);
                break;
            case 6:
            case 5:
                highlightHint(6);
                break;
        }
    }

    /**
     * Defines is possible to drop card to deck
     *
     */

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef testCard) {

        // Pyramid decks take only a card summing to 11 with their top card, so an emptied pyramid
        // deck takes nothing. The waste applies the same sum rule to cards coming from the pyramid
        // but takes stock cards freely, and every other deck type returns true.
        SolitaireCardRef topCard = deck.getTopCard();
        int testValue = testCard._value;
        int topValue = (topCard != null ? topCard._value : -1);

        if (deck._deckType == D.DEALT_DECK) {      // на колоду пирамиды только карту, составляющую пару с верхней
            if (topCard == null || topValue + testValue != 11) {
                return false;
            }
        }

        if (deck._deckType == D.IMPR_BASE_DECK) {
            if (testCard._deckRef._deckType == D.DEALT_DECK &&
                    (topValue + testValue != 11)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef card) {
        if (card == null)
            return;
        SolitaireDeckRef deck = card._deckRef;

        // Only stock cards react: the card is turned onto the waste and any pair or king it
        // completes is removed at once; double-clicks on other decks do nothing.
        if (deck == baseDeck) {
            baseDeck.moveCard(card, openedBaseDeck);
            wasteCardsAndUpdateDecksSelections();
            // Lined up after the removal so the waste is laid out with any pair already gone.
            openedBaseDeck.lineUpCards();
            finaliseMove(false);
            super.onCardDoubleClick(card);
        }

        return;
    }

    /*
    Must clear selected cards when drop happened in deck we took cards from
     */
    @Override
    public boolean dropCards(SolitaireCardRef card) {
        // Outside an active game the drag is cancelled and the drop still reports as handled.
        if (!checkGameInProgress()) {
            _draggingCard = null;   // и показываем адекватно изображение
            return true;
        }

        SolitaireDeckRef deckFrom = card._deckRef;
        int fromDeckType = deckFrom._deckType;
        SolitaireDeckRef deckTo = null;

        // In click mode the chosen destination wins; getDestinationDeck is the fallback when none
        // was chosen.
        if (_isClickMode) {
            deckTo = _clickDestinationDeck;
        }
        if (deckTo == null) {
            deckTo = getDestinationDeck(card, true);
        }

        _draggingCard = null;
        if (deckTo != null && deckFrom != deckTo) {

            // Looked up by index because moveCard takes a position; a failure is reported instead
            // of thrown, and the move is still finalised.
            int currentPos = deckFrom._cards.indexOf(card);
            try {
                SolitaireCardRef cardRef = deckFrom._cards.get(currentPos);
                cardRef.setCardState(0);
                deckFrom.moveCard(currentPos, deckTo);
            } catch (Throwable x) {
                collectReportWithDecks("Cards/decks index failure on " + card);
            }

            // The waste is not relaid here; when a waste card does not move, it is restored to its
            // saved origin instead.
            if (fromDeckType != D.IMPR_BASE_DECK) {
                deckFrom.lineUpCards();
            }

            finaliseMove(deckTo, deckFrom, false);

            try {
                // Clears the state of every card left in the source so none stays marked as
                // selected.
                for (SolitaireCardRef c : deckFrom._cards) {
                    c.setCardState(0);
                }
            } catch (Throwable x) {
                collectReportWithDecks("Cards/decks index failure on " + card);
            }
        }
        else {
            // Card not moved, we have to move it back.
            if (fromDeckType == D.IMPR_BASE_DECK) {
                // A waste card returns to the coordinates saved when it was taken; other decks
                // relay their cards.
                _takenCard.moveTo(_cardOriginX, _cardOriginY);
            } else {
                deckFrom.lineUpCards();
            }
        }

        return true;
    }

    /**
     * Create highlight visuals
     */

    private void createHintsLayout()
    {
        // The panel is 1.4 cards wide and one card plus a row gap high. It sits beside the home
        // deck, on its right in left-handed mode and on its left otherwise, top-aligned with it.
        // Every call restyles the labels: base labels in the score colour, overlays white with a
        // glow and hidden, all at one sixth of the card height in pixels.
        int width = (int) (cardWidth * 1.4);
        int height = cardHeight + DECKS_GAP_Y;

        int xPos = _isLeftHanded ? homeDecks[0]._originX + cardWidth + DECKS_GAP_X : (homeDecks[0]._originX - width - DECKS_GAP_X);

        Rect rect = new Rect();
        homeDecks[0].getRect(rect);
        int yPos = rect.top;

        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(width, height);
        layoutParams.setMargins(xPos, yPos, 0, 0);

        if (hintFrame == null) {
            LayoutInflater inflater = getLayoutInflater();
            hintFrame = inflater.inflate(R.layout.hint_layout, null);
            hintOverlay = inflater.inflate(R.layout.hint_overlay_layout, null);

            // Both go in at index 0, behind views already in rootLayout; adding the frame second
            // pushes the overlay to index 1, so the overlay draws above the frame.
            rootLayout.addView(hintOverlay, 0, layoutParams);
            rootLayout.addView(hintFrame, 0, layoutParams);

            // Order matters: highlightHint and selectHint address labels by these indices, with
            // the overlays at 7-13 matching labels 0-6.
            hintsArray = new TextView[] {
                (TextView) findViewById(R.id.K),
                (TextView) findViewById(R.id.A),
                (TextView) findViewById(R.id.R2),
                (TextView) findViewById(R.id.R3),
                (TextView) findViewById(R.id.R4),
                (TextView) findViewById(R.id.R5),
                (TextView) findViewById(R.id.R6),

                (TextView) findViewById(R.id.Ko),
                (TextView) findViewById(R.id.Ao),
                (TextView) findViewById(R.id.R2o),
                (TextView) findViewById(R.id.R3o),
                (TextView) findViewById(R.id.R4o),
                (TextView) findViewById(R.id.R5o),
                (TextView) findViewById(R.id.R6o)
            };

        }
        else {
            hintFrame.setLayoutParams(layoutParams);
            hintOverlay.setLayoutParams(layoutParams);
        }


        int textSize = cardHeight / 6;

        for (int i=0; i<7; i++)
        {
            hintsArray[i].setTextColor(_scoreColor);
            hintsArray[i+7].setTextColor(Color.WHITE);
            hintsArray[i+7].setVisibility(View.INVISIBLE);
            hintsArray[i+7].setShadowLayer(2, 0, 0, Color.WHITE);
            hintsArray[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            hintsArray[i+7].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    private void highlightHint(int value)
    {
        // Shifts to the overlay for the label, fades it in and restarts the clear timer, so a
        // burst of removals keeps every overlay lit until 2 * MOVE_DURATION after the last one.
        value+=7;
        setAnimationHighlight(hintsArray[value]);
        if (hintsArray[value] != null) {
            hintsArray[value].setVisibility(View.VISIBLE);
        }
        mHandler.removeCallbacks(clearHints);
        mHandler.postDelayed(clearHints, D.MOVE_DURATION * 2L);
    }

    private void unHighlightHints()
    {
        // Only visible overlays get the fade-out, so hidden ones are not animated.
        for (int i=7; i<14; i++)
        {
            if (hintsArray[i].getVisibility() == TextView.VISIBLE) {
                setAnimationUnHighlight(hintsArray[i]);
                hintsArray[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Kept in a field so removeCallbacks can cancel the same pending instance.
     */
    private final Runnable clearHints = this::unHighlightHints;

    private void setAnimationHighlight(TextView view)
    {
        Animation animation = new AlphaAnimation(0, 1);
        // The fade lasts as long as the delay before clearHints runs.
        animation.setDuration(D.MOVE_DURATION * 2L);
        view.setAnimation(animation);
    }

    private void setAnimationUnHighlight(TextView view)
    {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(D.MOVE_DURATION * 2L);
        view.setAnimation(animation);
    }

    @Override
    public ArrayList<Integer> calculateAchievement(boolean autoCompleted, long score, int rounds, int moves, int timeElapsed) {
        ArrayList<Integer> achievements = new ArrayList<>();

        if (timeElapsed < 60) {         // less than 1 min
            achievements.add(R.string.achievementFastSolution);
        }

        if (rounds < 1) {
            achievements.add(R.string.achievementSingleRound);
        }

        // Each threshold is checked on its own, so 12000 points earns all three point achievements
        // and 6000 earns the 5000 and 2000 ones.
        if (score >= 10000) {
            achievements.add(R.string.achievement10000Points);
        }

        if (score >= 5000) {
            achievements.add(R.string.achievement5000Points);
        }

        if (score >= 2000) {
            achievements.add(R.string.achievement2000Points);
        }

        return achievements;
    }

}
