/*
 * Draws one line of outlined text with an optional icon to its left as a custom View.
 * initLabelView prepares the paint, colours and outline width; setText, setTextColor and
 * setIconVisible change state and, where needed, rebuild the icon bitmap and request layout and
 * redraw. Measuring and drawing share getTextHeight and getTextMargin, so the icon is sized as a
 * percentage of the text height and the text is shifted right by the icon plus a gap. onDraw
 * paints the text twice, a black stroked pass beneath a filled pass in the label colour.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quameto.android.solitaire.strategy.R;

public class LabelView extends View {
	/**
	 * Gap after the icon as a percentage of icon size, fixed at class load from a static flag.
	 */
	private static final int ICON_PADDING_RIGHT = D.spiderGame ? 10 : 15;
	/**
	 * Icon side as a percentage of text height; initLabelView overwrites it.
	 */
	private int ICON_SIZE_SCALE = 90;

	private final Context mContext;

	private int mIconResourceId;
	private Bitmap mBitmap;

	private String mText;
	private int mColor;

	/**
	 * Loaded from integer resources; the default colour is swapped for the restyled one when text
	 * is drawn and leaves the icon untinted.
	 */
	private int STATUS_LINE_COLOR_DEFAULT;
	private int STATUS_LINE_COLOR_RESTYLE;

	private boolean mIconVisible;

	private Paint mTextPaint;

	public LabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initLabelView(1f, 0);
	}

	final void initLabelView(float textScale, int iconResourceId){
		// Defaults: font size 24, icon at 75% of text height, outline on.
		initLabelView(iconResourceId, textScale, 24, 75, true);
	}
	void initLabelView(int iconResId, float textScale, int fontSize, int iconScale, boolean useOutline) {
		Resources r = getResources();
		STATUS_LINE_COLOR_DEFAULT = r.getInteger(R.integer.defaultStatusLineColor);
		STATUS_LINE_COLOR_RESTYLE = r.getInteger(R.integer.defaultStatusLineRestyled);

		mIconResourceId = iconResId;
		mTextPaint = new Paint();
		try{
			// If the font can't be loaded the paint keeps its default typeface.
			Typeface font = ResourcesCompat.getFont(mContext, R.font.ubuntu_regular);
			mTextPaint.setTypeface(font);
		}catch (Throwable e){
			//ignore
		}
		mTextPaint.setAntiAlias(true);
		// Size is truncated, e.g. 24 × 1.5 gives 36.
		mTextPaint.setTextSize((int) (fontSize * textScale));
		mIconVisible = false;

		setTextColor(0);
		mText = "";
		// Outline pen width: 0 without outline, 2 at textScale ≤ 1, 4 above.
		int penWidth = !useOutline ? 0 : textScale <= 1f ? 2 : 4;
		ICON_SIZE_SCALE = iconScale;
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setStrokeWidth(penWidth);
	}

	public void setText(String text) {
		mText = text;
		// Width depends on the text, so layout is requested as well as a redraw.
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		// The icon tint depends on mColor, so it is rebuilt only when the colour really changes
		// and the icon is shown.
		if (mColor != color) {
			mColor = color;
			if (mIconVisible)
				updateIcon();
		}
	}

	public void setIconVisible(boolean visible) {
		// Hiding frees the bitmap; showing rebuilds it only when switching from hidden.
		if (!visible) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		} else {
			if (visible != mIconVisible)
				updateIcon();
		}
		if (mIconVisible != visible) {
			requestLayout();
			invalidate();
			mIconVisible = visible;
		}
	}

	private void updateIcon() {
		VectorDrawableCompat icon = null;
		try {
			icon = VectorDrawableCompat.create(mContext.getResources(), mIconResourceId, mContext.getTheme());
		}catch (Throwable e){
			//ignore
		}
		// Without a drawable the previous bitmap, if any, is kept.
		if (icon == null){
			return;
		}
		// Square icon, e.g. text height 40 at 75% gives 30 px.
		int iconSize = getTextHeight() * ICON_SIZE_SCALE / 100;

		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = MyBitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		// Non-default colours tint the icon with HSL lightness cut to 75%, e.g. 0.8 becomes 0.6;
		// SRC_ATOP keeps the icon's shape.
		if (mColor != STATUS_LINE_COLOR_DEFAULT) {
			int iconColor = mColor;
			float l = 75;
			float[] hsl = new float[3];
			ColorUtils.RGBToHSL(Color.red(iconColor), Color.green(iconColor), Color
					.blue(iconColor), hsl);
			hsl[2] = hsl[2] * l / 100;
			if (hsl[2] > 1)
				hsl[2] = 1;
			iconColor = ColorUtils.HSLToColor(hsl);
			icon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP));
		}
		icon.setBounds(0, 0, iconSize, iconSize);
		icon.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int getTextMargin() {
		if (mBitmap == null)
			return 0;
		// Icon size plus ICON_PADDING_RIGHT percent, e.g. 30 + 30 × 15 / 100 = 34.
		int m = getTextHeight() * ICON_SIZE_SCALE / 100;
		m = m + m * ICON_PADDING_RIGHT / 100;
		return m;
	}

	private int getTextWidth() {
		// Adding 0.5 before the int cast rounds the summed width to the nearest pixel.
		return (int) (mTextPaint.measureText(mText)
				+ getPaddingLeft() + getPaddingRight()
				+ mTextPaint.getStrokeWidth() + 0.5
				+ getTextMargin());
	}

	private int getTextHeight() {
		// ascent is negative, so −ascent + descent is the glyph span.
		return (int) (-mTextPaint.ascent() + mTextPaint.descent()
				+ getPaddingTop() + getPaddingBottom()
				+ mTextPaint.getStrokeWidth() + 0.5);
	}

	private int measureWidth(int measureSpec) {
		int result;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		// EXACTLY takes the given size, AT_MOST caps the content size, any other mode uses the
		// content size.
		if (mode == MeasureSpec.EXACTLY) {
			result = size;
		} else {
			// measure text
			result = getTextWidth();

			if (mode == MeasureSpec.AT_MOST)
				result = Math.min(result, size);
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		if (mode == MeasureSpec.EXACTLY)
			result = size;
		else {
			result = getTextHeight();
			if (mode == MeasureSpec.AT_MOST)
				result = Math.min(result, size);
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			int maxH = getTextHeight();
			int iconSize = maxH * ICON_SIZE_SCALE / 100;
			// Centres the icon vertically, e.g. (40 − 30) / 2 = 5.
			int dy = (maxH - iconSize) / 2;
			int dx = 0 * ICON_PADDING_RIGHT / 100;
			canvas.drawBitmap(mBitmap, dx + getPaddingLeft(), dy
					+ getPaddingTop(), null);
		}
		// The first pass draws the widened stroke in black as an outline; the filled pass below
		// covers its centre.
		mTextPaint.setColor(Color.BLACK);
		float x = getPaddingLeft() + getTextMargin();
		// Baseline at top padding minus ascent, so the glyph tops meet the padding.
		float y = (int) (getPaddingTop() - mTextPaint.ascent());
		canvas.drawText(mText, x, y, mTextPaint);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(mColor == STATUS_LINE_COLOR_DEFAULT ? STATUS_LINE_COLOR_RESTYLE : mColor);
		canvas.drawText(mText, x, y, mTextPaint);
		// Restores the stroked style that the next draw's outline pass relies on.
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

}
