/*
 * Draws one card or deck slot at a fixed place in an AbsoluteLayout and passes its touches on to
 * the activity. _params is built from the deck's origin and scale and also serves as the view's
 * screen rectangle. onDraw paints the base image first, then up to three translucent rounded
 * overlays: inactive shading, the highlight colour and the blink colour. Each setter only stores
 * its state and calls invalidate.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * View of one card (face from the card sheets of CardsParameters, or its back) or of a deck
 * placeholder (the deck's symbol bitmap). Highlights are drawn as a rounded overlay.
 */
@SuppressLint("ViewConstructor")
public class SolitaireImageView extends View {
	/**
	 * Placeholder face colours indexed by _card._suit, so the suit must be 0 to 3.
	 */
	private static final int[] SUIT_COLORS = {0xFF2E7D32, 0xFFEF6C00, 0xFFC62828, 0xFF1565C0};

	final AbsoluteLayout.LayoutParams _params;
	final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final OverlayHighlight overlayHighlight = new OverlayHighlight();
	private final SolitaireCardRef _card;
	private final CardGameActivity _activity;
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final RectF roundRect = new RectF();
	private Bitmap _unfacedBitmap;
	private int _highlightColor;
	private boolean _inactive, _hidden;

	/** A blinking overlay over the view, used to point at a deck. */
	class OverlayHighlight {
		int color;

		/**
		 * Shows a half-transparent white overlay at once and clears it period milliseconds later.
		 * A second call made within period is cleared when the first delay ends.
		 */
		void blink(int period) {
			color = 0x7FFFFFFF;
			invalidate();
			postDelayed(() -> {
				color = 0;
				invalidate();
			}, period);
		}
	}

	public SolitaireImageView(SolitaireCardRef card, SolitaireDeckRef deck, CardGameActivity activity) {
		super(activity);
		_card = card;
		_activity = activity;
		// Without a deck, the view takes the plain card size at (0, 0). A deck's scale multiplies
		// both sides and the result is truncated, so 100 × 150 at scale 0.8 gives 80 × 120.
		float scale = deck == null ? 1f : deck._scale;
		_params = new AbsoluteLayout.LayoutParams((int) (activity.cardWidth * scale), (int) (activity.cardHeight * scale),
				deck == null ? 0 : deck._originX, deck == null ? 0 : deck._originY);
		setLayoutParams(_params);
	}

	void setInactive(boolean inactive) {
		_inactive = inactive;
		invalidate();
	}

	void highlightImageView(int argb) {
		_highlightColor = argb;
		invalidate();
	}

	void setHidden(boolean hidden) {
		_hidden = hidden;
		invalidate();
	}

	void resetViewAppearance() {
		_highlightColor = 0;
		_inactive = false;
		_hidden = false;
		overlayHighlight.color = 0;
		invalidate();
	}

	void getScreenRect(Rect rect) {
		// Read from the layout params rather than the measured layout, so the rectangle is valid
		// even before the view has been laid out.
		rect.set(_params.x, _params.y, _params.x + _params.width, _params.y + _params.height);
	}

	void applyDimensions(int width, int height) {
		if (_params.width == width && _params.height == height)
			return;
		_params.width = width;
		_params.height = height;
		requestLayout();
	}

	void setUnfacedBitmap(Bitmap bitmap) {
		_unfacedBitmap = bitmap;
		invalidate();
	}

	private boolean isCard() {
		// A null card or D.EMPTY_BASE_REF means the view shows _unfacedBitmap instead of a card.
		return _card != null && _card != D.EMPTY_BASE_REF;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_hidden)
			return;
		int w = getWidth(), h = getHeight();
		dstRect.set(0, 0, w, h);
		roundRect.set(dstRect);
		// The corner radius is a tenth of the width, for example 12 px on a 120 px wide view. It
		// is used by the placeholder and by every overlay.
		float radius = w / 10f;
		CardsParameters cp = CardsParameters.cardsParameters;
		if (isCard()) {
			Bitmap sheet = null;
			if (_card._shownFacedUp) {
				// srcRect is passed in to be filled, and is then the source rectangle that
				// drawBitmap cuts from the returned sheet.
				sheet = cp.getSheetByIndex(cp.getSheetIndexAndRect(srcRect, _card._suit, _card._value));
			} else {
				sheet = cp.getBackBitmap();
				if (sheet != null)
					srcRect.set(0, 0, sheet.getWidth(), sheet.getHeight());
			}
			if (sheet != null) {
				canvas.drawBitmap(sheet, srcRect, dstRect, _paint);
			} else {
				// no sheet or back loaded: a plain card of the suit colour, or a plain back
				_paint.setStyle(Paint.Style.FILL);
				_paint.setColor(_card._shownFacedUp ? SUIT_COLORS[_card._suit] : 0xFF37474F);
				canvas.drawRoundRect(roundRect, radius, radius, _paint);
				if (_card._shownFacedUp) {
					_paint.setColor(Color.WHITE);
					_paint.setTextSize(h / 4f);
					canvas.drawText(_card.toString(), w / 10f, h / 4f, _paint);
				}
			}
		} else if (_unfacedBitmap != null) {
			// A null source rectangle draws the whole bitmap, stretched to fill the view.
			canvas.drawBitmap(_unfacedBitmap, null, dstRect, _paint);
		}
		_paint.setStyle(Paint.Style.FILL);
		if (_inactive) {
			_paint.setColor(0x60000000);
			canvas.drawRoundRect(roundRect, radius, radius, _paint);
		}
		if (_highlightColor != 0) {
			_paint.setColor(_highlightColor);
			canvas.drawRoundRect(roundRect, radius, radius, _paint);
		}
		if (overlayHighlight.color != 0) {
			_paint.setColor(overlayHighlight.color);
			canvas.drawRoundRect(roundRect, radius, radius, _paint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touches are handled by the activity in the coordinates of the card area
		event.offsetLocation(getLeft(), getTop());
		boolean handled = _activity.onTableTouch(event);
		event.offsetLocation(-getLeft(), -getTop());
		return handled;
	}
}
