/*
 * Runs a solitaire with eight dealt columns and four home piles, where the first card the player
 * moves home fixes the starting rank for all home piles. The rang field holds that rank and is
 * recomputed from the home piles in wasteCardsAndUpdateDecksSelections, which loadUndo also calls
 * after restoring a state. isCardAcceptable uses rang for empty home piles, and tryCardToHome
 * blocks auto-home while rang is still 15. Home piles build up by one within a suit and wrap from
 * 12 to 0, while dealt columns build down by one in any suit and wrap both ways.
 */
package com.quameto.android.solitaires;

public class SelectiveCastleGame extends CardGameActivity
{
	// rank every home deck must start with; 15 while no home deck holds a card
	private int	rang	= 15;

	public SelectiveCastleGame()
	{
		super();
		DEALT_DECKS = 8;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = SUITS_COUNT;
		CARDS_COUNT = VALUES_COUNT * SUITS_COUNT;

		_isBackPresent = false;
	}

	@Override
	public void onCreateDecks()
	{
		// calculation of deck gaps
		int availableWidth;
		availableWidth = screenWidth;

		// Splits the spare width into nine equal gaps around eight cards, with integer division;
		// for example, width 1080 and card width 120 give (1080 - 960) / 9 = 13.
		DECKS_GAP_X = (availableWidth - (DEALT_DECKS * cardWidth))
				/ (DEALT_DECKS + 1);
		DECKS_GAP_Y = (int)(kY * 5);

		// X of the third card slot; the base piles sit here and the first home pile starts at the
		// same x, so the homes fill slots three to six.
		int deckXPos2 = DECKS_GAP_X + 2 * (cardWidth + DECKS_GAP_X);

		int dYPos = cardHeight + DECKS_GAP_Y;
		int dXPos = cardWidth + DECKS_GAP_X;

		// creating new decks and adding to lists
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		// base deck created
		baseDeck = new SolitaireDeckRef(deckXPos2, DECKS_GAP_Y,
				D.BASE_DECK, this);
		baseDeck.setDeckDirections(0.2f, 0, 0, 0);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		// opened base deck created
		openedBaseDeck = new SolitaireDeckRef(deckXPos2,
				DECKS_GAP_Y, D.IMPR_BASE_DECK, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		// home decks
		SolitaireDeckRef homeDeck;

		for (int i = 0; i < homeDecks.length; i++)
		{
			homeDeck = new SolitaireDeckRef(deckXPos2, DECKS_GAP_Y, D.HOME_DECK, this);
			homeDeck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
			homeDeck.setDeckAttribute(1);
			homeDeck._deckEnabled = true;
			homeDeck._dragEnabled = false;
			homeDeck._acceptsCards = true;
			homeDeck._autoHomeEnabled = false;

			allDecks.add(homeDeck);
			homeDecks[i] = homeDeck;
			deckXPos2 += dXPos;
		}

		// dealtDecks init
		int deckXPos = DECKS_GAP_X;
		// The dealt row starts at 3 * DECKS_GAP_Y + cardHeight, below the top row.
		int deckYPos = DECKS_GAP_Y * 2 + dYPos;
		for (int i = 0; i < dealtDecks.length; i++)
		{
			dealtDecks[i] = new SolitaireDeckRef(deckXPos, deckYPos, D.DEALT_DECK, this);
			dealtDecks[i].setDeckAttribute(D.CORNERED_DECK);
			dealtDecks[i].setDeckDirections(0.0f, 3f, 0f, 14f);
			dealtDecks[i]._deckEnabled = true;
			dealtDecks[i]._dragEnabled = true;
			dealtDecks[i]._acceptsCards = true;
			dealtDecks[i]._autoHomeEnabled = true;

			allDecks.add(dealtDecks[i]);
			deckXPos += dXPos;
		}
	}

	@Override
	public SolitaireCardRef dealCardsToDecks()
	{
		SolitaireCardRef card = null;
		// Seven rounds over eight columns try 56 deals, but the size check stops at 52 cards, so
		// columns 0–3 get seven cards and columns 4–7 get six; the last card dealt is returned.
		int dealRounds = 7;

		for (int i = 0; i < dealRounds; i++)
		{
			for (int j = 0; j < dealtDecks.length; j++)
				if (baseDeck._cards.size() >= 1)
				{
					card = baseDeck.getTopCard();
					baseDeck.moveCard(card, dealtDecks[j], false);
				}
		}

		return card;
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deck)
	{
		SolitaireCardRef topCard = deck.getTopCard();
		deck.moveCard(topCard, openedBaseDeck);
		topCard.setFacedUp(true);
		openedBaseDeck.lineUpCards();
		finaliseMove(false);
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src,
			int startIndex)
	{

		try
		{
			// Scans from the top of src down to startIndex and returns the highest index whose
			// card dst accepts; -1 means no card fits or the check threw, which is reported first.
			for (int i = src._cards.size() - 1; i >= startIndex; i--)
			{
				if (dst.isCardAcceptable(src._cards.get(i)))
					return i;
			}
		}
		catch (Throwable t)
		{
			collectReportWithDecks("onGetDropIndex Failed. startIndex: "+startIndex+", src:"+src+", dst:"+dst);
		}
		return -1;
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card)
	{
		// Takes the first home pile in array order that accepts the card, then lets autoHomeMove
		// carry on from there.
		for (int i = 0; i < HOME_DECKS; i++)
		{
			if (isCardAcceptable(homeDecks[i], card))
			{
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				break;
			}
		}
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card)
	{
		// Auto-home leaves the starting rank to the player's first homed card.
		if (rang == 15)
			return 0;
		return super.tryCardToHome(card);
	}

	@Override
	public boolean loadUndo()
	{
		boolean r = super.loadUndo();
		wasteCardsAndUpdateDecksSelections();
		return r;
	}

	@Override
	public void wasteCardsAndUpdateDecksSelections()
	{
		super.wasteCardsAndUpdateDecksSelections();
		// Only the four home piles are summed, which matches HOME_DECKS being SUITS_COUNT, which
		// is 4.
		int homeCardsCount = homeDecks[0]._cards.size() + homeDecks[1]._cards.size()
				+ homeDecks[2]._cards.size() + homeDecks[3]._cards.size();
		if (homeCardsCount > 0)
			for (int i = 0; i < HOME_DECKS; i++)
			{
				if (homeDecks[i]._cards.size() != 0)
				{
					// The bottom card of the first non-empty pile gives the starting rank, and
					// every home pile is then given rang + 3; for example, rank 4 gives attribute
					// 7.
					this.rang = homeDecks[i]._cards.get(0)._value;
					for (int j = 0; j < HOME_DECKS; j++)
						homeDecks[j]
								.setDeckAttribute(this.rang + 3);
					break;
				}
			}

		if (homeCardsCount == 0)
			for (int i = 0; i < HOME_DECKS; i++)
			{
				// With no home cards, rang goes back to 15 so that any card may start a pile
				// again.
				this.rang = 15;
				homeDecks[i].setDeckAttribute(17);
			}
	}

	@Override
	protected boolean isGameFinished()
	{
		// The game is won only when all 52 cards are on the home piles.
		return CARDS_COUNT == homeDecks[0]._cards.size()
				+ homeDecks[1]._cards.size() + homeDecks[2]._cards.size()
				+ homeDecks[3]._cards.size();
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deckRef,
			SolitaireCardRef cardRef)
	{
		SolitaireCardRef tc = deckRef.getTopCard();
		int nV = cardRef._value;
		// On an empty pile tV is -1, which no card value matches, and tS copies the card's own
		// suit so the suit test passes.
		int tV = tc != null ? tc._value : -1;

		int nS = cardRef._suit;
		int tS = tc != null ? tc._suit : nS;

		if (deckRef._deckType == D.HOME_DECK)
		{
			// A home pile holding 13 cards is full.
			if (deckRef._cards.size() > 12)
				return false;

			if (nS != tS)
				return false;

			if (tc != null && tV + 1 == nV)
				return true;

			// Ranks wrap around: value 0 may follow value 12.
			if (tV == 12 && nV == 0)
				return true;

			// On an empty home pile only the rang value fits, for example value 4 when rang is 4;
			// any value fits while rang is 15.
			if (tc == null && (nV == rang || rang == 15))
				return true;
			return false;

		}
		if (deckRef._deckType == D.DEALT_DECK)
		{
			// Dealt columns take the next lower value in any suit, any card when empty, and wrap
			// from 0 to 12 and from 12 to 0.
			if (tV == nV + 1)
				return true;
			if (tc == null)
				return true;
			if (tV == 0 && nV == 12)
				return true;
			if (tV == 12 && nV == 0)
				return true;
			return false;
		}
		return false;
	}

}
