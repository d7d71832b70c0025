/*
 * Plain package-visible fields with no logic or checks. userSolution and solutionErrors start as
 * empty strings, while gamePrefix, playerId and playerAlias start as null.
 */
package com.quameto.android.solitaires;

/**
 * Input of the SolitaireStat state machine: deal parameters for a new game, results for a win.
 */
class SolitaireStatParams {
	long preset;
	int difficultyLevel;
	int dealBy;
	boolean vegas;
	String gamePrefix;
	int bankStart, playedTotal, wonTotal;
	boolean isGlobalScoresEnabled;
	String playerId, playerAlias;
	boolean multiplay;

	int moves, score, highScore, gameScores, timeBonus, timeToWin, bankEnd;
	boolean isNewHighScore;
	String userSolution = "";
	boolean scoringOn;
	String solutionErrors = "";
}
