// Stand-in for Google's sign-in screen: Accept signs a local player in with the requested scopes, Cancel refuses.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class SignInStandInActivity extends Activity {
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ACCOUNT_ID = "accountId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Sign in to Play Games (stand-in)");
        Button accept = new Button(this);
        accept.setText("Accept");
        accept.setOnClickListener(v -> accept());
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        root.addView(text);
        root.addView(accept);
        root.addView(cancel);
        setContentView(root);
    }

    void accept() {
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        if (scopes == null) scopes = new ArrayList<>();
        // The same local player comes back after a sign-out.
        String id = GoogleSignIn.store(this).getString("player", null);
        // Masking with Long.MAX_VALUE clears the sign bit, so the id is a non-negative decimal
        // number.
        if (id == null) id = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        // Saves both the lasting player key and the signed-in id; signOut removes only id and
        // scopes.
        GoogleSignIn.store(this).edit().putString("player", id).putString("id", id).putStringSet("scopes", new HashSet<>(scopes)).apply();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT_ID, id).putStringArrayListExtra(EXTRA_SCOPES, scopes));
        finish();
    }
}
