/*
 * Loads an image the way the parent task does, then crops any non-square bitmap with
 * ImageUtils.cropBitmap. Square bitmaps come back unchanged. An OutOfMemoryError during the load
 * or the crop returns null instead of crashing the worker.
 */
package mobi.telvania.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

public class ImageCropAsyncTask extends ImageAsyncTask {

	public ImageCropAsyncTask(Activity activity, ImageView imageView) {
		super(activity, imageView);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			Bitmap bitmap = super.doInBackground(params);
			if(bitmap != null && bitmap.getWidth() != bitmap.getHeight()) {
				return ImageUtils.cropBitmap(bitmap);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			Log.e(Constants.APPLICATION, e.getMessage(), e);
			return null;
		}
	}
}
