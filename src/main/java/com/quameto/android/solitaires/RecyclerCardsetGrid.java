/*
 * Shows a grid of cardset previews and lets the user pick one. onCreate fills the grid with six
 * placeholder items that share one blank bitmap, sizes the columns to the screen width and
 * attaches the adapter; fillList then renders real previews into positions 0 and 5. A tap scrolls
 * to the item, records it as the requested cardset in CardsetProvider and refreshes the grid. It
 * then asks CardsetProvider to update the current cardset, and the callback stores the choice,
 * clears the request and refreshes again. Every adapter refresh is posted and retried while the
 * RecyclerView is still computing layout.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerCardsetGrid extends SolitaireStubActivity implements RecyclerViewAdapter.OnItemSelected {
    /**
     * Created in onCreate; its span count is the number of preview columns.
     */
    GridLayoutManager layoutManager;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 yields a non-cancelable, indeterminate progress dialog with the downloading
        // message; any other id returns null, so no dialog is created.
        if (id == 0) {
            ProgressDialog progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.downloading));
            progDialog.setCancelable(false);
            progDialog.setIndeterminate(true);
            return progDialog;
        }
        return null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar Up arrow behave exactly like the Back key.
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

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // One grid item is three card widths wide, the same width as the preview bitmaps built
            // in createPreviewParametrized.
            int width = CardsParameters.cardsParameters.getCardWidth() * 3;
            List<RecyclerItemObject> allItems = getAllItemList();
            // The column count is the screen width divided by 1.1, divided by the item width, then
            // truncated. For example, a 1080 px screen with 100 px cards gives 1080 / 1.1 / 300 =
            // 3.27, so 3 columns.
            layoutManager = new GridLayoutManager(this, (int) (metrics.widthPixels / 1.1 / width));
            RecyclerView rView = findViewById(R.id.recycler_view);

            rView.setHasFixedSize(true);
            rView.setLayoutManager(layoutManager);

            RecyclerViewAdapter rcAdapter = new CardsetsViewAdapter(allItems, this);
            rView.setAdapter(rcAdapter);
            // Runs after the adapter is attached, because fillList reads the adapter back from the
            // RecyclerView.
            fillList(allItems);
        });
    }

    @Override
    public void onItemSelected(int cardsetIndex) {
        // getBindingAdapterPosition returns NO_POSITION when the tapped holder is no longer bound,
        // so such taps are dropped.
        if (cardsetIndex == RecyclerView.NO_POSITION) return;
        // AnalyticsUtils.cardsets is indexed by the same position as the grid.
        Utils.logAppItemSelected("Cardset", AnalyticsUtils.cardsets.get(cardsetIndex));
        RecyclerView rView = findViewById(R.id.recycler_view);
        // The scroll is posted so it starts on a later loop pass; SNAP_TO_START aligns the chosen
        // item with the top of the grid.
        rView.post(() -> {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(CardGameApplication.getAppContext()){
                @Override protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(cardsetIndex);
            rView.getLayoutManager().startSmoothScroll(smoothScroller);
        });

        // The requested index is recorded before this refresh and is reset to -1 in the callback
        // after the update finishes, whatever its outcome.
        CardsetProvider.setRequestedCardsetIndex(cardsetIndex);
        postAndNotifyAdapter(rView);
        CardsetProvider.updateCurrentCardset(this, resultCode -> {
            // Only result code -1 (the value of Activity.RESULT_OK) commits the new cardset. Any
            // other result leaves the selected cardset unchanged, but the request is still cleared
            // and the grid is still refreshed.
            if(resultCode == -1) {
                CardsParameters.cardsParameters.setSelectedCardset(cardsetIndex);
            }
            CardsetProvider.setRequestedCardsetIndex(-1);
            postAndNotifyAdapter(rView);
        });

    }

    /**
     * Builds six placeholder items that all reference one shared blank bitmap, three card widths
     * by one card height.
     */
    private List<RecyclerItemObject> getAllItemList() {
        CardsParameters cp = CardsParameters.cardsParameters;
        Bitmap emptyBitmap = MyBitmap.createBitmap(cp.getCardWidth() * 3, cp.getCardHeight(), Bitmap.Config.ARGB_8888);
        List<RecyclerItemObject> allItems = new ArrayList<>(6);
        for(int idx = 0; idx < 6; idx++) {
            allItems.add(new RecyclerItemObject(emptyBitmap));
        }
        return allItems;
    }

    private void fillList(List<RecyclerItemObject> allItems) {
        // Only positions 0 and 5 get a rendered preview here; positions 1 to 4 keep the blank
        // placeholder.
        allItems.set(0, new RecyclerItemObject(createPreview(0)));
        allItems.set(5, new RecyclerItemObject(createPreview(5)));
        RecyclerView rView = findViewById(R.id.recycler_view);
        RecyclerViewAdapter rcAdapter = (RecyclerViewAdapter) rView.getAdapter();
        // The list change becomes visible only when this posted block marks the adapter full and
        // calls notifyDataSetChanged.
        rView.post(() -> {
            rcAdapter.setListFull(true);
            rcAdapter.notifyDataSetChanged();
        });
    }

    /**
     * RecyclerView throws if it is notified while computing layout, so the block re-posts itself
     * until layout is done. There is no retry limit; each attempt waits one more message-loop
     * turn.
     */
    private void postAndNotifyAdapter(final RecyclerView view){
        view.post(() -> {
            if(!view.isComputingLayout()){
                view.getAdapter().notifyDataSetChanged();
            } else {
                postAndNotifyAdapter(view);
            }
        });
    }

    /**
     * Position 0 and position 5 each have their own drawable; every other position uses the
     * circular drawable.
     */
    private Bitmap createPreview(int pos) {

        // Every position uses the same cards (sheet rows 9, 11, 12 drawn into slots 1, 0, 2) from
        // a 4 x 13 sheet, as CardsetGenerator reads it; only the drawable changes.
        switch(pos) {
            case 0:
                return createPreviewParametrized(R.drawable.sourcecardset300x450,
                        new int[]{9, 11, 12},   //source cards line indexes
                        new int[]{1, 0, 2},   //indexes for the destination cards alignment
                        4,  //source cards x count
                        13);  //source cards y count
            case 5:
                return createPreviewParametrized(R.drawable.largecardset300x450,
                        new int[]{9, 11, 12},   //source cards line indexes
                        new int[]{1, 0, 2},   //indexes for the destination cards alignment
                        4,  //source cards x count
                        13);  //source cards y count
            default:
                return createPreviewParametrized(R.drawable.circular,
                        new int[]{9, 11, 12},  //source cards line indexes
                        new int[]{1, 0, 2},   //indexes for the destination cards alignment
                        4,  //source cards x count
                        13); //source cards y count
        }

    }

    /**
     * Builds a preview three cards wide: for each index i, the card at column columnIndexes[i], row
     * rowIndexes[i] of the sheet goes into slot i. rowIndexes and columnIndexes must be the same length,
     * and at most 3.
     */
    private Bitmap createPreviewParametrized(int cardsetResId,
                                             int[] rowIndexes,
                                             int[] columnIndexes,
                                             int sourceXCount,
                                             int sourceYCount) {

        // The whole sheet is decoded at sourceXCount × sourceYCount card sizes, so each sheet cell
        // is exactly one card. For example, 100×150 cards on a 4×13 sheet decode to 400×1950.
        CardsParameters cp = CardsParameters.cardsParameters;
        final int cardWidth = cp.getCardWidth();
        final int cardHeight = cp.getCardHeight();

        // original source cards bitmap
        Bitmap sourceAllCardsBitmap = MyBitmap.decodeScaledResource(cardsetResId,
                cardWidth * sourceXCount, cardHeight * sourceYCount);

        // stub bitmap for case of cards source decoding problem
        if (sourceAllCardsBitmap == null) {
            // On a decode failure, a non-fatal report is collected and the shared
            // MyBitmap.emptyBitmap is returned in place of a preview.
            AdWhirlUtil.NonFatalError.collectReport("unable to decode preview for cardset: " + cardsetResId);
            return MyBitmap.emptyBitmap;
        }

        // The preview is always three card slots wide; slots past rowIndexes.length stay
        // transparent.
        Bitmap previewBitmap = MyBitmap.createBitmap(cardWidth * 3, cardHeight, Bitmap.Config.ARGB_8888);
        Canvas previewCanvas = new Canvas(previewBitmap);
        // The border width depends on the card height; for example, a 450 px card gets 3 px.
        int borderWidth = RoundedBitmap.roundedBitmap.getBorderWidth(cardHeight);
        float cornerRadius = cp.getRoundingRadius();

        Rect rectPreview = new Rect();

        for(int index = 0; index < rowIndexes.length; index++)
            {

                // Slot i spans x from i·cardWidth to (i+1)·cardWidth; with 100 px cards, slot 1
                // covers 100 to 200.
                rectPreview.set(index * cardWidth, 0, (index + 1) * cardWidth, cardHeight);
                // The column index is passed as xIndex and the row index as yIndex. The border is
                // the opaque grey 0xFFC8C8C8, and the face is drawn untinted.
                RoundedBitmap.roundedBitmap.drawRoundBorderedBitmap(
                        previewCanvas,
                        rectPreview,
                        sourceAllCardsBitmap,
                        sourceXCount,
                        sourceYCount,
                        columnIndexes[index],
                        rowIndexes[index],
                        borderWidth,
                        cornerRadius,
                        0xFFC8C8C8,
                        false
                );
            }
        return previewBitmap;
    }

    /**
     * Taps on the credits link do nothing on this screen.
     */
    @Override
    public void onItemLinkSelected(int position) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies a fade transition whenever the activity pauses.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code triggers a grid refresh; all other results are passed to super
        // and otherwise ignored.
        if (requestCode == 15085)
        {
            RecyclerView rView = findViewById(R.id.recycler_view);
            postAndNotifyAdapter(rView);
        }
    }
}
