/*
 * Animates a card from its previous layout position to its current one, adding a skew-and-scale
 * flip when its shown face differs from its real face. Layout params already hold the destination,
 * so the matrix translates backwards from the old spot toward zero offset. The first frame marks
 * the animation in progress, disables interaction and increments the activity's animation count.
 * finalizeAnimation undoes this, re-enables interaction at zero and posts autoHomeMove when an
 * automatic move is running.
 */
package com.quameto.android.solitaires;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import com.adwhirl.util.AdWhirlUtil;

class CardAnimation extends Animation
{		
	private boolean isCardFlipped;
	private float _centerX;
	private float _centerY;
	
	/**
	 * Ensures each run increments and decrements the activity's animation count exactly once.
	 */
	private boolean _animationInProgress;
	
	//0 Means animation of moving cards, -1, 1 types of rotation
	private int _rotationDirection;
	private final transient SolitaireCardRef _card;
		
	private final transient CardGameActivity _activity;
				
	private final Runnable _autoHomeMove;
	
	/**
	 * Start position, captured from the card's params at construction and reset to the current
	 * params in finalizeAnimation.
	 */
	int _fromX;
	int _fromY;
	
	public CardAnimation(final SolitaireCardRef card)
	{		
		_animationInProgress = false;
		_card = card;
		
		final SolitaireImageView imageView = card._imageView;
		final AbsoluteLayout.LayoutParams params = imageView._params;
		_fromX = params.x;
		_fromY = params.y;
		_activity = _card._activity;	
		// Built once and posted to mainLayout, so autoHomeMove(false) runs after the current
		// animation callback returns.
		_autoHomeMove = new Runnable() 
		{				
			@Override
			public void run() 
			{
				_activity.autoHomeMove(false);
			}	
		};
	}
	
	void finalizeAnimation()
	{
		final SolitaireImageView imageView = _card._imageView;
		final AbsoluteLayout.LayoutParams params = imageView._params;
		
		_card.setAnimationTimeShift(0);
				
		// Records the current position as the start for the next animation and redraws the card
		// there.
		if (_fromX != params.x || _fromY != params.y)
		{		
			_fromX = params.x;
			_fromY = params.y;
			_card._imageView.invalidate();
		}
		
		// Makes the shown face match the real face even if the halfway swap never ran.
		_card.applyFacedParams();
		
		if (_animationInProgress)
		{
			_animationInProgress = false;

			// With a count already below one, the underflow is reported and the count left as is;
			// otherwise the last finishing animation re-enables interaction.
			if (!AdWhirlUtil.NonFatalError.checkAndReportIf(_activity._animationsCount < 1, "Animations count underflow"))
			{
				_activity._animationsCount--;
				if ( _activity._animationsCount == 0)
				{			
					_activity._isInteractionDisabled = false;
					
					if (_activity._autoMoveInProgress)
						_activity.mainLayout.post(_autoHomeMove);										
				}
			}
		}			
	
		_card.executeLandingAction();		
	}		

	protected void applyTransformation(float interpolatedTime, final Transformation t)
	{
		final SolitaireImageView imageView = _card._imageView;
		final AbsoluteLayout.LayoutParams params = imageView._params;
						
		// At the end no transform is applied; the card is drawn at its real params.
		if (interpolatedTime >= 1)
		{			
			finalizeAnimation();
			return; 
		}						
		
		// Only the first frame (or one at time 0) picks the mode; later frames reuse it.
		if (_animationInProgress && interpolatedTime > 0)
		{			
			//One more call of the same animation			
		}	
		else
		{				
			if (_card._shownFacedUp == _card._isFacedUp)
			{
				_rotationDirection = 0;
			}
			else
			{
				isCardFlipped = false;				
				_centerX = params.width >> 1;
				_centerY = params.height >> 1;
				// +1 when the card currently shows its face, -1 otherwise; mirrored for
				// left-handed mode.
				_rotationDirection = (_card._shownFacedUp ? 1 : -1);
				if (_activity._isLeftHanded)
					_rotationDirection = -_rotationDirection;
			}
			
			if (!_animationInProgress)
			{
				_animationInProgress = true; 
				_activity._isInteractionDisabled = true; 
				_activity._animationsCount++;			
			}
		}
						
		final float dX  = params.x - _fromX;
		final float dY  = params.y - _fromY;
		final Matrix matrix = t.getMatrix();
		
		if (_rotationDirection == 0)
		{
			// The factor runs from -1 to 0: with dX = 100 at t = 0.25 the card is drawn 75 units
			// short of its target.
			final float moveFactor = interpolatedTime-1;
			matrix.setTranslate(dX * moveFactor, dY * moveFactor);
			return;
		}
						
		// During a flip the card stays at its old spot for the first half, then travels: at t =
		// 0.75 the factor is -0.5.
		final float moveFactor = (interpolatedTime <= 0.5F ? -1 : interpolatedTime*2-2); 

		// The extra horizontal shift of centerX × sin(πt) peaks at mid-flip.
		matrix.setTranslate(dX * moveFactor - _rotationDirection*_centerX*(float)Math.sin(interpolatedTime * Math.PI), dY * moveFactor);
		
		// Wraps into (-0.5, 0.5]: direction -1 at t = 0.7 gives -0.3 and scale 1 - 0.6 = 0.4; at t
		// = 0.5 the value is 0.5, scale 0, so the card is edge-on.
		float tmpSkew = (_rotationDirection < 0 ? interpolatedTime : (1 - interpolatedTime));
		
		if (tmpSkew > 0.5)
			tmpSkew -= 1.0;
		
		if (tmpSkew != 0)
		{
			matrix.preSkew(0, (float)Math.tan(tmpSkew * Math.PI), _centerX, _centerY);
		
			final float tmpScale = 1-2*(tmpSkew < 0 ? -tmpSkew : tmpSkew);			
			matrix.preScale(tmpScale, 1, _centerX, _centerY);	
		}
		
		// The face swaps once, at the halfway point where the card is drawn edge-on.
		if (!isCardFlipped && interpolatedTime >= 0.5F)
		{			
			isCardFlipped = true;
			_card.applyFacedParams();
		}			
	}				
}
