/*
 * Holds app-wide constants and runtime flags: a text charset, a shared empty card reference, card
 * set addresses, animation durations, deck type codes, per-game switches and device checks.
 */
package com.quameto.android.solitaires;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.Date;

public final class D {

	/**
	 * Sent to the server as the do-not-track flag
	 */
	static boolean DISABLE_IGC_SERVER_COMMUNICATION;

	static final Charset UTF_8 = Charset.forName("UTF-8");

	static final SolitaireCardRef EMPTY_BASE_REF = new SolitaireCardRef();

	/**
	 * Indexed by card set type, with five entries for indexes 0 to 4.
	 */
	static final String[] cardsetURLForType = { "https://cardgames.vendor.example/cardset/classic/", "https://cardgames.vendor.example/cardset/legacy/", "https://cardgames.vendor.example/cardset/sharp/", "https://cardgames.vendor.example/cardset/thin/", "https://cardgames.vendor.example/cardset/xxl/" };
	
	public static boolean DANCE_DELAY_ENABLE;

	// Animation durations
	static long MOVE_DURATION;
	/**
	 * Like MOVE_DURATION, these fields are not final and hold 0 until assigned.
	 */
	static long AM_MOVE_DURATION;
	static long PS_AM_MOVE_DURATION;
	static long FREECELL_SUPERMOVE_DURATION;
	static long DEMO_MOVE_DURATION;

	// Deck types (SolitaireDeckRef._deckType) and deck attributes (placeholder symbols)
	static final int BASE_DECK = 0;
	static final int IMPR_BASE_DECK = 1;
	static final int HOME_DECK = 2;
	static final int DEALT_DECK = 3;
	static final int FREECELL_DECK = 4;
	/**
	 * The attribute constants reuse the values 2 and 3 of HOME_DECK and DEALT_DECK. They form a
	 * separate code space, so a value alone does not tell which kind it is.
	 */
	static final int CORNERED_DECK = 2;
	static final int WRAPED_DECK = 3;
	
	static Date apkInstallTime = null;
	static Date apkUpdateTime = null;
	
	/**
	 * These are compile-time constants, so code guarded by them is fixed when compiled. All of
	 * them are false here.
	 */
	public static final boolean klondikeGame = false;
	public static final boolean busyacesGame = false;
	public static final boolean cheopsGame   = false;
	public static final boolean doubletsGame = false;
	public static final boolean easthavenGame= false;
	public static final boolean gladiatorGame= false;
	public static final boolean pyramidGame = false;
	public static final boolean freecellGame = false;
	public static final boolean russiancellGame = false;
	public static final boolean spiderwebGame = false;
	public static final boolean spideretteGame = false;
	public static final boolean spiderGame = false;
	public static final boolean stonewallGame = false;
	public static final boolean twowaysGame = false;
	public static final boolean yukonGame = false;
	public static final String[] promotedProductsId = new String[]{
		"com.quameto.android.solitaire.klondike",
		"com.quameto.android.freecell",
		"com.quameto.android.spider"
	};
	/**
	 * Exact, case-sensitive match on the manufacturer string, computed once when the class loads.
	 * The next field uses the same test.
	 */
	public static final boolean isAmazonDevice = Build.MANUFACTURER.equals("Amazon");

	public static final boolean disableActivityTransitions = Build.MANUFACTURER.equals("Amazon");
}
