/*
 * Sets up a solitaire with one base deck, four home decks and eight dealt decks, and supplies its
 * rules to CardGameActivity through overrides. Cards from the base deck may be dropped on any
 * dealt deck. Home decks take an ace when empty and, once the base deck is empty, the next higher
 * card of the same suit. Double clicks and tryCardToHome send a card to the first home deck that
 * accepts it. dealCardsToDecks deals nothing and just returns the base deck's top card.
 */
package com.quameto.android.solitaires;

public class StrategyGame extends CardGameActivity
{
	public StrategyGame()
	{
		DEALT_DECKS = 8;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		// One deck: 4 * 13 = 52 cards.
		CARDS_COUNT = HOME_DECKS * VALUES_COUNT;
		
		_isBackPresent = false;
	}
	
	@Override
	public void onCreateDecks()
	{
		int x, y, dx, dy, count;

		// Splits the width left over by eight card columns into nine equal gaps. For example,
		// width 800 and card width 90 give (800 - 720) / 9 = 8 with integer division, so columns
		// are dx = 98 apart.
		DECKS_GAP_X = (screenWidth - cardWidth * 8)/(8 + 1);
		dx = DECKS_GAP_X + cardWidth;
		DECKS_GAP_Y = (int)(5 * kY);
		dy = DECKS_GAP_Y + cardHeight;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		x = DECKS_GAP_X;
		y = DECKS_GAP_Y;
		baseDeck = new SolitaireDeckRef(x, y, D.BASE_DECK, this);
		baseDeck.setDeckDirections(0, 0, 0.2f, 0);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = true;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		// The opened base deck sits on the base deck's spot, but it is disabled and never added to
		// allDecks.
		openedBaseDeck = new SolitaireDeckRef(x, y, D.IMPR_BASE_DECK, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		// Home decks are placed right to left from the rightmost column. The next loop adds them
		// to allDecks in reverse, so allDecks holds them left to right.
		x = screenWidth - dx;
		y = DECKS_GAP_Y;
		for (count = 0; count < homeDecks.length; count++)
		{
			SolitaireDeckRef deckRef = new SolitaireDeckRef(x, y, D.HOME_DECK, this);
			deckRef.setDeckDirections(0, 0, 0, 0);
			deckRef.setDeckAttribute(D.WRAPED_DECK);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = false;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = false;
			deckRef.allowLeftHanded();
			homeDecks[count] = deckRef;
			x -= dx;
		}
		for (count = 0; count < homeDecks.length; count++)
			allDecks.add(homeDecks[homeDecks.length - 1 - count]);

		// Dealt decks start one row below the home decks, again from the right, and go into
		// allDecks left to right like the home decks.
		x = screenWidth - dx;
		y = DECKS_GAP_Y * 2 + dy;	
		for (count = 0; count < DEALT_DECKS; count++)
		{
			SolitaireDeckRef deckRef = new SolitaireDeckRef(x, y, D.DEALT_DECK, this);
			deckRef.setDeckAttribute(D.CORNERED_DECK);
			deckRef.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = true;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = false;
			deckRef.allowLeftHanded();
			dealtDecks[count] = deckRef;
			x -= dx;
		}
		for (count = 0; count < dealtDecks.length; count++)
			allDecks.add(dealtDecks[dealtDecks.length - 1 - count]);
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
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startIndex)
	{
		int x;

		try
		{
			// Scans from the source's top card down to startIndex and returns the highest index
			// the destination accepts, so the shortest fitting run is chosen. It returns -1 when
			// no card fits, or when the scan threw and a report was collected.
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
	public boolean loadUndo()
	{
		boolean rv = super.loadUndo();

		// Refreshes deck selections after the restored state; the result of super is passed back
		// unchanged.
		wasteCardsAndUpdateDecksSelections();
		return rv;
	}

	@Override
	protected boolean isGameFinished()
	{
		// Won when the four home decks together hold all 52 cards.
		return CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size();
	}

	@Override
	public boolean checkForNoMoves()
	{
		// While the base deck still has cards no dead end is reported. After that, the loop stops
		// at the first non-empty dealt deck whose top card some home deck accepts.
		if (baseDeck._cards.size() != 0)
			return false;

		int moveCount = 0;
		int item = 0;

		while (item < DEALT_DECKS && moveCount == 0)
		{
			int itemHome = 0;
			while (itemHome < HOME_DECKS)
			{
				if (dealtDecks[item]._cards.size() != 0)
				{
					if (homeDecks[itemHome].isCardAcceptable(dealtDecks[item].getTopCard()))
					{
						moveCount++;
						break;
					}
				}
				itemHome++;
			}
			item++;
		}

		if (moveCount == 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card)
	{
		SolitaireCardRef dstCard = deck.getTopCard();
		int srcValue = card._value;
		int dstValue = -1;
		int srcSuit = card._suit;
		// On an empty home deck dstValue stays -1 and dstSuit equals the card's suit, so only
		// value 0 could match further down.
		int dstSuit = srcSuit;

		if (dstCard != null)
		{
			dstValue = dstCard._value;
			dstSuit = dstCard._suit;
		}

		int deckType = deck._deckType;

		// cards from the base deck can be placed on any dealt deck
		if (deckType == D.DEALT_DECK && card._deckRef._deckType == D.BASE_DECK)
		{
			return true;
		}

		if (deckType == D.HOME_DECK)
		{
			// An ace may start an empty home deck even while the base deck still has cards.
			if (dstCard == null && srcValue == 0)
				return true;

			// building on home decks is allowed only after the base deck is empty
			if (baseDeck._cards.size() != 0)
				return false;

			// Example: with the base deck empty, a home deck topped by value 4 of suit 2 accepts
			// value 5 of suit 2 and rejects value 5 of any other suit.
			if ((srcSuit == dstSuit) && (dstValue + 1 == srcValue))
				return true;
		}

		return false;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card)
	{
		int x;
		for (x = 0; x < HOME_DECKS; x++)
		{
			if (isCardAcceptable(homeDecks[x], card))
			{
				// The card state is reset before the move. The method returns 1 when a home deck
				// took the card and 0 otherwise.
				card.setCardState(0);
				moveCardToHome(homeDecks[x], card);
				return 1;
			}
		}

		return 0;
	}

	@Override
	public SolitaireCardRef dealCardsToDecks()
	{
		return baseDeck.getTopCard();
	}

}
