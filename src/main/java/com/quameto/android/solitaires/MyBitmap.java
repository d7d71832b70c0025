/*
 * Wraps Android bitmap creation and decoding so that memory failures become retries and non-fatal
 * reports instead of crashes. Each create or decode is tried up to twelve times, with a garbage
 * collection after every failure. After that it returns a shared 1x1 bitmap or null. Scaled
 * decoding makes two passes over one options object: a bounds-only decode fills
 * outWidth/outHeight, setScaleOptions turns them into sample size and density values, and a second
 * decode yields the downscaled image.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.strategy.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class MyBitmap {
	
	/**
	 * Shared placeholder returned by the createBitmap overloads, decodeScaledFile and
	 * decodeVectorDrawable when no real bitmap can be made; every such caller gets the same
	 * instance.
	 */
	static public final Bitmap emptyBitmap;
	static {
		emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Posts to the UI thread, so workers may call it. If the dialog cannot be built or shown, the
	 * activity is finished whatever the finish flag says. On OutOfMemoryError a toast from the
	 * application context replaces the dialog.
	 */
	static public void showNoMemoryAlert(final Activity activity, final boolean finish) {
		
		activity.runOnUiThread(() -> {
			try {
				MyAlertDialogBuilder ad = new MyAlertDialogBuilder(activity, null);
				ad.setMessage(R.string.outOfMem);
				ad.setPositiveButton(activity.getString(R.string.okBut), (dialog, which) -> {
					if (finish) {
						activity.finish();
					}
				});
				ad.show();
			} catch (Exception ee) {
				activity.finish();
			} catch (OutOfMemoryError ie) {
				System.gc();
				Toast.makeText(CardGameApplication.getAppContext(), R.string.outOfMem, Toast.LENGTH_LONG).show();
				activity.finish();
			}
		});
		
	}
	
	/**
	 * Zero or negative sizes are caught here, before Bitmap.createBitmap sees them, and reported
	 * with the requested size.
	 */
	private static boolean catchInvalidDimensions(int width, int height) {
		if (width <= 0 || height <= 0) {
			AdWhirlUtil.NonFatalError.collectReport("Invalid width/height for bitmap, W x H is " + width + " x " + height);
			return true;
		}
		return false;
	}
	
	private static Bitmap handleBitmapError(int width, int height, Throwable tr) {
		AdWhirlUtil.NonFatalError.collectReport("Error creating bitmap, returning default. Requested W x H is " + width + " x " + height, tr);
		return emptyBitmap;
	}
	
	static public Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		if (catchInvalidDimensions(width, height)) {
			return emptyBitmap;
		}
		// Attempts run for i = 0 to 11, with System.gc() after each failure, so the twelfth
		// failure returns the placeholder.
		for (int i = 0; ; i++) {
			try {
				return Bitmap.createBitmap(source, x, y, width, height, m, filter);
			} catch (Throwable t) {
				System.gc();
				if (i > 10) {
					return handleBitmapError(width, height, t);
				}
			}
		}
	}

	static public Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
		if (catchInvalidDimensions(width, height)) {
			return emptyBitmap;
		}
		for (int i = 0; ; i++) {
			try {
				return Bitmap.createBitmap(source, x, y, width, height);
			} catch (Throwable t) {
				System.gc();
				if (i > 10) {
					return handleBitmapError(width, height, t);
				}
			}
		}
	}

	static public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		if (catchInvalidDimensions(width, height)) {
			return emptyBitmap;
		}
		for (int i = 0; ; i++) {
			try {
				return Bitmap.createBitmap(width, height, config);
			} catch (Throwable t) {
				System.gc();
				if (i > 10) {
					return handleBitmapError(width, height, t);
				}
			}
		}
	}
	
	/**
	 * Unlike the create methods, failure yields null. The size values -1, -2 and -3 tell this
	 * path, decodeUri and decodeResource apart in the report.
	 */
	static public Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		for (int i = 0; ; i++) {
			try {
				return BitmapFactory.decodeStream(is, outPadding, opts);
			} catch (Throwable t) {
				System.gc();
				if (i > 10) {
					handleBitmapError(-1, -1, t);
					return null;
				}
			}
		}
	}
	
	static Bitmap decodeFile(Context context, String name, BitmapFactory.Options opts) {
		try (FileInputStream openFile = context.openFileInput(name)) {
			return MyBitmap.decodeStream(openFile, null, opts);
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("decodeFile failed", e);
		}
		return null;
	}
	
	static Bitmap decodeFile(Context context, String name) {
		return decodeFile(context, name, null);
	}
	
	/**
	 * IOException and SecurityException are rethrown at once, since collecting garbage cannot cure
	 * them; any other failure is retried, and each attempt reopens the URI.
	 */
	static public Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options) throws IOException, SecurityException {
		for (int i = 0; ; i++) {
			try (InputStream is = context.getContentResolver().openInputStream(uri)) {
				return BitmapFactory.decodeStream(is, null, options);
			} catch (Throwable t) {
				if (t instanceof IOException) {
					throw (IOException) t;
				} else if (t instanceof SecurityException) {
					throw (SecurityException) t;
				}
				System.gc();
				if (i > 10) {
					handleBitmapError(-2, -2, t);
					return null;
				}
			}
		}
	}
	
	static Bitmap decodeResource(Resources res, int resId) {
		return decodeResource(res, resId, null);
	}
	
	static Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options opts) {
		for (int i = 0; ; i++) {
			try {
				return BitmapFactory.decodeResource(res, resId, opts);
			} catch (Throwable t) {
				System.gc();
				if (i > 10) {
					handleBitmapError(-3, -3, t);
					return null;
				}
			}
		}
	}
	
	/**
	 * Crops the centered part of the source that will measure resizeX by resizeY after scaling,
	 * then scales it; note the Y-before-X order. Example: a 1000x800 source, resizeX 500, resizeY
	 * 600, scale 0.75 gives dX 333.3 and dY 0. So x = 166, y = 0, w = 666, h = 800, which scales
	 * to about 500x600.
	 */
	static Bitmap resizeBitmap(Bitmap bitmap, float resizeY, float resizeX, float scale) {
		float bitmapX = bitmap.getWidth();
		float bitmapY = bitmap.getHeight();
		float dX = (bitmapX - (resizeX/scale));
		float dY = (bitmapY - (resizeY/scale));
		if (dX < 0) {
			dX = 0;
		}
		if (dY < 0) {
			dY = 0;
		}
		int x = (int) (dX/2);
		int y = (int) (dY/2);
		int w = (int) (bitmapX - dX);
		int h = (int) (bitmapY - dY);
		Matrix matrix = new Matrix();
		matrix.preScale(scale, scale);
		return createBitmap(bitmap, x, y, w, h, matrix, true);
	}

	/**
	 * Returns a scale factor for source size, which makes it fit the target keeping aspect ratio.
	 * @param srcW Source width.
	 * @param srcH Source height.
	 * @param rectW Target width.
	 * @param rectH Target height.
	 * @param extraFact Additional scale factor.
	 * @return Scale factor.
	 */
	static float getProportionalScale(int srcW, int srcH, int rectW, int rectH, float extraFact) {
		// The smaller ratio makes the whole source fit; 100x50 into 200x200 gives ratios 2 and 4,
		// so the scale is 2 times extraFact.
		return extraFact * Math.min(((float)rectW)/srcW, ((float)rectH)/srcH);
	}

	/**
	 * Scales source dimensions to fit into rectangle.
	 * Taking aspect ratio into account, the result is centered in the rectangle.
	 * @param srcW Source width.
	 * @param srcH Source height.
	 * @param r Receiver for horizontal and vertical bounds.
	 * @param scaleFact Additional scale factor.
	 */
	static void fitDimesionsInRect(int srcW, int srcH, Rect r, float scaleFact) {
		int rectW = r.width();
		int rectH = r.height();
		float scale = getProportionalScale(srcW, srcH, rectW, rectH, scaleFact);
		int scW = (int)(srcW * scale);
		int scH = (int)(srcH * scale);
		// Continuing that example: the scaled size is 200x100, so top moves down 50, giving
		// 0,50,200,150. Offsets are added to the existing left and top, so a rectangle away from
		// the origin stays in place.
		r.left += (rectW - scW) / 2;
		r.top += (rectH - scH) / 2;
		r.right = r.left + scW;
		r.bottom = r.top + scH;
	}
	
	/**
	 * Canvas needs a mutable bitmap. A missing resource ends in NullPointerException from
	 * requireNonNull.
	 */
	static public void drawDrawableToBitmapCenter(Context context, int drawableResId, Bitmap bitmap, float scaleFact) {
		Drawable drawable = AppCompatResources.getDrawable(context, drawableResId);
		Objects.requireNonNull(drawable);
		Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Canvas bitCanv = new Canvas(bitmap);
		MyBitmap.fitDimesionsInRect(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), r, scaleFact);
		drawable.setBounds(r);
		drawable.draw(bitCanv);
	}
	
	/**
	 * Modifies decoding options to downscale source resolution.
	 * @param opts Bitmap decoding options holding the source bounds.
	 * @param reqW Requested bitmap width
	 * @param reqH Requested bitmap height
	 */
	private static void setScaleOptions(BitmapFactory.Options opts, int reqW, int reqH) {
		int srcW = opts.outWidth;
		int srcH = opts.outHeight;
		int scaleToTargetSize;
		// Picks the axis with the smaller source-to-request ratio, so the result covers the
		// request instead of fitting inside it. Example: 4000x3000 for 400x400 gives ratios 10 and
		// 7.5, so height is used; 3000/400 = 7 picks sample 4. That decodes 1000x750, which the
		// density pair 3000 to 1600 scales to 533x400.
		boolean useHeight = !(((float) srcW) / ((float) reqW) < ((float) srcH) / ((float) reqH));
		float sourceSize = (useHeight ? srcH : srcW);
		float requestedSize = (useHeight ? reqH : reqW);
		scaleToTargetSize = (int) (sourceSize / requestedSize);
		int scaleFact = 1;
		if (scaleToTargetSize > 8) {
			scaleFact = 8;
		} else if (scaleToTargetSize > 4) {
			scaleFact = 4;
		} else if (scaleToTargetSize > 2) {
			scaleFact = 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inScaled = true;
		opts.inSampleSize = scaleFact;
		opts.inDensity = (useHeight ? srcH : srcW);
		// Multiplied by the sample size because the density ratio applies to the already
		// subsampled image.
		opts.inTargetDensity = (useHeight ? reqH : reqW) * scaleFact;
	}

	static Bitmap decodeScaledResource(int resourceId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Resources res = CardGameApplication.getAppContext().getResources();
		decodeResource(res, resourceId, options);
		setScaleOptions(options, reqWidth, reqHeight);
		return decodeResource(res, resourceId, options);
	}

	static Bitmap decodeScaledFile(String fileName, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Context ctx = CardGameApplication.getAppContext();
		try (FileInputStream openFile = ctx.openFileInput(fileName)) {
			// The whole file is read into memory so both passes decode the same bytes, which a
			// stream could not be read twice for. If decodeByteArray returns null, that null is
			// passed on.
			byte[] backgroundData = AdWhirlUtil.streamToByteArray(openFile);
			BitmapFactory.decodeByteArray(backgroundData, 0, backgroundData.length, options);
			setScaleOptions(options, reqWidth, reqHeight);
			return BitmapFactory.decodeByteArray(backgroundData, 0, backgroundData.length, options);
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("streamToByteArray failed", e);
		}
		return MyBitmap.emptyBitmap;
	}

	/**
	 * Stretches the vector to exactly reqWidth by reqHeight. If it cannot be inflated, the id is
	 * decoded as a plain bitmap resource at its own size. If that fails too, or create returns
	 * null, the placeholder is returned.
	 */
	static Bitmap decodeVectorDrawable(int vectorResId, int reqWidth, int reqHeight) {
		Drawable vectorDrawable = null;
		try {
			vectorDrawable = VectorDrawableCompat.create(CardGameApplication.getAppContext().getResources(), vectorResId, null);
		} catch (Throwable e) {
			try {
				Bitmap fallback = decodeResource(CardGameApplication.getAppContext().getResources(), vectorResId);
				if (fallback != null) {
					return fallback;
				}
			} catch (Throwable ee) {
				// fall through to error
			}
		}
		if (vectorDrawable == null) {
			return emptyBitmap;
		}
		Bitmap bmp = createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		vectorDrawable.draw(canvas);
		return bmp;
	}
}
