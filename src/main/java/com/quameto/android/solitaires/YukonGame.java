/*
 * Sets up a 52-card solitaire with seven dealt decks and four home decks, and supplies its rules
 * to CardGameActivity through overrides. The base and opened base decks are disabled and only feed
 * the deal. A dealt deck takes a king when empty, and otherwise a card one below a face-up top
 * whose suit pairs with it in suitMap. Home decks build up by suit from the ace. onGetBottomCard
 * picks which card of a dealt deck's face-up run is returned, and tryCardToHome holds back
 * non-aces until paired-suit home decks have caught up.
 */
package com.quameto.android.solitaires;

public class YukonGame extends CardGameActivity
{
	public YukonGame()
	{
		// suitMap[a][b] is true for the suit pairs that may stack on dealt decks and that count
		// toward auto-homing: suits 0 and 3 each pair with 1 and 2.
		suitMap = new boolean[][]
			{
			{false, true, true, false},
			{true, false, false, true},
			{true, false, false, true},
			{false, true, true, false},
			};
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = HOME_DECKS * VALUES_COUNT;		
		shouldRevertOnClick = true;
	}

	@Override
	public void onCreateDecks()
	{
		int x, y, dy, dx, count;
		// Seven equal columns: the base and opened base decks share column 0, and home decks fill
		// columns 6 down to 3 on the top row.
		DECKS_GAP_X = (screenWidth - cardWidth * 7)/(7 + 1);
		DECKS_GAP_Y = (int)(5 * kY);
		dx = DECKS_GAP_X + cardWidth;
		dy = DECKS_GAP_Y + cardHeight;
		x = DECKS_GAP_X;
		y = DECKS_GAP_Y;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		baseDeck = new SolitaireDeckRef(x, y, D.BASE_DECK, this);
		baseDeck.setDeckDirections(0.2f, 0, 0, 0);
		// Neither base deck is enabled or added to allDecks, so only their cards matter, and only
		// during the deal.
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;

		openedBaseDeck = new SolitaireDeckRef(x, y, D.IMPR_BASE_DECK, this);
		openedBaseDeck.setDeckDirections(0, 0, 0.2f, 0);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		x = DECKS_GAP_X + dx*6;
		y = DECKS_GAP_Y;
		for (count = 0; count < homeDecks.length; count++)
		{
			SolitaireDeckRef deckRef = new SolitaireDeckRef(x, y, D.HOME_DECK, this);
			deckRef.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
			deckRef.setDeckAttribute(D.CORNERED_DECK);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = true;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = false;
			deckRef.allowLeftHanded();
			homeDecks[count] = deckRef;
			x -= dx;
		}
		for (count = 0; count < homeDecks.length; count++)
			allDecks.add(homeDecks[homeDecks.length - 1 - count]);

		x = DECKS_GAP_X;
		// Left-handed play mirrors the row: decks start at the right edge and step left, and
		// dealtDecks[0] is still the deck that gets the fewest cards.
		if (_isLeftHanded)
		{
			x = screenWidth - dx;
		}
		int offset = (_isLeftHanded) ? -1 : 1;
		y = DECKS_GAP_Y * 2 + dy;	
		for (count = 0; count < DEALT_DECKS; count++)
		{
			SolitaireDeckRef deckRef = new SolitaireDeckRef(x, y, D.DEALT_DECK, this);
			deckRef.setDeckAttribute(D.CORNERED_DECK);
			deckRef.setDeckDirections(0.0f, 3.0f, 0, 14.0f);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = true;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = true;
			deckRef.allowLeftHanded();
			// Dealt decks go into allDecks in the same order as dealtDecks.
			allDecks.add(deckRef);
			dealtDecks[count] = deckRef;
			x += offset*dx;
		}
	}

	@Override
	public SolitaireCardRef dealCardsToDecks()
	{
		int x, y, count = 0;
		SolitaireCardRef card = null;

		// Round x deals to decks 6 down to x, so deck i gets i + 1 cards, 28 in all. The top card
		// of each deck is then turned face up.
		for (x = 0; x < DEALT_DECKS; x++)
		{
			for (y = 0; y < DEALT_DECKS - x; y++)
			{
				card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[DEALT_DECKS - y - 1], false);
			}
		}

		for (x = 0; x < DEALT_DECKS; x++)
			dealtDecks[x].getTopCard().setFacedUp(true, false);

		// Four rounds add one face-up card to each of decks 1 to 6, for 24 more and 52 in all.
		// Deck 0 ends with 1 card and deck 6 with 11, six of them face down. If the base deck
		// empties, the inner loop stops. The last card moved is returned.
		for (count = 0; count < 4; count++)
		{
			for (x = 1; x < DEALT_DECKS; x++)
			{
				if (baseDeck._cards.size() >= 1)
				{
					card = baseDeck.getTopCard();
					baseDeck.moveCard(card, dealtDecks[x], false);
					card.setFacedUp(true, false);
				}
				else
					break;
			}
		}

