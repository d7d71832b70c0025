/*
 * Draws a panel as nested rounded rectangles: the outer contour colour, then the inner contour
 * colour inset by the outer width, then the fill inset again, so each layer shows as a ring around
 * the next one. Every setter stores an override and calls invalidateSelf. draw fills any null
 * override from the shared SolitaireShapeDefaultStyle at that moment.
 */
package com.quameto.android.solitaires;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Panel background: a rounded (or elliptic-cornered) rectangle with an outer and an inner contour
 * around a flat or gradient fill. Sides aligned with a screen edge get no corners and no contour.
 * Whatever is not set here comes from {@link SolitaireShapeDefaultStyle}, which RuntimeColoring
 * keeps in step with the colour theme.
 */
public class ShapedBackgroundDrawable extends Drawable {

  /**
   * The app-wide defaults (the menu's look), read at draw time so a theme change shows on the next
   * redraw. Widths and the corner radius are in pixels.
   */
  public enum SolitaireShapeDefaultStyle {
    solitaireShapeDefaultStyle;

    public int[] gradientColors = null;
    public int fillColor = 0xF0263238;
    public int innerContourColor = 0xFF263238;
    public int outerContourColor = 0x66000000;
    public int innerContourWidth = dp(1);
    public int outerContourWidth = dp(2);
    public int cornerRadius = dp(16);

    /**
     * Runs when the enum is first initialised and uses the system density, with 0.5 added before
     * truncation. At density 2.75, dp(16) = (int) 44.5 = 44 px and dp(1) = (int) 3.25 = 3 px.
     */
    private static int dp(int dp) {
      return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
  }

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rect = new RectF();

  /**
   * gradientSet tells "set to null" (a flat fill) apart from "never set" (use the default
   * gradient), which a null gradient alone could not show.
   */
  private boolean gradientSet;
  private int[] gradient;
  private Integer fillColor, innerContourColor, outerContourColor;
  private Integer innerContourWidth, outerContourWidth, cornerRadius;
  private boolean alignedLeft, alignedTop, alignedRight, alignedBottom;
  private boolean elliptic;
  private int directionX = 0, directionY = 1;
  /**
   * The drawable's own alpha, from 0 to 255. It is multiplied into each layer rather than kept on
   * the paint, because paint.setColor replaces the paint's alpha for every layer.
   */
  private int alpha = 255;

  public ShapedBackgroundDrawable() {
  }

  /**
   * Gradient colours of the fill along the gradient direction; null for a flat fill.
   */
  public void setGradient(@Nullable int[] colorsOrNull) {
    gradient = colorsOrNull;
    gradientSet = true;
    invalidateSelf();
  }

  /**
   * The fill colour, an optional gradient end colour and the contour colours (null keeps the
   * default). A fill colour that does not start the current gradient replaces it with a flat fill.
   */
  public void setColors(int fill, @Nullable Integer gradientEnd, @Nullable Integer innerContour, @Nullable Integer outerContour) {
    fillColor = fill;
    // The current gradient is read before any change, falling back to the default one. So if the
    // default gradient starts with a colour other than the new fill, it is also replaced by a flat
    // fill. Example: current {A, B} with fill C and no end colour becomes flat C, while fill A
    // keeps {A, B}.
    int[] current = getGradient();
    if (gradientEnd != null) {
      setGradient(new int[]{fill, gradientEnd});
    } else if (current != null && current[0] != fill) {
      setGradient(null);
    }
    // Unlike the fill, the contour colours are overwritten even with null, which returns them to
    // the defaults.
    innerContourColor = innerContour;
    outerContourColor = outerContour;
    invalidateSelf();
  }

  /**
   * Opacity from 0 (invisible) to 1 (as the colours are).
   */
  public void setNormalizedOpacity(float opacity) {
    // Clamped first, then rounded: 0.5 gives 128, 1.7 gives 255 and -1 gives 0.
    setAlpha(Math.round(Math.max(0f, Math.min(1f, opacity)) * 255));
  }

  public void setAlignedSides(boolean left, boolean top, boolean right, boolean bottom) {
    alignedLeft = left;
    alignedTop = top;
    alignedRight = right;
    alignedBottom = bottom;
    invalidateSelf();
  }

  /**
   * Contour widths and the corner radius in pixels; a null radius keeps the default.
   */
  public void setContours(int innerWidth, int outerWidth, @Nullable Integer radius) {
    innerContourWidth = innerWidth;
    outerContourWidth = outerWidth;
    cornerRadius = radius;
    invalidateSelf();
  }

