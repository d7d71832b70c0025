// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the Flutter embedding is not on Maven Central).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

/** An engine: here only its Dart executor, whose messenger leads to the stand-in Dart module. */
public class FlutterEngine {
    private final DartExecutor dartExecutor;

    public FlutterEngine(Context context) {
        // Only the executor is made here, with no native engine and no automatic plugin
        // registration.
        dartExecutor = new DartExecutor(context.getApplicationContext());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
