/*
 * Models one pile of a solitaire layout: its cards in bottom-to-top order, its screen origin, and
 * the offsets that fan face-down and face-up cards out from that origin. setDeckDirections turns
 * direction values into pixel shifts, and lineUpCards walks the cards from the origin, adding one
 * of those shifts after each card and moving each card view there. moveCard removes a card here,
 * appends it to the destination, can log an atomic move into the activity's move in progress, and
 * re-lays out the destination. Dealt piles recompute their face-up vertical shift on removals and
 * on adds of visible cards, so the fan fits on screen. allowLeftHanded mirrors the origin and
 * horizontal shifts so that setLeftHanded can switch between the two sets.
 */
package com.quameto.android.solitaires;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.adwhirl.util.AdWhirlUtil;

import java.util.ArrayList;

public class SolitaireDeckRef
{
	/**
	 * List whose single add and both remove overloads first check for the main looper; a mismatch
	 * is only reported as a non-fatal error and the operation still runs. Only these three methods
	 * are checked.
	 */
	public static class ArrayListStrictUIThread<T> extends ArrayList<T>
	{
		public void checkUIThread()
		{
			AdWhirlUtil.NonFatalError.checkAndReportIf(Looper.myLooper()!=Looper.getMainLooper(), "ArrayList UI thread expected");
		}
		@Override
		public boolean add(T obj)
		{
			checkUIThread();
			return super.add(obj); 
		}
		@Override
		public T remove(int index)
		{
			checkUIThread();
			return super.remove(index);
		}
		@Override
		public boolean remove(Object obj)
		{
			checkUIThread();
			return super.remove(obj);
		}
	}

	/**
	 * Index 0 is the bottom card and the last element is the top card. The field is not assigned
	 * here, and most methods call size() on it.
	 */
	public ArrayListStrictUIThread<SolitaireCardRef> _cards;
	/**
	 * View that stands for the pile itself and is shown when the pile is empty. Only initDeckView
	 * creates it, and only after an attribute other than -1 is set.
	 */
	public SolitaireImageView _attributeImage;
	
	/**
	 * -1 means no attribute, and initDeckView then creates no pile view.
	 */
	private int currentAttribute = -1;
	
	int _originX;
	int _leftOriginX;
	int _rightOriginX;
	int _originY;
	int _index;
	public final int _deckType;
	public int _destinationDropIndex;
	public int _squeezeMode;
	public float _scale;
	public boolean _savedAcceptsCards;
	public boolean _savedDragEnabled;
	float _defaultShiftFacedY;
	/**
	 * 0 is normal, 1 active and 2 destination, as named in toString, which indexes its name table
	 * with this value.
	 */
	private int _state = 0;
	
	/**
	 * Added to _originY when cards and the pile rect are placed; _originY itself keeps the
	 * unshifted value.
	 */
	private int yOffset = 0;
	
	private final transient CardGameActivity _activity;
	private float _leftShiftX;
	private float _leftShiftFacedX;
	private float _rightShiftX;
	private float _rightShiftFacedX;
	private float _shiftX;
	private float _shiftY;
	private float _shiftFacedX;
	float _shiftFacedY;
	private boolean gridAlignX, gridAlignY, gridAlignFacedX, gridAlignFacedY;

	public boolean disableFreecellIntermediateTarget = false;
	
	private boolean _isLeftHandSupported = false;
	public boolean _deckEnabled = true;
	public boolean _dragEnabled = true;
	public boolean _acceptsCards= true;
	public boolean _autoHomeEnabled = false;
	
	/**
	 * Only the right-handed origin is seeded here; the left-handed values stay zero until
	 * allowLeftHanded runs. Squeeze mode starts at 1 when the activity squeezes piles, otherwise
	 * 0.
	 */
	public SolitaireDeckRef(int originX, int originY, int deckType, CardGameActivity activity)
	{
		_activity = activity;
		_originX = originX;
		_rightOriginX = originX;
		_originY = originY;
		_deckType = deckType;
		_squeezeMode = (_activity._isSqueezingPiles != 0 ? 1 : 0);
		_scale = 1.0f;
	}

