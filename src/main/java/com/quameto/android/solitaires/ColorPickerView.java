/*
 * Draws a square colour picker with an outer sweep-gradient ring of hues, an inner ring of greys,
 * a centre disc in the current colour and a circular marker on the ring where that colour sits.
 * onMeasure asks for 220dp and squares the view, and onSizeChanged derives the ring radii and
 * widths that both onDraw and onTouchEvent use. A touch on a ring sets markerAngle, markerOnGreys
 * and currentColor, then repaints. resolveColor runs the other way, mapping mInitialColor back to
 * a ring and an angle.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Colour ring for ColorPreferenceDialogFragmentCompat: an outer ring of hues and an inner ring of
 * greys (white to black and back). Touching a ring picks the colour under the finger into currentColor;
 * the centre disc shows it. resolveColor places the marker for mInitialColor and makes it the
 * current colour.
 */
public class ColorPickerView extends View {
    /**
     * The first stop is repeated at the end so the sweep wraps back to its start at 360 degrees
     * without a seam; with null positions SweepGradient spaces the seven stops evenly, 60 degrees
     * apart.
     */
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    /**
     * White at 0 and 360 degrees and black at 180, the same mapping that greyAt and resolveColor
     * use.
     */
    private static final int[] GREYS = {0xFFFFFFFF, 0xFF000000, 0xFFFFFFFF};

    /**
     * The colour the picker opened with; only resolveColor reads it, while touches change
     * currentColor.
     */
    int mInitialColor;
    int currentColor;
    /**
     * Package-private so the centre disc colour can be read from outside; every change to
     * currentColor also sets this paint.
     */
    final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGreyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * All four are zero until onSizeChanged runs, and onDraw and onTouchEvent depend on them.
     */
    private float hueRadius, greyRadius, centerRadius, ringWidth;
    /** Marker angle in degrees, clockwise from 3 o'clock, and the ring it sits on. */
    private float markerAngle;
    private boolean markerOnGreys;

    public ColorPickerView(View dialogView, int initialColor) {
        super(dialogView.getContext());
        density = getResources().getDisplayMetrics().density;
        mInitialColor = initialColor;
        currentColor = initialColor;
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        // The gradients are centred at 0,0 because onDraw translates the canvas to the view centre
        // before drawing.
        mHuePaint.setShader(new SweepGradient(0, 0, HUES, null));
        mHuePaint.setStyle(Paint.Style.STROKE);
        mGreyPaint.setShader(new SweepGradient(0, 0, GREYS, null));
        mGreyPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        // This 3dp stroke is also subtracted from hueRadius, so the marker on the outer ring stays
        // inside the view.
        mMarkerPaint.setStrokeWidth(3 * density);
        mCenterPaint.setColor(currentColor);
    }

    /** Shows mInitialColor: it becomes the current colour and the marker moves to its ring spot. */
    void resolveColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(mInitialColor, hsv);
        // A colour with saturation below 0.15 counts as a grey and goes on the inner ring at (1 -
        // value) * 180 degrees, so white gives 0, value 0.5 gives 90 and black gives 180; any
        // other colour sits on the hue ring at its hue in degrees.
        markerOnGreys = hsv[1] < 0.15f;
        markerAngle = markerOnGreys ? (1 - hsv[2]) * 180 : hsv[0];
        // The exact initial colour is kept rather than the ring colour under the marker, so a
        // faintly tinted grey is not replaced by a pure grey.
        currentColor = mInitialColor;
        mCenterPaint.setColor(currentColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (220 * density);
        // resolveSize honours the parent's exact or at-most limits, and taking the smaller side
        // keeps the view square so the circles fit.
        int size = Math.min(resolveSize(wanted, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: at 600x600 px and density 3, radius is 300, ringWidth 72, hueRadius 300 - 36 -
        // 9 = 255, greyRadius 255 - 79.2 = 175.8 and centerRadius 175.8 - 57.6 = 118.2, which
        // leaves gaps between the rings.
        float radius = Math.min(w, h) / 2f;
        ringWidth = radius * 0.24f;
        hueRadius = radius - ringWidth / 2 - mMarkerPaint.getStrokeWidth();
        greyRadius = hueRadius - ringWidth * 1.1f;
        centerRadius = greyRadius - ringWidth * 0.8f;
        mHuePaint.setStrokeWidth(ringWidth);
        mGreyPaint.setStrokeWidth(ringWidth * 0.8f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawCircle(0, 0, hueRadius, mHuePaint);
        canvas.drawCircle(0, 0, greyRadius, mGreyPaint);
        canvas.drawCircle(0, 0, centerRadius, mCenterPaint);

        double a = Math.toRadians(markerAngle);
        float r = markerOnGreys ? greyRadius : hueRadius;
        // the marker contrasts with the picked colour: dark on light colours, light on dark ones
        mMarkerPaint.setColor(isLight(currentColor) ? Color.BLACK : Color.WHITE);
        // Screen y grows downward, so cos and sin of markerAngle place the marker clockwise from 3
        // o'clock, matching the sweep direction of the gradients.
        canvas.drawCircle((float) (r * Math.cos(a)), (float) (r * Math.sin(a)), ringWidth * 0.35f, mMarkerPaint);
    }

    private static boolean isLight(int color) {
        // Weighted brightness on a 0 to 255 scale; pure yellow gives 225930 / 1000 = 225 and
        // counts as light, while pure blue gives 29 and counts as dark.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 140;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getWidth() / 2f;
        float y = event.getY() - getHeight() / 2f;
        float distance = (float) Math.hypot(x, y);
        // Each hit band matches its ring's drawn stroke: half of ringWidth for hues and 0.4 of it
        // for the thinner grey ring.
        boolean onHues = Math.abs(distance - hueRadius) <= ringWidth / 2;
        boolean onGreys = Math.abs(distance - greyRadius) <= ringWidth * 0.4f;
        // A press off both rings (centre disc, gaps, corners) returns false, so the view gets no
        // further events of that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !onHues && !onGreys)
            return false;
        // The ring is chosen only at the press, so a drag keeps picking from that ring by angle
        // alone, even when the finger leaves it.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            markerOnGreys = onGreys;
        float angle = (float) Math.toDegrees(Math.atan2(y, x));
        // atan2 returns -180 to 180, so negatives are wrapped into 0 to 360; a point straight
        // above the centre gives -90, which becomes 270.
        if (angle < 0)
            angle += 360;
        markerAngle = angle;
        // The hue ring always yields a fully saturated colour at full value.
        currentColor = markerOnGreys ? greyAt(angle) : Color.HSVToColor(new float[]{angle, 1f, 1f});
        mCenterPaint.setColor(currentColor);
        invalidate();
        return true;
    }

    /** Grey of the inner ring at the angle: white at 0 degrees, black at 180. */
    private static int greyAt(float angle) {
        // Distance from 180 degrees scaled to 0 to 255: 0 degrees gives 255, 90 gives 127.5
        // rounded to 128, 180 gives 0 and 270 gives 128 again.
        int v = Math.round(255 * Math.abs(angle / 180f - 1f));
        return Color.rgb(v, v, v);
    }
}
