/*
 * Keeps the statistics record of the current solitaire deal, saves it with Gson in private
 * SharedPreferences, and queues copies that a background thread sends to a stats server.
 * setStateInitialized and setStateGameSolved fill the live record and call setNewState, which adds
 * state bits, queues a snapshot/live pair on a move to a new game or a single-player win, saves
 * the record and starts the thread. The thread posts each snapshot, removes the pair, and parses
 * the reply into the live object, moving it to STATE_SERVER or STATE_DB_STAT_PENDING and
 * broadcasting STAT_STATE_CHANGED. Dialog strings and the end-game page model are built from the
 * same record.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.adwhirl.util.SSLHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quameto.android.solitaire.strategy.R;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SolitaireStat {
	/**
	 * Default passed to getIntFromData by setStateGameSolved, so an empty counter becomes -2 + 1 =
	 * -1 instead of 1; getStatisticString hides negative counters.
	 */
	private final static int STAT_NO_STATE_ERROR = -2;
	
	/**
	 * Static, so it is bound to the application context once per process and shared by every
	 * instance and by the queue's saveQueue.
	 */
	private final static SharedPreferences statPreferences = CardGameApplication.getAppContext().getSharedPreferences("com.quameto.android.solitaires.STAT_STORAGE", Context.MODE_PRIVATE); 
	private final String deviceIdString;
