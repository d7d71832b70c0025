/*
 * A single enum instance renders card images with rounded corners and a coloured border.
 * drawRoundBorderedBitmap does the work: it fills a white rounded shape, draws one cell of a
 * source sheet over it with SRC_IN so the image is clipped to that shape, then strokes the border.
 * Two RoundedIndexedBitmap caches (symbols: vector and tinted; backs: raster) keep results per
 * index and clear themselves when the card size or border color changes. The Path, Paint and Rect
 * fields are reused on every call, and drawRoundBorderedBitmap is synchronized on the instance.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.quameto.android.solitaire.strategy.R;

enum RoundedBitmap {
    roundedBitmap;

    /**
     * One row of eleven back drawables, so valid back indexes are 0 to 10.
     */
    int[][] backs = {{R.drawable.back0,R.drawable.back1,R.drawable.back2,R.drawable.back3,R.drawable.back4,
            R.drawable.back5,R.drawable.back6,R.drawable.back7,R.drawable.back8,R.drawable.back9,R.drawable.back10 }};
    /**
     * One row of eighteen symbol drawables; index 0 and index 17 hold the same resource.
     */
    int[][] symbols = {{R.drawable.symbol17_1, R.drawable.symbol1_1,R.drawable.symbol2_1,R.drawable.symbol3_1,R.drawable.symbol4_1,R.drawable.symbol5_1,R.drawable.symbol6_1,R.drawable.symbol7_1,
            R.drawable.symbol8_1,R.drawable.symbol9_1,R.drawable.symbol10_1,R.drawable.symbol11_1,R.drawable.symbol12_1,R.drawable.symbol13_1,R.drawable.symbol14_1,R.drawable.symbol15_1,R.drawable.symbol16_1,R.drawable.symbol17_1}};

    private final RoundedIndexedBitmap roundedDecks;
    private final RoundedIndexedBitmap roundedBacks;
    private final Path roundPath;
    private final RectF roundRect;
    private final Paint roundPaint;
    private final PorterDuffXfermode roundXfermode;
    private final Rect sheetRect;
    private final Rect dstRect;

    /**
     * A cache of rounded bitmaps for one resource array, keyed by index within row 0 of that
     * array.
     */
    private class RoundedIndexedBitmap {

        /**
         * These start at 0, so the first call always sees a size change, clears the cache and
         * records the current values.
         */
        private int cachedCardWidth = 0;
        private int cachedCardHeight = 0;
        private int cachedBorderColor = 0;
        private final SparseArray<Bitmap> cachedBitmaps = new SparseArray<>();
        private final boolean vector;
        private final int[][] resourceArray;
        /**
         * Not final: an index of 18 or more sets it to false, and it stays false for later calls
         * on the same cache.
         */
        boolean tinted;

        RoundedIndexedBitmap(int[][] resourceArray, boolean tinted, boolean vector) {
            this.vector = vector;
            this.resourceArray = resourceArray;
            this.tinted = tinted;
        }
        private void clearCache() {
            cachedBitmaps.clear();
        }
        Bitmap getRoundBorderedBitmapFromSheetByIndex(int cardIndex) {

            CardsParameters cp = CardsParameters.cardsParameters;

            int borderColor = cp.getBorderColor();

            // For index 18 or above, the border color is 0 and tinting is turned off.
            if (cardIndex >= 18)
            {
                tinted = false;
                borderColor = 0;
            }

            final int cardWidth = cp.getCardWidth();
            final int cardHeight = cp.getCardHeight();

            // A size change takes priority: it records size and color and clears the cache.
            // Otherwise a border-color change clears it. Only when neither changed is the cached
            // bitmap returned.
            if (cachedCardHeight != cardHeight || cachedCardWidth != cardWidth) {
                cachedCardHeight = cardHeight;
                cachedCardWidth = cardWidth;
                cachedBorderColor = borderColor;
                clearCache();
            } else if (borderColor != cachedBorderColor) {
                cachedBorderColor = borderColor;
                clearCache();
            } else {
                Bitmap cached = cachedBitmaps.get(cardIndex);
                if (cached != null) return cached;
            }

            Bitmap cardFaceSource;
            if (vector)
                cardFaceSource =  MyBitmap.decodeVectorDrawable(resourceArray[0][cardIndex], cardWidth, cardHeight);
            else
                cardFaceSource =  MyBitmap.decodeScaledResource(resourceArray[0][cardIndex], cardWidth, cardHeight);

            // A failed decode is not cached, so the next call for this index tries again.
            if (cardFaceSource == null) {
                return null;
            }

            // Tinted cards use height/80 + 1; for example, height 150 gives 1 + 1 = 2. Untinted
            // cards use getBorderWidth, which gives 1 for that height.
            int borderWidth = tinted ? cardHeight / 80 + 1 : getBorderWidth(cardHeight);

            Bitmap bitmap = getRoundBorderedBitmap(cardFaceSource, borderWidth, borderColor, tinted);
            cachedBitmaps.put(cardIndex, bitmap);
            return bitmap;
        }


    }

    RoundedBitmap () {

        // Symbols are decoded as vector drawables and drawn with the deck color filter.
        roundedDecks = new RoundedIndexedBitmap(symbols, true, true);
        // built in every edition: RecyclerCardBacks draws the backs even where the game shows none
        roundedBacks = new RoundedIndexedBitmap(backs, false, false);

        roundPath = new Path();
        roundRect = new RectF();
        // Anti-aliasing and bitmap filtering smooth the curved edges and the scaled sheet cells.
        roundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        roundPaint.setFilterBitmap(true);
        roundPaint.setStrokeCap(Paint.Cap.SQUARE);
        roundPaint.setStrokeJoin(Paint.Join.MITER);
        roundXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        sheetRect = new Rect();
        dstRect =new Rect();
    }

    public Bitmap getRoundBorderedCustomBack(Bitmap originalBitmap)
    {
        // The border width follows the custom bitmap's own height, but the result takes the
        // current card size.
        return getRoundBorderedBitmap(originalBitmap, getBorderWidth(originalBitmap.getHeight()), CardsParameters.cardsParameters.getBorderColor(), false);
    }

    Bitmap getRoundedBack(int index) {
        return roundedBacks.getRoundBorderedBitmapFromSheetByIndex(index);
    }

    Bitmap getRoundedGBBitmap(int index) {
        return  roundedDecks.getRoundBorderedBitmapFromSheetByIndex(index);
    }

    /**
     * The output always has the current card size; the whole source counts as a single 1×1 cell
     * and is scaled to fit.
     */
    private Bitmap getRoundBorderedBitmap(Bitmap originalBitmap, int borderWidth, int borderColor, boolean tinted) {

        final CardsParameters cp = CardsParameters.cardsParameters;
        final float cornerRadius = cp.getRoundingRadius();
        final int cardWidth = cp.getCardWidth();
        final int cardHeight = cp.getCardHeight();

        Bitmap result = MyBitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        dstRect.set(0, 0, cardWidth, cardHeight);
        drawRoundBorderedBitmap(canvas, dstRect, originalBitmap, 1, 1, 0, 0, borderWidth, cornerRadius, borderColor, tinted);

        return result;
    }

    /**
     * The result keeps the source's size; border width 0 means only the corners are cut and no
     * border is stroked.
     */
    public Bitmap cutCornersBitmap(Bitmap originalBitmap, int cornerRadius) {

        final int cardWidth = originalBitmap.getWidth();
        final int cardHeight = originalBitmap.getHeight();

        Bitmap result = MyBitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        dstRect.set(0, 0, cardWidth, cardHeight);
        drawRoundBorderedBitmap(canvas, dstRect, originalBitmap, 1, 1, 0, 0, 0, cornerRadius, 0, false);

        return result;
    }

    private void addCornerCurve(float x, float y, float endX, float endY) {
        roundPath.quadTo(x, y, endX, endY);
    }

    /**
     * Builds a closed path with quadratic corners whose control points sit at the rect's corners.
     * For example, a 0..100 square with rxy 10 starts at (0,10), curves through (0,0) to (10,0),
     * then runs straight to (90,0).
     */
    private void drawFineRoundRect(Canvas canvas, RectF rect, float rxy) {
        final float xIn = rect.left + rxy;
        final float yIn = rect.top + rxy;
        final float xOut = rect.right - rxy;
        final float yOut = rect.bottom - rxy;
        // rewind clears the shared path but keeps its memory for reuse.
        roundPath.rewind();
        roundPath.moveTo(rect.left, yIn);
        addCornerCurve(rect.left, rect.top, xIn, rect.top);
        roundPath.lineTo(xOut, rect.top);
        addCornerCurve(rect.right, rect.top, rect.right, yIn);
        roundPath.lineTo(rect.right, yOut);
        addCornerCurve(rect.right, rect.bottom, xOut, rect.bottom);
        roundPath.lineTo(xIn, rect.bottom);
        addCornerCurve(rect.left, rect.bottom, rect.left, yOut);
        roundPath.lineTo(rect.left, yIn);
        roundPath.close();
        canvas.drawPath(roundPath, roundPaint);
    }

    public synchronized void drawRoundBorderedBitmap(Canvas canvas, Rect dstRect, Bitmap sourceBitmap, int xCount, int yCount,
                                                     int xIndex, int yIndex, int borderWidth, float cornerRadius, int borderColor, boolean tinted)
    {
        final int sourceWidth = sourceBitmap.getWidth();
        final int sourceHeight = sourceBitmap.getHeight();

        // The corner radius grows with the border: cornerRadius 8 with border 3 gives 8 + 4 = 12,
        // border 1 leaves it at 8, and border 0 gives 6.
        final float roundingRadius = cornerRadius + (borderWidth - 1.0f) * 2;

        // Selects one cell of an xCount × yCount sheet using integer division; for example, a 400
        // px wide sheet with xCount 4 and xIndex 1 gives x from 100 to 200.
        sheetRect.set( xIndex * sourceWidth / xCount,
                (yIndex * sourceHeight / yCount),
                (xIndex + 1) * sourceWidth / xCount,
                (yIndex + 1) * sourceHeight / yCount);

        // The white fill is drawn first so that SRC_IN keeps source pixels only where this shape
        // was painted. The 0.95 px inset keeps the face just inside the outer edge.
        roundPaint.setColor(Color.WHITE);
        roundPaint.setStyle(Paint.Style.FILL);
        roundRect.set(dstRect);
        roundRect.inset(0.95f, 0.95f);
        drawFineRoundRect(canvas, roundRect, roundingRadius);
        roundPaint.setXfermode(roundXfermode);

        if (tinted) {
            roundPaint.setColorFilter(CardsParameters.cardsParameters.getDeckBorderColorFilter());
        }
        canvas.drawBitmap(sourceBitmap, sheetRect, dstRect, roundPaint);
        // The paint is shared, so the xfermode and color filter are reset before the border is
        // stroked and before the next call.
        roundPaint.setXfermode(null);
        if (tinted) {
            roundPaint.setColorFilter(null);
        }
        // Undoes the earlier inset, so the border is measured from dstRect itself.
        roundRect.inset(-0.95f, -0.95f);
        roundPaint.setColor(borderColor);
        roundPaint.setStyle(Paint.Style.STROKE);
        // The border is stroked only for widths of 1 or more, inset by half the width so the
        // stroke stays inside dstRect; for example, width 3 insets by 1.5.
        if (borderWidth >= 1)
        {
            roundPaint.setStrokeWidth(borderWidth);
            float delta = borderWidth * 0.5f;
            roundRect.inset(delta, delta);
            drawFineRoundRect(canvas, roundRect, roundingRadius);
        }
    }

    /**
     * Heights of 450 and above get 3, heights from 270 to 449 get 2, and anything smaller gets 1.
     */
    public int getBorderWidth(int cardHeight) {
        return (cardHeight >= 450) ? 3 : ((cardHeight >= 270) ? 2 : 1);
    }
}
