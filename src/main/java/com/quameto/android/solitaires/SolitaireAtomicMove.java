/*
 * Stores the six constructor values unchanged in package-visible fields, with no range checks. The
 * source and the destination each pair a deck index, a card index within that deck and a faced
 * flag.
 */
package com.quameto.android.solitaires;

/**
 * One elementary step of a move: a card taken from a deck position and put at a deck position, or
 * flipped in place (same deck and index on both sides). Deck indexes refer to _allDecks.
 */
public class SolitaireAtomicMove {
	int _sourceDeckIndex, _sourceCardIndex, _destDeckIndex, _destCardIndex;
	boolean _facedSource, _facedDest;

	public SolitaireAtomicMove(int sourceDeckIndex, int sourceCardIndex, boolean facedSource, int destDeckIndex, int destCardIndex, boolean facedDest) {
		_sourceDeckIndex = sourceDeckIndex;
		_sourceCardIndex = sourceCardIndex;
		_facedSource = facedSource;
		_destDeckIndex = destDeckIndex;
		_destCardIndex = destCardIndex;
		_facedDest = facedDest;
	}
}
