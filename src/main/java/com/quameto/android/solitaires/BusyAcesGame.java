/*
 * Builds a two-deck solitaire layout and its move rules: eight home decks along the top row,
 * twelve dealt decks in two rows of six, a base deck and an opened base deck at the left. The
 * constructor fixes the counts, onCreateDecks places every deck and registers it in allDecks, and
 * onCreateAllCards initialises all 104 cards onto the opened base deck. dealCardsToDecks gives
 * each dealt deck one face-up card from the base deck, and onBaseClick turns base cards over one
 * at a time. isCardAcceptable is the one placement rule, used by drops, double-clicks,
 * tryCardToHome and checkForNoMoves.
 */
package com.quameto.android.solitaires;

public class BusyAcesGame extends CardGameActivity
{
	public BusyAcesGame()
	{
		// suitMap is a 4x4 identity matrix, so each suit is paired only with itself.
		suitMap = new boolean[][] {{true, false, false, false}, {false, true, false, false}, 
				  {false, false, true, false}, {false, false, false, true}};

		DEALT_DECKS = 12;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 8;
		// 4 suits × 13 values × 2 decks = 104 cards; isGameFinished compares the home decks' total
		// against this.
		CARDS_COUNT = SUITS_COUNT*VALUES_COUNT*2;
	}
	
	@Override
	public void onCreateDecks()
	{	
		// Spreads eight card widths over nine equal gaps; e.g. width 480 and cardWidth 50 give
		// (480 - 400) / 9 = 8.
		DECKS_GAP_X = (screenWidth - cardWidth*HOME_DECKS)/(HOME_DECKS + 1);
		final int MAX_GAP_Y = (int) (20F * kY);
		// Fits three rows of cards with four gaps, but never more than 20 units scaled by kY.
		DECKS_GAP_Y = Math.min( (screenHeight - cardHeight*3) / 4, MAX_GAP_Y);

		final int _CoordX = cardWidth + DECKS_GAP_X;
		final int _CoordY = cardHeight + DECKS_GAP_Y;

		int x = DECKS_GAP_X; 
		// The base deck sits at the left edge of the third row (row index 2).
		int y = 2*_CoordY;
		
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		
		// Base deck		
		baseDeck = new SolitaireDeckRef(x, y, D.BASE_DECK, this);
		baseDeck.setDeckDirections(0.1F, 0.0F, 0.0F, 0.0F);
		baseDeck.setDeckAttribute(16);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
												
		allDecks.add(baseDeck);

		// Home decks
		x = screenWidth - _CoordX;
		// Home decks fill the top row from the right edge leftwards, so homeDecks[0] is the
		// rightmost.
		y = 0;
		for (int i=0; i < homeDecks.length; i++)  					
		{
			homeDecks[i] = new SolitaireDeckRef(x, y, D.HOME_DECK, this);			
			homeDecks[i].setDeckDirections(0.0F, 0.0F, 0.0F, 0.0F);
			homeDecks[i].setDeckAttribute(D.WRAPED_DECK);
			homeDecks[i]._deckEnabled = true;
			homeDecks[i]._dragEnabled = false;
			homeDecks[i]._acceptsCards = true;
			homeDecks[i]._autoHomeEnabled = false;
			homeDecks[i].allowLeftHanded();
			
			x -= _CoordX;
		}           							
		// Adding in reverse index order puts the home decks into allDecks from left to right.
		for (int i=0; i < homeDecks.length; i++) 
			allDecks.add(homeDecks[homeDecks.length-1-i]);				
		
		// Dealt decks
		x = screenWidth - _CoordX;
		y = 2*_CoordY;		
		// The first six dealt decks go in the third row, right to left, stepping 1.1 × _CoordX
		// truncated to int each time; with _CoordX 58 each step subtracts 63.8, then truncates.
		for (int i=0; i < 6; i++)  					
		{
			dealtDecks[i] = new SolitaireDeckRef(x, y, D.DEALT_DECK, this);			
			dealtDecks[i].setDeckAttribute(17);
			dealtDecks[i].setDeckDirections(0.0F, 0.0F, 0.0F, 0.2F);			
			dealtDecks[i]._deckEnabled = true;
			dealtDecks[i]._dragEnabled = true;
			dealtDecks[i]._acceptsCards = true;
			dealtDecks[i]._autoHomeEnabled = true;
			dealtDecks[i].allowLeftHanded();
			
			x = (int)(x - _CoordX * 1.1);
		}                 			
		// Adds dealtDecks[5] down to dealtDecks[0], i.e. left to right on screen.
		for (int i=0; i < 6; i++) 
			allDecks.add(dealtDecks[5-i]);
		
		
		// Init opened base deck		
		x = DECKS_GAP_X;
		y = _CoordY;
		// The opened base deck sits in the second row, directly above the base deck.
		openedBaseDeck = new SolitaireDeckRef(x, y, D.IMPR_BASE_DECK, this);
		openedBaseDeck.setDeckDirections(0.0F, 0.0F, 0.1F, 0.0F);
		
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck._autoHomeEnabled = true;
		openedBaseDeck.allowLeftHanded();
						
		allDecks.add(openedBaseDeck);	
								

		// Dealt decks
		x = screenWidth - _CoordX;
		y = _CoordY;
		
		// Dealt decks 6 to 11 fill the second row with the same right-to-left spacing.
		for (int i=6; i < DEALT_DECKS; i++)  					
		{
			dealtDecks[i] = new SolitaireDeckRef(x, y, D.DEALT_DECK, this);			
			dealtDecks[i].setDeckAttribute(17);
			dealtDecks[i].setDeckDirections(0.0F, 0.0F, 0.0F, 0.2F);
			
			dealtDecks[i]._deckEnabled = true;
			dealtDecks[i]._dragEnabled = true;
			dealtDecks[i]._acceptsCards = true;
			dealtDecks[i]._autoHomeEnabled = true;
			dealtDecks[i].allowLeftHanded();
						
			x = (int)(x - _CoordX * 1.1);
		}                 		
					
		// Adds dealtDecks[11] down to dealtDecks[6], again left to right.
		for (int i=0; i < 6; i++) 
			allDecks.add(dealtDecks[11-i]);		
	}
		

