// Stand-in for Play Games' LeaderboardsClient: the intent of the leaderboards screen stand-in.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    private final Context context;
    private final GoogleSignInAccount account;

    LeaderboardsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        // Opens the local GamesStandInActivity page, not the Play Games leaderboards screen.
        return Task.forResult(Games.pageIntent(context, "Leaderboards", account.getId()));
    }
}