	/**
	 * Falls back to the right-handed values when left-handed layout was never allowed. Only the
	 * pile view is moved here; requestDeckLayout moves both the pile view and the cards.
	 */
	void setLeftHanded(boolean enabled)
	{
		if(enabled && _isLeftHandSupported)
		{
			_originX = _leftOriginX;
			_shiftX = _leftShiftX;
			_shiftFacedX = _leftShiftFacedX;
		}
		else
		{
			_originX = _rightOriginX;
			_shiftX = _rightShiftX;
			_shiftFacedX = _rightShiftFacedX;
		}
		SolitaireImageView view = _attributeImage;
		if(view != null)
		{
			AbsoluteLayout.LayoutParams lp = view._params;
			lp.x = _originX;
			lp.y = _originY;
			view.requestLayout();
		}
	}
	
	/**
	 * Snapshots the current values as right-handed and mirrors them, so it must follow
	 * setDeckDirections. Example: screen width 480, origin 20, card width 60 at scale 1 gives left
	 * origin 480-20-60 = 400, the same gap from the right edge. Negated shifts make the fan grow
	 * leftwards.
	 */
	public void allowLeftHanded()
	{
		_rightOriginX = _originX;
		_rightShiftX = _shiftX;
		_rightShiftFacedX = _shiftFacedX;
		_leftOriginX = (int) (_activity.screenWidth - _originX - _activity.cardWidth * _scale);
		_leftShiftX = -_shiftX;
		_leftShiftFacedX = -_shiftFacedX;
		_isLeftHandSupported = true;
	}
	
	/**
	 * moveToY compares against the old yOffset, so the field is updated only after the move.
	 */
	void setYOffset(int offset)
	{
		moveToY(_originY + offset);
		yOffset = offset;
		lineUpCards();
	}
	

	/**
	 * For a non-empty pile the top card's screen rect supplies right and bottom, and left and top
	 * are then reset to the pile origin, so the rect covers the whole fan. An empty pile gets one
	 * scaled card.
	 */
	void getRect(Rect rect)
	{
		int size = _cards.size();
		if(size > 0)
			_cards.get(size - 1)._imageView.getScreenRect(rect);
		rect.left = _originX;
		rect.top = _originY + yOffset;
		if(size == 0)
		{
			rect.right = (int)(_originX + _activity.cardWidth * _scale);
			rect.bottom = (int)(_originY + yOffset + _activity.cardHeight * _scale);
		}
	}

	/**
	 * Sets movement directions for cards in the deck.
	 * Horizontal values are in units of 1/50 of the card width, vertical values in units of 1/75 of the card height.
	 * Values between 0 and 2 (exclusive) align the cards to a 4-pixel grid.
	 * Faced values above 1 use a preset shift depending on the card size.
	 */
	public void setDeckDirections(float dirX, float dirY, float dirFacedX, float dirFacedY)
	{
		int fullWidth = (int)(_activity.cardWidth * _scale);
		int fullHeight = (int)(_activity.cardHeight * _scale);
		gridAlignFacedX = gridAlignFacedY = gridAlignX = gridAlignY = false;
		
		// Grid alignment applies only to directions strictly between 0 and 2.
		if(dirX > 0 && dirX < 2)
			gridAlignX = true;
		if(dirY > 0 && dirY < 2)
			gridAlignY = true;
		if(dirFacedX > 0 && dirFacedX < 2)
			gridAlignFacedX = true;
		if(dirFacedY > 0 && dirFacedY < 2)
			gridAlignFacedY = true;

		// Example: dirY 10 with card height 90 gives 10*90/75 = 12. Shifts above 1 pixel are
		// rounded; smaller fractional shifts are kept as they are.
		_shiftX = dirX * fullWidth / 50;
		_shiftY = dirY * fullHeight / 75;
		if(_shiftX > 1)
			_shiftX = (int)(_shiftX + 0.5f);
		if(_shiftY > 1)
			_shiftY = (int)(_shiftY + 0.5f);
		// Faced directions above 1 all use the preset table, so 2 and 5 give the same shift.
		// Values in (1, 2) still enable grid alignment.
		if(dirFacedX <= 1)
			_shiftFacedX = dirFacedX * fullWidth / 50;
		else
			_shiftFacedX = calcShiftFacedX();
		if(dirFacedY <= 1)
			_shiftFacedY = dirFacedY * fullHeight / 75;
		else
		{
			_shiftFacedY = calcShiftFacedY();
			_shiftFacedY = (int)(_shiftFacedY + 0.5f);
		}
		_defaultShiftFacedY = _shiftFacedY;
		// Remember the right-handed shifts
		_rightShiftX = _shiftX;
		_rightShiftFacedX = _shiftFacedX;
	}

