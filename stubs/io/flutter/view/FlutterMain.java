// Stand-in for Flutter's io.flutter.view.FlutterMain (the Flutter embedding is not on Maven Central).
package io.flutter.view;

/** Where the Flutter module's compiled assets live in the app. */
public class FlutterMain {
    public static String findAppBundlePath() {
        // Fixed here; Flutter asks its loader for the configured assets path.
        return "flutter_assets";
    }
}
