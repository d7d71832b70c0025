// Stand-in for Google's sample BaseGameActivity: connects the signed-in Play Games account on start.
package com.google.example.games.basegameutils;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class BaseGameActivity extends FragmentActivity {
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient apiClient;
    private boolean userInitiated;
    private boolean connecting;
    private int requestedClients;
    private boolean debugLog;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    /**
     * Never read; the sign-in screen asks for the games scope whatever is set.
     */
    protected void setRequestedClients(int clients) {
        requestedClients = clients;
    }

    /**
     * No log is written from this flag.
     */
    protected void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    protected GoogleApiClient getApiClient() {
        return apiClient;
    }

    /** Starts the sign-in screen on the next connection attempt if no account is signed in. */
    protected void beginUserInitiatedSignIn() {
        if (apiClient != null) {
            onSignInSucceeded();
            return;
        }
        userInitiated = true;
        if (!connecting) connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (apiClient == null && !connecting) connect();
    }

    private void connect() {
        // An account that already grants the games scope connects at once; otherwise only a
        // user-initiated attempt opens the sign-in screen.
        if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), Games.SCOPE_GAMES_LITE)) {
            apiClient = new GoogleApiClient(this);
            onSignInSucceeded();
        } else if (userInitiated) {
            userInitiated = false;
            connecting = true;
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Games.SCOPE_GAMES_LITE).build();
            startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), RC_SIGN_IN);
        } else {
            onSignInFailed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) return;
        connecting = false;
        if (GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful()) {
            apiClient = new GoogleApiClient(this);
            onSignInSucceeded();
        } else {
            onSignInFailed();
        }
    }
}
