// Stand-in for the Play Games achievements and leaderboards screens: shows the page name and the player.
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GamesStandInActivity extends Activity {
    static final String EXTRA_PAGE = "page";
    static final String EXTRA_PLAYER = "player";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // A null player shows as the text null.
        text.setText(getIntent().getStringExtra(EXTRA_PAGE) + "\n" + getIntent().getStringExtra(EXTRA_PLAYER));
        setContentView(text);
    }
}
