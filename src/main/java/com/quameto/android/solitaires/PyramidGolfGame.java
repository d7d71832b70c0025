/*
 * Sets up and runs a golf-style solitaire whose 28 tableau decks form a seven-row pyramid above a
 * stock and a single home deck. onCreateDecks lays out the decks. dealCardsToDecks puts one
 * face-up card on each pyramid deck and one on the home deck. wasteCardsAndUpdateDecksSelections
 * then lets a pyramid deck be dragged only when both decks overlapping it from the row below are
 * empty, and it reruns after the deal and after each undo. A card may go home from the stock at
 * any time, or when its value is one above or below the home top card, with the lowest and highest
 * values wrapping. The game ends when all cards are home.
 */
package com.quameto.android.solitaires;

/**
 * Represents the Pyramid Golf game
 */
public class PyramidGolfGame extends CardGameActivity {
	/**
	 * Number of pyramid rows. Row i (1-based) holds i decks, so the constructor derives 7 * 8 / 2
	 * = 28 dealt decks, and row i starts at index (i-1)*i/2.
	 */
	private final int				DEALT_DECKS_ROW = 7;
	/**
	 * Deck count of the widest row, used to size the horizontal gap and to bound the column loops.
	 */
	private final int				DEALT_DECKS_COLUMN = 7;
	
	public PyramidGolfGame(){
		// row i of the pyramid holds i decks
		DEALT_DECKS = DEALT_DECKS_ROW * (DEALT_DECKS_ROW + 1) / 2;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 1;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		_isClickAutoDrop = true;
		twistAnimationOnClick = true;
	}
	
	@Override
	public void  onCreateDecks(){
		//create decks
		int decksOffsetX = screenWidth - (cardWidth * DEALT_DECKS_COLUMN) ;
		// Spare width is split into DEALT_DECKS_COLUMN + 1 gaps, capped at a third of a card. For
		// example, screenWidth 1080 and cardWidth 120 leave 240, giving 30, which is under the cap
		// of 40.
		DECKS_GAP_X = decksOffsetX / (DEALT_DECKS_COLUMN + 1);
		if (DECKS_GAP_X > cardWidth / 3)
			DECKS_GAP_X = cardWidth / 3;
		
		float maxCenterHeight = screenHeight - kY * 60;
		// Each row sits one vertical gap below the previous one, so the gap is the free height
		// shared over seven rows, capped at half a card height so that rows always overlap.
		int heightPart = (int) ((maxCenterHeight - cardHeight) / (double) DEALT_DECKS_ROW);
		DECKS_GAP_Y= Math.min(heightPart, cardHeight / 2)	;	
	
		int[] baseCoords = new int[2];
		int gap = cardWidth + DECKS_GAP_X;

		baseCoords[0] = DECKS_GAP_X;
		baseCoords[1] = 1;
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		// stockpile base area
		baseDeck = new SolitaireDeckRef(baseCoords[0], baseCoords[1], D.BASE_DECK, this);
		baseDeck.setDeckDirections(0.1f, 0.0f, 0.0f, 0.0f);
		baseDeck.setDeckAttribute(16);		
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);
		// a deck to open cards from baseDeck
		openedBaseDeck = new SolitaireDeckRef(baseCoords[0], baseCoords[1], D.IMPR_BASE_DECK, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck._autoHomeEnabled = false;
		// home deck

		baseCoords[0] += gap;
		SolitaireDeckRef ref = new SolitaireDeckRef(baseCoords[0], baseCoords[1], D.HOME_DECK, this);
		ref.setDeckDirections(0.0f, 0.0f, 0.1f, 0.0f);
		ref.setDeckAttribute(D.CORNERED_DECK);		
		ref._deckEnabled = true;
		ref._dragEnabled = false;
		ref._acceptsCards = true;
		ref._autoHomeEnabled = false;
		ref.allowLeftHanded();
		allDecks.add(ref);
		homeDecks[0] = ref;
		
		for (int i = 1; i <= DEALT_DECKS_ROW; i++){
			// Because i never exceeds DEALT_DECKS_COLUMN, the j != i test ends row i after i decks
			// (j = 0..i-1).
			for (int j = 0; j < DEALT_DECKS_COLUMN && j != i; j++){
				// Centres row i on the screen. With screenWidth 1080, cardWidth 120 and gap 30,
				// row 1 gets x = 540 + 15 - 75 = 480, so its card spans 480 to 600 around the
				// middle, and each further row starts half a step further left.
				baseCoords[0] = (screenWidth / 2 + DECKS_GAP_X / 2) - (cardWidth + DECKS_GAP_X) / 2 * i +  (cardWidth + DECKS_GAP_X) * j;
				baseCoords[1] = DECKS_GAP_Y * i + DECKS_GAP_Y/3;

				ref = new SolitaireDeckRef(baseCoords[0], baseCoords[1], D.DEALT_DECK, this);		
				ref.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
				ref._deckEnabled = true;
				ref._dragEnabled = true;
				ref._acceptsCards = false;
				ref._autoHomeEnabled = false;
				allDecks.add(ref);
				// Flattened index; for example, row 3, column 1 maps to 3 + 1 = 4.
				dealtDecks[(i-1)*i/2 + j] = ref;
			}
		}
	}
	
