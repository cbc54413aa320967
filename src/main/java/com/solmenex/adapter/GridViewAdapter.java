/*
 * Shows a grid of photo thumbnails over the caller's list and supports drag reordering. exchange
 * moves one item inside that same list and records gonePosition, and getView hides the cell at
 * gonePosition while setMovingState(true) is in effect. getView inflates a new cell on every call.
 * It shows the thumbnail from ImageManager's cache when present, otherwise hands loading to
 * ImageAsyncTask. A selection overlay is shown on the cell whose image path equals that of the
 * thumb set through setSelectPosition.
 */
package com.solmenex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.bean.ThumbBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	private Context context;
	private List<ThumbBean> lstDate;
	private int rows;
	private TextView txtAge;
	private ThumbBean mSelectedThumb;

	private boolean isMoving;

	public ThumbBean getSelectPosition() {
		return mSelectedThumb;
	}

	public void setSelectPosition(ThumbBean mSelectedThumb) {
		this.mSelectedThumb = mSelectedThumb;
	}

	public List<ThumbBean> getLstDate() {
		return lstDate;
	}

	public GridViewAdapter(Context mContext, List<ThumbBean> list) {
		context = mContext;
		lstDate = list;
		// Rows for three columns, rounded up: 7 items give 6/3+1 = 3. An empty list gives -1/3 = 0
		// in Java integer division, plus 1, so 1 row.
		rows = (lstDate.size() - 1) / 3 + 1;
	}

	public int getCount() {
		return lstDate.size();
	}

	public Object getItem(int position) {
		return lstDate.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int gonePosition;

	/**
	 * Moves the item at startPosition so it ends at endPosition, shifting the items between; the
	 * list must be modifiable. The case order matters. For [A,B,C,D] with 0→2, inserting at 3
	 * leaves index 0 untouched, giving [A,B,C,A,D], and removing 0 gives [B,C,A,D]. For 3→1,
	 * inserting at 1 pushes the original to index 4, giving [A,D,B,C,D], hence remove(start+1)
	 * gives [A,D,B,C]. Equal positions leave the list unchanged.
	 */
	public void exchange(int startPosition, int endPosition, int gonePosition) {

		this.gonePosition = gonePosition;

		ThumbBean startObject = (ThumbBean) getItem(startPosition);
		if (startPosition < endPosition) {
			lstDate.add(endPosition + 1, startObject);
			lstDate.remove(startPosition);
		} else {
			lstDate.add(endPosition, startObject);
			lstDate.remove(startPosition + 1);
		}
	}

	public void setMovingState(boolean isMoving) {
		this.isMoving = isMoving;
	}

	public boolean isMoving() {
		return isMoving;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ThumbBean thumbBean = lstDate.get(position);

		// convertView is never reused, so every call builds a fresh cell and no earlier state
		// carries over.
		v = LayoutInflater.from(context).inflate(R.layout.solmenex_griditem_main, null);
		final ImageView img = v.findViewById(R.id.imageView_ItemImage);
		LinearLayout selectView = v.findViewById(R.id.select_img);

		// During a drag, the slot the dragged item came from stays in the layout but is drawn
		// empty.
		if (isMoving && position == gonePosition) {
			v.setVisibility(View.INVISIBLE);
		} else {
			v.setVisibility(View.VISIBLE);
		}

		String url = thumbBean.getImage_path();

		img.setTag(url);
		img.setImageBitmap(null);
		img.setVisibility(View.VISIBLE);
		// 缩略图在缓存中以 "thumb" 后缀区分
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url + "thumb");
		if (bitmap == null || bitmap.isRecycled()) {
			ImageAsyncTask task = new ImageAsyncTask(context, img,true);
			task.execute(thumbBean.getImage_path());
		} else {
			if (url.equals(img.getTag())) {
				img.setImageBitmap(bitmap);
				img.setTag(R.id.tag_first, true);
			}
		}

		// Selection is matched by image path rather than by object, so any ThumbBean with the same
		// path shows as selected.
		if (mSelectedThumb != null && url.equals(mSelectedThumb.getImage_path()))
			selectView.setVisibility(View.VISIBLE);
		else
			selectView.setVisibility(View.INVISIBLE);

		return v;
	}

	public final class ListItemView {
		public ImageView img;
	}
}