// class methods to persist object on device in its full state
	private final static Gson gson = new Gson();
	private final CardGameApplication appInstance;
	/**
	 * Preference keys for the live record, a single older record that loadStatData moves into the
	 * queue once and then deletes, and the pending queue.
	 */
	private final static String STAT_STORED_DATA_KEY = "STAT_STORED_DATA_KEY";
	private final static String STAT_STORED_PREV_DATA_KEY = "STAT_STORED_PREV_DATA_KEY";
	private final static String STAT_STORED_QUEUE_KEY = "STAT_STORED_QUEUE";
	/**
	 * Local broadcast action sent by notifyListeners whenever the dialog text may have changed.
	 */
	final static String STAT_STATE_CHANGED = "STAT_STATE_CHANGED";
	/**
	 * Broadcast sent after a deal reply carries a non-empty "bank" value; receivers read it
	 * through getOverrideBankValue.
	 */
	final static String OVERRIDE_BANK_REQUEST = "OVERRIDE_BANK_REQUEST";
	/**
	 * Entries always go in pairs: a frozen clone used to build the request, then the live object
	 * that the reply updates.
	 */
	private final SolitaireStatQueue solitaireStatQueue = new SolitaireStatQueue();
	/**
	 * Non-null only while a sender thread runs; the thread sets it back to null when it finds
	 * nothing to send or a send fails.
	 */
	private StatServerCommunicationThread communicationThread;

	/**
	 * The record for the current deal; never null after the constructor, because loadStatData
	 * replaces a missing or unreadable one with a fresh record.
	 */
	private SolitaireStatData solitaireStatData;
	
	/**
	 * Deque of snapshot/live pairs; its own monitor guards every access from the UI side and the
	 * sender thread.
	 */
	private static final class SolitaireStatQueue extends ArrayDeque<SolitaireStat.SolitaireStatData> {

		public SolitaireStatQueue() {
			// Capacity 4 matches the largest accepted size: one deal pair plus one win pair.
			super(4);
		}
		
		/**
		 * Locked so checkCommunicationThread can test emptiness without holding the queue monitor
		 * itself.
		 */
		@Override
		public boolean isEmpty() {
			synchronized (this) {
				return super.isEmpty();
			}
		}
		
		/**
		 * Serializes under the lock so the sender thread cannot change the deque mid-write; the
		 * preference write is asynchronous and happens outside the lock.
		 */
		public void saveQueue() {
			String json;
			synchronized (this) {
				json = gson.toJson(this);
			}
			statPreferences.edit().putString(STAT_STORED_QUEUE_KEY, json).apply();
		}
		
		/**
		 * Returns the submitted record when a pair was added, or null when it was rejected. The
		 * accepted sizes are 0 (any record) and 2, where a win may queue only behind the deal of
		 * the same preset, deal mode and vegas flag. Example: [deal snapshot of preset 7, live]
		 * plus a win of preset 7 gives four entries; a win of preset 8 is dropped.
		 */
		SolitaireStatData submitStatData(SolitaireStatData stat)
		{
			synchronized (this) {
				final int queueSize = this.size();
				switch (queueSize) {
				// Empty queue: any record is accepted.
				case 0:
					break;
				// getFirst is the snapshot, which keeps the state the record had when it was
				// queued, even if the live object has moved on since.
				case 2:
					SolitaireStatData stored = this.getFirst();
					if (stored.state != SolitaireStat.STATE_NEW_GAME || stat.state != SolitaireStat.STATE_SOLVED)
						return null;
					if (!stored.preset.equals(stat.preset))
						return null;
					if (!stored.deal_by.equals(stat.deal_by))
						return null;
					if (!stored.vegas.equals(stat.vegas))
						return null;
					break;
				// A deal and a win are already waiting, so nothing more is queued until the thread
				// drains the head pair.
				case 4:
					return null;
				default:
					AdWhirlUtil.NonFatalError.collectReport("Unexpected queueSize = " + queueSize);
					return null;
				}

// Ensure that we can clone object when necessary
				try {
// save final state + some additional data for statistics
					this.add(stat.clone()); 
					// The clone freezes the fields at this moment for prepareStageToSend, while
					// the live object added here receives the server reply; both must be added, or
					// the sender's two removeFirst calls would get out of step.
					this.add(stat);
				}
				catch(Throwable e) {
					AdWhirlUtil.NonFatalError.collectReport(e);
					return null;
				}
				// Non-null tells setNewState to persist the grown queue.
				return stat;
			}
		}
	}
	
	/**
	 * All values are Strings so that Gson storage and server values keep one format; an empty
	 * string means unknown, and getIntFromData, safeParseLong and safeParseDouble turn it into
	 * their defaults.
	 */
	private static final class SolitaireStatData implements Cloneable {
		int state = STATE_NOT_INITIALIZED;
		int stateHistory = STATE_NOT_INITIALIZED;
		String preset = "";
		String deal_by = "";
		String vegas = "";
		String bankStart = "";
		String playedTotal = "";
		String WonTotal = "";
		String isGlobalScoresEnabled = "";
		String difficultyLevel = "";
		String gameName = "";
		String playerId = "";
		String playerAlias = "";
		String score = "";
		String scoringOn = "";
		String highScore = "";
		String isNewHighScore = "";
		String gameScores = "";
		String timeBonus = "";
		String timeToWin = "";
		String moves = "";
		String bankEnd = "";
		String userSolution = "";
		String solutionErrors = "";
		/**
		 * Replaced at setStateInitialized with codeVersion; "?" stays only in records that were
		 * never initialized.
		 */
		String solutionStartVersion = "?";
		String serverSolution = "";
		String minMoves = "";
		String solved = "";
		String attempts = "";
		String timedGame = "";
		String overrideBank = "";
		String delta_if_lost = "";
		String minTime = "";
		String playerRating = "";
		String presetRating = "";
		String playersTotal = "";
		String playerGlobalPosition = "";
		String returnedPreset = "";
		String playerRatingInc = "";
		String presetRatingInc = "";
		String bestuxdate = "";
		String loseGameString = "";
		String playerGlobalPositionRelative = "";
		String globalRankInc = "";
		String seasonRank = "";
		String seasonRelativeRank = "";
		String seasonRankInc = "";
		String seasonPrefix = "";

		@Override
		protected SolitaireStatData clone() throws CloneNotSupportedException {
			return (SolitaireStatData) super.clone();
		}
	}

	/**
	 * Sent as "client": "android" followed by the store name.
	 */
	private final String CLIENT_DETAILS;
	
	/**
	 * The values are distinct bits so setNewState can OR them into stateHistory; a deal, a win,
	 * the deal reply and the win reply give 1 | 8 | 4 | 32 = 45. updateRatings also compares them
	 * by size, treating values below STATE_SERVER as having no server data yet.
	 */
	final static int STATE_NOT_INITIALIZED = 0;
	final static int STATE_NEW_GAME = 1;
	final static int STATE_MULTIPLAY_NEW_GAME = 2;
	final static int STATE_SERVER_RATINGS_UPDATE = 16;
	final static int STATE_DB_STAT_PENDING = 32;
	final static int STATE_SOLVED = 8;
	final static int STATE_SERVER = 4;
	final static int STATE_MULTIPLAY_SOLVED = 64;
	
	
	/**
	 * Sent as "code_version" and stamped into solutionStartVersion when a deal starts.
	 */
	private static final long codeVersion = 2507;
	/**
	 * Sent as the "version" request parameter.
	 */
	private static final String protocolVersion = "4"; 
	
	/**
	 * Last request outcome; GetParsedStatus shows it as the "(Code: n)" part of the new-game
	 * dialog text.
	 */
	private int lastSendReceiveStatus;
	private String extendedSendReceiveStatus;

	/**
	 * "*" while updateRatings waits for the server, shown after the player rating in
	 * getStatisticString; "" otherwise.
	 */
	private String updatePendingSuffix = "";

	/**
	 * Model for the end-game page; updateEndGameParams fills it and reuses it between updates of
	 * the same deal.
	 */
	FlutterGate.EndGameParams gameParams;

	/**
	 * The record and queue are restored before the receiver is registered and before the first
	 * thread check, so a queue left over from an earlier run is sent at once.
	 */
	SolitaireStat(CardGameApplication appInstance) {
		CLIENT_DETAILS = "android" + Utils.getStoreName();
		this.appInstance = appInstance;
		deviceIdString = DeviceInfoUtils.getDeviceId(appInstance);
		loadStatData();

		// A failed send stops the thread and leaves its pair at the head; a later connection event
		// starts a new thread that retries it.
		IntentFilter networkChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
					NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if(networkInfo != null) {
						if(networkInfo.getState() == NetworkInfo.State.CONNECTED) {
							checkCommunicationThread();
						}
					}
				}
			}
		};
		appInstance.registerReceiver(networkChangeReceiver, networkChangeFilter);
		checkCommunicationThread();
	}

	/**
	 * An empty value gives 0; a non-numeric one throws NumberFormatException from
	 * Integer.parseInt.
	 */
	int getOverrideBankValue() {
		final String value = solitaireStatData.overrideBank;
		return value != null && !value.isEmpty() ? Integer.parseInt(value) : 0;	
	}
	
	void clearOverrideBankValue() {
		solitaireStatData.overrideBank = "";
	}
	
	/**
	 * Tests the history bit, not the current state, so a solved deal still counts as solved after
	 * the server replies move it to STATE_SERVER or STATE_DB_STAT_PENDING; STATE_MULTIPLAY_SOLVED
	 * is not tested.
	 */
	boolean isGameSolved() {
		return (solitaireStatData.stateHistory & STATE_SOLVED) != 0;
	}
	
	/**
	 * The four states accepted as a starting point by setStateGameSolved.
	 */
	boolean isGameInProgress() {
		final int state = solitaireStatData.state;
		return state == STATE_NEW_GAME 
			|| state == STATE_SERVER
			|| state == STATE_MULTIPLAY_NEW_GAME
			|| state == STATE_SERVER_RATINGS_UPDATE;
	}
	
	boolean isGameValid() {
		return solitaireStatData.state != STATE_NOT_INITIALIZED;	
	}
	
	/**
	 * An empty or non-numeric value throws inside Double.valueOf and yields 0.
	 */
	float getDeltaIfLost() {
		try {
			return Double.valueOf(solitaireStatData.delta_if_lost).floatValue();
		}
		catch (Throwable ignored) {			
		}
		return 0;
	}
	
	public int getState() {
		return solitaireStatData.state;
	}

	/**
	 * Replaces the record with a fresh object, so a reply that is still in flight goes to the old
	 * object and is neither saved nor broadcast.
	 */
	synchronized void setStateNotInitialized() {
		solitaireStatData = new SolitaireStatData();
		setNewState(solitaireStatData, STATE_NOT_INITIALIZED);
	}
	
	/**
	 * Expects a record reset by setStateNotInitialized; otherwise it reports the mismatch, clears
	 * the history and reuses the same object.
	 */
	synchronized void setStateInitialized(SolitaireStatParams params) {
		SolitaireStatData statData = solitaireStatData;
		if (statData.state != STATE_NOT_INITIALIZED) {
			AdWhirlUtil.NonFatalError.collectReport("setStateInitialized from wrong state: " + statData.state + "; preset was: " + statData.preset + ", preset new: " + params.preset);
			statData.stateHistory = STATE_NOT_INITIALIZED;
		}
		statData.preset = String.valueOf(params.preset);
		if (params.difficultyLevel > 0) {
			statData.difficultyLevel = String.valueOf(params.difficultyLevel);
		}
		statData.deal_by = String.valueOf(params.dealBy);
		statData.vegas = params.vegas ? "1" : "0";
		statData.gameName = params.gamePrefix;
		statData.bankStart = String.valueOf(params.bankStart); 
		statData.playedTotal = String.valueOf(params.playedTotal);
		statData.WonTotal = String.valueOf(params.wonTotal);
		statData.isGlobalScoresEnabled = params.isGlobalScoresEnabled ? "1" : "0";
		if(params.playerId != null) {
			statData.playerId = params.playerId;
		}
		// An alias containing a space is skipped and the previous alias is kept.
		if(params.playerAlias != null && ! params.playerAlias.contains(" ")) {
			statData.playerAlias = params.playerAlias;
		}
		statData.solutionStartVersion = String.valueOf(codeVersion);
		setNewState(statData, params.multiplay ? STATE_MULTIPLAY_NEW_GAME : STATE_NEW_GAME);

		// Cleared so updateEndGameParams builds a new page model instead of carrying values over
		// from the previous deal.
		gameParams = null;
		updateEndGameParams(true);
	}

	/**
	 * Throws IllegalStateException unless the deal is in one of the in-progress states; the win
	 * then goes into the queue only when it matches the queued deal (see submitStatData).
	 */
	synchronized void setStateGameSolved(SolitaireStatParams params)
	{
		SolitaireStatData statData = solitaireStatData;
		final int state = statData.state;
		if (state != STATE_NEW_GAME && state != STATE_SERVER && state != STATE_MULTIPLAY_NEW_GAME && state != STATE_SERVER_RATINGS_UPDATE) {
			throw new IllegalStateException("setStateGameSolved called from wrong state: " + statData.state);
		}
		statData.moves = String.valueOf(params.moves);
		statData.score = String.valueOf(params.score);
		statData.highScore = String.valueOf(params.highScore);
		statData.isNewHighScore = params.isNewHighScore ? "1" : "0";
		statData.gameScores = String.valueOf(params.gameScores);
		statData.timeBonus = String.valueOf(params.timeBonus);
		statData.timeToWin = String.valueOf(params.timeToWin);
		statData.bankEnd = String.valueOf(params.bankEnd);
		statData.userSolution = params.userSolution;
		statData.scoringOn = params.scoringOn ? "1" : "0";
		statData.solutionErrors = params.solutionErrors;

		// Counts the local win in the server's totals until the win reply overwrites them; with
		// solved "4", attempts "9" this gives "5" and "10", and with empty values gives "-1".
		statData.solved = String.valueOf(getIntFromData(statData.solved, STAT_NO_STATE_ERROR) + 1);
		statData.attempts = String.valueOf(getIntFromData(statData.attempts, STAT_NO_STATE_ERROR) + 1);

		setNewState(statData, params.multiplay ? STATE_MULTIPLAY_SOLVED : STATE_SOLVED);
		updateEndGameParams(true);
	}
	
	/**
	 * The text chosen depends on the state: greeting only for a local win, greeting plus
	 * statistics after the win reply, statistics after the deal reply, and the "no statistics"
	 * text with the request status while the deal is still unsent.
	 */
	String getStringForDialogs(boolean addQuametoInfo) {
		final int state = getState();
		switch (state) {
		case STATE_DB_STAT_PENDING:
		case STATE_SOLVED:
			String outputString = getGreetingString(addQuametoInfo);
			if (state == STATE_DB_STAT_PENDING) {
				outputString += "\n" + getStatisticString(addQuametoInfo);
			}
			return outputString;
		case STATE_SERVER:
			return getStatisticString(addQuametoInfo);
		case STATE_NEW_GAME:
			return String.format(appInstance.getString(R.string.nostat), getIntFromData(solitaireStatData.preset, 0)) + 
			"\n" +
			GetParsedStatus();
		case STATE_SERVER_RATINGS_UPDATE:
		case STATE_MULTIPLAY_NEW_GAME:
			return String.format(appInstance.getString(R.string.nostat), getIntFromData(solitaireStatData.preset, 0));
		default:
			return "Data not available: error (" + solitaireStatData.state + "." + solitaireStatData.stateHistory + "). Please contact support";
		}
	}
	/**
	 * The format is given scores, preset and total score, in that order.
	 */
	synchronized String getScoresString(String greetingBase, String scores) {
		return String.format(greetingBase, scores, solitaireStatData.preset, solitaireStatData.score);
	}
	
	/**
	 * Uses the high score message only when scoring is on and the deal is not a vegas klondike
	 * game; highScore, score and moves must then hold integers, because Integer.parseInt throws on
	 * an empty value.
	 */
	private synchronized String getGreetingString(boolean addQuametoInfo) {
		SolitaireStatData d = solitaireStatData;
		boolean isScoringOn = "1".equals(d.scoringOn);
		boolean isTimedGame = "1".equals(d.timedGame);
		boolean isVegasGame =   "1".equals(d.vegas) &&
								"klondike".equals(d.gameName);
		// The warning is appended only to the new high score message.
		String timedGameWarning = isScoringOn && isTimedGame && addQuametoInfo ?
									appInstance.getString(R.string.gswarning) : "";
		if (isScoringOn) {
			if (!isVegasGame) {
				int highScore = Integer.parseInt(d.highScore);
				int score = Integer.parseInt(d.score);
				int moves = Integer.parseInt(d.moves);
				if (highScore < score)
					return String.format(appInstance.getString(R.string.newHighScore), score, moves) +
							timedGameWarning;
				else
					return String.format(
							appInstance.getString(R.string.greeting) + "\n" +
							appInstance.getString(R.string.scoresOut),
							score, highScore, moves);
			}
		}
		return appInstance.getString(R.string.greeting);
	}

	/**
	 * With addQuametoInfo false only preset, attempts and solved rate are returned; the rating and
	 * rank lines follow only when it is true.
	 */
	private synchronized String getStatisticString(boolean addQuametoInfo)
	{
		SolitaireStatData d = solitaireStatData;
		final long preset = getIntFromData(d.preset, 0);
		final int attempts = getIntFromData(d.attempts, 0);
		// Zero attempts is also what a 400 reply stores ("attempted":0), so such a deal shows the
		// "no statistics" text.
		if (attempts == 0)
			return String.format(appInstance.getString(R.string.nostat), preset);
		final int solved = getIntFromData(d.solved, 0);
		String statString = String.format(
				Locale.US,
				"%s%d \n",
				appInstance.getString(R.string.preset),
				preset);
		
		// Negative counters come from the -2 default in setStateGameSolved and are left out.
		if (attempts >= 0)
			statString += String.format(
					Locale.US,
					"%s %d\n",
					appInstance.getString(R.string.attempts),
					attempts);
				
		if (solved >= 0) {
			// Rounded percentage: 3 wins of 8 attempts gives Math.round(37.5f) = 38.
			int p = Math.round(solved * 100.0f / attempts);
			// A real win that rounds to 0, such as 1 of 300, shows as "< 1" instead of "0".
			String percent = p == 0 && solved > 0 ? "< 1" : String.valueOf(p);
			statString += String.format(
					Locale.US,
					"%s %d (%s%%)\n",
					appInstance.getString(R.string.solved),
					solved,
					percent);
		}

		if (!addQuametoInfo)
			return statString;

		int presetRatingInc = getIntFromData(d.presetRatingInc, 0);
		int playerRatingInc = getIntFromData(d.playerRatingInc, 0);
		// -1 when the server sent no rating, which hides the line; the server's own -1 placeholder
		// is hidden the same way.
		int presetRating = getIntFromData(d.presetRating, -1);
		if (presetRating >= 0) {
			statString += String.format(Locale.US, "\n%s\u00a0%d", appInstance.getString(R.string.puzzle_rating), presetRating); 
		}
		if (presetRatingInc != 0) {
			statString += String.format(Locale.US, "\u00a0(%+d)", presetRatingInc);
		}
		int playerRating = getIntFromData(d.playerRating, -1);
		if (playerRating >= 0) {
			// Non-breaking spaces keep each label on one line with its value.
			statString += String.format(Locale.US, "\n%s\u00a0%d", appInstance.getString(R.string.user_rating), playerRating) + updatePendingSuffix; 
		}
		if (playerRatingInc != 0) {
			statString += String.format(Locale.US, "\u00a0(%+d)", playerRatingInc);
		}
		String aboveChallengersRank = d.playerGlobalPositionRelative;

		if (!aboveChallengersRank.isEmpty()) {
			statString += "\n" + String.format(Locale.US, appInstance.getString(R.string.relativeRank), aboveChallengersRank);
		}
		
		return statString;
	}

	String getSolutionString() {
		return solitaireStatData.serverSolution;
	}
	
	/**
	 * An empty, null or non-numeric value gives 0.
	 */
	long safeParseLong(String value) {
		long result = 0;
		try {
			result = Long.parseLong(value);
		} catch (NumberFormatException ignored) {
		}
		return result;
	}

	double safeParseDouble(String value) {
		double result = 0;
		try {
			result = Double.parseDouble(value);
		} catch (NumberFormatException ignored) {
		}
		return result;
	}

	FlutterGate.EndGameParams getEndGameParams() {
		return gameParams;
	}

	/**
	 * statsPending marks the stats and rating sections as still waiting for the server. Vegas
	 * means a klondike build with the vegas flag; a vegas game hides high score and time bonus and
	 * shows the bank section instead of difficulty.
	 */
	void updateEndGameParams(boolean statsPending) {
		// Reuse existing gameParams so that old data is kept while an update is pending
		if (gameParams == null) {
			gameParams = new FlutterGate.EndGameParams();
		}

		// Locks the record object, not this instance, so it can run while another thread holds the
		// instance monitor.
		synchronized (solitaireStatData) {
			boolean ratingEnabled = "1".equals(solitaireStatData.isGlobalScoresEnabled);
			boolean isVegas = D.klondikeGame && "1".equals(solitaireStatData.vegas);
			boolean scoringOn = "1".equals(solitaireStatData.scoringOn);
			long moves = safeParseLong(solitaireStatData.moves);
			long bestMoves = safeParseLong(solitaireStatData.minMoves);
			long time = safeParseLong(solitaireStatData.timeToWin);
			long bestTime = safeParseLong(solitaireStatData.minTime);

			gameParams.setStatsSectionPending(statsPending);
			gameParams.setRatingSectionPending(statsPending);
			gameParams.setShareButtonEnabled(isGameSolved());
			gameParams.setStatsSectionEnabled(true);
			gameParams.setScoresSectionEnabled(true);
			gameParams.setRatingsSectionEnabled(ratingEnabled);
			gameParams.setVegasSectionEnabled(isVegas);

			gameParams.setPreset(safeParseLong(solitaireStatData.preset));
			gameParams.setMoves(moves);
			gameParams.setTime(safeParseLong(solitaireStatData.timeToWin));
			gameParams.setAttempted(safeParseLong(solitaireStatData.attempts));
			gameParams.setSolved(safeParseLong(solitaireStatData.solved));

			if (scoringOn) {
				if (!isVegas) {
					gameParams.setIsNewHighScore("1".equals(solitaireStatData.isNewHighScore));
					gameParams.setHighScore(safeParseLong(solitaireStatData.highScore));
				}
				gameParams.setTotal(safeParseLong(solitaireStatData.score));
				gameParams.setScore(safeParseLong(solitaireStatData.gameScores));
				gameParams.setTimeBonus(isVegas ? 0 : safeParseLong(solitaireStatData.timeBonus));
			}

			if (ratingEnabled) {
				gameParams.setPlayerRating(safeParseDouble(solitaireStatData.playerRating));
				gameParams.setPuzzleRating(safeParseDouble(solitaireStatData.presetRating));
				gameParams.setPlayerRatingInc(safeParseDouble(solitaireStatData.playerRatingInc));
				gameParams.setPuzzleRatingInc(safeParseDouble(solitaireStatData.presetRatingInc));
				gameParams.setPlayerGlobalRankInc(safeParseLong(solitaireStatData.globalRankInc));
				gameParams.setPlayerRankRelative(safeParseDouble(solitaireStatData.playerGlobalPositionRelative));
				gameParams.setPlayerRank(safeParseLong(solitaireStatData.playerGlobalPosition));

				gameParams.setSeasonPrefix(solitaireStatData.seasonPrefix);
				gameParams.setPlayerSeasonRank(safeParseLong(solitaireStatData.seasonRank));
				gameParams.setPlayerSeasonRankInc(safeParseLong(solitaireStatData.seasonRankInc));
				gameParams.setPlayerSeasonRankRelative(safeParseDouble(solitaireStatData.seasonRelativeRank));

				// A missing best value parses to 0 (or is the placeholder -1): this game's figure
				// stands then.
				gameParams.setBestMoves(bestMoves > 0 ? Math.min(moves, bestMoves) : moves);
				gameParams.setBestTime(bestTime > 0 ? Math.min(time, bestTime) : time);
			}

			if (isVegas) {
				long bankStart = safeParseLong(solitaireStatData.bankStart);
				long bankEnd = safeParseLong(solitaireStatData.bankEnd);
				// Fixed bet of 52 per game; with bankStart 100 and bankEnd 180 the gain is 80 and
				// the amount earned is 80 - 52 = 28.
				final long ticketPrice = 52;
				long gain = bankEnd - bankStart;

				gameParams.setVegasBankValue(bankEnd);
				gameParams.setVegasBet(ticketPrice);
				gameParams.setVegasGained(gain);
				gameParams.setVegasEarned(gain - ticketPrice);
			} else {
				gameParams.setDifficultyLevel(safeParseLong(solitaireStatData.difficultyLevel));
			}
		}
	}
	
	/**
	 * Text shown under the new-game dialog, for example "Server access restricted(Code: 512)".
	 */
	private String GetParsedStatus() {
		return extendedSendReceiveStatus + "(Code: " + lastSendReceiveStatus +")";
	}
	
	/**
	 * STATE_NOT_INITIALIZED clears the history; any other state adds its bit. A pair is queued
	 * only when the state actually changes to STATE_NEW_GAME or STATE_SOLVED, so repeating the
	 * same state queues nothing, and multiplayer states are never sent.
	 */
	private synchronized void setNewState(SolitaireStatData statData, int stateValue) {
		if (stateValue == STATE_NOT_INITIALIZED) {
			statData.stateHistory = STATE_NOT_INITIALIZED;
		} else {
			statData.stateHistory |= stateValue;
		}
		if (statData.state != stateValue) {
			statData.state = stateValue;
			if (stateValue == STATE_NEW_GAME || stateValue == STATE_SOLVED) {
				if (solitaireStatQueue.submitStatData(statData) != null)
					solitaireStatQueue.saveQueue();
			}
		}
		// Saving and the thread check run on every call, including repeats of the current state.
		saveStatData(statData);
		checkCommunicationThread();
	}

