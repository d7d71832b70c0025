/*
 * Builds AlertDialogs that follow the app's runtime color scheme. Every constructor passes its
 * theme through resolveDialogTheme, which switches to a wide variant when a large font scale meets
 * a small screen, and one constructor adds a "don't show" button that records a preference.
 * create() installs a custom window background and, once the dialog is shown, recolors its buttons
 * and text by walking the view tree. Styling and show failures are reported as non-fatal: show()
 * returns null instead of throwing.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.DialogTitle;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.quameto.android.solitaire.strategy.R;

class MyAlertDialogBuilder extends AlertDialog.Builder {

  MyAlertDialogBuilder(Context context, boolean isErrorDialog) {
    super(context, resolveDialogTheme(context, isErrorDialog ? R.style.SolitaireErrorAlert : R.style.SolitaireDialogTheme));
  }

  MyAlertDialogBuilder(Context context, int theme) {
    super(context, resolveDialogTheme(context, theme));
  }

  MyAlertDialogBuilder(Context context) {
    super(context, resolveDialogTheme(context, R.style.SolitaireDialogTheme));
  }

  MyAlertDialogBuilder(Context context, String dontShowAgainKey) {
    super(context, resolveDialogTheme(context, R.style.SolitaireDialogTheme));
    // A null key adds no button. Otherwise, tapping the button stores true under that key in the
    // app preferences.
    if (dontShowAgainKey != null) {
      setNeutralButton(R.string.dont_show, (dialog, which) -> CardGameApplication.getAppPrefsEditor().putBoolean(dontShowAgainKey, true).apply());
    }
  }

  // Large font scale on a small screen switches to the wide variant of the theme
  static int resolveDialogTheme(Context context, int themeId) {
    Resources r = context.getResources();
    Configuration cf = r.getConfiguration();
    // Normal font scales keep the requested theme and skip the screen check.
    if (cf.fontScale < 1.3f) {
      return themeId;
    }
    int w = r.getDisplayMetrics().widthPixels;
    int h = r.getDisplayMetrics().heightPixels;
    float dpi = r.getDisplayMetrics().densityDpi;
    // sw and sh are in inches. diagonal is their squared sum, with no square root taken. For
    // example, 1080x1920 at 480 dpi gives 2.25 and 4, so 5.06 + 16 = 21.06, which is below the
    // threshold and selects the wide theme.
    float sw = w / dpi;
    float sh = h / dpi;
    float diagonal = sw * sw + sh * sh;
    if (diagonal >= 47.88) {
      return themeId;
    }
    // Only these two themes have wide variants, and any other theme is returned unchanged.
    if (themeId == R.style.SolitaireDialogTheme) {
      return R.style.SolitaireDialogThemeWide;
    }
    if (themeId == R.style.SolitaireErrorAlert) {
      return R.style.SolitaireErrorAlertWide;
    }
    return themeId;
  }

  /**
   * If the window cannot be styled, the dialog is still returned with its default background.
   */
  private AlertDialog applyChanges(AlertDialog dialog) {
    try {
      //customize window background
      dialog.getWindow().setBackgroundDrawable(new MyAlertDialogBuilder.DialogBackgroundDrawable(dialog.getContext()));
    } catch (Throwable t) {
      AdWhirlUtil.NonFatalError.collectReport("unable to customize AlertDialog", t);
    }
    return dialog;
  }

  @Override
  public AlertDialog create() {
    AlertDialog dialog = super.create();
    if (dialog == null) {
      return null;
    }
    if (dialog.getContext() == null) {
      return dialog;
    }
    final int[] buttonIds = new int[]{AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
    // AlertDialog buttons exist only once the dialog is shown, so the coloring runs in the show
    // listener.
    dialog.setOnShowListener(dialogInterface -> {
      try {
        for (int i = 0; i < buttonIds.length; i++) {
          TextView button = dialog.getButton(buttonIds[i]);
          if (button != null) {
            button.setTextColor(RuntimeColoring.runtimeColoring.colorAccent);
          }
        }
        colorizeTexts((ViewGroup) dialog.getWindow().getDecorView());
      } catch (Throwable t) {
        AdWhirlUtil.NonFatalError.collectReport("Dialog customization failed", t);
      }
    });
    return applyChanges(dialog);
  }

  /**
   * Depth-first walk that skips MaterialButtons. At each level, a DialogTitle stops the scan after
   * being colored and the first plain TextView ends that level, so later siblings stay uncolored.
   * TextInputLayouts are recolored and then searched further.
   */
  private void colorizeTexts(ViewGroup viewGroup) {
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View child = viewGroup.getChildAt(i);
      if (child instanceof MaterialButton) {
        continue;
      }
      if (child instanceof DialogTitle) {
        ((DialogTitle) child).setTextColor(RuntimeColoring.runtimeColoring.colorTextTitle);
        break;
      } else if (child instanceof TextView) {
        ((TextView) child).setTextColor(RuntimeColoring.runtimeColoring.colorText);
        ((TextView) child).setLinkTextColor(RuntimeColoring.runtimeColoring.colorAccent);
        return;
      } else if (child instanceof TextInputLayout) {
        ((TextInputLayout)child).setBoxStrokeColor(RuntimeColoring.runtimeColoring.colorText);
        ((TextInputLayout)child).setHintTextColor(ColorStateList.valueOf(RuntimeColoring.runtimeColoring.colorText));
      }
      // Children that are not ViewGroups fail the cast, and that failure is how the walk reaches
      // its leaves.
      try {
        colorizeTexts((ViewGroup) child);
      } catch (ClassCastException ignored) {
      }
    }
  }

  @Override
  public AlertDialog show() {
    // Callers must handle a null dialog when showing fails.
    try {
      return super.show();
    } catch (Throwable t) {
      AdWhirlUtil.NonFatalError.collectReport("AlertDialog show failed", t);
      return null;
    }
  }

  /**
   * Dialog window background: it uses a gradient only when the start and end colors differ and
   * otherwise a solid start color, is fully opaque, has no aligned sides, and passes 30dp in
   * pixels as the last contour value.
   */
  public static class DialogBackgroundDrawable extends ShapedBackgroundDrawable {
    DialogBackgroundDrawable(Context context) {
      super();
      RuntimeColoring runtimeColoring = RuntimeColoring.runtimeColoring;
      setGradient(runtimeColoring.dialogPanelGradientStart == runtimeColoring.dialogPanelGradientEnd ? null : new int[]{
              runtimeColoring.dialogPanelGradientStart, runtimeColoring.dialogPanelGradientEnd});
      setColors(runtimeColoring.dialogPanelGradientStart, null, null, null);
      setNormalizedOpacity(1.f);
      setAlignedSides(false, false, false, false);
      setContours(0, 0, Utils.dpToPx(context, 30));
    }
  }

}
