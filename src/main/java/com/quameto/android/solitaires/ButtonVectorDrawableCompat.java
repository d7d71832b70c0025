/*
 * Button whose left, top, right and bottom compound drawables are set once at construction from
 * four entries of its styleable.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.quameto.android.solitaire.strategy.R;

/**
 * Button that reads its compound drawables from custom attributes.
 */
public class ButtonVectorDrawableCompat extends AppCompatButton {

    public ButtonVectorDrawableCompat(Context context, AttributeSet attrs) {
        // Passes the theme's buttonStyle as the default style so the usual button look still
        // applies.
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public ButtonVectorDrawableCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attributeSet) {
        // With no attribute set, no compound drawables are assigned.
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                    R.styleable.ButtonVectorDrawableCompat);

            // Left, top, right and bottom come from styleable indices 1, 3, 2 and 0, so reordering
            // the styleable's attributes moves drawables to other sides; an undefined attribute
            // leaves that side empty.
            setCompoundDrawablesWithIntrinsicBounds(
                    typedArray.getDrawable(1),
                    typedArray.getDrawable(3),
                    typedArray.getDrawable(2),
                    typedArray.getDrawable(0)
            );
            // The TypedArray must not be read after this recycle.
            typedArray.recycle();
        }
    }
}