	/**
	 * Calculates and returns the horizontal shift for faced cards based on the card width.
	 */
	private int calcShiftFacedX()
	{
		// Keyed on exact card widths; any unlisted width uses the default of 23 pixels, scaled.
		// Example: width 60 at scale 1 gives 14.
		switch(_activity.cardWidth)
		{
		case 37:
		case 40:
			return (int) (_scale * 11);
		case 56:
		case 60:
			return (int) (_scale * 14);
		case 112:
		case 120:
			return (int) (_scale * 30);
		case 150:
			return (int) (_scale * 38);
		case 180:
			return (int) (_scale * 45);
		case 195:
			return (int) (_scale * 49);
		case 250:
			return (int) (_scale * 64);
		case 300:
			return (int) (_scale * 75);
		default:
			return (int) (_scale * 23);
		}
	}
	
	/**
	 * Calculates and returns the vertical shift for faced cards based on the card width and screen orientation.
	 */
	private float calcShiftFacedY()
	{
		// Portrait screens get a 2.5 times larger fan. Example: width 60 at scale 1 in portrait
		// gives 2.5*14 = 35, which the caller rounds.
		float orientationFactor = _activity.screenHeight > _activity.screenWidth ? 2.5f : 1;
		switch(_activity.cardWidth)
		{
		case 37:
		case 40:
			return orientationFactor * 10 * _scale;
		case 56:
		case 60:
			return orientationFactor * 14 * _scale;
		case 112:
		case 120:
			return orientationFactor * 29 * _scale;
		case 150:
			return orientationFactor * 37 * _scale;
		case 180:
			return orientationFactor * 44 * _scale;
		case 195:
			return orientationFactor * 48 * _scale;
		case 250:
			return orientationFactor * 64 * _scale;
		case 300:
			return orientationFactor * 74 * _scale;
		default:
			return orientationFactor * 21 * _scale;
		}

	}

	/**
	 * Acts only in squeezing builds and only when the default faced shift came from the preset
	 * table. It resets to the default and then only ever shrinks the shift.
	 */
	private void correctShiftFacedY()
	{
		if (BuildConfig.IsSqueezingPiles && _defaultShiftFacedY > 1)
		{
			_shiftFacedY = _defaultShiftFacedY;
			if (_activity._isSqueezingPiles == 0 || _squeezeMode == 0)
				return;
			int size = _cards == null?0:_cards.size();
			// Fits the face-up cards into the height left below the origin, after the full top
			// card and the face-down spacing. minDraggable starts at -1, so it counts the gaps
			// between eligible face-up cards; squeeze mode 2 leaves out stuck and demo-disabled
			// cards.
			if (size > 1 && getTopCard()._isFacedUp)
			{
				int minDraggable = -1;
				for (SolitaireCardRef card : _cards)
					if (card._isFacedUp && (!(card.isStuck()||card.isDemoDisabled()) || _squeezeMode != 2))
						minDraggable++;
				if (minDraggable < 1)
					return;
				// Example: screen height 480, origin 100, card height 90, 12 cards with 10
				// eligible face up (minDraggable 9), shiftY 12. maxNormalHeight is 12*2 = 24 and
				// facedShiftY is (380-90-24)/9 = 29, which replaces a default of 35.
				int maxNormalHeight = (int) (_shiftY * (size - minDraggable - 1));
				int maxHeight = calcMaxDeckHeight();
				int lastCardHeight = (int) (_scale * _activity.cardHeight);
				// In landscape with squeeze mode 1, only half of the top card is reserved.
				if (_activity._isSqueezingPiles == 1 && !_activity.isPortrait)
					lastCardHeight = lastCardHeight / 2;
				int facedShiftY = (maxHeight - lastCardHeight - maxNormalHeight) / minDraggable;
				if (facedShiftY < _shiftFacedY)
					_shiftFacedY = facedShiftY;
			}
		}

	}

