/*
 * Computes card display sizes from the screen size and a stored per-orientation size preference,
 * by choosing an index into the parallel width and height tables. It also keeps the deck border
 * tint, the card back image and its scaled copies, and the current sheet bitmaps.
 * getSheetIndexAndRect maps a card to a cell of those sheets by the sheet's designed card size.
 * Data flows from screen metrics to sizeIndexByResolution, then through getCorrectedIndex with the
 * size shift to the viewable card size. The static initializer runs all of this when the enum
 * loads, so it relies on the application context already being set. Cardset and back choices, plus
 * their file names, are derived here and stored in preferences.
 */
package com.quameto.android.solitaires;

import static com.quameto.android.solitaires.CardGameApplication.getAppContext;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

import java.util.HashMap;
import java.util.Map;

public enum CardsParameters {
    cardsParameters;

    /**
     * A size shift at or above this keeps the base index in updateCardsMetrics and disables the
     * 16:9 width cap in updateScreenMetrics.
     */
    private final int XXL_SIZE         = 2;

    public int getScreenWidth() {
        return screenWidth;
    }
    public int getScreenHeight() {
        return screenHeight;
    }

    boolean isPortrait()
    {
        // A square screen counts as landscape.
        return screenWidth < screenHeight;
    }

    public int getDecksAreaScreenWidth() {
        return decksAreaScreenWidth;
    }

    public int getCardWidth() {
        return viewableCardWidth;
    }
    public int getCardHeight() {
        return viewableCardHeight;
    }

    public int getSizeIndexByResolution() {
        return sizeIndexByResolution;
    }
    public int getBorderColor() {
        return borderColor;
    }
    public float getRoundingRadius() {
        return roundingRadius;
    }
    public int getCardBorderWidth() {
        return RoundedBitmap.roundedBitmap.getBorderWidth(viewableCardHeight);
    }

    public Bitmap getBackBitmap() {
        return backBitmap;
    }
    /**
     * Scale 1 returns the base back. Other scales are resized once and cached by scale, e.g. 0.5
     * with a 90x135 card gives 45x67.5. When no base back exists nothing is cached, so null is
     * returned.
     */
    public Bitmap getBackBitmap(Float scale) {
        if (Float.compare(scale, 1f) == 0)
            return getBackBitmap();
        if (!cardBacks.containsKey(scale) && getBackBitmap() != null)
            cardBacks.put(scale, MyBitmap.resizeBitmap(getBackBitmap(), getCardHeight() * scale, getCardWidth() * scale, scale));
        return cardBacks.get(scale);
    }
    public void setBackBitmap(Bitmap bitmap) {
        // Scaled copies come from the previous back, so they are dropped before the new one is
        // stored.
        cardBacks.clear();
        backBitmap = bitmap;
    }

    public PorterDuffColorFilter getDeckBorderColorFilter() {
        return deckBorderColorFilter;
    }

    /**
     * The tables are parallel, with 18 entries each. Index = sizeShift * 2 + base index, so each
     * shift step moves two entries, and most sizes appear twice.
     */
    private static final int[] cardWidthForResolution = new int[] {37, 40, 56, 60, 90, 90, 120, 120, 150, 150, 180, 180, 195, 195, 250, 250, 300, 300};
    private static final int[] cardHeightForResolution = new int[] {57, 60, 86, 90, 135, 135, 180, 180, 225, 225, 270, 270, 292, 292, 375, 375, 450, 450};
    public int getCardsetSizes() {
        return cardWidthForResolution.length;
    }

    private static final float[] roundingForResolution = new float[] {3.08f, 3.08f, 4.8f, 4.8f, 6.79f, 6.79f, 9.72f, 9.72f, 13.155f, 13.155f, 15.00f, 15.00f, 16.51f, 16.51f, 18.55f, 18.55f, 25.125f, 25.125f};

