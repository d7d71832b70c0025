/*
 * Keeps an int colour in the preference store. onGetDefaultValue captures the XML default,
 * onSetInitialValue loads the persisted colour and falls back to that default, and setColor stores
 * a new pick and notifies listeners.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import com.quameto.android.solitaire.strategy.R;

/**
 * An int colour preference edited in ColorPreferenceDialogFragmentCompat (shown by
 * SettingsFragment.onDisplayPreferenceDialog); the XML default value is the colour that the
 * dialog's reset button restores.
 */
public class ColorPreference extends DialogPreference {
    private int mColor;
    private int mDefaultColor;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.color_preference_dialog);
    }

    @Override
    protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        // Runs while the XML attributes are parsed, before onSetInitialValue; a missing value
        // reads as 0.
        mDefaultColor = a.getInteger(index, 0);
        return mDefaultColor;
    }

    /**
     * Only reads the stored colour: the key may still be an "__all" key that SettingsFragment
     * renames, so nothing is written before the user picks a colour.
     */
    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        // defaultValue is what onGetDefaultValue returned; when it is not an Integer, for example
        // null, the captured mDefaultColor is used instead.
        int fallback = (defaultValue instanceof Integer) ? (Integer) defaultValue : mDefaultColor;
        mColor = getPersistedInt(fallback);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        // persistInt writes only when the preference persists, and notifyChanged makes the
        // preference views redraw.
        persistInt(color);
        notifyChanged();
    }

    public int getDefaultValue() {
        return mDefaultColor;
    }
}
