/*
 * Holds the app's current theme colors in a single enum instance and recomputes them either from
 * color resources or from a base color taken from a background bitmap. A bitmap goes through
 * Palette, its dominant color is stored in preferences under "adaptiveColorBase", and initColors
 * then reads that preference back and derives every color field. initColors also pushes the menu
 * colors into the shared shape style and broadcasts a state-invalidated intent. Other classes read
 * the fields directly, so the fields change only when initColors runs.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

public enum RuntimeColoring {
    runtimeColoring;

    /**
     * Starting values, in use until initColors first runs and replaces them.
     */
    int colorPrimary = 0xff388e3c;
    int colorPrimaryDarker = 0xff1b5e20;
    int colorPrimaryLight = 0xffd0fbc7;
    int colorPrimaryDark = 0xff00600f;
    int colorAccent = 0xffb2ff59;
    int colorText = 0xffe8f5e9;
    /**
     * This copies colorPrimaryLight only once, when the instance is built, so initColors copies it
     * again after each recompute.
     */
    int colorTextTitle = colorPrimaryLight;
    int dialogPanelGradientStart = 0xff263238;
    int dialogPanelGradientEnd = 0xff263238;
    int menuGradientStart = 0xf0263238;
    int menuGradientEnd = 0xf0263238;

    int colorPrimaryDefault = 0xffff00ff;

    public void saveBaseColorFromBitmap(Bitmap src) {
        saveBaseColorFromBitmap(src, false);
    }
    /**
     * With generateSynchronously true, Palette runs on the caller's thread and the listener is
     * called directly. Otherwise Palette works in the background and calls the listener when it is
     * done. Either way a usable color ends in initColors.
     */
    public void saveBaseColorFromBitmap(Bitmap src, boolean generateSynchronously) {
        if (generateSynchronously) {
            paletteListener.onGenerated(Palette.from(src).generate());
        } else {
            Palette.from(src).generate(paletteListener);
        }
    }

    final Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {
        @Override
        public void onGenerated(Palette palette) {
            if (AdWhirlUtil.NonFatalError.checkAndReportIf(palette == null, "Unexpected null palette")) return;

            // 0 is the fallback, so a palette with no dominant swatch yields 0 and leaves the
            // stored base color and current colors unchanged.
            int dominantColor = palette.getDominantColor(0);

            if (dominantColor != 0) {
                setAndApplyDominantColor(dominantColor);
            }
        }
    };

    /**
     * Keeps only the hue of baseColor and whether it has any saturation. It then rebuilds the
     * primary family at fixed lightness: darker 0.36, primary 0.40, dark 0.20, light 0.85, text
     * 0.95. The accent is built at 0.67 with the hue turned 30 degrees back. For a gray input the
     * saturation stays near zero, so every result is a gray.
     */
    void applyBaseColor(int baseColor) {
        float[] hslBase = {0f,0f,0f};
        ColorUtils.colorToHSL(baseColor, hslBase);

        boolean isSaturated = hslBase[1] > 0.001f;
        if (isSaturated) {
            hslBase[1] = 0.45f;
        }

        hslBase[2] = 0.36f; // update to a necessary L here
        colorPrimaryDarker = ColorUtils.HSLToColor(hslBase);
        hslBase[2] = 0.40f; // update to a necessary L here
        colorPrimary = ColorUtils.HSLToColor(hslBase);

        float hue = hslBase[0];

        // Wraps the shifted hue back into 0..360; for example, a hue of 10 becomes -20 and then
        // 340.
        hslBase[0] = hue - 30;
        if (hslBase[0] < 0 ) {
            hslBase[0] += 360;
        }
        if (isSaturated) {
            hslBase[1] = 1f;
        }
        hslBase[2] = 0.67f;
        colorAccent = ColorUtils.HSLToColor(hslBase);

        // Restores the base hue. Saturation is still 1 from the accent step, so dark and light
        // come out fully saturated, while text is then lowered to 0.4 saturation.
        hslBase[0] = hue;
        hslBase[2] = 0.20f;
        colorPrimaryDark = ColorUtils.HSLToColor(hslBase);
        hslBase[2] = 0.85f;
        colorPrimaryLight = ColorUtils.HSLToColor(hslBase);

        if (isSaturated) {
            hslBase[1] = 0.4f;
        }
        hslBase[2] = 0.95f;
        colorText = ColorUtils.HSLToColor(hslBase);
    }

    boolean isDominantColorDefined()
    {
        // Only checks that the key exists. A stored value of 0 still counts here, but initColors
        // treats 0 as no color.
        if(CardGameApplication.getAppPrefs().contains("adaptiveColorBase")) {
            return true;
        }
        return false;
    }
    boolean isAdaptiveColorsEnabled()
    {
        // The stored preference wins when set; otherwise the bool resource supplies the default.
        return CardGameApplication.getAppPrefs().getBoolean("extractColorsFromBackground",CardGameApplication.getAppContext().getResources().getBoolean(R.bool.default_adaptive_colors));
    }

    void initColors() {
        initColors(CardGameApplication.getAppContext());
    }

    /**
     * Adaptive colors apply only when a base color is stored and the option is on. Otherwise every
     * field is reloaded from color resources, and colorPrimaryDarker is the default primary with
     * its lightness lowered by 0.04; for example, 0.40 becomes 0.36.
     */
    void initColors(Context ctx) {
        Resources res = ctx.getResources();


        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();

        int base = 0;
        if(isDominantColorDefined() && isAdaptiveColorsEnabled())
            base = prefs.getInt("adaptiveColorBase", 0);

        colorPrimaryDefault = ResourcesCompat.getColor(res, R.color.colorPrimary, null);
        if (base != 0) {
            generateColorsForDominantColor(base);
        } else {
            // no base color defined - use the default one
            colorPrimary = colorPrimaryDefault;
            float[] baseHsl = new float[] {0f,0f,0f};
            ColorUtils.colorToHSL(colorPrimaryDefault, baseHsl);
            baseHsl[2] = (float) (baseHsl[2] - 0.04);
            colorPrimaryDarker = ColorUtils.HSLToColor(baseHsl);
            colorPrimaryLight = ResourcesCompat.getColor(res, R.color.colorPrimaryLight, null);
            colorPrimaryDark = ResourcesCompat.getColor(res, R.color.colorPrimaryDark, null);
            colorAccent = ResourcesCompat.getColor(res, R.color.colorAccent, null);
            colorText = ResourcesCompat.getColor(res, R.color.startupTextCommon, null);
            dialogPanelGradientStart = ResourcesCompat.getColor(res, R.color.dialogPanelGradientStart, null);
            dialogPanelGradientEnd = ResourcesCompat.getColor(res, R.color.dialogPanelGradientEnd, null);
            menuGradientStart = ResourcesCompat.getColor(res, R.color.menuGradientStart, null);
            menuGradientEnd = ResourcesCompat.getColor(res, R.color.menuGradientEnd, null);
            // Card decorations are refreshed without a color here, while the adaptive branch
            // passes a tinted color instead.
            CardsParameters.cardsParameters.updateCardsDecorations();
        }

        colorTextTitle = colorPrimaryLight;

        ShapedBackgroundDrawable.SolitaireShapeDefaultStyle shapeDefaultStyle = ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle;
        // Equal start and end colors mean a plain fill, so the gradient array is set to null.
        shapeDefaultStyle.gradientColors = menuGradientStart != menuGradientEnd ? new int[] {menuGradientStart, menuGradientEnd} : null;

        shapeDefaultStyle.fillColor = menuGradientStart;

        // OR with 0xFF000000 forces full alpha, so the contour is opaque even though the menu
        // colors carry alpha.
        shapeDefaultStyle.innerContourColor = menuGradientStart | 0xFF000000;

        CardGameApplication.setModifiedState(1);

        // Sent after every field is set, so receivers of this action see the complete new set of
        // colors.
        CardGameApplication.getLbm().sendBroadcast(new Intent("com.quameto.solitaires.State.invalidated"));
    }

    void setAndApplyDominantColor(int dominantColor) {
        // save to settings

        CardGameApplication.getAppPrefsEditor().putInt("adaptiveColorBase", dominantColor).apply();
        applyDominantColor();
    }

    void applyDominantColor()
    {
        initColors();
    }

    /**
     * Tints card decorations with the base hue at lightness 0.6. It then shifts the lightness by
     * band to get the menu color: below 0.1 it gains 0.2, below 0.2 it gains 0.15, and from 0.2
     * upward it loses between 0.15 and 0.6. For example, 0.45 becomes 0.15 and 0.05 becomes 0.25.
     * Any non-gray color is pushed to full saturation.
     */
    void generateColorsForDominantColor(int dominantColor)
    {
        float[] hslBase = new float[3];
        ColorUtils.colorToHSL(dominantColor, hslBase);

        float baseL = hslBase[2];
        hslBase[2] = 0.6f ;
        int baseColor = ColorUtils.HSLToColor(hslBase);
        CardsParameters.cardsParameters.updateCardsDecorations(baseColor);

        ShapedBackgroundDrawable.SolitaireShapeDefaultStyle.solitaireShapeDefaultStyle.outerContourWidth = 0;

        if(baseL<0.1f) { // too dark - make at least light
            hslBase[2] = baseL + 0.2f;
        } else  if(baseL<0.2f) { // pure dark
            hslBase[2] = baseL + 0.15f;
        } else if(baseL<0.3f) {
            hslBase[2] = baseL -0.15f;
        } else if(baseL<0.4f) { // middle
            hslBase[2] = baseL -0.25f;
        } else if(baseL<0.5f) {
            hslBase[2] = baseL -0.3f;
        } else  if(baseL<0.6f) {
            hslBase[2] = baseL -0.4f;
        } else  if(baseL<0.7f) {
            hslBase[2] = baseL -0.5f;
        } else {
            hslBase[2] = baseL -0.6f;
        }

        if(hslBase[1] > 0.001f) { // not gray
            hslBase[1] = 1.0f;
        }

        baseColor = ColorUtils.HSLToColor(hslBase);

        // applyBaseColor sets its own lightness and keeps the hue, so the banded lightness reaches
        // only the menu colors set below.
        applyBaseColor(baseColor);

        // Menu colors are the banded color at alpha 240 of 255. Because start and end are equal,
        // initColors turns this into a plain fill with no gradient.
        menuGradientStart = menuGradientEnd = ColorUtils.setAlphaComponent(baseColor, 240);

        dialogPanelGradientStart = dialogPanelGradientEnd = colorPrimaryDark;

    }
}
