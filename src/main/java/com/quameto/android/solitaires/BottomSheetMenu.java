/*
 * The sheet is full size, and its visible panels slide by their own height. expand and collapse
 * animate translationY between 0 and getPanelsHeight, and they notify the state listener at once
 * rather than when the animation ends. Touches pass through three stages. dispatchTouchEvent lets
 * the game's filter veto a whole gesture at ACTION_DOWN. onInterceptTouchEvent takes the gesture
 * from the panels once it moves down past the touch slop. onTouchEvent drags the sheet and decides
 * on release whether to collapse.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The menu's sheet. It covers its parent while expanded, with its panels stacked at the bottom:
 * a tap above the panels or a downward drag of them collapses it. Collapsed, it is GONE, so the
 * game gets every touch.
 */
public class BottomSheetMenu extends LinearLayout {

  /**
   * The game's say on touches meant for the menu: a gesture whose first touch is refused (for
   * example while a card is dragged or animated) is dropped by the menu.
   */
  public interface MenuTouchEventFilter {
    boolean isMenuTouchAllowed(MotionEvent event);
  }

  interface OnStateChangeListener {
    void onSheetExpanded();

    void onSheetCollapsed();
  }

  static final int ANIMATION_DURATION = 250;

  private MenuTouchEventFilter touchEventFilter;
  private OnStateChangeListener stateListener;
  private boolean expanded;
  private boolean gestureRefused;
  private boolean dragging;
  private boolean downOutside;
  private float downY;
  private final int touchSlop;

  public BottomSheetMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  void setTouchEventFilter(MenuTouchEventFilter filter) {
    touchEventFilter = filter;
  }

  void setStateListener(OnStateChangeListener listener) {
    stateListener = listener;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void expand() {
    if (expanded) {
      return;
    }
    expanded = true;
    setVisibility(View.VISIBLE);
    if (stateListener != null) {
      stateListener.onSheetExpanded();
    }
    animate().cancel();
    // Starting the panels their own height below their resting place makes them slide up into
    // view.
    setTranslationY(getPanelsHeight());
    animate().translationY(0).setDuration(ANIMATION_DURATION).start();
  }

  public void collapse() {
    if (!expanded) {
      return;
    }
    expanded = false;
    if (stateListener != null) {
      stateListener.onSheetCollapsed();
    }
    animate().cancel();
    // The end action acts only if the sheet is still collapsed. It then resets the translation, so
    // the next expand starts from a known position.
    animate().translationY(getPanelsHeight()).setDuration(ANIMATION_DURATION).withEndAction(() -> {
      if (!expanded) {
        setVisibility(View.GONE);
        setTranslationY(0);
      }
    }).start();
  }

  /**
   * The height of the panels (the children stacked at the bottom), which is how far they slide.
   */
  private int getPanelsHeight() {
    // The highest top among the visible children marks where the panels start. For a 1000 px sheet
    // whose first visible panel starts at 700 the result is 300; with no visible children it is 0.
    int top = getHeight();
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != View.GONE) {
        top = Math.min(top, child.getTop());
      }
    }
    return getHeight() - top;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // The filter is asked once per gesture, and its answer at ACTION_DOWN holds until the next
      // down.
      gestureRefused = touchEventFilter != null && !touchEventFilter.isMenuTouchAllowed(event);
    }
    if (gestureRefused) {
      // A refused gesture is reported as handled, so it is passed neither to the panels nor to
      // views behind the sheet.
      return true;
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Raw screen Y is used because the sheet's own coordinates shift while it is translated
        // during a drag.
        downY = event.getRawY();
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        // Only downward movement counts; an upward movement stays with the panels.
        if (event.getRawY() - downY > touchSlop) {
          dragging = true;
        }
        break;
    }
    return dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downY = event.getRawY();
        // A down above the panels (local Y less than height minus panels height) marks a tap that
        // collapses the sheet on release.
        downOutside = event.getY() < getHeight() - getPanelsHeight();
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!dragging && event.getRawY() - downY > touchSlop) {
          dragging = true;
        }
        if (dragging) {
          // Clamped at 0 so the panels cannot be dragged above their resting place.
          setTranslationY(Math.max(0, event.getRawY() - downY));
        }
        return true;
      case MotionEvent.ACTION_UP:
        // A drag collapses the sheet once it passes a third of the panels' height, e.g. 200 px of
        // 600; shorter drags spring back. Without a drag, only a tap that started above the panels
        // collapses it.
        if (dragging ? getTranslationY() > getPanelsHeight() / 3f : downOutside) {
          collapse();
        } else {
          animate().translationY(0).setDuration(ANIMATION_DURATION).start();
        }
        dragging = false;
        return true;
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        // A cancelled gesture never collapses the sheet; the panels return to rest.
        animate().translationY(0).setDuration(ANIMATION_DURATION).start();
        return true;
      default:
        return true;
    }
  }
}