	@Override
	public SolitaireCardRef dealCardsToDecks() {
		SolitaireCardRef ref = null;
		// Deals one face-up card to each pyramid deck in index order, top row first. Indices above
		// 20 are the seven decks of the bottom row, which are set drag-enabled.
		for (int i = 0; i < DEALT_DECKS; i++){
			ref = baseDeck.getTopCard();
			ref.setFacedUp(true, false);
	
			baseDeck.moveCard(ref, dealtDecks[i], false);
			if (i > 20)
				dealtDecks[i]._dragEnabled = true;
			
		}
		// One more stock card starts the home pile, and that card is returned to the caller.
		ref = baseDeck.getTopCard();
		baseDeck.moveCard(ref, homeDecks[0], false);
		ref.setFacedUp(true, false);
		return ref;
	}
	
	@Override	
	public void afterDealCardsFinished()
	{
		// Applies the covering rule to the freshly dealt pyramid.
		wasteCardsAndUpdateDecksSelections();
	}
	
	/**
	 * Picks which card of a pyramid deck a touch grabs. Only the face-up run at the top is
	 * considered, and the method returns the first card of that run, from the bottom up, that some
	 * other enabled, card-accepting deck would take, falling back to the top card. Non-pyramid
	 * decks return the touched card; a pyramid deck whose top card is face down, or that is empty,
	 * gives null.
	 */
	@Override 
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef ref) {
		SolitaireDeckRef deck = ref._deckRef;
		if (deck._deckType != D.DEALT_DECK)
			return ref;
		int d = deck._cards.size() - 1;
		int j = -1;
		for (int i = d; i >= 0; i--){
			SolitaireCardRef curRef = deck._cards.get(i);
			if (curRef._isFacedUp)
				j = i;
			else
				break;
		}
		if (j < 0)
			return null;
		for (int i = j; i <= d; i++){		
			ref = deck._cards.get(i);
			if (d == i)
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
	 * Returns the lowest index from startIndex upward whose card dst accepts. It returns -1 when
	 * no card matches or when the scan throws, in which case a report with the deck state is
	 * collected first.
	 */
	@Override	
	public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src, int startIndex){
		int count = src._cards.size();
		try
		{
		for (int i = startIndex; i < count; i++){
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
	public boolean dropCards(SolitaireCardRef ref){
		// The finish check runs after every drop, whether or not any card moved.
		boolean moved = super.dropCards(ref);
		checkForFinishSilently(false);
		return moved;
	}
	
	@Override	
	public boolean loadUndo(){
		// Drag flags are recomputed from the restored card counts once the undo has been applied.
		boolean result = super.loadUndo();
		wasteCardsAndUpdateDecksSelections();
		return result;
	}
	
	/**
	 * Enables dragging of a pyramid deck in rows 1 to 6 only when both decks below it that overlap
	 * it are empty; the bottom row's flags are left as they are.
	 */
	@Override
	public void wasteCardsAndUpdateDecksSelections() {
		int emptyCount = 0;
		
		// update enabled decks
		for (int i = 1; i <= DEALT_DECKS_ROW - 1; i++){
			for (int j = 0; j < DEALT_DECKS_COLUMN - 1 && j != i; j++){
				SolitaireDeckRef deck = dealtDecks[(i-1)*i/2 + j];
				emptyCount = 0;
				// Row i+1 starts at index (i-1)*i/2 + i, and the overlapping decks are its columns
				// j and j+1. For example, apex deck 0 is covered by decks 1 and 2, and deck 4 (row
				// 3, column 1) by decks 7 and 8.
				if (dealtDecks[(i-1)*i/2 + j + i]._cards.size() == 0)
						emptyCount++;
				if (dealtDecks[(i-1)*i/2 + j + i + 1]._cards.size() == 0)
						emptyCount++;
				deck._dragEnabled = emptyCount == 2;
			}
		}
		super.wasteCardsAndUpdateDecksSelections();
	}

	@Override
	protected boolean isGameFinished(){
		return homeDecks[0]._cards.size() == CARDS_COUNT;
	}
	
	/**
	 * Reports no moves only once the stock is empty. It then looks for a drag-enabled, non-empty
	 * pyramid deck whose own isCardAcceptable accepts the home deck's top card, and stops at the
	 * first such deck.
	 */
	@Override
	public boolean checkForNoMoves(){
		if (baseDeck._cards.size() != 0)
			return false;
		boolean moveAvailable = false;
		SolitaireCardRef ref = homeDecks[0].getTopCard();
		SolitaireDeckRef deck;
		for (int i = 0; i < DEALT_DECKS; i++){
			deck = dealtDecks[i];
			if (deck._dragEnabled
					&& deck.getTopCard() != null
					&& dealtDecks[i].isCardAcceptable(ref)){
				moveAvailable = true;
				break;
			}
		}
		return !moveAvailable;
	}
	
	/**
	 * Any card coming from the stock is accepted. Otherwise the card's value must be one above or
	 * below the deck's top value, or the pair must be 0 and VALUES_COUNT - 1, which wrap. An empty
	 * deck accepts any card.
	 */
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card){
		SolitaireCardRef topCard = deck.getTopCard();
		int val1 = card._value;
		int val2;
		if (topCard != null)
			val2 = topCard._value;
		else 
			val2 = -1;
	
		// by base
		if (card._deckRef._deckType == D.BASE_DECK)
		 return true;
		else if (val2 == val1 + 1 || val2 == val1 - 1)
			return true;
		else if (val2 == VALUES_COUNT - 1 && val1 == 0
			|| val2 == 0 && val1 == VALUES_COUNT - 1)
			return true;
		else
			return topCard == null;
	}	
	
	/**
	 * A double-click sends a pyramid card home when its deck is drag-enabled and home accepts it,
	 * finalising the move before the base handling runs. Anything else is treated as a single
	 * click, and the base handling is skipped.
	 */
	@Override
	public void onCardDoubleClick(SolitaireCardRef ref) {
		if(ref == null) return;
		SolitaireDeckRef deck = ref._deckRef;
		if(deck._deckType == D.DEALT_DECK &&
			isCardAcceptable(homeDecks[0], ref) && deck._dragEnabled) {
			deck.moveCard(ref, homeDecks[0]);
			homeDecks[0].lineUpCards();
			finaliseMove((byte)10, true);
		} else {
			onCardClick(ref);
			return;
		}
		super.onCardDoubleClick(ref);
	}

	/**
	 * A stock click moves the top stock card face up straight onto the home deck; an empty stock
	 * does nothing.
	 */
	@Override
	public void onBaseClick(SolitaireDeckRef deck) {
		SolitaireCardRef ref = deck.getTopCard();
		if (ref == null)
			return;
		deck.moveCard(ref, homeDecks[0]);
		ref.setFacedUp(true);
		homeDecks[0].lineUpCards();
		finaliseMove(false);
	}
	
	/**
	 * Moves the card home without checking acceptability and always reports one card moved.
	 */
	@Override
	int tryCardToHome(SolitaireCardRef ref){
		ref.setCardState(0);
		moveCardToHome(homeDecks[0], ref);
		return 1;
	}
	
	@Override
	public void autoHomeMove(boolean cancelOnAnimation){
		// Automatic moves start only after the apex deck, index 0, is empty.
		if (dealtDecks[0]._cards.size() != 0)
			return;
		// The flag is set before the animation check, so the early return while animating leaves
		// it set.
		_autoMoveInProgress = true;
		if (cancelOnAnimation && _canAnimate)
			return;
		
		// Works on the top card of the first deck in _allDecks. A face-down card is turned up
		// first, and while animating the method returns there.
		SolitaireCardRef ref = _allDecks[0].getTopCard();
		if (ref == null){
			_autoMoveInProgress = false;
			return;
		}
		else if (!ref._isFacedUp){
			faceUpCard(ref);
			if (_canAnimate)
				return;
		}
			
		if (tryCardToHome(ref) > 0)
			return;
		_autoMoveInProgress = false;
	}
}
