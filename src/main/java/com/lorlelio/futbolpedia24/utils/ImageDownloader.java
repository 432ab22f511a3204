/*
 * Produces new ARGB_8888 bitmaps from a source: one center-cropped to a target size, and one with
 * its corners made transparent.
 */
package com.lorlelio.futbolpedia24.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers for the avatar.
 */
public class ImageDownloader {

	/**
	 * Scales the source to cover newWidth x newHeight and crops the overflow evenly on both sides.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
		// Taking the larger ratio makes the image cover both sides. For example, 200x300 into
		// 160x160 gives scale 0.8, a 160x240 image, left 0 and top -40, so 40 pixels fall off the
		// top and the bottom.
		float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
		float scaledWidth = scale * source.getWidth();
		float scaledHeight = scale * source.getHeight();
		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;

		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
		return dest;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		// The rounded rectangle is drawn first. SRC_IN then keeps bitmap pixels only where that
		// shape is opaque, leaving corners of radius pixels transparent.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
