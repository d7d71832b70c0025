/*
 * Static lookup tables turn an integer preference value or picker position into the name sent with
 * analytics events. Each map is filled once when the class loads and is not changed here.
 */
package com.quameto.android.solitaires;

import java.util.HashMap;
import java.util.Map;

/**
 * Names reported with the settings' item-selected events, by preference value or picker index.
 */
final class AnalyticsUtils {
    private AnalyticsUtils() {
    }

    /** newAnimationPref values. */
    static final Map<Integer, String> animations = names(0, "None", "Fast", "Smooth");
    /** Card size shifts -2..2 (cardsCorrection / cardsVCorrection). */
    static final Map<Integer, String> cardsSizes = names(-2, "Smallest", "Small", "Normal", "Large", "Largest");
    /** cardsBack spinner positions. */
    static final Map<Integer, String> cardBacksType = names(0, "Predefined", "Random", "Custom");
    /** Predefined card back pictures (drawable back0..back10). */
    static final Map<Integer, String> cardBacks = names(0, "back0", "back1", "back2", "back3", "back4",
            "back5", "back6", "back7", "back8", "back9", "back10");
    /** Cardsets, in the order of D.cardsetURLForType. */
    static final Map<Integer, String> cardsets = names(0, "classic", "legacy", "sharp", "thin", "xxl");

    /**
     * Keys run consecutively from firstKey in argument order, so names(-2, five names) maps -2 to
     * Smallest through 2 to Largest. With no names the map is empty, and a lookup of any key
     * returns null.
     */
    private static Map<Integer, String> names(int firstKey, String... names) {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < names.length; i++) map.put(firstKey + i, names[i]);
        return map;
    }
}
