package com.quameto.android.solitaires;

/**
 * Two free cells, four foundations and seven tableau columns, played with one 52-card deck.
 */
public class RussianCellGame extends CardGameActivity {
    private final int FREECELL_DECKS = 2;

    public RussianCellGame() {
        // Identity map: a tableau card may go only on a card of the same suit.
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
        // Gap x is the free horizontal space split evenly around the seven columns; x then becomes
        // the column pitch.
        int x=(screenWidth - cardWidth*DEALT_DECKS) / (DEALT_DECKS+1);
        int y=(int)(kY * 5);
        DECKS_GAP_X=x;
        DECKS_GAP_Y=y;
        x = DECKS_GAP_X + cardWidth;
        y = DECKS_GAP_Y + cardHeight;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];

        freeCellDecks = new SolitaireDeckRef[FREECELL_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        baseDeck = new SolitaireDeckRef(DECKS_GAP_X,DECKS_GAP_Y, 0, this);
        baseDeck.setDeckDirections(0.2f, 0.0f, 0.0f, 0.0f);
        baseDeck._deckEnabled = false;
        baseDeck._dragEnabled = false;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;

        openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X,DECKS_GAP_Y, 1, this);
        openedBaseDeck.setDeckDirections(0.0f, 0.0f, 0.2f, 0.0f);
        openedBaseDeck._deckEnabled = false;
        openedBaseDeck._dragEnabled = false;
        openedBaseDeck._acceptsCards = false;

        // Foundations are laid out right to left from the last column position.
        int startX=DECKS_GAP_X+x*(DEALT_DECKS - 1);
        for (int deck = 0; deck < homeDecks.length; deck++) {
            SolitaireDeckRef tmpDeck = new SolitaireDeckRef(startX,DECKS_GAP_Y, 2, this);
            tmpDeck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
            tmpDeck.setDeckAttribute(3);
            tmpDeck._deckEnabled = true;
            tmpDeck._dragEnabled = false;
            tmpDeck._acceptsCards = true;
            tmpDeck._autoHomeEnabled = false;
            tmpDeck.allowLeftHanded();
            startX -= x;
            homeDecks[deck] = tmpDeck;
        }
        // Added in reverse so allDecks lists the foundations left to right.
        for (int deck = 0; deck < homeDecks.length; deck++) {
            allDecks.add(homeDecks[homeDecks.length - 1 - deck]);
        }
        startX=(cardWidth / 2) + DECKS_GAP_X;
        for (int deck = 0; deck < FREECELL_DECKS; deck++) {
            SolitaireDeckRef tmpDeck = new SolitaireDeckRef(startX, DECKS_GAP_Y, 4, this);
            tmpDeck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
            tmpDeck.setDeckAttribute(2);
            tmpDeck._deckEnabled = true;
            tmpDeck._dragEnabled = true;
            tmpDeck._acceptsCards = true;
            tmpDeck._autoHomeEnabled = true;
            tmpDeck.allowLeftHanded();
            allDecks.add(tmpDeck);
            freeCellDecks[deck] = tmpDeck;
            startX += DECKS_GAP_X + x;
        }

