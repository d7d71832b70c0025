/*
 * Models one playing card: a suit index, a rank index and a face state, plus, for visible cards, a
 * SolitaireImageView and a CardAnimation built in the constructor. initCard fills in the data and
 * draws from the activity's shared random generator, so _activity must be set first. setCardState
 * turns a numeric state into highlight, dimmed or hidden appearance. Flips and moves go through
 * startCardAnimation, which picks a duration from the activity's auto-move, power-saving,
 * animation and drag flags; without animation, applyFacedParams and executeLandingAction run
 * directly. Landing actions are chained by executeOnLanding and posted to the view once.
 */
package com.quameto.android.solitaires;

import android.graphics.Point;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

public class SolitaireCardRef {
	private static final String[] values = { "A", "2", "3", "4", "5", "6",
			"7", "8", "9", "10", "J", "Q", "K" };
	/**
	 * Indexed by _suit in the same order as suitsDesc (c, d, h, s); toString shows the filled
	 * symbol when faced up and the outline symbol otherwise.
	 */
	private static final String[] suitsFacedUp = { "\u2663", "\u2666", "\u2665", "\u2660" };
	private static final String[] suitsFacedDown = { "\u2667", "\u2662", "\u2661", "\u2664" };
	private static final String[] suitsDesc = { "c", "d", "h", "s" };
	private static final char[] solverSuitMappingsUnfaced = {'C', 'D', 'H', 'S'};
	private static final char[] solverSuitMappingsFaced = {'c', 'd', 'h', 's'};
	/**
	 * Rank index 9 (the ten) maps to '0', so each rank is a single character here.
	 */
	private static final char[] solverRankMappings = {'A', '2', '3', '4', '5', '6',
			'7', '8', '9', '0', 'J', 'Q', 'K' };
	// Not serialized with the card.
	transient CardGameActivity _activity;
	public boolean _isFacedUp;
	public boolean _visible;
	public transient SolitaireDeckRef _deckRef;
	public int _suit, _value;

	public SolitaireCardRef() {
	}

	public SolitaireCardRef(CardGameActivity activity) {
		this(0, 0, false, activity);
	}

	private SolitaireCardRef(int suit, int value, boolean faced, CardGameActivity activity) {
		this(suit, value, faced, activity, true);
	}
	
	/**
	 * With visible false, no image view or animation is created; methods that check _visible
	 * return early, but highlightImageView, resetViewAppearance, getScreenPosition and
	 * getVisualHintPointTo need a visible card.
	 */
	public SolitaireCardRef(int suit, int value, boolean faced, CardGameActivity activity, boolean visible) {
		_activity = activity;
		_visible = visible;
		initCard(suit, value, faced);
		if (!_visible) return;

		// The view starts GONE.
		SolitaireImageView imageView = new SolitaireImageView(this, null, activity);
		imageView.setVisibility(View.GONE);
		this._imageView = imageView;

		CardAnimation cardAnimation = new CardAnimation(this);
		cardAnimation.setDuration(D.MOVE_DURATION);
		cardAnimation.setInterpolator(linearInterpolator);
		this._cardAnimation = cardAnimation;
	}
	
	// Like initCard, also recording which copy of the card this is (shown in the description)
	private int copy = 0;
	/**
	 * Only this overload sets copy; the three-argument form keeps whatever copy was stored before.
	 */
	public SolitaireCardRef initCard(int suit, int value, boolean faced,
			int copy) {
		this.copy = copy;
		return initCard(suit, value, faced);
	}
	
	public SolitaireCardRef initCard(int suit, int value, boolean faced) {
		_suit = suit;
		_value = value;
		_shownFacedUp = faced;
		_isFacedUp = faced;
		// During construction _imageView is still null here, because it is assigned after
		// initCard, so the description is set only on later initCard calls.
		if (_imageView != null) _imageView.setContentDescription(toDescription());
		
		// Advance the shared random generator by two values per card.
		_activity.random.nextInt(1000);
		_activity.random.nextInt(1000);
		return this;
	}
	
	// Current display state of the card.
	int _state;
	
	public boolean isStuck() {
		return _state == 5;
	}
	public boolean isDemoDisabled() {
		return _state == 7;
	}
	public boolean isFadedOut() {
		return _state == 6;
	}
	
	public void setCardState(int cardState) {
		int oldSt = _state;
		// Repeating the current state does nothing; invisible cards only record the state.
		if (oldSt == cardState) return;
		this._state = cardState;
		if (!_visible) return;

		SolitaireImageView iv = this._imageView;
		switch (cardState) {
		case 0:
			iv.setInactive(false);
			_imageView.highlightImageView(0);
			break;
		case 1:
			iv.highlightImageView(0x7FFFC700);
			_imageView.setInactive(false);
			break;
		case 2:
			iv.setInactive(true);
			// Leaving state 1 clears its highlight, but from states 3, 4, 5 or 7 the highlight
			// stays while the card is dimmed.
			if (oldSt == 1) {
				_imageView.highlightImageView(0);
			}
			break;
		case 3:
			iv.highlightImageView(0x7FFF0000);
			_imageView.setInactive(false);
			break;
		case 4:
			iv.highlightImageView(0x4F00FF00);
			_imageView.setInactive(false);
			break;
		case 5:
			iv.highlightImageView(0x4F6080E0);
			_imageView.setInactive(false);
			break;
		case 6:
			// State 6 only hides the view and does not touch the highlight or inactive flag.
			iv.setHidden(true);
			break;
		case 7:
			iv.highlightImageView(0x50000000);
			_imageView.setInactive(false);
			break;
		default:
			break;
		}
		_imageView.invalidate();
	}
	
	/**
	 * Face state currently drawn by the image view; may lag behind
	 * _isFacedUp until applyFacedParams is called.
	 */
	boolean _shownFacedUp;
	
