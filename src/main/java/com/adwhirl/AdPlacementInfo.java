/*
 * Chooses which ad network ration one placement uses next, from a rations JSON array and an
 * optional one-shot hint. The constructor parses and sorts the rations, then loads a hint
 * persisted in shared preferences, and parses the JSON hint only when none is stored.
 * getNextRation tries the hint first, then walks the sorted list onward from the last pick until
 * it would reach the ration that began the current cycle, and otherwise draws a weighted random
 * ration. rolloverMark and lastRation carry that cycle state between calls.
 */
package com.adwhirl;

import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class AdPlacementInfo {

    interface OnHintFailed {
        void onResult(int rationTypeFailed);
    }

    /**
     * Maps a format code to its preference key; because _format is fixed at 2, the hint is always
     * stored under IADHint.
     */
    private static final Map<Integer, String> prefsNames = new HashMap<Integer, String>() {
        {
            put(1, "BannerHint");
            put(2, "IADHint");
        }
    };

    private final String TAG = "Ads::AdPlacement";
    private final ArrayList<Ration> rationsList = new ArrayList<>(3);
    private int totalWeight = 0;
    private final Random randomForRations = new Random();
    private Ration rolloverMark;
    private final int _format = 2;
    private int hint;
    private Ration lastRation;

    AdPlacementInfo(JSONArray rationsJson, JSONObject hintJson) {
        parseRationsJson(rationsJson);
        // A missing preference reads as -1, which means no hint; only then is the JSON hint
        // parsed, so a persisted hint wins.
        this.hint = AdWhirlManager.getPrefs().getInt(prefsNames.get(_format), -1);

        if (this.hint < 0) {
            parseHint(hintJson);
        }
    }

    private void parseRationsJson(JSONArray rationsJson) {
        if (rationsJson == null || rationsJson.length() == 0) {
            return;
        }

        totalWeight = 0;
        int rationsLength = rationsJson.length();

        // One try block wraps the whole loop, so a malformed entry stops parsing: earlier entries
        // stay in the list and in totalWeight, and later ones are dropped.
        try {
            for (int i = 0; i < rationsLength; i++) {
                JSONObject rationJson = rationsJson.getJSONObject(i);
                if (rationJson == null) {
                    continue;
                }
                Ration r = new Ration();

                r.type = rationJson.getInt("type");
                r.name = rationJson.getString("nname");

                r.weight = rationJson.getInt("weight");
                r.priority = rationJson.getInt("priority");

                r.key = rationJson.getString("key");

                if (rationJson.has("alternatives")) {
                    r.alternatives = rationJson.getJSONArray("alternatives");
                }

                totalWeight += r.weight;

                rationsList.add(r);
            }
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Failure parsing config.rations JSON", e);
        }

        // Sorting uses Ration's natural ordering, which fixes the rollover sequence and where each
        // weight interval lies for random draws.
        Collections.sort(rationsList);
    }

    public ArrayList<Ration> getRationsList() {
        return rationsList;
    }

    /**
     * Returns the first ration whose type equals the hint and makes it the start of a new rollover
     * cycle; when none matches it reports and returns null.
     */
    private Ration getRationByHint(int hint) {
        for (Ration ration : rationsList) {
            if (ration.type == hint) {
                rolloverMark = ration;
                return ration;
            }
        }

        AdWhirlUtil.NonFatalError.collectReport("Can't find suitable entry for hint: " + hint);
        return null;
    }

    /**
     * Example: with weights 1 and 3 (total 4) and nextDouble 0.5, the target is 2.0; the running
     * sum is 1 after the first ration and 4 after the second, so the second is picked and becomes
     * the new rolloverMark.
     */
    private Ration getRandomRation() {
        double weightRandom = randomForRations.nextDouble() * totalWeight;
        double cumulativeWeight = 0.0;

        for (Ration ration : rationsList) {
            cumulativeWeight += ration.weight;
            if (cumulativeWeight >= weightRandom) {
                rolloverMark = ration;
                return ration;
            }
        }

        // Reached only when no running sum reaches the draw; the first ration is then the
        // fallback.
        rolloverMark = rationsList.get(0);
        return rolloverMark;
    }

    /**
     * Returns the ration after lastRation, wrapping from the end to index 0, or null once that
     * ration is the rolloverMark. With [A, B, C] and a cycle begun at B, calls give C, then A,
     * then null, which sends the caller to a new random draw.
     */
    private Ration getRationByRollover() {
        Ration lastRation = this.lastRation;
        Ration rollOver = this.rolloverMark;
        if ((lastRation == null) || (rollOver == null)) {
            throw new IllegalStateException("getRationByRollover() called unexpectedly");
        }

        int index = rationsList.indexOf(lastRation);
        if (index < 0) {
            throw new IllegalStateException("lastRation is not in the list");
        }

        int nextIndex = index + 1;
        if (nextIndex == rationsList.size()) {
            nextIndex = 0;
        }

        Ration nextRation = rationsList.get(nextIndex);

        if (nextRation != rollOver) {
            return nextRation;
        }

        return null;
    }

    /**
     * Throws on an empty list. Any hint of 0 or more is cleared before use, so it affects one call
     * only; a hint of 0 is cleared but never looked up.
     */
    public Ration getNextRation(OnHintFailed hintFailedCallback) {
        if (rationsList.size() < 1) {
            throw new IllegalStateException("rationsList is invalid or not initialized");
        }

        Ration ration = null;

        int hint = getHint();
        if (hint >= 0) {
            clearHint();
        }

        if (hint > 0) {
            ration = getRationByHint(hint);
            // The callback receives the hinted type that had no entry; selection then falls
            // through to rollover or a random draw.
            if ((ration == null) && (hintFailedCallback != null)) {
                hintFailedCallback.onResult(hint);
            }
        }

        // rolloverMark is null only before the first hinted or random pick, so every later call
        // tries rollover first.
        if ((ration == null) && (rolloverMark != null)) {
            ration = getRationByRollover();
        }

        if (ration == null) {
            ration = getRandomRation();
        }

        this.lastRation = ration;
        return ration;
    }

    /**
     * Only a providerId field sets the hint. setHint also persists it, so it survives until
     * getNextRation consumes it.
     */
    public void parseHint(JSONObject hintJson) {
        if (hintJson == null) {
            return;
        }

        try {
            if (hintJson.has("providerId")) {
                setHint(hintJson.getInt("providerId"));
            }
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }

    private int getHint() {
        return this.hint;
    }

    private void setHint(int hint) {
        this.hint = hint;

        // The field is updated before the preference write, so getHint sees the new value at once
        // even though apply() writes asynchronously.
        AdWhirlManager.getPrefsEditor().putInt(prefsNames.get(_format), this.hint).apply();
    }

    private void clearHint() {
        setHint(-1);
    }

}
