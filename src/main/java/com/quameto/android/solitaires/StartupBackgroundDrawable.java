/*
 * Fills its bounds with a vertical gradient from colorPrimary at the top to colorPrimaryDarker at
 * the bottom. The shader is built only in onBoundsChange, from the colours RuntimeColoring holds
 * at that moment. A later colour change therefore appears only after the next bounds change.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Window background of the main menu on old devices: a vertical gradient of the primary colours.
 */
public class StartupBackgroundDrawable extends Drawable {
    private final Paint paint = new Paint();

    @Override
    protected void onBoundsChange(Rect bounds) {
        RuntimeColoring colors = RuntimeColoring.runtimeColoring;
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                colors.colorPrimary, colors.colorPrimaryDarker, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
