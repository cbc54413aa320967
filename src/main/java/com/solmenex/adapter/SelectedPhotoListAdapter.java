/*
 * Lists the selected photos as thumbnails, one row per ThumbBean, using the caller's list
 * directly. Later changes to it show once the adapter is notified. Rows reuse their holder. Each
 * bind clears the old image, then shows the cached thumbnail stored under the path plus "thumb",
 * or starts ImageAsyncTask when the cache has none or holds a recycled bitmap.
 */
package com.solmenex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solmenex.R;
import com.solmenex.bean.ThumbBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;

import java.util.ArrayList;

public class SelectedPhotoListAdapter extends BaseAdapter {

	private ArrayList<ThumbBean> selectImageList;
	private LayoutInflater listContainer;
	private Context context;
	
	public SelectedPhotoListAdapter(ArrayList<ThumbBean> selectImageList, Context context) {
		this.selectImageList = selectImageList;
		this.context = context;
		listContainer = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return selectImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ThumbBean photos = selectImageList.get(position);
		ListItemView listItemView = null;

		// A new row is inflated only when no recycled one is offered; its holder rides on the view
		// tag for later binds.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.selected_photo_list_item, null);
			listItemView.img = convertView.findViewById(R.id.selected_item_imageview);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		final ImageView imageView = listItemView.img;
		String url = photos.getImage_path();

		// The path goes on the view as its tag before loading. The old bitmap is cleared so a
		// recycled row does not keep showing the previous photo while the new one loads.
		imageView.setTag(url);
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.VISIBLE);
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url + "thumb");

		if (bitmap == null || bitmap.isRecycled()) {
			ImageAsyncTask loader = new ImageAsyncTask(context, imageView,true);
			loader.execute(url);
		} else {
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
				imageView.setTag(R.id.tag_first, true);
			}
		}

		return convertView;
	}

	public final class ListItemView {
		public ImageView img;
	}
}
