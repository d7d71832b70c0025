/*
 * Seed modes for the next deal; renaming a constant orphans stored values.
 */
package com.quameto.android.solitaires;

/**
 * How the seed of the next deal is chosen. Stored by name.
 */
public enum PresetMode {
	LEGACY, RANDOM, DIFFICULTY, INCREMENTAL, CUSTOM
}
