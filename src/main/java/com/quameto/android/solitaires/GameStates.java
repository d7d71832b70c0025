/*
 * Keeps a solitaire game's progress for four modes (0 normal, 1 replay, 2 demo tour, 3 custom
 * position) in static state objects and move lists, and saves them to shared preferences. Each
 * change made on the UI thread clones the current mode's state, and optionally its move list, into
 * a queue. A single background thread drains that queue and writes JSON under keys ending in the
 * mode number. Loads first wait for the queue to empty, so they read what was queued last. Replay
 * and demo move lists are rebuilt from a gzip+Base64 binary solution: a short atomic-move total, a
 * long seed, then per compound move a count byte and six bytes per atomic move.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameStates {
    /**
     * Set by the constructor, so it refers to the most recently built object.
     */
    public static GameStates instance;

    /**
     * Static, so the lists outlive any one instance; mode 0 plays from the first list and mode 3
     * from the second, as chosen in getCurrentMovesList.
     */
    static ArrayList<MoveParameters> movesParametersList = new ArrayList<MoveParameters>();
    static ArrayList<MoveParameters> customPosMovesParametersList = new ArrayList<MoveParameters>();
    public static NormalState normalState = new NormalState();
    public static CustomPosState customPosState = new CustomPosState();
    private static ReplayState replayState = new ReplayState();
    static DemoState demoState = new DemoState();
    /**
     * Final lists that are cleared and refilled in place by transcodeBufferToArray, unlike the two
     * lists above, which loadNormalModeMoves can replace with new objects.
     */
    private static final ArrayList<MoveParameters> allReplayMovesList = new ArrayList<MoveParameters>();
    private final static ArrayList<MoveParameters> allDemoMovesList = new ArrayList<MoveParameters>();

    /**
     * Array from the demo asset's "tourSteps" key, indexed by demoState.tourCounter; stays null
     * until demoStateInit succeeds, and the tour methods below read it without a null check.
     */
    static JSONArray tourSteps;

    /**
     * Live counters; saveMoveParameters copies them into each recorded move, so rewinding can
     * restore them from the previous entry.
     */
    public static int _movesCount, _rotationsCount;
    static int _bankValueNew, _score;

    /**
     * Fetched once, on the first construction, and then shared by every later instance and by the
     * saver thread.
     */
    private static transient CardGameApplication.SolitairePreferences prefs;
    private static transient SharedPreferences.Editor editor;
    private static transient SharedPreferences storagePrefs;
    private static transient SharedPreferences.Editor storageEditor;

    // 0 - normal, 1 - replay, 2 - demo, 3 - custom position
    private int currentMode;
    /**
     * Supplies the seed, dealBy, pyramidSimple and isVegas values that normal mode uses and that
     * decoded solutions are checked against.
     */
    private final InitialGameState initialGameState;
    private final transient Gson gson = new Gson();

    /**
     * Snapshots waiting for the saver thread; the deque also serves as the monitor for wait/notify
     * between that thread and the UI thread. The capacity of 5 is only an initial size and grows
     * as needed.
     */
    private static final transient ArrayDeque<ClonedFullStateEntry> unsavedStatesQueue = new ArrayDeque<ClonedFullStateEntry>(5);

    /**
     * Reads the stored mode and that mode's state, then that mode's moves; when loadMoves
     * succeeds, the live counters are copied from the last stored move.
     */
    @SuppressLint("CommitPrefEdits")
    GameStates(InitialGameState initialGameState) {
        instance = this;
        if (prefs == null) {
            prefs = CardGameApplication.getAppPrefs();
            editor = CardGameApplication.getAppPrefsEditor();
            storagePrefs = CardGameApplication.getAppContext().getSharedPreferences("STORAGE", Context.MODE_PRIVATE);
            storageEditor = storagePrefs.edit();
        }
        // Assigned before loadMoves, because decoding a replay solution compares its seed against
        // this object.
        this.initialGameState = initialGameState;

        // current mode and state
        loadState();

        // moves from storage
        boolean justRestored = loadMoves();

        if (justRestored)
            loadLastMoveParameters();
    }

    /**
     * Resets the replay position to the start when entering replay mode.
     */
    boolean switchMode(int mode) {
        return switchMode(mode, true);
    }

    /**
     * Returns false when the new mode's data cannot be prepared. In that case the field already
     * holds the new mode, but the stored mode stays the old one, because only applyNewMode writes
     * it.
     */
    boolean switchMode(int mode, boolean replayOverwrites){
        if (currentMode == mode) {
            this.loadState();
            return true;
        }
        else {
            // Set first, because each init method picks its target list and state object through
            // currentMode.
            currentMode = mode;

            if (currentMode == 1) {
                if (!replayStateInit(replayOverwrites))
                    return false;
            }

            if (currentMode == 2) {
                if (!demoStateInit(replayOverwrites))
                    return false;
            }
            if (currentMode == 3) {
                if (!customPosStateInit())
                    return false;
            }
            // The mode must be stored before loadState, because loadState reads the mode back from
            // preferences; apply() updates the in-memory preferences at once, so the read sees the
            // new value.
            applyNewMode();
            loadState();

            return true;
        }

    }

    private void applyNewMode() {
        editor.putInt("GameState_CurrentMode", this.currentMode).apply();
    }

    int getCurrentMode() {
        return this.currentMode;
    }

    boolean isNormalMode() { return this.currentMode == 0; }

    boolean isDemoMode() { return this.currentMode == 2; }

    boolean isReplayMode() { return this.currentMode == 1; }

    /**
     * Demo mode only steps its counter back, and stops at 0. Normal and custom modes drop the last
     * recorded move and restore the counters from the entry before it. For example, with 5
     * entries, index 4 is removed and values come from index 3. Lists of fewer than 2 entries hold
     * only the initial entry, so they are left unchanged.
     */
    void rewindMovesBack(Activity activity) {
        if (currentMode == 2) {
            if (isNotFirstMove()) {
                addToCounter(-1);
            }
            return;
        }
        if (currentMode != 0 && currentMode != 3) {
            return;
        }

        try {
            final ArrayList<MoveParameters> currentMovesParametersList = getCurrentMovesList();
            final int listSize = currentMovesParametersList.size();
            if (listSize < 2) {
                return;
            }

            final int indexRemoveAt = listSize - 1;
            currentMovesParametersList.remove(indexRemoveAt);

            // When D.spiderGame is set, writing waits until the score has been copied into the
            // previous entry below.
            if (!D.spiderGame) {
                writeMoves();
            }

            MoveParameters prevMoveParameters = currentMovesParametersList.get(listSize - 2);
            _bankValueNew = prevMoveParameters._bankValueNew;
            _movesCount = prevMoveParameters._movesCount;

            // For those three game flags, when the stored rotation count is lower than the live
            // one, the activity's finished check runs after the counter is restored; any failure
            // there, including a failed cast, is reported and ignored.
            if ((_rotationsCount > prevMoveParameters._rotationsCount) && (D.klondikeGame || D.gladiatorGame || D.pyramidGame)) {
                _rotationsCount = prevMoveParameters._rotationsCount;
                try {
                    ((CardGameActivity)activity).isGameFinishedV2();
                } catch (Throwable t) {
                    NonFatalError.collectReport(t);
                }
            }
            else {
                _rotationsCount = prevMoveParameters._rotationsCount;
            }
            // With D.spiderGame set, the live score is kept and written into the now-last entry,
            // then the list is saved again so the stored copy carries it.
            if (!D.spiderGame) {
                _score = prevMoveParameters._score;
            } else {
                prevMoveParameters._score = _score;
                writeMoves();
            }
        } catch (Throwable t) {
            NonFatalError.collectReport("rewindMovesBack() failed", t);
            return;
        }

        if (initialGameState.isVegas) {
            // No apply() here: the edit stays pending on the shared editor and is committed by the
            // next apply(), such as the saver thread's write of the state queued below.
            editor.putInt(calculateScoreStr(), _bankValueNew);
        }
        saveState();
    }

    /**
     * Resets every list and replaces each state object with a fresh one whose seed, or secCount
     * for normal state, keeps its Integer.MIN_VALUE marker, so a later loadState fills it from
     * storage. Move counters restart at 1 and the tour at step 0.
     */
    void initGameStates() {
        movesParametersList.clear();
        allReplayMovesList.clear();
        allDemoMovesList.clear();
        customPosMovesParametersList.clear();

        normalState = new NormalState();
        normalState.errorSolutionCodes = "0";
        normalState.brokenMoves = false;
        normalState.counter = 1;
        replayState = new ReplayState();
        replayState.counter = 1;
        replayState.replayCounter = 1;
        demoState = new DemoState();
        demoState.counter = 1;
        demoState.replayCounter = 1;
        demoState.tourCounter = 0;
        demoState.descriptionSlideAnimation = true;
        customPosState = new CustomPosState();
        customPosState.counter = 1;
    }
    void incrementUserMoves() {
        _movesCount++;
    }

    /**
     * A snapshot taken on the UI thread, so the saver thread serializes values that later UI
     * changes cannot alter. The list is copied into an array of the same element references, and
     * the state is a field-by-field clone.
     */
    static class ClonedFullStateEntry {
        int mode;
        MoveParameters[] moveParametersArray;
        BaseCloneableState partialState;

        // saving clones of states before data are saved to storage
        // immune to concurrency problems
        ClonedFullStateEntry(int mode, BaseCloneableState cloneableState, ArrayList<MoveParameters> moveParametersList) {
            // If cloning fails, the error is reported and partialState stays null; a null list
            // leaves moveParametersArray null, which the saver reads as "state only".
            try {
                this.mode = mode;
                if (moveParametersList != null) {
                    this.moveParametersArray = moveParametersList.toArray(new MoveParameters[0]);
                }
                partialState = cloneableState.clone();
            } catch (Throwable t) {
                NonFatalError.collectReport(t);
            }
        }
    }

    /**
     * Always records the live counters, but saveMoveParameters stores them only in modes 0 and 3.
     */
    void appendCompoundMoveToList(ArrayList<SolitaireAtomicMove> atomicMoves) {
        appendCompoundMoveToList(getCurrentMovesList(), atomicMoves, true);
    }

    /**
     * recordParameters snapshots the score counters only in normal and custom position modes.
     * Decoded solution moves pass false, so their counters stay zero.
     */
    private void appendCompoundMoveToList(ArrayList<MoveParameters> currentMoveList, ArrayList<SolitaireAtomicMove> atomicMoves, boolean recordParameters) {
        saveMoveParameters(currentMoveList, atomicMoves, recordParameters);
    }

    /**
     * Normal mode takes the seed from the initial game; the other modes keep their own. An unknown
     * mode yields 1.
     */
    long getSeed() {
        switch (currentMode) {
            case 0:
                return initialGameState.seed;
            case 1:
                return replayState._seed;
            case 2:
                return demoState._seed;
            case 3:
                return customPosState._seed;
        }
        return 1;
    }

    /**
     * Replay shares the normal game's dealBy, while demo uses the static value read from the demo
     * asset.
     */
    int getDealBy() {
        switch (currentMode) {
            case 0:
            case 1:
                return initialGameState.dealBy;
            case 2:
                return DemoState.dealBy;
            case 3:
                return customPosState.dealBy;
        }
        return 1;
    }

    /**
     * Only normal and custom modes carry this flag; replay and demo always report false.
     */
    boolean getPyramidSimple() {
        switch (currentMode) {
            case 0:
                return initialGameState.pyramidSimple;
            case 3:
                return customPosState.pyramidSimple;
        }
        return false;
    }

    /**
     * Bank = score + 52 + bankValue. For example, score 10 with bankValue -52 gives 10. The same
     * formula is reapplied to every stored normal-mode move, then the list is queued and the live
     * bank is stored.
     */
    void overrideBankValue(int bankValue) {
        _bankValueNew = _score + 52 + bankValue;

        for (MoveParameters item : movesParametersList) {
            item._bankValueNew = item._score + 52 + bankValue;
        }
        writeMoves();

        storeCurrentBank(_bankValueNew);
    }

    /**
     * The key depends on the game's scoring options and dealBy; see calculateScoreStr.
     */
    void storeCurrentBank(int bankValue) {
        editor.putInt(calculateScoreStr(), bankValue).apply();
    }

    /**
     * Returns null and reports the error outside demo mode, when tourSteps is null, or when
     * tourCounter is outside the array.
     */
    JSONObject getTourMove() {
        try {
            if (currentMode != 2) {
                throw new IllegalStateException("currentMode should be DEMO");
            }
            return GameStates.tourSteps.getJSONObject(demoState.tourCounter);

        } catch (Throwable e) {
            NonFatalError.collectReport(e);
        }
        return null;
    }

    /**
     * Reads and parses the demo asset on every call; a missing key or any read or parse failure
     * falls back to the built-in default for the orientation.
     */
    String getDefaultDimensions(boolean isPortrait) {
        final String jsonKey;
        final String defaultValue;
        if (isPortrait) {
            defaultValue = "0, 4, 6.5";
            jsonKey = "defaultDescriptionPosPort";
        }
        else {
            defaultValue = "0, 0.1, 7";
            jsonKey = "defaultDescriptionPos";
        }
        try {
            JSONObject tourDemoData = new JSONObject(loadJSONFromAsset());
            return tourDemoData.optString(jsonKey, defaultValue);
        } catch (Throwable e) {
            NonFatalError.collectReport(e);
        }
        return defaultValue;
    }

    /**
     * Same lookup as getDefaultDimensions, keyed by orientation, with defaults of 8 lines in
     * portrait and 6 in landscape.
     */
    String getDefaultTextLines(boolean isPortrait) {
        final String jsonKey;
        final String defaultValue;
        if (isPortrait) {
            defaultValue = "8";
            jsonKey = "defaultMaxLinesCountPort";
        }
        else {
            defaultValue = "6";
            jsonKey = "defaultMaxLinesCount";
        }
        try {
            JSONObject tourDemoData = new JSONObject(loadJSONFromAsset());
            return tourDemoData.optString(jsonKey, defaultValue);
        } catch (Throwable e) {
            NonFatalError.collectReport(e);
        }
        return defaultValue;
    }

    /**
     * Same lookup again; both orientations default to "0.2" but read separate keys.
     */
    String getDefaultTextSize(boolean isPortrait) {
        final String jsonKey;
        final String defaultValue;
        if (isPortrait) {
            defaultValue = "0.2";
            jsonKey = "defaultTextSizePort";
        }
        else {
            defaultValue = "0.2";
            jsonKey = "defaultTextSize";
        }
        try {
            JSONObject tourDemoData = new JSONObject(loadJSONFromAsset());
            return tourDemoData.optString(jsonKey, defaultValue);
        } catch (Throwable e) {
            NonFatalError.collectReport(e);
        }
        return defaultValue;
    }

    /**
     * True on the last tour step; addToTourCounter keeps the counter within 0 to length - 1.
     */
    boolean isTourCounterAtEnd() {
        return demoState.tourCounter == tourSteps.length() - 1;
    }

    boolean isTourCounterAtBegin() {
        return demoState.tourCounter == 0;
    }

    int getTourCounter() {
        return demoState.tourCounter;
    }

    public boolean isCustomPositionMode() {
        return this.currentMode == 3;
    }

    /**
     * An unknown mode throws IllegalArgumentException, which propagates out of putStateToQueue and
     * saveState.
     */
    private BaseCloneableState getStateObjectForMode(int mode){
        BaseCloneableState match = null;
        switch (mode) {
            case 0:
                match = normalState;
                break;
            case 2:
                match = demoState;
                break;
            case 1:
                match = replayState;
                break;
            case 3:
                match = customPosState;
                break;
            default:
                throw new IllegalArgumentException("Unsupported mode parameter");
        }
        if (match == null)
            throw new IllegalStateException("Returned object should not be null");
        return match;
    }

    /**
     * Skips saving while the current mode's seed still holds the Integer.MIN_VALUE marker, i.e.
     * its state was never initialized, and reports that case. Only the state is queued; moves go
     * through writeMoves.
     */
    void saveState() {
        if (NonFatalError.checkAndReportIf((getSeed() == Integer.MIN_VALUE), "invalid saveState()")) {
            return;
        }
        putStateToQueue(null);
    }

    /**
     * Runs forever on one thread. The entry is only peeked while it is written, so the queue stays
     * non-empty until both preference writes are done; this lets waitForEmptyUnsavedQueue block
     * until the data is really stored. The moves string is put without apply(), so the state's
     * apply() commits both together.
     */
    private final transient Runnable statesSaverRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    ClonedFullStateEntry unsavedStateEntry;
                    synchronized (unsavedStatesQueue) {
                        while (unsavedStatesQueue.isEmpty()) {
                            unsavedStatesQueue.wait();
                        }
                        unsavedStateEntry = unsavedStatesQueue.peekFirst();
                    }// end synchronized
                    MoveParameters[] movesArray = unsavedStateEntry.moveParametersArray;
                    if (movesArray != null) {
                        String json = movesListToJson(movesArray);
                        editor.putString("GameState_MovesParams"+unsavedStateEntry.mode, json);
                    }
                    String json = unsavedStateEntry.partialState.toJson();
                    editor.putString("GameState_State" + unsavedStateEntry.mode, json).apply();

                    synchronized (unsavedStatesQueue) {
                        unsavedStatesQueue.removeFirst();
                        // The waiter woken here is the UI thread in waitForEmptyUnsavedQueue; it
                        // is notified only once the last pending entry is stored.
                        if (unsavedStatesQueue.isEmpty()) {
                            unsavedStatesQueue.notify();
                        }
                    }
                }// loop remaining first items
            } catch (Throwable t) {
                // Any failure ends the loop and the thread; the error is reported.
                NonFatalError.collectReport("statesSaverThread failed", t);
                return;
            }
        }};

    /**
     * Created by the first putStateToQueue and shared by every instance, because the field is
     * static.
     */
    private static transient Thread statesSaverThread;

    /**
     * Must run on the UI thread. It blocks until the saver has stored every queued snapshot, so
     * the next preference read returns what was last queued; an interrupt is reported and ends the
     * wait early.
     */
    private void waitForEmptyUnsavedQueue() {
        DeviceInfoUtils.assertUIThread();
        try {
            synchronized (unsavedStatesQueue) {
                while (!unsavedStatesQueue.isEmpty())
                    unsavedStatesQueue.wait();
            }
        } catch (Throwable t) {
            NonFatalError.collectReport(t);
        }
    }

    /**
     * Replaces a mode's state object with the stored JSON only while that object still holds its
     * Integer.MIN_VALUE marker, so state already loaded in memory wins. In demo mode with a loaded
     * tour, both counters jump to the current step's "solutionMove", defaulting to 1. Returns
     * false for no stored JSON, an unknown mode or a parse error.
     */
    boolean loadState() {
        currentMode = prefs.getInt("GameState_CurrentMode", 0);
        waitForEmptyUnsavedQueue();
        final String json = prefs.getString("GameState_State"+currentMode, "");
        if (json.isEmpty()) {
            return false;
        }
        try {
            switch (currentMode) {
                case 0: {
                    if (normalState.secCount == Integer.MIN_VALUE) {
                        normalState = gson.fromJson(json, NormalState.class);
                    }
                    break;
                }
                case 1: {
                    if (replayState._seed == Integer.MIN_VALUE) {
                        replayState = gson.fromJson(json, ReplayState.class);
                    }
                    break;
                }
                case 2: {
                    if (demoState._seed == Integer.MIN_VALUE) {
                        demoState = gson.fromJson(json, DemoState.class);
                    }
                    if (tourSteps != null){
                        demoState.counter = demoState.replayCounter = getTourMove().optInt("solutionMove", 1);
                    }
                    break;
                }
                case 3: {
                    if (customPosState._seed == Integer.MIN_VALUE) {
                        customPosState = gson.fromJson(json, CustomPosState.class);
                    }
                    break;
                }
                default:
                    return false;
            }  // end switch
        }
        catch (Throwable t) {
            // The raw JSON goes into the report, so a bad stored value can be seen.
            String msg = "Error parsing state. Mode: "+currentMode
                    + " state: "+json;
            NonFatalError.collectReport(msg, t);
            return false;
        }
        return true;
    }

    /**
     * Each entry pairs one compound move with the counters as they stood after it. Replay and demo
     * entries, and decoded ones, keep zeroed counters. In Vegas scoring the bank is also committed
     * at once under the score key.
     */
    private void saveMoveParameters(ArrayList<MoveParameters> currentMoveList, ArrayList<SolitaireAtomicMove> atomicMoves, boolean recordParameters) {
        MoveParameters moveParameters = new MoveParameters();

        moveParameters._moveInProgress = atomicMoves;
        if (recordParameters && (currentMode == 0 || currentMode == 3)) {
            moveParameters._bankValueNew = _bankValueNew;
            moveParameters._movesCount = _movesCount;
            moveParameters._rotationsCount = _rotationsCount;
            moveParameters._score = _score;

            if (initialGameState.isVegas) {
                editor.putInt(calculateScoreStr(), _bankValueNew).apply();
            }
        }
        currentMoveList.add(moveParameters);
    }

    /**
     * Acts only in normal mode; it copies all four counters from the newest entry so a restored
     * game continues from its last move.
     */
    private void loadLastMoveParameters() {
        if (currentMode != 0) {
            return;
        }

        final ArrayList<MoveParameters> currentMoveList = getCurrentMovesList();
        if (currentMoveList != null && !currentMoveList.isEmpty()) {
            MoveParameters moveParameters = currentMoveList.get(currentMoveList.size() - 1);
            _bankValueNew = moveParameters._bankValueNew;
            _movesCount = moveParameters._movesCount;
            _rotationsCount = moveParameters._rotationsCount;
            _score = moveParameters._score;
        }
    }

    /**
     * For example, a Klondike Vegas game dealt by 3 with timing on yields
     * "strategyHiScoreVegasBy3Timed". Other games pick Simple or Standard from pyramidSimple. The
     * timed flag always comes from normalState, whatever the mode.
     */
    String calculateScoreStr() {
        String strategyStr;

        if (D.klondikeGame) {
            strategyStr = initialGameState.isVegas ? "Vegas" : "Standard";
        } else {
            strategyStr = initialGameState.pyramidSimple ? "Simple" : "Standard";
        }

        strategyStr = "strategyHiScore" + strategyStr + "By" + getDealBy();

        if (normalState._isTimedGame) {
            strategyStr += "Timed";
        }

        return strategyStr;
    }

    /**
     * Built by hand into a reused buffer, with field names that match MoveParameters, so
     * loadNormalModeMoves can read the result back with Gson. A null atomic list is written as [],
     * so it comes back as an empty list rather than null. The only caller is the saver thread.
     */
    private String movesListToJson(MoveParameters[] movesArray) {
        final StringBuilder sb = this.fastJson;
        sb.setLength(0);
        sb.append("[");

        boolean isFirst = true;
        for (MoveParameters entry : movesArray) {
            if (!isFirst) {
                sb.append(",");    // separate following entries
            } else {
                isFirst = false;
            }

            sb.append("{\"_score\":").append(entry._score);
            sb.append(",\"_bankValueNew\":").append(entry._bankValueNew);
            sb.append(",\"_rotationsCount\":").append(entry._rotationsCount);
            sb.append(",\"_movesCount\":").append(entry._movesCount);
            sb.append(",\"_moveInProgress\":[");
            // atomics
            if (entry._moveInProgress != null) {
                boolean isFirstAtomic = true;
                for (SolitaireAtomicMove atomics : entry._moveInProgress) {
                    if (!isFirstAtomic) {
                        sb.append(",\n");
                    } else {
                        isFirstAtomic = false;
                    }

                    sb.append("{\"_sourceDeckIndex\":").append(atomics._sourceDeckIndex);
                    sb.append(",\"_sourceCardIndex\":").append(atomics._sourceCardIndex);
                    sb.append(",\"_destDeckIndex\":").append(atomics._destDeckIndex);
                    sb.append(",\"_destCardIndex\":").append(atomics._destCardIndex);
                    sb.append(",\"_facedSource\":").append(atomics._facedSource);
                    sb.append(",\"_facedDest\":").append(atomics._facedDest).append("}");
                }
            }// end atomics
            sb.append("]}");
        }// end compound moves
        sb.append("]");

        return sb.toString();
    }

    /**
     * Only normal and custom modes store moves; an empty list is reported but still queued.
     */
    void writeMoves() {
        if (!(currentMode == 0 || currentMode == 3)) {
            return;
        }
        if (getCurrentMovesList().size() == 0) {
            NonFatalError.collectReport("Attempt to write empty movesParametersList");
        }
        putStateToQueue(getCurrentMovesList());
    }

    /**
     * Must be called on the UI thread. The saver waits only while the queue is empty, so a notify
     * is needed only when this entry makes it non-empty. The thread is started lazily on first
     * use.
     */
    private void putStateToQueue(ArrayList<MoveParameters> parameters){
        DeviceInfoUtils.assertUIThread();

        BaseCloneableState currentState = getStateObjectForMode(currentMode);
        ClonedFullStateEntry newEntry = new ClonedFullStateEntry(currentMode, currentState, parameters);
        synchronized (unsavedStatesQueue) {
            final boolean wasQueueEmpty = unsavedStatesQueue.isEmpty();
            unsavedStatesQueue.addLast(newEntry);
            if (wasQueueEmpty) {
                unsavedStatesQueue.notify();
            }
        }
        if (GameStates.statesSaverThread == null) {
            GameStates.statesSaverThread = new Thread(statesSaverRunnable, "Solitaire.StatesSaver");
            GameStates.statesSaverThread.start();
        }
    }

    /**
     * Converts the moves list to bytes, encodes to gzip+base64, and stores to app preferences
     * @return the byte[] with the inputed solution
     */
    byte[] exportMoves() {
        // Exports only normal-mode moves; other modes get null.
        if (currentMode != 0) {
            return null;
        }
        // Size is a 10-byte header, plus one count byte per list entry, plus 6 bytes per atomic
        // move. For example, entries with null, 2 and 1 atomics give 10 + 3 + 18 = 31 bytes; 30
        // are written, because null entries get no count byte, and the last byte stays zero.
        int totalAtomics = 0;

        for (MoveParameters entry : movesParametersList) {
            if (entry._moveInProgress != null) {
                totalAtomics += entry._moveInProgress.size();
            }
        }

        // 10 bytes - header: short total atomic moves + long seed
        final byte[] itemsArray = new byte[totalAtomics * 6 + movesParametersList.size() + 10];
        final ByteBuffer buffer = ByteBuffer.wrap(itemsArray);
        // total atomic items in the entire solution
        buffer.putShort((short) totalAtomics);
        // the seed, checked when the solution is loaded back
        buffer.putLong(initialGameState.seed);

        // Entries without atomic moves, such as the leading initial entry, are skipped here and in
        // the count above.
        for (MoveParameters entry : movesParametersList) {
            if (entry._moveInProgress != null) {
                putCompoundMoveToBuffer(buffer, entry._moveInProgress);
            }
        }

        // Stored in the separate STORAGE preferences; the raw bytes are returned as well.
        storageEditor.putString("currentMovesBufferString", encodeSolution(itemsArray)).apply();

        return itemsArray;
    }

    /**
     * Byte order is source deck, source card, source face flag, destination deck, destination
     * card, destination face flag, which is the order transcodeBufferToArray reads back. The JSON
     * form uses a different field order.
     */
    void putCompoundMoveToBuffer(ByteBuffer buffer, ArrayList<SolitaireAtomicMove> atomicMoves) {
        // total elements in this compound move
        buffer.put((byte) atomicMoves.size());
        for (SolitaireAtomicMove atomics : atomicMoves) {
            buffer.put((byte) atomics._sourceDeckIndex);
            buffer.put((byte) atomics._sourceCardIndex);
            buffer.put((byte) (atomics._facedSource ? 1 : 0));
            buffer.put((byte) atomics._destDeckIndex);
            buffer.put((byte) atomics._destCardIndex);
            buffer.put((byte) (atomics._facedDest ? 1 : 0));
        }//end atomics for
    }

    /**
     * Gzip and return the byte array in Base64 string format
     * @param itemsArray the raw solution bytes
     * @return the Base64 encoded data
     */
    String encodeSolution(byte[] itemsArray) {
        // On failure, returns an empty string and appends "-1" to the normal state's error codes.
        String solutionString = "";

        try {
            solutionString = Utils.gzipThenEncodeBase64(itemsArray);
        } catch (Throwable t) {
            normalState.errorSolutionCodes += "-1";
            NonFatalError.collectReport(t);
        }

        return solutionString;
    }

    /**
     * The exported solution string is removed only in normal mode, but all four lists are cleared
     * and the error codes are reset to "0" in every mode.
     */
    void clearMovesHistory() {
        if (getCurrentMode() == 0) {
            storageEditor.remove("currentMovesBufferString").apply();
        }
        normalState.brokenMoves = false;
        addErrorSolutionCode("0");
        movesParametersList.clear();
        customPosMovesParametersList.clear();
        allReplayMovesList.clear();
        allDemoMovesList.clear();
    }

    /**
     * Replay and demo lists are rebuilt by decoding, without resetting their counters; custom mode
     * shares the JSON path with normal mode.
     */
    boolean loadMoves() {
        switch(currentMode) {
            case 0:
            case 3:
                return loadNormalModeMoves();
            case 1:
                return replayStateInit(false);
            case 2:
                return demoStateInit(false);
            default:
                return false;
        }
    }

    /**
     * Waits for pending saves, then parses the stored JSON for the current mode. A missing key
     * makes Gson return null, which leaves a fresh empty list and a false result. A parse error
     * keeps the existing list and returns true. Either way, the static field is set to a list
     * object rather than refilled.
     */
    private boolean loadNormalModeMoves() {
        ArrayList<MoveParameters> moves = getCurrentMovesList();
        try {
            waitForEmptyUnsavedQueue();
            moves = gson.fromJson(prefs.getRawPrefs().getString("GameState_MovesParams"+currentMode, null),
                    new TypeToken<ArrayList<MoveParameters>>(){}.getType());
        }catch(Throwable t){
            NonFatalError.collectReport(t);
        }
        // custom mode (3) plays from its own list
        if (currentMode == 3)
            customPosMovesParametersList = moves == null ? new ArrayList<MoveParameters>() : moves;
        else
            movesParametersList = moves == null ? new ArrayList<MoveParameters>() : moves;
        if (moves == null) {
            return false;
        }
        // Has an effect only in mode 0; custom-mode counters are not restored from the list.
        loadLastMoveParameters();

        return true;
    }

    /**
     * A decode failure returns an empty array, which makes transcodeBufferToArray fail on its
     * first read and take its error path.
     */
    private byte[] decodeSolutionString(String bufferedString) {
        try {
            return Utils.decodeBase64ThenUngzip(bufferedString);
        } catch (Throwable t) {
            NonFatalError.collectReport(t);
            return new byte[0];
        }
    }

    /**
     * Opens the demo asset afresh on each call; IOException goes to the caller, and every caller
     * catches it.
     */
    private String loadJSONFromAsset() throws IOException {
        InputStream is = CardGameApplication.getAppContext().getAssets().open("demo-script");
        return AdWhirlUtil.streamToString(is);
    }

    /**
     * Reads the custom position from preferences; its "game" must equal "strategy". "preset"
     * becomes the seed, "dealby" the deal count, and "vegas" == 1 sets pyramidSimple. A missing
     * key, bad JSON or other game shows an error toast and returns false without saving.
     */
    private boolean customPosStateInit() {
        if (customPosState == null) {
            customPosState = new CustomPosState();
            customPosState.counter = 0;
            customPosState._seed = Integer.MIN_VALUE;
            customPosState.pyramidSimple = false;
            customPosState.dealBy = 1;
        }
        try {
            JSONObject customPos = new JSONObject(prefs.getString(PrefKeys.customPosition, ""));
            if (!"strategy".equals(customPos.getString("game"))) {
                Utils.jsonErrorToast();
                return false;
            }

            customPosState._seed = customPos.getInt("preset");
            customPosState.dealBy = customPos.getInt("dealby");
            customPosState.pyramidSimple = customPos.getInt("vegas") == 1;
        } catch (Throwable t) {
            Utils.jsonErrorToast();
            return false;
        }

        // currentMode is already 3, so this saves the custom state under the mode-3 key.
        saveState();
        return true;
    }

    /**
     * With refresh, the demo starts over with all counters at 0. The asset provides the seed, the
     * static dealBy, the encoded solution and the tour steps. The state is saved before decoding,
     * so a bad solution still leaves the new seed stored.
     */
    private boolean demoStateInit(boolean refresh) {
        if (refresh || demoState == null) {
            demoState = new DemoState();
            demoState.counter = 0;
            demoState.replayCounter = 0;
            demoState.tourCounter = 0;
        }

        String bufferedString;

        try {
            JSONObject tourDemoData = new JSONObject(loadJSONFromAsset());
            demoState._seed = tourDemoData.getInt("preset");
            DemoState.dealBy = tourDemoData.getInt("dealBy");
            bufferedString = tourDemoData.getString("encodedSolution");
            tourSteps = tourDemoData.getJSONArray("tourSteps");
        } catch (Throwable t) {
            NonFatalError.collectReport(t);
            return false;
        }

        saveState();

        byte[] bytes = decodeSolutionString(bufferedString);
        return transcodeBufferToArray(bytes);
    }

    /**
     * Needs currentMode already at 1, so decoding fills the replay list and checks the seed
     * against the normal game. A stored replayCounter past the list's end falls back to 0; with
     * replayOverwrites, it is always reset to 0 and saved.
     */
    private boolean replayStateInit(boolean replayOverwrites) {
        String bufferedString = CardGameApplication.getSolitaireStat().getSolutionString();
        if (bufferedString.isEmpty()) {
            return false;
        }
        if (!transcodeBufferToArray(decodeSolutionString(bufferedString))) {
            return false;
        }
        if (replayState.replayCounter > allReplayMovesList.size()) {
            replayState.replayCounter = 0;
        }
        if (replayOverwrites) {
            replayState.replayCounter = 0;
            saveState();
        }
        return true;
    }

    /**
     * Fills the current mode's list: entry 0 is a placeholder with no atomic moves, followed by
     * one entry per non-empty compound move. Custom mode throws IllegalStateException before the
     * try block. A zero total, a seed that differs from the initial game's outside demo mode, or
     * any read error returns false.
     */
    private boolean transcodeBufferToArray(final byte[] bytes) {

        final ArrayList<MoveParameters> currentMovesParametersList;
        switch (currentMode) {
            case 0:
                currentMovesParametersList = movesParametersList;
                break;
            case 1:
                currentMovesParametersList = allReplayMovesList;
                break;
            case 2:
                currentMovesParametersList = allDemoMovesList;
                break;
            default:
                currentMovesParametersList = null;
                break;
        }

        if (currentMovesParametersList == null) {
            throw new IllegalStateException("Current list should not be null");
        }

        try {
            currentMovesParametersList.clear();
            // This leading entry is why moves are indexed from 1 and why the counters in
            // initGameStates start at 1.
            appendCompoundMoveToList(currentMovesParametersList, null, false);

            final ByteBuffer buffer = ByteBuffer.wrap(bytes);

            short actionCount = buffer.getShort();
            if (actionCount == 0) {
                return false;
            }

            long seed = buffer.getLong();
            // demo solution do not need to feed/verify the seed
            if (currentMode != 2) {
                if (seed != initialGameState.seed) {
                    NonFatalError.collectReport("Solution seed is different with game preset: " + seed + " != " + initialGameState.seed);
                    return false;
                }
            }

            int cursor = 0;
            byte length;
            // The cursor adds each compound move's atomic count until the header total is reached.
            // For example, a total of 3 with compound moves of 2 and 1 yields two entries plus the
            // placeholder. A zero-length move uses up its count byte but adds no entry.
            while (cursor < actionCount) {
                length = buffer.get();
                ArrayList<SolitaireAtomicMove> atomicMoves = new ArrayList<>(length);
                for (int index = 0; index < length; index++) {
                    byte sourceDeck = buffer.get();
                    byte sourceCard = buffer.get();
                    boolean facedSource = buffer.get() != 0;
                    byte destDeck = buffer.get();
                    byte destCard = buffer.get();
                    boolean facedDest = buffer.get() != 0;
                    SolitaireAtomicMove atomics = new SolitaireAtomicMove(sourceDeck, sourceCard, facedSource, destDeck, destCard, facedDest);
                    atomicMoves.add(atomics);
                }
                cursor += length;
                if (length > 0) {
                    appendCompoundMoveToList(currentMovesParametersList, atomicMoves, false);
                }
            }

            // Only replay keeps the decoded seed; normal mode already matched it, and demo took
            // its seed from the asset.
            if (currentMode == 1) {
                replayState._seed = seed;
            }

            return currentMovesParametersList.size() > 0;
        } catch (Throwable t) {
            // Running out of bytes, e.g. on the empty array from a failed decode, lands here; the
            // alert and report happen only in normal mode.
            handleSolutionError("106", null);
            return false;
        }
    }

    /**
     * "0" resets the record; other codes are appended with a dash, so "0" followed by "106" gives
     * "0-106".
     */
    private void addErrorSolutionCode(String errorPoint) {
        if (errorPoint.equals("0")) {
            normalState.errorSolutionCodes = "0";
        } else {
            normalState.errorSolutionCodes += "-" + errorPoint;
        }
    }

    /**
     * Acts only in normal mode. The report goes through the activity when it is a
     * CardGameActivity, otherwise through the generic reporter, which includes a null activity.
     * Once brokenMoves is set, later codes are no longer recorded.
     */
    void handleSolutionError(String errorPoint, Activity activity) {
        if (getCurrentMode() != 0) {
            return;
        }

        String errorMessage = "Point " + errorPoint;

        showSolutionAlert(errorMessage, activity);

        if (activity instanceof CardGameActivity) {
            ((CardGameActivity) activity).collectReportWithDecks(errorMessage);
        }
        else {
            NonFatalError.collectReport(errorMessage);
        }

        if (normalState.brokenMoves) {
            return;
        }
        addErrorSolutionCode(errorPoint);
    }

    private void showSolutionAlert(String errorMessage, Activity activity) {
    }

    /**
     * Zero is the placeholder position, so a counter above it means at least one move has been
     * made.
     */
    boolean isNotFirstMove() {
        return getCounter() > 0;
    }

    /**
     * With a placeholder and 3 moves (size 4), a counter of 4 means every move has been played.
     */
    boolean isCounterAtEnd() {
        return getCounter() >= getCurrentMovesList().size();
    }

    /**
     * Replay accepts a counter at or past the replay position; demo needs exact equality; other
     * modes always yield false.
     */
    boolean isCounterEqualsReplayCounter() {
        switch (currentMode) {
            case 1:
                return replayState.counter >= replayState.replayCounter;
            case 2:
                return demoState.counter == demoState.replayCounter;
        }
        return false;
    }

    int getCounter() {
        switch (currentMode) {
            case 0:
                return normalState.counter;
            case 1:
                return replayState.counter;
            case 2:
                return demoState.counter;
            case 3:
                return customPosState.counter;
        }
        return 0;
    }

    /**
     * Unknown modes are ignored, as in the other counter setters below.
     */
    void setCounter(int counter) {
        switch (currentMode) {
            case 0:
                normalState.counter = counter;
                break;
            case 1:
                replayState.counter = counter;
                break;
            case 2:
                demoState.counter = counter;
                break;
            case 3:
                customPosState.counter = counter;
                break;
        }
    }

    /**
     * Only replay and demo keep a replay counter.
     */
    void setReplayCounter(int replayCounter) {
        switch (currentMode) {
            case 1:
                replayState.replayCounter = replayCounter;
                break;
            case 2:
                demoState.replayCounter = replayCounter;
                break;
        }
    }

    void addToCounter(int toAdd) {
        switch (currentMode) {
            case 0:
                normalState.counter += toAdd;
                break;
            case 1:
                replayState.counter += toAdd;
                break;
            case 2:
                demoState.counter += toAdd;
                break;
            case 3:
                customPosState.counter += toAdd;
                break;
        }
    }

    void addToReplayCounter(int toAdd) {
        switch (currentMode) {
            case 1:
                replayState.replayCounter += toAdd;
                break;
            case 2:
                demoState.replayCounter += toAdd;
                break;
        }
    }

    /**
     * Steps that would leave 0 to length - 1 are ignored. For example, with 5 steps and the
     * counter at 4, +1 does nothing.
     */
    void addToTourCounter(int toAdd) {
        int newTourCounter = demoState.tourCounter + toAdd;
        if (newTourCounter < tourSteps.length() && newTourCounter >= 0) {
            demoState.tourCounter = newTourCounter;
        }
    }

    /**
     * Counts moves without the leading entry; always 0 in replay and demo modes.
     */
    int getAllMovesListSize() {
        if (!(currentMode == 0 || currentMode == 3)) {
            return 0;
        }
        return getCurrentMovesList().size() - 1;
    }

    /**
     * Normal and custom modes return the newest entry; replay and demo return the one just before
     * replayCounter. An index of -1 or past the end takes the error path and returns null.
     */
    ArrayList<SolitaireAtomicMove> getPrevMove() {
        int prevMoveIndex;
        switch (currentMode) {
            case 0:
                prevMoveIndex = movesParametersList.size();
                break;
            case 1:
                prevMoveIndex = replayState.replayCounter;
                break;
            case 2:
                prevMoveIndex = demoState.replayCounter;
                break;
            case 3:
                prevMoveIndex = customPosMovesParametersList.size();
                break;
            default:
                return null;
        }
        prevMoveIndex--;

        try {
            return getCurrentMovesList().get(prevMoveIndex)._moveInProgress;
        } catch (Throwable t) {
            handleSolutionError("120", null);
            return null;
        }
    }

    /**
     * Returns null for an unknown mode, so callers that call size() on it need a valid mode.
     */
    ArrayList<MoveParameters> getCurrentMovesList() {
        switch (currentMode) {
            case 0:
                return movesParametersList;
            case 1:
                return allReplayMovesList;
            case 2:
                return allDemoMovesList;
            case 3:
                return customPosMovesParametersList;
        }
        return null;
    }

    /**
     * In decoded lists, a counter of 0 points at the placeholder, whose atomic list is null; an
     * index past the end is reported and yields null.
     */
    ArrayList<SolitaireAtomicMove> getMoveByCounter() {
        final int moveIndex = getCounter();
        try {
            return getCurrentMovesList().get(moveIndex)._moveInProgress;
        } catch (Throwable t) {
            NonFatalError.collectReport("getMoveByCounter failed", t);
            return null;
        }
    }

    int getTourLength() {
        return tourSteps.length();
    }

    /**
     * Ignored outside demo mode; the getter below reports true there.
     */
    void setAnimatedReplay(boolean checked) {
        if (currentMode == 2) {
            demoState.tourMoveAnimated = checked;
        }
    }

    boolean getIsTourMoveAnimated() {
        if (currentMode == 2) {
            return demoState.tourMoveAnimated;
        }
        return true;
    }

    // the part of the object instance that gets saved and restored from storage
    protected abstract static class BaseCloneableState implements Cloneable {
        /**
         * Reused by each subclass's toJson; because clone() is shallow, a clone shares this
         * builder with its original.
         */
        final transient StringBuilder fastJsonBuilder = new StringBuilder(256);

        /**
         * A field-by-field copy is enough here, since the subclasses hold only primitives and
         * Strings, which are immutable.
         */
        @Override
        protected BaseCloneableState clone() throws CloneNotSupportedException {
            return (BaseCloneableState) super.clone();
        }
        abstract String toJson();
    }

    /**
     * Serializes this object with Gson, leaving out fields marked transient and writing null
     * fields explicitly.
     */
    String toJson() {
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT)
                .enableComplexMapKeySerialization()
                .serializeNulls()
                .create()
                .toJson(this);
    }

    /**
     * Its JSON field names match the Java fields, so loadState can read it back with Gson;
     * errorSolutionCodes is written between quotes without escaping.
     */
    public static class NormalState extends BaseCloneableState {
        private int counter;
        /**
         * Integer.MIN_VALUE marks a state that loadState has not yet filled from storage.
         */
        int secCount = Integer.MIN_VALUE, _maxTime, _bankValue;
        private boolean brokenMoves;
        boolean _isTimedGame, _isScoringOn;
        String errorSolutionCodes = "";

        @Override
        String toJson() {
            final StringBuilder sb = fastJsonBuilder;
            sb.setLength(0);
            sb.append("{\"counter\":").append(counter);
            sb.append(",\"secCount\":").append(secCount);
            sb.append(",\"_bankValue\":").append(_bankValue);
            sb.append(",\"_maxTime\":").append(_maxTime);
            sb.append(",\"_isTimedGame\":").append(_isTimedGame);
            sb.append(",\"_isScoringOn\":").append(_isScoringOn);
            sb.append(",\"brokenMoves\":").append(brokenMoves);
            sb.append(",\"errorSolutionCodes\":\"");
            if (!errorSolutionCodes.isEmpty())
                sb.append(errorSolutionCodes);
            sb.append("\"}");
            return sb.toString();
        }
    }

    /**
     * The seed starts at Integer.MIN_VALUE, which both blocks saveState and lets loadState replace
     * the object from storage.
     */
    public static class CustomPosState extends BaseCloneableState {
        private int counter;
        public int _seed = Integer.MIN_VALUE;
        public boolean pyramidSimple;
        public int dealBy;

        @Override
        String toJson() {
            final StringBuilder sb = fastJsonBuilder;
            sb.setLength(0);
            sb.append("{\"counter\":").append(counter);
            sb.append(",\"_seed\":").append(_seed);
            sb.append(",\"pyramidSimple\":").append(pyramidSimple);
            sb.append(",\"dealBy\":").append(dealBy);
            sb.append("}");
            return sb.toString();
        }
    }

    static class ReplayState extends BaseCloneableState {
        private int counter, replayCounter;
        /**
         * A long that starts at Integer.MIN_VALUE, so loadState's comparison with that int value
         * matches an untouched state.
         */
        long _seed = Integer.MIN_VALUE;

        @Override
        String toJson() {
            final StringBuilder sb = fastJsonBuilder;
            sb.setLength(0);
            sb.append("{\"_seed\":").append(_seed);
            sb.append(",\"counter\":").append(counter);
            sb.append(",\"replayCounter\":").append(replayCounter);
            sb.append("}");
            return sb.toString();
        }
    }

    public static class DemoState extends BaseCloneableState {
        private int counter, replayCounter;
        private int tourCounter;
        boolean descriptionSlideAnimation;
        /**
         * Static, so neither toJson nor the default Gson read stores it; it is set only from the
         * demo asset in demoStateInit.
         */
        static int dealBy;
        private boolean tourMoveAnimated;
        long _seed = Integer.MIN_VALUE;

        @Override
        String toJson() {
            final StringBuilder sb = fastJsonBuilder;
            sb.setLength(0);
            sb.append("{\"_seed\":").append(_seed);
            sb.append(",\"descriptionSlideAnimation\":").append(descriptionSlideAnimation);
            sb.append(",\"tourMoveAnimated\":").append(tourMoveAnimated);
            sb.append(",\"counter\":").append(counter);
            sb.append(",\"replayCounter\":").append(replayCounter);
            sb.append(",\"tourCounter\":").append(tourCounter);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Large reusable buffer for movesListToJson; each saver thread's runnable uses the buffer of
     * the instance that created it.
     */
    private final transient StringBuilder fastJson = new StringBuilder(16384);

    /**
     * One compound move with the counters after it; loadNormalModeMoves fills these with Gson from
     * the JSON that movesListToJson writes.
     */
    static class MoveParameters {
        int _score, _bankValueNew, _rotationsCount, _movesCount;
        ArrayList<SolitaireAtomicMove> _moveInProgress;
    }
}
