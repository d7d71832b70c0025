// Stand-in for Google Mobile Ads (play-services-ads): the full-screen ad, a plain page that the user closes.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the SDK's AdActivity, which the SDK opens itself to show a served ad, this stub is opened
 * only through start() and shows just the given text with a Close button.
 */
public class AdActivity extends Activity {

    public interface Listener {
        void onShown();
        void onClicked();
        void onClosed();
    }

    private static final Map<Integer, Listener> listeners = new HashMap<>();
    private static int lastToken;
    private Listener listener;

    /** Opens the ad page of the given screen class; the listener hears what the user does. */
    public static void start(Context context, Class<? extends AdActivity> screen, String text, Listener listener) {
        int token = ++lastToken;
        listeners.put(token, listener);
        Intent intent = new Intent(context, screen).putExtra("token", token).putExtra("text", text);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = listeners.remove(getIntent().getIntExtra("token", 0));
        if (listener == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(40, 40, 64));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("text"));
        text.setTextColor(Color.WHITE);
        text.setTextSize(24);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 32, 32, 64);
        text.setOnClickListener(v -> listener.onClicked());
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        layout.addView(text);
        layout.addView(close);
        setContentView(layout);
        listener.onShown();
    }

    @Override
    public void finish() {
        super.finish();
        Listener closed = listener;
        listener = null;
        if (closed != null)
            closed.onClosed();
    }
}