	/**
	 * Calculates the maximal height available for the pile below its origin.
	 * @return Maximal possible height.
	 */
	int calcMaxDeckHeight()
	{
		// Ignores yOffset.
		return _activity.screenHeight - _originY;
	}
	
	/**
	 * Semi-transparent overlay on the top card, or on the pile view when the pile is empty; that
	 * view also takes focus.
	 */
	void addDeckSelectionFilter()
	{
		addImageFilter(0x7F0000FF);
	}
	private void addImageFilter(int color)
	{
		SolitaireImageView imageView = getTopDeckView();
		if(imageView == null)
			return;
		imageView.setFocusable(true);
		imageView.requestFocus();
		imageView.highlightImageView(color);
	}
	
	public void blink(int period)
	{
		SolitaireImageView imageView = getTopDeckView();
		if(imageView == null)
			return;
		imageView.overlayHighlight.blink(period);
	}
	
	/**
	 * Reapplies the current state with a forced update, which also drops the focus taken by
	 * addDeckSelectionFilter.
	 */
	void restoreDeckFilter()
	{
		setDeckState(_state, true);
	}
	
	int getDeckState()
	{
		return _state;
	}
	
	public void setDeckState(int deckState)
	{
		setDeckState(deckState, false);
	}

	/**
	 * The state is stored even when there is no view to highlight. State 2 uses a fainter overlay
	 * over a card than over the empty pile view.
	 */
	public void setDeckState(int deckState, boolean forceImageUpdate)
	{
		if(_state == deckState && !forceImageUpdate)
			return;
		_state = deckState;
		SolitaireCardRef topCard = getTopCard();
		SolitaireImageView imageView = topCard == null?_attributeImage:topCard._imageView;
		if(imageView == null)
			return;
		if(forceImageUpdate) {
			imageView.setFocusable(false);
			imageView.clearFocus();
		}
		if(deckState == 1)
			imageView.highlightImageView(0x7FFFC700);
		else if (deckState == 2)
		{
			int color = topCard != null?0x4F00FF00:0x7F00FF00;
			imageView.highlightImageView(color);
		}
		else
			imageView.highlightImageView(0);
	}
	
	/**
	 * The card is appended before the dealt-pile shift is recomputed, so the count includes it.
	 * Invisible cards skip sizing and z-ordering. Positions are not set here; moveCard calls
	 * lineUpCards afterwards.
	 */
	public void addCard(SolitaireCardRef cardRef)
	{
		_cards.add(cardRef);
		cardRef._deckRef = this;
		if(!cardRef._visible)
			return;
		if(_deckType == D.DEALT_DECK)
			correctShiftFacedY();
		cardRef._imageView.applyDimensions((int)(_activity.cardWidth * _scale), (int)(_activity.cardHeight * _scale));
		cardRef._imageView.bringToFront();
	}
	
	/**
	 * Resizes every card view and the pile view to the current scale, then redraws only the
	 * topmost view.
	 */
	public void invalidateDeck()
	{
		if(_cards != null && !_cards.isEmpty())
			for(SolitaireCardRef cardRef : _cards)
				cardRef._imageView.applyDimensions((int)(_activity.cardWidth * _scale), (int)(_activity.cardHeight * _scale));
		if(_attributeImage != null)
			_attributeImage.applyDimensions((int)(_activity.cardWidth * _scale), (int)(_activity.cardHeight * _scale));
		SolitaireImageView view = getTopDeckView();
		if(view != null)
			view.invalidate();
	}
	SolitaireImageView getTopDeckView()
	{
		SolitaireCardRef topCard = getTopCard();
		return topCard == null?_attributeImage:topCard._imageView;
	}
		
	/**
	 * Clears the card's back-reference to this pile.
	 */
	private void removeCard(int cardIndex)
	{
		SolitaireCardRef cardRef = _cards.remove(cardIndex);
		cardRef._deckRef = null;
		if(_deckType == D.DEALT_DECK)
			correctShiftFacedY();
	}
	
