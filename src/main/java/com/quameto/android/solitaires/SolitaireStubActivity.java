/*
 * Gives the app's screens a guard for lifecycle code, a resumed flag maintained by onResume and
 * onPause, and small helpers for intents, orientation and finding a view's activity. Subclasses
 * pass their lifecycle bodies to lifecycleBlockFor, including the super call, so an exception
 * closes only that screen.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.adwhirl.util.AdWhirlUtil;

/**
 * Base of the app's screens: guarded lifecycle steps, the resumed flag and activity lookup for views.
 */
public class SolitaireStubActivity extends AppCompatActivity {

    protected boolean isResumed;

    /**
     * Runs a lifecycle step; on any failure the error is reported and the activity is closed
     * instead of the app crashing.
     */
    public void lifecycleBlockFor(String blockName, Runnable block) {
        try {
            block.run();
        } catch (Throwable oops) {
            AdWhirlUtil.NonFatalError.collectReport("Activity lifecycle block failed: " + blockName, oops);
            if (!isFinishing()) {
                try {
                    finish();
                } catch (Throwable ignored) {
                    // nothing more can be done here
                }
            }
        }
    }

    protected void launchActivity(Intent intent, @Nullable Bundle extras) {
        if (extras != null) intent.putExtras(extras);
        startActivity(intent);
    }

    public boolean isPortrait() {
        // Any orientation other than landscape counts as portrait, including an undefined one.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The Activity a view lives in, unwrapping context wrappers; null if there is none. */
    public static Activity getActivityForView(View v) {
        Context context = v == null ? null : v.getContext();
        // Walks down the chain of context wrappers, such as a themed wrapper around the activity.
        // A plain, non-wrapper context ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        // Set after super.onResume and cleared before super.onPause, so the flag is true only
        // between those two calls.
        isResumed = false;
        super.onPause();
    }
}
