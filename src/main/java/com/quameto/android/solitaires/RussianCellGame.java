/*
 * Sets up and runs the rules of a solitaire variant on top of CardGameActivity: seven tableau
 * piles, four foundations built up by suit from value 0, and two single-card free cells.
 * onCreateDecks lays out the piles from the screen and card sizes, and dealCardsToDecks spreads
 * all 52 cards over the tableau. The base activity then calls the overridden hooks to test moves,
 * pick the card a drag starts from, find where a dragged run can land and detect the end of the
 * game. isCardAcceptable is the rule check that the other hooks rely on.
 */
package com.quameto.android.solitaires;

public class RussianCellGame extends CardGameActivity {
    private final int FREECELL_DECKS = 2;

    public RussianCellGame() {
        // suitMap[src][dest] tells whether a card of suit src may sit on a tableau card of suit
        // dest. Only the diagonal is true, so tableau runs must keep one suit.
        suitMap = new boolean[][]{
                {true, false, false, false},
                {false, true, false, false},
                {false, false, true, false},
                {false, false, false, true}
        };
        DEALT_DECKS = 7;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 4;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
    }

    @Override
    public void onCreateDecks() {
        // The horizontal gap splits the width left over by seven cards into eight equal spaces;
        // for example, a 1080 wide screen with 130 wide cards gives (1080 - 910) / 8 = 21.
        int x=(screenWidth - cardWidth*DEALT_DECKS) / (DEALT_DECKS+1);
        int y=(int)(kY * 5);
        DECKS_GAP_X=x;
        DECKS_GAP_Y=y;
        // From here on, x and y hold one column step and one row step (gap plus card size), for
        // example 21 + 130 = 151.
        x = DECKS_GAP_X + cardWidth;
        y = DECKS_GAP_Y + cardHeight;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];

        freeCellDecks = new SolitaireDeckRef[FREECELL_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        // Both stock decks sit at the top-left corner and are disabled for taps, drags and drops,
        // and they are not added to allDecks here.
        baseDeck = new SolitaireDeckRef(DECKS_GAP_X,DECKS_GAP_Y, D.BASE_DECK, this);
        baseDeck.setDeckDirections(0.2f, 0.0f, 0.0f, 0.0f);
        baseDeck._deckEnabled = false;
        baseDeck._dragEnabled = false;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;

        openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X,DECKS_GAP_Y, D.IMPR_BASE_DECK, this);
        openedBaseDeck.setDeckDirections(0.0f, 0.0f, 0.2f, 0.0f);
        openedBaseDeck._deckEnabled = false;
        openedBaseDeck._dragEnabled = false;
        openedBaseDeck._acceptsCards = false;

        // Foundations fill the top row from the rightmost column leftward, so homeDecks[0] is the
        // rightmost. The next loop adds them to allDecks in reverse, so they appear there from
        // left to right.
        int startX=DECKS_GAP_X+x*(DEALT_DECKS - 1);
        for (int deck = 0; deck < homeDecks.length; deck++) {
            SolitaireDeckRef tmpDeck = new SolitaireDeckRef(startX,DECKS_GAP_Y, D.HOME_DECK, this);
            tmpDeck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
            tmpDeck.setDeckAttribute(D.WRAPED_DECK);
            tmpDeck._deckEnabled = true;
            tmpDeck._dragEnabled = false;
            tmpDeck._acceptsCards = true;
            tmpDeck._autoHomeEnabled = false;
            tmpDeck.allowLeftHanded();
            startX -= x;
            homeDecks[deck] = tmpDeck;
        }
        for (int deck = 0; deck < homeDecks.length; deck++) {
            allDecks.add(homeDecks[homeDecks.length - 1 - deck]);
        }
        // Free cells start half a card in from the left gap and step by one column plus one extra
        // gap; for example, they sit at 86 and then at 86 + 21 + 151 = 258.
        startX=(cardWidth / 2) + DECKS_GAP_X;
        for (int deck = 0; deck < FREECELL_DECKS; deck++) {
            SolitaireDeckRef tmpDeck = new SolitaireDeckRef(startX, DECKS_GAP_Y, D.FREECELL_DECK, this);
            tmpDeck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
            tmpDeck.setDeckAttribute(D.CORNERED_DECK);
            tmpDeck._deckEnabled = true;
            tmpDeck._dragEnabled = true;
            tmpDeck._acceptsCards = true;
            tmpDeck._autoHomeEnabled = true;
            tmpDeck.allowLeftHanded();
            allDecks.add(tmpDeck);
            freeCellDecks[deck] = tmpDeck;
            startX += DECKS_GAP_X + x;
        }