	public SolitaireCardRef getTopCard()
	{
		int size = _cards.size();
		if(size <= 0)
			return null;
		return _cards.get(size - 1);
	}

	public void clear()
	{
		_cards.clear();
		invalidateDeck();
	}

	public int getIndex()
	{
		return _index;
	}
	public void setIndex(int index)
	{
		_index = index;
	}
	
	/**
	 * The card is fetched before removal because removeCard does not return it. Cards above
	 * cardIndex slide down one place. The log entry gives the destination position as its new last
	 * index and the same face state on both sides. The source pile is not re-laid out here; only a
	 * move within the same IMPR_BASE deck skips re-laying out the destination.
	 */
	public SolitaireCardRef moveCard(int cardIndex, SolitaireDeckRef destDeckRef, boolean addToMoveLog)
	{
		SolitaireCardRef cardRef = _cards.get(cardIndex);
		removeCard(cardIndex);
		destDeckRef.addCard(cardRef);
		
		if(addToMoveLog)
		{
			boolean wasFacedUp = cardRef._isFacedUp;
			_activity.getMoveInProgress().add(new SolitaireAtomicMove(_index, cardIndex, wasFacedUp, destDeckRef.getIndex(), destDeckRef._cards.size() - 1, wasFacedUp));
		}
		if(this != destDeckRef || this._deckType != D.IMPR_BASE_DECK)
			destDeckRef.lineUpCards();
		
		return cardRef;
	}
	public SolitaireCardRef moveCard(int cardIndex, SolitaireDeckRef destDeckRef)
	{
		return moveCard(cardIndex, destDeckRef, true);
	}
	public SolitaireCardRef moveCard(SolitaireCardRef cardRef, SolitaireDeckRef destDeckRef, boolean addToMoveLog)
	{
		// A card not in the pile gives index -1, and the get call then throws.
		int cardIndex = _cards.indexOf(cardRef);
		return moveCard(cardIndex, destDeckRef, addToMoveLog);
	}
	/**
	 * When the card is missing, describes the card and the top card in a message, catching
	 * anything their toString throws. If the move then throws, the pile's own description is
	 * added, the error is reported through both channels and rethrown wrapped.
	 */
	public SolitaireCardRef moveCard(SolitaireCardRef cardRef, SolitaireDeckRef destDeckRef)
	{
		int cardIndex = _cards.indexOf(cardRef);
		String suplement = "moveCard error: ";
		if(cardIndex < 0)
		{
			// Try to report as NonFatalError but continue with the crash
			suplement += "cardRef not found in the deck: ";
			try
			{
				if(cardRef != null)
					suplement += "@" + Integer.toHexString(cardRef.hashCode()) + ":";
				suplement += cardRef + ". ";
			}
			catch(Throwable t)
			{
				suplement += t.toString();
			}
			suplement += "topCard is: ";
			try
			{
				SolitaireCardRef topCard = getTopCard();
				if(topCard != null)
					suplement += "@" + Integer.toHexString(topCard.hashCode()) + ":";
				suplement += topCard + ". ";
			}
			catch(Throwable t)
			{
				suplement += t.toString();
			}
		}
		try
		{
			return moveCard(cardIndex, destDeckRef, true);
		}
		catch(Throwable t)
		{
			try
			{
				suplement += this.toString() + "; ";
			}
			catch(Throwable tt)
			{
				suplement += tt.toString();
			}
				
			AdWhirlUtil.NonFatalError.collectReport(suplement, t);
			_activity.collectReportWithDecks(suplement, t);
			throw new RuntimeException(suplement, t);
		}
	}
	/**
	 * Brings the start card and every card above it to the front, bottom first, so the dragged
	 * stack draws over other piles and keeps its own order. The start card must be in the pile,
	 * otherwise get(-1) throws.
	 */
	void takeCards(SolitaireCardRef startCard)
	{
		// restore the default faced shift of the fan
		if(_deckType == D.DEALT_DECK)
			_shiftFacedY = _defaultShiftFacedY;

		int top = _cards.size();
		int cardIndex = _cards.indexOf(startCard);
		do 
		{
			_cards.get(cardIndex)._imageView.bringToFront();
		}
		while(++cardIndex != top);
	}
	
