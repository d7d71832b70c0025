/*
 * Shows the available card-back pictures in a scrolling grid and saves the one the user picks.
 * onCreate fills the grid with placeholder items that share one progress bitmap, scrolls to the
 * current back, and starts a worker thread. That thread replaces each placeholder with its rounded
 * picture and asks the UI thread to refresh the adapter after each one. Picking an item clears the
 * cached backs and the custom-back file, stores the new index and closes the screen.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.strategy.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerCardBacks extends SolitaireStubActivity implements RecyclerViewAdapter.OnItemSelected {
    private RecyclerView containerView;
    private int itemWidth;
    private int itemHeight;

    /**
     * The toolbar's up arrow behaves like Back, and returning true marks the navigation as
     * handled.
     */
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
            containerView = findViewById(R.id.recycler_view);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            CardsParameters cardsParameters = CardsParameters.cardsParameters;
            itemWidth = cardsParameters.getCardWidth();
            // Items take the game's card size. The grid gets decks-area width / 1.4 / item width
            // columns, truncated; for example, 1080 / 1.4 / 120 ≈ 6.4 gives 6 columns.
            itemHeight = cardsParameters.getCardHeight();
            //noinspection ConstantConditions
            GridLayoutManager layout = new GridLayoutManager(this, (int) (cardsParameters.getDecksAreaScreenWidth() / 1.4 / itemWidth));
            containerView.setHasFixedSize(true);
            containerView.setLayoutManager(layout);
            // Placeholders go in first, so the adapter and scroll position are set before any
            // picture has been rendered.
            List<RecyclerItemObject> data = getAllItemsPendingList();
            containerView.setAdapter(new RecyclerViewAdapter(data, this));
            layout.scrollToPosition(cardsParameters.getCardBackIndex());
            populateListAsync(data);
        });
    }

    /**
     * Renders back i into slot i on a named worker thread, one item at a time, and posts an
     * adapter refresh after each so that pictures appear as they finish.
     */
    private void populateListAsync(final List<RecyclerItemObject> data) {
        Thread t = new Thread(() -> {
            for (int i = 0; i < data.size(); i++) {
                data.set(i, new RecyclerItemObject(RoundedBitmap.roundedBitmap.getRoundedBack(i)));
                postAndNotifyAdapter(containerView);
            }
        }, "Solitaire.RecyclerBacksList");
        t.start();
    }

    private List<RecyclerItemObject> getAllItemsPendingList() {
        // Bitmap with a centered progress icon, shown for items that are still loading
        Bitmap[] progressWaitTemplate = new Bitmap[1];
        // One card-sized bitmap with the progress icon drawn centred at half scale, shared by
        // every placeholder.
        progressWaitTemplate[0] = MyBitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
        MyBitmap.drawDrawableToBitmapCenter(this, R.drawable.ic_progress_wait, progressWaitTemplate[0], 0.5f);


        // Eleven slots; populateListAsync later fetches backs 0 to 10 by position.
        List<RecyclerItemObject> data = new ArrayList<>(11);
        for ( int i = 0 ; i < 11 ; i++) {
            data.add(new RecyclerItemObject(progressWaitTemplate[0]));
        }

        return data;
    }

    /**
     * The position indexes both the analytics names and the stored back index. Cached backs and
     * the custom-back file are deleted before the new index is saved and the modified state is
     * flagged.
     */
    @Override
    public void onItemSelected(int position) {
        Utils.logAppItemSelected("Cards back picture", AnalyticsUtils.cardBacks.get(position));
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        cardsParameters.groupDeleteCachedBacks();
        Utils.deleteSilently(cardsParameters.customCardsBackFileName);
        cardsParameters.setCardBackIndex(position);
        CardGameApplication.setModifiedState(16);
        finish();
    }

    @Override
    public void onItemLinkSelected(int position) {

    }

    /**
     * RecyclerView does not allow notifyDataSetChanged while it is computing layout, so the posted
     * task re-queues itself until a run finds the view idle.
     */
    private void postAndNotifyAdapter(final RecyclerView recyclerView) {
        recyclerView.post(() -> {
            if(!recyclerView.isComputingLayout()) {
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                postAndNotifyAdapter(recyclerView);
            }
        });
    }
}
