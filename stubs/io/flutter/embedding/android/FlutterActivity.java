// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: shows the stand-in Dart module's page as text.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

/**
 * Attaches to a cached engine named in its intent and shows the Dart page: its name and the
 * parameters it was sent, in the platform colours the page received; it redraws on each update.
 * The EndGame page also shows its Continue, Share and Back buttons (each tagged with its label).
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private TextView pageView;
    private LinearLayout endGameButtons;
    private final Runnable pageListener = () -> runOnUiThread(this::showPage);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without this extra gives a null id, so the lookup fails and onCreate throws,
        // while Flutter's activity would create its own engine instead.
        String engineId = getIntent().getStringExtra(FlutterActivityLaunchConfigs.EXTRA_CACHED_ENGINE_ID);
        flutterEngine = FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException(
                "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + engineId + "'");
        }
        // The page is drawn as text in this view, while Flutter's activity renders the Dart UI
        // into a FlutterView.
        pageView = new TextView(this);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pageView.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pageView);
        setContentView(scrollView);
        DartExecutor.FlutterModule module = flutterEngine.getDartExecutor().getFlutterModule();
        endGameButtons = new LinearLayout(this);
        endGameButtons.setVisibility(View.GONE);
        for (String label : new String[]{"Continue", "Share", "Back"}) {
            Button button = new Button(this);
            button.setText(label);
            button.setTag(label);
            button.setOnClickListener(v -> module.pressEndGameButton(label));
            endGameButtons.addView(button);
        }
        addContentView(endGameButtons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        if (module != null) {
            module.addPageListener(pageListener);
        }
        showPage();
    }

    @Override
    protected void onDestroy() {
        DartExecutor.FlutterModule module = flutterEngine == null ? null : flutterEngine.getDartExecutor().getFlutterModule();
        if (module != null) {
            module.removePageListener(pageListener);
        }
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    private void showPage() {
        DartExecutor.FlutterModule module = flutterEngine.getDartExecutor().getFlutterModule();
        if (module == null) {
            pageView.setText("");
            return;
        }
        pageView.setText(module.describePage());
        endGameButtons.setVisibility("EndGame".equals(module.getPage()) ? View.VISIBLE : View.GONE);
        Map<String, Object> colors = module.getPlatformColors();
        if (colors != null) {
            Object background = colors.get("colorPrimaryDark");
            Object text = colors.get("colorText");
            getWindow().getDecorView().setBackgroundColor(background instanceof Number ? ((Number) background).intValue() : Color.BLACK);
            pageView.setTextColor(text instanceof Number ? ((Number) text).intValue() : Color.WHITE);
        }
    }

    /** Builds the intent that starts an activity on an engine from FlutterEngineCache. */
    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private final String cachedEngineId;
        private String backgroundMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque.name();

        public CachedEngineIntentBuilder(Class<? extends FlutterActivity> activityClass, String engineId) {
            this.activityClass = activityClass;
            this.cachedEngineId = engineId;
        }

        public CachedEngineIntentBuilder backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode.name();
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass)
                .putExtra(FlutterActivityLaunchConfigs.EXTRA_CACHED_ENGINE_ID, cachedEngineId)
                .putExtra(FlutterActivityLaunchConfigs.EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, false)
                .putExtra(FlutterActivityLaunchConfigs.EXTRA_BACKGROUND_MODE, backgroundMode);
        }
    }
}
