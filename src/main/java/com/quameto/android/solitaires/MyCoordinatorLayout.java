/*
 * Root layout of the game screen. It holds back drawing of its children while asynchronous GUI
 * updates are outstanding, and it manages the window background. Workers call startGuiUpdate
 * before they start and finishGuiUpdate when they are done; the last finish invalidates the whole
 * view tree on the main loop. updateBackground either sets a plain color or starts a thread. That
 * thread decodes a cached image for the current orientation, or fits the bundled default and
 * caches it, then passes the bitmap to finishGuiUpdate.
 */
package com.quameto.android.solitaires;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.solitaire.strategy.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MyCoordinatorLayout extends CoordinatorLayout {
    private static final CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
    /**
     * Static, so this one overlay is layered into every background the class sets, and its alpha
     * governs all of them at once.
     */
    public static Drawable glassOverlay = new ColorDrawable(0xa6000000);
    private final AtomicInteger pendingGuiUpdates = new AtomicInteger(0);
    private final Context context;
    final Rect outRect = new Rect();
    private LayerDrawable savedTableBackground;
    private int backgroundColor, imageW, imageH;
    
    public MyCoordinatorLayout(Context context) {
        this(context, null, 0);
    }
    
    public MyCoordinatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public MyCoordinatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        glassOverlay.setAlpha(0);
        this.context = context;
        // Skips this view's own onDraw; children are still drawn through dispatchDraw.
        setWillNotDraw(true);
        setWillNotCacheDrawing(true);
        this.setDrawingCacheEnabled(false);
    }
    
    public boolean isGuiUpdatePending() {
        return pendingGuiUpdates.get() > 0;
    }
    
    public void startGuiUpdate() {
        pendingGuiUpdates.incrementAndGet();
    }
    
    public void finishGuiUpdate() {
        finishGuiUpdate(null);
    }
    
    /**
     * Finishes preceding GUI update that was started on some asynchronous thread.
     * Checks whether there are other updates running, and refreshes views recursively when no updates are left.
     *
     * @param background Optional background bitmap.
     */
    public void finishGuiUpdate(final Bitmap background) {
        // Each call pairs with one startGuiUpdate. A count below zero is reported and schedules no
        // invalidation.
        final int remainingGuiUpdates = pendingGuiUpdates.decrementAndGet();
        AdWhirlUtil.NonFatalError.checkAndReportIf(remainingGuiUpdates < 0, "GUI update counter underflow");
        // A background is applied as soon as it arrives, even while other updates are pending. The
        // full redraw waits for zero. Both run on the main loop because view and window changes
        // need the UI thread.
        if (remainingGuiUpdates == 0 || background != null) {
            DeviceInfoUtils.executeOnMainLoop(() -> {
                if (background != null) {
                    setTableBackground(new BitmapDrawable(background));
                }
                if (remainingGuiUpdates == 0) {
                    invalidateRecursive(MyCoordinatorLayout.this);
                }
            });
        }
    }
    
    public void invalidateRecursive(ViewGroup viewGroup) {
        // Children are invalidated from the last added to the first.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                invalidateRecursive((ViewGroup) child);
            } else {
                child.invalidate();
            }
        }
        viewGroup.invalidate();
    }
    
    public void updateBackground() {
        final boolean powSave = prefs.getBoolean("powSave", false);
        // Power saving overrides the image setting. With an image behind, the color is black; only
        // the plain-color branch uses the stored color, which defaults to rgb(0, 0x70, 0).
        final boolean imageBackground = !powSave && prefs.getBoolean("backgroundOn", true);
        backgroundColor = (powSave || imageBackground) ? Color.BLACK : prefs.getInt("strategybackGroundColor", Color.rgb(0, 0x70, 0));
        if (imageBackground) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Sizes are captured before the worker starts. Its finishGuiUpdate call balances the
            // startGuiUpdate below.
            imageW = metrics.widthPixels;
            imageH = metrics.heightPixels;
            startGuiUpdate();
            new Thread(this::updateBackgroundAsync, "Solitaire.UpdateBackgroundAsync").start();
        } else {
            setTableBackground(new ColorDrawable(backgroundColor));
        }
    }
    
    private void updateBackgroundAsync() {
        final String customBackgroundFileName = getCustomBackgroundFileName(imageH > imageW);
        boolean saveBackgroundBitmap = false;
        Bitmap backgroundBitmap = null;
        if (context.getFileStreamPath(customBackgroundFileName).exists()) {
            backgroundBitmap = MyBitmap.decodeScaledFile(customBackgroundFileName, imageW, imageH);
        } else {
            // With no cache yet, the fitted default is written as this orientation's cache.
            saveBackgroundBitmap = true;
        }
        // A cached file that decodes to null is replaced by the default but is not rewritten,
        // because the save flag stays false.
        if (backgroundBitmap == null) {
            backgroundBitmap = fitDefaultBitmap(imageW, imageH);
        }
        // Called even when no bitmap was made, which keeps the count balanced. The slower JPEG
        // write comes after, so it does not delay display.
        finishGuiUpdate(backgroundBitmap);
        if (backgroundBitmap != null && saveBackgroundBitmap) {
            try (FileOutputStream outputStream = context.openFileOutput(customBackgroundFileName, Context.MODE_PRIVATE)) {
                backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            } catch (Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport("Unable to save background bitmap cache", e);
            }
        }
        /* Init coloring only if uninitialized. */
        if (backgroundBitmap != null) {
            RuntimeColoring rtc = RuntimeColoring.runtimeColoring;
            // A color is taken from the background only when none is set yet and adaptive colors
            // are on.
            if (!rtc.isDominantColorDefined() && rtc.isAdaptiveColorsEnabled()) {
                rtc.saveBaseColorFromBitmap(backgroundBitmap, true);
            }
        }
    }
    
    public static String getCustomBackgroundFileName(boolean isPortrait) {
        return isPortrait ? "VcustomBackground.jpg" : "customBackground.jpg";
    }
    
    /**
     * Returns the image cropped and scaled to cover the view, or null if decoding fails before the
     * resize. Example: a 1080x1920 view and a 2000x1500 image. The view is narrower, so heights
     * are matched: prefScale 0.78 keeps sample size 1, and scale 1.28 keeps the centered 843x1500
     * strip, scaled to about 1079x1920.
     */
    private Bitmap fitDefaultBitmap(float viewW, float viewH) {
        Bitmap backgroundBitmap = null;
        try {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(this.getResources(), R.drawable.background, decodeOptions);
            int imageW = decodeOptions.outWidth;
            int imageH = decodeOptions.outHeight;
            float prefScale;
            /* If the image is larger than the view,
             * sample size can be increased to save memory. */
            if (viewW / viewH < imageW / (float) imageH) {
                prefScale = imageH / viewH;
            } else {
                prefScale = imageW / viewW;
            }
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The largest of 8, 4 and 2 not above prefScale is chosen, so the decoded image stays
            // at least view-sized on the matched axis.
            decodeOptions.inSampleSize = (prefScale >= 8) ? 8 :
                    (prefScale >= 4) ? 4 :
                            (prefScale >= 2) ? 2 : 1;
            Bitmap decodedBitmap = MyBitmap.decodeResource(getResources(), R.drawable.background, decodeOptions);
            float scale;
            if (viewW / viewH < imageW / (float) imageH) {
                scale = viewH / decodedBitmap.getHeight();
            } else {
                scale = viewW / decodedBitmap.getWidth();
            }
            backgroundBitmap = MyBitmap.resizeBitmap(decodedBitmap, viewH, viewW, scale);
            RuntimeColoring.runtimeColoring.saveBaseColorFromBitmap(decodedBitmap, true);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Default background init failed", e);
        }
        return backgroundBitmap;
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are not drawn at all while any update is pending; the invalidation after the
        // last finishGuiUpdate draws them again.
        if (!isGuiUpdatePending()) {
            super.dispatchDraw(canvas);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes during layout and unchanged sizes are ignored, so listeners receive only real
        // changes.
        if (w != 0 && h != 0 && (w != oldw || h != oldh)) {
            // Call directly from UI thread
            broadcastScreenChanged(w, h);
        }
    }
    
    private void broadcastScreenChanged(int w, int h) {
        try {
            Intent intent = new Intent("com.quameto.solitaires.ScreenSize.changed");
            intent.putExtra("width", w);
            intent.putExtra("height", h);
            CardGameApplication.getLbm().sendBroadcast(intent);
        } catch (Throwable e) {
            // ignored
        }
    }

    public void setTableBackground(final Drawable drawable) {
        final Drawable window;
        if (drawable != null) {
            // Only layers built from a real drawable are saved, so hiding the background with null
            // leaves the layer for restoreTableBackground.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable, glassOverlay});
            window = layerDrawable;
            savedTableBackground = layerDrawable;
        } else {
            window = new ColorDrawable(Color.BLACK);
        }
        // Set on the hosting activity's window, so it lies behind every view.
        SolitaireStubActivity.getActivityForView(this).getWindow().setBackgroundDrawable(window);
    }

    void animateGlassOverlayVisible(boolean isVisible) {
        // Fades the shared overlay between alpha 0 and 255 over 800 ms; at 255 it shows its own
        // translucent black.
        ObjectAnimator fadeAnim = ObjectAnimator.ofPropertyValuesHolder(
                glassOverlay, PropertyValuesHolder.ofInt("alpha", isVisible ? 0 : 255, isVisible ? 255 : 0));
        fadeAnim.setDuration(800);
        fadeAnim.start();
    }

    public Drawable getTableBackground() {
        return savedTableBackground;
    }

    public void hideTableBackground() {
        setTableBackground(null);
    }

    public void restoreTableBackground() {
        // The saved layer already holds the glass overlay: its table image is wrapped anew.
        setTableBackground(savedTableBackground == null ? null : savedTableBackground.getDrawable(0));
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        // No children are exposed for accessibility.
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Adds no text to accessibility events.
        return false;
    }
}
