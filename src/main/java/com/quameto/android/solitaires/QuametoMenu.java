/*
 * Builds and runs the in-game menu from two view stubs. inflateMenu inflates the BottomSheetMenu
 * and the floating menu button, colours and wires the item buttons, and applies left-handed
 * mirroring. The menu registers itself as the sheet's state listener, so it hides the button while
 * the sheet is open and calls the onActivated and onCollapsed hooks. An item click collapses the
 * sheet, then offers the id to the listener before falling back to scores, settings or help. The
 * expand, collapse and mirroring methods do nothing until inflateMenu has run, because menu stays
 * null until then.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.google.android.material.button.MaterialButton;

import com.quameto.android.solitaire.strategy.R;

/**
 * The game screen's menu: a menu button and a bottom sheet with an upper panel and the items
 * (new game, undo, scores, settings, help). Each item first goes to the game's
 * {@link OnMenuItemSelectedListener}; items it leaves unhandled get the menu's own action
 * (scores table, settings, help).
 */
class QuametoMenu implements BottomSheetMenu.OnStateChangeListener {

  public interface OnMenuItemSelectedListener {
    /**
     * @param itemId R.id.menuNewGame, menuUndo, menuScores, menuSettings or menuHelp
     * @return true when handled; false lets the menu run its own action for scores, settings and
     * help
     */
    boolean onMenuItemSelected(int itemId);
  }

  /**
   * inflateMenu and applyLeftHanded both walk this list, so an item added to the layout must be
   * listed here to get its click handler, colours and mirroring.
   */
  static final int[] MENU_ITEMS = {R.id.menuNewGame, R.id.menuUndo, R.id.menuScores, R.id.menuSettings, R.id.menuHelp};

  protected final Context context;
  protected final ViewGroup parentView;
  /**
   * May be null, in which case the menu button never blocks a press.
   */
  private final BottomSheetMenu.MenuTouchEventFilter touchEventFilter;
  protected BottomSheetMenu menu;
  protected View menuButtonFrame;
  protected View upperPanel;
  private OnMenuItemSelectedListener itemSelectedListener;
  /**
   * Stored so that a setLeftHanded call made before inflateMenu takes effect once the views exist.
   */
  private boolean leftHanded;

  /**
   * The help and scores actions cast context to Activity, so it must be an Activity for those
   * items to work.
   */
  QuametoMenu(Context context, ViewGroup parentView, BottomSheetMenu.MenuTouchEventFilter touchEventFilter) {
    this.context = context;
    this.parentView = parentView;
    this.touchEventFilter = touchEventFilter;
  }

  public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
    itemSelectedListener = listener;
  }

  public void inflateMenu(ViewStub menuStub, ViewStub menuButtonStub) {
    menu = (BottomSheetMenu) menuStub.inflate();
    menu.setTouchEventFilter(touchEventFilter);
    menu.setStateListener(this);
    upperPanel = menu.findViewById(R.id.menuUpperPanel);

    View items = menu.findViewById(R.id.menuItems);
    ShapedBackgroundDrawable background = new ShapedBackgroundDrawable();
    background.setAlignedSides(true, false, true, true);
    items.setBackground(background);
    for (int id : MENU_ITEMS) {
      MaterialButton item = menu.findViewById(id);
      item.setOnClickListener(this::onItemClick);
      item.setTextColor(RuntimeColoring.runtimeColoring.colorText);
      item.setIconTint(ColorStateList.valueOf(RuntimeColoring.runtimeColoring.colorText));
    }

    menuButtonFrame = menuButtonStub.inflate();
    View menuButton = menuButtonFrame.findViewById(R.id.menuButton);
    menuButton.setOnClickListener(v -> expand());
    // Returning true for a press the filter refuses consumes the ACTION_DOWN, so no click fires
    // and the sheet stays closed; every other event returns false and reaches the normal click
    // handling.
    menuButton.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_DOWN
        && touchEventFilter != null && !touchEventFilter.isMenuTouchAllowed(event));
    // Applied last because it needs both menu and menuButtonFrame to be inflated.
    applyLeftHanded();
  }

  public boolean isExpanded() {
    return menu != null && menu.isExpanded();
  }

  public void expand() {
    if (menu != null) {
      menu.expand();
    }
  }

  public void collapse() {
    if (menu != null) {
      menu.collapse();
    }
  }

  /**
   * Collapses an expanded menu; returns false when there was nothing to collapse, so the caller
   * goes on with its own Back handling.
   */
  public boolean onBackPressed() {
    if (!isExpanded()) {
      return false;
    }
    collapse();
    return true;
  }

  /**
   * Called when the sheet starts to show.
   */
  public void onActivated() {
  }

  /**
   * Called when the sheet starts to hide.
   */
  public void onCollapsed() {
  }

  @Override
  public void onSheetExpanded() {
    // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts while
    // the sheet is open.
    menuButtonFrame.setVisibility(View.INVISIBLE);
    onActivated();
  }

  @Override
  public void onSheetCollapsed() {
    menuButtonFrame.setVisibility(View.VISIBLE);
    onCollapsed();
  }

  /**
   * Left-handed mode mirrors the sheet and the button row, so the button and the items sit on the
   * left; the items are turned back so their labels read normally.
   */
  void setLeftHanded(boolean value) {
    leftHanded = value;
    applyLeftHanded();
  }

  private void applyLeftHanded() {
    if (menu == null) {
      return;
    }
    // A 180-degree turn about the Y axis mirrors a view horizontally.
    float rotation = leftHanded ? 180.0f : 0;
    menu.setRotationY(rotation);
    menuButtonFrame.setRotationY(rotation);
    // The button is turned again inside its mirrored frame, like the items below, so the two turns
    // cancel for its image while its position stays mirrored.
    menuButtonFrame.findViewById(R.id.menuButton).setRotationY(rotation);
    for (int id : MENU_ITEMS) {
      menu.findViewById(id).setRotationY(rotation);
    }
  }

  /**
   * A listener of its own, as subclasses (MenuWithCommunicationTubePanel) take onClick for their panel.
   */
  private void onItemClick(View v) {
    int id = v.getId();
    // The sheet collapses before dispatch, so it closes even when the listener handles the item or
    // another screen opens.
    collapse();
    if (itemSelectedListener != null && itemSelectedListener.onMenuItemSelected(id)) {
      return;
    }
    if (id == R.id.menuScores) {
      showScores();
    } else if (id == R.id.menuSettings) {
      Utils.safeStartActivityWrapper(() -> context.startActivity(new Intent(context, SettingsActivityV2.class)));
    } else if (id == R.id.menuHelp) {
      // Cast to Activity, so a non-Activity context makes the help item throw.
      Browser.showHelp((Activity) context);
    }
  }

  /**
   * Shows the scores table over the game; Back (or Reset) pops it.
   */
  void showScores() {
    ((Activity) context).getFragmentManager().beginTransaction()
        .add(android.R.id.content, new HighScoreTableFragment())
        .addToBackStack(null)
        .commit();
  }
}