        int startY=DECKS_GAP_Y + y;
        startX=DECKS_GAP_X;
        for (int deck = 0; deck < DEALT_DECKS; deck++) {
            SolitaireDeckRef tmpDeck = new SolitaireDeckRef(startX,startY, 3, this);
            tmpDeck.setDeckAttribute(2);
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
                // Guard keeps the loop from reading an empty stock if the card counts change.
                if(baseDeck._cards.size() >= 1) {
                    card = baseDeck.getTopCard();
                    baseDeck.moveCard(card, dealtDecks[deck], false);
                    card.setFacedUp(true, false);
                }
            }
        }
        // Returns the last card dealt, or null if nothing was dealt.
        return card;
    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef dd)
    {
        for(int i=0;i<HOME_DECKS;i++) {
            boolean bCanMove2Home = isCardAcceptable(homeDecks[i], dd);
            if (bCanMove2Home) {
                moveCardToHome(homeDecks[i], dd);
                autoHomeMove();
                return;
            }
        }

        for(int i=0;i < FREECELL_DECKS;i++) {
            boolean bCanMove2Cell = isCardAcceptable(freeCellDecks[i], dd);
            if (bCanMove2Cell) {
                dd._deckRef.moveCard(dd, freeCellDecks[i]);
                finaliseMove(true);

                // The base handler runs only after a move to a free cell; a move to a foundation
                // returns earlier.
                super.onCardDoubleClick(dd);
                break;
            }
        }
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef dd)
    {
        SolitaireDeckRef deck = dd._deckRef;
        if(deck._deckType != 3)
            return dd;

        int index1 = deck._cards.size()-1;
        int index2 = -1;

        for(int i=deck._cards.size()-1; i>=0; i--) {
            if(!deck._cards.get(i)._isFacedUp)
                break;
            else
                index2 = i;
        }

        if(index2<0)
            return null;

        // Once found is set the loop returns immediately, so it never carries over to later cards.
        boolean found = false;
        for(int i=index2; i<=index1; i++) {
            SolitaireCardRef card = deck._cards.get(i);
            if(index1 == i)
                return card;
            for(SolitaireDeckRef dest: _allDecks) {
                if(dest!=deck && dest._acceptsCards && dest._deckEnabled && isCardAcceptable(dest, card)) {
                    found = true;
                    break;
                }
            }
            if(found)
                return card;
        }

        return dd;
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef dragDeck, int srcCardIndex)
    {
        // Scans from the top of the dragged run down to srcCardIndex and returns the first card
        // index the destination accepts, or -1.
        for (int j = dragDeck._cards.size() - 1; j >= srcCardIndex; j--) {
            try {
                SolitaireCardRef dragCard = dragDeck._cards.get(j);
                boolean canMove = dstDeck.isCardAcceptable(dragCard);
                if ( canMove) {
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
        if (CARDS_COUNT==homeDecks[0]._cards.size()+homeDecks[1]._cards.size()+homeDecks[2]._cards.size()+homeDecks[3]._cards.size())
            return true;
        return false;
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef dstDeck, SolitaireCardRef srcCard)
    {
        SolitaireCardRef dd = dstDeck.getTopCard();
        int srcValue = srcCard._value;
        int srcSuit = srcCard._suit;
        int destValue = dd!=null? dd._value : -1;
        // With an empty destination the source suit is used, so the suit map lookup stays in
        // range.
        int destSuit = dd!=null? dd._suit: srcSuit;

        boolean bCanMove2Home = false;

        if(dstDeck._deckType == 2) {
            if(srcCard != srcCard._deckRef.getTopCard())
                return false;
            if(dd==null) {
                bCanMove2Home = (srcValue == 0);
            } else {
                if (srcSuit != destSuit) return false;
                bCanMove2Home = (srcValue == (destValue + 1));
            }
            return bCanMove2Home;
        }

        if(dd==null && dstDeck._deckType == 3) {
            bCanMove2Home=(srcValue == VALUES_COUNT-1);
        } else if(dstDeck._deckType == 4) {
            return dd==null && srcCard == srcCard._deckRef.getTopCard();
        } else if(destValue != (srcValue+1) || !dd._isFacedUp ) {
            return false;
        } else {
            bCanMove2Home = suitMap[srcSuit][destSuit];
        }

        return bCanMove2Home;
    }

    @Override
    public int tryCardToHome(SolitaireCardRef dd) {
        for(int i=0;i<HOME_DECKS;i++) {
            boolean bCanMove2Home = isCardAcceptable(homeDecks[i], dd);
            if (bCanMove2Home) {
                dd.setCardState(0);
                moveCardToHome(homeDecks[i], dd);
                return 1;
            }
        }
        return 0;
    }

}