	void applyFacedParams() {
		if (_shownFacedUp == _isFacedUp || !_visible) {
			return;
		}
		_shownFacedUp = _isFacedUp;
		_imageView.invalidate();
	}

	public void setFacedUp(boolean faced) {
		setFacedUp(faced, true);
	}
	
	public void setFacedUp(boolean faced, boolean undoable) {
		if (faced == _isFacedUp) {
			// Do nothing
			return;
		}
		_isFacedUp = faced;
		if (!_visible) return;

		// Record the flip as part of the current move
		if (undoable) {
			// Needs _deckRef; the move records the same deck and card index as source and target,
			// with the face going from !faced to faced.
			int deckIndex = _deckRef.getIndex();
			int cardIndex = _deckRef._cards.indexOf(this);
			_activity.getMoveInProgress().add(
					new SolitaireAtomicMove(deckIndex, cardIndex, !faced, deckIndex, cardIndex, faced)
			);
		}
		if (_activity._canAnimate) {
			startCardAnimation(false);
		}
		else {
			applyFacedParams();
			executeLandingAction();
		}
		
		// Clear the shift after every flip.
		setAnimationTimeShift(0);
	}

	// Start offset applied to the next card animation
	private long _animationTimeShift;
	
	void setAnimationTimeShift(long timeShift) {
		_animationTimeShift = timeShift;
	}
	
	private static final LinearInterpolator linearInterpolator = new LinearInterpolator();
        
	SolitaireImageView _imageView;
	CardAnimation _cardAnimation;

	void startCardAnimation(boolean instant) {
		// An instant move onto an IMPR_BASE_DECK skips the animation and runs the landing action
		// at once.
		if (instant && _deckRef._deckType == D.IMPR_BASE_DECK) {
			executeLandingAction();
			return;
		}
		
                long duration;
		if (_activity._autoMoveInProgress) {
                        if (_activity._isPowerSaving) {
                                duration = D.PS_AM_MOVE_DURATION;
                        } else {
                                duration = D.AM_MOVE_DURATION;
                        }
                } else {
                        if (_activity._canAnimate && !_activity._dragStarted) {
                                duration = D.MOVE_DURATION;
			} else {
                                duration = 0;
                        }
                }
		
		// Instant moves run at half duration
		if (instant) duration = duration >> 1;
		_cardAnimation.setDuration(duration);
		_cardAnimation.setStartOffset(_animationTimeShift);
		_imageView.startAnimation(_cardAnimation);
	}

	void moveTo(int newX, int newY) {
		AbsoluteLayout.LayoutParams para = _imageView._params;
		int fromX = para.x;
		int fromY = para.y;
		
		boolean canAnimate = true;

		// While cards are queued for animation, this card joins the queue
		if (_activity.cardsToAnimate.size() > 0) {
			// canAnimate follows the result of add, so when add reports no change, no animation is
			// started for this card here.
			canAnimate = _activity.cardsToAnimate.add(this);
		}
		
		// A false result means the card is invisible or already at the target, and nothing is
		// animated.
		boolean moved = setPosition(newX, newY);
		
		if (!moved) {
			return;
		}
		// Do not restart a running animation while a card is being dragged
		if (canAnimate) {
			if (_cardAnimation.hasStarted() && !_cardAnimation.hasEnded()) {
				if (_activity._draggingCard != null) {
					return;
				}
			}
			// The start point is taken from the params as they were before setPosition overwrote
			// them.
			_cardAnimation._fromX = fromX;
			_cardAnimation._fromY = fromY;
			
			// With animation off, the move is instant and gets a zero duration unless an auto-move
			// is running.
			startCardAnimation(!_activity._canAnimate);
		}
	}
	
        public boolean setPosition(int newX, int newY) {
		if (!_visible) return false;

		SolitaireImageView iv = this._imageView;
		AbsoluteLayout.LayoutParams para = iv._params;
		if (newX == para.x && newY == para.y) {
			return false;
		}
                para.x = newX;
                para.y = newY;
                iv.requestLayout();
                return true;
	}
	
	public AbsoluteLayout.LayoutParams getScreenPosition() {
		return _imageView._params;
	}

	private Runnable _landingAction;
	void executeOnLanding(Runnable r) {
		if (_landingAction != null) {
			Runnable prev = _landingAction;
			// Actions run in registration order, each earlier one before r.
			_landingAction = () -> {
				prev.run();
				r.run();
			};
		}
		else {
			_landingAction = r;
		}
	}
	void executeLandingAction() {
		if (_landingAction == null) return;
		// Posting defers the action to the view's message queue; clearing the field makes each
		// action run only once.
		_imageView.post(_landingAction);
		_landingAction = null;
	}
	
	public void highlightImageView(int color) {
		_imageView.highlightImageView(color);
	}
	
	public void resetViewAppearance() {
		_imageView.resetViewAppearance();
	}
	
	// By default, point to the bottom of the card
	public void getVisualHintPointTo(Point pt) {
		AbsoluteLayout.LayoutParams para = _imageView._params;
		// Give the hint point somewhat lower location (but within the card!)
		pt.set(para.x + para.width / 2, para.y + para.height * 3 / 4);
	}
	
	@Override
	public String toString() {
		// Example: _value 0 and _suit 3 faced up gives "A" followed by the filled spade.
		return values[_value] + (_isFacedUp ? suitsFacedUp[_suit] : suitsFacedDown[_suit]);
	}
	
	public String toDescription() {
		// Example: suit 2, value 11 and copy 1 give "h.Q.1"; with copy 0 the suffix is omitted.
		return suitsDesc[_suit] + "." + values[_value] + (copy > 0 ? "."+copy : "");  
	}
}