	public boolean isCardAcceptable(SolitaireCardRef cardRef)
	{
		return _activity.isCardAcceptable(this, cardRef);
	}
	
	public void lineUpCards()
	{
		lineUpCards(true);
	}
	/**
	 * The dragged card is placed at the touch point minus the grab offset, and the cards after it
	 * continue from there, so they move with it. The shift added after each card decides where the
	 * next card goes. On an IMPR_BASE deck the plain shift is used while i < count - dealBy; for
	 * example, 10 cards dealt by 3 use it after cards 0 to 6. Stuck cards in squeeze mode 2 are
	 * spaced like face-down cards.
	 */
	public void lineUpCards(boolean optimize)
	{
		// if this is a face-up fan, adjust its shift (_shiftFacedY)
		if(_deckType == D.DEALT_DECK && optimize)
			correctShiftFacedY();
		
		int cardCount = _cards.size();
		float x = _originX;
		float y = _originY + yOffset;
		SolitaireCardRef selectedCard = _activity._draggingCard;
		float touchX = _activity._dragPointX;
		float touchY = _activity._dragPointY;
		float shiftsX = _activity._dragShiftsX;
		float shiftsY = _activity._dragShiftsY;
		int dealBy = _activity.gameStates.getDealBy();
		float shiftX = _shiftX;
		float shiftFacedX = _shiftFacedX;
		float shiftY = _shiftY;
		float shiftFacedY = _shiftFacedY;
		boolean gridAlign = false, gridAlignFaced = false;
		for(int i = 0; i < cardCount; i++)
		{
			SolitaireCardRef cardRef = _cards.get(i);
			if(cardRef == selectedCard)
			{
				x = touchX - shiftsX;
				y = touchY - shiftsY;
			}
			// The first flag governs x and the second governs y; both round down to a multiple of
			// 4, so 13 becomes 12.
			int finalx = gridAlign ? (int)(x / 4) * 4 : (int)x;
			int finaly = gridAlignFaced ? (int)(y / 4) * 4 : (int)y;
			cardRef.moveTo(finalx, finaly);
			if(i == cardCount - 1)// last card
				gridAlign = gridAlignFaced = false;
			else
			{
				boolean facedUp = cardRef._isFacedUp && !(cardRef.isStuck() && _squeezeMode == 2);
				if(_deckType == D.IMPR_BASE_DECK && i < cardCount - dealBy || !facedUp)// waste at the beginning
				{
					x += shiftX;
					y += shiftY;
					gridAlign = gridAlignX;
					gridAlignFaced = gridAlignY;
				}
				else
				{
					x += shiftFacedX;
					y += shiftFacedY;
					gridAlign = gridAlignFacedX;
					gridAlignFaced = gridAlignFacedY;
				}
			}
		}
	}

	/**
	 * Base decks get the shared empty-base card as their dummy card. The content description is
	 * "type.index".
	 */
	public void initDeckView(ViewGroup layout)
	{
		if(currentAttribute == -1)
			return;
		SolitaireCardRef dummyCard = _deckType == D.BASE_DECK? D.EMPTY_BASE_REF : null;
		SolitaireImageView imageView = new SolitaireImageView(dummyCard, this, _activity);
		imageView.setContentDescription(_deckType + "." + _index);
		layout.addView(imageView);
		_attributeImage = imageView;
	}
	
	/**
	 * updateDeckBitmap does nothing until initDeckView has created the pile view.
	 */
	public void setDeckAttribute(int attribute)
	{
		if(attribute == currentAttribute)
			return;
		currentAttribute = attribute;
		updateDeckBitmap();
	}
	
	public void requestDeckLayout()
	{
		if(_attributeImage != null) {
			AbsoluteLayout.LayoutParams lp = _attributeImage._params;
			lp.x = _originX;
			lp.y = _originY;
			_attributeImage.requestLayout();
		}
		lineUpCards();
	}

