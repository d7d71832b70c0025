/*
 * Produces the bitmap sheets that hold every card face at the current card size, either by reading
 * sheets saved earlier to app-private files or by drawing rounded cards from a bundled source
 * image. updateCurrentCardset picks the requested cardset, or the selected one when none is
 * requested, and either starts a CardsetGenerator or hands off to DownloadFile. CardsetLoader and
 * CardsetGenerator both decode and draw on background threads, then post back through
 * executeOnMainLoop, where sheets are handed to a listener or CardsParameters, or else recycled.
 * The generator saves its sheets under the same getSavedSheetFileName names that the loader reads.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.quameto.android.solitaire.strategy.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import static com.adwhirl.util.DeviceInfoUtils.executeOnMainLoop;
import static com.quameto.android.solitaires.CardsParameters.getSavedSheetFileName;
import static com.quameto.android.solitaires.CardsParameters.getSheetColumnsCountForWidth;
import static com.quameto.android.solitaires.CardsParameters.getSheetsCountForWidth;
import static com.quameto.android.solitaires.CardsParameters.loadBuiltInCardset;
import static com.quameto.android.solitaires.CardsParameters.recycleSheets;
import static com.quameto.android.solitaires.MyBitmap.decodeFile;
import static com.quameto.android.solitaires.RoundedBitmap.roundedBitmap;

public class CardsetProvider {
	/**
	 * A value of -1 means no cardset is requested. updateCurrentCardset then falls back to the
	 * selected cardset, and CardsetsViewAdapter reads this value to mark a pending load.
	 */
	private static int requestedCardsetIndex = -1;

	interface OnCardsReadyListener {
		/**
		 * Returning true means the listener keeps the sheets. Returning false makes the loader
		 * recycle them.
		 */
		boolean onCardsReady(int cardWidth, int cardHeight, Bitmap[] sheets);
	}

	/**
	 * Loads previously saved cardset sheets on a background thread
	 * and reports the result on the main loop.
	 */
	static final class CardsetLoader {
		final int cardW;
		final int cardH;
		Bitmap[] sheets;

		/**
		 * The thread starts inside the constructor. On the main loop, the sheets are kept when
		 * loading succeeded and either no listener is set or the listener accepts them. In every
		 * other case they are recycled. The built-in fallback runs only when loading failed, not
		 * when the listener rejected the sheets.
		 */
		CardsetLoader(int cardWidth, int cardHeight,
			OnCardsReadyListener onCardsReadyListener, Runnable loadBuiltInCardset) {
			cardW = cardWidth;
			cardH = cardHeight;

			new Thread(() -> {
				// The number of sheets depends only on the card width. One sheet is read directly,
				// and several sheets are read in parallel.
				sheets = new Bitmap[getSheetsCountForWidth(cardW)];
				boolean result = sheets.length == 1
					? loadSingleSheet(0)
					: loadMultipleSheets();

				executeOnMainLoop(() -> {
					if (result && (onCardsReadyListener == null
						|| onCardsReadyListener.onCardsReady(cardW, cardH, sheets)))
						return;

					recycleSheets(sheets);

					if (!result && loadBuiltInCardset != null)
						loadBuiltInCardset.run();

				});
			}, "Solitaire.CardsetLoader").start();
		}

		/**
		 * Returns false when the file does not exist. For a two-column layout, only the top cardH
		 * * 14 / 2 pixels are decoded, which is evaluated left to right as cardH * 7. For example,
		 * cardH 150 gives 1050 rows. If region decoding throws or yields null, it falls back to
		 * decoding the whole file. Each call writes only its own slot of sheets, so parallel calls
		 * do not share a slot.
		 */
		private boolean loadSingleSheet(int sheetIndex) {
			Context context = CardGameApplication.getAppContext();
			String sheetFileName = getSavedSheetFileName(sheetIndex, cardW, cardH);

			if (context.getFileStreamPath(sheetFileName).exists()) {
				if (getSheetColumnsCountForWidth(cardW) == 2) {
					// decode only the region holding seven card rows
					try (FileInputStream fis = context.openFileInput(sheetFileName)) {
						BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(fis, false);
						Rect rect = new Rect(0, 0, regionDecoder.getWidth(), cardH * 14/2);
						sheets[sheetIndex] = regionDecoder.decodeRegion(rect, null);
					} catch (Throwable e) {
						NonFatalError.collectReport("regionDecoder failed", e);
					}
					if (sheets[sheetIndex] != null)
						return true;
				}

				sheets[sheetIndex] = decodeFile(context, sheetFileName);
			}

			return sheets[sheetIndex] != null;
		}

		private boolean loadMultipleSheets() {
			// One thread is started per sheet and every thread is joined before the results are
			// checked.
			Thread[] threads = new Thread[sheets.length];
			for (int index = 0; index < sheets.length; index++) {
				final int sheetIndex = index;
				(threads[index] = new Thread(() -> loadSingleSheet(sheetIndex), "Solitaire.LoadMultipleSheets." + index))
					.start();
			}
			for (int index = 0; index < sheets.length; index++) {
				try {
					threads[index].join();
				} catch (InterruptedException e) {
					// keep waiting for the remaining threads
				}
			}
			// A single missing sheet fails the whole set. The sheets already decoded stay in the
			// array for the caller to recycle.
			for (Bitmap bitmap : sheets) {
				if (bitmap == null)
					return false;
			}
			return true;
		}
	}

	/**
	 * onCompleteListener is passed only to the generator path. The download path reports back
	 * through startForResult instead.
	 */
	public static void updateCurrentCardset(Activity parentContext, OnCompleteListener onCompleteListener) {
		CardGameApplication.setModifiedState(2);

		int cardset = getRequestedCardsetIndex();
		if (cardset < 0)
			cardset = CardsParameters.cardsParameters.getSelectedCardset();

		// cardsets 0 and 5 are generated from built-in resources, the rest are downloaded
		switch (cardset) {
			case 0:
			case 5:
				new CardsetGenerator(parentContext, cardset, onCompleteListener);
				break;
			default:
				DownloadFile.startForResult(parentContext, cardset);
				break;
		}
	}

	static int getRequestedCardsetIndex() {
		return requestedCardsetIndex;
	}

	static void setRequestedCardsetIndex(int index) {
		requestedCardsetIndex = index;
	}

	interface OnCompleteListener {
		void onComplete(int result);
	}

	/**
	 * Generates rounded card sheets from a built-in source image on a background thread
	 * and reports the result on the main loop.
	 */
	static final class CardsetGenerator {
		/**
		 * This static flag allows one generation at a time. It is set before the worker starts and
		 * cleared in onPostExecute on the main loop. A second constructor call while it is set
		 * reports the problem and returns without ever calling its listener.
		 */
		private static boolean generateInProgress;

		final int cardW;
		final int cardH;
		final float roundingRadius;
		private final OnCompleteListener onCompleteListener;
		/**
		 * Holds the cardset index, and 5 selects the large source resource.
		 */
		private int type;

		private Bitmap[] sheets;
		/**
		 * rank and suit are the cursor through the card grid. doCardRoundingIteration advances
		 * them, and doGeneration resets both to zero.
		 */
		private int rank = 0;
		private int suit = 0;

		private Bitmap srcSheet;
		private int borderWidth;
		private Bitmap destSheetBitmap;
		private Canvas destSheetCanvas;
		private Rect destSheetRect;
		private Pair<Bitmap, Integer> builtIn;

		CardsetGenerator(Activity parentContext, int cardset, OnCompleteListener onCompleteListener) {
			this.onCompleteListener = onCompleteListener;
			CardsParameters parameters = CardsParameters.cardsParameters;
			cardW = parameters.getCardWidth();
			cardH = parameters.getCardHeight();
			roundingRadius = parameters.getRoundingRadius();
			type = cardset;

			if (NonFatalError.checkAndReportIf(generateInProgress))
				return;

			generateInProgress = true;
			new Thread(() -> {
				int resource = type == 5
					? R.drawable.largecardset300x450
					: R.drawable.sourcecardset300x450;
				// The source is scaled to a grid 4 cards wide and 13 cards high at the target card
				// size, matching the 4 by 13 grid passed to drawRoundBorderedBitmap.
				srcSheet = MyBitmap.decodeScaledResource(resource, cardW * 4, cardH * 13);
				destSheetRect = new Rect();
				sheets = new Bitmap[getSheetsCountForWidth(cardW)];

				// -1 means success and 0 means failure. The built-in fallback is loaded on this
				// worker thread only after a failure.
				int result = doGeneration(resource);

				if (srcSheet != null)
					srcSheet.recycle();
				if (result != -1)
					builtIn = loadBuiltInCardset(cardW);

				executeOnMainLoop(() -> onPostExecute(result));
			}).start();
		}

		private int doGeneration(int resource) {
			if (srcSheet == null) {
				NonFatalError.collectReport("failed to decode built-in cardset resource: " + resource);
				return 0;
			}
			borderWidth = roundedBitmap.getBorderWidth(cardH);
			// Each entry is a count of ranks per sheet. Either layout adds up to 13 ranks: 13 on
			// one sheet, or 4+3+4+2 across four sheets.
			int[] cardsInSheet = sheets.length == 1 ? new int[]{13} : new int[]{4, 3, 4, 2};

			// Each rank takes four suit cells, so a row holds columns ranks. With 13 ranks and 2
			// columns, rows = (13+1)/2 = 7, which is the seven-row region that CardsetLoader
			// decodes.
			final int columns = getSheetColumnsCountForWidth(cardW);
			final int sheetWidth = cardW * 4 * columns;

			// The chained assignment resets stop, suit and rank to zero before the first sheet.
			int start, stop = suit = rank = 0;
			for (int i = 0; i < cardsInSheet.length; i++) {
				start = stop;
				stop += cardsInSheet[i];
				int rows = (cardsInSheet[i] + columns - 1) / columns;
				if (!createSheetAndCanvas(sheetWidth, cardH * rows))
					return 0;
				// each iteration draws one card; a rank is counted once all its suits are drawn
				while (start < stop) {
					int res = doCardRoundingIteration();
					if (res < 0)
						return 0;
					// start advances by one only on every fourth call, once a rank's four suits
					// are done.
					start += res;
				}
				// If a later sheet fails, the sheets stored earlier remain here for onPostExecute
				// to recycle.
				sheets[i] = destSheetBitmap;
			}

			return -1;
		}

		/**
		 * Runs on the main loop. sameSize detects a card size change made during generation. In
		 * that case the sheets are still saved, then recycled instead of applied. When generation
		 * failed at the same size, the built-in pair is applied if it loaded, which turns result
		 * into -1.
		 */
		private void onPostExecute(int result) {
			final boolean generated = result == -1;

			if (!generated)
				recycleSheets(sheets);

			CardsParameters parameters = CardsParameters.cardsParameters;
			boolean sameSize = parameters.getCardWidth() == cardW && parameters.getCardHeight() == cardH;

			if (generated) {
				new Thread(() -> {
					for (int i = 0; i < sheets.length; i++) {
						// Saving stops at the first failure, and files already written are left in
						// place.
						if (!saveCurrentSheet(i))
							break;
					}
					if (!sameSize) // sheets were not applied, free them after saving
						recycleSheets(sheets);
				}).start();
			}
			if (sameSize) {
				if (generated)
					parameters.setCardsDesign(cardW, cardH, sheets);
				else {
					if (NonFatalError.checkAndReportIfNot(builtIn != null))
						result = useBuiltInCardset(builtIn);
				}
			}
			generateInProgress = false;

			if (onCompleteListener != null)
				onCompleteListener.onComplete(result);
		}

		private boolean createSheetAndCanvas(int width, int height) {
			destSheetBitmap = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Failure is signalled by the shared emptyBitmap rather than null, so a null check
			// would not catch it.
			if (destSheetBitmap == MyBitmap.emptyBitmap) {
				NonFatalError.collectReport("failed to create generated card sheet: " + width + "x" + height);
				return false;
			}

			destSheetCanvas = new Canvas(destSheetBitmap);
			return true;
		}

		/**
		 * Draws the card at the current suit and rank into its computed rect. For example, suit 3
		 * and rank 5 draws the card, then moves to rank 6 with suit 0 and returns 1.
		 */
		int doCardRoundingIteration() {
			CardsParameters.getSheetIndexAndRect(destSheetRect, suit, rank, cardW, cardH);

			roundedBitmap.drawRoundBorderedBitmap(
				destSheetCanvas,
				destSheetRect,
				srcSheet,
				4,
				13,
				suit,
				rank,
				borderWidth,
				roundingRadius,
				-3618616,
				false
			);

			// returns 1 once all four suits of the current rank have been drawn
			if (++suit == 4) {
				rank++;
				suit = 0;
				return 1;
			}
			return 0;
		}

		/**
		 * The sheet is written as PNG, which is lossless, so the quality value of 100 has no
		 * effect on the output. Any error is reported and returns false, which stops the remaining
		 * saves.
		 */
		private boolean saveCurrentSheet(int sheetIndex) {
			String sheetFileName = CardsParameters.getSavedSheetFileName(sheetIndex, cardW, cardH);

			try (FileOutputStream fos = CardGameApplication.getAppContext().openFileOutput(sheetFileName, Context.MODE_PRIVATE)) {
				if (sheets[sheetIndex] == null)
					return false;
				sheets[sheetIndex].compress(Bitmap.CompressFormat.PNG, 100, fos);
				return true;
			} catch (Throwable e) {
				NonFatalError.collectReport("failed to save generated cardset, index " + sheetIndex, e);
				return false;
			}
		}

		/**
		 * Returns -1 on success, the same code as a successful generation, so the listener cannot
		 * tell the two apart.
		 */
		private int useBuiltInCardset(Pair<Bitmap, Integer> builtIn) {
			if (builtIn.first != null) {
				CardsParameters.cardsParameters.applyBuiltInCardset(builtIn.first, builtIn.second);
				return -1;
			}
			return 0;
		}
	}
}
