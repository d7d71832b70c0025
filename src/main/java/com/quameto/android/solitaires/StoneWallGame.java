/*
 * Rules and layout for a six-column solitaire with four home piles and a stock of 16 face-up
 * cards. The constructor fixes the counts and the suitMap pairing table; onCreateDecks places the
 * piles and dealCardsToDecks fills them. The move logic in isCardAcceptable, onGetBottomCard,
 * onGetDropIndex, tryCardToHome and isCardsinChain decides which cards may go where. Columns build
 * down by one in value on a suit that suitMap pairs with the card below, home piles build up by
 * suit from value 0, and the game ends when all 52 cards are home.
 */
package com.quameto.android.solitaires;

import androidx.annotation.NonNull;

public class StoneWallGame
extends CardGameActivity
{
	public StoneWallGame() {
		// suitMap[a][b] is true when suits a and b may alternate in a column; the table is
		// symmetric, and each suit pairs with exactly two others, e.g. suit 0 with 1 and 2.
		suitMap = new boolean[][]{
				{false, true,  true,  false},
				{true,  false, false, true },
				{true,  false, false, true },
				{false, true,  true,  false}
		};
		DEALT_DECKS = 6;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = SUITS_COUNT;
		CARDS_COUNT = SUITS_COUNT*VALUES_COUNT;
		shouldRevertOnClick = true;
	}

	@Override
	public void onCreateDecks()
	{
		// Seven card widths and eight equal gaps fill the screen width: at 800 wide with 100-wide
		// cards the gap is 12, and x, one column step, is 112.
		DECKS_GAP_X = (screenWidth - cardWidth*7)/8;
		DECKS_GAP_Y = (int)(5*kY);
		int x = DECKS_GAP_X + cardWidth;
		int y = DECKS_GAP_Y + cardHeight;
		
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		
		// ---- All Decks ----
		// base deck
		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, D.BASE_DECK, this);
		baseDeck.setDeckAttribute(16);
		baseDeck.setDeckDirections(0, 0, 0, 0);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);
		// opened base deck
		openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, D.IMPR_BASE_DECK, this);
		openedBaseDeck.setDeckDirections(0, 14, 0, 14);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck._autoHomeEnabled = true;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);
		// home decks, placed from right to left
		int homeX = DECKS_GAP_X + x*6;
		for (int i = 0; i < homeDecks.length; i++) {
			SolitaireDeckRef deck = new SolitaireDeckRef(homeX, DECKS_GAP_Y, D.HOME_DECK, this);
			deck.setDeckDirections(0, 0, 0, 0);
			deck.setDeckAttribute(D.CORNERED_DECK);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			homeDecks[i] = deck;
			homeX -= x;
		}
		// Registered in reverse, so allDecks lists the home decks from left to right.
		for (int i = 0; i < homeDecks.length; i++) {
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}
		// ---- All Decks ----
		x = DECKS_GAP_X + x;
		for (int i = 0; i < dealtDecks.length; i++) {
			SolitaireDeckRef deck = new SolitaireDeckRef(x, DECKS_GAP_Y*2 + y, D.DEALT_DECK, this);
			deck.setDeckAttribute(D.CORNERED_DECK);
			deck.setDeckDirections(0, 3, 0, 14);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			deck.allowLeftHanded();
			allDecks.add(deck);
			dealtDecks[i] = deck;
			x += DECKS_GAP_X + cardWidth;
		}
	}
	
	@Override
	public SolitaireCardRef dealCardsToDecks()
	{
		SolitaireCardRef lastCard = null;
		// Six rounds across six columns place 36 cards; rounds 1, 3 and 5 turn their card face up,
		// so each column alternates face-down and face-up, ending face-up.
		for (int i = 0; i < 6; i++) {
			for (int j=0; j< DEALT_DECKS; j++) {
				SolitaireCardRef card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[j], false);
				if (i == 1 || i == 3 || i == 5) {
					dealtDecks[j].getTopCard().setFacedUp(true, false);
				}
				lastCard = card;
			}
		}
		// The remaining 16 cards (52 minus 36) go face up to the opened base deck; the last one
		// moved is returned.
		for (int i = 0; i < 16; i++) {
			lastCard = baseDeck.getTopCard();
			lastCard.setFacedUp(true, false);
			baseDeck.moveCard(lastCard, openedBaseDeck, false);
		}
		return lastCard;
	}
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef cardRef)
	{
		if (cardRef._deckRef._deckType == D.IMPR_BASE_DECK) {
			// A pile of 0 or 1 cards is left as it is.
			if (openedBaseDeck._cards.size() < 2)
				return;
			// Moves the card at index 0 onto the same pile once for each card but one.
			for (int i = 0; i < openedBaseDeck._cards.size()-1; i++)
				openedBaseDeck.moveCard(0, openedBaseDeck);
			openedBaseDeck.lineUpCards();
			finaliseMove(true);
			super.onCardDoubleClick(cardRef);
		} else {
			// Any other card goes to the first home deck that accepts it, and autoHomeMove then
			// runs.
			for (int i = 0; i < HOME_DECKS; i++) {
				if (isCardAcceptable(homeDecks[i], cardRef))
				{
					moveCardToHome(homeDecks[i], cardRef);
					autoHomeMove();
					break;
				}
			}
		}
	}
	
	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef topCardRef)
	{
		SolitaireDeckRef deckRef = topCardRef._deckRef;
		if (deckRef._deckType != D.DEALT_DECK)
			return topCardRef;

		int deckSize = deckRef._cards.size();
		if (deckSize == 1)
			return topCardRef;

		SolitaireCardRef bottomCard = topCardRef;
		// Walks down from the top while the card beneath is face up, one higher and of a paired
		// suit; e.g. with values 6, 5, 4 from below and the 6 not paired with the 5, the run
		// starts at the 5.
		for (int i = deckSize-1; i >= 0; i--) {
			if (i == 0) break;
			SolitaireCardRef tempCard = deckRef._cards.get(i-1);
			if (tempCard._isFacedUp &&
					suitMap[bottomCard._suit][tempCard._suit] &&
					bottomCard._value == tempCard._value-1) 
				bottomCard = tempCard;
			else
				break;
		}
		int startIndex = deckRef._cards.indexOf(bottomCard);
		// null when the run's start card is not found in the deck.
		if (startIndex < 0)
			return null;
		// Scans from the run's start toward the top and returns the first card that some other
		// enabled, accepting deck would take; if none would, the top card is returned.
		for (int i = startIndex; ; i++) {
			SolitaireCardRef card = deckRef._cards.get(i);
			if (deckSize == i+1) {
				bottomCard = card;
				break;
			}
			for (SolitaireDeckRef dstDeck : _allDecks) {
				if (dstDeck == deckRef)
					continue;
				if (dstDeck._acceptsCards && dstDeck._deckEnabled) {
					if (isCardAcceptable(dstDeck, card)) {
						bottomCard = card;
						return bottomCard;
					}
				}
			}
		}
		return bottomCard;
	}

	@Override
	public int onGetDropIndex(@NonNull SolitaireDeckRef dstDeck, @NonNull SolitaireDeckRef srcDeck, int startIndex)
	{
		int size = srcDeck._cards.size();
		try {
			// Returns the first index from startIndex whose card dstDeck accepts, or -1 if none
			// does or the check throws.
			for (int i = startIndex; i < size; i++) {
				if (dstDeck.isCardAcceptable(srcDeck._cards.get(i)))
					return i;
			}
		} catch (Throwable t) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + srcDeck + ", dst:" + dstDeck);
		}
		return -1;
	}

	@Override
	public boolean isGameFinished()
	{
		// Finished when the four home decks together hold every card.
		return CARDS_COUNT == homeDecks[0]._cards.size() +
				homeDecks[1]._cards.size() +
				homeDecks[2]._cards.size() +
				homeDecks[3]._cards.size();
	}

	// Check if card can be dropped onto the deck
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef dropDeck, SolitaireCardRef cardToDrop)
	{
		SolitaireCardRef topCard = dropDeck.getTopCard();
		int cv = cardToDrop._value;
		int tv = topCard != null ? topCard._value : -1;
		int cs = cardToDrop._suit;
		int ts = topCard != null ? topCard._suit : cs;

		if (dropDeck._deckType == D.HOME_DECK) {
			// Only a deck's top card may go home; an empty home deck takes value 0, otherwise the
			// card must be the same suit and one higher.
			if (cardToDrop != cardToDrop._deckRef.getTopCard())
				return false;
			if (topCard == null)
				return cv == 0;
			if (cs != ts)
				return false;
			return tv+1 == cv;
		}

		// Any card may start an empty column.
		if (topCard == null && dropDeck._deckType == D.DEALT_DECK)
			return true;

		// Otherwise the target's top card must be face up, one higher, and of a paired suit; with
		// no top card tv is -1, which fails for values 0 and up.
		if (tv == cv+1 && topCard._isFacedUp) {
			return suitMap[cs][ts];
		}

		return false;
	}
	
	@Override
	public int tryCardToHome(SolitaireCardRef cardRef)
	{
		for (int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], cardRef))
			{
				// require two other home decks topped by suitMap-paired cards of value at least cv-1
				int cv = cardRef._value;
				// Values 0 and 1 go home at once; a value-5 card needs two other home decks topped
				// by paired suits at value 4 or more, otherwise the next home deck is tried.
				if (cv > 1)
				{
					boolean haveCardsInOtherDecks = false;
					int cardsInOtherDecksCount = 0;
					// Counting stops as soon as two qualifying home decks are found.
					for (int j = 0; j < HOME_DECKS && cardsInOtherDecksCount < 2; j++) {
						if (j == i) continue;
						SolitaireCardRef tempCardRef = homeDecks[j].getTopCard(); 
						if (tempCardRef != null && 
								(suitMap[cardRef._suit][tempCardRef._suit]) && cv-1 <= tempCardRef._value)
							cardsInOtherDecksCount++;
						if (cardsInOtherDecksCount == 2)
							haveCardsInOtherDecks = true;
					}
					if (!haveCardsInOtherDecks)
						continue;
				}
				cardRef.setCardState(0);
				moveCardToHome(homeDecks[i], cardRef);
				// Returns 1 after a move, 0 when no home deck takes the card.
				return 1;
			}
		}
		return 0;
	}
	
	@Override
	boolean isCardsinChain(SolitaireCardRef card, SolitaireCardRef below)
	{
		boolean isInChain = false;
		// True when card may sit on below in a column: paired suits, one lower in value, and below
		// face up.
		if (suitMap[card._suit][below._suit] &&
			card._value == below._value-1 && below._isFacedUp)
			isInChain = true;
	    return isInChain;
	}
}
