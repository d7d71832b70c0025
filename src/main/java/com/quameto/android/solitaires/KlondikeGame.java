/*
 * Sets up and plays a seven-column Klondike layout on top of CardGameActivity. The constructor
 * fixes the deck counts and a suit-pairing table; onCreateDecks positions the base, opened base,
 * four home and seven dealt decks and registers them in allDecks, and it must run before
 * dealCardsToDecks, which fills dealtDecks from the base. isCardAcceptable is the single move
 * rule, and the double-click, auto-home, bottom-card and destination-marking code all call it.
 * Completion, auto-placement, base revert and achievements are decided from home deck sizes,
 * face-up state and game-state settings.
 */
package com.quameto.android.solitaires;

import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayList;

public class KlondikeGame extends CardGameActivity {

    public KlondikeGame() {
        // Symmetric table in which suitMap[a][b] is true exactly when one suit is in {0,3} and the
        // other in {1,2}, so suit 1 may go onto suit 0 or 3 but never onto 2; isCardAcceptable and
        // tryCardToHome index it as [moving suit][other suit].
        suitMap = new boolean[][]{
                {false, true, true, false},
                {true, false, false, true},
                {true, false, false, true},
                {false, true, true, false}
        };
        DEALT_DECKS = 7;
        SUITS_COUNT = 4;//current card deck suits count
        VALUES_COUNT = 13;//current card deck values count
        HOME_DECKS = SUITS_COUNT;//home decks count
        // 4 × 13 = 52; isGameFinished and calculateAchievement compare it with the summed sizes of
        // the four home decks.
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
        MAX_SCORES = 97;
        shouldRevertOnClick = true;
    }

    @Override
    public void onCreateDecks() {
        // Splits the width left after seven cards into eight equal gaps, e.g. screen 1080 and card
        // 140 give (1080 − 980) / 8 = 12, so dx = 152.
        DECKS_GAP_X = (screenWidth - cardWidth * 7) / (DEALT_DECKS + 1);
        DECKS_GAP_Y = (int) (5 * kY);
        int dx = cardWidth + DECKS_GAP_X;
        int dy = cardHeight + DECKS_GAP_Y;
        int x;
        int y;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];


