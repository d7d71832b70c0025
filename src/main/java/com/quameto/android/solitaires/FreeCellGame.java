/*
 * Implements a FreeCell-style solitaire on CardGameActivity: eight dealt columns, four one-card
 * free cells, four home decks built by suit from value 0, and a base deck above the screen from
 * which the whole pack is dealt. Legality comes from isCardAcceptable plus a capacity rule, (free
 * cells + 1) × 2^(empty columns), shared by onGetDropIndex and onGetBottomCard. When a run of
 * cards is dropped, moveCardsFrom makes the move at once, then rewinds it and lets a recursive
 * planner record single-card steps into the superMove queue, which playSuperMove replays one card
 * per landing callback. A failure while planning or replaying clears the queue and reloads the
 * undo state.
 */
package com.quameto.android.solitaires;

import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class FreeCellGame extends CardGameActivity
{		
	/**
	 * Each free cell holds at most one card, because isCardAcceptable accepts a card there only
	 * when the cell is empty.
	 */
	private final int FREECELL_DECKS = 4; 

	/**
	 * Planned single-card steps of a multi-card move, filled by moveCardsFromWorkerInternal and
	 * drained by playSuperMove; it must be empty when a new plan starts.
	 */
	private final ArrayDeque<ElMove> superMove = new ArrayDeque<>();
	/**
	 * Plays one queued step per call and registers itself to run again when that card lands, so
	 * steps play one after another; when the queue is empty it closes the visual transaction,
	 * clears the selection and tries automatic home moves.
	 */
	private final Runnable playSuperMove = () -> {
            try {
		final ElMove mv = superMove.poll();
		if (mv == null) {
                    visualMoveTransaction.end();
                    resetSelection();
                    autoHomeMove(false);
                    return;
		}
		final SolitaireCardRef ref = mv.card;
		ref.setAnimationTimeShift(D.FREECELL_SUPERMOVE_DURATION);
		// Registered before the move, so the landing of this card triggers the next step.
		ref.executeOnLanding(this.playSuperMove);
		mv.sourceDeck.moveCard(ref, mv.destDeck, false);
            } catch (Throwable th) {
		// A failure during replay rolls back to the undo state rather than leaving cards half
		// moved.
		restoreStateIfSuperMoveFailed(th);
            }
	};
    	
    public FreeCellGame() { 
     	// suitMap[a][b] is true when a card of suit a may lie on a card of suit b in a column:
     	// suits 0 and 3 pair only with 1 and 2, and the reverse.
     	suitMap = new boolean[][] {
		{  false, true,  true, false },
		{   true, false, false, true },
		{   true, false, false, true },
		{  false, true,  true, false },
	};
     	DEALT_DECKS = 8; 
     	SUITS_COUNT = 4; 
     	VALUES_COUNT = 13; 
     	HOME_DECKS = SUITS_COUNT; 
     	
     	// 4 suits × 13 values = 52 cards, all of which must reach the home decks to finish.
     	CARDS_COUNT = SUITS_COUNT * VALUES_COUNT; 

     	_isBackPresent = false;    	
    }		
    			
	@Override
	public void onCreateDecks() {
		
		int left, top;
			
		// Spreads the eight columns evenly: a screenWidth of 1080 and a cardWidth of 120 give a
		// gap of (1080 − 960) / 9 = 13 px.
		DECKS_GAP_X = (screenWidth - cardWidth * DEALT_DECKS)/(DEALT_DECKS + 1);		
		DECKS_GAP_Y = (int)(kY * 4.0f);		
		final int X_SPACE = cardWidth + DECKS_GAP_X;
		final int Y_SPACE = cardHeight + DECKS_GAP_Y; 
		top = DECKS_GAP_Y/3; 		
		// Centers the row; with the numbers above, left = (1080 − 960 − 13 × 7) / 2 = 14.
		left = (screenWidth - cardWidth * DEALT_DECKS - DECKS_GAP_X * (DEALT_DECKS - 1))/2;
		this.homeDecks = new SolitaireDeckRef[HOME_DECKS];
		
		//create base decks (for offScreen placing of cards)	
		freeCellDecks = new SolitaireDeckRef[FREECELL_DECKS];		
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		// The base deck sits two rows above the top edge, higher still in portrait by the top bar
		// offset, so it stays off screen and only feeds the deal.
		SolitaireDeckRef baseDeck = new SolitaireDeckRef(4 * X_SPACE, 
					(isPortrait ? -getOffsetForTopBar() : 0) - 2 * Y_SPACE, D.BASE_DECK, this);
		this.baseDeck = baseDeck;
		
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;

		// Disabled deck kept as openedBaseDeck; it is not added to allDecks.
		SolitaireDeckRef imprBaseDeck = new SolitaireDeckRef(left, top, D.IMPR_BASE_DECK, this);
		this.openedBaseDeck = imprBaseDeck;
		imprBaseDeck._deckEnabled = false;
		imprBaseDeck._dragEnabled = false;
		imprBaseDeck._acceptsCards = false;
		int idx = 0;
		int xPos = left;	
			
		//create Freecell decks
		for(idx = 0; idx < FREECELL_DECKS; idx++) {		
			SolitaireDeckRef deckRef = new SolitaireDeckRef(xPos, top, D.FREECELL_DECK, this);
			deckRef.setDeckDirections(0, 0, 0, 0);
			deckRef.setDeckAttribute(D.CORNERED_DECK);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = true;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = true;
			deckRef.allowLeftHanded();
			freeCellDecks[idx] = deckRef; 
			xPos += X_SPACE;
		}			
		
		//create Home decks	
		for(idx = this.homeDecks.length - 1; idx >= 0; idx--) {						
			SolitaireDeckRef deckRef = new SolitaireDeckRef(xPos, top, D.HOME_DECK, this);
			homeDecks[idx] = deckRef;
			deckRef.setDeckDirections(0, 0, 0, 0);
			deckRef.setDeckAttribute(D.WRAPED_DECK);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = false;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = false;
			deckRef.allowLeftHanded();																			
			xPos += X_SPACE;
		}					
	    
		// allDecks is filled as homes, free cells, columns, then the base deck.
		for (idx = 0; idx < homeDecks.length; idx++) {
			allDecks.add(homeDecks[idx]);
		}			
		for (idx = 0; idx < FREECELL_DECKS; idx++) {
			allDecks.add(freeCellDecks[idx]);
		}			
		top += Y_SPACE;
		
		//create Dealt decks
		xPos = left;						
		for (idx = 0; idx < DEALT_DECKS; idx++) {
			SolitaireDeckRef deckRef = new SolitaireDeckRef(xPos, top, D.DEALT_DECK, this);
			deckRef.setDeckAttribute(D.CORNERED_DECK);
			deckRef.setDeckDirections(0, 3, 0, 14);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = true;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = true;
			deckRef.allowLeftHanded();
			allDecks.add(deckRef);
			dealtDecks[idx] = deckRef;
			xPos += X_SPACE;
		}
		allDecks.add(baseDeck);
	}

	@Override
	public SolitaireCardRef dealCardsToDecks() {
		//в этой игре все карты расходятся из базовой стопки
		//если fineDealInProgress - делается финальная раздача (с анимацией и задержкой)
	
		int time = 0;
		// During the final deal each card starts 0.1 × MOVE_DURATION after the previous one;
		// otherwise every shift stays 0.
		if (fineDealInProgress)
			time = (int)(0.1 * D.MOVE_DURATION);
		long timeShift = 0;
		int deckIdx = 0;
		SolitaireCardRef lastCard = null;

		// Deals round-robin from the top of the base deck: 52 cards give columns 0–3 seven cards
		// and columns 4–7 six. Returns the last card moved, or null if the base deck was empty.
		while (baseDeck._cards.size() > 0) {
			lastCard = baseDeck.getTopCard();
			lastCard.setAnimationTimeShift(timeShift);
			baseDeck.moveCard(lastCard, dealtDecks[deckIdx], false);
			deckIdx++;
			if (deckIdx == DEALT_DECKS) deckIdx = 0;			
			timeShift += time;
		}			
		return lastCard;
	}	
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		if (gameStates.isDemoMode())
			return;
		
		// Home decks are tried first, then the first empty free cell; neither accepts a card that
		// is not on top of its deck.
		for (int i = 0; i < HOME_DECKS; i++) { 
			if(isCardAcceptable(homeDecks[i], card)) {				
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				return;
			}
		}			
		for (int i = 0; i < FREECELL_DECKS; i++) {
			if(isCardAcceptable(freeCellDecks[i], card)) {
				card._deckRef.moveCard(card, freeCellDecks[i]);
				
				finaliseMove(true);
				
				super.onCardDoubleClick(card);
				break;
			}
		}			
	}
        
	/**
	 * Returns the first empty free cell, or null when all four are occupied.
	 */
	private SolitaireDeckRef freeCell() {
            for (int i=0; i<FREECELL_DECKS; i++) {
                if (freeCellDecks[i].getTopCard() == null) {
                    return freeCellDecks[i];
                }
            }
            return null;
        }
        
	private int freeCellsCount() {
            int rv = 0;
            for (int i=0; i<FREECELL_DECKS; i++) {
                if (freeCellDecks[i].getTopCard() == null) rv++;
            }
            return rv;
        }
        
	/**
	 * Counts empty columns usable as temporary storage; a column flagged
	 * disableFreecellIntermediateTarget is skipped, which lowers the capacity derived from this
	 * count.
	 */
	private int freeDealtCount() {
            int rv = 0;
            for (int i=0; i<DEALT_DECKS; i++) {
                if (dealtDecks[i].getTopCard() == null && ! dealtDecks[i].disableFreecellIntermediateTarget) {
                    rv++;
                }
            }
            return rv;
        }
	/**
	 * Chooses the card a touch on a column grabs: from the card given by getLastCardInChain it
	 * walks toward the top and returns the first card another enabled column accepts with few
	 * enough cards above it, or the top card. Other decks return the touched card; null if that
	 * chain card is not in the deck.
	 */
	@Override
        public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		final SolitaireDeckRef deckRef = card._deckRef;
                final int freeCellsCount = freeCellsCount();
                final int freeDealtCount = freeDealtCount();
		if (deckRef._deckType != D.DEALT_DECK) {
			return card;
		}
		
		final int idx = deckRef._cards.indexOf(getLastCardInChain(deckRef));
		final int deckCnt = deckRef._cards.size();
		if (idx < 0) return null;
                int cutIdx = deckCnt - 1;
		// The loop ends at the latest on the top card, where deckCnt == k + 1.
		for (int k = idx;; k++) {
                    final SolitaireCardRef refCard = deckRef._cards.get(k);
                    if (deckCnt == k + 1) {
                        // Cards from the first position that had an accepting column but too many
                        // cards above, up to the returned card, get state 3; if there was none,
                        // cutIdx stays deckCnt − 1 and nothing is marked.
                        for (int r = cutIdx; r < k; r++) {
                            final SolitaireCardRef c = deckRef._cards.get(r);
                            c.setCardState(3);
                        }
                        return refCard;
                    }
                    for (SolitaireDeckRef dd : _allDecks) {
			// Capacity is halved for an empty target because that column is itself among the empty
			// ones: 2 free cells and 1 empty column give 6 to a non-empty column and 3 to the
			// empty one.
			final int m = (dd._cards.size() == 0 ?
				((freeCellsCount + 1) * (1 << (freeDealtCount - 1))) : 
				((freeCellsCount + 1) * (1 << freeDealtCount))
				);
			if (dd != deckRef && dd._deckType == D.DEALT_DECK && dd._acceptsCards && dd._deckEnabled) {
				if (isCardAcceptable(dd, refCard)) {
                                    // deckCnt − k − 1 counts the cards above refCard, so the moved
                                    // unit holds at most m cards.
                                    if (deckCnt - k - 1 < m) {
                                        for (int r = cutIdx; r < k; r++) {
                                            final SolitaireCardRef c = deckRef._cards.get(r);
                                            c.setCardState(3);
                                        }
                                        return refCard;
                                    }
                                    if (cutIdx > k) cutIdx = k;
				}
			}
                    }
		}
	}    
    /**
     * Returns the lowest index at or above theIdx from which srcRef's cards may drop on destRef,
     * or -1. Home decks take only the card at theIdx; other decks take the first accepted card
     * with fewer cards above it than the capacity, so an empty column gets the largest run that
     * fits: 1 free cell and 2 empty columns give 2 × 2 = 4, so a 10-card source from index 3
     * yields 6.
     */
    @Override	
    protected int onGetDropIndex(SolitaireDeckRef destRef, SolitaireDeckRef srcRef, int theIdx) {
		try {
	        if (destRef == null || srcRef == null || theIdx < 0) return -1;
	        int freeCellsCount = freeCellsCount();
	        int freeDealtCount = freeDealtCount();
	        final int s = srcRef._cards.size();
	        for (int i = theIdx; i < s; i++) {
			if (destRef._deckType == D.HOME_DECK && i == theIdx && destRef.isCardAcceptable(srcRef._cards.get(i))) {
		        return i;
                        }
			if (destRef.isCardAcceptable(srcRef._cards.get(i)) && 
						(srcRef._cards.size() - 1 - i < 
							(destRef.getTopCard() == null && destRef._deckType != D.FREECELL_DECK ?
							((freeCellsCount + 1) * (1 << (freeDealtCount - 1))) : 
							((freeCellsCount + 1) * (1 << freeDealtCount))
							))) {
		        return i;
	        }            	
		    }
		} catch (Throwable t) {
                    // A failure is reported and treated as no drop.
                    collectReportWithDecks("onGetDropIndex Failed. startIndex: " + theIdx + ", src:" + srcRef + ", dst:" + destRef);
		}
	    return -1;
	}

	@Override
	public boolean isGameFinished() {
	        if (CARDS_COUNT == homeDecks[0]._cards.size() + 
	        		homeDecks[1]._cards.size() + 
	        		homeDecks[2]._cards.size() + 
	        		homeDecks[3]._cards.size()) {
			return true;			
		}						
	    return false;
	}

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef destRef, SolitaireCardRef card) {
    	SolitaireCardRef destCard = destRef.getTopCard();
    	int destValue = -1;
    	int srcValue = card._value;    	
    	if (destCard != null)
    	    destValue = destCard._value;
    	int destSuit = card._suit;
    	if (destCard != null)
            destSuit = destCard._suit;
    	int srcSuit = card._suit;
    	int destType = destRef._deckType;
    	// In click auto-drop mode a card never moves from one free cell to another.
    	if (_isClickAutoDrop) {
            if (card._deckRef._deckType == D.FREECELL_DECK && destType == D.FREECELL_DECK)	{
                return false;
            }
	}
       	// Home decks take only a top card: value 0 on an empty home, otherwise the same suit one
       	// value higher.
       	if (destType == D.HOME_DECK) {
            if (card != card._deckRef.getTopCard()) return false;
            if (destCard == null) {
                return srcValue == 0;
            }
            if (srcSuit != destSuit) return false; 
            return (1 + destValue == srcValue);
    	}
    	if (destCard == null && destType == D.DEALT_DECK) return true;
    	if (destType == D.FREECELL_DECK) {
            return destCard == null && card == card._deckRef.getTopCard();
    	}
    	// Reached for non-empty columns and for any other deck type; with no top card destValue is
    	// -1, which no value plus one equals, so such decks refuse every card.
    	if (srcValue + 1 != destValue) return false;
   	    return suitMap[srcSuit][destSuit];
    }

	/**
	 * Moves a card home automatically, returning 1 if moved and 0 if not. Values 0 and 1 go at
	 * once; a higher card goes only when two other homes of suits suitMap pairs with it show value
	 * − 1 or more: a value-5 card of suit 0 waits until the homes of suits 1 and 2 both reach 4.
	 */
	@Override
	public int tryCardToHome(SolitaireCardRef card) {
		for (int i = 0; i < HOME_DECKS; i++) { 
			if (isCardAcceptable(homeDecks[i], card)) {
				// try not to make home mistake!
				if (card._value > 1) {
                                    int execptableMissed = 0;
                                    for (int j =0; j < HOME_DECKS; j++) {
                                        if (j == i) continue;
                                        if (execptableMissed >= 2) {
                                            break;
                                        }
                                        final SolitaireCardRef about = homeDecks[j].getTopCard();
                                        if (about != null) {
                                            if (suitMap[card._suit][about._suit]) {
                                                if (card._value - 1 <= about._value) {
                                                    execptableMissed++;
                                                }
                                            }
                                        }
                                    }
                                    if (execptableMissed < 2) continue;
				}
				moveCardToHome(homeDecks[i], card);
				return 1;
			}
		}			
		return 0;
	}


    @Override
    public boolean dropCards(SolitaireCardRef card) {
        // Outside a running game the drag is cancelled and the drop reported as not handled.
        if(!checkGameInProgress()) {
		_draggingCard = null;
		return false;
	}

        try {
            SolitaireDeckRef srcRef = card._deckRef;
            int srcType = srcRef._deckType;
            SolitaireDeckRef destRef;					
            if (_isClickMode && _clickDestinationDeck != null) {
                destRef = _clickDestinationDeck;
            } else {
                destRef = getDestinationDeck(card, true);
            }
            _draggingCard = null;			
            // No destination, or a drop back on the source, only realigns the source's cards.
            if (destRef == null || srcRef == destRef) {				
                    resetSelection();
                    srcRef.lineUpCards();
            } else {
                    int destType = destRef._deckType;
                    calcScoresOnDrop(srcType, destType);
                    moveCardsFrom(srcRef, destRef._destinationDropIndex, destRef);
            }
        } catch (Throwable t) {
            restoreStateIfSuperMoveFailed(t);
        }
        // Runs on every path, including after a failed move.
        checkForFinishSilently(false);
        return true;        
    }

    /**
     * Moves every card from index to the top of src onto dst in order, resetting each card's state
     * to 0; an out-of-range index moves nothing and errors are reported, not thrown.
     */
    private void simpleMove(SolitaireDeckRef src, int index, SolitaireDeckRef dst, boolean props) {
        try {
            // moving the card at index shifts the following ones down to it
            while (index >= 0 && index < src._cards.size()) {
                src._cards.get(index).setCardState(0);
                src.moveCard(index, dst, props);
            }
        } catch (Throwable t) {
            collectReportWithDecks("onGetDropIndex Failed. index: " + index + ", src:" + src.toString() + ", dst:" + dst.toString());
        }
    }
    
   /**
    * Makes the whole move at once; when more than one card moved and super moves are enabled, it
    * undoes it silently, plans it as single-card steps through free cells and empty columns, puts
    * the cards back and plays the steps with animation.
    */
   private void moveCardsFrom(SolitaireDeckRef src, int index, SolitaireDeckRef dst) {
        final int count = src._cards.size() - index;
        simpleMove(src, index, dst, true);
        src.lineUpCards();
        if (count < 2 ||! freecellSuperMoveEn) {
            finaliseMove(true);
            return;
        }
        // finaliseMove(false) runs on the finished layout, before the cards are taken back for
        // planning.
        finaliseMove(false);
        if (! superMove.isEmpty()) {
            restoreStateIfSuperMoveFailed(new AssertionError("superMove must be empty"));
            return;
        }

        _canAnimate = false;
        // ix2 is where the moved cards begin in dst: if dst held 5 cards and 3 arrived, ix2 = 5.
        final int ix2 = dst._cards.size() - count;
        // With animation off the cards return to the source so the planner starts from the
        // original layout.
        simpleMove(dst, ix2, src, false);

        moveCardsFromWorker(src, index, dst);

        if (superMove.isEmpty()) {
            restoreStateIfSuperMoveFailed(new AssertionError("superMove should not be empty"));
            return;
        }
        // The planner left the cards in dst; they go back to src once more so the replay starts
        // from the original layout.
        simpleMove(dst, ix2, src, false);
        _canAnimate = true;
        visualMoveTransaction.start();
        playSuperMove.run();
    }

    /**
     * Reports the error, closes an open visual transaction, drops queued steps and restores the
     * last undo state.
     */
    private void restoreStateIfSuperMoveFailed(final Throwable th) {
        collectReportWithDecks("failed superMove caught", th);
        if (visualMoveTransaction.inProgress()) {
            visualMoveTransaction.end();
        }
        superMove.clear();
        loadUndo(true);
    }

    private void moveCardsFromWorker(SolitaireDeckRef src, int index, SolitaireDeckRef dst) {
        // Flags the target so freeDealtCount and the spare-column search skip it as temporary
        // storage while moves onto it are planned.
        dst.disableFreecellIntermediateTarget = true;
        moveCardsFromWorkerInternal(src, index, dst);
        dst.disableFreecellIntermediateTarget = false;
    }

    /**
     * Plans moving cards from index to the top of src onto dst, making each single-card move at
     * once and queuing it. One card goes directly; up to free cells + 1 cards go by parking the
     * top card in a free cell, moving the rest recursively, then bringing it over; longer runs are
     * split through an empty column.
     */
    private void moveCardsFromWorkerInternal(SolitaireDeckRef src, int index, SolitaireDeckRef dst) {
        printDecks();
        final int count = src._cards.size() - index;
        final int fc = freeCellsCount();
        if (count == 0) {
            return;
        }
        if (index >= src._cards.size()) {
            return;
        }
        final SolitaireCardRef last = src.getTopCard();
        if (count == 1) {
            superMove.add(new ElMove(src, dst, last));
            last.setCardState(0);
            src.moveCard(last, dst, false);
        } else if (count <= fc + 1) {
            final SolitaireDeckRef free = freeCell();
            superMove.add(new ElMove(src, free, last));
            last.setCardState(0);
            src.moveCard(last, free, false);
            moveCardsFromWorker(src, index, dst);
            superMove.add(new ElMove(free, dst, last));
            _canAnimate = false;
            free.moveCard(last, dst, false);
            _canAnimate = true;
        } else {
            int ix = 0;
            SolitaireDeckRef someFree = null;
            // Keeps the last empty column that is neither dst nor flagged.
            for (int i=0; i<DEALT_DECKS; i++) {
                if (dealtDecks[i].getTopCard() == null) {
                    if (dealtDecks[i] != dst && !dealtDecks[i].disableFreecellIntermediateTarget) {
                        someFree = dealtDecks[i];
                    }
                }
            }
            // drIdx is the lowest index whose run above fits into the spare column; at least free
            // cells + 1 cards stay below it for the move to dst.
            final int drIdx = onGetDropIndex(someFree, src, index);
            if (drIdx >= 0) {
                ix = drIdx;
            }
            int idx = ix;
            // With 1 free cell, one spare column and 4 cards from index 11 of 15, the spare's cap
            // is 2 × 1 = 2, so idx = 13: cards 13–14 go to the spare, 11–12 to dst, then 13–14
            // from the spare onto dst.
            if (idx - index < fc + 1) {
                idx = index + Math.min(fc + 1, count);
            }
            // s is the spare's size before parking, where the parked run starts.
            final int s = someFree._cards.size();
            moveCardsFromWorker(src, idx, someFree);
            moveCardsFromWorker(src, index, dst);
            moveCardsFromWorker(someFree, s, dst);
        }
    }
    
	private void printDecks() {
	}
    
    /**
     * One planned step: the card and the decks it leaves and enters.
     */
    static class ElMove {
        final SolitaireDeckRef sourceDeck;
        final SolitaireDeckRef destDeck;
        final SolitaireCardRef card;

        ElMove(SolitaireDeckRef src, SolitaireDeckRef dst, SolitaireCardRef c) {
            sourceDeck = src;
            card = c;
            destDeck = dst;
        }
    }

    @Override
    public ArrayList<Integer> calculateAchievement(boolean autoCompleted,
            long scores, int rounds, int moves, int seconds) {
	ArrayList<Integer> list = new ArrayList<Integer>();

        if (seconds < 180) {
            list.add(R.string.achievementFastSolution);
        }
        if (moves < 100) {
            list.add(R.string.achievementShortSolution);
        }
        // The checks are independent, so 10000 points or more earns all three score achievements.
        if (scores >= 10000) {
            list.add(R.string.achievement10000Points);
        }
        if (scores >= 5000) {
            list.add(R.string.achievement5000Points);
        }        
        if (scores >= 2000) {
            list.add(R.string.achievement2000Points);
        }
	return list;
    }

    // for click auto-drop: finds the destination deck and highlights the accepting decks
    @Override
    public SolitaireDeckRef markAvailableDestinations(SolitaireDeckRef srcRef, int idx) {
        // Only click auto-drop without a drag is handled here; twistAnimationOnClick records which
        // case applies.
        if ((! (twistAnimationOnClick = _isClickAutoDrop)) || _dragStarted) {
            return super.markAvailableDestinations(srcRef, idx);
        }
        SolitaireDeckRef rv = null;
        int totalAccepted = 0;
        int homeAccepted = 0;
        int freeAccepted = 0;
        // Stores each deck's drop index, -1 for the source and non-accepting decks, and stops
        // early once a choice is clear.
        for (SolitaireDeckRef dstRef: _allDecks) {
            int dstIdx;
            if (dstRef != srcRef && dstRef._acceptsCards) {
                dstIdx = onGetDropIndex(dstRef, srcRef, idx);
            } else {
                dstIdx = -1;
            }
            dstRef._destinationDropIndex = dstIdx;
            if (dstIdx != -1) {
                totalAccepted++;
                final SolitaireCardRef topCard = dstRef.getTopCard();
                final int dstType = dstRef._deckType;
                if (dstType == D.HOME_DECK) {
                    homeAccepted++;
                }
                // A non-empty column is returned at once when another deck accepted before it and
                // no home deck did.
                if (dstType == D.DEALT_DECK && totalAccepted > 1 && totalAccepted > freeAccepted &&
                    (topCard != null && homeAccepted == 0)) {
                    return dstRef;
                }
                if (dstType == D.FREECELL_DECK) {
                    freeAccepted++;
                }
                rv = dstRef;
            }
            // Once two home decks accept, the last accepting deck is returned.
            if (homeAccepted > 1) {
                return rv;
            }
            // If only free cells accepted, the last accepting one is returned on reaching the
            // final deck of _allDecks.
            if (freeAccepted > 1 && freeAccepted == totalAccepted && dstRef._index == _allDecks.length - 1) {
                return rv;
            }
            // Highlighting happens per deck, so an early return leaves later decks unmarked.
            if (_isClickHighlight) {
                dstRef.setDeckState(dstIdx == -1 ? 0 : 2);
            }
        }
        if (rv == null) {
            onNoDestination(srcRef);
        }
        // A deck is returned only when exactly one accepted; null when several or none did.
        return totalAccepted == 1 ? rv : null;
    }

    /**
     * thisCard extends a chain on prevCard by the same rule columns use: one value lower and a
     * suit suitMap pairs with prevCard's.
     */
    @Override
    boolean isCardsinChain(SolitaireCardRef thisCard, SolitaireCardRef prevCard) {
        return suitMap[thisCard._suit][prevCard._suit] && thisCard._value == prevCard._value - 1;
    }

}
