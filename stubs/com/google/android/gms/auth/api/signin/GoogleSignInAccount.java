// Stand-in for Google Sign-In's GoogleSignInAccount: the player id and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Only an id and scopes; no email, name or tokens, unlike the library.
 */
public class GoogleSignInAccount {
    private final String id;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String id, Set<Scope> grantedScopes) {
        this.id = id;
        this.grantedScopes = grantedScopes;
    }

    public String getId() {
        return id;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
