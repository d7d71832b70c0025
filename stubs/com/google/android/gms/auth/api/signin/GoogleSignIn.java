// Stand-in for Google Sign-In's GoogleSignIn: the signed-in account is kept in a local preferences file.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("gms_signin_standin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * Reads what SignInStandInActivity saved in local preferences, so this is null until Accept
     * has been pressed, and again after signOut.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = store(context);
        String id = prefs.getString("id", null);
        if (id == null) return null;
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : prefs.getStringSet("scopes", new HashSet<>())) scopes.add(new Scope(uri));
        return new GoogleSignInAccount(id, scopes);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** The sign-in screen's result: the account it stored, or a failure when it was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_ACCOUNT_ID);
        // A plain Exception, where the library fails with an ApiException carrying a status code.
        if (id == null) return Task.forException(new Exception("Sign in cancelled"));
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : data.getStringArrayListExtra(SignInStandInActivity.EXTRA_SCOPES)) scopes.add(new Scope(uri));
        return Task.forResult(new GoogleSignInAccount(id, scopes));
    }
}
