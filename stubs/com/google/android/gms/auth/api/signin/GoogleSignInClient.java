// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in screen intent, silent sign-in and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class)
                .putStringArrayListExtra(SignInStandInActivity.EXTRA_SCOPES, options.scopeUris());
    }

    /** Succeeds only when an account that grants every requested scope is already signed in. */
    public Task<GoogleSignInAccount> silentSignIn() {
        // Checks only the locally stored account, with no call to Play services, so the task is
        // already complete.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null && account.getGrantedScopes().containsAll(options.scopes))
            return Task.forResult(account);
        return Task.forException(new Exception("Sign in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context).edit().remove("id").remove("scopes").apply();
        return Task.forResult(null);
    }
}