  /**
   * Elliptic corners are twice as wide as they are high.
   */
  public void setElliptic(boolean elliptic) {
    this.elliptic = elliptic;
    invalidateSelf();
  }

  /**
   * The gradient's direction: (0, 1) runs top to bottom, (1, 0) left to right, negative values
   * reverse it.
   */
  public void setScrollDirections(int horizontal, int vertical) {
    // Only the signs are kept, so (5, -3) acts as (1, -1): a diagonal running from bottom-left to
    // top-right.
    directionX = Integer.signum(horizontal);
    directionY = Integer.signum(vertical);
    invalidateSelf();
  }

  private int[] getGradient() {
    return gradientSet ? gradient : SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.gradientColors;
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    SolitaireShapeDefaultStyle style = SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle;
    Rect bounds = getBounds();
    if (bounds.isEmpty()) {
      return;
    }
    int outerWidth = outerContourWidth != null ? outerContourWidth : style.outerContourWidth;
    int innerWidth = innerContourWidth != null ? innerContourWidth : style.innerContourWidth;
    float ry = cornerRadius != null ? cornerRadius : style.cornerRadius;
    // Only the horizontal radius is doubled, so a 16 px radius gives 32 × 16 corners.
    float rx = elliptic ? ry * 2 : ry;

    // Aligned sides are pushed out of the bounds, so their corners and contours are clipped away.
    float extent = rx + ry + outerWidth + innerWidth;
    rect.set(bounds);
    if (alignedLeft) rect.left -= extent;
    if (alignedTop) rect.top -= extent;
    if (alignedRight) rect.right += extent;
    if (alignedBottom) rect.bottom += extent;

    canvas.save();
    canvas.clipRect(bounds);
    paint.setShader(null);
    if (outerWidth > 0) {
      drawLayer(canvas, outerContourColor != null ? outerContourColor : style.outerContourColor, rx, ry);
      // Each layer shrinks the rectangle and both radii by its width, so the next curve stays
      // concentric; the radii stop at 0. For example, ry 44 with outer width 6 leaves 38 for the
      // inner contour, and 35 for the fill after an inner width of 3.
      rect.inset(outerWidth, outerWidth);
      rx = Math.max(0, rx - outerWidth);
      ry = Math.max(0, ry - outerWidth);
    }
    if (innerWidth > 0) {
      drawLayer(canvas, innerContourColor != null ? innerContourColor : style.innerContourColor, rx, ry);
      rect.inset(innerWidth, innerWidth);
      rx = Math.max(0, rx - innerWidth);
      ry = Math.max(0, ry - innerWidth);
    }
    int[] colors = getGradient();
    // A LinearGradient needs at least two colours, so a null or one-colour array uses the flat
    // fill instead.
    if (colors != null && colors.length > 1) {
      float cx = rect.centerX(), cy = rect.centerY();
      // hx and hy are half the rectangle along the direction, so the gradient runs edge to edge
      // through the centre. A (0, 0) direction would make the start and end the same point, so it
      // falls back to top to bottom.
      float hx = directionX * rect.width() / 2, hy = directionY * rect.height() / 2;
      if (hx == 0 && hy == 0) {
        hy = rect.height() / 2;
      }
      paint.setShader(new LinearGradient(cx - hx, cy - hy, cx + hx, cy + hy, colors, null, Shader.TileMode.CLAMP));
      // With a shader set, the paint colour only carries alpha. Opaque black is set first and then
      // the drawable's alpha is applied.
      paint.setColor(Color.BLACK);
      paint.setAlpha(alpha);
      canvas.drawRoundRect(rect, rx, ry, paint);
      paint.setShader(null);
    } else {
      drawLayer(canvas, fillColor != null ? fillColor : style.fillColor, rx, ry);
    }
    canvas.restore();
  }

  private void drawLayer(Canvas canvas, int color, float rx, float ry) {
    paint.setColor(color);
    // Example: a contour with alpha 0x66 (102), drawn at drawable alpha 128, ends up at 102 * 128
    // / 255 = 51.
    paint.setAlpha(Color.alpha(color) * alpha / 255);
    canvas.drawRoundRect(rect, rx, ry, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    this.alpha = alpha;
    invalidateSelf();
  }

  @Override
  public int getAlpha() {
    return alpha;
  }

  @Override
  public void setColorFilter(@Nullable ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