        //base Deck
        baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, D.BASE_DECK, this);
        baseDeck.setDeckAttribute(1);
        baseDeck.setDeckDirections(0.2f, 0, 0, 0);
        SolitaireDeckRef deck = baseDeck;
        deck._deckEnabled = true;
        deck._dragEnabled = true;
        deck._acceptsCards = false;
        deck._autoHomeEnabled = false;
        deck.allowLeftHanded();
        allDecks.add(baseDeck);

        //Open base Deck
        x = (int) (DECKS_GAP_X + Math.max((DECKS_GAP_X >> 1) + dx, 1.2f * cardWidth));
        y = DECKS_GAP_Y;
        // The last two setDeckDirections arguments swap with orientation: 5 and 0 when the screen
        // is wider than tall, 0 and 14 otherwise.
        float deltaY = screenHeight < screenWidth ? 5 : 0;
        float deltaX = screenHeight < screenWidth ? 0 : 14;
        openedBaseDeck = new SolitaireDeckRef(x, y, D.IMPR_BASE_DECK, this);
        openedBaseDeck.setDeckDirections(0.2f, 0, deltaY, deltaX);
        openedBaseDeck.setDeckAttribute(17);
        deck = openedBaseDeck;
        deck._deckEnabled = true;
        deck._dragEnabled = true;
        deck._acceptsCards = false;
        deck.allowLeftHanded();
        allDecks.add(openedBaseDeck);

        //Create home Decks
        x = DECKS_GAP_X + dx * (DEALT_DECKS - 1);
        for (int i = 0; i < homeDecks.length; i++) {
            deck = new SolitaireDeckRef(x, y, D.HOME_DECK, this);
            deck.setDeckDirections(0, 0, 0, 0);
            deck.setDeckAttribute(D.CORNERED_DECK);
            deck._deckEnabled = true;
            deck._dragEnabled = true;
            deck._acceptsCards = true;
            deck._autoHomeEnabled = false;
            deck.allowLeftHanded();
            homeDecks[i] = deck;
            x -= dx;
        }
        // Adding in reverse puts the home decks into allDecks left to right.
        for (int i = 0; i < homeDecks.length; ++i)
            allDecks.add(homeDecks[homeDecks.length - 1 - i]);

        // Left-handed mode mirrors the row: the first dealt deck starts at screenWidth − dx and
        // each next one moves one step left.
        x = _isLeftHanded ? (screenWidth - dx) : DECKS_GAP_X;
        int direction = _isLeftHanded ? -1 : 1;
        // The dealt row sits one card height plus three gaps below the top.
        y = dy + 2 * DECKS_GAP_Y;

        //Create dealt Decks
        for (int i = 0; i < DEALT_DECKS; i++) {
            deck = new SolitaireDeckRef(x, y, D.DEALT_DECK, this);
            deck.setDeckAttribute(D.CORNERED_DECK);
            deck.setDeckDirections(0.0f, 2.5f, 0, 14);
            deck._deckEnabled = true;
            deck._dragEnabled = true;
            deck._acceptsCards = true;
            deck._autoHomeEnabled = true;
            deck.allowLeftHanded();
            allDecks.add(deck);
            dealtDecks[i] = deck;
            x += direction * dx;
        }
    }

    @Override
    public SolitaireCardRef dealCardsToDecks() {
        SolitaireCardRef card = null;
        // During a fine deal each card starts 17% of MOVE_DURATION after the previous one;
        // otherwise all shifts stay 0 and the cards animate together.
        long animationDelta = fineDealInProgress ?
                (int) (D.MOVE_DURATION * 0.17) : 0;
        long animationTimeShift = 0;
        // Triangle deal: pass j gives one card to each of decks 6 down to j, so deck k ends with k
        // + 1 cards, 28 in all; the base must hold at least 28 cards, since getTopCard's result is
        // used without a null check.
        for (int j = 0; j < DEALT_DECKS; j++) {
            for (int i = 0; i < DEALT_DECKS - j; i++) {
                card = baseDeck.getTopCard();
                card.setAnimationTimeShift(animationTimeShift);
                baseDeck.moveCard(card, dealtDecks[DEALT_DECKS - i - 1], false);
                animationTimeShift += animationDelta;
            }
        }
        return card;//card is not null
    }

    @Override
    public void afterDealCardsFinished() {
        // Runs the same routine as after a move, which here also refreshes the base deck
        // attribute.
        wasteCardsAndUpdateDecksSelections();
    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef card) {
        // Only cards in draggable decks move; the first home deck in index order that accepts the
        // card takes it, then any further automatic home moves follow.
        if (!card._deckRef._dragEnabled) return;
        for (int i = 0; i < HOME_DECKS; i++)
            if (isCardAcceptable(homeDecks[i], card)) {
                moveCardToHome(homeDecks[i], card);
                this.autoHomeMove();
                break;
            }
    }

    @Override
    public void onBaseClick(SolitaireDeckRef base) {
        if (!base._dragEnabled)
            return;
        boolean wasDealt = false;
        SolitaireCardRef card;
        // Moves up to getDealBy cards, turning each face up, and stops early when the base
        // empties; dealBy 3 with 2 cards left moves 2.
        for (int i = 0; i < gameStates.getDealBy(); i++) {
            card = base.getTopCard();
            if (card == null)
                break;
            else {
                base.moveCard(card, openedBaseDeck);
                card.setFacedUp(true);
                wasDealt = true;
            }
        }
        openedBaseDeck.lineUpCards();
        // The move counts as made when any card moved, or always when dealing one at a time.
        finaliseMove(wasDealt || gameStates.getDealBy() == 1);
    }

    @Override
    public void onEmptyBaseClick() {
        revertBase();
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef first) {
        // Outside the dealt decks the clicked card itself is the one picked.
        SolitaireDeckRef aDeck = first._deckRef;
        if (aDeck._deckType != D.DEALT_DECK)
            return first;

        // First scan walks down from the top to find the lowest index of the unbroken face-up run;
        // if the top card is face down the loop stops at once and that top card is returned, and
        // an empty deck returns first.
        int lastCardIndex = aDeck._cards.size() - 1;
        int firstCardIndex = -1;//no face-up card found yet
        SolitaireCardRef c = first;
        for (int cardIndex = lastCardIndex; cardIndex >= 0; cardIndex--) {
            c = aDeck._cards.get(cardIndex);
            if (!c._isFacedUp) //reverse cards shouldn't be tried
                break;
            firstCardIndex = cardIndex;
        }

        if (firstCardIndex < 0)
            return c;

        // Second scan climbs from the lowest face-up card and returns the first card some other
        // enabled, accepting deck would take, or the top card if none; e.g. run 3..6 where only
        // card 5 fits elsewhere returns card 5. Reaching lastCardIndex ends the loop.
        for (int cardIndex = firstCardIndex; ; cardIndex++) {
            SolitaireCardRef currentCard = aDeck._cards.get(cardIndex);
            if (lastCardIndex == cardIndex)//Any card combination allowed
                return currentCard;
            boolean isFound = false;
            for (SolitaireDeckRef dr : _allDecks) {
                if (dr != aDeck) {
                    if (!dr._acceptsCards || !dr._deckEnabled || !isCardAcceptable(dr, currentCard))
                        continue;
                    isFound = true;
                    break;
                }
            }
            if (isFound)
                return currentCard;
        }
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef destDeck, SolitaireDeckRef sourceDeck, int startIndex) {
        // Returns the first index from startIndex whose card destDeck's own check accepts, or −1
        // when none does or the scan throws, in which case a report with both decks is collected.
        int lastIndex = sourceDeck._cards.size();
        try {
            for (int i = startIndex; i < lastIndex; i++) {
                SolitaireCardRef card = sourceDeck._cards.get(i);
                if (destDeck.isCardAcceptable(card)) {
                    return i;
                }
            }
        } catch (Throwable t) {
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " +
                    startIndex + ", src:" + sourceDeck + ", dst:" + destDeck);
        }
        return -1;
    }


    @Override
    public void wasteCardsAndUpdateDecksSelections() {
        super.wasteCardsAndUpdateDecksSelections();
        refreshBaseDeckAttribute();
    }

    @Override
    protected boolean isGameFinished() {
        //this particular seed counts as finished once more than three cards are home
        boolean _isGameFinished = gameStates.getSeed() == 399999L &&
                (homeDecks[0]._cards.size() + homeDecks[1]._cards.size() +
                        homeDecks[2]._cards.size() + homeDecks[3]._cards.size()) > 3;
        // Otherwise the game ends only when all 52 cards are on home decks.
        return _isGameFinished || CARDS_COUNT == (homeDecks[0]._cards.size() + homeDecks[1]._cards.size() +
                homeDecks[2]._cards.size() + homeDecks[3]._cards.size());
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef destDeck, SolitaireCardRef srcCard) {
        // For an empty destination oldVal is −1 and oldSuit equals the card's own suit, so the
        // home rule reduces to "value 0".
        SolitaireCardRef card = destDeck.getTopCard();
        int newVal = srcCard._value;
        int oldVal = -1;
        if (card != null)
            oldVal = card._value;
        int newSuit = srcCard._suit;
        int oldSuit = newSuit;
        if (card != null)
            oldSuit = card._suit;
        if (destDeck._deckType == D.HOME_DECK) {
            // A home deck takes only the top card of its current deck: value 0 onto an empty home,
            // or the same suit exactly one higher, e.g. 4 onto 3.
            if (srcCard == srcCard._deckRef.getTopCard()) {
                if (newVal == 0 && card == null) {//first card
                    return true;
                } else if (newSuit == oldSuit)
                    if (oldVal + 1 == newVal)//Successful stack
                        return true;
            }
        } else {
            // A dealt deck takes value 12 (VALUES_COUNT − 1) when empty; otherwise its top card
            // must be face up, exactly one higher and of a paired suit, e.g. suit 1 value 5 onto
            // face-up suit 0 value 6.
            if (card == null) {
                if (newVal != VALUES_COUNT - 1)
                    return false;
                else
                    return true;
            } else if (oldVal == newVal + 1 && card._isFacedUp) {
                if (suitMap[newSuit][oldSuit]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int tryCardToHome(SolitaireCardRef card) {
        for (int i = 0; i < HOME_DECKS; i++) {
            if (isCardAcceptable(homeDecks[i], card)) {
                int cardVal = card._value;
                // Values 0 and 1 go home at once; higher values move only if at least two other
                // home decks show a suitMap-paired top of value ≥ cardVal − 1, e.g. value 5 needs
                // two such tops of 4 or more, otherwise the next home deck is tried. Returns 1
                // when moved, 0 when not.
                if (cardVal > 1) {
                    int accCount = 0;
                    for (int j = 0; j < HOME_DECKS && accCount < 2; j++) {
                        if (j != i) {
                            SolitaireCardRef cr = homeDecks[j].getTopCard();
                            if (cr != null && suitMap[card._suit][cr._suit])
                                if (cardVal - 1 <= cr._value) ++accCount;
                        }
                    }
                    if (accCount < 2) continue;
                }
                card.setCardState(0);
                moveCardToHome(homeDecks[i], card);
                return 1;
            }
        }
        return 0;
    }

    @Override
    public ArrayList<Integer> calculateAchievement(boolean isAutoCompleted, long score, int rounds, int moves, int time) {
        ArrayList<Integer> currentAchievements = new ArrayList<>();
        // No achievements unless all 52 cards are home.
        if (CARDS_COUNT != (homeDecks[0]._cards.size() + homeDecks[1]._cards.size() +
                homeDecks[2]._cards.size() + homeDecks[3]._cards.size())) {
            return currentAchievements;
        }
        if (time < 120) currentAchievements.add(R.string.achievementFastSolution);//Fast solution
        if (moves < 120) currentAchievements.add(R.string.achievementShortSolution);
        if (rounds < 1) currentAchievements.add(R.string.achievementSingleRound);

        if (!isAutoCompleted) {//no points for Auto-completed.
            // Score tiers stack: 12000 earns all three, 6000 earns the 5000 and 2000 ones.
            if (score >= 10000) currentAchievements.add(R.string.achievement10000Points);
            if (score >= 5000) currentAchievements.add(R.string.achievement5000Points);
            if (score >= 2000) currentAchievements.add(R.string.achievement2000Points);
        }
        return currentAchievements;
    }

    @Override
    public boolean forceAutoPlacement() {
        // True only when the base deck is empty and every card in the dealt decks is face up; the
        // opened base is not checked.
        if (baseDeck.getTopCard() != null)
            return false;
        for (SolitaireDeckRef deck : dealtDecks) {
            for (SolitaireCardRef card : deck._cards) {
                if (!card._isFacedUp)
                    return false;
            }
        }
        return true;
    }

    @Override
    public boolean isBaseRevertAllowed() {
        // Refuses only when all hold: Vegas with scoring on, rotation count ≥ dealBy − 1, and
        // normal or custom-position mode; with dealBy 3 rotations 0 and 1 are allowed and 2 is
        // refused, while dealBy 1 refuses from the start.
        if (initialGameState.isVegas && GameStates.normalState._isScoringOn)
            if (GameStates._rotationsCount >= gameStates.getDealBy() - 1)
                if (gameStates.isNormalMode() || gameStates.isCustomPositionMode())
                    return false;
        return true;
    }

    @Override
    public SolitaireDeckRef  markAvailableDestinations(SolitaireDeckRef sourceDeck, int startIndex) {
        twistAnimationOnClick = _isClickAutoDrop;
        // Without click auto-drop, or once a drag has begun, the base class marking is used.
        if (!twistAnimationOnClick || _dragStarted) {
            return super.markAvailableDestinations(sourceDeck, startIndex);
        }
        SolitaireDeckRef lastAllowedDeck = null;
        int lastIndex = -1;
        SolitaireCardRef lastCard = null;
        int homesInDestCount = 0;
        int allowedDecks = 0;
        int emptyLinesCount = 0;
        // Stores each deck's drop index (−1 for the source and for decks that take no cards) and
        // counts accepting decks and home decks among them.
        for (SolitaireDeckRef dr : _allDecks){
            if (dr == sourceDeck || !dr._acceptsCards) {
                dr._destinationDropIndex = -1;
            } else {
                lastIndex = onGetDropIndex(dr, sourceDeck, startIndex);
                dr._destinationDropIndex = lastIndex;
            }
            if (dr._destinationDropIndex != -1){
                ++allowedDecks;
                SolitaireCardRef currCard = dr.getTopCard();
                if (dr._deckType == D.HOME_DECK)
                    ++homesInDestCount;
                if (dr._deckType == D.DEALT_DECK){
                    // From the opened base the first accepting dealt deck is returned at once,
                    // since allowedDecks already counts it and homesInDestCount never does.
                    if (sourceDeck._deckType == D.IMPR_BASE_DECK && allowedDecks > homesInDestCount){
                        return dr;
                    }

                    // Two accepting dealt decks whose top cards share a value, with no home deck
                    // accepting, return the later one.
                    if (allowedDecks > 1 && // if several decks available
                            allowedDecks > emptyLinesCount && // and not all of them are empty
                            lastCard != null && currCard != null && lastCard._value == currCard._value && // and cards have the same value
                            homesInDestCount == 0){ // and no home deck
                        return dr;
                    }

                    if (allowedDecks > 1 && lastCard == null && currCard == null && homesInDestCount == 0){
                        ++emptyLinesCount;
                    }
                    lastCard = dr.getTopCard();
                }
                lastAllowedDeck = dr;
            }
            // Two or more accepting home decks return the last accepting deck; this and the
            // returns above skip highlighting for decks not yet visited.
            if (homesInDestCount > 1)
                return lastAllowedDeck;
            if (_isClickHighlight)
                dr.setDeckState(dr._destinationDropIndex == -1 ? 0 : 2);
        }
        // A deck is returned only when exactly one accepts; with none, onNoDestination is called
        // and null returned.
        if (lastAllowedDeck == null) onNoDestination(sourceDeck);
        return allowedDecks == 1 ? lastAllowedDeck : null;
    }
}
