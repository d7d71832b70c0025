/*
 * Keeps high scores and game counts in a cloud saved-game snapshot, named by init, and merges them
 * with the values in local preferences. loadFromSnapshotAsyncThen opens the snapshot, keeps it in
 * a static field and parses its bytes into gameJSON. syncHiScores merges the "HiScores" object in
 * gameJSON with the preferences, and writeSnapshot serializes gameJSON back into the kept snapshot
 * and commits it. All three do nothing unless the user is signed in, and a write needs an earlier
 * load to have set the snapshot.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGame {
    private final String TAG = "SaveGame";
    private static SaveGame S_mInstance = null;

    public static SaveGame getInstance() {
        if(S_mInstance == null)
        {
            S_mInstance = new SaveGame();
        }

        return  S_mInstance;
    }

    /**
     * Must run before loadFromSnapshotAsyncThen, which opens the snapshot under this name.
     */
    public void init() {
        mCurrentSaveName = "strategyHighScores2";
    }

    private String mCurrentSaveName;

    private JSONObject gameJSON = null;
    private static Snapshot snapshot;

    private byte[] mSaveGameData;

    /**
     * Merges key by key. Local values below 0 or above 800000 count as 0, except for Vegas keys,
     * which may be negative. For Vegas, Played and Won keys, the cloud value fills the preferences
     * only when no local value exists; otherwise the local value replaces the cloud one. For the
     * other scores both sides get the larger value; for example, cloud 1200 and local 900 make
     * both 1200. A key missing from the cloud is uploaded only if it is stored locally.
     */
    void syncHiScores() {
        CardGameApplication.SolitairePreferences settings = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor ed = CardGameApplication.getAppPrefsEditor();

        if(!CardGameApplication.isSignedIn)
            return;

        Log.d(TAG, "Syncing HighScores Snapshot");

        JSONObject hiscores = new JSONObject();
        // Without a loaded snapshot an empty object is used, so a sync still fills the cloud side
        // from local values.
        if(gameJSON == null) {
            gameJSON = new JSONObject();
        }
        if (!gameJSON.has("HiScores"))
            hiscores = new JSONObject();
        else {
            try {
                hiscores = gameJSON.getJSONObject("HiScores");
            } catch (JSONException e) {
            }
        }

        try {
            for (String scoreKey : scoreKeys) {
                String gamePrefsId = "strategy" + scoreKey;
                int localHi = settings.getInt(gamePrefsId, 0);
                if(localHi < 0 || localHi > 800000 ) {
                    if(!scoreKey.contains("Vegas"))
                        localHi = 0;
                }
                if (hiscores.has(scoreKey)) {
                    int cloudHi = hiscores.getInt(scoreKey);
                    if(scoreKey.contains("Vegas") || scoreKey.contains("Played") || scoreKey.contains("Won")) {
                        if(!settings.contains(gamePrefsId)) {
                            ed.putInt(gamePrefsId, cloudHi);
                            continue;
                        } else {
                            hiscores.put(scoreKey, localHi);
                        }

                    } else {
                        localHi = Math.max(cloudHi, localHi);
                        hiscores.put(scoreKey, localHi);
                        ed.putInt(gamePrefsId, localHi);
                    }
                } else {
                    if (settings.contains(gamePrefsId)) {
                        hiscores.put(scoreKey, localHi);
                    }
                }
            }
            // Preference writes are applied once, after the loop; a JSON error jumps past this
            // apply.
            ed.apply();
        } catch (JSONException e1) {
        }

        try {
            // Only the in-memory object changes here; nothing reaches the cloud until
            // writeSnapshot runs.
            gameJSON.put("HiScores", hiscores);
        } catch (JSONException e1) {
        }
        return;
    }

    /**
     * syncHiScores matches these keys by substring: Vegas, Played and Won keys follow the
     * local-wins rule and the rest keep the maximum. Each key is stored locally with the
     * "strategy" prefix.
     */
    final String[] scoreKeys = {
            "HiScoreVegasBy1Timed",
            "HiScoreVegasBy2Timed",
            "HiScoreVegasBy3Timed",
            "HiScoreVegasBy4Timed",
            "HiScoreVegasBy1",
            "HiScoreVegasBy2",
            "HiScoreVegasBy3",
            "HiScoreVegasBy4",

            "HiScoreStandardBy1Timed",
            "HiScoreStandardBy2Timed",
            "HiScoreStandardBy3Timed",
            "HiScoreStandardBy4Timed",
            "HiScoreStandardBy1",
            "HiScoreStandardBy2",
            "HiScoreStandardBy3",
            "HiScoreStandardBy4",

            "HiScoreSimpleBy1Timed",
            "HiScoreSimpleBy2Timed",
            "HiScoreSimpleBy3Timed",
            "HiScoreSimpleBy4Timed",
            "HiScoreSimpleBy1",
            "HiScoreSimpleBy2",
            "HiScoreSimpleBy3",
            "HiScoreSimpleBy4",

            "Played",
            "Won",
    };

    void writeSnapshot() {
        writeSnapshot(false);
    }

    /**
     * clear empties gameJSON and writes zero bytes, and a later load that reads zero bytes keeps
     * its current gameJSON. Any exception, including one from a null gameJSON or snapshot, is
     * reported rather than thrown.
     */
    void writeSnapshot(boolean clear) {
        if(!CardGameApplication.isSignedIn)
            return;

        try {

            if (clear) {
                gameJSON = new JSONObject();
                mSaveGameData = new byte[0];
            } else
                mSaveGameData = gameJSON.toString().getBytes(D.UTF_8);

            writeSnapshot(snapshot, mSaveGameData);

        } catch (final Exception e) {
            AdWhirlUtil.NonFatalError.collectReport("writeSnapshot failed", e);
        }
    }

    /**
     * Replaces the snapshot contents with data and commits it with the description "HiScores". The
     * commit runs asynchronously, and its result is not used here.
     */
    private void writeSnapshot(Snapshot snapshot, byte[] data) {
        Context ctx = CardGameApplication.getAppContext();
        snapshot.getSnapshotContents().writeBytes(data);
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("HiScores")
                .build();

        Games.getSnapshotsClient(ctx,
                GoogleSignIn.getLastSignedInAccount(ctx))
                .commitAndClose(snapshot, metadataChange);


    }

    /**
     * Returns without running onCompleted when the user is not signed in or no account is found.
     * The open call asks for the snapshot to be created if it does not exist yet.
     */
    public void loadFromSnapshotAsyncThen(final Runnable onCompleted) {
        if(!CardGameApplication.isSignedIn)
            return;

        Context ctx = CardGameApplication.getAppContext();
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(ctx);
        if ( lastSignedInAccount  == null) {
            return;
        }

        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(ctx,
                lastSignedInAccount);

        Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask =
                snapshotsClient.open(mCurrentSaveName, true, 3);

        // Opening the snapshot can take some time,
        // so processing continues asynchronously in a continuation
        openTask.continueWith(task -> {
            SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
            // Save the snapshot so other methods can access it.
            snapshot = dataOrConflict.getData();

            try {
                mSaveGameData = snapshot.getSnapshotContents().readFully();
                Log.d(TAG, "Loading snaphot");

                // An empty snapshot leaves gameJSON as it was.
                if(mSaveGameData.length > 0) {
                    gameJSON = new JSONObject(new String(mSaveGameData, D.UTF_8));
                }

                // The continuation's result is the contents read a second time, while read or JSON
                // errors give null.
                return snapshot.getSnapshotContents().readFully();

            } catch (IOException e1) {
                Log.e(TAG, "Error while reading Snapshot.", e1);
                return null;
            } catch (JSONException e) {
                return null;
            }
        });

        // A failure to open is only logged.
        openTask.addOnFailureListener(e -> onOpenSnapshotFailed(e));

        // onCompleted is attached to the open task itself, so it runs once the open finishes,
        // whether it succeeded or failed.
        if(onCompleted != null)
            openTask.addOnCompleteListener(task -> onCompleted.run());
    }

    private void onOpenSnapshotFailed(Exception e) {
        Log.e(TAG, "Error while opening Snapshot", e);
    }

}
