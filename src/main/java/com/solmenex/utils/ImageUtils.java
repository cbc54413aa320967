package com.solmenex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * com.mireno.util.ImageUtils plus what the album makers need: saving bitmaps, scaling, and the QR
 * code of a share link.
 */
public class ImageUtils extends com.mireno.util.ImageUtils {

	/**
	 * Used for every JPEG that write and storeImage produce; on the 0-100 scale, higher keeps more
	 * detail and makes larger files.
	 */
	private static final int JPEG_QUALITY = 90;

	/**
	 * Saves the bitmap as a JPEG file, e.g. a cropped cover.
	 * @return false when the file could not be written
	 */
	public static boolean storeImage(Bitmap bitmap, File file) {
		// Only IOException is caught; a null bitmap or null file still throws.
		try {
			write(bitmap, file);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Writes the bitmap into the file as a JPEG, replacing its content. */
	public static void write(Bitmap bitmap, File file) throws IOException {
		// Opening creates or truncates the file, so a failed compress can leave it empty or partly
		// written.
		OutputStream out = new FileOutputStream(file);
		try {
			// compress reports failure by returning false rather than throwing, so the failure is
			// turned into an IOException here.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				throw new IOException("Cannot write " + file);
			}
		} finally {
			// Closing in finally releases the file on success and failure alike; an exception from
			// close replaces any earlier one.
			out.close();
		}
	}

	/** The bitmap scaled to exactly width x height. */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		// The aspect ratio is not kept; filter=true smooths the scaled pixels.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The QR code of content, black on white, size x size pixels. The bitmap is mutable, so callers
	 * may draw on it (e.g. an avatar in the middle; the code's high error correction keeps it
	 * readable).
	 */
	public static Bitmap createQRCodeBitmap(int size, String content) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Level H recovers about 30% of damaged codewords, which is what lets a drawing cover the
		// centre.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// A quiet zone one module wide, narrower than the library's default.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		// The size is read back because the writer makes the matrix larger than size when the code
		// needs more room, so the bitmap can be bigger than requested.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major index; e.g. x=3, y=2 in a 100-wide matrix is pixel 203.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		// A blank bitmap from createBitmap(width, height, config) is mutable, so callers can draw
		// on it.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/** The bitmap as PNG bytes; with recycle set the bitmap is recycled afterwards. */
	public static byte[] bmpToByteArray(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (recycle) {
			// Recycled only after compress has copied the pixels into the stream; the caller must
			// not use the bitmap afterwards.
			bitmap.recycle();
		}
		return out.toByteArray();
	}

	/**
	 * The drawable's bitmap, or the drawable drawn at its own size into a new bitmap; null for no
	 * drawable or one without a size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// This is the drawable's own bitmap, not a copy, so recycling it breaks the drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Colour and shape drawables report -1 here; returning null avoids createBitmap throwing
		// on a zero or negative size.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The caller's drawable keeps these new bounds.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
