package mobi.telvania.android;

import android.graphics.Bitmap;

public final class ImageUtils {

	/**
	 * Cuts the largest centred square out of the bitmap. The original is left as it is.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		// E.g. 400x300 gives the 300x300 square that starts at x=50, y=0.
		return Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size);
	}
}
