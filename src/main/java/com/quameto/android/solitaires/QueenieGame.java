/*
 * Sets up and runs a solitaire with a stock, a row of seven tableau decks and four home decks
 * built up by suit from value 0. In the tableau, a card goes on a face-up card one value higher
 * when suitMap pairs their suits, and an empty tableau deck takes only the highest value. The deal
 * gives deck k exactly k+1 face-up cards, and each stock click adds one card to every tableau
 * deck. tryCardToHome holds a card back from home until two suitMap-related home piles have
 * reached one below its value.
 */
package com.quameto.android.solitaires;

public class QueenieGame extends CardGameActivity {
	public QueenieGame(){
		// suitMap[a][b] is true when suit a may be placed on suit b in the tableau. The table is
		// symmetric and never pairs a suit with itself, so each suit has exactly two partners:
		// suit 0 with 1 and 2, and suit 1 with 0 and 3.
		suitMap = new boolean[][]{
			{false, true, true, false},
			{true, false, false, true},
			{true, false, false, true},
			{false, true, true, false}
		};

		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
	}
	
	@Override
	public void  onCreateDecks(){
		//create decks
		int decksOffsetX = screenWidth - cardWidth * DEALT_DECKS ;
		// The width left after seven cards is divided into DEALT_DECKS + 1 equal gaps.
		DECKS_GAP_X = decksOffsetX / (DEALT_DECKS + 1);
		DECKS_GAP_Y = (int) (5 * kY);
	
		int[] baseCoords = new int[2];
		int gap = cardWidth + DECKS_GAP_X;
		int gapY = cardHeight + DECKS_GAP_Y;

		baseCoords[0] = DECKS_GAP_X;
		baseCoords[1] = DECKS_GAP_Y;
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		// stockpile base area
		baseDeck = new SolitaireDeckRef(baseCoords[0], baseCoords[1], D.BASE_DECK, this);
		baseDeck.setDeckDirections(0.2f, 0.0f, 0.0f, 0.0f);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);
		// a deck to open cards from baseDeck
		openedBaseDeck = new SolitaireDeckRef(baseCoords[0], baseCoords[1], D.IMPR_BASE_DECK, this);
		openedBaseDeck.setDeckDirections(0.0f, 0.0f, 0.2f, 0.0f);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);
		// home deck
		SolitaireDeckRef ref;
		// Home decks are placed right to left starting at column 6, so homeDecks[0] sits in column
		// 6 and homeDecks[3] in column 3.
		baseCoords[0] = DECKS_GAP_X + 6 * gap;
		for (int i = 0; i < homeDecks.length; i++){
			ref = new SolitaireDeckRef(baseCoords[0], baseCoords[1], D.HOME_DECK, this);
			ref.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
			ref.setDeckAttribute(D.CORNERED_DECK);
			ref._deckEnabled = true;
			ref._dragEnabled = true;
			ref._acceptsCards = true;
			ref._autoHomeEnabled = false;
			ref.allowLeftHanded();
			homeDecks[i] = ref;
			baseCoords[0] -= gap;
		}
		// The home decks are added in reverse, so allDecks lists them left to right.
		for (int i = 0; i < homeDecks.length; i++){
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}

		int startX;
		int incrementval = -1;
		
		// For left-handed play, the row starts at screenWidth - gap, mirroring DECKS_GAP_X from
		// the right edge, and steps leftward, so dealtDecks[0] becomes the rightmost deck.
		if (!_isLeftHanded) {
			startX = DECKS_GAP_X;
			incrementval = 1;
		} else {
			startX = screenWidth - gap; 
		}
		
		baseCoords[0] = startX;
		
		// The tableau row starts one card height plus three vertical gaps from the top, below the
		// stock and home row.
		baseCoords[1] = gapY + DECKS_GAP_Y*2;
		for (int i = 0; i < DEALT_DECKS; i++){
			ref = new SolitaireDeckRef(baseCoords[0], baseCoords[1], D.DEALT_DECK, this);
			ref.setDeckAttribute(D.CORNERED_DECK);
			ref.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);		
			ref._deckEnabled = true;
			ref._dragEnabled = true;
			ref._acceptsCards = true;
			ref._autoHomeEnabled = true;
			ref.allowLeftHanded();
			allDecks.add(ref);
			dealtDecks[i] = ref;
			baseCoords[0] += incrementval * gap;
		}
	}
	
	@Override
	public SolitaireCardRef dealCardsToDecks() {
		SolitaireCardRef ref = null;
		// Pass i deals to decks 6 down to i, so deck k receives k+1 cards (1 to 7, 28 in all). The
		// returned card is the last one dealt, which lands on deck 6.
		for (int i = 0; i < DEALT_DECKS; i++){
			for (int j = 0; j < DEALT_DECKS - i; j++){
				ref = baseDeck.getTopCard();
				baseDeck.moveCard(ref, dealtDecks[DEALT_DECKS - j - 1], false);
				ref.setFacedUp(true, false);
			}
		}
		return ref;
	}
	
	/**
	 * Sends the card to the first home deck that accepts it and then runs automatic homing. If no
	 * home deck accepts it, nothing happens.
	 */
	@Override
	public void onCardDoubleClick(SolitaireCardRef ref) {
		for (int i = 0; i < HOME_DECKS; i++){
		 	if (isCardAcceptable(homeDecks[i], ref)){
		 		moveCardToHome(homeDecks[i], ref);
		 		autoHomeMove();
		 		return;
		 	}
		}
	}

	/**
	 * Deals one stock card face up to each tableau deck starting at index 0, stopping when the
	 * stock runs out. The move is finalised even when the stock was already empty.
	 */
	@Override
	public void onBaseClick(SolitaireDeckRef deck) {
		SolitaireCardRef ref;
		for (int i = 0; i < DEALT_DECKS; i++){
			ref = baseDeck.getTopCard();
			if (ref == null)
				break;
			baseDeck.moveCard(ref, dealtDecks[i]);
			ref.setFacedUp(true);
		}
		finaliseMove(true);
	}
	
	/**
	 * For a tableau deck, returns the lowest card, from the bottom up, that some other enabled,
	 * card-accepting deck would take, with the top card as the fallback. Other decks return the
	 * touched card.
	 */
	@Override	
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef ref){
		SolitaireDeckRef deck = ref._deckRef;
		if (deck._deckType != D.DEALT_DECK)
			return ref;
		int d = deck._cards.size();
		for (int i = 0; i < d; i++){		
			ref = deck._cards.get(i);
			if (d == i + 1)
				return ref;	
			for (SolitaireDeckRef deckRef : _allDecks) {
				if (deckRef == deck)
					continue;
				if (deckRef._acceptsCards && deckRef._deckEnabled) {
					if (isCardAcceptable(deckRef, ref))
						return ref;
				}
			}
		}
		return ref;
	}
	
	/**
	 * Scans down from the top card to startIndex and returns the highest index dst accepts. It
	 * returns -1 when no card matches or when the scan throws, after a report is collected.
	 */
	@Override	
	public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src, int startIndex){
		try
		{
			for (int i = src._cards.size() - 1; i >= startIndex; i--){
				if (dst.isCardAcceptable(src._cards.get(i))){
					return i;
				}
			}
		}
		catch (Throwable t)
		{
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + src + ", dst:" + dst);
		}
		return -1;
	}	

	@Override
	public boolean isGameFinished(){
		return CARDS_COUNT == 	homeDecks[0]._cards.size() +
								homeDecks[1]._cards.size() +
								homeDecks[2]._cards.size() +
								homeDecks[3]._cards.size();
	}

	/**
	 * On a home deck, the card must be the top card of its own deck: an empty home takes value 0,
	 * and after that only the same suit one higher. An empty tableau deck takes only value
	 * VALUES_COUNT - 1. Otherwise the top card must be face up and one higher, with suitMap
	 * allowing the pair; for example, a 5 of suit 0 fits on a face-up 6 of suit 1 or 2.
	 */
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card) {
		SolitaireCardRef topCard = deck.getTopCard();
		int val1 = card._value;
		int val2;
		if (topCard != null)
			val2 =  topCard._value;
		else 
			val2 = -1;
	
		int suit1 = card._suit;
		int suit2;
		if (topCard != null)
			suit2 = topCard._suit;
		else
			suit2 = suit1;
		
		// home deck
		if (deck._deckType == D.HOME_DECK){
			if (card != card._deckRef.getTopCard())
				return false;
			if (topCard == null)
				return val1 == 0;
			else{
				if (suit1 != suit2)
					return false;
				else
					return val2 + 1 == val1;
			}
		}
		// empty dealt deck
		else if (topCard == null && deck._deckType == D.DEALT_DECK)
			return val1 == VALUES_COUNT -1;
		else if (val2 == val1 + 1 && topCard._isFacedUp)					
			return (suitMap[suit1][suit2]);
		else
			return false;
	}
	
	/**
	 * Returns 1 after moving the card to the first home deck that accepts it and qualifies, or 0
	 * when none does. A value-0 card goes home at once. A higher card needs two other home decks
	 * topped by suitMap-related suits at value - 1 or more; for example, a 3 of suit 0 waits until
	 * the home tops of suits 1 and 2 are both at least 2.
	 */
	@Override
	public int tryCardToHome(SolitaireCardRef ref) {
		for (int i = 0; i < HOME_DECKS; i++){
		 	if (isCardAcceptable(homeDecks[i], ref)){
		 		int value = ref._value;
		 		if (value > 0){
			 		// moves home only if two suitMap-related home decks have reached value - 1
			 		int matchedCount = 0;
			 		for (int j = 0; j < HOME_DECKS && matchedCount < 2; j++){
			 			if (j == i)
			 				continue;
			 			SolitaireCardRef ref1 = homeDecks[j].getTopCard();
			 			if (ref1 != null && suitMap[ref._suit][ref1._suit] && value -1 <= ref1._value)
			 				matchedCount++;
			 		}
			 		// With too few partners, the loop tries the next home deck instead of moving
			 		// the card.
			 		if (matchedCount < 2)
			 			continue;
		 		}
		 		ref.setCardState(0);
		 		moveCardToHome(homeDecks[i],ref);
		 		return 1;
		 	}
		}
		return 0;
	}
}
