// Stand-in for Play Games' AchievementsClient: the intent of the achievements screen stand-in.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    private final Context context;
    private final GoogleSignInAccount account;

    AchievementsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Intent> getAchievementsIntent() {
        // Opens the local GamesStandInActivity page, not the Play Games achievements screen.
        return Task.forResult(Games.pageIntent(context, "Achievements", account.getId()));
    }
}