    /**
     * These four tables are indexed by card value 0-12. In the four-sheet layout, values 0-3 sit
     * on sheet 0 (rows 0-3), 4-6 on sheet 1, 7-10 on sheet 2 and 11-12 on sheet 3. In the
     * two-column layout, values 7-12 move four suits to the right and restart at row 0.
     */
    private static final int[] rankToYCellIndexed = new int[] {0, 1, 2, 3, 0, 1, 2, 0, 1, 2, 3, 0, 1};
    private static final int[] rankToSheetIndexed = new int[] {0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3};
    private static final int[] rankToYCell2Column = new int[] {0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5};
    private static final int[] rankToXCell2Column = new int[] {0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4};
    /**
     * Built-in cardset drawables share the first six indices of the width tables. getWidthTable
     * index 4 and 5 are both 90 px wide and both map to cards0.
     */
    private static final int[] cardResIdForResolution = new int[] {R.drawable.cards5, R.drawable.cards4, R.drawable.cards3, R.drawable.cards2, R.drawable.cards0, R.drawable.cards0};

    private int            screenWidth;
    private int            screenHeight;
    int           borderColor;
    private int            designedCardWidth;
    private int            designedCardHeight;
    private int            viewableCardWidth;
    private int            viewableCardHeight;
    private float         roundingRadius;
    private PorterDuffColorFilter deckBorderColorFilter;
    private int            sizeShift;
    private int            sizeIndexByResolution;
    private int            decksAreaScreenWidth;

    /**
     * Static and keyed by scale, so scaled backs are reused across calls until setBackBitmap
     * clears them.
     */
    private static Map<Float, Bitmap> cardBacks = new HashMap<>();

    // runs after the static tables above are initialized
    static {
        // Runs on first use of cardsParameters. It reads resources through getAppContext(), so
        // that must already be set by CardGameApplication.onCreate.
        cardsParameters.updateAll();
    }

    private Bitmap[] sheetBitmaps;
    private Bitmap backBitmap;

    /**
     * Order matters: raw display size first, then size shift, index and viewable size, then border
     * color. Finally the designed size is set to the viewable size with no sheets, so
     * getSheetByIndex returns null until sheets are applied.
     */
    private void updateAll() {
        DisplayMetrics metrics = CardGameApplication.getAppContext().getResources().getDisplayMetrics();

        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        updateCardsMetrics();

        updateCardsDecorations();

        setCardsDesign(viewableCardWidth, viewableCardHeight, null);
    }

    public void updateScreenMetrics(int screenWidth, int screenHeight)
    {
        // Zero or negative sizes throw IllegalArgumentException before any field changes.
        this.screenWidth = checkCorrectDimension(screenWidth);
        this.screenHeight = checkCorrectDimension(screenHeight);

        updateScreenMetrics();
    }

    public boolean isWideScreen()
    {
        // Strictly greater than 16:9. 2400x1080 (about 2.22) is wide, while 1920x1080 equals 16:9
        // and is not.
        return ((float)screenWidth / (float)screenHeight) > (16f / 9f);
    }

    public void updateScreenMetrics() {
        int decksWidth = screenWidth;
        if ((D.spiderGame) )
        {
            final boolean portraitOrientation = isPortrait();
            final boolean twoRows = portraitOrientation && CardGameApplication.getAppPrefs().getBoolean("twoRowsLayout", getAppContext().getResources().getBoolean(R.bool.default_two_rows));
            // In the spider branch, the size index is based on 7/10 of the width, or 7/5 in
            // portrait two-row mode. At 1080 px wide that gives 756 (index 4) or 1512 (index 10),
            // while the decks area stays the full width.
            decksWidth = screenWidth * 7 / (portraitOrientation && twoRows ? 5 : 10);
            this.decksAreaScreenWidth = screenWidth;

            this.sizeIndexByResolution = calculateSizeIndexByResolution(decksWidth, screenHeight);
        }
        else
        {
            if (sizeShift >= XXL_SIZE || !isWideScreen())
            {
                this.decksAreaScreenWidth = decksWidth;
            }
            else
            {
                //16 / 9
                int verticalDecksWidth = (int) (screenHeight * (16f / 9f));
                this.decksAreaScreenWidth = verticalDecksWidth;
                decksWidth = verticalDecksWidth;
            }

            this.sizeIndexByResolution = calculateSizeIndexByResolution(decksWidth, screenHeight);
        }
    }

