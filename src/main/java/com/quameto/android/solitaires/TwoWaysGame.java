/*
 * Sets up a two-deck solitaire of 104 cards with a base deck, an opened base deck, five home decks
 * and five dealt decks, and supplies its rules to CardGameActivity through overrides. All cards
 * are first built into the opened base deck. The deal then takes 45 cards from the base deck into
 * the dealt and home decks, and clicking the base deck turns its top card onto the opened base
 * deck. Every deck uses one rule: any card on an empty deck, or else a card one value above or
 * below the top, with ace and king wrapping and suit ignored.
 */
package com.quameto.android.solitaires;

public class TwoWaysGame extends CardGameActivity
{

	public TwoWaysGame()
	{
		DEALT_DECKS = 5;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 5;
		// Two full decks: 2 * 4 * 13 = 104 cards.
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT * 2;		
		shouldRevertOnClick = true;
	}
	
	@Override
	public void onCreateDecks()
	{
		int x, y, dx, dy, count;

		// The grid has seven columns. The base deck and the opened base deck sit in column 0 on
		// rows one and two. Home decks fill columns 6 down to 2 on row one, and dealt decks fill
		// columns 6 down to 2 on row two.
		DECKS_GAP_X = (screenWidth - cardWidth * 7)/(7 + 1);
		DECKS_GAP_Y = (int)(5 * kY);
		x = DECKS_GAP_X;
		y = DECKS_GAP_Y;
		dx = DECKS_GAP_X + cardWidth;
		dy = DECKS_GAP_Y + cardHeight;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, D.BASE_DECK, this);
		baseDeck.setDeckAttribute(16);
		baseDeck.setDeckDirections(0.2f, 0, 0, 0);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		x = DECKS_GAP_X + 6*dx;
		y = DECKS_GAP_Y;
		for (count = 0; count < homeDecks.length; count++)
		{
			SolitaireDeckRef deckRef = new SolitaireDeckRef(x, y, D.HOME_DECK, this);
			deckRef.setDeckAttribute(17);
			deckRef.setDeckDirections(0.0f, 0, 0.2f, 0);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = false;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = false;
			deckRef.allowLeftHanded();
			homeDecks[count] = deckRef;
			x -= dx;
		}
		// Added in reverse, so allDecks lists the home decks left to right.
		for (count = 0; count < homeDecks.length; count++)
			allDecks.add(homeDecks[homeDecks.length - 1 - count]);

		x = DECKS_GAP_X;
		y = DECKS_GAP_Y * 2 + dy;
		openedBaseDeck = new SolitaireDeckRef(x, y, D.IMPR_BASE_DECK, this);
		openedBaseDeck.setDeckDirections(0, 0, 0.2f, 0);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);

		x = DECKS_GAP_X + 6*dx;
		for (count = 0; count < DEALT_DECKS; count++)
		{
			SolitaireDeckRef deckRef = new SolitaireDeckRef(x, y, D.DEALT_DECK, this);
			deckRef.setDeckAttribute(D.CORNERED_DECK);
			deckRef.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = true;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = true;
			deckRef.allowLeftHanded();
			dealtDecks[count] = deckRef;
			x -= dx;
		}
		// Dealt decks are also added left to right.
		for (count = 0; count < dealtDecks.length; count++)
			allDecks.add(dealtDecks[dealtDecks.length - 1 - count]);
	}

	@Override
	public void onCreateAllCards()
	{
		int x, y, count = 0;

		// Builds both decks into openedBaseDeck in order of deck index x, then suit y, then value
		// z, taking allCards from index 0 upward.
		for (x = 0; x < 2; x++)
		{
			for (y = 0; y < SUITS_COUNT; y++)
			{
				for (int z = 0; z < VALUES_COUNT; z++)
				{
					SolitaireCardRef cardRef = allCards[count++];
					openedBaseDeck.addCard(cardRef.initCard(y, z, false, x));
				}
			}
		}
	}

	@Override
	public SolitaireCardRef dealCardsToDecks()
	{
		int x, y;
		SolitaireCardRef card = null;

		// Eight rounds of one card to each of the five dealt decks. Odd rounds are faced up, so
		// each dealt deck gets 8 cards alternating face down and face up, with a face-up top.
		for (x = 0; x < 8; x++)
		{
			for (y = 0; y < DEALT_DECKS; y++)
			{
				card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[y], false);
				if ((x == 1) || (x == 3) || (x == 5) || (x == 7))
				{
					card.setFacedUp(true, false);
				}
			}
		}

		// One face-up card then starts each home deck. The deal takes 40 + 5 = 45 cards, and the
		// card returned is the last one dealt, the top of the fifth home deck.
		for (x = 0; x < HOME_DECKS; x++)
		{
			card = baseDeck.getTopCard();
			baseDeck.moveCard(card, homeDecks[x], false);
			card.setFacedUp(true, false);
		}

		return card;
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deckRef)
	{
		// Moves the clicked deck's top card onto the opened base deck face up, lines that deck up
		// and finalises the move.
		SolitaireCardRef topCard = deckRef.getTopCard();
		deckRef.moveCard(topCard, openedBaseDeck);
		topCard.setFacedUp(true);
		openedBaseDeck.lineUpCards();
		finaliseMove(false);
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
	public void onCardDoubleClick(SolitaireCardRef card)
	{
		for (int x = 0; x < HOME_DECKS; x++)
		{
			// The first home deck that accepts the card takes it, and then autoHomeMove runs.
			if (isCardAcceptable(homeDecks[x], card))
			{
				moveCardToHome(homeDecks[x], card);
				autoHomeMove();
				break;
			}
		}
	}

	@Override
	public void wasteCardsAndUpdateDecksSelections()
	{
		for (int x = 0; x < HOME_DECKS; x++)
		{
			int size = homeDecks[x]._cards.size();
			// A home deck holding exactly one card cannot be dragged from. Any other size, empty
			// included, allows dragging.
			homeDecks[x]._dragEnabled = (size == 1) ? false : true;
		}

		super.wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public boolean isGameFinished()
	{
		// Won when the five home decks together hold all 104 cards.
		return CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size() + homeDecks[4]._cards.size();
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card)
	{
		SolitaireCardRef topCard = deck.getTopCard();
		int srcValue = card._value;
		int dstValue = topCard != null ? topCard._value : -1;

		// Any card goes on an empty deck. Otherwise suit is ignored and the value must be one off
		// the top, e.g. a top value of 6 accepts 5 or 7.
		if (topCard == null)
			return true;

		if (dstValue == srcValue + 1)
			return true;

		if (dstValue == srcValue - 1)
			return true;

		// ace and king wrap around
		if (dstValue == 0 && srcValue == 12)
			return true;

		// So a king (12) accepts an ace (0), and an ace accepts a king.
		if (dstValue == 12 && srcValue == 0)
			return true;

		return false;
	}
}
