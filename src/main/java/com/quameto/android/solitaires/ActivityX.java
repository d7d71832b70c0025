/*
 * Base activity with main-thread helpers and optional edge-to-edge drawing. applyEdgeToEdgeMode
 * only sets a flag and the window options. onPostCreate then reads that flag to install an insets
 * listener, so the mode has to be applied before onPostCreate runs, for example in onCreate.
 */
package com.quameto.android.solitaires;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Activity base with the helpers shared by the dialog-like screens: a main-thread handler,
 * edge-to-edge drawing.
 */
public class ActivityX extends SolitaireStubActivity {
  private Handler handler;
  private boolean edgeToEdge;

  public static int getColorCompat(@ColorRes int id) {
    // Resolves against the application context, so it works without an activity.
    return ContextCompat.getColor(CardGameApplication.getAppContext(), id);
  }

  /**
   * Lets the window draw behind the system bars; the content is then padded by the bars' insets
   * (see onPostCreate), so nothing is hidden below them.
   */
  public void applyEdgeToEdgeMode() {
    Window window = getWindow();
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    edgeToEdge = true;
  }

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    View content = findViewById(android.R.id.content);
    if (edgeToEdge && content != null) {
      // The listener pads the content view by the current system bar insets each time they change,
      // for example on rotation, and returns the insets so child views still receive them.
      ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
    }
  }

  public Handler getHandler() {
    // Created lazily on first use and not synchronized.
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper());
    }
    return handler;
  }
}
