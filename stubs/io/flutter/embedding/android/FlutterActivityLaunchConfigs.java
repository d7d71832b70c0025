// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivityLaunchConfigs (the Flutter embedding is not on Maven Central).
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";
    static final String EXTRA_BACKGROUND_MODE = "background_mode";
    static final String EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity";

    public enum BackgroundMode {
        opaque,
        transparent
    }
}