		return card;
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card)
	{
		for (int x = 0; x < HOME_DECKS; x++)
		{
			if (isCardAcceptable(homeDecks[x], card))
			{
				moveCardToHome(homeDecks[x], card);
				autoHomeMove();
				break;
			}
		}
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef cardRef)
	{
		// For any deck other than a dealt deck, the touched card itself is the bottom card.
		if (cardRef._deckRef._deckType != D.DEALT_DECK)
			return cardRef;

		SolitaireCardRef result = null;
		SolitaireDeckRef deck = cardRef._deckRef;
		
		int y = deck._cards.size() - 1;
		int firstFacedUpCard = -1;

		// Walks down from the top while cards are face up. This leaves firstFacedUpCard at the
		// lowest card of the face-up run on top.
		while (y >= 0 && deck._cards.get(y)._isFacedUp)
		{
			firstFacedUpCard = y;
			y--;
		}
		// the deck has no faced-up card
		if (firstFacedUpCard < 0)
			return null;

		// Working up from the bottom of that run, returns the first card that another enabled,
		// accepting deck accepts, or the top card if none does. The touched card's own position is
		// not used. Example: a face-up run of values 9, 8, 7 where only the 8 fits elsewhere
		// returns the 8.
		y = firstFacedUpCard;

		while (true)
		{
			result = deck._cards.get(y);

			if  (deck._cards.size() - 1 == y)
				return result;

			for (SolitaireDeckRef item : _allDecks)
			{
				if (item == deck)
					continue;
					
				if (item._acceptsCards && item._deckEnabled)
				{
					if (isCardAcceptable(item, result))
						return result;
				}
			}
			y++;
		}
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startIndex)
	{
		int x;

		try
		{
			// Returns the highest source index from startIndex up that the destination accepts, or
			// -1 when none fits or the scan threw and was reported.
			for (x = srcDeck._cards.size() - 1; x >= startIndex; x--)
			{
				if (dstDeck.isCardAcceptable(srcDeck._cards.get(x)))
					return x;
			}
		}
		catch (Throwable e)
		{
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + srcDeck + ", dst:" + dstDeck);
		}

		return -1;
	}

	@Override
	public boolean isGameFinished()
	{
		// Won when the four home decks together hold all 52 cards.
		return CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size();
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card)
	{
		SolitaireCardRef dstCard = deck.getTopCard();

		int srcValue = card._value;
		int dstValue = -1;
		int srcSuit = card._suit;
		int dstSuit = srcSuit;

		if (dstCard != null)
		{
			dstValue = dstCard._value;
			dstSuit = dstCard._suit;
		}

		if (deck._deckType == D.HOME_DECK)
		{
			// Only the top card of its own deck can go home, so a card from inside a run is
			// refused.
			if (card != card._deckRef.getTopCard())
				return false;

			if (dstCard == null)
				return srcValue == 0 ? true : false;

			if (srcSuit != dstSuit) 
				return false;

			// Same suit and one value higher, e.g. a top value of 4 accepts value 5.
			return (dstValue + 1 == srcValue);
		}
		else
		{
			// only a king goes onto an empty dealt deck
			if (dstCard == null && (deck._deckType == D.DEALT_DECK))
				return srcValue == 12 ? true : false;

			// The top card must be face up and one value higher, and suitMap must pair the suits.
			// For example, value 7 of suit 1 fits on a face-up value 8 of suit 0. On an empty
			// non-dealt deck dstValue is -1, which never equals srcValue + 1, so the && stops
			// before dstCard is read and false is returned.
			return ((dstValue == (srcValue + 1)) && (dstCard._isFacedUp) ? suitMap[srcSuit][dstSuit] : false);
		}

	}

	@Override
	public int tryCardToHome(SolitaireCardRef card)
	{
		int x, y;
		for (x = 0; x < HOME_DECKS; x++)
		{
			if (isCardAcceptable(homeDecks[x], card))
			{
				int value = card._value;
				// a non-ace goes home automatically only when two home decks of the other colour already hold at least value - 1
				if (value > 0)
				{
					// Counts other home decks whose top suit pairs with the card's suit in suitMap
					// and whose top value is at least value - 1, stopping at two. Example: value 5
					// of suit 0 needs home tops of suits 1 and 2, each at value 4 or more.
					int acceptedCounter = 0;

					for (y = 0; y < HOME_DECKS && acceptedCounter < 2; y++)
					{
						if (y != x)
						{
							SolitaireCardRef topCard = homeDecks[y].getTopCard();
							if (topCard != null && suitMap[card._suit][topCard._suit])
							{
								if (value - 1 <= topCard._value)
									acceptedCounter++;
							}
						}
					}
					// With too few, this home deck is skipped and the search moves to the next
					// one. If no home deck qualifies, 0 is returned.
					if (acceptedCounter < 2)
					{
						continue;
					}

				}
				// Aces skip the check. The card state is reset before the move, and 1 is returned.
				card.setCardState(0);
				moveCardToHome(homeDecks[x], card);
				return 1;
			}
		}

		return 0;
	}

}
