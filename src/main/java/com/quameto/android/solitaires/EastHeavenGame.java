package com.quameto.android.solitaires;

/**
 * Solitaire with seven playground decks and four home decks; the suitMap row and column are suit
 * indexes, and true marks the pairs that may be stacked on each other.
 */
public class EastHeavenGame extends CardGameActivity {

	public EastHeavenGame() {
		super();
		suitMap = 
			new boolean[][] {
				{ false, true, true, false },
				{ true, false, false, true },
				{ true, false, false, true },
				{ false, true, true, false }
			};
		
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
	}
	
	/*
	 * This method will create the decks
	 */	
	@Override
	public void onCreateDecks(){
		// Seven card widths with eight equal gaps: one gap before each column and one after the
		// last.
		DECKS_GAP_X = ((screenWidth -(7*cardWidth))/8);
		DECKS_GAP_Y = (int) (5*kY);

		int dx = DECKS_GAP_X + cardWidth;
		int dy = DECKS_GAP_Y + cardHeight;
		
		int sx = DECKS_GAP_X;
		int sy = DECKS_GAP_Y;
		
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];		
		
		// deck types: 0 - base, 1 - opened cards, 2 - home, 3 - playground
		baseDeck = new SolitaireDeckRef(sx, sy, D.BASE_DECK, this);
		baseDeck.setDeckDirections(0.20f, 0.0f, 0.0f, 0.0f);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		openedBaseDeck = new SolitaireDeckRef(sx, sy, D.IMPR_BASE_DECK, this);
		openedBaseDeck.setDeckDirections(0.0f, 0.0f, 0.20f, 0.0f);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck.allowLeftHanded();

		// Home decks fill the top row from the seventh column leftwards, so the base deck at
		// column one and the homes share that row.
		int startHomes = sx + dx * (DEALT_DECKS - 1);
		
		for (int i=0; i<homeDecks.length; i++){
			SolitaireDeckRef deck = new SolitaireDeckRef(startHomes, sy, D.HOME_DECK, this);
			deck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
			deck.setDeckAttribute(D.CORNERED_DECK);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;	
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			homeDecks[i] = deck;
			startHomes -= dx;
		}
		
		// allDecks receives the homes left to right, the reverse of homeDecks order.
		for (int i=0; i<homeDecks.length; i++){
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}
		
