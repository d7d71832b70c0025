// Stand-in for Google Play services' legacy GoogleApiClient: a connection to the signed-in account.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context context;

    /**
     * Connects to nothing; it only holds the context.
     */
    public GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
