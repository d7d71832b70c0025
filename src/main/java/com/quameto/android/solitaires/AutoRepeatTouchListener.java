/*
 * Turns a held press into repeated performClick calls through the repeater runnable, which reposts
 * itself on the held view. Repeating stops on release, on cancel, or when the view is disabled.
 * heldView and repeated carry the state from ACTION_DOWN to ACTION_UP.
 */
package com.quameto.android.solitaires;

import android.view.MotionEvent;
import android.view.View;

/**
 * Repeats the view's click while it is held: the first repeat comes after INITIAL_DELAY ms, the
 * next ones every REPEAT_INTERVAL ms. A press released before the first repeat is an ordinary
 * click; after repeats the release adds no extra click.
 */
public class AutoRepeatTouchListener implements View.OnTouchListener {
  static final int INITIAL_DELAY = 400;
  static final int REPEAT_INTERVAL = 80;

  private View heldView;
  private boolean repeated;

  private final Runnable repeater = new Runnable() {
    @Override
    public void run() {
      if (heldView != null && heldView.isEnabled()) {
        repeated = true;
        heldView.performClick();
        heldView.postDelayed(this, REPEAT_INTERVAL);
      }
    }
  };

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A new press first stops any repeat still scheduled on an earlier view.
        stop();
        heldView = view;
        repeated = false;
        view.postDelayed(repeater, INITIAL_DELAY);
        // Returning false lets the view run its own press and click handling, which produces the
        // ordinary click on a short press.
        return false;
      case MotionEvent.ACTION_UP:
        // After repeats the UP is consumed so the view adds no click of its own. Because the view
        // never sees that UP, its pressed state is cleared here.
        boolean consume = repeated;
        stop();
        if (consume) {
          view.setPressed(false);
        }
        return consume;
      case MotionEvent.ACTION_CANCEL:
        stop();
        return false;
      default:
        return false;
    }
  }

  private void stop() {
    if (heldView != null) {
      heldView.removeCallbacks(repeater);
      heldView = null;
    }
  }
}
