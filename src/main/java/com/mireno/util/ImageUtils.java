package com.mireno.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.mireno.bin.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Photo URL, decoding and compression helpers. Each method that makes a new bitmap recycles the
 * one it replaces.
 */
public class ImageUtils {

	/** Longest width of a photo compressed for upload. */
	private static final int UPLOAD_MAX_WIDTH = 2048;
	private static final int UPLOAD_QUALITY = 85;

	/**
	 * URL of a server photo scaled to the given width: "&lt;photo url&gt;/&lt;width&gt;", where a
	 * relative path from the server is taken from Constants.APP_HOST.
	 */
	public static String getPhotoUrl(Photo photo, int width) {
		String path = photo.getPath();
		if (!path.startsWith("http")) {
			// For example, "/p/1.jpg" with width 300 becomes APP_HOST + "p/1.jpg/300". The leading
			// slash is dropped because APP_HOST ends with one, and https paths also start with
			// "http".
			path = Constants.APP_HOST + (path.startsWith("/") ? path.substring(1) : path);
		}
		return path + "/" + width;
	}

	/**
	 * Writes the photo at srcPath to destPath as a JPEG, upright and at most UPLOAD_MAX_WIDTH wide.
	 */
	public static File getCompressFile(String srcPath, String destPath) throws IOException {
		Bitmap bitmap = getRotateBitmap(srcPath, loadByMaxWidth(srcPath, UPLOAD_MAX_WIDTH));
		if (bitmap == null) {
			throw new IOException("Cannot decode " + srcPath);
		}
		File dest = new File(destPath);
		OutputStream out = new FileOutputStream(dest);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out)) {
				throw new IOException("Cannot write " + destPath);
			}
		} finally {
			// The stream is closed and the bitmap recycled even when compress fails.
			out.close();
			bitmap.recycle();
		}
		return dest;
	}

	/**
	 * Turns the bitmap by the rotation the EXIF data of the file at path asks for. Returns the
	 * bitmap itself when no rotation is needed or the EXIF data cannot be read.
	 */
	public static Bitmap getRotateBitmap(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int degrees;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			// Mirrored and any other orientations are left as they are.
			default:
				degrees = 0;
			}
		} catch (IOException e) {
			degrees = 0;
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return the same bitmap, and recycling it would then free the result.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * Decodes the image file, scaled down so it is at most maxWidth wide.
	 * @return null when the file is not a readable image
	 */
	public static Bitmap loadByMaxWidth(String path, int maxWidth) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// Decode at the largest power-of-two step that is still at least maxWidth wide, then scale
		// the rest of the way.
		int sampleSize = 1;
		// For example, a 5000x3750 photo with maxWidth 2048: 2500 >= 2048 gives sample 2, and 1250
		// stops the loop. It decodes at 2500x1875 and is scaled to 2048x1536.
		while (opts.outWidth / (sampleSize * 2) >= maxWidth) {
			sampleSize *= 2;
		}
		// Fresh options, so inJustDecodeBounds from the first pass is not carried over.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null || bitmap.getWidth() <= maxWidth) {
			return bitmap;
		}
		// The height keeps the aspect ratio and is never below 1.
		int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
