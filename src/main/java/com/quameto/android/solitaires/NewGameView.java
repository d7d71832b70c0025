/*
 * A singleton enum whose first call with a non-null root inflates both new-game layouts on a
 * background thread and then discards the views.
 */
package com.quameto.android.solitaires;

import android.view.View;
import android.view.ViewGroup;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.quameto.android.solitaire.strategy.R;

/**
 * Warms up the new-game dialog: its layouts are inflated once off the main thread, so their
 * classes and resources are loaded before the player first opens the dialog.
 */
public enum NewGameView {
  newGameView;

  private boolean inflated;

  public void ensureInflatedLayout(View contentRoot) {
    if (inflated || contentRoot == null) {
      return;
    }
    // The flag is set before inflation starts, so later calls return at once even while it is
    // still running; a null root leaves the flag unset so a later call can still run.
    inflated = true;
    ViewGroup parent = contentRoot instanceof ViewGroup ? (ViewGroup) contentRoot : null;
    AsyncLayoutInflater inflater = new AsyncLayoutInflater(contentRoot.getContext());
    // The second layout is inflated in the first one's callback, so the two never run at once;
    // parent only supplies layout params, because AsyncLayoutInflater does not attach the views.
    inflater.inflate(R.layout.activity_new_game, parent, (view, resid, p) ->
        inflater.inflate(R.layout.boeing_new_game, parent, (options, id, p2) -> {
        }));
  }
}