        // Tableau piles sit one row step below the top row, one column step apart.
        int startY=DECKS_GAP_Y + y;
        startX=DECKS_GAP_X;
        for (int deck = 0; deck < DEALT_DECKS; deck++) {
            SolitaireDeckRef tmpDeck = new SolitaireDeckRef(startX,startY, D.DEALT_DECK, this);
            tmpDeck.setDeckAttribute(D.CORNERED_DECK);
            tmpDeck.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
            tmpDeck._deckEnabled = true;
            tmpDeck._dragEnabled = true;
            tmpDeck._acceptsCards = true;
            tmpDeck._autoHomeEnabled = true;
            tmpDeck.allowLeftHanded();
            allDecks.add(tmpDeck);
            dealtDecks[deck] = tmpDeck;
            startX+=x;
        }
    }

    @Override
    public SolitaireCardRef dealCardsToDecks() {
        SolitaireCardRef card = null;
        for (int k = 0; k < DEALT_DECKS; k++) {
            int v = DEALT_DECKS - k;
            for (int i = 0; i < v; i++) {
                card = baseDeck.getTopCard();
                baseDeck.moveCard(card, dealtDecks[DEALT_DECKS - 1 - i], false);
            }
        }
        for (int deck = 0; deck < DEALT_DECKS; deck++) {
             dealtDecks[deck].getTopCard().setFacedUp(true, false);
        }
        for (int k = 0; k < 4; k++) {
            for (int deck = 1; deck < DEALT_DECKS; deck++) {
                if(baseDeck._cards.size() >= 1) {
                    card = baseDeck.getTopCard();
                    baseDeck.moveCard(card, dealtDecks[deck], false);
                    card.setFacedUp(true, false);
                }
            }
        }
        return card;
    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef card)
    {
        // Foundations are tried first, and a successful move starts the automatic homing chain.
        // Only when no foundation takes the card is the first accepting free cell used.
        for(int i=0;i<HOME_DECKS;i++) {
            if (isCardAcceptable(homeDecks[i], card)) {
                moveCardToHome(homeDecks[i], card);
                autoHomeMove();
                return;
            }
        }

        for(int i=0;i < FREECELL_DECKS;i++) {
            if (isCardAcceptable(freeCellDecks[i], card)) {
                card._deckRef.moveCard(card, freeCellDecks[i]);
                finaliseMove(true);

                super.onCardDoubleClick(card);
                break;
            }
        }
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef touchedCard)
    {
        SolitaireDeckRef deck = touchedCard._deckRef;
        if(deck._deckType != D.DEALT_DECK)
            return touchedCard;

        int lastIndex = deck._cards.size()-1;
        int firstFacedUpIndex = -1;

        for(int i=deck._cards.size()-1; i>=0; i--) {
            if(!deck._cards.get(i)._isFacedUp)
                break;
            else
                firstFacedUpIndex = i;
        }

        if(firstFacedUpIndex<0)
            return null;

        boolean found = false;
        for(int i=firstFacedUpIndex; i<=lastIndex; i++) {
            SolitaireCardRef card = deck._cards.get(i);
            if(lastIndex == i)
                return card;
            for(SolitaireDeckRef dest: _allDecks) {
                // found becomes true only just before a return, so it never needs resetting
                // between cards.
                if(dest!=deck && dest._acceptsCards && dest._deckEnabled && isCardAcceptable(dest, card)) {
                    found = true;
                    break;
                }
            }
            if(found)
                return card;
        }

        return touchedCard;
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef dragDeck, int srcCardIndex)
    {
        for (int j = dragDeck._cards.size() - 1; j >= srcCardIndex; j--) {
            try {
                SolitaireCardRef dragCard = dragDeck._cards.get(j);
                if (dstDeck.isCardAcceptable(dragCard)) {
                    return j;
                }
            } catch (Throwable t) {
                collectReportWithDecks("onGetDropIndex Failed. startIndex: " + srcCardIndex + ", src:" + dragDeck + ", dst:" + dstDeck);
                return -1;
            }
        }

        return -1;
    }

    @Override
    public boolean isGameFinished() {
        // The game is finished only when the four foundations together hold all CARDS_COUNT cards,
        // 52 here.
        if (CARDS_COUNT==homeDecks[0]._cards.size()+homeDecks[1]._cards.size()+homeDecks[2]._cards.size()+homeDecks[3]._cards.size())
            return true;
        return false;
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef dstDeck, SolitaireCardRef srcCard)
    {
        // For an empty target, destValue becomes -1 and destSuit takes the source suit, so the
        // tests below always have values to compare.
        SolitaireCardRef destCard = dstDeck.getTopCard();
        int srcValue = srcCard._value;
        int srcSuit = srcCard._suit;
        int destValue = destCard!=null? destCard._value : -1;
        int destSuit = destCard!=null? destCard._suit: srcSuit;

        boolean acceptable = false;

        if(dstDeck._deckType == D.HOME_DECK) {
            // Only a pile's top card can go to a foundation. An empty foundation takes value 0;
            // otherwise it takes the same suit one value higher, for example a 4 on a 3.
            if(srcCard != srcCard._deckRef.getTopCard())
                return false;
            if(destCard==null) {
                acceptable = (srcValue == 0);
            } else {
                if (srcSuit != destSuit) return false;
                acceptable = (srcValue == (destValue + 1));
            }
            return acceptable;
        }

        // An empty tableau pile takes only the highest value, VALUES_COUNT - 1 = 12.
        if(destCard==null && dstDeck._deckType == D.DEALT_DECK) {
            acceptable=(srcValue == VALUES_COUNT-1);
        } else if(dstDeck._deckType == D.FREECELL_DECK) {
            // A free cell holds one card and takes only a top card.
            return destCard==null && srcCard == srcCard._deckRef.getTopCard();
        } else if(destValue != (srcValue+1) || !destCard._isFacedUp ) {
            return false;
        } else {
            acceptable = suitMap[srcSuit][destSuit];
        }

        return acceptable;
    }

    @Override
    public int tryCardToHome(SolitaireCardRef card) {
        for(int i=0;i<HOME_DECKS;i++) {
            if (isCardAcceptable(homeDecks[i], card)) {
                card.setCardState(0);
                moveCardToHome(homeDecks[i], card);
                return 1;
            }
        }
        return 0;
    }

}
