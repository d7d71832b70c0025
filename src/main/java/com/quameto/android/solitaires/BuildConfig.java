package com.quameto.android.solitaires;

/**
 Build specific feature flags.
 */
public final class BuildConfig {
    public static final boolean IsAdware = true;
    public static final boolean IsFreecellDeck = true;
    public static final boolean IsSqueezingPiles = false;
    public static final boolean IsGrayingOutPiles = false;
    public static final boolean HasSecondaryStageDeal = false;
    public static final boolean IsFineDealSupported = false;
    public static final boolean DifficultyLevelsAvailable = false;
    public static final boolean IsSmartModeSupported = false;
    public static final boolean IsCardBackPresent = false;
}