		// The playground row starts one card height plus two vertical gaps below the top row.
		sy += dy + DECKS_GAP_Y;
		for (int i=0; i<DEALT_DECKS; i++){
			SolitaireDeckRef deck = new SolitaireDeckRef(sx, sy, D.DEALT_DECK, this);
			deck.setDeckAttribute(D.CORNERED_DECK);
			deck.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			deck.allowLeftHanded();
			allDecks.add(deck);
			dealtDecks[i] = deck;		
			sx += dx;
		}
	}		
	
	@Override
	public SolitaireCardRef dealCardsToDecks(){
		SolitaireCardRef card = null;
		// Deals DEALT_DECKS/2 = 3 rounds of one card to each of the seven decks, 21 cards in all,
		// face down.
		for (int i=0; i<DEALT_DECKS/2; i++){
			for (int j=0; j<DEALT_DECKS; j++){
				card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[j], false);
			}
		}
		
		// Only the last dealt card of each deck is turned up; the returned card is the top of the
		// seventh deck.
		for (int j=0; j<DEALT_DECKS; j++){
			card = dealtDecks[j].getTopCard();
			card.setFacedUp(true, false);
		}		
		
		return card;
	}
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef card){
		// auto drop to home
		for (int j=0; j<HOME_DECKS; j++){
			if (isCardAcceptable(homeDecks[j], card)){
				moveCardToHome(homeDecks[j], card);
				autoHomeMove();
				break;
			}
		}
	}	
	
	@Override
	public void onBaseClick(SolitaireDeckRef base){
		// Each base click deals one face-up card to each playground deck in order, stopping early
		// when the base runs out.
		for (int i=0; i<DEALT_DECKS; i++){
			SolitaireCardRef card = baseDeck.getTopCard();
			if (card == null){
				break;
			}
			baseDeck.moveCard(card, dealtDecks[i]);
			card.setFacedUp(true);
		}		
		finaliseMove(true);
	}
	
	/**
	 *  Finds the card to start dragging from on a playground deck: follows the
	 *  chain of faced-up cards below the given card, then returns the first card
	 *  of that chain which can be dropped on another deck (or the top card).
	 */
	 @Override
	 public SolitaireCardRef onGetBottomCard(SolitaireCardRef bottomCard){
		SolitaireDeckRef src = bottomCard._deckRef;
		if (src._deckType != D.DEALT_DECK)
			return bottomCard;
		SolitaireCardRef card = bottomCard;

		
		int cCount = src._cards.size();
		if (cCount == 1)
			return bottomCard;
		
		SolitaireCardRef prev = null;
		// Walks from the top card down while each lower card is faced up, of a paired suit and one
		// value higher, so card ends at the deepest card of the movable chain.
		for (int i=cCount-1; i>=0; i--){
			if (i == 0){
				break;
			}
			prev = src._cards.get(i-1);
			// previous card continues the chain: faced up, paired suit and one value higher
			if (prev._isFacedUp && suitMap[card._suit][prev._suit] && (card._value == prev._value - 1)){
				card = prev;
			} else {
				break;
			}
		}

		int index = src._cards.indexOf(card);
		if (index < 0) {
			return null;
		}
		// Starting from the chain's deepest card, returns the first card some other enabled,
		// accepting deck can take; if none can, returns the top card.
		while (index++ < cCount){
			card = src._cards.get(index-1);
			if (index == cCount)
				return card;
			for (SolitaireDeckRef testDeck : _allDecks) {
				if (testDeck != src && testDeck._acceptsCards && testDeck._deckEnabled && isCardAcceptable(testDeck, card))
					return card;
			}
		}
		 
		return card;
	}	

	/**
	 * Return index of card in src deck starting which card can be moved 
	 * to destination deck 
	 * @param dst is deck where cards are dropped
	 * @param src is deck where card-to-move is 
	 * @param index is position where to stop the search
	 * @return index of acceptable card or -1
	 */
	@Override
	public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src, int index){
		
        int cCount = src._cards.size();
        
        // Searches from the top card downwards and stops at index, so the highest acceptable card
        // wins.
        for (int i=cCount-1; i>=index; i--){
        	try {
				SolitaireCardRef card = src._cards.get(i);
				if (dst.isCardAcceptable(card)){
					return i;
				}
			} catch (Throwable ex) {
				collectReportWithDecks("onGetDropIndex Failed. startIndex: " + index + ", src:" + src + ", dst:" + dst);
				return -1;
			}
        }
        return -1;
	}

	@Override
	public boolean isGameFinished(){
		// The game is won once all 52 cards sit on the four home decks.
		int cCount = homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size()+
			homeDecks[3]._cards.size();
		return (CARDS_COUNT == cCount);
	}	
	
	/**
	 * Checks if moving card can be put on the destination deck 
	 * @param dstDeck SolitaireDeckRef
	 * @param movingCard SolitaireCardRef
	 * @return true if the card is accepted. On playground decks the moving card
	 * must be of a paired suit and its digit less by one than the faced-up top card.
	 */
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef dstDeck, SolitaireCardRef movingCard){
		SolitaireCardRef dependOnCard = dstDeck.getTopCard();
		int mVal = movingCard._value;
		int dVal = (dependOnCard != null)?dependOnCard._value:-1;
		int mSuit = movingCard._suit;
		int dSuit = (dependOnCard != null)?dependOnCard._suit:mSuit;

		// home decks take only the top card of its deck, building up by suit from the ace
		if (dstDeck._deckType == D.HOME_DECK){
			// Home accepts only a card on top of its own deck: an ace (value 0) on an empty home,
			// otherwise the next value of the same suit.
			return (movingCard == movingCard._deckRef.getTopCard())
				&& ((dependOnCard == null)? mVal == 0: mSuit == dSuit && dVal + 1 == mVal);
		}

		// An empty playground deck takes only a king (value 12); otherwise the card must be one
		// lower than a faced-up top card of a paired suit.
		return (dependOnCard == null && dstDeck._deckType == D.DEALT_DECK)?
			mVal == 12:((dVal == mVal + 1) ? dependOnCard._isFacedUp && suitMap[mSuit][dSuit] : false);
	}	
	

	/*
	 * This method will find home for acceptable card
	 */
	@Override
	public int tryCardToHome(SolitaireCardRef selectedCard){
		for (int i=0; i<HOME_DECKS; i++){
			if (isCardAcceptable(homeDecks[i], selectedCard)){

				int value = selectedCard._value;
				// Cards above value 1 go home automatically only when both homes of paired suits
				// already hold at least value minus one, so lower cards of those suits stay
				// available for building.
				if (value > 1){
					int suit = selectedCard._suit;
					// count other home decks of the paired suits that have reached digit - 1
					int matchedCount = 0;
					// Stops counting once two paired homes match; HOME_DECKS/2 is that threshold.
					for (int j=0; j<HOME_DECKS && matchedCount < HOME_DECKS/2;j++){
						if (j != i){
							SolitaireCardRef card = homeDecks[j].getTopCard();
							if (card != null && suitMap[suit][card._suit] && value - 1 <= card._value){
								matchedCount++;
							}
						}
					}
					// Not enough paired homes have advanced, so the next home is tried; normally
					// this ends with 0 returned.
					if (matchedCount < HOME_DECKS/2){
						continue;
					}
				}

				selectedCard.setCardState(0);
				moveCardToHome(homeDecks[i], selectedCard);
				return 1;
			}
		}
		return 0;
	}	

	/**
	 * Check is movingCard dependent on dependOnCard and can be a chain
	 * @param movingCard
	 * @param dependOnCard
	 * @return true if movingCard is dependent on dependOnCard card and can be a chain
	 */
	@Override
	boolean isCardsinChain(SolitaireCardRef movingCard, SolitaireCardRef dependOnCard){
		return (suitMap[movingCard._suit][dependOnCard._suit]) 
		&& (movingCard._value == dependOnCard._value - 1 && dependOnCard._isFacedUp);
	}

		
}