	public void updateDeckBitmap() {
		if(_attributeImage != null) {
			// At exactly scale 1 the rounded bitmap is used directly; any other scale resizes it
			// to the scaled card size.
			if(Float.compare(_scale, 1.f) == 0)
				_attributeImage.setUnfacedBitmap(RoundedBitmap.roundedBitmap.getRoundedGBBitmap(currentAttribute));
			else
				_attributeImage.setUnfacedBitmap(MyBitmap.resizeBitmap(
						RoundedBitmap.roundedBitmap.getRoundedGBBitmap(currentAttribute), _activity.cardHeight*_scale, _activity.cardWidth*_scale, _scale));
			_attributeImage.invalidate();
		}
		
	}

	/**
	 * Sets the final layout position first, then offsets the view back by the difference and
	 * animates the offset to 0. Example: moving from 100 to 140 starts at translation -40, so the
	 * view slides down from where it was.
	 */
	private void moveToY(int newY)
	{
		if(_originY + yOffset == newY)
			return;
		SolitaireImageView view = _attributeImage;
		if(view == null)
			return;
		AbsoluteLayout.LayoutParams lp = view._params;
		int deltaY = lp.y - newY;
		lp.y = newY;
		if(_activity._canAnimate)
		{
			view.setTranslationY(deltaY);
			view.animate().translationY(0).setDuration(D.MOVE_DURATION).start();
		}
		_attributeImage.requestLayout();
	}

	/**
	 * Copies position, shifts, offset and scale, but not the grid flags, squeeze mode or
	 * left-handed support flag.
	 */
	public void injectVisualAttributesTo(SolitaireDeckRef target)
	{
		target._originY = _originY;
		target._leftOriginX = _leftOriginX;
		target._rightOriginX = _rightOriginX;
		target._originX = _originX;
		target._shiftFacedX = _shiftFacedX;
		target._shiftFacedY = _shiftFacedY;
		target._defaultShiftFacedY = _defaultShiftFacedY;
		target._leftShiftX = _leftShiftX;
		target._leftShiftFacedX = _leftShiftFacedX;
		target._rightShiftX = _rightShiftX;
		target._rightShiftFacedX = _rightShiftFacedX;
		target._shiftX = _shiftX;
		target._shiftY = _shiftY;
		target.yOffset = yOffset;
		target._scale = _scale;
	}

	public void highlightImageView(int overlayColor)
	{
		if(_attributeImage != null)
			_attributeImage.highlightImageView(overlayColor);
	}

	public void resetViewAppearance() {
		if(_attributeImage != null)
			_attributeImage.resetViewAppearance();
	}

	/**
	 * Horizontal centre, three quarters of the way down the first card slot.
	 */
	public void getVisualHintPointTo(Point p)
	{
		float x = _originX + _activity.cardWidth * _scale / 2;
		float y = _originY + yOffset + _activity.cardHeight * _scale * 3.f / 4;
		p.set((int)x, (int)y);
	}

	@Override
	public String toString()
	{
		// The deck type is shifted by one to index this table, so types -1 to 4 are covered.
		String[] deckTypeNames = {"FAKE", "BASE", "WASTE", "HOME", "DEALT", "CELL"};// all types
		String[] deckStateNames = {"", "-ACTIVE", "-DEST"};
		StringBuilder builder = new StringBuilder(128);
		builder.append("[");
		builder.append(_deckEnabled ? "\u2713" : "x").append(_acceptsCards ? "Y" : "N").append(_dragEnabled ? "D" : ".").append(_autoHomeEnabled ? "A:" : ".:");
		builder.append(_index).append(":").append(deckTypeNames[_deckType + 1]).append(deckStateNames[_state]).append(":");
		builder.append("<");
		for(SolitaireCardRef card : _cards)
			builder.append(card.toString());
		builder.append(">]\t\t\u2211").append(_cards.size());
		return builder.toString();
	}

	public boolean isLeftHandleEnabled()
	{
		return _isLeftHandSupported;
	}
	
	/**
	 * Pairs with restoreDeckState; only the drag and accept flags are saved.
	 */
	public void saveDeckState()
	{
		_savedDragEnabled = _dragEnabled;
		_savedAcceptsCards = _acceptsCards;
	}
	
	public void restoreDeckState()
	{
		_dragEnabled = _savedDragEnabled;
		_acceptsCards = _savedAcceptsCards;
	}
}
