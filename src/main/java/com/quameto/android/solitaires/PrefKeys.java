/*
 * Holds preference key names that settings code shares.
 */
package com.quameto.android.solitaires;

final class PrefKeys {
	/** JSON of the custom position: game, preset, dealby, vegas. */
	static final String customPosition = "customPosition";
}