	@Override
	public void onCreateAllCards()
	{		
		// Runs from 0 to 103 across allCards, which must hold at least 104 entries; deck 0 fills
		// first, suit by suit, value 0 to 12.
		int cardDeckInd = 0;					
		// Create all possible cards
		for (int d=0; d < 2; d++)
		{
			for (int s=0; s < SUITS_COUNT; s++)
			{
				for (int r=0; r < VALUES_COUNT; r++)
				{
					openedBaseDeck.addCard( allCards[cardDeckInd++].initCard(s, r, false, d) ); 
				}
			}
		}				
	}


	@Override
	public SolitaireCardRef dealCardsToDecks()
	{
		SolitaireCardRef card = null;
		int i = 0;
		// Requires at least twelve cards in baseDeck, one for each dealt deck; the returned card
		// is the one dealt to dealtDecks[11].
		while(i < DEALT_DECKS)
		{				
			card = baseDeck.getTopCard();											
			card.setFacedUp(true, false);								
			baseDeck.moveCard(card, dealtDecks[i], false);
			i++;									
		}	
		return card;
	}


	@Override
	public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src, int selectedCardIndex)
	{
		try 
		{
			// Only the top card of src can be dropped, whatever selectedCardIndex is; an empty src
			// throws here and ends at the -1 return after a report.
			SolitaireCardRef topCard = src._cards.get(src._cards.size()-1);						
			
			if (dst.isCardAcceptable(topCard))				
				return src._cards.size()-1;
		} 
		catch (Throwable e) 
		{			
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + selectedCardIndex + ", src:" + src + ", dst:" + dst);
		}
		
		return -1;		
	}


	@Override
	public void onCardDoubleClick(final SolitaireCardRef card)
	{
		// Moves the card to the first accepting home deck in index order, then lets autoHomeMove
		// continue any further home moves.
		for (int i=0; i < HOME_DECKS; i++)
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
	public void onBaseClick(SolitaireDeckRef base)
	{		
		final SolitaireCardRef topCard = base.getTopCard();
		
		// An empty base deck makes the click do nothing; opened cards are not turned back.
		if (topCard == null)
			return;
		
		base.moveCard(topCard, openedBaseDeck);		
		topCard.setFacedUp(true);
		
		openedBaseDeck.lineUpCards();
		finaliseMove(true);		
	}
	
	@Override
	public boolean checkForNoMoves()
	{
		// Returns false as soon as any move exists: remaining base cards, opened to dealt, dealt
		// to home, dealt to dealt, then opened to home.
		final int baseDeckCards = baseDeck._cards.size();
				
		// Has base cards
		if (baseDeckCards != 0)
			return false;
				
		// cardsCount is read once so the loop is skipped entirely when the opened deck is empty.
		int cardsCount = openedBaseDeck._cards.size();
		
		// Can move from opened to playdecks
		for (int i=0; (i < DEALT_DECKS) && cardsCount != 0; i++)
		{
			if (isCardAcceptable(dealtDecks[i], openedBaseDeck.getTopCard()))
				return false;
		}
		
		// Can play from playDecks to homeDecks
		for (int i=0; i < DEALT_DECKS; i++)
		{			
			for (int j=0; j < HOME_DECKS; j++)
			{
				if (dealtDecks[i]._cards.size() != 0 && isCardAcceptable(homeDecks[j], dealtDecks[i].getTopCard()))
					return false;
			}
		}
		
		// Can move between play decks
		
		for (int i=0; i < DEALT_DECKS-1; i++)
		{			
			for (int j=i+1; j < DEALT_DECKS; j++)
			{																			
				// Each unordered pair of non-empty dealt decks is tested in both directions.
				if (dealtDecks[j]._cards.size() != 0 && dealtDecks[i]._cards.size() != 0 && 
						( isCardAcceptable( dealtDecks[j], dealtDecks[i].getTopCard()) ||							
							  isCardAcceptable( dealtDecks[i], dealtDecks[j].getTopCard() )  ) )
				{	
					return false;
				}
			}
		}
		
		// Can move opened card to home decks
		
		for (int i=0; i < HOME_DECKS && openedBaseDeck._cards.size() != 0; i++)
		{
			if (isCardAcceptable(homeDecks[i], openedBaseDeck.getTopCard()))
				return false;
		}
											
		return true;
	}


	@Override
	protected boolean isGameFinished()
	{
		// The game is won when the eight home decks together hold all 104 cards.
		return CARDS_COUNT == homeDecks[0]._cards.size() +
						      homeDecks[1]._cards.size() +
						      homeDecks[2]._cards.size() +
						      homeDecks[3]._cards.size() +
						      homeDecks[4]._cards.size() +
						      homeDecks[5]._cards.size() +
						      homeDecks[6]._cards.size() +
						      homeDecks[7]._cards.size();
	}

	
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef dst, SolitaireCardRef card)
	{				
		final SolitaireCardRef topCard = dst.getTopCard();					
		final int value   = card._value;
		// An empty destination gives topCardValue -1 and a topCardSuit equal to the card's own
		// suit.
		final int topCardValue = topCard != null ? topCard._value : -1;				
		final int suit    = card._suit;	
		final int topCardSuit = topCard != null ? topCard._suit : suit;
		
		// Home deck
		if (dst._deckType == D.HOME_DECK)
		{
			// Only the top card of the deck it currently lies in may go home.
			if (card != card._deckRef.getTopCard())
				return false;
						
			if ( topCard == null )
				return value == 0 ? true : false;
			return suit != topCardSuit ? false : (topCardValue + 1 == value);
		}
		
		// Can move any card to empty dealedDeck
		if (topCard == null && dst._deckType == D.DEALT_DECK)
			return true;
			
		// Dealt decks build down in suit on a face-up top card: a top of 7 accepts a 6 of the same
		// suit. An empty non-dealt deck fails the value test first, since no value 0 to 12 plus
		// one equals -1.
		return (topCardValue == value+1 && topCard._isFacedUp) ? !(suit != topCardSuit) : false;		
	}


	@Override
	public int tryCardToHome(SolitaireCardRef card)
	{
		for (int i=0; i < HOME_DECKS; i++)
		{
			// Returns 1 after moving the card to the first home deck that accepts it, 0 if none
			// does.
			if ( isCardAcceptable(homeDecks[i], card) )
			{	
				card.setCardState(0);
				moveCardToHome(homeDecks[i], card);				
				return 1;
			}
		}		
		
		return 0;
	}
	
}
