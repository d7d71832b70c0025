/*
 * Runs one solitaire game screen for a subclass that supplies the decks and rules through the
 * abstract hooks. onCreate builds geometry, decks and card views in createTable. It then either
 * replays the saved moves onto a fresh deal of the same seed or starts a new deal. Touches enter
 * onTableTouch and become a drag or a tap, and both end in dropCards. Every completed move goes
 * through finaliseMove, which hands the atomic moves gathered in moveInProgress to gameStates,
 * saves, runs auto-home and checks for a win or a dead end. Score, moves and time live in static
 * fields of GameStates.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * The game screen. It lays out the decks of the concrete game, deals from the seed of
 * InitialGameState/GameStates, turns touches into moves through the game's rule hooks, records
 * every move as SolitaireAtomicMoves in GameStates (undo, restore after a restart) and reports
 * the deal and the win to SolitaireStat.
 */
public abstract class CardGameActivity extends SolitaireStubActivity implements FlutterGate.EndGameDelegate {
	/**
	 * Request code of the new-game dialog; its results come back to onActivityResult.
	 */
	static final int NEW_GAME_REQUEST = 15084;
	/**
	 * A second tap on the same card within this many milliseconds is a double tap. In tap mode a
	 * single tap is also held back this long.
	 */
	private static final long DOUBLE_TAP_TIMEOUT = 350;

	/**
	 * When set, the next onResume overrides the bank value with -52 and clears the flag.
	 */
	public static boolean CLEAR_BANK = false;
	/**
	 * Set on create and resume, and cleared only by the same instance on destroy, so an older
	 * instance ending does not unset a newer one.
	 */
	private static CardGameActivity lastKnownGameInstance;

	// geometry
	public int screenWidth, screenHeight, cardWidth, cardHeight;
	/**
	 * Vertical scale derived from card height, e.g. 180 px cards give 2.0.
	 */
	public float kY;
	public boolean isPortrait;
	public int DECKS_GAP_X, DECKS_GAP_Y;
	public boolean _isLeftHanded;
	/**
	 * 1 when the build allows squeezing and the setting enables it, else 0.
	 */
	public int _isSqueezingPiles;
	public AbsoluteLayout mainLayout;
	public MyCoordinatorLayout rootLayout;
	public int _scoreColor;

	// shape of the game, set by the subclass constructor
	public int DEALT_DECKS, SUITS_COUNT, VALUES_COUNT, HOME_DECKS, CARDS_COUNT, MAX_SCORES;
	public boolean[][] suitMap;
	public boolean shouldRevertOnClick;
	public boolean _isBackPresent = true;
	public boolean twistAnimationOnClick;
	public boolean _isClickAutoDrop;

	// decks and cards
	public ArrayList<SolitaireDeckRef> allDecks = new ArrayList<>();
	public SolitaireDeckRef[] _allDecks;
	public SolitaireDeckRef baseDeck, openedBaseDeck;
	public SolitaireDeckRef[] homeDecks, dealtDecks, freeCellDecks;
	public SolitaireCardRef[] allCards;

	// interaction
	public SolitaireCardRef _draggingCard, _takenCard;
	public float _dragPointX, _dragPointY, _dragShiftsX, _dragShiftsY;
	public boolean _dragStarted;
	public int _cardOriginX, _cardOriginY;
	public boolean _isClickMode, _isClickHighlight = true;
	public SolitaireDeckRef _clickDestinationDeck;
	public boolean _isInteractionDisabled;
	private SolitaireDeckRef _touchDeck, _selectedDeck;
	private SolitaireCardRef _lastTapCard, _pendingTapCard;
	private long _lastTapTime;
	private float _downX, _downY;

	// animation and auto moves
	public boolean _canAnimate = true;
	public boolean _autoMoveInProgress;
	public boolean _isPowerSaving;
	public int _animationsCount;
	public HashSet<SolitaireCardRef> cardsToAnimate = new HashSet<>();
	public final VisualMoveTransaction visualMoveTransaction = new VisualMoveTransaction();
	public boolean fineDealInProgress;
	public boolean freecellSuperMoveEn;
	public Random random = new Random();

	// game state
	public GameStates gameStates;
	public InitialGameState initialGameState;
	/**
	 * Atomic moves of the user move being made. finaliseMove hands this list to gameStates and
	 * then replaces it instead of clearing it, so the recorded list is never changed afterwards.
	 */
	private ArrayList<SolitaireAtomicMove> moveInProgress = new ArrayList<>();
	private boolean _gameFinished, _noMovesShown, _soundOn;
	private LabelView statusLine;
	private MenuWithCommunicationTubePanel menu;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Uptime of the next clock tick. Adding 1000 to it, rather than to the current time, keeps the
	 * ticks on a fixed one-second grid even when one runs late.
	 */
	private long nextTick;
	/** Counts the seconds of the game in progress while the screen is resumed. */
	private final Runnable clockTick = new Runnable() {
		@Override
		public void run() {
			// Only a running game in normal mode counts time, but the tick keeps rescheduling
			// itself until onPause removes it.
			if (checkGameInProgress() && gameStates.isNormalMode()) {
				GameStates.normalState.secCount++;
				updateStatusLine();
			}
			handler.postAtTime(this, nextTick += 1000);
		}
	};
	/** A single tap waits out the double-tap timeout, so a double tap acts only as one. */
	private final Runnable singleTap = () -> {
		SolitaireCardRef card = _pendingTapCard;
		// The pending card is cleared before acting, so the tap is handled once even when
		// onTableTouch runs this directly.
		_pendingTapCard = null;
		if (card != null && checkGameInProgress())
			onCardClick(card);
	};

	/** Groups a chain of single-card animations, e.g. the FreeCell super move. */
	public static class VisualMoveTransaction {
		private boolean inProgress;

		public void start() {
			inProgress = true;
		}

		public void end() {
			inProgress = false;
		}

		public boolean inProgress() {
			return inProgress;
		}
	}

	public static Intent getLaunchIntent() {
		return new Intent(CardGameApplication.getAppContext(), StrategyGame.class);
	}

	public static CardGameActivity getLastKnownGameInstance() {
		return lastKnownGameInstance;
	}

	/** The win shows the Flutter end-game page, which SolitaireStat keeps up to date. */
	public static boolean isNewEndGameDialogStyle() {
		return true;
	}

