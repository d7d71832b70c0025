/*
 * Shows a three-column grid of background previews and saves the one the user taps. onCreate works
 * out a cell size from the screen metrics and builds one preview bitmap per choice. The adapter
 * reports each tap to onItemSelected, which writes the preferences, recomputes the colour theme,
 * marks the app as modified and closes the screen. The order of the preview list is what ties a
 * tap position to a stored value.
 */
package com.quameto.android.solitaires;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Table background picker: the built-in picture first, then plain colours. The choice is stored in
 * the prefs that MyCoordinatorLayout.updateBackground reads ("backgroundOn" and
 * "strategybackGroundColor").
 */
public class RecyclerBackgroundsGrid extends SolitaireStubActivity implements RecyclerViewAdapter.OnItemSelected {
    /** Plain table colours; the first is MyCoordinatorLayout's default green. */
    static final int[] BACKGROUND_COLORS = {0xFF007000, 0xFF0D47A1, 0xFF4E342E, 0xFF37474F, 0xFF6A1B9A, 0xFF000000};
    private static final int COLUMNS = 3;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        lifecycleBlockFor("onCreate", () -> {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.recycler_grid);
            Toolbar toolbar = findViewById(R.id.solitaireToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            // previews keep the screen's proportions, three to a row
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Example: a 1080 × 1920 screen gives 1080 / 3 - 40 = 320 px wide and 320 * 1920 /
            // 1080 = 568 px high, using integer division. The Math.max calls keep both sizes and
            // the divisor at 1 or more.
            int itemWidth = Math.max(1, metrics.widthPixels / COLUMNS - 40);
            int itemHeight = Math.max(1, itemWidth * metrics.heightPixels / Math.max(1, metrics.widthPixels));

            RecyclerView rView = findViewById(R.id.recycler_view);
            rView.setHasFixedSize(true);
            rView.setLayoutManager(new GridLayoutManager(this, COLUMNS));
            rView.setAdapter(new RecyclerViewAdapter(getAllItemList(itemWidth, itemHeight), this));
        });
    }

    private List<RecyclerItemObject> getAllItemList(int width, int height) {
        List<RecyclerItemObject> items = new ArrayList<>(BACKGROUND_COLORS.length + 1);
        // The picture must stay first, because onItemSelected treats position 0 as the picture and
        // shifts every other position down by one.
        items.add(new RecyclerItemObject(createPicturePreview(width, height)));
        for (int color : BACKGROUND_COLORS) {
            // Each colour gets its own bitmap of the cell size. At 320 × 568 with 4 bytes per
            // ARGB_8888 pixel, each one takes about 727 KB, and seven are built.
            Bitmap bitmap = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            items.add(new RecyclerItemObject(bitmap));
        }
        return items;
    }

    private Bitmap createPicturePreview(int width, int height) {
        Bitmap preview = MyBitmap.decodeScaledResource(R.drawable.background, width, height);
        if (preview != null)
            return preview;
        // not a bitmap resource: draw the drawable itself
        preview = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.background);
        // A null drawable leaves the fallback bitmap blank, so a preview is always returned for
        // the first cell.
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(preview));
        }
        return preview;
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), change nothing.
        if (position < 0)
            return;
        // Both branches finish with apply, which updates the in-memory preferences at once and
        // writes them to disk later.
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        if (position == 0) {
            Utils.logAppItemSelected("Background selected", "picture");
            editor.putBoolean("backgroundOn", true);
            // the adaptive colours are taken again from the picture when the table shows it
            editor.remove("adaptiveColorBase");
            // Both custom background file names are removed, one for each value of the flag, so no
            // custom file is left behind for either.
            Utils.deleteSilently(MyCoordinatorLayout.getCustomBackgroundFileName(true));
            Utils.deleteSilently(MyCoordinatorLayout.getCustomBackgroundFileName(false));
            editor.apply();
        } else {
            // Position p maps to BACKGROUND_COLORS[p - 1]: position 1 is the first colour and
            // position 6 the last.
            int color = BACKGROUND_COLORS[position - 1];
            // The alpha byte is masked off for the log, so 0xFF0D47A1 is logged as #0D47A1.
            Utils.logAppItemSelected("Background selected", String.format("#%06X", color & 0xFFFFFF));
            editor.putBoolean("backgroundOn", false);
            editor.putInt("strategybackGroundColor", color);
            // the adaptive colours follow the plain table colour
            editor.putInt("adaptiveColorBase", color);
            editor.apply();
        }
        Utils.applyNewColorTheme();
        // 64: settings changed, the game shows the new background when it resumes
        CardGameApplication.setModifiedState(64);
        finish();
    }

    @Override
    public void onItemLinkSelected(int position) {
    }
}
