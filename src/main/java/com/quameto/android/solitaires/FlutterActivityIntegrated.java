/*
 * Hosts the Flutter UI on the cached engine kept by FlutterHelper, and runs each lifecycle
 * callback through lifecycleBlockFor, so a thrown error is reported and closes the activity
 * instead of propagating. A static runOnResume task is posted to the main thread on the next
 * resume and then dropped. The activity finishes itself whenever it is stopped.
 */
package com.quameto.android.solitaires;

import android.os.Bundle;
import android.os.Handler;

import com.adwhirl.util.AdWhirlUtil;

import io.flutter.embedding.android.FlutterActivity;

public class FlutterActivityIntegrated extends FlutterActivity {

    private static Runnable runOnResume;

    private static StringBuilder buf = new StringBuilder(256);

    public static void setRunOnResume(Runnable runOnResume) {
        FlutterActivityIntegrated.runOnResume = runOnResume;
    }

    /**
     * Runs the block. On any Throwable it reports a non-fatal error and finishes the activity
     * unless it is already finishing, and it swallows a failure from finish itself, so the
     * callback always returns.
     */
    public void lifecycleBlockFor(String blockName, Runnable block) {
        try {
            block.run();
        } catch (Throwable oops) {
            AdWhirlUtil.NonFatalError.collectReport("Activity lifecycle block failed", oops);
            if (!isFinishing()) {
                try {
                    finish();
                } catch (Throwable ignored) {
                    // nothing more can be done here
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        lifecycleBlockFor("onCreate",
                () -> {
                    // The engine must already be in FlutterEngineCache when super.onCreate runs,
                    // because the activity looks it up by the cached-engine id carried in the
                    // launch intent.
                    FlutterHelper.flutterHelper.getFlutterEngine(getBaseContext());
                    super.onCreate(savedInstanceState);
                }
        );
    }

    @Override
    protected void onDestroy() {
        lifecycleBlockFor("onDestroy",
                () -> {
                    super.onDestroy();
                }
        );
    }

    @Override
    protected void onStart() {
        lifecycleBlockFor("onStart",
                () -> {
                    super.onStart();
                }
        );
    }

    @Override
    protected void onRestart() {
        lifecycleBlockFor("onRestart",
                () -> {
                    super.onRestart();
                }
        );
    }

    @Override
    protected void onStop() {
        lifecycleBlockFor("onStop",
                () -> {
                    super.onStop();
                    // The screen is not kept in the back stack once hidden; leaving it ends it.
                    if (!isFinishing()) finish();
                }
        );
    }

    @Override
    protected void onPause() {
        lifecycleBlockFor("onPause",
                () -> {
                    super.onPause();
                }
        );
    }

    @Override
    protected void onResume() {
        lifecycleBlockFor("onResume/" + runOnResume,
                () -> {
                    super.onResume();
                    if (runOnResume != null) {
                        // Posted rather than run inline, so it executes after onResume returns.
                        // Clearing the static field makes a task run at most once.
                        new Handler(getMainLooper()).post(runOnResume);
                        runOnResume = null;
                    }
                }
        );
    }

}
