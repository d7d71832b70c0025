// Stand-in for Play Games' Games entry point: the games scope and the achievements, leaderboards and snapshots clients.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    /** The legacy GoogleApiClient form of the leaderboards screen. */
    public interface LeaderboardsApi {
        Intent getAllLeaderboardsIntent(GoogleApiClient client);
    }

    public static final LeaderboardsApi Leaderboards = client -> {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getContext());
        return pageIntent(client.getContext(), "Leaderboards", account == null ? null : account.getId());
    };

    private Games() {
    }

    /**
     * Every games screen here is the one local activity, told by its extras which page and player
     * to show.
     */
    static Intent pageIntent(Context context, String page, String player) {
        return new Intent(context, GamesStandInActivity.class)
                .putExtra(GamesStandInActivity.EXTRA_PAGE, page)
                .putExtra(GamesStandInActivity.EXTRA_PLAYER, player);
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(context, account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(context, account);
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return new SnapshotsClient(context, account);
    }
}