    public void updateCardsMetrics() {
        this.sizeShift = loadSizeShiftForOrientation();
        updateScreenMetrics();

        // With a shift of XXL_SIZE or more, the card size uses the base index with no shift.
        // Example: base index 8 with shift 1 gives index 10, which is 180x270 and a rounding
        // radius of 18.
        int middleIndex = (sizeShift >= XXL_SIZE) ? 0 : sizeShift;
        middleIndex = getCorrectedIndex(middleIndex);

        viewableCardWidth = cardWidthForResolution[middleIndex];
        viewableCardHeight = cardHeightForResolution[middleIndex];

        roundingRadius = viewableCardWidth / 10.f;
    }

    public void updateCardsDecorations() {
        int defaultBorderColor = getAppContext().getResources().getInteger(R.integer.defaultDeckBorderColor);

        // The border color is read from preferences, with a default from the integer resource
        // defaultDeckBorderColor.
        int borderColor = CardGameApplication.getAppPrefs().getInt("strategyborderColor", defaultBorderColor);
        updateCardsDecorations(borderColor);
    }

    public void updateCardsDecorations(int borderColor) {
        this.borderColor = borderColor;
        // MULTIPLY tints the deck border drawables by the chosen color rather than replacing them.
        deckBorderColorFilter = new PorterDuffColorFilter(this.borderColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The designed size is the cell size inside the sheet bitmaps, and it can differ from the
     * viewable size. Cells are cut at this size and scaled when drawn.
     */
    public void setCardsDesign(int dstCardWidth, int dstCardsHeight, Bitmap[] currentSheetBitmaps) {
        this.designedCardWidth = checkCorrectDimension(dstCardWidth);
        this.designedCardHeight = checkCorrectDimension(dstCardsHeight);

        setSheets(currentSheetBitmaps);
    }

    private void setSheets(Bitmap[] currentSheetBitmaps) {
        Bitmap[] oldSheets = this.sheetBitmaps;
        // The new array is stored before the old one is handed to recycleSheets. A null array is
        // allowed and makes getSheetByIndex return null.
        this.sheetBitmaps = currentSheetBitmaps;
        recycleSheets(oldSheets);
    }

    public static void recycleSheets(Bitmap[] sheetBitmaps)
    {
    }


    public Bitmap getSheetByIndex(int index) {
        return sheetBitmaps == null ? null : sheetBitmaps[index];
    }

    public int getSheetIndexAndRect(Rect sourceCardRect, int rank, int value)
    {
        // The rank argument fills the column (suit) slot of the static overload.
        return getSheetIndexAndRect(sourceCardRect, rank, value, designedCardWidth, designedCardHeight);
    }

    /**
     * Maps suit and value to a source rectangle in a sheet and returns the sheet index. Wider than
     * 195 px uses four sheets, one grid per sheet. Wider than 90 px uses two columns of 4 ranks.
     * For example, value 8 becomes row 1 with the suit offset by 4.
     */
    public static int getSheetIndexAndRect(Rect sourceCardRect, int suit, int value, int designedCardWidth, int designedCardHeight) {
        int sheetIndex = 0;

        // Widths above 195 px use four sheets, and widths above 90 px use two column groups. For
        // 250x375, suit 2 and value 9 give rect (500, 750, 750, 1125) on sheet 2. For 150x225,
        // suit 1 and value 8 give left 750 and top 225 on sheet 0.
        if (designedCardWidth > cardWidthForResolution[13])
        {
            int ycell = rankToYCellIndexed[value];
            sheetIndex = rankToSheetIndexed[value];
            value = ycell;
        }
        else if (designedCardWidth > cardWidthForResolution[4])
        {
            suit += rankToXCell2Column[value];
            value = rankToYCell2Column[value];
        }

        sourceCardRect.left = suit * designedCardWidth;
        sourceCardRect.top = value * designedCardHeight;
        sourceCardRect.right = sourceCardRect.left + designedCardWidth;
        sourceCardRect.bottom = sourceCardRect.top + designedCardHeight;

        return sheetIndex;
    }

    private int checkCorrectDimension(int dimension) {
        if (dimension <= 0) throw new IllegalArgumentException("dimension is invalid");
        return dimension;
    }

    /**
     * Thresholds are tried from widest down. Example: 1280x720 fails the 1280 rule because the
     * height is below 721, so it falls to the 1024 rule and gets 6. Widths of 305 or less are
     * reported and return 0.
     */
    private int calculateSizeIndexByResolution(int screenWidth, int screenHeight) {
        if (screenWidth > 2699)
        {
            return 16;
        }
        if (screenWidth > 2300)
        {
            return 14;
        }
        if (screenWidth > 1559)
        {
            return 12;
        }
        if (screenWidth > 1455 || (!BuildConfig.IsFreecellDeck && screenWidth > 1439))
        {
            return 10;
        }
        if (screenWidth > 1279 && screenHeight >= 721)
        {
            return 8;
        }
        if (screenWidth > 1023 && screenHeight >= 601)
        {
            return 6;
        }
        if (screenWidth > 730)
        {
            return 4;
        }
        if (screenWidth > 490)
        {
            return 3;
        }
        if (screenWidth > 457)
        {
            return 2;
        }
        if (screenWidth > 330)
        {
            return 1;
        }
        if (screenWidth > 305)
        {
            return 0;
        }

        AdWhirlUtil.NonFatalError.collectReport("Invalid layout size: " + screenWidth + "x" + screenHeight);
        return 0;
    }

    private final CharSequence backsFileSuffix    = "customBack.png";
    /**
     * Yields strategycustomBack.png. groupDeleteCachedBacks matches the size-stamped variants such
     * as strategy90x135customBack.png.
     */
    public final String customCardsBackFileName = "strategy" + backsFileSuffix;

    public int getCardsWidth(int shift) {
        return cardWidthForResolution[getCorrectedIndex(shift)];
    }
    public int getCardsHeight(int shift) {
        return cardHeightForResolution[getCorrectedIndex(shift)];
    }

    public String getCorrectionPrefKey() {
        return (isPortrait() ? "cardsVCorrection" : "cardsCorrection");
    }

    int loadSizeShiftForOrientation() {

        int correction = 0;
        try {
            // The shift is stored as a string under an orientation-specific key. A missing or
            // non-numeric value becomes 0, and negative values are passed through.
            correction = Integer.parseInt(CardGameApplication.getAppPrefs().getString(getCorrectionPrefKey(), "0"));
        } catch (Throwable ignored) {
        }
        return correction;
    }

    private int getCorrectedIndex(int sizeShift) {
        // Below 0 clamps to 0, and past the end clamps to length - 2 (16), not the last entry. For
        // example, base 16 with shift 1 gives 18, which becomes 16.
        int correctedIndex = sizeShift * 2 + sizeIndexByResolution;

        if (correctedIndex < 0) {
            correctedIndex = 0;
        } else if (correctedIndex >= cardWidthForResolution.length) {
            correctedIndex = cardWidthForResolution.length - 2;
        }

        //apply additional corrections
        if ((sizeShift == 0) && (sizeIndexByResolution == 3))
        {
            if (decksAreaScreenWidth >= 640)
                return 5;
        }

        return correctedIndex;
    }

    public String getCardsetTypePrefKey() {
        return isPortrait() ? "cardset_portrait" : "cardset";
    }

    public int getSelectedCardset() {
        // When nothing is stored, portrait defaults to cardset 5 and landscape to 0.
        return CardGameApplication.getAppPrefs().getInt(getCardsetTypePrefKey(), isPortrait() ? 5 : 0);
    }

    public void setSelectedCardset(int type) {
        // Writes through the shared editor with apply, so the change lands in memory at once and
        // on disk asynchronously.
        CardGameApplication.getAppPrefsEditor().putInt(cardsParameters.getCardsetTypePrefKey(), type).apply();
    }

    public String getCardsetSuffix(int cardWidth, int cardHeight)
    {
        StringBuilder sb = new StringBuilder(16);
        sb.append(cardWidth);

        sb.append('x');
        sb.append(cardHeight);

        // These comparisons use the cardWidth argument as a pixel width against the width table,
        // not as an index.
        if (cardWidth > cardWidthForResolution[4])
            sb.append('n');

        sb.append(getSheetsCountForWidth(cardWidth) > 1 ? ".zip" : ".png");

        return sb.toString();
    }

    public void applyBuiltInCardset(Bitmap cardsImage, int sizeIndex) {
        Bitmap[] currentSheetBitmaps = new Bitmap[] {cardsImage};

        int dstCardWidth = cardWidthForResolution[sizeIndex];
        int dstCardsHeight = cardHeightForResolution[sizeIndex];
        setCardsDesign(dstCardWidth, dstCardsHeight, currentSheetBitmaps);
    }

    public static Pair<Bitmap,Integer> loadBuiltInCardset(int cardWidth) {
        int index = 0;
        // Finds the first table width at or above cardWidth, but stops at the last built-in index
        // (5). For example, 60 gives index 3, and 100 runs through to 5, which is the 90 px cards0
        // image.
        while (cardWidthForResolution[index] < cardWidth)
        {
            //stop at the last built-in cardset
            if (index >= cardResIdForResolution.length - 1)
                break;

            index++;
        }

        Bitmap cardsImage = MyBitmap.decodeResource(getAppContext().getResources(), cardResIdForResolution[index]);
        return new Pair<>(cardsImage, index);
    }

    /**
     * Uses the singleton's current orientation. A portrait four-sheet 250x375 set gives
     * Vcards250x375n-2.png for sheet 2, and a landscape 90x135 set gives cardset90x135.png.
     */
    public static String getSavedSheetFileName(int sheetNumber, int cardWidth, int cardHeight) {
        StringBuilder sb = new StringBuilder(24);
        int sheetsCount = getSheetsCountForWidth(cardWidth);
        boolean portrait = cardsParameters.isPortrait();

        if (portrait) {
            sb.append('V');
        }

        sb.append(sheetsCount > 1 ? "cards" : "cardset");
        sb.append(cardWidth);
        sb.append("x");
        sb.append(cardHeight);

        if (cardWidth > cardWidthForResolution[4])
            sb.append('n');

        if (sheetsCount > 1) {
            sb.append('-');
            sb.append(sheetNumber);
        }

        sb.append(".png");
        return sb.toString();
    }

    public static int getSheetsCountForWidth(int cardWidth)
    {
        return cardWidth > cardWidthForResolution[13] ? 4 : 1;
    }

    public static int getSheetColumnsCountForWidth(int cardWidth)
    {
        // Returns 2 for widths of 91-195 px and 1 otherwise, matching the two-column branch of
        // getSheetIndexAndRect.
        return (cardWidth > cardWidthForResolution[4] && cardWidth <= cardWidthForResolution[13]) ? 2 : 1;
    }

    public String getCardsetFileNamePrefix() {
        return isPortrait() ? "V" : "";
    }

    public String getCardsetFileURLPrefix(int cardsetType) {
        return D.cardsetURLForType[cardsetType] + "cards";
    }

    public void groupDeleteCachedBacks() {
        Utils.deleteFilesByMatch("^" + "strategy" + "[0-9]+x[0-9]+" + backsFileSuffix + "$");
    }

    /**
     * Treats the longer side as width, so the result does not depend on orientation. Then it steps
     * one size up and clamps to the last entry. For example, 1080x1920 gives index 12 + 2 = 14,
     * which is 250x375.
     */
    public void getMaxCardDimensionForDevice(Point size) {
        DisplayMetrics metrics = CardGameApplication.getAppContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;


        int index;
        if (screenWidth > screenHeight) {
            index = calculateSizeIndexByResolution(screenWidth, screenHeight);
        } else {
            index = calculateSizeIndexByResolution(screenHeight, screenWidth);
        }

        //one size step above the landscape size for this device
        index += 2;

        if (index >= cardWidthForResolution.length)
            index =  cardWidthForResolution.length - 1;

        size.x = cardWidthForResolution[index];
        size.y = cardHeightForResolution[index];
    }

    public int getCardBackIndex() {
        int value = CardGameApplication.getAppPrefs().getInt("strategybackIndex", 10);
        // A stored -1 is treated as unset and mapped to the default back, 10.
        return value == -1 ? 10 : value;
    }

    public void setCardBackIndex(int backIndex) {
        CardGameApplication.getAppPrefsEditor().putInt("strategybackIndex", backIndex).apply();
    }
}
