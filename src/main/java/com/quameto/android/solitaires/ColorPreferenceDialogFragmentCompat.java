/*
 * Shows a color picker inside a preference dialog and writes the picked color back to the
 * ColorPreference it was opened for. newInstance records the reset color and the preference key.
 * onBindDialogView builds the picker from the stored color and wires the layout's own ok and reset
 * buttons. saveColor is the one path that stores a value, because the framework's default buttons
 * are removed and the close callback does nothing.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragment;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.material.button.MaterialButton;
import com.quameto.android.solitaire.strategy.R;

public class ColorPreferenceDialogFragmentCompat extends PreferenceDialogFragment
{
    /**
     * Static, so it holds the reset color from the most recent newInstance call and is shared by
     * every instance of this fragment.
     */
    private static int defColor;
    private ColorPickerView mColorPicker;

    public static ColorPreferenceDialogFragmentCompat newInstance(String key, int resetColor)
    {
        defColor = resetColor;
        ColorPreferenceDialogFragmentCompat fragment = new ColorPreferenceDialogFragmentCompat();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // A failure while setting the custom background is only reported; the dialog from super is
        // returned either way.
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        try {
            dlg.getWindow().setBackgroundDrawable(new MyAlertDialogBuilder.DialogBackgroundDrawable(dlg.getContext()));
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("unexpected PreferencDialog failure", e);
        }
        return dlg;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        DialogPreference preference = getPreference();

        // Falls back to 0 when the bound preference is not a ColorPreference.
        int color = 0;
        if (preference instanceof ColorPreference) {
            color = ((ColorPreference)preference).getColor();
        }

        mColorPicker = new ColorPickerView(view, color);
        FrameLayout preview_frame = view.findViewById(R.id.ring);
        preview_frame.addView(mColorPicker);
        // Preload the initial color
        mColorPicker.resolveColor();

        // This is the "ok" button: it saves the picked color and closes the
        // dialog.
        MaterialButton okButton = view.findViewById(R.id.ok);
        MaterialButton resetButton = view.findViewById(R.id.reset);

        okButton.setOnClickListener(v -> {
            saveColor();
            dismiss();
        });
        // Reset moves the picker to defColor, repaints the center preview with it and saves at
        // once, but unlike ok it leaves the dialog open.
        resetButton.setOnClickListener(v -> {
            mColorPicker.mInitialColor = defColor;
            mColorPicker.resolveColor();
            mColorPicker.currentColor = defColor;
            mColorPicker.mCenterPaint.setColor(mColorPicker.currentColor);
            mColorPicker.invalidate();
            saveColor();
        });
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        // Remove the default buttons by setting them to null before the dialog is shown
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
    }

    /**
     * The change listener can veto the value: setColor runs only when callChangeListener returns
     * true. Nothing happens for a preference of another type.
     */
    private void saveColor() {
        DialogPreference preference = getPreference();
        if (preference instanceof ColorPreference) {
            ColorPreference colorPreference = (ColorPreference)preference;
            if (colorPreference.callChangeListener(mColorPicker.currentColor)) {
                colorPreference.setColor(mColorPicker.currentColor);
            }
        }
    }
}