// DB stat support
	
	private synchronized void loadStatData() {
		try { 
			// A missing key gives null, which Gson turns into a null deque, so the queue simply
			// stays empty.
			final String queueString = statPreferences.getString(STAT_STORED_QUEUE_KEY, null);
			ArrayDeque<SolitaireStatData> restored = gson.fromJson(queueString,
					new TypeToken<ArrayDeque<SolitaireStatData>>() {}.getType());
			synchronized (solitaireStatQueue) {
				solitaireStatQueue.clear();
				if (restored != null) {
					solitaireStatQueue.addAll(restored);
				}
				final int queueSize = solitaireStatQueue.size();
				AdWhirlUtil.NonFatalError.checkAndReportIf(queueSize != 0 && queueSize != 2 && queueSize != 4);
				// The older single record is put at the head twice, so the same object is both
				// snapshot and live entry and the queue keeps its paired layout.
				if (statPreferences.contains(STAT_STORED_PREV_DATA_KEY)) {
					try {
						String prevData = statPreferences.getString(STAT_STORED_PREV_DATA_KEY, null);
						SolitaireStatData prevParsedData = gson.fromJson(prevData, SolitaireStatData.class);
						if (prevParsedData != null) {
							// Deserialized queue entries are new objects, never the same object as
							// solitaireStatData, so replies to them are neither saved by
							// saveStatData nor broadcast.
							solitaireStatQueue.addFirst(prevParsedData);
							solitaireStatQueue.addFirst(prevParsedData);
							solitaireStatQueue.saveQueue();
						}
					} catch (Throwable e) {
						AdWhirlUtil.NonFatalError.collectReport(e);
					}
					statPreferences.edit().remove(STAT_STORED_PREV_DATA_KEY).apply();
				}
			}
			final String jsonString = statPreferences.getString(STAT_STORED_DATA_KEY, null);
			solitaireStatData = gson.fromJson(jsonString, SolitaireStatData.class);
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("loadStatData unexpected failure", e);
			// Any failure drops both the queue and the record, and a fresh deal state follows.
			solitaireStatQueue.clear();
			solitaireStatData = null;
		}
		if (solitaireStatData == null) {
			solitaireStatData = new SolitaireStatData();
			setStateNotInitialized();
		} else {
			// Only a win reply that already carried a rank counts as complete; every other
			// restored state shows the page as pending.
			boolean statsPending = solitaireStatData.state != STATE_DB_STAT_PENDING || solitaireStatData.playerGlobalPosition.isEmpty();
			updateEndGameParams(statsPending);
		}
	}

	/**
	 * Called from the sender thread only, for the two reply states; any other thread, state or
	 * repeat of the current state throws. Listeners hear only about the current record.
	 */
	private void updateStateOnAsyncProgress(SolitaireStatData internalData, int state) {
		if (state == internalData.state) {
			throw new IllegalStateException("updateStateOnAsyncProgress called for the same state: " + state);
		}
		switch (state) {
		case STATE_DB_STAT_PENDING:
		case STATE_SERVER:
			if(Thread.currentThread() != communicationThread) {
				throw new IllegalThreadStateException("updateStateOnAsyncProgress called from wrong thread");
			}
			setNewState(internalData, state);
			if(internalData == solitaireStatData) {
				notifyListeners();
			}
			break;
		default:
			throw new IllegalStateException("updateStateOnAsyncProgress called for wrong state: " + state);
		}
	}
	
	/**
	 * Synchronized so two triggers, such as a state change and a network event, cannot start two
	 * senders.
	 */
	private synchronized void checkCommunicationThread() {
		if(communicationThread == null && !solitaireStatQueue.isEmpty()) {
			communicationThread = new StatServerCommunicationThread();
			communicationThread.start();
		}
	}

	/**
	 * Writes only the current record; updates to an older record that a reply still targets are
	 * dropped.
	 */
	private void saveStatData(SolitaireStatData statData) {
		if (statData == solitaireStatData) {
			statPreferences.edit().putString(STAT_STORED_DATA_KEY, gson.toJson(statData)).apply();
		}
	}
	
	/**
	 * Fills the fields common to deal, win and info replies, then returns the parsed object or
	 * null with the status fields set. A JSON error sets a parse error, a non-integer
	 * player_rating falls through to the general exception branch, and running out of memory has
	 * its own code.
	 */
	private synchronized JSONObject getJObjectAndParseCommons(String str, SolitaireStatData d) {
		extendedSendReceiveStatus = "";
		try {
			JSONObject jObject = new JSONObject(str);
			try {
				d.playerGlobalPosition = getKeyFromJson("rank", jObject);
				d.returnedPreset = getKeyFromJson("preset", jObject);
				d.playerGlobalPositionRelative = getKeyFromJson("relative-rank", jObject);
				d.playersTotal = getKeyFromJson("total_players", jObject);
				d.playerRating = getKeyFromJson("player_rating", jObject);
				// The rating is also copied into the shared app preferences under "rating".
				CardGameApplication.getAppPrefsEditor().putInt("rating", Integer.parseInt(d.playerRating));
				CardGameApplication.getAppPrefsEditor().apply();
				// Rating date and puzzle rating keep their old values when the reply leaves them
				// empty; delta_if_lost, global_rank_inc and the season block change only when
				// present.
				String bestuxdate = getKeyFromJson("bestuxdate", jObject);
				if (!bestuxdate.isEmpty()) {
					d.bestuxdate = bestuxdate;
				}
				String puzzle_rating = getKeyFromJson("puzzle_rating", jObject);
				if (!puzzle_rating.isEmpty()) {
					d.presetRating = puzzle_rating;
				}
				if (jObject.has("delta_if_lost")) {
					d.delta_if_lost = getKeyFromJson("delta_if_lost", jObject);
				}
				d.minTime = getKeyFromJson("min_time", jObject);
				if (jObject.has("global_rank_inc"))
					d.globalRankInc = getKeyFromJson("global_rank_inc", jObject);
				if (jObject.has("season")) {
					JSONObject seasonObject = jObject.getJSONObject("season");
					if (seasonObject.has("rank_inc"))
						d.seasonRankInc = getKeyFromJson("rank_inc", seasonObject);
					d.seasonPrefix = getKeyFromJson("season_prefix", seasonObject);
					d.seasonRelativeRank = getKeyFromJson("relative-rank", seasonObject);
					d.seasonRank = getKeyFromJson("rank", seasonObject);
				}
			} catch (JSONException e) {
				lastSendReceiveStatus = SERVER_STATUS_PARSING_PARSE_ERROR;
				extendedSendReceiveStatus = "Error in server response (0:0)";
				return null;
			}
			return jObject;
		} catch (OutOfMemoryError e) {
			lastSendReceiveStatus = SERVER_STATUS_PARSING_MEMORY_ERROR;
			extendedSendReceiveStatus = "Out of memory (0:0)";			
		} catch (Exception e) {
			lastSendReceiveStatus = SERVER_STATUS_PARSING_EXCEPTION;
			extendedSendReceiveStatus = "Error in server response (1:0)";
		}
		return null;
	}

	/**
	 * A missing key or a JSON null both give ""; other values come back as their string form.
	 */
	private String getKeyFromJson(String key, JSONObject obj) throws JSONException {
		return obj.isNull(key) ? "" : obj.getString(key);
	}
	
	/**
	 * null or "" returns the default silently; a non-numeric value is reported as a non-fatal
	 * error and also returns the default.
	 */
	private int getIntFromData(String valueToParse, int defaultValue) {
		try {
			if (valueToParse != null && !valueToParse.isEmpty())
				return Integer.parseInt(valueToParse);
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport("Invalid number value to parse: " + valueToParse, t);
		}
		return defaultValue;		
	}
	
	/**
	 * The state moves to STATE_SERVER even when parsing failed, because the pair has already left
	 * the queue and is not sent again.
	 */
	private synchronized void parseDealResponse(SolitaireStatData d, String str) {
		JSONObject jObj = getJObjectAndParseCommons(str, d);
		
		if (jObj != null) {
			try {
// deal info
				d.minMoves = getKeyFromJson("min-moves", jObj);

				d.solved = getKeyFromJson("solved", jObj);
				d.attempts = getKeyFromJson("attempted", jObj);

				d.serverSolution = getKeyFromJson("solution", jObj);
				d.overrideBank = getKeyFromJson("bank", jObj);
				lastSendReceiveStatus = SERVER_STATUS_OK;				
			} catch (JSONException e) {
				lastSendReceiveStatus = SERVER_STATUS_PARSING_PARSE_ERROR;
				extendedSendReceiveStatus = "Error in server response (0:1)";
			}
		}
		
		// Throws if d is already in STATE_SERVER, as the check in updateStateOnAsyncProgress
		// requires a change.
		updateStateOnAsyncProgress(d, STATE_SERVER);
	}

	/**
	 * Stores the rating changes, then refreshes the page model from the current record, posts the
	 * page update and moves d to STATE_DB_STAT_PENDING, whether or not parsing succeeded.
	 */
	private synchronized void parseWinResponse(SolitaireStatData d, String str)
	{
		JSONObject jObj = getJObjectAndParseCommons(str, d);
		if (jObj != null) {
			try {
// win info
				d.presetRatingInc = getKeyFromJson("puzzle_rating_inc", jObj);
				d.playerRatingInc = getKeyFromJson("player_rating_inc", jObj);
				// A missing or non-numeric increment throws here and is handled as a malformed
				// reply; the remaining fields of this reply are left unparsed.
				final int playerRatingIncInt = Integer.parseInt(d.playerRatingInc);
				// Stores only the sign of the change: +12 gives 1, 0 gives 0, -5 gives -1.
				CardGameApplication.getAppPrefsEditor().putInt("ratingDelta", Integer.compare(playerRatingIncInt, 0));
				CardGameApplication.getAppPrefsEditor().apply();
				d.loseGameString = getKeyFromJson("game", jObj);

				DrivenReviewsModel.drivenReviewsModel.processReviewRequest(jObj);
				lastSendReceiveStatus = SERVER_STATUS_OK;				
			} catch (JSONException | NumberFormatException e) {
				lastSendReceiveStatus = SERVER_STATUS_PARSING_PARSE_ERROR;
				extendedSendReceiveStatus = "Error in server response (0:2)";
			}
		}
		// Rebuilds from solitaireStatData, not from d, and marks both sections as complete.
		updateEndGameParams(false);
		notifyEndGameDialog();
		updateStateOnAsyncProgress(d, STATE_DB_STAT_PENDING);
	}

	/**
	 * The page update is posted to the main looper because callers run on the sender thread or on
	 * the caller of updateRatings.
	 */
	private void notifyEndGameDialog() {
		if (!CardGameActivity.isNewEndGameDialogStyle()) {
			return;
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> FlutterHelper.flutterHelper.updateEndGamePage(
				CardGameApplication.getAppContext(), getEndGameParams()));
	}
		
	/**
	 * Builds the request from the snapshot: common fields for every stage and the solution, moves,
	 * time and score only for a win. Any exception sets an internal error and returns null, which
	 * stops the sender with the pair still queued.
	 */
	private synchronized String prepareStageToSend(SolitaireStatData d) {
		List<Pair<String, String>> params;
		try {
			final int stateToSend = d.state;
			params = new ArrayList<>(19);
			// Any snapshot state other than STATE_SOLVED is sent as a "deal" stage.
			params.add(new Pair<>("stage", stateToSend == STATE_SOLVED ? "win" : "deal"));
			params.add(new Pair<>("client", CLIENT_DETAILS));
			params.add(new Pair<>("game", d.gameName));
			final String globalScoresStatus = d.isGlobalScoresEnabled;
			if (globalScoresStatus != null)
				params.add(new Pair<>("globalscores", globalScoresStatus));
			params.add(new Pair<>("code_version", String.valueOf(codeVersion)));
			params.add(new Pair<>("version", protocolVersion));
			params.add(new Pair<>("id", deviceIdString));
			if (!d.playerId.isEmpty()) {
				params.add(new Pair<>("playerid", d.playerId));
				params.add(new Pair<>("player_domain", "2"));
			}
			if (!d.playerAlias.isEmpty()) {
				params.add(new Pair<>("playeralias", d.playerAlias));
			}
			params.add(new Pair<>("vegas", d.vegas));
			params.add(new Pair<>("dealby", d.deal_by));
			params.add(new Pair<>("preset", d.preset));
			params.add(new Pair<>("store", "1"));		
			if (stateToSend == STATE_SOLVED) {
				if (!d.userSolution.isEmpty()) {
					params.add(new Pair<>("solution", d.userSolution));
				}
				params.add(new Pair<>("moves", d.moves));
				params.add(new Pair<>("serror", d.solutionErrors));
				params.add(new Pair<>("solutionStartVersion", d.solutionStartVersion));
				params.add(new Pair<>("time", d.timeToWin));
				params.add(new Pair<>("scores", d.score));
			}
			return Utils.pairsToString(params);
		} catch (Exception e) {
			lastSendReceiveStatus = SERVER_STATUS_INTERNAL_ERROR;
			extendedSendReceiveStatus = "Unexpected error (" + d.state + ":2)";
			return null;
		}
	}
	
	/**
	 * Returns the response body, or null when server access is turned off or every attempt failed;
	 * the status fields record the reason. With post the parameters are the form body, otherwise
	 * they are appended to the server address as a path and query.
	 */
	private String statServerGetPostRequest(String params, boolean post) {
		// service disable mode, return null 
		if (D.DISABLE_IGC_SERVER_COMMUNICATION) {
			lastSendReceiveStatus = SERVER_RESTRICTED_BY_SERVICE_MODE;
			extendedSendReceiveStatus = "Server access restricted";
			return null;
		} else {
			// One-element array because the lambda cannot assign a local variable; each attempt
			// returns null on success or the Throwable to report.
			final String[] response = new String[1];
			// retry the request with progressively growing timeouts
			AdWhirlUtil.doWithProgressiveTimeoutAttempts(timeoutMs -> {
				String statServer = "https://stat-server.example/stat";
				lastSendReceiveStatus = SERVER_CONNECTION_INITIATED;			
				HttpsURLConnection httpURLConnection = null;
				try {
					URL url = new URL(post ? statServer : statServer + params);
					httpURLConnection = (HttpsURLConnection) url.openConnection();
					httpURLConnection.setSSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory());
					httpURLConnection.setRequestMethod(post ? "POST" : "GET");
					httpURLConnection.setConnectTimeout(timeoutMs);
					httpURLConnection.setReadTimeout(timeoutMs);
					httpURLConnection.setRequestProperty("User-Agent", AdWhirlUtil.getUserAgent());
					httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					if (post) {
						// use the DoOutput option of the HttpURLConnection to deal with the output stream
						httpURLConnection.setDoOutput(true);
						httpURLConnection.setUseCaches(false);

						try (OutputStream outputStream = httpURLConnection.getOutputStream()) {
							outputStream.write(params.getBytes(D.UTF_8));
						}
					}

					// Past this point the connection is known to be up, so later exceptions while
					// reading are still mapped to SERVER_NO_CONNECTION below.
					final int responseCode = httpURLConnection.getResponseCode();
					lastSendReceiveStatus = SERVER_CONNECTION_ESTABLISHED;
					if (responseCode == HttpsURLConnection.HTTP_OK) {
						final String contentType = httpURLConnection.getContentType();
						// strict check for Content-Type of server's response, the request fails otherwise
						if(!"application/json".equals(contentType)) {
							lastSendReceiveStatus = SERVER_INVALID_RESPONSE_FORMAT;
							extendedSendReceiveStatus = "Wrong content type: " + contentType;
							return new Exception(extendedSendReceiveStatus);
						}

						final String responseString = AdWhirlUtil.streamToString(httpURLConnection.getInputStream());
						if (responseString.isEmpty()) {
							lastSendReceiveStatus = SERVER_INVALID_RESPONSE;
							extendedSendReceiveStatus = "Empty/malformed response";
							return new Exception(extendedSendReceiveStatus);
						}
						response[0] = responseString;
					} else if (responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
						// A 400 reply is turned into a placeholder answer with -1 values and zero
						// attempts, so the queued pair is consumed and the parsers store these
						// placeholders instead of retrying.
						response[0] = "{\"rank\":-1,\"relative-rank\":-1,\"total_players\":-1,"
								+ "\"player_rating\":-1,\"bestuxdate\":\"?\",\"puzzle_rating\":-1,"
								+ "\"min-moves\":-1,\"solved\":-1,\"attempted\":0,\"solution\":"
								+ "\"\",\"puzzle_rating_inc\":0,\"player_rating_inc\":0,"
								+ "\"game\":-1}";
					} else {
						lastSendReceiveStatus = SERVER_RESPONSE_ERROR;
						extendedSendReceiveStatus = "Invalid HTTP status: " + responseCode;
						return new Exception(extendedSendReceiveStatus);
					}
					return null;
				} catch (Throwable e) {
					// Exceptions raised while connecting or reading become SERVER_NO_CONNECTION;
					// the message is kept as the extended status.
					if (SERVER_CONNECTION_INITIATED == lastSendReceiveStatus || SERVER_CONNECTION_ESTABLISHED == lastSendReceiveStatus) {
						lastSendReceiveStatus = SERVER_NO_CONNECTION;
					}
					extendedSendReceiveStatus = e.getLocalizedMessage();
					return e;
				} finally {
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}
				}
			});
			
			// Stores the last request and response in app preferences even when the response is
			// null.
			saveLastRequestAndResponse(params, response[0]);

			return response[0];
		}
	}

	private void saveLastRequestAndResponse(String params, String response) {
		CardGameApplication.getAppPrefsEditor()
				.putString("_lastRequest", params)
				.putString("_lastResponse", response)
				.apply();
	}

	/**
	 * Codes stored in lastSendReceiveStatus, shown to the player by GetParsedStatus; 0 means the
	 * last reply was parsed.
	 */
	private final static int SERVER_CONNECTION_INITIATED = 128;
	private final static int SERVER_CONNECTION_ESTABLISHED = 256;
	private final static int SERVER_RESTRICTED_BY_SERVICE_MODE = 512;
	private final static int SERVER_NO_CONNECTION = 512;
	private final static int SERVER_RESPONSE_ERROR = 1024;
	private final static int SERVER_INVALID_RESPONSE_FORMAT = 2048;
	private final static int SERVER_INVALID_RESPONSE = 4096;
	private final static int SERVER_STATUS_OK = 0;
	private final static int SERVER_STATUS_INTERNAL_ERROR = 1 << 15;
	private final static int SERVER_STATUS_PARSING_EXCEPTION = 1 << 12;
	private final static int SERVER_STATUS_PARSING_MEMORY_ERROR = 1 << 13;
	private final static int SERVER_STATUS_PARSING_PARSE_ERROR = 1 << 14;
			
	/**
	 * Sent through the application's local broadcast manager, so it stays inside the app.
	 */
	private void notifyListeners() {
		CardGameApplication.getLbm().sendBroadcast(new Intent(STAT_STATE_CHANGED));
	}
	
	/**
	 * Runs the network request on the calling thread. Deals still below STATE_SERVER are skipped;
	 * the "*" marker is shown first and stays if the request fails, and only the common reply
	 * fields are updated on success.
	 */
	public void updateRatings() {
		if (solitaireStatData.state < SolitaireStat.STATE_SERVER)
			return;
		updatePendingSuffix = "*";
		final String getInfoCommand = prepareGetInfoCommandToSend(solitaireStatData);
		notifyListeners();
		String serverResponse = statServerGetPostRequest(getInfoCommand, false);
		if (serverResponse == null) {
			return;
		}
		JSONObject jObj = getJObjectAndParseCommons(serverResponse, solitaireStatData);
		if (jObj != null) {
			updateEndGameParams(false);
			updatePendingSuffix = "";
			notifyEndGameDialog();
			notifyListeners();
		}
	}
	
	/**
	 * Builds "/getinfo?game=…&device_id=…", adding the player id and domain 2 when a player id is
	 * known.
	 */
	private synchronized String prepareGetInfoCommandToSend(SolitaireStatData d) {
		StringBuilder getInfoCommand = new StringBuilder();
		getInfoCommand.append("/getinfo");
		getInfoCommand.append("?game=");
		getInfoCommand.append(d.gameName);
		getInfoCommand.append("&device_id=");
		getInfoCommand.append(deviceIdString);
		if (d.playerId != null && !d.playerId.isEmpty()) {
			getInfoCommand.append("&");
			getInfoCommand.append("player_id");
			getInfoCommand.append("=");
			getInfoCommand.append(d.playerId);
			getInfoCommand.append("&");
			getInfoCommand.append("player_domain");
			getInfoCommand.append("=");
			getInfoCommand.append("2");				
		}		
		return getInfoCommand.toString();
	}
	
	synchronized String getPlayerID() {
		return solitaireStatData.playerId;
	}

	/**
	 * Throws NumberFormatException when the preset is empty or not numeric.
	 */
	synchronized long getSeed() {
		return Long.parseLong(solitaireStatData.preset);
	}

	/**
	 * Drains the queue one pair at a time and ends when the queue is empty or a step fails.
	 */
	class StatServerCommunicationThread extends Thread {

		StatServerCommunicationThread() {
			super("Solitaire.StatCommunication");
		}

		@Override
		public void run() {
			for (;;) {
				Object value;
				// Only the peek is locked; the network request runs without the lock, so the UI
				// thread can queue a win meanwhile.
				synchronized (solitaireStatQueue) {
					value = solitaireStatQueue.peek();
				}
				if (value == null)
					break; // nothing to process anymore -- all data sent 
				else if (!(value instanceof SolitaireStatData))
					continue; // unknown object type -- skip sending it
				else {
					final SolitaireStatData storedData = (SolitaireStatData) value;
					String stringToSend = prepareStageToSend(storedData);
					// Leaves the pair queued for the next thread started by
					// checkCommunicationThread.
					if (stringToSend == null)
						break;
					final String serverResponse = statServerGetPostRequest(stringToSend, true);
					if (serverResponse == null)
						break;
					SolitaireStatData data;
					// Both entries of the head pair are removed and the queue is saved before
					// parsing, so a crash during parsing does not send the same pair again.
					synchronized (solitaireStatQueue) {
						solitaireStatQueue.removeFirst(); // stored data object
						data = solitaireStatQueue.removeFirst();
// persist updated queue state in shared preferences
						solitaireStatQueue.saveQueue();
					}
					// Chooses the parser by the snapshot's state, because the live object may have
					// moved on, for example from a deal to a win.
					switch (storedData.state) {
					case STATE_NEW_GAME:
						parseDealResponse(data, serverResponse);
						if (!data.overrideBank.isEmpty())
							CardGameApplication.getLbm().sendBroadcast(new Intent(SolitaireStat.OVERRIDE_BANK_REQUEST));
						break;
					case STATE_SOLVED:
						parseWinResponse(data, serverResponse);
						break;
					default:
						AdWhirlUtil.NonFatalError.collectReport("Invalid object state in queue: " + storedData.state);
					}

					// Reports when the reply names a preset other than the one sent; a reply
					// without "preset" leaves returnedPreset empty and is reported too.
					AdWhirlUtil.NonFatalError.checkAndReportIf(
							!storedData.preset.equals(data.returnedPreset), String.format(
							"Server returned preset %s, but we have sent %s",
							data.returnedPreset, storedData.preset));
				}
			}
			// Cleared so the next checkCommunicationThread call starts a new sender.
			communicationThread = null;
		}
	}
}
