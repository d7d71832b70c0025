package com.quameto.android.solitaires;

/**
 * Puzzle with fifteen playground decks and no home decks; won when every deck is empty or holds
 * four cards of one value.
 */
public class FifteenPuzzleGame extends CardGameActivity {

	public FifteenPuzzleGame() {
		super();
		DEALT_DECKS = 15;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;

		_isBackPresent = false;
	}
	
	/*
	 * This method will create the decks
	 */	
	@Override
	public void onCreateDecks(){
		// Sizes the gaps for the eight-column first row, with nine gaps.
		DECKS_GAP_X = ((screenWidth -(8*cardWidth))/9);
		DECKS_GAP_Y = (int) (5*kY);

		int dx = DECKS_GAP_X + cardWidth;
		int dy = DECKS_GAP_Y + cardHeight;
		
		int sx = DECKS_GAP_X;
		// first row sits at the very top of the screen
		int sy = 2;
		
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];		
		
		// deck types: 0 - base, 1 - opened cards, 3 - playground
		baseDeck = new SolitaireDeckRef(sx, 2 * dy, D.BASE_DECK, this);
		baseDeck.setDeckDirections(0.10f, 0.0f, 0.0f, 0.0f);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;

		openedBaseDeck = new SolitaireDeckRef(sx, 2 * dy, D.IMPR_BASE_DECK, this);
		openedBaseDeck.setDeckDirections(0.0f, 0.0f, 0.10f, 0.0f);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck._autoHomeEnabled = false;

		for (int i=0; i<8; i++){
			SolitaireDeckRef deck = new SolitaireDeckRef(sx, sy, D.DEALT_DECK, this);
			deck.setDeckAttribute(17);
			deck.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;		
			deck._autoHomeEnabled = false;
			allDecks.add(deck);
			dealtDecks[i] = deck;
			sx += dx;
		}

		// The second row of seven decks is shifted half a column right to centre it under the
		// first.
		sx = DECKS_GAP_X + dx/2;
		sy = DECKS_GAP_Y + dy;
		// In portrait the second row drops lower; in landscape the drop is capped at twice the
		// card height so it still fits.
		if (screenHeight > screenWidth){
			sy += (int)(105*kY);
		} else {
			sy = Math.min(sy + (int)(42*kY), 2 * cardHeight);
		}
		
		for (int i=8; i<DEALT_DECKS; i++){
			SolitaireDeckRef deck = new SolitaireDeckRef(sx, sy, D.DEALT_DECK, this);
			deck.setDeckAttribute(17);
			deck.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			allDecks.add(deck);
			dealtDecks[i] = deck;		
			sx += dx;
		}
	}		
	
	/*
	 * This method will deal the cards from the base to all the other decks
	 */
	@Override
	public SolitaireCardRef dealCardsToDecks(){
		SolitaireCardRef card = null;
		// Four cards go to each deck except decks 3 and 4, which start empty: 13 decks times 4 is
		// all 52 cards.
		for (int i=0; i<4; i++){
			for (int j=0; j<DEALT_DECKS; j++){
				if (j == 3 || j == 4) continue;
				card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[j], false);
			}
		}
		return card;
	}
	
	/**
	 * Discards the remaining base cards once dealing is finished
	 */
	@Override
	public void afterDealCardsFinished(){
		wasteCardsAndUpdateDecksSelections();
	}
	
	/**
	 * Return index of the top card in src deck if it can be moved 
	 * to destination deck 
	 * @param dst SolitaireDeckRef
	 * @param src SolitaireDeckRef
	 * @param startIndex start index, used only for error reporting 
	 * @return index of the top card in src deck or -1
	 */
	@Override
	public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src, int startIndex){
		// Only the top card can move; an empty src makes get throw, which is reported and gives
		// -1.
		int i = src._cards.size() - 1;
		try {
			SolitaireCardRef card = src._cards.get(i);
			if (dst.isCardAcceptable(card)){
				return i;
			}
		} catch (Throwable ex) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + src + ", dst:" + dst);
		}
		return -1;
	}

	/**
	 * Method checks that game is successfully finished
	 * 
	 */
	@Override
	protected boolean isGameFinished(){
		for (int i=0; i< DEALT_DECKS; i++){
			int cCount = dealtDecks[i]._cards.size();
			// Any count other than 0 or 4 already means the puzzle is unsolved.
			if (cCount != 0 && cCount != 4){
				return false;
			}
			if (cCount != 0){
				SolitaireCardRef card0 = dealtDecks[i].getTopCard();
				// Compares the four cards pairwise from the top down; all must share one value.
				for (int j=3; j>0; j--){
					SolitaireCardRef card1 = dealtDecks[i]._cards.get(j - 1);
					if (card0._value != card1._value){
						return false;
					} else {
						card0 = card1;
					}
				}
			}
		}
		return true;
	}	
	
	/**
	 * Checks if moving card can be put on the destination deck 
	 * @param dstDeck SolitaireDeckRef
	 * @param movingCard SolitaireCardRef
	 * @return true if the deck is empty, or its top card has the same digit
	 * and the deck holds less than four cards.
	 */
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef dstDeck, SolitaireCardRef movingCard){
		SolitaireCardRef dependOnCard = dstDeck.getTopCard();
		int mVal = movingCard._value;
		int dVal = (dependOnCard != null)?dependOnCard._value:-1;
		// A deck takes any card when empty, else only the same value while it holds fewer than
		// four.
		return (dependOnCard == null)?true:((dVal == mVal && dstDeck._cards.size() < 4)?true:false);
	}
	
	/**
	 * Drops cards into deck, adding scores for the move
	 * @param overCard SolitaireCardRef
	 * 
	 */
	@Override
	public boolean dropCards(SolitaireCardRef overCard){
		// Every drop adds 2 points before the base drop logic runs, whatever its outcome.
		addScores(2);
		return super.dropCards(overCard);
	}	
}
