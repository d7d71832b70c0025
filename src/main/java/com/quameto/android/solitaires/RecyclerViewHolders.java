/*
 * Holds the views of one card_view_list item, each looked up once in the constructor. A tap on the
 * whole item goes to the adapter's onItemSelected, and a tap on the credits text goes to
 * onItemLinkSelected. Both pass the holder's binding position at the moment of the click.
 */
package com.quameto.android.solitaires;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.quameto.android.solitaire.strategy.R;

public class RecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{
    private final RecyclerViewAdapter listener;
    public final TextView name;
    public final ImageView image;
    public final TextView credits;
    public final ImageView markImage;
    public final LinearLayoutCompat creditsLayout;
    public final CircularProgressIndicator processingProgress;
    CardView containerView;

    public RecyclerViewHolders(View itemView, RecyclerViewAdapter listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
        image = itemView.findViewById(R.id.image);
        name = itemView.findViewById(R.id.name);
        credits = itemView.findViewById(R.id.credits);
        creditsLayout = itemView.findViewById(R.id.creditsLayout);
        // The position is read when the click happens, not when the holder is built, so it follows
        // rebinding.
        credits.setOnClickListener(v -> listener.onItemLinkSelected(getBindingAdapterPosition()));
        markImage = itemView.findViewById(R.id.mark);
        processingProgress = itemView.findViewById(R.id.wait);
        // The inflated layout's root must be a CardView; otherwise this cast throws
        // ClassCastException.
        containerView = (CardView) itemView;

    }
    @Override
    public void onClick(View view) {
        listener.onItemSelected(getBindingAdapterPosition());
    }
}