	// ---------------------------------------------------------------- life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastKnownGameInstance = this;
		CardGameApplication.ensureGlobalsInitialized(this);
		setContentView(R.layout.activity_game);
		rootLayout = findViewById(R.id.gameRoot);
		mainLayout = findViewById(R.id.cardsArea);
		statusLine = findViewById(R.id.statusLine);
		mainLayout.setOnTouchListener((v, event) -> onTableTouch(event));
		// Must run before createTable, because the status line visibility set here decides the
		// card area height through statusLineHeight.
		loadPreferences();
		initialGameState = new InitialGameState();
		// The stored deal parameters must be loaded before GameStates is built from them.
		initialGameState.loadParams();
		if (!BuildConfig.DifficultyLevelsAvailable && initialGameState.presetMode == PresetMode.DIFFICULTY)
			initialGameState.enforceRandomPresetMode();
		gameStates = new GameStates(initialGameState);
		createTable();
		createMenu();
		SoundManager.initSounds();
		rootLayout.updateBackground();
		// A saved game is restored only when there are saved moves and either a custom position is
		// set or normal mode has a time count other than Integer.MIN_VALUE. Otherwise a new deal
		// starts.
		if ((gameStates.isCustomPositionMode() || gameStates.isNormalMode() && GameStates.normalState.secCount != Integer.MIN_VALUE)
				&& gameStates.getCurrentMovesList().size() > 0)
			restoreGame();
		else
			startNewGame(false);
		// A saved instance state exists only when the activity is recreated, so the start is
		// reported once per fresh launch.
		if (savedInstanceState == null)
			AdEventReceiver.getInstance(this).onStartApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		lastKnownGameInstance = this;
		AdEventReceiver.getInstance(this);
		// The first tick comes one second after resume, and nextTick anchors the later ones.
		handler.postAtTime(clockTick, nextTick = SystemClock.uptimeMillis() + 1000);
		// recreate rebuilds the whole table, so the remaining refresh steps are skipped.
		if (CardGameApplication.consumeModifiedState(1 | 4 | 32 | 1024)) {
			// layout, card size, squeezing or left-handed mode changed: rebuild the table
			loadPreferences();
			recreate();
			return;
		}
		if (CardGameApplication.consumeModifiedState(2))
			loadSavedCardset();
		// These changes need only a redraw with the new preferences, not a new table.
		if (CardGameApplication.consumeModifiedState(2 | 16 | 64 | 128)) {
			loadPreferences();
			rootLayout.updateBackground();
			invalidateCards();
			updateStatusLine();
		}
		if (CLEAR_BANK) {
			CLEAR_BANK = false;
			gameStates.overrideBankValue(-52);
		}
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(clockTick);
		// Saving here keeps the game if the process is killed while in the background.
		if (gameStates != null)
			gameStates.saveState();
		super.onPause();
	}

	/** Leaving the game arms the inactivity reminder, as the local-notifications config allows. */
	@Override
	protected void onStop() {
		super.onStop();
		if (gameStates == null)
			return;
		CardAppConfig.LocalNotificationsConfig reminder = CardGameApplication.getAppConfig().getLocalNotificationsConfig();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Snapshot of the game for the reminder, including the high score stored under this game's
		// score key.
		prefs.edit().putBoolean("localNotificationsConfig", reminder.enabled).putBoolean("Klondike", D.klondikeGame)
				.putBoolean("Vegas", initialGameState.isVegas).putBoolean("GameFinished", _gameFinished)
				.putInt("Moves", GameStates._movesCount).putInt("BankValue", GameStates._bankValueNew)
				.putInt("HiScore", prefs.getInt(gameStates.calculateScoreStr(), 0)).apply();
		NotificationPublisher publisher = new NotificationPublisher();
		// Converts days to milliseconds, e.g. 3 days give 259,200,000 ms. The reminder time is
		// stored only when enabled, and scheduleNotification is told whether the reminder is
		// disabled.
		long delay = reminder.daysOfInactivity * 24L * 60 * 60 * 1000;
		if (reminder.enabled)
			publisher.storeNotificationTime(prefs, System.currentTimeMillis() + delay, delay);
		publisher.scheduleNotification(this, !reminder.enabled);
	}

	@Override
	protected void onDestroy() {
		SoundManager.cleanup();
		if (lastKnownGameInstance == this)
			lastKnownGameInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 15085 deals the same preset again and 15086 deals a new seed. The params are reloaded
		// first so the deal uses what is stored now.
		if (resultCode == 15085 || resultCode == 15086) {
			initialGameState.loadParams();
			startNewGame(resultCode == 15085);
			AdEventReceiver.getInstance(this).onNewGame();
		}
	}

	private void loadPreferences() {
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		_soundOn = prefs.getBoolean("soundOn", true);
		_isPowerSaving = prefs.getBoolean("powSave", false);
		_isLeftHanded = prefs.getBoolean("strategyleftHanded", false);
		_isSqueezingPiles = BuildConfig.IsSqueezingPiles && prefs.getBoolean("squeezing", false) ? 1 : 0;
		// Any value that is not a positive number, including an unparseable one, selects drag
		// mode.
		_isClickMode = parseInt(prefs.getString("cardsMovingMode", getString(R.string.default_moving_mode))) > 0;
		// The value is or-ed in, so once on it stays on for this activity even if the setting is
		// turned off; recreate resets it.
		_isClickAutoDrop |= prefs.getBoolean("strategysmartTapMode", false);
		int animation = parseInt(prefs.getString("newAnimationPref", "2"));
		_canAnimate = animation > 0;
		freecellSuperMoveEn = _canAnimate && prefs.getBoolean("freecellsuperMoves", true);
		long[] durations = {0, 120, 220, 400};
		// The animation setting is clamped to 0..3 and picks a base duration. E.g. "2" gives 220
		// ms, then AM_MOVE_DURATION 165, PS_AM_MOVE_DURATION 82, FREECELL_SUPERMOVE_DURATION 110
		// and DEMO_MOVE_DURATION 440. "0" makes every duration 0 and turns off animation and super
		// moves.
		D.MOVE_DURATION = durations[Math.max(0, Math.min(animation, 3))];
		D.AM_MOVE_DURATION = D.MOVE_DURATION * 3 / 4;
		D.PS_AM_MOVE_DURATION = D.AM_MOVE_DURATION / 2;
		D.FREECELL_SUPERMOVE_DURATION = D.MOVE_DURATION / 2;
		D.DEMO_MOVE_DURATION = D.MOVE_DURATION * 2;
		_scoreColor = prefs.getInt("strategystatusLineColor", getResources().getInteger(R.integer.defaultStatusLineColor));
		if (statusLine != null) {
			statusLine.setTextColor(_scoreColor);
			statusLine.setVisibility(prefs.getBoolean("statusLine", true) ? View.VISIBLE : View.GONE);
		}
	}

	private static int parseInt(String s) {
		try {
			// Any failure, including a null string, yields 0.
			return Integer.parseInt(s);
		} catch (Throwable t) {
			return 0;
		}
	}

	/** Geometry, decks (order: sizes, onCreateDecks, wiring), then the card views. */
	private void createTable() {
		CardsParameters cp = CardsParameters.cardsParameters;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screen metrics are updated before the card metrics, which are derived from them.
		cp.updateScreenMetrics(metrics.widthPixels, metrics.heightPixels);
		cp.updateCardsMetrics();
		screenWidth = cp.getDecksAreaScreenWidth();
		// The card area height excludes the status line, which takes 0 px when hidden.
		screenHeight = metrics.heightPixels - statusLineHeight();
		isPortrait = screenHeight > screenWidth;
		cardWidth = cp.getCardWidth();
		cardHeight = cp.getCardHeight();
		kY = cardHeight / 90f;
		// Runs only when no card sheet is loaded yet. The built-in cardset is shown at once, and
		// the saved one replaces it when decoded.
		if (cp.getSheetByIndex(0) == null) {
			Pair<android.graphics.Bitmap, Integer> builtIn = CardsParameters.loadBuiltInCardset(cardWidth);
			if (builtIn.first != null)
				cp.applyBuiltInCardset(builtIn.first, builtIn.second);
			loadSavedCardset();
		}
		if (BuildConfig.IsCardBackPresent && cp.getBackBitmap() == null)
			cp.setBackBitmap(RoundedBitmap.roundedBitmap.getRoundedBack(cp.getCardBackIndex()));

		// onCreateDecks appends to allDecks, so the list must start empty.
		allDecks.clear();
		onCreateDecks();
		// A deck's position in _allDecks is the deck index stored in saved atomic moves and used
		// by applyAtomicMove. onCreateDecks must therefore add decks in the same order on every
		// run, or restore and undo hit the wrong decks.
		_allDecks = allDecks.toArray(new SolitaireDeckRef[0]);
		// Decks kept outside allDecks still get a card list, because everyDeck walks them during
		// deals and redraws.
		for (SolitaireDeckRef deck : everyDeck()) {
			if (deck._cards == null)
				deck._cards = new SolitaireDeckRef.ArrayListStrictUIThread<>();
		}
		for (int i = 0; i < _allDecks.length; i++)
			_allDecks[i].setIndex(i);
		for (SolitaireDeckRef deck : everyDeck()) {
			deck.initDeckView(mainLayout);
			deck.updateDeckBitmap();
			deck.setLeftHanded(_isLeftHanded);
		}
		applyVerticalDecksOffset();

		// Card views are added after all deck views, so the layout's child drawing order puts
		// cards above the decks.
		allCards = new SolitaireCardRef[CARDS_COUNT];
		for (int i = 0; i < CARDS_COUNT; i++) {
			allCards[i] = new SolitaireCardRef(this);
			mainLayout.addView(allCards[i]._imageView);
		}
	}

	/** The sheets saved for this card size (the generated or downloaded cardset) replace the shown ones once decoded. */
	private void loadSavedCardset() {
		new CardsetProvider.CardsetLoader(cardWidth, cardHeight, (w, h, sheets) -> {
			// A result for a destroyed activity is refused without touching its views.
			if (isDestroyed())
				return false;
			CardsParameters.cardsParameters.setCardsDesign(w, h, sheets);
			invalidateCards();
			return true;
		}, null);
	}

	private int statusLineHeight() {
		statusLine.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Measuring with unspecified specs gives the line's natural height, and a hidden line
		// takes no room.
		return statusLine.getVisibility() == View.GONE ? 0 : statusLine.getMeasuredHeight();
	}

	/** allDecks plus the decks a game keeps outside it (e.g. a disabled stock or waste). */
	private ArrayList<SolitaireDeckRef> everyDeck() {
		ArrayList<SolitaireDeckRef> decks = new ArrayList<>(allDecks);
		// allDecks come first, then each extra deck once, whatever groups it belongs to. Null
		// groups and null entries are skipped.
		for (SolitaireDeckRef[] group : new SolitaireDeckRef[][]{{baseDeck, openedBaseDeck}, homeDecks, dealtDecks, freeCellDecks}) {
			if (group == null)
				continue;
			for (SolitaireDeckRef deck : group)
				if (deck != null && !decks.contains(deck))
					decks.add(deck);
		}
		return decks;
	}

	private void createMenu() {
		try {
			// The filter refuses menu touches while a card is dragged or interaction is disabled.
			menu = new MenuWithCommunicationTubePanel(this, rootLayout, event -> _draggingCard == null && !_isInteractionDisabled);
			menu.setOnMenuItemSelectedListener(itemId -> {
				if (itemId == R.id.menuNewGame)
					showNewGameDialog();
				else if (itemId == R.id.menuUndo)
					loadUndo();
				else
					return false;
				return true;
			});
			menu.inflateMenu(findViewById(R.id.menuStub), findViewById(R.id.menuButtonStub));
			menu.setAdDisabled(!CardGameApplication.getAppConfig().getCardGameActivityConfig().advertisementBannersEnabled);
			menu.setLeftHanded(_isLeftHanded);
		} catch (Throwable t) {
			NonFatalError.collectReport("game menu failed", t);
		}
	}

	@Override
	public void onBackPressed() {
		if (menu == null || !menu.onBackPressed())
			super.onBackPressed();
	}

	/** Opens the new-game dialog; its result (15085 same preset, 15086 new deal) starts the deal. */
	public void showNewGameDialog() {
		Intent intent = new Intent(this, NewGameV3Dialog.class);
		intent.putExtra("curScore", GameStates._score);
		startActivityForResult(intent, NEW_GAME_REQUEST);
	}

	// ---------------------------------------------------------------- deal, restore

	/** A new deal: the stored seed when samePreset, else the next seed of the preset mode. */
	void startNewGame(boolean samePreset) {
		if (!samePreset) {
			// INCREMENTAL steps the seed by one, CUSTOM keeps it, and any other mode draws from
			// 1..200000. The seed is stored so a restart deals the same game.
			switch (initialGameState.presetMode) {
				case INCREMENTAL:
					initialGameState.seed++;
					break;
				case CUSTOM:
					break;
				default:
					initialGameState.seed = new Random().nextInt(200000) + 1;
			}
			initialGameState.storeParams();
		}
		gameStates.switchMode(0);
		gameStates.initGameStates();
		gameStates.clearMovesHistory();
		GameStates._movesCount = GameStates._rotationsCount = GameStates._score = 0;
		GameStates.normalState.secCount = 0;
		GameStates.normalState._isScoringOn = CardGameApplication.getAppPrefs().getBoolean("strategyscoringOn", true);
		GameStates.normalState._isTimedGame = CardGameApplication.getAppPrefs().getBoolean("strategytimedGame", false);
		// Converts minutes to seconds, e.g. "10" gives 600.
		GameStates.normalState._maxTime = parseInt(CardGameApplication.getAppPrefs().getString("strategymaxTime", "10")) * 60;
		// The bank starts from the value stored under this game's score key.
		GameStates._bankValueNew = CardGameApplication.getAppPrefs().getInt(gameStates.calculateScoreStr(), 0);
		dealCards();
		// The deal is recorded as a first null entry, and restoreGame starts replaying at index 1
		// to skip it.
		gameStates.appendCompoundMoveToList(null);
		gameStates.writeMoves();
		gameStates.saveState();

		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		// The played total counts this deal before it is reported, while wonTotal is the stored
		// count.
		int played = prefs.getInt("strategyPlayed", 0) + 1;
		CardGameApplication.getAppPrefsEditor().putInt("strategyPlayed", played).apply();
		SolitaireStat stat = CardGameApplication.getSolitaireStat();
		SolitaireStatParams params = new SolitaireStatParams();
		params.preset = gameStates.getSeed();
		params.difficultyLevel = initialGameState.difficultyLevel;
		params.dealBy = gameStates.getDealBy();
		params.vegas = initialGameState.isVegas;
		params.gamePrefix = "strategy";
		params.bankStart = GameStates._bankValueNew;
		params.playedTotal = played;
		params.wonTotal = prefs.getInt("strategyWon", 0);
		params.playerId = stat.getPlayerID();
		// Reset first so the statistics start over for this deal.
		stat.setStateNotInitialized();
		stat.setStateInitialized(params);
		playSound(1);
		updateStatusLine();
	}

	/** Creates the cards from the seed, shuffles them into the stock and lets the game deal. */
	private void dealCards() {
		// Animation is off during the deal so every card lands at once; the setting is restored at
		// the end.
		boolean canAnimate = _canAnimate;
		_canAnimate = false;
		_gameFinished = _noMovesShown = false;
		resetSelection();
		for (SolitaireDeckRef deck : everyDeck())
			deck._cards.clear();
		// Seeding from the game's seed makes the shuffle and the deal repeat exactly for the same
		// seed, which restoreGame relies on to replay saved moves.
		random = new Random(gameStates.getSeed());
		onCreateAllCards();
		// Each step moves a random remaining card from the waste to the stock until the waste is
		// empty, giving a shuffled stock. With 52 cards this draws 52 numbers from random.
		while (!openedBaseDeck._cards.isEmpty())
			openedBaseDeck.moveCard(random.nextInt(openedBaseDeck._cards.size()), baseDeck, false);
		for (SolitaireCardRef card : allCards) {
			card.setCardState(0);
			card.resetViewAppearance();
			card._shownFacedUp = card._isFacedUp;
			card._imageView.setVisibility(View.VISIBLE);
		}
		dealCardsToDecks();
		lineUpAllDecks();
		afterDealCardsFinished();
		createEmptyMoveInProgress();
		_canAnimate = canAnimate;
	}

	public void onCreateAllCards() {
		int i = 0;
		// Cards go into the waste in suit-then-value order. SUITS_COUNT times VALUES_COUNT must
		// not exceed CARDS_COUNT, e.g. 4 suits by 13 values fill 52.
		for (int suit = 0; suit < SUITS_COUNT; suit++)
			for (int value = 0; value < VALUES_COUNT; value++) {
				allCards[i].initCard(suit, value, !_isBackPresent);
				openedBaseDeck.addCard(allCards[i++]);
			}
	}

	public void afterDealCardsFinished() {
		wasteCardsAndUpdateDecksSelections();
	}

	/** Deals the same seed again and replays the saved moves onto it. */
	private void restoreGame() {
		dealCards();
		boolean canAnimate = _canAnimate;
		_canAnimate = false;
		ArrayList<GameStates.MoveParameters> moves = gameStates.getCurrentMovesList();
		try {
			// Index 0 is the deal entry and is skipped; each later entry's atomic moves are
			// applied in recorded order.
			for (int i = 1; i < moves.size(); i++) {
				ArrayList<SolitaireAtomicMove> move = moves.get(i)._moveInProgress;
				if (move != null)
					for (SolitaireAtomicMove a : move)
						applyAtomicMove(a._sourceDeckIndex, a._sourceCardIndex, a._destDeckIndex, a._destCardIndex, a._facedDest);
			}
		} catch (Throwable t) {
			// A replay that throws keeps the position reached so far and reports it through
			// gameStates.
			gameStates.handleSolutionError("restore", this);
		}
		lineUpAllDecks();
		wasteCardsAndUpdateDecksSelections();
		createEmptyMoveInProgress();
		_canAnimate = canAnimate;
		// Recomputed so a restored won game stays finished and takes no input.
		_gameFinished = isGameFinished();
		updateStatusLine();
	}

	/** Moves the card at (srcDeck, srcIndex) to position dstIndex of dstDeck with the given face. */
	private void applyAtomicMove(int srcDeck, int srcIndex, int dstDeck, int dstIndex, boolean faced) {
		// Indices refer to _allDecks and to card positions. Undo calls this with source and
		// destination swapped.
		SolitaireDeckRef src = _allDecks[srcDeck];
		SolitaireDeckRef dst = _allDecks[dstDeck];
		SolitaireCardRef card = src._cards.get(srcIndex);
		// A move to the same place only changes the card's face.
		if (src != dst || srcIndex != dstIndex) {
			src.moveCard(srcIndex, dst, false);
			// If moveCard placed the card anywhere but dstIndex, it is moved there so later
			// recorded indices still match.
			if (dst._cards.indexOf(card) != dstIndex) {
				dst._cards.remove(card);
				dst._cards.add(dstIndex, card);
				card._deckRef = dst;
			}
			src.lineUpCards();
			dst.lineUpCards();
		}
		card.setFacedUp(faced, false);
	}

	private void lineUpAllDecks() {
		for (SolitaireDeckRef deck : everyDeck())
			deck.lineUpCards();
	}

	private void invalidateCards() {
		// Runs after a cardset or background change: deck pictures are rebuilt, then every card
		// view redraws.
		for (SolitaireDeckRef deck : everyDeck()) {
			deck.updateDeckBitmap();
			deck.invalidateDeck();
		}
		for (SolitaireCardRef card : allCards)
			card._imageView.invalidate();
	}

	// ---------------------------------------------------------------- rule hooks

	public abstract void onCreateDecks();

	public abstract SolitaireCardRef dealCardsToDecks();

	public abstract boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card);

	/**
	 * Returns the position in srcDeck where the run that dstDeck accepts starts, or -1. dropCards
	 * moves everything from that position on.
	 */
	abstract int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startIndex);

	abstract boolean isGameFinished();

	/**
	 * By default only the top card moves; games that move runs return the first card of the run.
	 */
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		return card;
	}

	/** Default: the first home that takes the card gets it. Returns 1 when the card moved. */
	int tryCardToHome(SolitaireCardRef card) {
		// Only a deck's top card can go home, and the first home deck in homeDecks order that
		// accepts it wins.
		if (homeDecks == null || card._deckRef == null || card != card._deckRef.getTopCard())
			return 0;
		for (SolitaireDeckRef home : homeDecks) {
			if (home._deckEnabled && home._acceptsCards && isCardAcceptable(home, card)) {
				card.setCardState(0);
				moveCardToHome(home, card);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * With false, getLastCardInChain returns only the top card.
	 */
	boolean isCardsinChain(SolitaireCardRef card, SolitaireCardRef below) {
		return false;
	}

	public void onCardDoubleClick(SolitaireCardRef card) {
		playSound(4);
	}

	/** Tap on a stock with cards: the next dealBy cards go face up to the waste. */
	public void onBaseClick(SolitaireDeckRef base) {
		// Stops early when the stock runs out, e.g. dealBy 3 with 2 cards left moves 2.
		for (int i = 0; i < gameStates.getDealBy() && base.getTopCard() != null; i++) {
			SolitaireCardRef card = base.getTopCard();
			base.moveCard(card, openedBaseDeck);
			card.setFacedUp(true);
		}
		openedBaseDeck.lineUpCards();
		// Passing true also tries auto-home after the cards are dealt to the waste.
		finaliseMove(true);
	}

	/**
	 * By default an empty stock only refreshes its attribute; revertBase is a separate action.
	 */
	public void onEmptyBaseClick() {
		refreshBaseDeckAttribute();
	}

	public boolean isBaseRevertAllowed() {
		return true;
	}

	public boolean checkForNoMoves() {
		return false;
	}

	public boolean forceAutoPlacement() {
		return false;
	}

	public ArrayList<Integer> calculateAchievement(boolean autoCompleted, long score, int rounds, int moves, int seconds) {
		return new ArrayList<>();
	}

	public void applyVerticalDecksOffset() {
		for (SolitaireDeckRef deck : everyDeck())
			deck.requestDeckLayout();
	}

	/** After a deal, a move or an undo: turns up the exposed tops of the tableau piles. */
	public void wasteCardsAndUpdateDecksSelections() {
		for (SolitaireDeckRef deck : _allDecks) {
			SolitaireCardRef top = deck.getTopCard();
			if (deck._deckType == D.DEALT_DECK && top != null && !top._isFacedUp)
				top.setFacedUp(true);
			if (deck.getDeckState() != 0)
				deck.setDeckState(0);
		}
	}

	public void refreshBaseDeckAttribute() {
		baseDeck.setDeckAttribute(isBaseRevertAllowed() ? 1 : 16);
	}

	public int getOffsetForTopBar() {
		return 0;
	}

	// ---------------------------------------------------------------- touches

	/** All touches of the card area, in its coordinates. */
	boolean onTableTouch(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_touchDeck = null;
				_takenCard = null;
				_dragStarted = false;
				// A disabled or finished game still consumes the down. With _takenCard null, the
				// rest of the gesture does nothing.
				if (_isInteractionDisabled || !checkGameInProgress())
					return true;
				_downX = x;
				_downY = y;
				_touchDeck = findDeckAt(x, y);
				// A new down cancels the delayed single tap. The pending tap then either becomes
				// the first of a double tap on the same deck or runs now.
				mainLayout.removeCallbacks(singleTap);
				if (_pendingTapCard != null && _pendingTapCard._deckRef != _touchDeck) {
					singleTap.run();                // a touch elsewhere confirms the waiting single tap
					// Looked up again because the tap may have moved cards.
					_touchDeck = findDeckAt(x, y);
				}
				_pendingTapCard = null;
				SolitaireCardRef top = _touchDeck == null ? null : _touchDeck.getTopCard();
				// A drag can start only from the face-up top card of an enabled, draggable deck.
				// onGetBottomCard widens it to the run, and the offsets keep the finger's grip on
				// the card.
				if (top != null && top._isFacedUp && _touchDeck._dragEnabled && _touchDeck._deckEnabled) {
					SolitaireCardRef start = onGetBottomCard(top);
					if (start != null && start._isFacedUp) {
						_takenCard = start;
						_cardOriginX = start._imageView._params.x;
						_cardOriginY = start._imageView._params.y;
						_dragShiftsX = x - _cardOriginX;
						_dragShiftsY = y - _cardOriginY;
					}
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (_takenCard == null)
					return true;
				// The drag begins once the finger is more than a sixth of a card width away, e.g.
				// 20 px for 120 px cards. Shorter movements stay a tap.
				if (!_dragStarted && Math.hypot(x - _downX, y - _downY) > cardWidth / 6f) {
					resetSelection();
					_dragStarted = true;
					_draggingCard = _takenCard;
					SolitaireDeckRef src = _takenCard._deckRef;
					src.takeCards(_takenCard);
					// Destinations are marked for the run starting at the taken card's position.
					markAvailableDestinations(src, src._cards.indexOf(_takenCard));
				}
				if (_dragStarted && _draggingCard != null) {
					_dragPointX = x;
					_dragPointY = y;
					_draggingCard._deckRef.lineUpCards(false);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (_dragStarted && _draggingCard != null) {
					_dragPointX = x;
					_dragPointY = y;
					_clickDestinationDeck = null;
					// the dropped cards glide from the finger to their place (a drag moves them instantly)
					_dragStarted = false;
					dropCards(_draggingCard);
				} else if (_touchDeck != null) {
					// Released without a drag, this is a tap on the deck found at the down.
					onTap(_touchDeck, x, y);
				}
				_takenCard = null;
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag puts the cards back into their deck and clears the highlights.
				if (_draggingCard != null) {
					SolitaireDeckRef src = _draggingCard._deckRef;
					_draggingCard = null;
					resetSelection();
					src.lineUpCards();
				}
				_dragStarted = false;
				_takenCard = null;
				return true;
		}
		// Other actions, such as extra pointers, are not handled.
		return false;
	}

	private void onTap(SolitaireDeckRef deck, float x, float y) {
		SolitaireCardRef top = deck.getTopCard();
		// a second tap on a highlighted destination completes a click move
		if (_selectedDeck != null && _selectedDeck != deck && deck._destinationDropIndex != -1) {
			// A highlighted destination completes a click move. Its drop index names the first
			// moving card in the selected deck.
			SolitaireCardRef start = _selectedDeck._cards.get(deck._destinationDropIndex);
			_takenCard = start;
			_clickDestinationDeck = deck;
			dropCards(start);
			_clickDestinationDeck = null;
			return;
		}
		resetSelection();
		// A stock tap deals when the top card is face down and calls onEmptyBaseClick when the
		// stock is empty. A face-up top card is handled like any other card.
		if (deck._deckType == D.BASE_DECK && (top == null || !top._isFacedUp)) {
			if (top == null)
				onEmptyBaseClick();
			else
				onBaseClick(deck);
			return;
		}
		SolitaireCardRef card = findCardAt(deck, x, y);
		if (card == null)
			return;
		// A double tap is the same card tapped again within DOUBLE_TAP_TIMEOUT. The record is
		// cleared so a third tap starts over.
		long now = SystemClock.uptimeMillis();
		if (card == _lastTapCard && now - _lastTapTime < DOUBLE_TAP_TIMEOUT) {
			_lastTapCard = null;
			// the games' double-tap rules move the card itself, so a card under others stays put
			if (card == top)
				onCardDoubleClick(card);
			return;
		}
		_lastTapCard = card;
		_lastTapTime = now;
		// In tap mode the single tap waits for a possible second tap. In drag mode a single tap
		// only starts the double-tap timer.
		if (_isClickMode) {
			_pendingTapCard = card;
			mainLayout.postDelayed(singleTap, DOUBLE_TAP_TIMEOUT);
		}
	}

	/** A single tap in tap mode: the movable run goes to its only destination, or the choices light up. */
	public void onCardClick(SolitaireCardRef card) {
		SolitaireDeckRef src = card._deckRef;
		if (src == null || !src._dragEnabled || !src._deckEnabled || src.getTopCard() == null)
			return;
		// The run is taken from the deck's top card, whichever card of the deck was tapped.
		SolitaireCardRef start = onGetBottomCard(src.getTopCard());
		if (start == null || !start._isFacedUp)
			return;
		_takenCard = start;
		SolitaireDeckRef dest = markAvailableDestinations(src, src._cards.indexOf(start));
		// With one destination the move is made at once. With several, the source is selected
		// (state 1), and the next tap on a marked deck completes the move in onTap. With none,
		// markAvailableDestinations has already blinked the source.
		if (dest != null) {
			_clickDestinationDeck = dest;
			dropCards(dest._destinationDropIndex >= 0 ? src._cards.get(dest._destinationDropIndex) : start);
			_clickDestinationDeck = null;
		} else {
			for (SolitaireDeckRef deck : _allDecks)
				if (deck._destinationDropIndex != -1) {
					_selectedDeck = src;
					src.setDeckState(1);
					break;
				}
		}
	}

	private SolitaireDeckRef findDeckAt(float x, float y) {
		Rect rect = new Rect();
		// Decks are searched from last to first, so later decks win overlaps. A deck matches by a
		// card under the point, or by its own rectangle only when it is empty.
		for (int i = _allDecks.length - 1; i >= 0; i--) {
			SolitaireDeckRef deck = _allDecks[i];
			if (!deck._deckEnabled)
				continue;
			if (findCardAt(deck, x, y) != null)
				return deck;
			deck.getRect(rect);
			if (deck._cards.isEmpty() && rect.contains((int) x, (int) y))
				return deck;
		}
		return null;
	}

	private SolitaireCardRef findCardAt(SolitaireDeckRef deck, float x, float y) {
		Rect rect = new Rect();
		// Searches from the top card down, so the uppermost of overlapping cards is found.
		for (int i = deck._cards.size() - 1; i >= 0; i--) {
			SolitaireCardRef card = deck._cards.get(i);
			card._imageView.getScreenRect(rect);
			if (rect.contains((int) x, (int) y))
				return card;
		}
		return null;
	}

	// ---------------------------------------------------------------- moves

	public ArrayList<SolitaireAtomicMove> getMoveInProgress() {
		return moveInProgress;
	}

	public void createEmptyMoveInProgress() {
		moveInProgress = new ArrayList<>();
	}

	public boolean checkGameInProgress() {
		return !_gameFinished && gameStates != null && _allDecks != null;
	}

	/** Sets every deck's drop index for the run from startIndex; returns the only destination, if one. */
	public SolitaireDeckRef markAvailableDestinations(SolitaireDeckRef sourceDeck, int startIndex) {
		SolitaireDeckRef found = null;
		// Counting lets the caller tell one destination (returned) from several (null). E.g. two
		// accepting home decks give null, with both highlighted.
		int count = 0;
		for (SolitaireDeckRef deck : _allDecks) {
			deck._destinationDropIndex = deck == sourceDeck || !deck._acceptsCards || !deck._deckEnabled
					? -1 : onGetDropIndex(deck, sourceDeck, startIndex);
			if (deck._destinationDropIndex != -1) {
				found = deck;
				count++;
			}
			// Highlighting (state 2) shows during a drag, or on a click when _isClickHighlight is
			// set. Drop indices are set either way.
			if (_isClickHighlight || _dragStarted)
				deck.setDeckState(deck._destinationDropIndex == -1 ? 0 : 2);
		}
		if (count == 0)
			onNoDestination(sourceDeck);
		return count == 1 ? found : null;
	}

	public void onNoDestination(SolitaireDeckRef sourceDeck) {
		sourceDeck.blink(300);
		playSound(11);
	}

	/** The marked destination deck that the dropped card overlaps most. */
	public SolitaireDeckRef getDestinationDeck(SolitaireCardRef card, boolean markedOnly) {
		Rect cardRect = new Rect();
		Rect deckRect = new Rect();
		card._imageView.getScreenRect(cardRect);
		SolitaireDeckRef best = null;
		long bestArea = 0;
		for (SolitaireDeckRef deck : _allDecks) {
			if (deck == card._deckRef || (markedOnly && deck._destinationDropIndex == -1))
				continue;
			deck.getRect(deckRect);
			// intersect shrinks deckRect to the overlap, so the area below is the overlap, e.g. 40
			// by 30 gives 1200. On a tie, the first deck is kept.
			if (!deckRect.intersect(cardRect))
				continue;
			long area = (long) deckRect.width() * deckRect.height();
			if (area > bestArea) {
				bestArea = area;
				best = deck;
			}
		}
		return best;
	}

	/** Ends a drag or a click: the run moves to the destination, or returns to its deck. */
	public boolean dropCards(SolitaireCardRef card) {
		if (!checkGameInProgress()) {
			_draggingCard = null;
			return false;
		}
		SolitaireDeckRef src = card._deckRef;
		// In tap mode a chosen click destination is used; otherwise the marked deck under the
		// dropped card.
		SolitaireDeckRef dest = _isClickMode && _clickDestinationDeck != null ? _clickDestinationDeck : getDestinationDeck(card, true);
		_draggingCard = null;
		// The index is read before resetSelection sets every drop index back to -1.
		int index = dest == null ? -1 : dest._destinationDropIndex;
		resetSelection();
		// No destination, the source deck itself, or an index outside the source returns the cards
		// to their place and records nothing.
		if (dest == null || dest == src || index < 0 || index >= src._cards.size()) {
			src.lineUpCards();
			return false;
		}
		// Scored before the move, from the deck types.
		calcScoresOnDrop(src._deckType, dest._deckType);
		// Moving the card at index until the deck shrinks to that size carries the run in order.
		// From 7 cards with index 4, cards 4, 5 and 6 go in that order.
		while (src._cards.size() > index) {
			src._cards.get(index).setCardState(0);
			src.moveCard(index, dest);
		}
		src.lineUpCards();
		dest.lineUpCards();
		playSound(0);
		finaliseMove(true);
		return true;
	}

	public void resetSelection() {
		_selectedDeck = null;
		// Can be called before the table exists.
		if (_allDecks == null)
			return;
		for (SolitaireDeckRef deck : _allDecks) {
			deck._destinationDropIndex = -1;
			deck.setDeckState(0);
		}
	}

	/** Moves the card to the home deck as one undoable move. */
	public void moveCardToHome(SolitaireDeckRef home, SolitaireCardRef card) {
		SolitaireDeckRef src = card._deckRef;
		card.setCardState(0);
		src.moveCard(card, home);
		src.lineUpCards();
		home.lineUpCards();
		calcScoresOnDrop(src._deckType, home._deckType);
		playSound(0);
		// No auto-home here, because autoHomeMove calls this for each card; each card sent home is
		// its own undo step.
		finaliseMove(false);
	}

	public void faceUpCard(SolitaireCardRef card) {
		card.setFacedUp(true);
		// Turning up a card scores 5 and is recorded as a move.
		addScores(5);
		finaliseMove(false);
	}

	/** Waste back to the stock, face down, as one move; counts a rotation. */
	public void revertBase() {
		if (!isBaseRevertAllowed() || openedBaseDeck._cards.isEmpty())
			return;
		SolitaireCardRef card;
		while ((card = openedBaseDeck.getTopCard()) != null) {
			openedBaseDeck.moveCard(card, baseDeck);
			// Cards go back face down only when a card back is drawn.
			card.setFacedUp(!_isBackPresent);
		}
		GameStates._rotationsCount++;
		baseDeck.lineUpCards();
		playSound(9);
		finaliseMove(false);
		refreshBaseDeckAttribute();
	}

	public SolitaireCardRef getLastCardInChain(SolitaireDeckRef deck) {
		int i = deck._cards.size() - 1;
		if (i < 0)
			return null;
		// Walks down while the card below is face up and chains with the one above. E.g. a pile
		// with a face-down card under a chained run of three returns the lowest of the three.
		while (i > 0 && deck._cards.get(i - 1)._isFacedUp && isCardsinChain(deck._cards.get(i), deck._cards.get(i - 1)))
			i--;
		return deck._cards.get(i);
	}

	public void calcScoresOnDrop(int srcType, int destType) {
		// Into a home deck scores +10, out of a home deck -15, and from IMPR_BASE_DECK to a dealt
		// deck +5. All other moves, home to home included, score 0.
		if (destType == D.HOME_DECK && srcType != D.HOME_DECK)
			addScores(10);
		else if (srcType == D.HOME_DECK && destType != D.HOME_DECK)
			addScores(-15);
		else if (srcType == D.IMPR_BASE_DECK && destType == D.DEALT_DECK)
			addScores(5);
	}

	public void addScores(int scores) {
		GameStates._score += scores;
	}

	public void finaliseMove(byte scores, boolean autoHome) {
		// The extra score is a signed byte, so it ranges from -128 to 127.
		addScores(scores);
		finaliseMove(autoHome);
	}

	public void finaliseMove(SolitaireDeckRef dest, SolitaireDeckRef src, boolean autoHome) {
		// The decks are ignored here.
		finaliseMove(autoHome);
	}

	/** Records the move in progress as one undoable move, saves, and runs auto-home if asked. */
	public void finaliseMove(boolean autoHome) {
		// Faces are turned up even when nothing was recorded.
		wasteCardsAndUpdateDecksSelections();
		// An empty move is not a user move: it is not counted or saved and triggers no auto-home.
		if (moveInProgress.isEmpty())
			return;
		gameStates.incrementUserMoves();
		gameStates.appendCompoundMoveToList(moveInProgress);
		gameStates.writeMoves();
		gameStates.saveState();
		// A fresh list is started before auto-home, whose moves each finalise themselves.
		createEmptyMoveInProgress();
		updateStatusLine();
		if (autoHome)
			autoHomeMove(true);
		checkForFinishSilently(false);
	}

	public void autoHomeMove() {
		autoHomeMove(true);
	}

	/**
	 * Sends one card home per call; the end of its animation calls again (CardAnimation). Without
	 * animations it loops until no card goes home.
	 */
	public void autoHomeMove(boolean cancelOnAnimation) {
		if (!checkGameInProgress()) {
			_autoMoveInProgress = false;
			return;
		}
		_autoMoveInProgress = true;
		// While a card animation runs, the flag stays set and the animation's end calls back, so
		// cards go home one animation at a time.
		if (cancelOnAnimation && _canAnimate && isCardGlideRunning())
			return;
		boolean moved;
		do {
			moved = false;
			for (SolitaireDeckRef deck : _allDecks) {
				SolitaireCardRef top = deck.getTopCard();
				if (!deck._autoHomeEnabled || !deck._deckEnabled || top == null)
					continue;
				if (!top._isFacedUp)
					continue;
				if (tryCardToHome(top) > 0) {
					moved = true;
					break;
				}
			}
		} while (moved && !_canAnimate && checkGameInProgress());
		// The flag is cleared and the finish checked only when nothing went home, which also lets
		// the no-moves dialog appear.
		if (!moved) {
			_autoMoveInProgress = false;
			checkForFinishSilently(false);
		}
	}

	/** A card glide started or running: its end (CardAnimation) calls auto-home again. */
	private boolean isCardGlideRunning() {
		if (_animationsCount > 0)
			return true;
		// Besides counted animations, any card showing its own unfinished animation with a nonzero
		// duration counts. Zero-length animations are ignored.
		for (SolitaireCardRef card : allCards)
			if (card._imageView.getAnimation() == card._cardAnimation && !card._cardAnimation.hasEnded()
					&& card._cardAnimation.getDuration() > 0)
				return true;
		return false;
	}

	public boolean loadUndo() {
		return loadUndo(false);
	}

	/** Takes back the last move: its atomic moves in reverse, then the counters of the move before. */
	public boolean loadUndo(boolean silent) {
		// With nothing to undo, or a finished game, it does nothing and returns false.
		if (gameStates.getAllMovesListSize() < 1 || _gameFinished)
			return false;
		ArrayList<SolitaireAtomicMove> move = gameStates.getPrevMove();
		if (move == null)
			return false;
		_autoMoveInProgress = false;
		_draggingCard = null;
		resetSelection();
		try {
			// Atomic moves are reversed last first, with source and destination swapped, restoring
			// each card's earlier face. An error is reported, and the history is still rewound.
			for (int i = move.size() - 1; i >= 0; i--) {
				SolitaireAtomicMove a = move.get(i);
				applyAtomicMove(a._destDeckIndex, a._destCardIndex, a._sourceDeckIndex, a._sourceCardIndex, a._facedSource);
			}
		} catch (Throwable t) {
			collectReportWithDecks("loadUndo failed", t);
		}
		gameStates.rewindMovesBack(this);
		createEmptyMoveInProgress();
		// The no-moves dialog may show again after an undo.
		_noMovesShown = false;
		if (!silent)
			playSound(2);
		updateStatusLine();
		return true;
	}

	// ---------------------------------------------------------------- end of game

	public boolean isGameFinishedV2() {
		checkForFinishSilently(false);
		return _gameFinished;
	}

	/** Win: statistics, high score and the end dialog. Stuck: the no-moves dialog. */
	public void checkForFinishSilently(boolean silent) {
		// After a win nothing more is checked.
		if (_gameFinished || _allDecks == null)
			return;
		if (isGameFinished()) {
			_gameFinished = true;
			_autoMoveInProgress = false;
			onGameWon(silent);
		} else if (!_noMovesShown && !_autoMoveInProgress && checkForNoMoves()) {
			_noMovesShown = true;
			if (!silent)
				playSound(7);
			new AlertDialog.Builder(this).setMessage(R.string.noMoreMoves)
					.setPositiveButton(R.string.newGameBut, (d, w) -> showNewGameDialog())
					.setNegativeButton(R.string.undoBut, (d, w) -> loadUndo())
					.show();
		}
	}

	private void onGameWon(boolean silent) {
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		int won = prefs.getInt("strategyWon", 0) + 1;
		// a timed game scores the seconds left of its time limit as a bonus
		GameStates.NormalState state = GameStates.normalState;
		// The bonus is the seconds left of the limit, e.g. a 600 s limit and 420 s played give
		// 180. An overrun gives 0, as does untimed or unscored play.
		int timeBonus = state._isTimedGame && state._isScoringOn ? Math.max(0, state._maxTime - state.secCount) : 0;
		GameStates._score += timeBonus;
		String scoreKey = gameStates.calculateScoreStr();
		int highScore = prefs.getInt(scoreKey, 0);
		// A tie with the stored high score is not new; the stored value becomes the larger of the
		// two.
		boolean isNewHighScore = GameStates._score > highScore;
		CardGameApplication.getAppPrefsEditor().putInt("strategyWon", won).putInt(scoreKey, Math.max(highScore, GameStates._score)).apply();

		SolitaireStat stat = CardGameApplication.getSolitaireStat();
		// Reported only when the statistics hold a game in progress, which startNewGame set up.
		if (stat.isGameInProgress()) {
			SolitaireStatParams params = new SolitaireStatParams();
			params.preset = gameStates.getSeed();
			params.dealBy = gameStates.getDealBy();
			params.vegas = initialGameState.isVegas;
			params.gamePrefix = "strategy";
			params.moves = GameStates._movesCount;
			params.score = GameStates._score;
			// gameScores is the score without the time bonus.
			params.gameScores = GameStates._score - timeBonus;
			params.timeBonus = timeBonus;
			params.highScore = highScore;
			params.isNewHighScore = isNewHighScore;
			params.timeToWin = state.secCount;
			params.bankEnd = GameStates._bankValueNew;
			params.scoringOn = GameStates.normalState._isScoringOn;
			params.solutionErrors = GameStates.normalState.errorSolutionCodes;
			byte[] solution = gameStates.exportMoves();
			if (solution != null)
				params.userSolution = gameStates.encodeSolution(solution);
			stat.setStateGameSolved(params);
		}
		if (!silent)
			playSound(3);
		updateStatusLine();
		AdEventReceiver.getInstance(this).onWinGame();
		// Registers this activity for the end page's buttons before the page shows.
		FlutterGate.EndGameDelegate.setUp(FlutterHelper.flutterHelper.getBinaryMessenger(), this);
		FlutterHelper.flutterHelper.showEndGamePage(this, stat.getEndGameParams());
	}

	/** The end page's buttons: the game comes back to the front, and the page, left, closes itself. */
	@Override
	public void onContinueButtonClick() {
		// Brings the game to the front first, so the dialog opens over it.
		onBackButtonClick();
		showNewGameDialog();
	}

	@Override
	public void onShareButtonClick() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, CardGameApplication.getSolitaireStat().getStringForDialogs(false));
		startActivity(Intent.createChooser(share, null));
		AdEventReceiver.getInstance(this).onShareResult();
	}

	@Override
	public void onBackButtonClick() {
		// REORDER_TO_FRONT brings the running instance forward instead of starting a new one.
		startActivity(new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	// ---------------------------------------------------------------- status, sound, reports

	void updateStatusLine() {
		// Negative time counts, e.g. Integer.MIN_VALUE, are shown as zero.
		if (statusLine != null)
			statusLine.setText(getString(R.string.statusLineFormat, GameStates._score, GameStates._movesCount, gameStates.getSeed(),
					DateUtils.formatElapsedTime(Math.max(0, GameStates.normalState.secCount))));
	}

	void playSound(int sound) {
		// Silent when sound is off or power saving is on.
		if (_soundOn && !_isPowerSaving)
			SoundManager.playSound(sound);
	}

	public void collectReportWithDecks(String message) {
		collectReportWithDecks(message, null);
	}

	public void collectReportWithDecks(String message, Throwable t) {
		StringBuilder sb = new StringBuilder(message);
		// Each deck's text goes into the report. A failure while building it is ignored so the
		// report is still sent.
		try {
			if (_allDecks != null)
				for (SolitaireDeckRef deck : _allDecks)
					sb.append('\n').append(deck);
		} catch (Throwable ignored) {
		}
		if (t == null)
			NonFatalError.collectReport(sb.toString());
		else
			NonFatalError.collectReport(sb.toString(), t);
	}
}
