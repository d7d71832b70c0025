/*
 * Binds rows of the cardset picker. Each row shows a preview, a name, and a selection state taken
 * from the selected cardset in CardsParameters and the pending index in CardsetProvider. Rows 0
 * and 5 show the item's local bitmap, and other rows load a remote preview with Picasso behind a
 * progress indicator. Item id and view type both equal the position, so RecyclerView never reuses
 * one row's holder for another position.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.quameto.android.solitaire.strategy.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

class CardsetsViewAdapter extends RecyclerViewAdapter {
	final int backColorDeselected = ActivityX.getColorCompat(R.color.cardBackgroundColor);
	final int backColorSelected = ActivityX.getColorCompat(R.color.colorPrimaryDark);

	CardsetsViewAdapter(List<RecyclerItemObject> itemList, OnItemSelected onItemSelected) {
		super(itemList, onItemSelected);
	}

	@Override
	public void onBindViewHolder(RecyclerViewHolders holder, int position) {
		CardsParameters parameters = CardsParameters.cardsParameters;
		int selectedCardset = parameters.getSelectedCardset();
		int requestedCardset = CardsetProvider.getRequestedCardsetIndex();

		holder.image.setAdjustViewBounds(true);
		Bitmap bitmap = itemList.get(position).getImage();

		// Positions are treated as cardset indexes, and 0 and 5 are the cardsets that
		// updateCurrentCardset generates locally.
		if (position == 0 || position == 5) {
			holder.image.setImageBitmap(bitmap);
		} else {
			// downloadable cardsets show a remote preview
			holder.processingProgress.setVisibility(View.VISIBLE);

			// For example, a 100x150 card loads the type's base URL plus "preview100x150.png".
			// Both the image and the error drawable are sized three cards wide and one card high.
			Picasso
				.get()
				.load(D.cardsetURLForType[position]
					+ "preview" + parameters.getCardWidth() + "x" + parameters.getCardHeight() + ".png")
				.error(drawErrorDrawable(parameters.getCardWidth() * 3, parameters.getCardHeight()))
				.resize(parameters.getCardWidth() * 3, parameters.getCardHeight())
				.into(holder.image, new Callback() {
					@Override
					public void onSuccess() {
						holder.processingProgress.setVisibility(View.GONE);
					}
					@Override
					public void onError(Exception e) {
						holder.processingProgress.setVisibility(View.GONE);
					}
				});
		}
		holder.name.setText(itemList.get(position).getName());

		// The mark and highlight appear only once listFull is set.
		if (listFull) {
			// While a request is pending, only the requested row shows progress, and no row gets
			// the mark. The selected row is marked and highlighted only when the requested index
			// is -1.
			if (position == requestedCardset && selectedCardset != requestedCardset // requested cardset is still loading
				&& requestedCardset > -1) {
				holder.processingProgress.setVisibility(View.VISIBLE);
				holder.markImage.setVisibility(View.GONE);
				holder.containerView.setCardBackgroundColor(backColorDeselected);
			} else if (position == selectedCardset
				&& requestedCardset == -1) { // nothing pending
				holder.processingProgress.setVisibility(View.GONE);
				holder.markImage.setVisibility(View.VISIBLE);
				{ // start mark animation
					Drawable image = holder.markImage.getDrawable();
					if (image instanceof Animatable)
						((Animatable) image).start();
				}
				holder.containerView.setCardBackgroundColor(backColorSelected);
			} else {
				holder.markImage.setVisibility(View.GONE);
				holder.containerView.setCardBackgroundColor(backColorDeselected);
			}
		} else {
			holder.markImage.setVisibility(View.GONE);
			holder.containerView.setCardBackgroundColor(backColorDeselected);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}
}
