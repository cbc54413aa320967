/*
 * Shows the chosen photos one per row, with a play marker on mp4 items. The constructor and
 * setSelectImageList store the caller's list itself, and getSelectImageList returns that same
 * object, so outside edits appear after notifyDataSetChanged. Each image comes from ImageManager's
 * cache when a usable bitmap is there, and otherwise an ImageAsyncTask loads it.
 */
package com.mireno.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mireno.R;
import com.mireno.bin.Photo;
import com.mireno.imagecache.ImageAsyncTask;
import com.mireno.imagecache.ImageManager;
import com.mireno.util.ImageUtils;

import java.util.ArrayList;

public class SelectedPhotoListAdapter extends BaseAdapter {
	
	private ArrayList<Photo> selectImageList = new ArrayList<Photo>();
	private ArrayList<Photo> photoList;
	private LayoutInflater listContainer;
	private Context context;
	/**
	 * This width is passed to getPhotoUrl to pick the image size.
	 */
	private int screenWidth;
	
	
	public final class ListItemView {
		public ImageView img;
		public ImageView mark;
	}	
		
		public ArrayList<Photo> getSelectImageList() {
			return selectImageList;
		}


		public void setSelectImageList(ArrayList<Photo> selectImageList) {
			this.selectImageList = selectImageList;
		}
	
		public SelectedPhotoListAdapter(ArrayList<Photo> selectImageList,
				Context context, int screenWidth) {

			this.selectImageList = selectImageList;
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.screenWidth = screenWidth;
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
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		final Photo photo;
		photo = selectImageList.get(position);
		
		// A row is inflated only when no recycled view is offered, and its holder is kept as the
		// view tag.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.share_selected_photo_list_item, null);
 			listItemView.img = convertView.findViewById(R.id.selected_item_imageview);
			listItemView.mark = convertView.findViewById(R.id.play_mark);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		
		// The isEmpty check covers a null extension, and the match against mp4 is exact and
		// case-sensitive.
		if(!TextUtils.isEmpty(photo.getExtension()) && photo.getExtension().equals("mp4")) {        //mp4为视频
			listItemView.mark.setVisibility(View.VISIBLE);
		} else {
			listItemView.mark.setVisibility(View.GONE);
		}
		// 设置图片的相关属性
		String url = ImageUtils.getPhotoUrl(photo, screenWidth);
		// The tag is set to the URL before any load starts, so a recycled view is tied to its
		// current photo. The old bitmap is then cleared.
		listItemView.img.setTag(url);
		listItemView.img.setImageBitmap(null);
		listItemView.img.setVisibility(View.VISIBLE);
		
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url);
		// A recycled cached bitmap counts as a miss, and the photo is loaded again with the row
		// position passed to the loader.
		if (bitmap == null || bitmap.isRecycled()) {
			ImageAsyncTask loader = new ImageAsyncTask(context, listItemView.img, photo.getAlbumId(), position);
			loader.execute(url);
		} else {
			if(url.equals(listItemView.img.getTag())) {
				listItemView.img.setImageBitmap(bitmap);
				listItemView.img.setTag(R.id.tag_first, true);
			}
		}

		return convertView;
	}

}
