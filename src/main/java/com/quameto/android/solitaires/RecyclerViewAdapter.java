/*
 * Base RecyclerView adapter that shows one image per item and forwards holder clicks to an
 * OnItemSelected listener. onBindViewHolder puts each item's bitmap into the holder's image view.
 * Holders call back into onItemSelected and onItemLinkSelected, which pass the position straight
 * on to the listener. listFull is a flag the owning screen sets, and drawErrorDrawable builds a
 * red close icon of a given size.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.strategy.R;

import java.util.List;

class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolders> {
    /**
     * Kept by reference, so changes the owner makes to this list show up after the next notify
     * call.
     */
    final List<RecyclerItemObject> itemList;
    /**
     * Starts false and changes only through setListFull.
     */
    boolean listFull = false;
    private final OnItemSelected listener;

    RecyclerViewAdapter(List<RecyclerItemObject> list, OnItemSelected listener) {
        this.itemList = list;
        this.listener = listener;
    }

    public void onItemLinkSelected(int pos){
        listener.onItemLinkSelected(pos);
    }

    void onItemSelected(int pos){
        listener.onItemSelected(pos);
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout root's XML layout params are not applied;
        // the lint warning about this is suppressed.
        @SuppressLint("InflateParams") View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_list, null);
        return new RecyclerViewHolders(layoutView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, int position) {
        // Only the image is bound here; the holder's other views are left as they are.
        holder.image.setImageBitmap(itemList.get(position).getImage());
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    public void setListFull(boolean state) {
        listFull = state;
    }

    /**
     * Draws the ic_close drawable centred at half scale into a blank bitmap, then redraws it
     * through a red color filter.
     */
    public Drawable drawErrorDrawable(int width,int height) {
        Context context = CardGameApplication.getAppContext();
        Bitmap bitmapImage = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        MyBitmap.drawDrawableToBitmapCenter(context, R.drawable.ic_close, bitmapImage, 0.5f);

        // create a Bitmap the same size as the one to be altered
        Paint colorMask = new Paint();
        // SRC_IN with red keeps each pixel's alpha but replaces its color with red, so the icon
        // becomes a red silhouette and transparent areas stay transparent.
        colorMask.setColorFilter(new PorterDuffColorFilter(android.graphics.Color.RED, PorterDuff.Mode.SRC_IN));
        Bitmap tintedBitmap = Bitmap.createBitmap(bitmapImage.getWidth(), bitmapImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tintedBitmap);
        canvas.drawBitmap(bitmapImage, 0, 0, colorMask);

        return new BitmapDrawable(context.getResources(), tintedBitmap);
    }
    /**
     * Positions passed to these callbacks come from getBindingAdapterPosition and may be
     * NO_POSITION.
     */
    interface OnItemSelected {
        void onItemSelected(int position);
        public void onItemLinkSelected(int position);
    }
}
